/*
 * A Swing panel that shows one row per FeedEntry: an enable check box labelled with the unit ID,
 * the host name, the address and a patch combo. updateFeeds rebuilds every row from a set, and
 * each row's FeedCtl writes the user's choices back into the entry's enabled and patch fields. A
 * listener on the RenderSetup refills every combo with the current patch names whenever the setup
 * changes. The combo's text field is coloured to show whether the chosen patch is still on offer.
 */
package jalmera.parsec.plj;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashSet;

import javax.swing.AbstractListModel;
import javax.swing.BorderFactory;
import javax.swing.ComboBoxEditor;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.MutableComboBoxModel;
import javax.swing.border.Border;

public class WFeedListPanel extends JPanel
{
  RenderSetup renderSetup;
  private HashSet<FeedEntry> feedSet;
  /**
   * Holds one FeedCtl per row, in row order; updateFeeds clears and rebuilds it.
   */
  private ArrayList<FeedCtl> feedCtlList;

  /**
   * Lays out row idx on the GridBagLayout: column 0 is the check box, 1 the host name (left empty
   * when there is none), 2 "at", 3 the address, 4 an empty filler and 5 the patch combo. A fill of
   * 1 is GridBagConstraints.BOTH. The same constraints object is reused, so any field set for one
   * cell carries over to the next.
   */
  private void addFeed(int idx, FeedEntry feed)
  {
    FeedCtl fc = new FeedCtl(feed);
    this.feedCtlList.add(fc);

    int insVert = 4;
    int insBtm = 4;

    GridBagConstraints cst = new GridBagConstraints();
    cst.fill = 1;

    cst.gridx = 0;
    cst.gridy = idx;
    cst.insets = new Insets(insVert, 0, insBtm, 0);
    add(fc.enableCheck, cst);

    if ((feed.hostName != null) && (feed.hostName.length() > 0)) {
      cst.gridx = 1;
      cst.gridy = idx;
      cst.insets = new Insets(insVert, 5, insBtm, 0);
      add(new JLabel(feed.hostName), cst);
    }

    cst.gridx = 2;
    cst.gridy = idx;
    cst.insets = new Insets(insVert, 5, insBtm, 0);
    add(new JLabel("at"), cst);

    cst.gridx = 3;
    cst.gridy = idx;
    cst.insets = new Insets(insVert, 5, insBtm, 0);
    add(new JLabel(feed.remoteAddress.toString()), cst);

    // Only the filler gets weightx 1, so all spare width goes to it and the combo stays at the
    // right edge. weightx is set back to 0 just after.
    cst.gridx = 4;
    cst.gridy = idx;
    cst.weightx = 1.0D;
    cst.insets = new Insets(insVert, 0, insBtm, 0);
    add(new JPanel(), cst);

    cst.weightx = 0.0D;
    cst.gridx = 5;
    cst.gridy = idx;
    cst.insets = new Insets(insVert, 5, insBtm, 0);
    add(fc.patchCombo, cst);
  }

  private void buildUI()
  {
    setLayout(new GridBagLayout());
  }

  private void updateProcessingOptions()
  {
    for (FeedCtl ctl : this.feedCtlList)
      ctl.updateProcessingOptions(this.renderSetup);
  }

  /**
   * The listener keeps every row's patch list in step with later setSinkSetup calls on rs.
   */
  public WFeedListPanel(RenderSetup rs)
  {
    this.feedCtlList = new ArrayList();

    this.renderSetup = rs;
    buildUI();

    rs.addRenderOptionsListener(new RenderOptionsListener()
    {
      public void renderOptionsChanged(RenderOptionsEvent evt)
      {
        WFeedListPanel.this.updateProcessingOptions();
      }
    });
  }

