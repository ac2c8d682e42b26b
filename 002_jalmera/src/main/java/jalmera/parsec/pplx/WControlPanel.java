package jalmera.parsec.pplx;

import jalmera.parsec.InternalParsecException;
import jalmera.parsec.ParsecTools;
import jalmera.parsec.SeekSliderUI;
import jalmera.parsec.UniqueID;
import jalmera.parsec.config.ConfigSchema;
import jalmera.parsec.config.FilterSpec;
import jalmera.parsec.config.ServiceInfo;
import jalmera.parsec.config.ServiceList;
import jalmera.parsec.config.ServiceManager;
import jalmera.parsec.config.SetupProvider;
import jalmera.parsec.remote.WAlertIndicator;
import jalmera.parsec.routes.DXCLogEvent;
import jalmera.parsec.routes.FlowEventListener;
import jalmera.parsec.routes.FlowManager;
import jalmera.parsec.routes.FlowProxy;
import jalmera.parsec.routes.FlowProxyBuilder;
import jalmera.parsec.routes.RPCInvokeAdapter;
import jalmera.parsec.routes.RPCInvokeEvent;

import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.util.ArrayList;

import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 *  Widget that provides play/seek controls. It supports independent selection
 *  and playing of media. This means that you can select and possibly modify
 *  a current item while another item is playing. As soon as playback is stopped,
 *  the selection/loaded items are synchronized. Only one media item can be loaded
 *  and played back at a time; it is held in the loadedEntry field.
 */

public class WControlPanel extends JPanel implements FlowEventListener,SetupProvider
{
    //*************************************************************************
    // individual elements

	// model view

	private PlaylistModel playlistModel;

	// interactive controls

	private JSlider seekSlider;
	private JToggleButton stopButton;
	private JToggleButton playButton;
	private JToggleButton pauseButton;
	private JToggleButton preloadButton;
	private WAlertIndicator alertIndicator;

	// labels

	private JLabel elapsedFileLabel;
	private JLabel remainFileLabel;
	private JLabel remainListLabel;

	// times

	private long headTimeMS;
	private long fileDurationMS;
	private long listDurationMS;

	// materials

	private MediaEntry selectedEntry;

	// data

	private ServiceManager serviceManager = new ServiceManager();
    private UniqueID filterIDPool = new UniqueID();		// filter pool

	// modes

	private FlowManager flowManager;			// playback engine

	// state

	private int runState;						// state of manager
	private MediaEntry loadedEntry;
	private FlowProxy loadedProxy;

	// engine feed

	private RPCInvokeAdapter statsAdapter;

	//*************************************************************************
	// static

	// states

	private static final int STATE_VOID = 0;
	private static final int STATE_INITIALIZED = 1;
	private static final int STATE_LOADED = 2;
	private static final int STATE_PAUSE = 3;
	private static final int STATE_PRELOAD = 4;
	private static final int STATE_PLAY = 5;

	//*************************************************************************
	// members

	//== updateTime()
	/**
	 *  Perform update of time labels. You can use this to set a consistent
	 *	time state or enforce an update after a state change.
	 */

	private void updateTime()
	{
		//** time labels
		//**

		// current file

		seekSlider.setValue((int)headTimeMS);

		boolean enabled = seekSlider.isEnabled();

		// Elapsed time is cut to whole seconds, e.g. 12345 ms shows as 12000 ms. While the slider
		// is disabled, zero is shown instead.
		long hms = (headTimeMS/1000)*1000;
		String s;

		if (enabled)
			s = ParsecTools.durationToString(hms);
		else
			s = ParsecTools.durationToString(0);

		elapsedFileLabel.setText(s);

		// remaining file

		hms = (fileDurationMS/1000)*1000 - headTimeMS;

		// The remainder uses the cut file length minus the raw head, e.g. 61500 cut to 61000 minus
		// 12345 gives 48655. A head past the cut end would go negative, so it is clamped to zero.
		if (hms<0)
			hms = 0;

		if (enabled)
			s = "-"+ParsecTools.durationToString(hms);
		else
			s = ParsecTools.durationToString(0);

		remainFileLabel.setText(s);

		// remaining list

		hms = (listDurationMS/1000)*1000 - headTimeMS;

		if (hms<0)
			hms = 0;

		// The list remainder is shown even while the slider is disabled, so with nothing selected
		// it shows the whole playlist length.
		s = "-"+ParsecTools.durationToString(hms);

		remainListLabel.setText(s);
	}

