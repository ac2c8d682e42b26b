/*
 * Shows a trunk node as a control row with an enable check box, a title and the parameter label,
 * where the title depends on the schema's mod flags. For IDN reader trunks the title reads Stream,
 * the anchor number and the name, and it is rebuilt whenever the anchorNum setup value or the name
 * attribute arrives. WAV reader trunks show a fixed Stream title, and all others show the schema
 * text. The enable state is stored as an attribute that is reported only when off.
 */
package jalmera.parsec.config;

import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * This panel represents a trunk node with an enable switch,
 * a title and a parameter label.
 */
public class WTrunkPanel extends WConfigPanel {

  private int modFlags;
  private JCheckBox enabledCheck;
  private JComponent titleComp;

  public static final int MODFLAG_IDNSERVER = 1 << 0;
  public static final int MODFLAG_IDNREADER = 1 << 4;
  public static final int MODFLAG_WAVREADER = 1 << 5;


  private void amendControlPanel(JPanel panel) {
    GridBagConstraints gc = new GridBagConstraints();
    gc.fill = GridBagConstraints.BOTH;
    enabledCheck = new JCheckBox("");
    enabledCheck.setOpaque(false);
    enabledCheck.setSelected(true);
    enabledCheck.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent event) {
        if (!isDisplayable()) // -> initial button setup
          return;
        updateUIState();
        getSetupProvider().setUnsavedWork();
      }
    });
    // The IDN reader flag is tested first, so it wins when both reader flags are set; its label
    // stays empty until a name or anchor number arrives.
    if ((modFlags & MODFLAG_IDNREADER) != 0)
      titleComp = new JLabel();
    else
    if ((modFlags & MODFLAG_WAVREADER) != 0)
      titleComp = new JLabel("Stream");
    else
      titleComp = new JLabel(getElementSchema().toString());
    titleComp.setOpaque(false);
    gc.gridx = 0;
    gc.gridy = 0;
    gc.insets = new Insets(0, 2, 0, 0);
    panel.add(enabledCheck, gc);
    gc.gridx = 1;
    gc.gridy = 0;
    gc.insets = new Insets(0, 0, 0, 0);
    panel.add(titleComp, gc);
    gc.gridx = 9;
    gc.gridy = 0;
    gc.insets = new Insets(0, 10, 0, 0);
    panel.add(getParamLabel(), gc);
  }


  //******* Configuration *******

  protected boolean evalPanelEnabled() {
    return super.evalPanelEnabled() && enabledCheck.isSelected();
  }


  protected void updateUIState() {
    super.updateUIState();
    // The check box stays enabled so a switched-off trunk can be turned back on.
    setCompEnabled(enabledCheck, true);
  }


  //******* Life Cycle *******

  public WTrunkPanel(SetupProvider sprov, ConfigSchema.Element elem) {
    super(sprov, elem);
    // Must be read before amendControlPanel, whose title choice tests these flags.
    if (elem != null)
      modFlags = elem.getModFlags();
    childIndent = 15;
    amendControlPanel(getControlPanel());
  }


  //******* Database Transaction *******

  public void putSetupValue(String key, Object val) {
    super.putSetupValue(key, val);
    // For an IDN reader, anchorNum 2 and name main give the title Stream 2: main.
    if (key.equals("anchorNum") && (modFlags & MODFLAG_IDNREADER) != 0) {
      StringBuilder sb = new StringBuilder();
      sb.append("Stream ").append(getSetupValue("anchorNum")).append(": ");
      sb.append(getAttrib("name"));
      ((JLabel)titleComp).setText(sb.toString());
    }
  }


  //******* UI Events, Interfaces *******

  public void putAttrib(String key, String val) {
    // super runs first for every key, so the name branch below can read the new name back through
    // getAttrib.
    super.putAttrib(key, val);
    if (key.equals("enabled")) {
      // Only the exact text true selects the box; null or anything else clears it.
      boolean q = val != null && val.equals("true");
      if (enabledCheck.isSelected() != q) {
        enabledCheck.setSelected(q);
        updateUIState();
      }
    }
    else
    if (key.equals("name") && (modFlags & MODFLAG_IDNREADER) != 0) {
      StringBuilder sb = new StringBuilder();
      sb.append("Stream ").append(getSetupValue("anchorNum")).append(": ");
      sb.append(getAttrib("name"));
      ((JLabel)titleComp).setText(sb.toString());
    }
  }


  public String getAttrib(String key) {
    if (key.equals("enabled")) {
      // Returns false only when switched off; null stands for enabled.
      return !enabledCheck.isSelected() ? "false" : null;
    }
    return super.getAttrib(key);
  }


  public void setWorkLock(boolean q) {
    super.setWorkLock(q);
    // Releasing the lock does not re-enable the check box here.
    if (q) {
      setCompEnabled(enabledCheck, false);
    }
  }

}
