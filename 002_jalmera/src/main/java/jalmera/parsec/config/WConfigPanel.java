/*
 * Swing panel for one element of a configuration tree, built from a schema element that supplies
 * its editable parameters and the kinds of child elements it accepts. The constructor puts a
 * control row holding a menu button at index 0, and addChildPanel places child panels in a
 * vertical branch box (WBranchPanel children) or a stem box, each created on first use. Parameter
 * values live in setupMap in schema order and change through putSetupValue, which parses them,
 * resets the popup menu, refreshes the outline label and flags unsaved work on the SetupProvider
 * once the panel has a parent. Free-form attributes share getAttrib and putAttrib with the
 * reserved "setup" key, which serializes the parameters, and with "rpc", which feeds the optional
 * LocalObjectAgent. Size and layout are computed by hand, and createPanel instantiates the
 * schema's panel class reflectively.
 */
package jalmera.parsec.config;

import jalmera.parsec.GenericParsecException;
import jalmera.parsec.InternalParsecException;
import jalmera.parsec.ParsecException;
import jalmera.parsec.ParsecTools;
import jalmera.parsec.SetupArgIO;
import jalmera.parsec.remote.ObjectRemotable;
import jalmera.parsec.routes.LocalObjectAgent;
import jalmera.parsec.routes.RPCInvokeAdapter;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * Children of this component are, in order, the control row, then the branch box if created, then
 * the stem box if created; getControlPanel, getPreferredSize and doLayout depend on that order.
 */
public class WConfigPanel extends JComponent implements ObjectRemotable {
    private SetupProvider setupProvider;
    private ConfigSchema.Element elementSchema;
    /**
     * Free-form attributes, created on first putAttrib; the "setup" key never reaches this map
     * because putAttrib routes it to the setup parameters.
     */
    private Map<String,String> attribMap;
    /**
     * One SetupParam per schema parameter, keyed by name in schema order; stays null when the
     * schema declares no parameters, and every setup lookup then throws IllegalArgumentException.
     */
    private Map<String,SetupParam> setupMap;
    private JLabel paramLabel;
    private UMenuButton menuButton;
    /**
     * Kept so updatePopupItems can enable or disable them; discardItem is not created for
     * designated elements.
     */
    private JMenuItem discardItem;
    private JMenuItem moveUpItem;
    private JMenuItem moveDnItem;
    private JComponent branchContainer;
    private JComponent stemContainer;
    /**
     * Created on demand by ensureLocalObjectAgent; updateRPCArg forwards calls only when it
     * exists.
     */
    private LocalObjectAgent localObjectAgent;


    /**
     * Pairs a parameter schema with the value currently set for it; a null value means unset, and
     * callers then fall back to the schema default.
     */
    public static class SetupParam {
        ConfigSchema.Param paramSchema;
        Object currentValue;

        public SetupParam(ConfigSchema.Param paramSchema) {
            this.paramSchema=paramSchema;
            currentValue=null;
        }

        public String getName() {
            return paramSchema.getName();
        }

        public SVMeta getMeta() {
            return paramSchema.getMeta();
        }

        public ConfigSchema.Param getParamSchema() {
            return paramSchema;
        }

        /**
         * Text form used when serializing the "setup" attribute: null gives an empty string and an
         * InetAddress gives its bare numeric address rather than the host/address form of its
         * toString.
         */
        public String currentValueToString() {
            if (currentValue==null) return "";
            if (currentValue instanceof InetAddress) return ((InetAddress)currentValue).getHostAddress();
            return currentValue.toString();
        }
    }
    

    /**
     * Builds the control row: an empty filler at gridx 10 takes all extra width with weightx 1,
     * pushing the menu button at gridx 20 to the right edge with a 5-pixel left gap. It also
     * creates menuButton, which setWorkLock and updateUIState use later.
     */
    private JPanel buildControlPanel() {
        JPanel con=new JPanel(new GridBagLayout());
        con.setOpaque(false);
        GridBagConstraints gbcon=new GridBagConstraints();
        gbcon.fill=GridBagConstraints.BOTH;
        JPanel filler=new JPanel();
        filler.setOpaque(false);
        menuButton=new UMenuButton(this);
        // Filler
        gbcon.gridx=10;
        gbcon.gridy=0;
        gbcon.weightx=1.0;
        gbcon.insets=new Insets(0,0,0,0);
        con.add(filler,gbcon);
        // MenuButton
        gbcon.weightx=0;
        gbcon.gridx=20;
        gbcon.gridy=0;
        gbcon.insets=new Insets(0,5,0,0);
        con.add(menuButton,gbcon);
        return con;
    }

    /**
     * Inserted at index 1, right after the control row, so it stays ahead of the stem box even
     * when the stem box was created first.
     */
    private void createBranchContainer() {
        branchContainer=Box.createVerticalBox();
        branchContainer.setOpaque(true);
        add(branchContainer,1);
    }