	//== processFeedStats()
	/**
	 *	Update status provided by renderers. Also, schedule a skip to the
	 *	next entry on leadout while playing.
	 */

	private void processFeedStats(RPCInvokeEvent rie)
	{
		String  arg = rie.getRPCArg();

		// no work -
		//  - we're inactive or -uninitialized-

		if (runState<STATE_LOADED)
			return;

		// return if adjusting position
		// - engine stats are in lag

		if (seekSlider.getValueIsAdjusting())
			return;

		//** item position
		//**

		// locate "headTime":"" value

		int i = arg.indexOf("headTime"), in = -1, out = -1;

		// The value runs from the ':' after "headTime" up to the next ',' or '}'. For
		// {"headTime":12.5,"info":"x"} this yields "12.5", i.e. 12500 ms. A quoted or otherwise
		// unparsable value throws and is ignored below.
		if (i>=0)
			i = arg.indexOf(':',i);

		if (i>=0)
			in = i+1;

		if (in>=0)
			i = arg.indexOf(',',in);

		if (i<0)
			i = arg.indexOf('}',in);

		if (i>=0)
			out = i;

		// apply if retrieved

		if (in>=0 && out>=0)
		{
			try
			{
				headTimeMS = (int)
					(Double.valueOf(arg.substring(in,out))*1000);

				// The head is clamped to the file length, which is also the slider maximum, so the
				// file remainder never goes below zero.
				if (headTimeMS>fileDurationMS)
					headTimeMS = fileDurationMS;

				updateTime();
			}

			catch (NumberFormatException nfex) {}
		}

		//** finish by information
		//**

		// handle "leadout" information -
		//  - if we're in play mode we want to skip

		if (runState==STATE_PLAY && arg.indexOf("\"info\":\"leadout\"")>=0)
			SwingUtilities.invokeLater(new Runnable(){
				// next() is queued rather than called here, because it unloads the entry and
				// removes statsAdapter from the same feed that is delivering this call.
				public void run()		{ next(); }});
	}

	//== loadEntry()
	/**
	 *	Create structures for a given media entry. The effect of this function
	 *	is immediate and assumes all prior unloadEntry() operations have
	 *	completed.
	 */

	private void loadEntry(MediaEntry entry)
	{
		loadedEntry = entry;

		// times

		if (loadedEntry!=selectedEntry)
		{
			headTimeMS = 0;
			fileDurationMS = loadedEntry.getDurationMS();
			listDurationMS = playlistModel.getRemainingMS(loadedEntry);

			seekSlider.setMaximum((int)fileDurationMS);
			seekSlider.setEnabled(true);
			updateTime();
		}

		// lock playlist

		if (loadedEntry.feedPanel!=null)
			loadedEntry.feedPanel.setWorkLock(true);

		playlistModel.setMarked(loadedEntry);

		// start the show
		//  - add update hook to feed

		loadedEntry.mediaSource.getFeed().addInvokeAdapter(statsAdapter);
	}

	//== unloadEntry()
	/**
	 *	Remove structures for a given media entry. This is the opposite of
	 *	loadEntry.
	 */

