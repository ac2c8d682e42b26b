/*
 * Opens each filter dialog on a fake remotable that only serves a fixed JSON-RPC call. It collects
 * the value every scroll bar starts with and checks those values against the call's params. call
 * builds the fake, barValues constructs and disposes the dialog on the event thread, and collect
 * walks its component tree.
 */
package jalmera.parsec.remote;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import jalmera.parsec.routes.RPCInvokeAdapter;

import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.awt.Container;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JScrollBar;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The filter dialogs read the call they open on; needs a display (Xvfb in CI). */
class FilterDialogTest {

  @BeforeAll
  static void needsDisplay() {
    assumeFalse(GraphicsEnvironment.isHeadless());
  }

  static ObjectRemotable call(String method, String params) {
    return new ObjectRemotable() {
      public String getRPCArg() { return "{\"jsonrpc\":\"2.0\",\"method\":\"" + method + "\",\"params\":" + params + "}"; }
      // Updates and adapters are ignored, so a dialog can only read the call, never change it.
      public void updateRPCArg(String jsonData) {}
      public void addRPCInvokeAdapter(RPCInvokeAdapter adp) {}
      public void removeRPCInvokeAdapter(RPCInvokeAdapter adp) {}
    };
  }

  static List<Integer> barValues(Class<? extends JDialog> type, ObjectRemotable remotable) throws Exception {
    List<Integer> values = new ArrayList<>();
    SwingUtilities.invokeAndWait(() -> {
      try {
        // Each dialog class needs a (Window, String, ObjectRemotable) constructor. The owner is
        // null and the title is F1.
        JDialog dialog = type.getConstructor(Window.class, String.class, ObjectRemotable.class).newInstance(null, "F1", remotable);
        collect(dialog.getContentPane(), values);
        dialog.dispose();
      } catch (ReflectiveOperationException e) {
        throw new RuntimeException(e);
      }
    });
    return values;
  }

  static void collect(Container c, List<Integer> values) {
    for (Component child : c.getComponents()) {
      // Values are gathered in depth-first component order, which the exact list comparison below
      // depends on.
      if (child instanceof JScrollBar) values.add(((JScrollBar) child).getValue());
      if (child instanceof Container) collect((Container) child, values);
    }
  }

  @Test
  void negativeValuesOpenRoundedNotTruncated() throws Exception {
    // Translation params open scaled by 100, e.g. -0.3 as -30 and -0.1 as -10, while the rotation
    // -45 opens as -45.
    List<Integer> transform = barValues(WTransformDialog.class, call("update", "{\"translation\":[-0.3,-0.1],\"rotation\":[-45]}"));
    assertTrue(transform.containsAll(List.of(-30, -10, -45)), transform.toString());
    List<Integer> ugc = barValues(WUGCDialog.class, call("update", "{\"preOffset\":[-0.3,-0.1],\"shear\":[-0.2,-0.15]}"));
    assertTrue(ugc.containsAll(List.of(-30, -10, -20, -15)), ugc.toString());
  }

  @Test
  void transformDialogReadsOnlyUpdateCalls() throws Exception {
    List<Integer> values = barValues(WTransformDialog.class, call("reset", "{\"scaling\":[0.5,0.5],\"translation\":[0.3,0.2]}"));
    // The reset call's params are not applied, so all five bars keep their start values, listed in
    // component order.
    assertEquals(List.of(100, 100, 0, 0, 0), values);
  }
}