  /**
   * Drops all existing rows and controls and builds new ones in the set's iteration order, then
   * fills their patch lists. New combos start on "void" and new check boxes start checked.
   */
  public void updateFeeds(HashSet<FeedEntry> feedSet)
  {
    removeAll();
    this.feedCtlList.clear();
    int idx = 0;
    for (FeedEntry feed : feedSet)
      addFeed(idx++, feed);
    updateProcessingOptions();
  }

  /**
   * A combo editor over a JTextField that keeps the item object separately. getItem returns the
   * last object passed to setItem, not the field's text.
   */
  static class CBEditor
    implements ComboBoxEditor
  {
    protected JTextField editor = new JTextField("", 9)
    {
      private Color validationColor = null;

      // Skips unchanged text and puts the caret at 0, so the start of a long name is what shows.
      public void setText(String s)
      {
        if (getText().equals(s)) return;
        super.setText(s);
        setCaretPosition(0);
      }

      // setBackground only records a validation colour. That colour shows while the field is
      // enabled, and null falls back to the normal background.
      public Color getBackground()
      {
        if ((isEnabled()) && (this.validationColor != null)) {
          return this.validationColor;
        }
        return super.getBackground();
      }

      public void setBackground(Color c)
      {
        this.validationColor = c;
        repaint();
      }

      // Wraps whatever border is set in 3 pixels of padding on the left and right.
      public void setBorder(Border b)
      {
        super.setBorder(BorderFactory.createCompoundBorder(b, BorderFactory.createEmptyBorder(0, 3, 0, 3)));
      }
    };

    protected Object editorItem = null;

    public Component getEditorComponent()
    {
      return this.editor;
    }

    public void setItem(Object o)
    {
      String s = o != null ? o.toString() : null;
      this.editor.setText(s == null ? "" : s);
      this.editorItem = o;
    }

    public Object getItem()
    {
      return this.editorItem;
    }
    public void selectAll() { this.editor.selectAll();

      this.editor.requestFocus();
    }

    public void addActionListener(ActionListener l) {
      this.editor.addActionListener(l);
    }

    public void removeActionListener(ActionListener l)
    {
      this.editor.removeActionListener(l);
    }
  }

  /**
   * A combo model backed by a list. setSelectedItem accepts any object, even one not in the list,
   * and removing an element never changes the selection.
   */
  public static class CBModel<E> extends AbstractListModel<E>
    implements MutableComboBoxModel<E>
  {
    ArrayList<E> objects = new ArrayList();
    Object selectedObject = null;

    public CBModel()
    {
    }

    public CBModel(E[] items)
    {
      int i = 0; for (int c = items.length; i < c; i++)
        this.objects.add(items[i]);
    }

    public Object getSelectedItem()
    {
      return this.selectedObject;
    }

    public void setSelectedItem(Object obj) {
      // Fires a change with indexes -1, -1 only when the selection really changes. Setting null
      // while something is selected counts as a change, because equals(null) is false.
      if (((this.selectedObject != null) && (!this.selectedObject.equals(obj))) || ((this.selectedObject == null) && (obj != null)))
      {
        this.selectedObject = obj;
        fireContentsChanged(this, -1, -1);
      }
    }

    public E getElementAt(int index)
    {
      // An index out of range gives null instead of throwing.
      if ((index >= 0) && (index < this.objects.size())) {
        return this.objects.get(index);
      }
      return null;
    }

    public int getSize() {
      return this.objects.size();
    }

    public void addElement(E obj) {
      this.objects.add(obj);
      fireIntervalAdded(this, this.objects.size() - 1, this.objects.size() - 1);
    }

    public void insertElementAt(E obj, int index) {
      this.objects.add(index, obj);
      fireIntervalAdded(this, index, index);
    }

    public void removeElement(Object obj) {
      int index = this.objects.indexOf(obj);
      if (index >= 0)
        removeElementAt(index);
    }

    public void removeElementAt(int index) {
      this.objects.remove(index);
      fireIntervalRemoved(this, index, index);
    }
  }