	private void unloadEntry()
	{
		// stop the show
		//  - remove update hook from feed

		loadedEntry.mediaSource.getFeed().removeInvokeAdapter(statsAdapter);

		// times

		if (loadedEntry!=selectedEntry)
		{
			// Once unloaded, the panel falls back to showing the current selection, or to an
			// empty, disabled slider when there is none.
			if (selectedEntry!=null)
			{
				headTimeMS = 0;
				fileDurationMS = selectedEntry.getDurationMS();
				listDurationMS = playlistModel.getRemainingMS(selectedEntry);
			}
			else
			{
				headTimeMS = fileDurationMS = 0;
				listDurationMS = playlistModel.getDurationMS();
				seekSlider.setEnabled(false);
			}

			seekSlider.setMaximum((int)fileDurationMS);
			updateTime();
		}

		// unlock playlist

		if (loadedEntry.feedPanel!=null)
			loadedEntry.feedPanel.setWorkLock(false);

		playlistModel.setMarked(null);

		// This must stay last, since every step above reads loadedEntry.
		loadedEntry = null;
	}

	//== changeState()
	/**
	 *	Control state of render interface through a given entry. This is the
	 *	center point of the engine; You can stop, play, preload and pause,
	 *	but skip must be requested by push-stop-seek-play sequence.
	 *	Make sure that prior state is committed when calling this function.
	 */

	private void changeState(int stage, MediaEntry entry)
	{
		// return if no mode change is made whatsoever

		if (runState==stage)
			return;

		// The blocks below run in order and fall through, so one call can go VOID to INITIALIZED
		// to LOADED to PLAY. A request at or below VOID stops first and then finalizes. A request
		// for INITIALIZED while loaded only stops, leaving runState at LOADED.
		try
		{
			// initialize

			if (runState==STATE_VOID && stage>STATE_VOID)
			{
				// lock playlist, initialize manager

				setRenderWorkLock(true);
				// The entity must exist before any proxy is loaded into it.
				flowManager.createEntity();

				FlowProxyBuilder frpb = getRenderProxyBuilder();
				flowManager.loadProxy(frpb);

				runState = STATE_INITIALIZED;
			}

			// load the entry if it was not loaded prior
			//  - load the file, seek

			if (runState==STATE_INITIALIZED && stage>STATE_INITIALIZED)
			{
				// the entry must be set by now

				if (entry==null)
					throw new InternalParsecException("Aborted: No media entry");

				loadEntry(entry);

				// The media proxy must be loaded before the seek. headTimeMS is 0 for an entry
				// other than the selection.
				loadedProxy = flowManager.loadProxy(
					new MediaProxyBuilder(loadedEntry.mediaSource));

				// set or skip to offset

				flowManager.seek((int)headTimeMS,null);
				runState = STATE_LOADED;
			}

			// any level of state was attained
			// [1] stop/play/preload/pause

			if (runState>=STATE_LOADED)
			{
				if (stage<=STATE_LOADED)
				{
					flowManager.stop(null);
					runState = STATE_LOADED;
				}

				else if (stage==STATE_PAUSE)
				{
					flowManager.pause(null);
					runState = stage;
				}

				else if (stage==STATE_PRELOAD)
				{
					flowManager.preload(null);
					runState = stage;
				}

				else if (stage==STATE_PLAY)
				{
					flowManager.play(null);
					runState = stage;
				}

				else
					throw new InternalParsecException("Invalid state request");
			}

			// at least initialized state was attained
			// [2] finalize if requested

			if (runState>STATE_VOID && stage<=STATE_VOID)
			{
				// destroy manager, unlock playlist

				flowManager.destroyEntity();
				// Finalizing always leaves runState at VOID, with the playlist unlocked and the
				// entry unloaded.
				setRenderWorkLock(false);

				// entry still loaded?

				if (loadedEntry!=null)
					unloadEntry();

				runState = STATE_VOID;
			}
		}

		// internal errors

		catch (Throwable thex)
		{
			// destroy manager, unlock playlist

			flowManager.destroyEntity();
			// Any failure in any step tears everything down to VOID, so a partial state never
			// survives.
			setRenderWorkLock(false);

			// entry still loaded?

			if (loadedEntry!=null)
				unloadEntry();

			runState = STATE_VOID;

			// report trouble

			ParsecTools.showExceptionDialog(this,"Playback Error",thex);
		}

		// finally -
		//  - align GUI to effective state

		finally
		{
			// The button group is realigned to the state actually reached. This covers a rejected
			// or failed request, and shows stop for VOID, INITIALIZED and LOADED.
			if (runState==STATE_PAUSE)
				pauseButton.setSelected(true);
			else if (runState==STATE_PRELOAD)
				preloadButton.setSelected(true);
			else if (runState==STATE_PLAY)
				playButton.setSelected(true);
			else
				stopButton.setSelected(true);
		}
	}

