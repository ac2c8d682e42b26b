/*
 * Configures one source DSP stage inside the routing tree: an enable check box, a plugin combo
 * that yields a filter spec, a filter button, and labels that show when the stage changes the
 * service type. The parent supplies the input type through setInputType, and once the panel is
 * displayable, applyInputType loads the matching plugin options and takes the combo's verified
 * spec. setFilterSpec is the single place the spec changes: it works out whether lane 0 is
 * input-only, prunes or unbinds child panels, then refreshes the type labels, button, UI state and
 * popup menu. addChildPanel and the popup rules use that same state to decide which branch and
 * nested stage panels are allowed.
 */
package jalmera.parsec.config;

import jalmera.parsec.ParsecException;
import jalmera.parsec.ParsecTools;
import jalmera.parsec.remote.WAlertIndicator;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;

public class WSourceDSPPanel extends WRoutingPanel {

  /**
   * Issued by the setup provider in the constructor and handed back in discard; -1 means no id is
   * held.
   */
  private int filterID = -1;
  /**
   * Maps the current spec's branches onto branch child panels; its callbacks read filterSpec
   * directly, so it is only consulted while a spec is set.
   */
  private WFilterDriverPanel.ChildAuditor branchAuditor;
  private WFilterDriverPanel.ChildAuditor stemAuditor;
  /**
   * Service type of the data entering this stage, as set by the parent; -1 until setInputType is
   * called.
   */
  private int inputType = -1;

  private JCheckBox enabledCheck;
  private UPluginCombo pluginCombo;
  private WAlertIndicator alertIndicator;
  private UFilterButton filterButton;
  private JLabel changeTypeLabel;
  private JLabel outputTypeLabel;
  private JLabel patchLabel;

  FilterSpec filterSpec;
  /**
   * True when the current spec reports a negative output type for lane 0; such a stage gets no
   * nested stage panels, no plugin popup item and no patch.
   */
  private boolean inputOnlyLane;

  /**
   * Works out the type leaving this stage and shows the change arrow and output label only when it
   * differs from the input. With input type 3: a lane output of 5 shows both labels and patches
   * type 5; an output of 3 hides them and patches 3; an output of 0 means pass-through, so 3 is
   * patched; a negative output is passed to setPatchType unchanged.
   */
  private void updateTypeChain() {
    int t = -1;
    boolean showChange = false;
    if (filterSpec != null) {
      t = filterSpec.getLaneOutputType(0);
      if (t > 0) {
        showChange = (t != inputType);
        outputTypeLabel.setText(ParsecTools.getServiceTypeText(t));
      }
      else
      if (t == 0) {
        // -> lane passes the input type through
        t = inputType;
        outputTypeLabel.setText("");
      }
      else
        outputTypeLabel.setText("");
    }
    else
      outputTypeLabel.setText("");
    changeTypeLabel.setVisible(showChange);
    outputTypeLabel.setVisible(showChange);
    setPatchType(t);
  }


  private void setFilterSpec(FilterSpec fspec) {
    // Identity check, so re-selecting the same spec object skips all the rebuilding below.
    if (filterSpec == fspec)
      return;
    // Clears the rpc attribute held for the outgoing spec before the new one is stored.
    if (filterSpec != null)
      putAttrib("rpc", null);
    filterSpec = fspec;
    if (fspec != null) {
      // filterSpec is assigned first because the auditor's callbacks read it while the container
      // is checked.
      branchAuditor.checkContainer();
      // A negative lane 0 output marks an input-only stage, and any stage panels already nested
      // below it are discarded.
      if (fspec.getLaneOutputType(0) < 0) {
        inputOnlyLane = true;
        Component[] pan = getStemPanels();
        int pcnt = pan != null ? pan.length : 0;
        for (int i = 0; i < pcnt; i++)
          ((WConfigPanel)pan[i]).discard();
      }
      else
        inputOnlyLane = false;
    }
    else {
      inputOnlyLane = false;
      // With no spec, branch panels stay as children but are unbound, using lane -1.
      Component[] pan = getBranchPanels();
      int pcnt = pan != null ? pan.length : 0;
      for (int i = 0; i < pcnt; i++)
        if (pan[i] instanceof WBranchPanel)
          ((WBranchPanel)pan[i]).setFilterSpec(null, -1);
    }
    // Type labels are refreshed first, then the button, then UI state, which reads both filterSpec
    // and inputOnlyLane.
    updateTypeChain();
    filterButton.setFilterSpec(fspec);
    updateUIState();
    // -> invalidate popup menu on filter conversion or un-/loading
    resetPopupMenu();
  }