  /**
   * Holds the controls for one feed. patchOptionsValid turns true at the first option refill and
   * stays true.
   */
  class FeedCtl
  {
    boolean patchOptionsValid = false;

    FeedEntry feed = null;
    JCheckBox enableCheck = null;
    JComboBox<String> patchCombo = null;

    /**
     * Checks whether the editor's current item equals any combo entry, "void" included. A match
     * gets one colour. Before the first refill no colour is set; after it, an unmatched item gets
     * a second colour, for example a patch chosen before a setup change removed that service.
     */
    void updatePatchValid()
    {
      boolean curPatchValid = false;
      Object obj = this.patchCombo.getEditor().getItem();

      if ((obj != null) && ((obj instanceof String))) {
        String pe = (String)obj;
        int idx = 0; for (int c = this.patchCombo.getItemCount(); idx < c; idx++) {
          if (!pe.equals(this.patchCombo.getItemAt(idx))) continue;
          curPatchValid = true;
          break;
        }
      }

      Component startTF = this.patchCombo.getEditor().getEditorComponent();
      if (curPatchValid == true)
        startTF.setBackground(new Color(11071656));
      else if (!this.patchOptionsValid)
        startTF.setBackground(null);
      else
        startTF.setBackground(new Color(16752800));
    }

    /**
     * Keeps entry 0 ("void") and replaces every other entry with the services matching type 128,
     * including any-type services. The selection is not cleared, so a name that vanished stays
     * shown and is flagged.
     */
    void updateProcessingOptions(RenderSetup renderSetup) {
      while (this.patchCombo.getItemCount() > 1) {
        this.patchCombo.removeItemAt(1);
      }
      String[] opts = renderSetup.getPatchOptions(128);

      int idx = 0; for (int c = opts.length; idx < c; idx++) {
        this.patchCombo.addItem(opts[idx]);
      }
      this.patchOptionsValid = true;

      updatePatchValid();
    }

    public FeedCtl(FeedEntry feed)
    {
      this.feed = feed;
      this.enableCheck = new JCheckBox(feed.unitID.toString());
      this.enableCheck.setSelected(true);

      this.enableCheck.addActionListener(new ActionListener()
      {
        public void actionPerformed(ActionEvent evt) {
          JCheckBox cb = (JCheckBox)evt.getSource();
          boolean selected = cb.isSelected();
          feed.enabled = selected;
        }
      });
      // The model starts with the single entry "void". The combo is editable so the custom editor
      // field is shown, but the field itself is read-only, so values come only from the list.
      this.patchCombo = new JComboBox(new WFeedListPanel.CBModel(new String[] { "void" }));
      this.patchCombo.setPrototypeDisplayValue("XXXXXXXXXX");
      this.patchCombo.setEditable(true);
      this.patchCombo.setEditor(new WFeedListPanel.CBEditor());
      ((JTextField)this.patchCombo.getEditor().getEditorComponent()).setEditable(false);
      // Selecting before the action listener is added means construction leaves feed.patch
      // untouched.
      this.patchCombo.setSelectedIndex(0);

      this.patchCombo.addActionListener(new ActionListener()
      {
        public void actionPerformed(ActionEvent evt) {
          // Index 0 ("void") stores an empty patch. Otherwise the selected string is stored, which
          // can be a name no longer in the list (index -1).
          if (WFeedListPanel.FeedCtl.this.patchCombo.getSelectedIndex() == 0)
            WFeedListPanel.FeedCtl.this.feed.patch = "";
          else {
            Object obj = WFeedListPanel.FeedCtl.this.patchCombo.getSelectedItem();
            if (obj == null)
              WFeedListPanel.FeedCtl.this.feed.patch = null;
            else if ((obj instanceof String)) WFeedListPanel.FeedCtl.this.feed.patch = ((String)obj); else {
              WFeedListPanel.FeedCtl.this.feed.patch = "";
            }
          }

          WFeedListPanel.FeedCtl.this.updatePatchValid();
        }
      });
    }
  }
}