	//== loadAndApply()
	/**
	 *  Perform engine reset/switch to given entry while applying the
	 *  specified state.
	 */

	private void loadAndApply(int state,MediaEntry entry)
	{
		// if busy, change to stop (void)

		int initialState = runState;

		// Switching entries always tears the engine down fully and creates it again. A null entry
		// leaves the engine stopped.
		if (runState>STATE_VOID)
			changeState(STATE_VOID,null);

		// feedback

		if (initialState==STATE_VOID)
			logClear();
		else
			logAppend("\n");

		// change state

		if (entry!=null)
			changeState(state,entry);
	}

	//== applyAction()
	/**
	 *	Perform action triggered by a control button.
	 */

	private void applyAction(int state)
	{
		// ignore if no action is requested

		if (runState==state)
			return;

		// selection active?

		if (runState<STATE_LOADED&&state>=STATE_LOADED)
		{
			// - play selected if selection is active
			// - content must be present

			MediaEntry entry = selectedEntry;

			// With no selection, the entry returned by getNextEntry(null,true) is tried. With
			// neither, nothing happens.
			if (entry==null)
				entry = getNextEntry(null,true);

			if (entry!=null)
				loadAndApply(state,entry);
		}
		else
		{
			// - else change state of the loaded entry
			//   (or of no entry at all)

			if (runState>=STATE_LOADED)
				changeState(state,loadedEntry);
			else
				changeState(state,null);
		}
	}

	//== skip()
	/**
	 *	Perform skip in given direction. If selections and playback differ,
	 *	the one playing is yet maintained.
	 */

	private void skip(int dir)
	{
		// go next/prev

		if (loadedEntry!=null)
		{
			MediaEntry entry = null;

			// inc is true only when the loaded entry is also the selected one.
			boolean inc = (loadedEntry==selectedEntry);

			// forward

			if (dir>0)
				entry = getNextEntry(loadedEntry,inc);

			// reverse

			if (dir<0)
				entry = getPrevEntry(loadedEntry,inc);


			// runState is read before loadAndApply() resets it, so the new entry resumes in the
			// same mode.
			if (entry!=null)
				loadAndApply(runState,entry);
		}
		else
		{
			// forward
			// reverse

			if (dir>0)
				getNextEntry(null,true);

			// With nothing loaded, the result is discarded, and any effect comes from the
			// override.
			if (dir<0)
				getPrevEntry(null,true);
		}
	}

	//== next()
	/**
	 *	Skip to next entry and play it, or stop if there is none. Called on
	 *	leadout in play mode.
	 */

    private void next()
    {
		// go next

		if (loadedEntry!=null)
		{
			MediaEntry entry = null;

			// find next
			// fail -> stop

			boolean inc = (loadedEntry==selectedEntry);

			entry = getNextEntry(loadedEntry,inc);

			// When there is no next entry, playback stops and the playlist is released.
			if (entry!=null)
				loadAndPlay(entry);
			else
				stop();
		}
    }

    //== getIconImage()
	/**
	 *	(Get icon inits) Grab icon from current resource path.
	 */

