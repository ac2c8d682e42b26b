/*
 * Builds a bordered panel that shows a media source's feed as nested controls: a trunk list, each
 * trunk's jacks, and each jack's plugin chain, added recursively. The panel also relays events:
 * fireMediaSource passes a setup event to registered setup listeners, setUnsavedWork flags the
 * enclosing root pane, and setLocked stores a lock flag and tells work lock listeners. It also
 * supplies a combo box editor and model, a factory for service type labels, and colour helpers.
 */
package jalmera.parsec;

import jalmera.parsec.config.SetupProvider;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.AbstractListModel;
import javax.swing.BorderFactory;
import javax.swing.ComboBoxEditor;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.MutableComboBoxModel;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.event.EventListenerList;

public class WFeedPanel extends JPanel
{
	///////////////////////////////////////////////////////////////////////
	//	MISC. STUFF
	///////////////////////////////////////////////////////////////////////

	static class CBEditor implements ComboBoxEditor
	{
		/**
		 * Text field editor for combo boxes; it keeps the item object apart from the shown text,
		 * so getItem returns the last object given to setItem and never text the user typed.
		 */
		protected JTextField editor = new JTextField( "", 9 )
			{
				@Override
				public void setText( String str ) {
					// Identical text is skipped so repeated updates don't move the caret; on a
					// real change the caret goes to 0 so the start of long text stays visible in
					// the nine-column field.
					if ( getText().equals( str )) {
						return;
					}
					super.setText( str );
					setCaretPosition( 0 );
				}

				// Colour set through setBackground, used only while the field is enabled; null
				// falls back to the inherited background.
				private Color validationColor = null;

				@Override
				public Color getBackground() {
					if ( isEnabled() && validationColor != null ) {
						return validationColor;
					} else {
						return super.getBackground();
					}
				}

				@Override
				public void setBackground( Color c ) {
					// The colour is kept here and not passed to the superclass, so disabling the
					// field shows the normal background again without losing the stored colour.
					validationColor = c;
					repaint();
				}

				@Override
				public void setBorder( Border b ) {
					// Every border, including any the look and feel installs, gets 3 pixels of
					// inner padding on the left and right.
					Border border = BorderFactory.createCompoundBorder
						( b, BorderFactory.createEmptyBorder( 0, 3, 0, 3 ));
					super.setBorder( border );
				}
			};

		protected Object editorItem;

		// javax.swing.ComboBoxEditor implementation

		public CBEditor() {
		}

		public Component getEditorComponent() {
			return editor;
		}

		public void setItem( Object o ) {
			// A null item shows as empty text but is still stored as null.
			String str = o != null ? o.toString() : null;

			editor.setText( str != null ? str : "" );
			editorItem = o;
		}

		public Object getItem() {
			return editorItem;
		}

		public void selectAll() {
			editor.selectAll();
			// Selecting also takes focus, so the caret lands in the editor with its text selected.
			editor.requestFocus();
		}

		public void addActionListener( ActionListener listener ) {
			editor.addActionListener( listener );
		}

		public void removeActionListener( ActionListener listener ) {
			editor.removeActionListener( listener );
		}
	};

	///////////////////////////////////////////////////////////////////////