    /**
     * Appended last, so it follows the control row and any branch box.
     */
    private void createStemContainer() {
        stemContainer=Box.createVerticalBox();
        stemContainer.setOpaque(true);
        add(stemContainer);
    }

    /**
     * Tears down a snapshot of components: nested config panels are discarded in full, other
     * containers are emptied first and their former children searched the same way, and leaf
     * components are simply dropped. A null array counts as empty.
     */
    private void discard(Component[] comps) {
        int count=(comps==null)?0:comps.length;
        for (int c=0; c<count; c++) {
            if (comps[c] instanceof WConfigPanel) ((WConfigPanel)comps[c]).discard();
            else if (comps[c] instanceof Container) {
                Component[] children=((Container)comps[c]).getComponents();
                ((Container)comps[c]).removeAll();
                discard(children);
            }
        }
    }

    /**
     * Shows a modal OK/Cancel input dialog seeded with the current value, with the default named
     * in the prompt when there is one. Only an OK press changes anything; the trimmed text goes to
     * putSetupValue, which runs it through the parameter's SVMeta.
     */
    private void paramEditorDialog(ConfigSchema.Param paramSchema) {
        String paramName=paramSchema.getName();
        Object currentValue =getSetupValue(paramSchema.getName());
        Object defaultValue =getDefaultValue(paramName);
        String dialogTitle="Parameter Editor";
        String prompt;

        prompt=paramName;
        if (defaultValue !=null) prompt+="  default(empty): "+defaultValue.toString();
        JOptionPane optPane= new JOptionPane(prompt,JOptionPane.QUESTION_MESSAGE,JOptionPane.OK_CANCEL_OPTION,null,null,null);
        optPane.setWantsInput(true);
        optPane.setInitialSelectionValue(currentValue);
        optPane.setComponentOrientation(getComponentOrientation());
        JDialog dialog= optPane.createDialog(this, dialogTitle);
        optPane.selectInitialValue();
        // Returns only after the user closes the dialog, since the dialog JOptionPane creates is
        // modal.
        dialog.setVisible(true);
        dialog.dispose();
        Object value= optPane.getValue();
        // Any outcome other than the OK button, including closing the window, leaves the parameter
        // unchanged.
        if (value instanceof Integer && ((Integer)value).intValue()==JOptionPane.OK_OPTION) {
            Object uValue= optPane.getInputValue();
            String sValue;
            // Non-string, blank or default input clears the parameter
            if (!(uValue instanceof String)) sValue=null;
            else {
                sValue=((String)uValue).strip();
                if (sValue.isEmpty()) sValue=null;
                else if (sValue.equals(defaultValue)) sValue=null;
            }
            putSetupValue(paramName,sValue);
        }
    }

    /**
     * Left indent in pixels for every component after the control row; getPreferredSize and
     * doLayout apply it identically.
     */
    protected int childIndent=0;
    /**
     * Icons shared by all panels, loaded on first request.
     */
    private static ImageIcon settingsIcon;
    private static ImageIcon changeIcon;
    protected static final int SERVICE_NAME_COLUMN_COUNT=14;

    /**
     * Prints the attributes to standard output as key='value' pairs separated by spaces; prints an
     * empty line when there are none.
     */
    protected void dumpAttribMap() {
        StringBuilder strBuilder=new StringBuilder();
        if (attribMap!=null) {
            for (Map.Entry<String,String> entry:attribMap.entrySet()) {
                if (strBuilder.length()!=0) strBuilder.append(" ");
                strBuilder.append(entry.getKey());
                strBuilder.append("='");
                strBuilder.append(entry.getValue());
                strBuilder.append("'");
            }
        }
        System.out.println(strBuilder.toString());
    }

    // Beware of indices
    protected JPanel getControlPanel() {
        // Relies on the constructor having put the control row at index 0; the boxes are only ever
        // added at index 1 or after.
        return (JPanel)getComponent(0);
    }

    /**
     * Creates the label lazily and fills it at once; until then updateParamLabel returns early, so
     * panels that never show the label never build its text.
     */
    protected JLabel getParamLabel() {
        if (paramLabel==null) {
            paramLabel=createParamLabel();
            paramLabel.setOpaque(false);
            updateParamLabel();
        }
        return paramLabel;
    }

    /**
     * Subclasses may override to lock parameters by context; here the schema alone decides, and
     * addPopupItemsParam disables the menu item of an immutable parameter.
     */
    protected boolean getParamMutable(ConfigSchema.Param paramSchema) {
        return paramSchema.isMutable();
    }

