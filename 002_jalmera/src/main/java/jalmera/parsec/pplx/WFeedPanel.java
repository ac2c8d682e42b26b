/*
 * Builds the editor for one MediaSource feed, with a trunk list panel at the top. The panel is
 * filled by walking the trunks, their jacks and each jack's nested plugin routings, and then
 * computing each jack's processing options. It holds the SetupProvider that child controls use for
 * service lists and for marking unsaved work. It also fires FeedSetupEvent to registered setup
 * listeners, and it passes discard and setWorkLock straight to the trunk list. Static helpers
 * supply a combo box editor and model, a styled service type label, and colour brightening and
 * darkening.
 */
package jalmera.parsec.pplx;

import jalmera.parsec.MediaSource;
import jalmera.parsec.config.SetupProvider;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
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
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.event.EventListenerList;

@SuppressWarnings("serial")
public class WFeedPanel extends JPanel
{
	private SetupProvider setupProvider;
	private WFTrunkListPanel trunkListPanel;

	/**
	 * Flag bits sit above the low byte that holds the base service type; RoutingCtl masks them off
	 * for lookups and tests them for label visibility.
	 */
	public static final int STYPE_FLAG_CHANGED_COPY=0x1000;
	public static final int STYPE_FLAG_CHANGED_FORK=0x2000;

	private EventListenerList setupListenerList=new EventListenerList();

	MediaSource mediaSource;

	/**
	 * Recurses depth-first: each plugin gets a control under rctl, and then its own routing's
	 * plugins are added beneath that control.
	 */
	private void addPlugins(WFRoutingPanel.RoutingCtl rctl, MediaSource.Routing rt)
	{
		for (MediaSource.Plugin pl:rt.plugins)
		{
			WFRoutingPanel.RoutingCtl chl=rctl.pluginListPanel.addPlugin(pl);
			addPlugins(chl, pl.routing);
		}
	}

	static class CBEditor implements ComboBoxEditor
	{
		protected Object editorItem;
		protected JTextField editor=new JTextField("", 9)
		{
			// setBackground stores a validation colour instead of changing the real background,
			// and getBackground reports it only while the field is enabled, so a disabled field
			// shows its normal background.
			private Color validationColor=null;

			@Override
			public void setText(String t)
			{
				// Identical text is skipped, so setting the same value neither resets the caret
				// nor replaces the document text.
				if (getText().equals(t)) return;
				super.setText(t);
				setCaretPosition(0); // Reset visible portion of text to leftmost point
			}

			@Override
			public Color getBackground()
			{
				if (isEnabled())
				{
					if (validationColor!=null) return validationColor;
				}
				return super.getBackground();
			}

			@Override
			public void setBackground(Color c)
			{
				validationColor=c;
				repaint(); // Force redrawing
			}

			@Override
			public void setBorder(Border b)
			{
				// Every border set on the field gets 3 pixels of left and right padding inside it.
				super.setBorder(BorderFactory.createCompoundBorder(
					b, BorderFactory.createEmptyBorder(0,3,0,3)));
			}
		};

		public CBEditor()
		{
		} // ctor

		public Component getEditorComponent()
		{
			return editor;
		}

		/**
		 * null shows as empty text but stays null in editorItem, and getItem returns the object
		 * passed here, not the edited text.
		 */
		public void setItem(Object anObject)
		{
			String text=anObject!=null?anObject.toString():null;
			editor.setText(text==null?"":text);

			editorItem=anObject;
		} // setItem

		public Object getItem()
		{
			return editorItem;
		}

		public void selectAll()
		{
			editor.selectAll();
			editor.requestFocus();
		}

		public void addActionListener(ActionListener l)
		{
			editor.addActionListener(l);
		}

		public void removeActionListener(ActionListener l)
		{
			editor.removeActionListener(l);
		}
	} // CBEditor

	private void buildUI()
	{
		setLayout(new BorderLayout());
		final EmptyBorder border=new EmptyBorder(8, 8, 8, 8);
		setBorder(border);

		trunkListPanel=new WFTrunkListPanel(this);
		add(trunkListPanel, BorderLayout.NORTH);

		for (MediaSource.Trunk trunk:mediaSource.getFeed().trunks)
		{
			WFJackListPanel jackListPanel; // This is a container too
			jackListPanel=trunkListPanel.addTrunk(trunk);
			for (MediaSource.Jack jack:trunk.jacks)
			{
				WFJackListPanel.JackCtl jctl=jackListPanel.addJack(trunkListPanel, jack);
				addPlugins(jctl, jack.routing);
				// Runs after the plugins are added, so the chain walk covers the whole plugin
				// tree.
				jctl.updateProcessingOptions();
			}
		}
	} // buildUI