  /**
   * Refills the combo with the provider's source plugin options for the current input type and
   * takes its verified spec; when that is the same object as before, only the type labels are
   * refreshed, since a new input type alone can change whether the type change is shown.
   */
  private void applyInputType() {
    pluginCombo.setFilterOptions(getSetupProvider().getSourcePluginOptions(inputType));
    FilterSpec fs = pluginCombo.getVerifiedFilterSpec();
    if (fs == filterSpec)
      updateTypeChain();
    else
      setFilterSpec(fs);
  }


  /**
   * Builds the control row; it needs filterID already issued, since the filter button caption is F
   * followed by that id.
   */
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
    pluginCombo = new UPluginCombo();
    pluginCombo.setOpaque(false);
    pluginCombo.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent event) {
        if (!isDisplayable()) // -> initial setup
          return;
        // A user choice in the combo becomes the new filter spec.
        setFilterSpec(pluginCombo.getVerifiedFilterSpec());
        getSetupProvider().setUnsavedWork();
      }
    });
    alertIndicator = new WAlertIndicator(this);

    filterButton = new UFilterButton("F"+filterID, this);

    changeTypeLabel = new JLabel(getChangeIcon());
    changeTypeLabel.setVisible(false);

    outputTypeLabel = createServiceTypeLabel();
    outputTypeLabel.setVisible(false);

    patchLabel = new JLabel("Patch");
    patchLabel.setOpaque(false);

    // Grid columns 0, 2 to 6 and 18 are used; the patch label sits far right at column 18.
    gc.gridx = 0;
    gc.gridy = 0;
    gc.insets = new Insets(0, 2, 0, 0);
    panel.add(enabledCheck, gc);
    gc.gridx = 2;
    gc.gridy = 0;
    gc.insets = new Insets(0, 5, 0, 0);
    panel.add(pluginCombo, gc);
    gc.gridx = 3;
    gc.gridy = 0;
    gc.insets = new Insets(0, 3, 0, 0);
    panel.add(alertIndicator, gc);
    gc.gridx = 4;
    gc.gridy = 0;
    gc.insets = new Insets(0, 3, 0, 0);
    panel.add(filterButton, gc);
    gc.gridx = 5;
    gc.gridy = 0;
    gc.insets = new Insets(0, 8, 0, 0);
    panel.add(changeTypeLabel, gc);
    gc.gridx = 6;
    gc.gridy = 0;
    gc.insets = new Insets(0, 4, 0, 0);
    panel.add(outputTypeLabel, gc);
    gc.gridx = 18;
    gc.gridy = 0;
    gc.insets = new Insets(0, 5, 0, 0);
    panel.add(patchLabel, gc);
  }


  //******* Configuration *******

  protected JMenuItem createPopupItemNew(UMenuButton owner, ConfigSchema.Element elem) {
    // A new branch is offered only when there is no spec or its branch count is negative, a new
    // nested plugin only when the stage is not input-only, and no other element gets a menu item.
    if (elem.getName().equals("branch"))
      return (filterSpec == null || filterSpec.getBranchCount() < 0) ? super.createPopupItemNew(owner, elem) : null;
    if (elem.getName().equals("plugin"))
      return inputOnlyLane ? null : super.createPopupItemNew(owner, elem);
    return null;
  }


  protected boolean evalPatchConfigurable() {
    return super.evalPatchConfigurable() && !inputOnlyLane;
  }


  protected boolean evalPanelEnabled() {
    return super.evalPanelEnabled() && enabledCheck.isSelected();
  }


  protected void updateUIState() {
    super.updateUIState();
    boolean pc = evalPatchConfigurable();
    patchLabel.setVisible(pc);
    boolean s = evalPanelEnabled();
    // The check box itself stays enabled so a switched-off stage can be switched back on; the
    // combo follows the panel state, and the filter button also needs a spec that has a dialog
    // class.
    setCompEnabled(enabledCheck, true);
    setCompEnabled(pluginCombo, s);
    boolean h = filterSpec != null && filterSpec.getDialogClass() != null;
    setCompEnabled(filterButton, s && h);
  }


  //******* Life Cycle *******

  public WSourceDSPPanel(SetupProvider sprov, ConfigSchema.Element elem) {
    super(sprov, elem);
    // The id is requested before the control row is built, because amendControlPanel uses it for
    // the button caption.
    filterID = getSetupProvider().requestFilterID();
    ensureLocalObjectAgent();
    childIndent = 15;
    amendControlPanel(getControlPanel());
    setPatchAttrib("");
    // Channels come from the spec's branch count and per-lane branch output types, panels from
    // this panel's branch children.
    branchAuditor = new WFilterDriverPanel.ChildAuditor() {

      public int getChannelCount() {
        return filterSpec.getBranchCount();
      }

      public int getChannelType(int lane) {
        return filterSpec.getBranchOutputType(lane);
      }

      public int getPanelCount() {
        return getBranchPanelCount();
      }

      public WConfigPanel getPanel(int idx) {
        return getBranchPanel(idx);
      }

      public void bindPanel(WConfigPanel pan, int lane) {
        if (pan instanceof WBranchPanel)
          ((WBranchPanel)pan).setFilterSpec(filterSpec, lane);
      }

      // Creates a branch panel from this element's branch schema and routes it through
      // addChildPanel, so it passes the same checks as any other child; a failed creation is only
      // printed.
      public void createPanel() {
        ConfigSchema.Element elem = WSourceDSPPanel.this.getElementSchema().getChildSchema("branch");
        try {
          WSourceDSPPanel.this.addChildPanel(WConfigPanel.createPanel(sprov, elem));
        }
        catch (ParsecException x) {
          x.printStackTrace();
        }
      }

    };
  }


  public void discard() {
    super.discard();
    filterButton.discardNotify();
    // Releases the id once and resets it, so a second discard gives nothing back.
    if (filterID > 0) {
      getSetupProvider().releaseFilterID(filterID);
      filterID = -1;
    }
  }


  public void setInputType(int stype) {
    inputType = stype;
    // When not yet displayable, the type is only stored and addNotify applies it later.
    if (isDisplayable())
      applyInputType();
  }


  public int getInputType() {
    return inputType;
  }


  public String getPluginName() {
    return filterButton.getText();
  }


  public void putAttrib(String key, String val) {
    if (key.equals("enabled")) {
      // Only the exact text true selects the box; null or any other value clears it, and the UI is
      // refreshed only on an actual change.
      boolean q = val != null && val.equals("true");
      if (enabledCheck.isSelected() != q) {
        enabledCheck.setSelected(q);
        updateUIState();
      }
    }
    else
    if (key.equals("style")) {
      pluginCombo.putStyleAttrib(val);
    }
    else
      super.putAttrib(key, val);
  }


  public String getAttrib(String key) {
    if (key.equals("enabled")) {
      // Enabled is the default, so only the off state is reported, as false; null means enabled.
      return !enabledCheck.isSelected() ? "false" : null;
    }
    else
    if (key.equals("style")) {
      return pluginCombo.getStyleAttrib();
    }
    return super.getAttrib(key);
  }


  public void addChildPanel(WConfigPanel pan) {
    // With a spec, branch panels must pass the auditor for the next free index, nested stages are
    // refused on an input-only stage, and any other panel type is dropped. Without a spec, branch
    // panels are unbound first, nested stages are accepted and others are dropped.
    if (filterSpec != null) {
      if (pan instanceof WBranchPanel) {
        if (!branchAuditor.checkPanel(pan, getBranchPanelCount()))
          return;
      }
      else
      if (pan instanceof WSourceDSPPanel) {
        if (inputOnlyLane)
          return;
      }
      else
        return;
    }
    else {
      if (pan instanceof WBranchPanel)
        ((WBranchPanel)pan).setFilterSpec(null, -1);
      else
      if (!(pan instanceof WSourceDSPPanel))
        return;
    }
    super.addChildPanel(pan);
  }


  public void setWorkLock(boolean q) {
    super.setWorkLock(q);
    // Locking disables both inputs; releasing the lock does not re-enable them here.
    if (q) {
      setCompEnabled(enabledCheck, false);
      setCompEnabled(pluginCombo, false);
    }
  }


  //******* UI Events, Interfaces *******

  public void addNotify() {
    // Runs before super.addNotify, while the panel is not yet displayable, so any combo action
    // event during the refill is ignored by the combo listener and does not mark unsaved work.
    applyInputType();
    super.addNotify();
  }


  public void removeNotify() {
    super.removeNotify();
    // Drops the plugin options once detached; addNotify loads them again for the current input
    // type.
    pluginCombo.setFilterOptions(null);
  }

}