    private ImageIcon getIconImage(String name)
    {
        // A missing resource gives a null stream. ImageIO.read then throws, and the button
        // gets a null icon.
        try (InputStream istream = getClass().getResourceAsStream(name))
        {
			BufferedImage bimg = ImageIO.read(istream);
			return new ImageIcon(bimg);
        }

        catch (Throwable thex) {}

        return null;
    }

	//== createCtlButton()
	/**
	 *	(Get icon inits) Create control button
	 */

    private JButton createCtlButton(String icon)
    {
        JButton button=new JButton();
        button.setIcon(getIconImage(icon));
        button.setMargin(new Insets(5,8,5,8));
        button.setBorderPainted(false);

        return button;
	}

	//== createCtlToggleButton()
	/**
	 *	(Get icon inits) Create control button
	 */

    private JToggleButton createCtlToggleButton(String icon)
    {
        JToggleButton button=new JToggleButton();
        button.setIcon(getIconImage(icon));
        button.setMargin(new Insets(5,8,5,8));
        button.setBorderPainted(false);

        return button;
	}

	//== buildUI()
	/**
	 *	Construct UI components.
	 */

	private void buildUI()
	{
		// maximize constraint

		this.setLayout(new GridBagLayout());

		GridBagConstraints   gbc = new GridBagConstraints();
		gbc.fill = GridBagConstraints.BOTH;

		//** components
		//**

        //-- seek slider

		seekSlider = new JSlider(){
			// Overriding updateUI keeps SeekSliderUI in place when the look and feel is reapplied.
			public void updateUI()
			{
				setUI(new SeekSliderUI(this));
			}};

		seekSlider.setEnabled(false);
        seekSlider.setMinimum(0);
        seekSlider.setValue(0);
        seekSlider.setBorder(new EmptyBorder(5,0,5,0));
        seekSlider.addChangeListener(new ChangeListener(){
			private boolean     isAdjusting = false;
			private MediaEntry  savedEntry = null;
			private int         savedState;

			public void stateChanged(ChangeEvent evt)
			{
				// handle drag and click
				// - change slider only if the same entry

				JSlider slider = (JSlider)evt.getSource();

				if (slider.getValueIsAdjusting()) // mouse press
				{
					if (!isAdjusting) // change begins
					{
						isAdjusting = true;

						savedEntry = loadedEntry;
						savedState = runState;

						// pause if playing

						if (runState==STATE_PLAY)
							try
							{
								// The engine is paused directly, so runState stays PLAY and the
								// release below can resume. Stats are ignored while adjusting.
								flowManager.pause(null);
							}

							catch (Throwable thex)
							{ ParsecTools.showExceptionDialog(slider,"Seek Error",thex); }
					}

					else if (savedEntry==loadedEntry)
					{
						// middle of action
						// - pos update if entry same

						int pos = slider.getValue();

						// seek
						//  - only if in loaded state
						// - update time

						if (savedState>=STATE_LOADED)
							try
							{
								flowManager.seek(pos,null);
							}

							catch (Throwable thex)
							{ ParsecTools.showExceptionDialog(slider,"Seek Error",thex); }

						// The head moves even when no seek was made. The new position becomes the
						// start offset when the selection is loaded.
						headTimeMS = pos;
						updateTime();
					}
				}
				else
					if (isAdjusting) // mouse release
					{
						isAdjusting = false;

						// resume play

						if (savedEntry==loadedEntry)
							if (savedState>=runState)
								if (runState==STATE_PLAY)
									try
									{
										// Play resumes only for the same entry, and only when the
										// state did not rise during the drag and is still PLAY.
										flowManager.play(null);
									}

									catch (Throwable thex)
									{ ParsecTools.showExceptionDialog(slider,"Seek Error",thex); }
					}
			}});

		gbc.gridx = 0;
		gbc.gridy = 0;

		gbc.weightx = 1;
		// The slider spans the whole first row. The buttons and labels share row 1.
		gbc.gridwidth = GridBagConstraints.REMAINDER;

		gbc.insets = new Insets(4,0,4,0);
		this.add(seekSlider,gbc);

		//-- stop/pause/play/preload

		gbc.weightx = 0;
		gbc.gridwidth = 1;

        ButtonGroup bgr = new ButtonGroup();

        stopButton = createCtlToggleButton("/icons/stop-button.png");
        bgr.add(stopButton);
        stopButton.setSelected(true);
        stopButton.addActionListener(new AbstractAction(){
            public void actionPerformed(ActionEvent evt)
            {  applyAction(STATE_VOID); }});


        playButton = createCtlToggleButton("/icons/play-button.png");
        bgr.add(playButton);
        playButton.addActionListener(new AbstractAction(){
            public void actionPerformed(ActionEvent evt)
            {  applyAction(STATE_PLAY); }});

        pauseButton = createCtlToggleButton("/icons/pause-button.png");
        bgr.add(pauseButton);
        pauseButton.addActionListener(new AbstractAction(){
            public void actionPerformed(ActionEvent evt)
            {  applyAction(STATE_PAUSE); }});


        preloadButton = createCtlToggleButton("/icons/preload-button.png");
        bgr.add(preloadButton);
        preloadButton.addActionListener(new AbstractAction(){
            public void actionPerformed(ActionEvent evt)
            {  applyAction(STATE_PRELOAD); }});

		//-- skip

		JButton prevButton = createCtlButton("/icons/previous-button.png");
        prevButton.addActionListener(new AbstractAction(){
            public void actionPerformed(ActionEvent evt)
            {  skip(-1); }});

        JButton nextButton = createCtlButton("/icons/next-button.png");
        nextButton.addActionListener(new AbstractAction(){
            public void actionPerformed(ActionEvent evt)
            {  skip(+1); }});


		//-- padding

        JButton jb1 = new JButton();
        jb1.setMargin(new Insets(1,4,1,4));
        jb1.setBorderPainted(false);

        JButton jb2 = new JButton();
        jb2.setMargin(new Insets(1,4,1,4));
        jb2.setBorderPainted(false);

		//-- pack

		int gx = 0;
		int gy = 1;

		gbc.gridx = gx++;
		gbc.gridy = gy;
		gbc.insets = new Insets(0,0,0,0);
		this.add(stopButton,gbc);

		gbc.gridx = gx++;
		gbc.gridy = gy;
		gbc.insets = new Insets(0,0,0,0);
		this.add(jb1,gbc);

		gbc.gridx = gx++;
		gbc.gridy = gy;
		gbc.insets = new Insets(0,0,0,0);
		this.add(pauseButton,gbc);

		gbc.gridx = gx++;
		gbc.gridy = gy;
		gbc.insets = new Insets(0,0,0,0);
		this.add(playButton,gbc);

		gbc.gridx = gx++;
		gbc.gridy = gy;
		gbc.insets = new Insets(0,0,0,0);
		this.add(preloadButton,gbc);

		gbc.gridx = gx++;
		gbc.gridy = gy;
		gbc.insets = new Insets(0,0,0,0);
		this.add(jb2,gbc);


		gbc.gridx = gx++;
		gbc.gridy = gy;
		gbc.insets = new Insets(0,0,0,0);
		this.add(prevButton,gbc);

		gbc.gridx = gx++;
		gbc.gridy = gy;
		gbc.insets = new Insets(0,0,0,0);
		this.add(nextButton,gbc);

        //-- alert indicator

        alertIndicator = new WAlertIndicator(flowManager,1);

		gbc.gridx = gx++;
		gbc.gridy = gy;
		gbc.insets = new Insets(0,5,0,5);
		this.add(alertIndicator,gbc);

        //-- filler

		gbc.gridx = gx++;
		gbc.gridy = gy;
        // The filler takes all extra width, which keeps the time labels at the right edge.
        gbc.weightx = 1;
		gbc.insets = new Insets(0,0,0,0);
		this.add(new JPanel(),gbc);

        gbc.weightx = 0;

        //-- labels

		elapsedFileLabel = new JLabel("0:00");
		remainFileLabel = new JLabel("0:00");
		remainListLabel = new JLabel("0:00");

		// pack

		gbc.gridx = gx++;
		gbc.gridy = gy;
		gbc.insets = new Insets(0,0,0,0);
		this.add(elapsedFileLabel,gbc);

		gbc.gridx = gx++;
		gbc.gridy = gy;
		gbc.insets = new Insets(0,0,0,0);
		this.add(new JLabel(" / "),gbc);

		gbc.gridx = gx++;
		gbc.gridy = gy;
		gbc.insets = new Insets(0,0,0,0);
		this.add(remainFileLabel,gbc);

		gbc.gridx = gx++;
		gbc.gridy = gy;
		gbc.insets = new Insets(0,0,0,0);
		this.add(new JLabel(" / "),gbc);

		gbc.gridx = gx++;
		gbc.gridy = gy;
		gbc.insets = new Insets(0,0,0,10);
		this.add(remainListLabel,gbc);
	}