	public static class CBModel<E> extends AbstractListModel<E>
		implements MutableComboBoxModel<E>
	{
		/**
		 * Backing list in display order; duplicates and nulls are kept as given.
		 */
		ArrayList<E> objects = new ArrayList<>();
		/**
		 * Need not be a list element, and removing elements never clears it.
		 */
		Object selectedObject;

		public CBModel() {
		}

		public CBModel( E items[] ) {
			int	i, c;
			for ( i = 0, c = items.length; i < c; i++ ) {
				objects.add( items[i] );
			}
		}

		// implements javax.swing.ComboBoxModel

		public Object getSelectedItem() {
			return selectedObject;
		}

		public void setSelectedItem( Object anObject )
		{
			// Fires only on a real change by equals: null to null, or one string to an equal
			// string, sends nothing; the range -1,-1 marks a selection change rather than an item
			// change.
			if ( selectedObject != null && !selectedObject.equals( anObject ) ||
				selectedObject == null && anObject != null )
			{
				selectedObject = anObject;
				fireContentsChanged( this, -1, -1 );
			}
		}

		// implements javax.swing.ListModel

		public E getElementAt( int index ) {
			// An out-of-range index yields null rather than an exception.
			if ( index >= 0 && index < objects.size() ) {
				return objects.get( index );
			} else {
				return null;
			}
		}

		public int getSize() {
			return objects.size();
		}

		// implements javax.swing.MutableComboBoxModel

		public void addElement( E anObject ) {
			objects.add( anObject );
			// After the add, the new element sits at size minus one, e.g. index 2 once the list
			// has grown to 3.
			fireIntervalAdded( this, objects.size() - 1, objects.size() - 1 );
		}

		public void insertElementAt( E anObject, int index ) {
			// An index outside 0 to size makes ArrayList throw before any event is fired.
			objects.add( index, anObject );
			fireIntervalAdded( this, index, index );
		}

		public void removeElement( Object anObject ) {
			// Only the first equal element is removed; an absent object is ignored.
			int index = objects.indexOf( anObject );
			if ( index >= 0 ) {
				removeElementAt( index );
			}
		}

		public void removeElementAt( int index ) {
			objects.remove( index );
			fireIntervalRemoved( this, index, index );
		}
	}

	///////////////////////////////////////////////////////////////////////
	//	INSTANCE STUFF
	///////////////////////////////////////////////////////////////////////

	public static final int STYPE_FLAG_CHANGED_COPY = 4096;
	/**
	 * The two flags use separate bits (12 and 13), so they can be combined with OR and tested one
	 * at a time.
	 */
	public static final int STYPE_FLAG_CHANGED_FORK = 8192;

	private SetupProvider		setupProvider;
	private WFTrunkListPanel	trunkListPanel;
	private EventListenerList	setupListenerList = new EventListenerList();
	/**
	 * Feed whose trunks, jacks and routing drive buildUI.
	 */
	MediaSource					mediaSource;

	private void addPlugins( WFRoutingPanel.RoutingCtl routingCtl, MediaSource.Routing routing )
	{
		// Walks the routing tree depth-first: each plugin gets a control in its parent's plugin
		// list, then its own routing is added under that control, so nesting in the UI mirrors
		// nesting in the data.
		for ( MediaSource.Plugin plugin : routing.plugins ) {
			WFRoutingPanel.RoutingCtl pluginCtl = routingCtl.pluginListPanel.addPlugin( plugin );
			addPlugins( pluginCtl, plugin.routing );
		}
	}

	private void buildUI()
	{
		setLayout( new BorderLayout() );
		setBorder( new EmptyBorder( 8, 8, 8, 8 ));

		trunkListPanel = new WFTrunkListPanel( this );
		add( trunkListPanel, BorderLayout.NORTH );

		for ( MediaSource.Trunk trunk : mediaSource.getFeed().trunks ) {
			WFJackListPanel jackListPanel = trunkListPanel.addTrunk( trunk );
			for ( MediaSource.Jack jack : trunk.jacks ) {
				WFJackListPanel.JackCtl jackPt = jackListPanel.addJack( jack );
				addPlugins( jackPt, jack.routing );
				// Called after the jack's whole plugin tree is added, so it sees the complete
				// chain.
				jackPt.updateProcessingOptions();
			}
		}
	}

	void fireMediaSource( FeedSetupEvent ev ) {
		Object listeners[] = setupListenerList.getListenerList();
		// The listener array holds class/listener pairs, so stepping back by 2 from length minus 2
		// visits each pair, newest listener first.
		for ( int i = listeners.length - 2; i >= 0; i -= 2 ) {
			if ( listeners[i] == FeedSetupListener.class ) {
				( (FeedSetupListener) listeners[i + 1] ).mediaSourceChanged( ev );
			}
		}
	}