    /**
     * Appends an HTML fragment for each outline parameter that has a value or a default, in schema
     * order, separated by two non-breaking spaces; a default is wrapped in a blue span and an
     * InvalidValueWrapper in a red-background span. For example host set to "a" and port unset
     * with default 80 yields host:&nbsp;a&nbsp; then &nbsp;&nbsp; then port: with &nbsp;80&nbsp;
     * inside the blue span.
     */
    protected void buildParamString(StringBuilder paramString) {
        ConfigSchema.Param[] paramSchemas=elementSchema.getParams();
        if (paramSchemas==null) return;
        for (ConfigSchema.Param paramSchema:paramSchemas) {
            if (!paramSchema.isOutline()) continue;
            String paramName=paramSchema.getName();
            Object paramValue =getSetupValue(paramSchema.getName());
            boolean isDefault=false;
            if (paramValue==null) {
                paramValue=getDefaultValue(paramName);
                if (paramValue!=null) isDefault=true;
            }
            if (paramValue!=null) {
                boolean isValid=!(paramValue instanceof InvalidValueWrapper);
                if (paramString.length()!=0) paramString.append("&nbsp;&nbsp;");
                paramString.append(paramName);
                paramString.append(":");
                if (isDefault) paramString.append("<span style='color:#4040C0'>");
                if (!isValid) paramString.append("<span style='background:#FF8080;color:#ffffff'>");
                paramString.append("&nbsp;");
                paramString.append(paramValue.toString());
                paramString.append("&nbsp;");
                if (!isValid) paramString.append("</span>");
                if (isDefault) paramString.append("</span>");
            }
        }
    }

    /**
     * Wraps the fragment in html tags only when it is non-empty, so a panel without outline values
     * gets an empty label text rather than an empty HTML document.
     */
    protected void updateParamLabel() {
        if (paramLabel==null) return;
        StringBuilder paramString=new StringBuilder();
        buildParamString(paramString);
        if (paramString.length()>0) {
            paramString.insert(0,"<html>");
            paramString.append("</html>");
        }
        paramLabel.setText(paramString.toString());
    }

    /**
     * Walks up past intermediate containers such as the branch or stem boxes to the nearest
     * enclosing config panel; returns null for a top-level or detached panel.
     */
    protected WConfigPanel getParentConfigPanel() {
        Container parent=getParent();
        while (parent!=null) {
            if (parent instanceof WConfigPanel) return (WConfigPanel)parent;
            parent=parent.getParent();
        }
        return null;
    }

    /**
     * Skips setEnabled when the component is already in the requested state.
     */
    protected void setCompEnabled(JComponent comp, boolean enabled) {
        if (comp.isEnabled()!=enabled) comp.setEnabled(enabled);
    }

    protected void verifyConfig() {
        // Hook for subtypes that check their configuration; does nothing here.
    }

    /**
     * Overridable hook; addPopupItemsNew ignores the returned item.
     */
    protected JMenuItem createPopupItemNew(UMenuButton menuBtn, ConfigSchema.Element elementSchema) {
        return menuBtn.addItemNew(this,elementSchema);
    }

    /**
     * Adds one creation item per child schema; a null entry in the child list becomes a separator,
     * and concealed or designated child schemas get no item.
     */
    protected void addPopupItemsNew(UMenuButton menuBtn) {
        ConfigSchema.Element[] schemaItems=elementSchema.getChildSchemas();
        int count=(schemaItems==null)?0:schemaItems.length;
        for (int c=0; c<count; c++) {
            ConfigSchema.Element childSchema=schemaItems[c];
            if (childSchema==null) menuBtn.addSeparator();
            else if (!childSchema.isConcealed() && !childSchema.isDesignated()) {
                createPopupItemNew(menuBtn,childSchema);
            }
        }
    }

    protected void addPopupItemsCmd(UMenuButton menuBtn) {
        // Does nothing in subclasses not concerned by this
    }

    /**
     * Adds one item per non-concealed parameter showing its name and its value, else its default,
     * else nothing. HTML is used only when styling is needed: a default appears in blue and an
     * invalid value on red. Mutable parameters open the editor dialog when chosen; the others are
     * shown disabled.
     */
    protected void addPopupItemsParam(UMenuButton menuBtn) {
        ConfigSchema.Param[] paramSchemas=elementSchema.getParams();
        if (paramSchemas!=null) {
            for (ConfigSchema.Param paramSchema:paramSchemas) {
                if (paramSchema.isConcealed()) continue;
                String paramName=paramSchema.getName();
                Object setupValue=getSetupValue(paramSchema.getName());
                boolean mutable=getParamMutable(paramSchema);
                boolean isDefault=false;
                if (setupValue==null) {
                    setupValue=getDefaultValue(paramName);
                    if (setupValue!=null) isDefault=true;
                }
                // An empty string makes the item show the bare name instead of the word null.
                if (setupValue==null) setupValue="";
                boolean isValid=!(setupValue instanceof InvalidValueWrapper);
                StringBuilder menuText=new StringBuilder();
                if (isDefault || !isValid) menuText.append("<html>");
                menuText.append(paramName);
                menuText.append(":");
                if (isDefault) menuText.append("<span style='color:#4040C0'>");
                if (!isValid) menuText.append("<span style='background:#FF8080;color:#ffffff'>");
                menuText.append("  ");
                menuText.append(setupValue);
                menuText.append(" ");
                if (!isValid) menuText.append("</span>");
                if (isDefault) menuText.append("</span>");
                if (isDefault || !isValid) menuText.append("</html>");
                JMenuItem item=menuBtn.addItem(new JMenuItem(menuText.toString()));
                if (mutable) {
                    item.addActionListener(new AbstractAction() {
                        private ConfigSchema.Param paramSchema;

                        // Binds this item's parameter schema to its listener so each item edits
                        // its own parameter.
                        public AbstractAction init(ConfigSchema.Param paramSchema) {
                            this.paramSchema=paramSchema;
                            return this;
                        }

                        public void actionPerformed(ActionEvent e) {
                            paramEditorDialog(paramSchema);
                        }
                    }.init(paramSchema));
                }
                else item.setEnabled(false);
            }
        }
    }