	//** overrideables
	//**

	//-- logClear / logAppend

	protected void logClear(){}
	protected void logAppend(String s){}

	//-- getNextEntry

	protected MediaEntry getNextEntry(MediaEntry entry,boolean inc)
		{ return null; }

	//-- getPrevEntry

	protected MediaEntry getPrevEntry(MediaEntry entry,boolean inc)
		{ return null; }

	//-- setRenderWorkLock

	protected void setRenderWorkLock(boolean lock){}

	//-- getRenderProxyBuilder
	/**
	 *	Inherit and return a proxy builder. This must return a proxy according
	 *	to some user specified model.
	 */

	protected FlowProxyBuilder getRenderProxyBuilder()
		{ return null; }

	//** constructor
	//**

    //== WControlPanel()
	/**
	 *	Constructor. Create and initialize GUI.
	 */

    public WControlPanel(PlaylistModel playlistModel)
    {
		//** members

		this.playlistModel = playlistModel;

		headTimeMS = 0;
		fileDurationMS = 0;
		listDurationMS = 0;
		selectedEntry = null;

		// manager

		flowManager = new FlowManager(this);
		runState = STATE_VOID;
		loadedEntry = null;

		// engine feed

		statsAdapter = new RPCInvokeAdapter("rla-stats")
			{ public void rpcInvoked(RPCInvokeEvent rie) { processFeedStats(rie); }};

        //** build GUI
        //**

		buildUI();
	}

