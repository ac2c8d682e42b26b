/*
 * Base dialog that holds the ObjectRemotable a subclass edits. When the dialog is hidden, it
 * releases its native peer through removeNotify and turns off platform placement, so a later show
 * is not positioned by the platform.
 */
package jalmera.parsec.remote;

import java.awt.AWTEvent;
import java.awt.Window;
import java.awt.event.ComponentEvent;

import javax.swing.JDialog;

//-------------------------------------------------------------------------
public class WFilterDialog extends JDialog {
	@Override
	protected void processComponentEvent(ComponentEvent event) {
		if (event.getID()==ComponentEvent.COMPONENT_HIDDEN) {
			removeNotify();
			setLocationByPlatform(false);
		}
		super.processComponentEvent(event);
	}

	public WFilterDialog(Window owner, String title, ObjectRemotable remotable) {
		super(owner, title);
		this.remotable = remotable;
		// enableEvents is what delivers component events to processComponentEvent even though no
		// ComponentListener is registered.
		enableEvents(AWTEvent.COMPONENT_EVENT_MASK);
	}

	public ObjectRemotable getRemotable() {
		return remotable;
	}

	//----------------------------------------
	private ObjectRemotable remotable;
}