	void fireMediaSource(FeedSetupEvent e)
	{
		Object[] ll=setupListenerList.getListenerList();
		// EventListenerList stores class and listener pairs, so the loop steps by two from the end
		// and notifies the most recently added listeners first.
		for (int i=ll.length-2; i>=0; i-=2)
			if (ll[i]==FeedSetupListener.class)
				((FeedSetupListener)ll[i+1]).mediaSourceChanged(e);
	}

	public WFeedPanel(SetupProvider setupProvider, MediaSource mediaSource)
	{
		this.setupProvider=setupProvider;
		this.mediaSource=mediaSource;
		buildUI();
	}

	public SetupProvider getSetupProvider()
	{
		return setupProvider;
	}

	public void discard()
	{
		trunkListPanel.discard();
	}

	public void setWorkLock(boolean lock)
	{
		trunkListPanel.setWorkLock(lock);
	}

	/**
	 * A combo model whose selection is held apart from the element list, so the selected item need
	 * not be one of the elements.
	 */
	public static class CBModel<E> extends AbstractListModel<E> implements MutableComboBoxModel<E>
	{
		ArrayList<E> objects=new ArrayList<E>();
		Object selectedObject;

		public CBModel()
		{
		} // ctor

		public CBModel(E[] items)
		{
			int itemCount=items.length;
			for (int i=0; i<itemCount; i++)
			{
				objects.add(items[i]);
			}
		}

		public Object getSelectedItem()
		{
			return selectedObject;
		} // getSelectedItem

		public void setSelectedItem(Object anObject)
		{
			// Fires only on a real change, treating two nulls as equal; the -1,-1 range signals a
			// selection change rather than an element change.
			if ((selectedObject!=null && !selectedObject.equals(anObject)) || (selectedObject==null && anObject!=null))
			{
				selectedObject=anObject;
				fireContentsChanged(this, -1, -1);
			}
		} // setSelectedItem

		/**
		 * An out-of-range index returns null instead of throwing.
		 */
		public E getElementAt(int index)
		{
			if (index>=0 && index<objects.size())
			{
				return objects.get(index);
			}
			return null;
		}

		public int getSize()
		{
			return objects.size();
		}

		public void addElement(E element)
		{
			objects.add(element);
			fireIntervalAdded(this, objects.size()-1, objects.size()-1);
		}

		public void insertElementAt(E element, int index)
		{
			objects.add(index, element);
			fireIntervalAdded(this, index, index);
		}

		public void removeElement(Object element)
		{
			int idx=objects.indexOf(element);
			if (idx>=0) removeElementAt(idx);
		}

		public void removeElementAt(int index)
		{
			objects.remove(index);
			fireIntervalRemoved(this, index, index);
		}
	}

	public void addSetupListener(FeedSetupListener listener)
	{
		setupListenerList.add(FeedSetupListener.class, listener);
	}

	public void removeSetupListener(FeedSetupListener listener)
	{
		setupListenerList.remove(FeedSetupListener.class, listener);
	}

	static JLabel createServiceTypeLabel()
	{
		JLabel label=new JLabel();
		label.setOpaque(false);
		Font labelFont=label.getFont();
		label.setFont(new Font("SansSerif",Font.ITALIC,labelFont.getSize()-1));
		label.setForeground(new Color(128,128,192)); // Light blue
		return label;
	}

    static Color brighter(Color c, double factor)
	{
	    int r = c.getRed();
	    int g = c.getGreen();
	    int b = c.getBlue();
		int a=c.getAlpha();

		// i is a floor for nonzero channels, so very dark values still lighten; with factor 0.7,
		// 1/0.3 gives 3. Pure black becomes grey i,i,i, because dividing zero would leave it
		// black.
		int i=(int)(1.0/(1.0-factor));
		if ( r == 0 && g == 0 && b == 0)
		{
		    return new Color(i, i, i, a);
		}
		if ( r > 0 && r < i ) r = i;
		if ( g > 0 && g < i ) g = i;
		if ( b > 0 && b < i ) b = i;

		// Each channel is divided by factor and capped at 255; for example, 250/0.95 gives 263,
		// which is capped to 255.
		return new Color(Math.min((int)(r/factor), 255),
				 Math.min((int)(g/factor), 255),
				 Math.min((int)(b/factor), 255),
				 a);
    }

	/**
	 * Scales each channel by factor and keeps alpha, so a factor below 1 darkens; for example, 200
	 * at 0.8 gives 160.
	 */
	static Color darker(Color c, double factor)
	{
		int r=c.getRed();
	    int g=c.getGreen();
	    int b=c.getBlue();
		int a=c.getAlpha();
		return new Color(Math.max((int)(r*factor), 0),
				 Math.max((int)(g*factor), 0),
				 Math.max((int)(b*factor), 0),
				 a);
	}

}