	void setUnsavedWork()
	{
		// Works only once the panel sits inside a WParsecRootPane; before that the call just
		// prints a message.
		Container ancestor = SwingUtilities.getAncestorOfClass( WParsecRootPane.class, this );

		if ( ancestor != null ) {
			( (WParsecRootPane) ancestor ).setUnsavedWork();
		} else {
			System.out.println( "WFeedPanel/unsaved: Can't find root pane" );
		}
	}

	public WFeedPanel( SetupProvider setupProvider, MediaSource mediaSource ) {
		this.setupProvider	= setupProvider;
		// Fields are assigned before buildUI because it reads mediaSource.
		this.mediaSource	= mediaSource;
		buildUI();
	}

	public SetupProvider getSetupProvider() {
		return setupProvider;
	}

	public void addSetupListener( FeedSetupListener listener ) {
		setupListenerList.add( FeedSetupListener.class, listener );
	}

	public void removeSetupListener( FeedSetupListener listener ) {
		setupListenerList.remove( FeedSetupListener.class, listener );
	}

	///////////////////////////////////////////////////////////////////////

	private EventListenerList workLockListenerList = new EventListenerList();
	boolean workLockFlag;

	private void fireWorkLock( WorkLockEvent ev )
	{
		Object listeners[] = workLockListenerList.getListenerList();
		for ( int i = listeners.length - 2; i >= 0; i -= 2 ) {
			if ( listeners[i] == WorkLockListener.class ) {
				( (WorkLockListener) listeners[i + 1] ).workLockChanged( ev );
			}
		}
	}

	public void setLocked( boolean locked ) {
		// Listeners are told on every call, even when the value did not change.
		workLockFlag = locked;
		fireWorkLock( new WorkLockEvent( this ));
	}

	public boolean isLocked() {
		return workLockFlag;
	}

	public void addWorkLockListener( WorkLockListener listener ) {
		workLockListenerList.add( WorkLockListener.class, listener );
	}

	public void removeWorkLockListener( WorkLockListener listener ) {
		workLockListenerList.remove( WorkLockListener.class, listener );
	}

	///////////////////////////////////////////////////////////////////////

	static JLabel createServiceTypeLabel()
	{
		JLabel label = new JLabel();
		label.setOpaque( false );
		Font font = label.getFont();
		// Italic and one point smaller than the default label font; non-opaque so the parent
		// background shows through.
		label.setFont( new Font( "SansSerif", Font.ITALIC, font.getSize() - 1 ));
		label.setForeground( new Color( 128, 128, 192 ));
		return label;
	}

	///////////////////////////////////////////////////////////////////////
	//	COLOR STUFF
	///////////////////////////////////////////////////////////////////////

	static Color brighter( Color color, double d )
	{
		int r = color.getRed();
		int g = color.getGreen();
		int b = color.getBlue();
		int a = color.getAlpha();

		// lift small non-zero components so that dividing by d has a visible effect
		int k = (int) ( 1.0 / ( 1.0 - d ));
		// Dividing brightens only for d below 1. With d = 0.7, k = (int) 3.33 = 3: black becomes
		// (3,3,3); a channel of 1 is lifted to 3, then divided to (int) 4.28 = 4.
		if ( r == 0 && g == 0 && b == 0 ) {
			return new Color( k, k, k, a );
		}
		if ( r > 0 && r < k ) r = k;
		if ( g > 0 && g < k ) g = k;
		if ( b > 0 && b < k ) b = k;

		// Each channel is capped at 255, e.g. 200 / 0.7 = 285 becomes 255; alpha is kept.
		return new Color( Math.min( (int)( r / d ), 255 ),
		                  Math.min( (int)( g / d ), 255 ),
		                  Math.min( (int)( b / d ), 255 ), a );
	}

	static Color darker( Color color, double factor )
	{
		// Scales each channel by factor and truncates: 0.5 turns (200,100,3) into (100,50,1);
		// alpha is kept.
		return new Color(
			Math.max((int)(color.getRed()  *factor), 0),
			Math.max((int)(color.getGreen()*factor), 0),
			Math.max((int)(color.getBlue() *factor), 0),
			color.getAlpha());
	}
}