	//** public interface
	//**

	//== updateTotalTime
	/**
	 *	Update total time displayed, based on the loaded entry, else the
	 *	selected entry, else the whole playlist.
	 */

	public void updateTotalTime()
	{
		// snapshot

		if (loadedEntry!=null)
		{
			// Only the list remainder is refreshed here. The file time and slider are left as they
			// are.
			listDurationMS = playlistModel.getRemainingMS(loadedEntry);
		}
		else
		{
			if (selectedEntry!=null)
				listDurationMS = playlistModel.getRemainingMS(selectedEntry);
			else
				listDurationMS = playlistModel.getDurationMS();
		}

		// apply

		updateTime();
	}

	//== setSelected
	/**
	 *	Apply media entry selected in a playlist to the player. The engine
	 *	uses the selection, if it has no active, i.e. loaded instance.
	 */

	public void setSelected(MediaEntry entry)
	{
		// cannot replace as long there is active media

		if (loadedEntry==null&&entry!=selectedEntry)
		{
			// source

			boolean enable = false;

			// sync with entry
			// otherwise disable

			if (entry!=null)
			{
				headTimeMS = 0;
				fileDurationMS = entry.getDurationMS();
				listDurationMS = playlistModel.getRemainingMS(entry);

				enable = true;
			}
			else
			{
				headTimeMS = fileDurationMS = 0;
				listDurationMS = playlistModel.getDurationMS();
			}

			// set component

			seekSlider.setMaximum((int)fileDurationMS);
			seekSlider.setEnabled(enable);
			updateTime();
		}

		// The selection is stored even while an entry is loaded, so unloadEntry() can later fall
		// back to it.
		selectedEntry = entry;
	}