    /**
     * Builds the menu in groups: creation items, command items, Discard, Move Up and Move Down,
     * then parameter items. Each separator is inserted at an index recorded before a group was
     * added, so it lands in front of that group once the group's items are in place.
     */
    protected void buildPopupMenu(UMenuButton menuBtn) {
        int anchor;
        // "New" items
        anchor=0;
        addPopupItemsNew(menuBtn);
        anchor=menuBtn.getItemCount();
        addPopupItemsCmd(menuBtn);
        // "Discard" item
        menuBtn.insertSeparator(anchor);
        anchor=menuBtn.getItemCount();
        // Designated elements get no Discard item.
        if (!elementSchema.isDesignated()) {
            discardItem=menuBtn.addItem(new JMenuItem("Discard"));
            discardItem.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent e) {
                    discard();
                }
            });
        }
        // "Move Up" and "Move Down" items
        menuBtn.insertSeparator(anchor);
        // Separates the reorder items from what precedes them; skipped while the menu is still
        // empty.
        if (menuBtn.getItemCount()!=0) menuBtn.addSeparator();
        moveUpItem=menuBtn.addItem(new JMenuItem("Move Up"));
        moveUpItem.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                // Swing's z-order index is the component's position in its parent, so lowering it
                // by one moves the panel one slot up in the vertical box; updatePopupItems
                // disables this item for the first panel.
                WConfigPanel configPanel=WConfigPanel.this;
                Container parent=configPanel.getParent();
                parent.setComponentZOrder(configPanel,parent.getComponentZOrder(configPanel)-1);
                parent.revalidate();
            }
        });
        moveDnItem=menuBtn.addItem(new JMenuItem("Move Down"));
        moveDnItem.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                WConfigPanel configPanel=WConfigPanel.this;
                Container parent=configPanel.getParent();
                // Raising the index by one moves the panel one slot down; updatePopupItems
                // disables this item for the last panel.
                parent.setComponentZOrder(configPanel,parent.getComponentZOrder(configPanel)+1);
                parent.revalidate();
            }
        });
        // "Param" items
        anchor=menuBtn.getItemCount();
        addPopupItemsParam(menuBtn);
        menuBtn.insertSeparator(anchor);
        menuBtn.insertSeparator(anchor);
    }

    /**
     * Asks the menu button to reset its popup menu after a value or attribute change; menuButton
     * is null only before buildControlPanel has run.
     */
    protected void resetPopupMenu() {
        if (menuButton!=null) menuButton.resetPopupMenu();
    }

    protected boolean evalReorderItemsEnabled() {
        // Does nothing in subclasses not concerned by this.
        return true;
    }

    protected boolean evalPanelEnabled() {
        // Does nothing in subclasses not concerned by this.
        return true;
    }

    protected void updateUIState() {
        // When this is false both boxes are hidden, and since layout and sizing skip invisible
        // components the panel shrinks to its control row.
        boolean panelEnabled=evalPanelEnabled();
        if (branchContainer!=null) branchContainer.setVisible(panelEnabled);
        if (stemContainer!=null) stemContainer.setVisible(panelEnabled);
        // Only the child containers are hidden; the menu button
        // always stays enabled.
        setCompEnabled(menuButton,true);
    }

    /**
     * Needs a parent, since the reorder items depend on this panel's position among its siblings;
     * Discard follows the same reorder flag. For example with three siblings the panel at index 2
     * gets Move Up enabled and Move Down disabled.
     */
    protected void updatePopupItems() {
        boolean reorderItemsEnabled=evalReorderItemsEnabled();
        // Control ENABLED state according to operational context
        // and parent panel state
        if (discardItem!=null) setCompEnabled(discardItem,reorderItemsEnabled);
        Container parent=getParent();
        int catIndex=parent.getComponentZOrder(this);
        int catCount=parent.getComponentCount();
        boolean moveUpEnabled=reorderItemsEnabled && catIndex>0;
        boolean moveDnEnabled=reorderItemsEnabled && catIndex<(catCount-1);
        if (moveUpItem!=null) setCompEnabled(moveUpItem,moveUpEnabled);
        if (moveDnItem!=null) setCompEnabled(moveDnItem,moveDnEnabled);
    }

    // Does nothing in subtypes not concerned by this
    protected void branchContainerChanged() { }
    protected void stemContainerChanged() { }

    protected void ensureLocalObjectAgent() {
        if (localObjectAgent==null) localObjectAgent=new LocalObjectAgent();
    }

    // Public

    public WConfigPanel(SetupProvider setupProvider, ConfigSchema.Element elementSchema) {
        // Both arguments are required; createPanel looks up exactly this (SetupProvider,
        // ConfigSchema.Element) signature in subclasses.
        if (setupProvider==null) throw new IllegalArgumentException("Invalid setup provider parameter");
        this.setupProvider=setupProvider;
        if (elementSchema==null) throw new IllegalArgumentException("Invalid schema item parameter");
        this.elementSchema=elementSchema;
        // Control panel
        add(buildControlPanel(),0);
        // Input parameters
        ConfigSchema.Param[] paramSchemas=elementSchema.getParams();
        if (paramSchemas!=null) {
            for (ConfigSchema.Param paramSchema:paramSchemas) {
                // The map is created only when the schema lists at least one parameter;
                // LinkedHashMap keeps the schema order that getAttrib and the labels follow.
                if (setupMap==null) setupMap=new LinkedHashMap<String,SetupParam>();
                setupMap.put(paramSchema.getName(),new SetupParam(paramSchema));
            }
        }
    }

    public SetupProvider getSetupProvider() {
        return setupProvider;
    }

    public ConfigSchema.Element getElementSchema() {
        return elementSchema;
    }

    public void discard() {
        // First: pull from parent
        WConfigPanel parentPanel=getParentConfigPanel();
        if (parentPanel!=null) {
            parentPanel.removeChildPanel(this);
            parentPanel.revalidate();
        }
        // Collect child components before the containers are emptied,
        // then discard them
        Component[] comps=getBranchPanels();
        if (branchContainer!=null) branchContainer.removeAll();
        discard(comps);
        comps=getStemPanels();
        if (stemContainer!=null) stemContainer.removeAll();
        discard(comps);
    }

    /**
     * Unknown names throw IllegalArgumentException. The value is replaced by whatever the
     * parameter's SVMeta parse returns when there is one, and null clears the parameter. Unsaved
     * work is flagged only when the panel has a parent, so values applied to a detached panel do
     * not count as edits.
     */
    public void putSetupValue(String paramName, Object paramValue) {
        WConfigPanel.SetupParam setupParam=(setupMap==null)?null:setupMap.get(paramName);
        if (setupParam==null) throw new IllegalArgumentException("Invalid setup parameter name: "+paramName);
        SVMeta svMeta=setupParam.getMeta();
        if (svMeta!=null) paramValue=svMeta.parse(paramValue);
        setupParam.currentValue=paramValue;
        resetPopupMenu();
        if (getParent()!=null) getSetupProvider().setUnsavedWork();
        ConfigSchema.Param paramSchema=setupParam.getParamSchema();
        if (paramSchema.isOutline()) updateParamLabel();
    }

    /**
     * Returns the explicitly set value or null; it does not fall back to the default.
     */
    public Object getSetupValue(String paramName) {
        WConfigPanel.SetupParam setupParam=(setupMap==null)?null:setupMap.get(paramName);
        if (setupParam==null) throw new IllegalArgumentException("Invalid setup parameter name: "+paramName);
        return setupParam.currentValue;
    }

    /**
     * Read from the schema, not from any set value; unknown names throw just as in getSetupValue.
     */
    public Object getDefaultValue(String paramName) {
        WConfigPanel.SetupParam setupParam=(setupMap==null)?null:setupMap.get(paramName);
        if (setupParam==null) throw new IllegalArgumentException("Invalid setup parameter name: "+paramName);
        return setupParam.getParamSchema().getDefaultValue();
    }

    /**
     * For "setup", SetupArgIO splits the value into name/value pairs and applies each through
     * putSetupValue, so an unknown name throws and nothing is stored in attribMap. Any other key
     * is stored as is, replacing an earlier value.
     */
    public void putAttrib(String key, String value) {
        // "setup" attribute is reserved for inbuilt setup parameters
        if (key.equals("setup")) {
            SetupArgIO.readArg(value,new SetupArgIO() {
                public void processParam(String paramName,String paramValue) {
                    putSetupValue(paramName,paramValue);
                }
            });
        }
        else {
            if (attribMap==null) attribMap=new HashMap<String,String>();
            attribMap.put(key,value);
            resetPopupMenu();
            if (getParent()!=null) getSetupProvider().setUnsavedWork();
        }
    }

    /**
     * For "setup", writes every parameter that has a value, in schema order, with
     * SetupArgIO.writeParam, the form putAttrib("setup") reads back; it returns null when the
     * schema has no parameters and an empty string when none are set. Other keys return null when
     * absent.
     */
    public String getAttrib(String key) {
        if (key.equals("setup")) {
            ConfigSchema.Param[] paramSchemas=elementSchema.getParams();
            if (paramSchemas==null) return null;
            StringBuilder strBuilder=new StringBuilder();
            for (ConfigSchema.Param paramSchema:paramSchemas) {
                String paramName=paramSchema.getName();
                Object paramValueObj=getSetupValue(paramSchema.getName());
                if (paramValueObj!=null) {
                    // currentValueToString rather than toString, so InetAddress values are written
                    // as plain numeric addresses.
                    String paramValue=setupMap.get(paramName).currentValueToString();
                    SetupArgIO.writeParam(strBuilder,paramName,paramValue);
                }
            }
            return strBuilder.toString();
        }
        else {
            if (attribMap==null) return null;
            return attribMap.get(key);
        }
    }

    public LocalObjectAgent getObjectAgent() {
        return localObjectAgent;
    }

    public int getBranchPanelCount() {
        if (branchContainer==null) return 0;
        return branchContainer.getComponentCount();
    }

    /**
     * Returns null for an out-of-range index or a component that is not a config panel.
     */
    public WConfigPanel getBranchPanel(int panelIndex) {
        if (branchContainer==null) return null;
        if (panelIndex<0 || panelIndex>=branchContainer.getComponentCount()) return null;
        Component comp=branchContainer.getComponent(panelIndex);
        return (comp instanceof WConfigPanel)?(WConfigPanel)comp:null;
    }

    /**
     * Returns null rather than an empty array when there are no children, which the discard and
     * setWorkLock loops treat as zero.
     */
    public Component[] getBranchPanels() {
        if (branchContainer==null) return null;
        Component[] compArray=branchContainer.getComponents();
        return (compArray==null || compArray.length==0)?null:compArray;
    }

    public int getStemPanelCount() {
        if (stemContainer==null) return 0;
        return stemContainer.getComponentCount();
    }

    /**
     * Returns null for an out-of-range index or a component that is not a config panel.
     */
    public WConfigPanel getStemPanel(int panelIndex) {
        if (stemContainer==null) return null;
        if (panelIndex<0 || panelIndex>=stemContainer.getComponentCount()) return null;
        Component comp=stemContainer.getComponent(panelIndex);
        return (comp instanceof WConfigPanel)?(WConfigPanel)comp:null;
    }

    public Component[] getStemPanels() {
        if (stemContainer==null) return null;
        Component[] compArray=stemContainer.getComponents();
        return (compArray==null || compArray.length==0)?null:compArray;
    }

    /**
     * Lets the child check itself and set its visibility before insertion. WBranchPanel instances
     * go to the branch box and every other panel to the stem box, each box created on first use
     * and followed by its change hook and a revalidate. A null child is ignored.
     */
    public void addChildPanel(WConfigPanel childPanel) {
        if (childPanel==null) return;
        childPanel.verifyConfig();
        childPanel.updateUIState();
        if (childPanel instanceof WBranchPanel) {
            if (branchContainer==null) createBranchContainer();
            branchContainer.add(childPanel);
            branchContainerChanged();
            branchContainer.revalidate();
        }
        else {
            if (stemContainer==null) createStemContainer();
            stemContainer.add(childPanel);
            stemContainerChanged();
            stemContainer.revalidate();
        }
        if (getParent()!=null) getSetupProvider().setUnsavedWork();
    }

    /**
     * Returns without flagging unsaved work when the matching box was never created or the child
     * is null.
     */
    public void removeChildPanel(WConfigPanel childPanel) {
        if (childPanel==null) return;
        if (childPanel instanceof WBranchPanel) {
            if (branchContainer==null) return;
            branchContainer.remove(childPanel);
            branchContainerChanged();
            branchContainer.revalidate();
        }
        else {
            if (stemContainer==null) return;
            stemContainer.remove(childPanel);
            stemContainerChanged();
            stemContainer.revalidate();
        }
        if (getParent()!=null) getSetupProvider().setUnsavedWork();
    }

    /**
     * Applies the lock depth-first to every branch and stem child, then to this panel: locking
     * disables the menu button, and unlocking goes through updateUIState, which re-enables it and
     * reapplies box visibility.
     */
    public void setWorkLock(boolean tf) {
        Component[] comps=getBranchPanels();
        int count=(comps!=null)?comps.length:0;
        // Casts every child to WConfigPanel, so both boxes must hold only config panels.
        for (int c=0; c<count; c++) ((WConfigPanel)comps[c]).setWorkLock(tf);
        comps=getStemPanels();
        count=(comps!=null)?comps.length:0;
        for (int c=0; c<count; c++) ((WConfigPanel)comps[c]).setWorkLock(tf);
        if (tf) setCompEnabled(menuButton,false);
        else updateUIState();
    }

    // Override JComponent

    public Dimension getMinimumSize() {
        // Same as the preferred size, so an enclosing layout cannot squeeze the panel below its
        // stacked content.
        return getPreferredSize();
    }

    /**
     * Stacks visible components vertically: the control row at index 0 gets a 4-pixel indent, 4
     * above, 4 at the right and 4 below, while later components get childIndent and no margins.
     * Width is the largest indent plus width plus right margin, height the sum. For example a
     * 100x20 control row and a 200x50 child with childIndent 10 give 210 by 78 before insets.
     */
    public Dimension getPreferredSize() {
        int w=0;
        int h=0;
        int count=getComponentCount();
        for (int c=0; c<count; c++) {
            Component comp=getComponent(c);
            if (!comp.isVisible()) continue;
            int indent=0;
            int leadingMargin=0;
            int trailingMargin=0;
            int spaceAfter=0;
            if (c==0) {
                indent=4;
                leadingMargin=4;
                trailingMargin=4;
                spaceAfter=4;
            }
            else indent=childIndent;
            Dimension compSize=comp.getPreferredSize();
            int insetW=indent+compSize.width+trailingMargin;
            int insetH=leadingMargin+compSize.height+spaceAfter;
            if (insetW>w) w=insetW;
            h+=insetH;
        }
        Insets insets=getInsets();
        if (insets!=null) {
            w+=insets.left+insets.right;
            h+=insets.top+insets.bottom;
        }
        return new Dimension(w,h);
    }

    /**
     * Uses the same margins as getPreferredSize, but stretches each visible component to the inner
     * width less its indent and right margin, at its preferred height, stepping down by the same
     * amount getPreferredSize adds.
     */
    public void doLayout() {
        Insets insets=getInsets();
        int x=(insets==null)?0:insets.left;
        int y=(insets==null)?0:insets.top;
        int w=getSize().width;
        if (insets!=null) w-=(insets.left+insets.right);
        int count=getComponentCount();
        for (int c=0; c<count; c++) {
            Component comp=getComponent(c);
            if (!comp.isVisible()) continue;
            int indent=0;
            int leadingMargin=0;
            int trailingMargin=0;
            int spaceAfter=0;
            if (c==0) {
                indent=4;
                leadingMargin=4;
                trailingMargin=4;
                spaceAfter=4;
            }
            else indent=childIndent;
            Dimension compSize=comp.getPreferredSize();
            comp.setBounds(x+indent,y+leadingMargin,w-(indent+trailingMargin),compSize.height);
            y+=leadingMargin+compSize.height+spaceAfter;
        }
        // Update color of stem container
        if (stemContainer!=null) {
            // Counts enclosing config panels; the loop ends with baseColor set to the outermost
            // one's background, so nested stem boxes shade from the root color. Depth 0 brightens
            // this panel's own background, depth 1 takes the root color unchanged, and depth 3 for
            // example darkens the root color by 0.96 squared, about 0.92.
            int depth=0;
            Color baseColor=getBackground();
            Container parent=getParent();
            while (parent!=null) {
                if (parent instanceof WConfigPanel) {
                    depth++;
                    baseColor=parent.getBackground();
                }
                parent=parent.getParent();
            }
            if (baseColor!=null) {
                if (depth==0) stemContainer.setBackground(ParsecTools.brighter(baseColor,0.95));
                else if (depth==1) stemContainer.setBackground(baseColor);
                else if (depth>1) stemContainer.setBackground(ParsecTools.darker(baseColor,Math.pow(0.96,depth-1)));
            }
        }
        // Update color of branch container
        if (branchContainer!=null) {
            Color baseColor=getBackground();
            // The depth is fixed at 1, so the branch box is this panel's own background darkened
            // once by a factor of 0.96.
            int depth=1;
            Color darkColor=ParsecTools.darker(baseColor,Math.pow(0.96,depth));
            // Blue component is kept from the undarkened background
            int containerBaseRGB=(darkColor.getAlpha()<<24)
                                |(darkColor.getRed()<<16)
                                |(darkColor.getGreen()<<8)
                                |(baseColor.getBlue());
            // The true flag makes Color use the alpha byte packed above instead of forcing full
            // opacity.
            branchContainer.setBackground(new Color(containerBaseRGB,true));
        }
    }

    // Implement ObjectRemotable

    public String getRPCArg() {
        // The RPC argument lives in attribMap under "rpc".
        return getAttrib("rpc");
    }

    /**
     * Stores the new arguments, then forwards them to the local agent only when one exists, that
     * is once an adapter has been added.
     */
    public void updateRPCArg(String callArgs) {
        putAttrib("rpc",callArgs);
        if (getParent()!=null) getSetupProvider().setUnsavedWork();
        if (localObjectAgent!=null) localObjectAgent.fwdCall(callArgs);
    }

    public void addRPCInvokeAdapter(RPCInvokeAdapter rpcInvokeAdapter) {
        // The agent is created on the first registration.
        ensureLocalObjectAgent();
        localObjectAgent.addRPCInvokeAdapter(rpcInvokeAdapter);
    }

    public void removeRPCInvokeAdapter(RPCInvokeAdapter rpcInvokeAdapter) {
        // Without an agent no adapter was ever added, so removal fails with
        // IllegalArgumentException.
        if (localObjectAgent==null) throw new IllegalArgumentException("RPC invoke adapter not found");
        localObjectAgent.removeRPCInvokeAdapter(rpcInvokeAdapter);
    }

    // Static

    protected static JLabel createServiceTypeLabel() {
        // Italic SansSerif two points below the default label size, in a muted blue.
        JLabel label=new JLabel();
        label.setOpaque(false);
        Font origFont=label.getFont();
        Font font=new Font("SansSerif",Font.ITALIC,origFont.getSize()-2);
        label.setFont(font);
        label.setForeground(new Color(128,128,192));
        return label;
    }

    protected static JLabel createParamLabel() {
        // Plain SansSerif one point below the default label size, dark green; getParamLabel uses
        // it for the outline label.
        JLabel label=new JLabel();
        label.setOpaque(false);
        Font origFont=label.getFont();
        Font font=new Font("SansSerif",Font.PLAIN,origFont.getSize()-1);
        label.setFont(font);
        label.setForeground(new Color(48,96,80));
        return label;
    }

    protected static ImageIcon getSettingsIcon() {
        // Loaded on first call and cached in the static field for all panels.
        if (settingsIcon==null) settingsIcon=ParsecTools.getImageIcon("/icons/settings-button.png");
        return settingsIcon;
    }

    protected static ImageIcon getChangeIcon() {
        if (changeIcon==null) changeIcon=ParsecTools.getImageIcon("/icons/change-icon.png");
        return changeIcon;
    }

    public static WConfigPanel createPanel(SetupProvider setupProvider, ConfigSchema.Element elementSchema) throws ParsecException {
        // First step: check that a valid element is present
        if (elementSchema==null) throw new InternalParsecException("No element schema");
        // Second step: perform object instantiation
        // (Must supply SetupProvider as first constructor argument)
        Object obj;
        try {
            // The class comes from the schema and needs a public (SetupProvider,
            // ConfigSchema.Element) constructor, since getConstructor finds public constructors
            // only.
            Class<?> panelClass=elementSchema.getPanelClass();
            Class<?>[] argTypes=new Class<?>[] { SetupProvider.class,ConfigSchema.Element.class };
            Constructor<?> constructor=panelClass.getConstructor(argTypes);
            Object[] args=new Object[] { setupProvider,elementSchema };
            obj=constructor.newInstance(args);
            // A class that is not a WConfigPanel yields null rather than an exception.
            if (!(obj instanceof WConfigPanel)) return null;
        }
        catch (NoSuchMethodException e) {
            throw new InternalParsecException("No suitable constructor");
        }
        catch (InvocationTargetException e) {
            // Unwraps the constructor's own exception: a ParsecException is rebuilt with the same
            // message, hints and details, GenericParsecException is tested first so it keeps that
            // subtype, and any other exception becomes a plain ParsecException with its message;
            // the original stays attached as the cause.
            Throwable realException=e.getCause();
            if (realException==null) throw new ParsecException("InvocationTargetException without cause");
            ParsecException pse;
            if (realException instanceof GenericParsecException) {
                pse=new GenericParsecException(realException.getMessage());
                pse.setHints(((ParsecException)realException).getHints());
                pse.setDetails(((ParsecException)realException).getDetails());
            }
            else if (realException instanceof ParsecException) {
                pse=new ParsecException(realException.getMessage());
                pse.setHints(((ParsecException)realException).getHints());
                pse.setDetails(((ParsecException)realException).getDetails());
            }
            else pse=new ParsecException(realException.getMessage());
            pse.initCause(e.getCause());
            throw pse;
        }
        catch (Throwable t) {
            // Any other reflective failure, such as an abstract or inaccessible panel class, is
            // reported as an internal error wrapping the original.
            ParsecException pse=new InternalParsecException("Instantiation exception");
            pse.initCause(t);
            throw pse;
        }
        return (WConfigPanel)obj;
    }
}
