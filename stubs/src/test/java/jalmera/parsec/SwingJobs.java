package jalmera.parsec;

import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javax.swing.AbstractButton;
import javax.swing.JMenu;
import javax.swing.SwingUtilities;

/**
 * Drives the panes as a user would: clicks go through invokeLater, so a dialog they open can't
 * block the test, and the test waits for what the click brings about.
 */
public class SwingJobs
{
	public static <T> T onEDT(Callable<T> callable) throws Exception
	{
		FutureTask<T> task = new FutureTask<T>(callable);
		SwingUtilities.invokeAndWait(task);
		return task.get();
	}

	public static void waitFor(String what, Callable<Boolean> condition) throws Exception
	{
		long end = System.currentTimeMillis() + 15000;
		while(!onEDT(condition))
		{
			if(System.currentTimeMillis() > end)
			{
				fail("Timed out waiting for " + what);
			}
			Thread.sleep(50);
		}
	}

	public static void click(AbstractButton button)
	{
		SwingUtilities.invokeLater(button::doClick);
	}

	/** Every component of the given type below the container, menus and popup menus included */
	public static <T> List<T> findAll(Component component, Class<T> type)
	{
		List<T> found = new ArrayList<T>();
		if(type.isInstance(component))
		{
			found.add(type.cast(component));
		}
		Component[] children = component instanceof JMenu ? ((JMenu) component).getMenuComponents()
			: component instanceof Container ? ((Container) component).getComponents() : new Component[0];
		for(Component child : children)
		{
			found.addAll(findAll(child, type));
		}
		return found;
	}

	public static <T extends AbstractButton> T button(Component component, Class<T> type, String text)
	{
		for(T button : findAll(component, type))
		{
			if(text.equals(button.getText()))
			{
				return button;
			}
		}
		throw new AssertionError("No " + type.getSimpleName() + " " + text);
	}

	public static void disposeWindows() throws Exception
	{
		onEDT(() ->
		{
			for(Window window : Window.getWindows())
			{
				window.dispose();
			}
			return null;
		});
	}
}