	//== loadAndPlay
	/**
	 *	Load entry in engine and set it playing.
	 */

	public void loadAndPlay(MediaEntry entry)
	{
		// pass

		if (entry!=null)
			loadAndApply(STATE_PLAY,entry);
	}

	//== ejectIfLoaded
	/**
	 *	Stop and eject media if it is in loaded state.
	 */

	public void ejectIfLoaded(MediaEntry entry)
	{
		// pass
		//  - stop if loaded item requested

		if (loadedEntry!=null)
			if (loadedEntry==entry)
				applyAction(STATE_VOID);
	}

	//== stop
	/**
	 *	Forcibly stop media, force playlist release.
	 */

	public void stop()
		{ applyAction(STATE_VOID); }

	//** flow interface
	//**

	//== flowLogPosted()
	/**
	 *	Log event transmitted by manager.
	 */

	public void flowLogPosted(DXCLogEvent dxcle)
	{
		logAppend(dxcle.getString());
	}

	//== appendLog()

	public void appendLog(String line)
	{
		logAppend(line);
	}

	//== setUnsavedWork()

	public void setUnsavedWork()
	{
		Container panel;

		// This is a no-op when the panel is not inside a WPPLXRootPane.
		panel = SwingUtilities.getAncestorOfClass(
			WPPLXRootPane.class,WControlPanel.this);

		if (panel!=null)
			((WPPLXRootPane)panel).setUnsavedWork();
	}

	//** SetupProvider interface
	//**

	//== requestFilterID()

	public int requestFilterID()
		{ return filterIDPool.requestID(); }

	//== releaseFilterID()

	public void releaseFilterID(int id)
		{ filterIDPool.releaseID(id); }

	//== serviceUpdate()


    public void serviceUpdate(ServiceInfo expired,ServiceInfo service)
	{
		serviceManager.serviceUpdate(expired,service);
	}

    //== getServiceLists()

	public ServiceList[] getServiceLists(int tid)
	{
		return serviceManager.getServiceLists(tid);
	}

    //== getSourcePluginOptions()

    public FilterSpec[] getSourcePluginOptions(int tid)
	{
		// A negative type id yields no options.
		if (tid<0)
			return null;

		ArrayList<FilterSpec> list = new ArrayList<FilterSpec>();

		// build list of single-lane plugins whose
		// input matches the given type

		for (FilterSpec spec : ConfigSchema.filterSpecList)
		{
			int lanes = spec.getLaneCount();
			// Only plugins with exactly one lane qualify.
			if (lanes==0 || lanes>1)
				continue;

			if (spec.getLaneInputType(0)==tid)
				list.add(spec);
		}

		// return integral block

		int size = list.size();
		// An empty result is returned as null, never as an empty array.
		return size>0 ? list.toArray(new FilterSpec[size]) : null;
	}

    //== getSinkPluginOptions()

    public FilterSpec[] getSinkPluginOptions(int tid)
	{
		if (tid<0)
			return null;

		ArrayList<FilterSpec> list = new ArrayList<FilterSpec>();

		// build list of branchless single-lane plugins whose
		// input and output match the given type

		for (FilterSpec spec : ConfigSchema.filterSpecList)
		{
			// Sinks must have no branches and keep the type unchanged from input to output.
			if (spec.getBranchCount()!=0)
				continue;

			int lanes = spec.getLaneCount();
			if (lanes==0 || lanes>1)
				continue;

			if (spec.getLaneInputType(0)==tid)
			  if (spec.getLaneOutputType(0)==tid)
				list.add(spec);
		}

		// return integral block

		int size = list.size();
		return size>0 ? list.toArray(new FilterSpec[size]) : null;
	}
}
