/*
 * Checks, on the event thread, that a UFilterButton opens at most one dialog for its filter spec
 * and keeps its own text. It also checks that switching the spec disposes the open dialog and that
 * a click with specs[1] opens no transform dialog.
 */
package jalmera.parsec.config;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import jalmera.parsec.remote.WTransformDialog;

import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.util.Arrays;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/**
 * The filter button opens its spec's dialog (needs a display: .ci/run runs Maven under Xvfb).
 */
class UFilterButtonTest
{
	private static Window[] transformDialogs ()
	{
		// Only displayable windows count, because Window.getWindows still lists disposed dialogs.
		return Arrays.stream(Window.getWindows())
				.filter(w -> w instanceof WTransformDialog && w.isDisplayable()).toArray(Window[]::new);
	}

	@Test
	void clickOpensOneDialogThatASpecChangeDisposes () throws Exception
	{
		assumeFalse(GraphicsEnvironment.isHeadless());
		SwingUtilities.invokeAndWait(() -> {
			WConfigPanel owner = new WSinkDSPPanel(new TestSetupProvider(), ConfigSchema.idnClientService.getChildSchema("plugin"));
			FilterSpec[] specs = ConfigSchema.laproKitDriver.getFilterSpecs();
			UFilterButton button = new UFilterButton("F7", owner);
			button.setFilterSpec(specs[0]);
			button.doClick();
			// The second click leaves the one open dialog in place instead of adding another.
			button.doClick();
			Window[] dialogs = transformDialogs();
			assertEquals(1, dialogs.length);
			assertTrue(dialogs[0].isVisible());
			assertEquals("F7", button.getText());
			button.setFilterSpec(specs[1]);
			assertEquals(0, transformDialogs().length);
			button.doClick();
			assertEquals(0, transformDialogs().length);
		});
	}
}
