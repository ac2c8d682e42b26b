package jalmera.parsec.setup;

import jalmera.parsec.GenericParsecException;
import jalmera.parsec.InternalParsecException;
import jalmera.parsec.ParsecException;
import jalmera.parsec.ParsecTools;
import jalmera.parsec.routes.SetupArgIO;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

/**
 * The basic schema-based setup interface component. It implements a nestable
 * container of child setup panels, each with a popup menu for creating,
 * discarding and reordering panels, and it holds the setup parameters defined
 * by its element schema.
 */
public class WSetupPanel extends JComponent {

  /**
   * Pairs a key with a default value; both fields are package-visible.
   */
  public static class SetupKey {
    String key;
    Object defaultValue;
    
    public SetupKey(String key, Object defaultValue) {
      this.key = key;
      this.defaultValue = defaultValue;
    }
  }
  
  /**
   * Panel setup parameter data.
   */
  public static class SetupParam {
    
    /** Setup parameter schema definition. */
    SetupSchema.Param paramSchema;
    
    /** Current (user-entered) parameter value. Can be null. */
    Object currentValue;
    
    /**
     * Constructs a new parameter data object with initial default value.
     * 
     * @param paramSchema Associated parameter schema record.
     */
    public SetupParam(SetupSchema.Param paramSchema) {
      this.paramSchema = paramSchema;
      // The value starts as the very default object, so the reference checks in buildPopupMenu and
      // getAttrib treat it as default until a value is put.
      this.currentValue = paramSchema.getDefaultValue();
    }
    
    /**
     * Returns the name of the associated setup parameter.
     * 
     * @return The parameter name.
     */
    public String getName() {
      return paramSchema.getName();
    }
    
    /**
     * Returns the associated setup parameter schema definition.
     * 
     * @return The associated parameter schema.
     */
    public SetupSchema.Param getParamSchema() {
      return paramSchema;
    }
  }
  
  /**
   * Popup menu button of a setup panel. The popup is created lazily by the first add call, and the
   * menu content is built on the first press.
   */
  @SuppressWarnings("serial")
  class MenuButton extends JButton {
    
    private WSetupPanel setupPanel;
    private JPopupMenu popupMenu;
    private ArrayList<JMenuItem> onlyChildMenuItems;

    MenuButton(WSetupPanel setupPanel) {
      this.setupPanel = setupPanel;
      // Load the shared icon once; fall back to a text label if it is missing
      if (menuIcon == null)
        try (InputStream is = getClass().getResourceAsStream("/icons/menu-button.png")) {
          // menuIcon is static, so one successful load serves every button. After a failed load it
          // stays null, and each new button tries again.
          menuIcon = new ImageIcon(ImageIO.read(is));
        }
        catch (Throwable e) {
          // ignore?
        }
      if (menuIcon != null)
        setIcon(menuIcon);
      else
        setText("M");
      setOpaque(false);
      setMargin(new Insets(0, 2, 0, 2));
      
      addMouseListener(new MouseAdapter() {
        
        public void mousePressed(MouseEvent e) {

          // The menu is built once, on first use.
          
          if (popupMenu == null) {
            // If the override adds no items, popupMenu stays null, the press shows nothing, and
            // the build is retried on the next press.
            setupPanel.buildPopupMenu(MenuButton.this);
            if (popupMenu == null)
              return;
          }
          
          // Refresh the enabled state of the items before showing the menu.

          setupPanel.updatePopupItems();
          
          // "Only child" create items are usable only while this panel has no children.
          if (onlyChildMenuItems != null)
            for (JMenuItem menuItem : onlyChildMenuItems)
              menuItem.setEnabled(setupPanel.getChildPanelCount() <= 0);
          
          popupMenu.show(e.getComponent(), e.getX(), e.getY());
        }
      });
    }

    boolean hasItems() {
      return popupMenu == null ? false : popupMenu.getComponentCount() != 0;
    }
    
    int getItemCount() {
      return popupMenu == null ? 0 : popupMenu.getComponentCount();
    }
    
    JMenuItem addItem(JMenuItem menuItem) {
      if (popupMenu == null)
        popupMenu = new JPopupMenu();
      return popupMenu.add(menuItem);
    }
    
    /**
     * Adds a "New ..." item and records it in onlyChildMenuItems when the schema allows just one
     * child. Service-type schemas get a submenu instead of a plain item.
     */
    JMenuItem addCreateItem(String text, WSetupPanel setupPanel, SetupSchema.Element elementSchema) {
      JMenuItem item = null;
      if (elementSchema.isServiceType()) {
        JMenu menu;
        item = menu = new JMenu(text);
        menu.add(new JMenuItem("DMX512 (serviceType 0x05)"));
        menu.add(new JMenuItem("lapro (serviceType 0x80)"));
        menu.add(new JMenuItem("audio (serviceType 0x84)"));
      }
      else {
        item = new JMenuItem(text);
        item.addActionListener((new AbstractAction() {
          private WSetupPanel parentPanel;
          private SetupSchema.Element elementSchema;
          
          // Anonymous classes have no constructors, so init captures the parent and schema and
          // returns the action for chaining.
          public AbstractAction init(WSetupPanel parentPanel, SetupSchema.Element elementSchema) {
            this.parentPanel = parentPanel;
            this.elementSchema = elementSchema;
            return this;
          }
          
          @Override
          public void actionPerformed(ActionEvent event) {
            try {
              WSetupPanel childPanel = WSetupPanel.createPanel(parentPanel.getSetupProvider(), elementSchema);
              // childPanel may be null here, but the following call does not care:
              parentPanel.addChildPanel(childPanel);
            }
            catch (Throwable e) {
              ParsecTools.showExceptionDialog((Frame) SwingUtilities.getAncestorOfClass(Frame.class, parentPanel), "Panel creation error", e);
            }
          }
          
        }).init(setupPanel, elementSchema));
      }
      if (elementSchema.isOnlyChild()) {
        if (onlyChildMenuItems == null)
          onlyChildMenuItems = new ArrayList<JMenuItem>();
        onlyChildMenuItems.add(item);
      }
      if (popupMenu == null)
        popupMenu = new JPopupMenu();
      return popupMenu.add(item);
    }
    
    void addSeparator() {
      if (popupMenu == null)
        popupMenu = new JPopupMenu();
      popupMenu.addSeparator();
    }
  }
  
  private SetupProvider setupProvider;
  private SetupSchema.Element elementSchema;
  /**
   * Created lazily on the first plain attribute; null until then.
   */
  private Map<String, String> attribMap;                // non-setup attributes
  /**
   * Null when the schema declares no parameters. Insertion order follows the schema and drives the
   * label, the menu and the "setup" attribute.
   */
  private Map<String, SetupParam> setupMap;             // setup parameters
  
  private JLabel paramLabel;
  private MenuButton menuButton;
  private JMenuItem discardItem;
  private JMenuItem moveUpItem;
  private JMenuItem moveDnItem;
  private JComponent childContainer;
  
  /**
   * Joins the outline parameters as "name:value" with two spaces between them, e.g. "rate:48000
   * bits:24". A null value shows as "null".
   */
  private void updateParamLabel() {
    if (paramLabel == null || setupMap == null)
      return;
    StringBuilder text = new StringBuilder();
    for (Map.Entry<String, SetupParam> entry : setupMap.entrySet()) {
      SetupParam setup = entry.getValue();
      if (!setup.getParamSchema().isOutline())
        continue;
      if (text.length() != 0)
        text.append("  ");
      text.append(setup.getName());
      text.append(":");
      text.append(setup.currentValue);
    }
    paramLabel.setText(text.toString());
  }
  
  private void createChildContainer() {
    childContainer = Box.createVerticalBox();
    childContainer.setOpaque(true);
    add(childContainer);
  }
  
  /**
   * Indentation of child panels. Can be set to 0, in which case child panels
   * are not indented.
   */
  protected int childIndent;
  
  /** Icon for the menu button. Common for all Panel Setup widgets. */
  static ImageIcon menuIcon;
  
  /**
   * Prints key='value' pairs separated by spaces to standard output, in HashMap order. Prints an
   * empty line when there are no attributes.
   */
  protected void dumpAttribMap() {
    StringBuilder s = new StringBuilder();
    if (attribMap != null)
      for (Map.Entry<String, String> entry : attribMap.entrySet()) {
        if (s.length() != 0)
          s.append(" ");
        s.append(entry.getKey());
        s.append("=");
        s.append("'");
        s.append(entry.getValue());
        s.append("'");
      }
    System.out.println(s.toString());
  }
  
  /**
   * Returns this panel's main parameter label, which shows the outline
   * parameters as short status info.
   * 
   * @return This panel's main parameter label.
   */
  protected JLabel getParameterLabel() {
    if (paramLabel == null) {
      paramLabel = createParameterLabel();
      paramLabel.setOpaque(false);
      updateParamLabel();
    }
    return paramLabel;
  }
  
  /**
   * Returns this panel's parameter menu button.
   * 
   * @return The menu button, created on first call.
   */
  protected MenuButton getMenuButton() {
    if (menuButton == null)
      menuButton = new MenuButton(this);
    return menuButton;
  }
  
  /**
   * Adds the "New ..." items for the child elements of the schema. Override it
   * to modify these popup menu items.
   */
  protected void addPopupItemsNew(MenuButton menuButton) {
    // Only the element schema has information about children:
    SetupSchema.Element[] children = elementSchema.getChildSchemas();
    // A null entry in the child list stands for a separator. Concealed and designated children get
    // no "New" item.
    if (children == null)
      return;
    for (SetupSchema.Element child : children) {
      if (child == null)
        menuButton.addSeparator();
      else if (!child.isConcealed() && !child.isDesignated())
        menuButton.addCreateItem("New " + child.toString(), this, child);
    }
  }
  
  /**
   * Override it to modify popup menu items, or remove them after buildPopupMenu.
   * Use getMenuButton() to access the menu button.
   */
  protected void buildPopupMenu(MenuButton menuButton) {
    
    addPopupItemsNew(menuButton);

    // Designated elements cannot be discarded.
    
    if (!elementSchema.isDesignated()) {
      // A separator is added only after existing items, so the menu never starts with one.
      if (menuButton.hasItems())
        menuButton.addSeparator();
      discardItem = menuButton.addItem(new JMenuItem("Discard"));
      discardItem.addActionListener(new ActionListener() {
        
        @Override
        public void actionPerformed(ActionEvent e) {
          discard();
        }
      });
    }
    
    // Runs once per panel. Parameter items show the values current at build time.
    if (menuButton.hasItems())
      menuButton.addSeparator();
    
    moveUpItem = menuButton.addItem(new JMenuItem("Move Up"));
    moveUpItem.addActionListener(new ActionListener() {
      
      public void actionPerformed(ActionEvent e) {
        WSetupPanel setupPanel = WSetupPanel.this;
        Container parent = setupPanel.getParent();
        // Valid only when z > 0; updatePopupItems disables this item otherwise.
        int z = parent.getComponentZOrder(setupPanel);
        parent.remove(z);
        parent.add(setupPanel, z - 1);
        parent.revalidate();
      }
    });
    
    moveDnItem = menuButton.addItem(new JMenuItem("Move Down"));
    moveDnItem.addActionListener(new ActionListener() {
      
      public void actionPerformed(ActionEvent e) {
        WSetupPanel setupPanel = WSetupPanel.this;
        Container parent = setupPanel.getParent();
        int z = parent.getComponentZOrder(setupPanel);
        // After the removal, later siblings shift down by one. Adding at z + 1 therefore lands
        // after the former next sibling: [A,B,C] moving A gives [B,A,C].
        parent.remove(z);
        parent.add(setupPanel, z + 1);
        parent.revalidate();
      }
    });
    
    if (setupMap != null) {
      boolean first = true;
      for (Map.Entry<String, SetupParam> entry : setupMap.entrySet()) {
        SetupParam setup = entry.getValue();
        if (setup.getParamSchema().isConcealed()) // if concealed, do not show in the menu at all
          continue;
        // Two separators set the parameter list apart from the action items.
        if (first) {
          menuButton.addSeparator();
          menuButton.addSeparator();
          first = false;
        }
        StringBuilder name = new StringBuilder();
        name.append(setup.getName());
        name.append(":");
        name.append(setup.currentValue);
        Object defaultValue = setup.getParamSchema().getDefaultValue();
        // Reference equality: an equal value stored as a different object is not marked as
        // default.
        if (defaultValue != null && defaultValue == setup.currentValue)
          name.append(" (default)");
        JMenuItem item = menuButton.addItem(new JMenuItem(name.toString()));
        item.setEnabled(setup.getParamSchema().isMutable());
      }
    }
  }
  
  /**
   * Called each time before the popup menu is shown, to update the enabled
   * state of the move items. Override it to update other cached menu items.
   */
  protected void updatePopupItems() {
    // Requires the panel to have a parent. z is -1 if the panel is not among the parent's
    // children, which disables both items.
    Container parent = getParent();
    int z = parent.getComponentZOrder(this);
    if (moveUpItem != null)
      moveUpItem.setEnabled(z > 0);
    if (moveDnItem != null) {
      int n = parent.getComponentCount() - 1;
      moveDnItem.setEnabled(z >= 0 && z < n);
    }
  }
  
  /**
   * Set the panel's control panel (the one with title, parameter display labels
   * and 'M' (menu) button. Should mostly be done prior first painting...
   * 
   * @param controlPanel The constructed panel with the above design.
   */
  protected void setControlPanel(JPanel controlPanel) {
    // Index 0 matters: layout and size give component 0 the fixed 4-pixel insets, and child
    // containers are indented.
    add(controlPanel, 0);
    revalidate();
  }
  
  /**
   * Removes this panel from the nearest enclosing setup panel. Won't do
   * anything if there is no parent panel found.
   */
  protected void discard() {
    Container parent = getParent();
    // The direct parent is the child container box, so the loop climbs to the nearest enclosing
    // WSetupPanel.
    while (parent != null) {
      if (parent instanceof WSetupPanel) {
        ((WSetupPanel) parent).removeChildPanel(this);
        parent.revalidate();
        break;
      }
      parent = parent.getParent();
    }
  }
  
  protected void childContainerChanged() {
    // override me if you want to act on any change (added/removed child panel)
  }
  
  /**
   * Creates a new setup panel for the given element schema.
   * 
   * @param setupProvider An association to the setup parameter provider.
   * @param elementSchema The setup element schema definition.
   */
  public WSetupPanel(SetupProvider setupProvider, SetupSchema.Element elementSchema) {
    
    if (setupProvider == null)
      throw new IllegalArgumentException("Invalid setup provider parameter");
    this.setupProvider = setupProvider;
    
    if (elementSchema == null)
      throw new IllegalArgumentException("Invalid schema item parameter");
    this.elementSchema = elementSchema;
    
    SetupSchema.Param[] paramSchemas = elementSchema.getParams();
    if (paramSchemas != null)
      for (SetupSchema.Param paramSchema : paramSchemas) {
        if (setupMap == null)
          setupMap = new LinkedHashMap<String, SetupParam>();
        // A duplicate parameter name replaces the earlier entry.
        setupMap.put(paramSchema.getName(), // parm name
            new SetupParam(paramSchema)); // and data
      }
  }
  
  /**
   * Returns the setup provider associated with this panel.
   * 
   * @return Associated setup provider.
   */
  public SetupProvider getSetupProvider() {
    return setupProvider;
  }
  
  /**
   * Returns the associated element schema record.
   * 
   * @return Associated element schema.
   */
  public SetupSchema.Element getElementSchema() {
    return elementSchema;
  }
  
  /**
   * Stores a setup parameter to the corresponding setup table.
   * 
   * @param name Name of the parameter.
   * @param value Value of the parameter.
   */
  public void putSetupValue(String name, Object value) {
    SetupParam setup = null;
    if (setupMap != null)
      setup = setupMap.get(name);
    // Unknown names throw even for panels without parameters. Only outline parameters refresh the
    // label.
    if (setup == null)
      throw new IllegalArgumentException("Invalid setup parameter name: " + name);
    setup.currentValue = value;
    if (setup.getParamSchema().isOutline())
      updateParamLabel();
  }
  
  /**
   * Returns the value of the given parameter name. If one was not entered, it
   * returns the initial (default) value of the parameter.
   * 
   * @param name Name of the parameter.
   * 
   * @return The parameter value, or null.
   */
  public Object getSetupValue(String name) {
    SetupParam setup = null;
    if (setupMap != null)
      setup = setupMap.get(name);
    if (setup == null)
      throw new IllegalArgumentException("Invalid setup parameter name: " + name);
    return setup.currentValue;
  }
  
  /*
   * The "setup" attribute carries the packed setup parameters; everything else
   * is stored as a plain attribute.
   */
  
  public void putAttrib(String key, String value) throws ParsecException {
    if (key.equals("setup")) {
      // Each packed parameter goes through putSetupValue, so an unknown name throws
      // IllegalArgumentException, not ParsecException. Values are stored as strings.
      SetupArgIO.readArg(value, new SetupArgIO() {
        
        @Override
        public void processParam(String key, String value) {
          WSetupPanel.this.putSetupValue(key, value);
        }
        
      });
    }
    else {
      if (this.attribMap == null)
        this.attribMap = new HashMap<String, String>();
      // A later put for the same key overwrites the earlier value.
      this.attribMap.put(key, value);
    }
  }
  
  public String getAttrib(String key) {
    if (key.equals("setup")) {
      // Returns null without parameters. It returns an empty string when every value is still the
      // default object.
      if (setupMap == null || setupMap.size() == 0)
        return null;
      StringBuilder b = new StringBuilder();
      for (Map.Entry<String, SetupParam> entry : setupMap.entrySet()) {
        SetupParam setup = entry.getValue();
        Object defaultValue = setup.getParamSchema().getDefaultValue();
        if (defaultValue != null && defaultValue == setup.currentValue)
          continue;     // we really skip the default -- same reference
        SetupArgIO.writeParam(b, setup.getName(), setup.currentValue);
      }
      return b.toString();
    }
    else {
      if (attribMap == null)
        return null;
      return attribMap.get(key);
    }
  }
  
  /**
   * Returns the number of child panels in this Setup Panel.
   * 
   * @return The number of child panels.
   */
  public int getChildPanelCount() {
    return childContainer == null ? 0 : childContainer.getComponentCount();
  }
  
  /**
   * Returns a list of the child panels. If no child panels, returns null.
   * 
   * @return An array of the children setup panels or null.
   */
  public Component[] getChildPanels() {
    // Null until the first child is added. After all children are removed, this returns an empty
    // array.
    return childContainer == null ? null : childContainer.getComponents();
  }
  
  /**
   * Adds a child panel to this panel. Override it to reject unwanted children.
   * 
   * @param newPanel The new panel to add.
   */
  public void addChildPanel(WSetupPanel newPanel) {
    // Null is ignored. The child container is created on the first real child, after the control
    // panel, so it stays behind index 0.
    if (newPanel == null)
      return;
    if (childContainer == null)
      createChildContainer();
    childContainer.add(newPanel);
    childContainerChanged();
    childContainer.revalidate();
  }
  
  /**
   * Removes a child panel from this panel.
   * 
   * @param panel The panel to remove.
   */
  public void removeChildPanel(WSetupPanel panel) {
    if (panel == null || childContainer == null)
      return;
    childContainer.remove(panel);
    childContainerChanged();
    childContainer.revalidate();
  }

  public Dimension getMinimumSize() {
    // Minimum equals preferred so that enclosing layouts never squeeze the panel.
    return getPreferredSize();
  }
  
  /**
   * Width is the widest visible component plus its insets, and height is the sum of all of them. A
   * 100x20 control panel and an 80x30 child with indent 15 give 108 wide and 28 + 30 = 58 high,
   * plus border insets.
   */
  public Dimension getPreferredSize() {
    int maxPW = 0, maxPH = 0;
    for (int i = 0, n = getComponentCount(); i < n; i++) {
      Component c = getComponent(i);
      if (!c.isVisible())
        continue;
      // fixed preset insets for the control panel, indent for the rest:
      int ixt = 0, ixr = 0, ixb = 0, ixl = 0;
      // The test is on the index, so a hidden control panel does not pass its insets to the next
      // component.
      if (i == 0)
        ixt = ixr = ixb = ixl = 4;
      else
        ixl = childIndent;
      Dimension d = c.getPreferredSize();
      int cw = ixl + d.width + ixr;
      int ch = ixt + d.height + ixb;
      if (cw > maxPW)
        maxPW = cw;
      maxPH += ch;
    }
    Insets in = getInsets();
    if (in != null) {
      maxPW += in.left + in.right;
      maxPH += in.top + in.bottom;
    }
    return new Dimension(maxPW, maxPH);
  }
  
  public void doLayout() {
    // Stack the visible components vertically:
    Insets insets = getInsets();
    int x = insets == null ? 0 : insets.left;
    int y = insets == null ? 0 : insets.top;
    int cw = getSize().width;
    if (insets != null)
      cw -= insets.left + insets.right;
    for (int i = 0, n = getComponentCount(); i < n; i++) {
      Component c = getComponent(i);
      if (!c.isVisible())
        continue;
      int ixt = 0, ixr = 0, ixb = 0, ixl = 0;
      if (i == 0)
        ixt = ixr = ixb = ixl = 4;
      else
        ixl = childIndent;
      Dimension d = c.getPreferredSize();
      // Every component spans the full inner width minus its own horizontal insets, at its
      // preferred height.
      c.setBounds(x + ixl, y + ixt, cw - (ixl + ixr), d.height);
      y += ixt + d.height + ixb;
    }
    // Shade the child container according to the panel nesting depth:
    if (childContainer != null) {
      int depth = 0;
      Color bg = getBackground();
      // depth counts the enclosing setup panels, and bg ends up as the background of the outermost
      // one.
      for (Container p = getParent(); p != null; p = p.getParent())
        if (p instanceof WSetupPanel) {
          depth++;
          bg = p.getBackground();
        }
      if (bg != null) {
        // Top level is lightened, the first nesting level keeps the outer color, and deeper levels
        // darken by 0.96^(depth-1), e.g. 0.9216 at depth 3.
        if (depth == 0)
          childContainer.setBackground(brighter(bg, 0.95));
        else if (depth == 1)
          childContainer.setBackground(bg);
        else if (depth > 1)
          childContainer.setBackground(darker(bg, Math.pow(0.96d, depth - 1)));
      }
    }
  }
  
  static JLabel createParameterLabel() {
    JLabel paramLabel = new JLabel();
    paramLabel.setOpaque(false);
    Font f = paramLabel.getFont();
    // One point smaller than the default label font.
    paramLabel.setFont(new Font("SansSerif", Font.PLAIN, f.getSize() - 1));
    paramLabel.setForeground(new Color(48, 96, 80));
    return paramLabel;
  }
  
  public static JLabel createServiceTypeLabel() {
    JLabel label = new JLabel();
    label.setOpaque(false);
    Font f = label.getFont();
    label.setFont(new Font("SansSerif", Font.ITALIC, f.getSize() - 1));
    label.setForeground(new Color(128, 128, 192));
    return label;
  }
  
  /**
   * Divides each channel by b and caps at 255, keeping alpha; expects 0 < b < 1. For b = 0.5 the
   * threshold is 2: black becomes (2,2,2) and a channel of 1 becomes 4.
   */
  public static Color brighter(Color c, double b) {
    int r = c.getRed(), g = c.getGreen(), bb = c.getBlue(), a = c.getAlpha();
    // smallest component value that still changes when divided by b:
    int th = (int) (1 / (1 - b));
    // black cannot be scaled, so use a dark grey instead:
    if (r == 0 && g == 0 && bb == 0) {
      return new Color(th, th, th, a);
    }
    // raise small nonzero components to the threshold:
    if (r > 0 && r < th)
      r = th;
    if (g > 0 && g < th)
      g = th;
    if (bb > 0 && bb < th)
      bb = th;
    return new Color(Math.min((int) (r / b), 255), Math.min((int) (g / b), 255),
        Math.min((int) (bb / b), 255), a);
  }
  
  /**
   * Multiplies each channel by b and keeps alpha; b between 0 and 1 darkens.
   */
  public static Color darker(Color c, double b) {
    int r = c.getRed(), g = c.getGreen(), bb = c.getBlue(), a = c.getAlpha();
    return new Color(Math.max((int) (r * b), 0), Math.max((int) (g * b), 0),
        Math.max((int) (bb * b), 0), a);
  }
  
  /**
   * Creates a new panel for the specified element schema record. Reflection
   * exceptions are translated into parsec exceptions. If the created object is
   * not a setup panel, null is returned.
   * 
   * @param setupProvider The setup provider to associate to the panel.
   * @param elementSchema The associated element schema.
   * @return New panel, or null.
   * @throws ParsecException If the panel class has no suitable constructor,
   *             the constructor throws, or the instantiation fails otherwise.
   */
  public static WSetupPanel createPanel(SetupProvider setupProvider,
      SetupSchema.Element elementSchema) throws ParsecException {
    try {
      // getConstructor finds only a public (SetupProvider, SetupSchema.Element) constructor.
      Object panelObj = elementSchema.getPanelClass().getConstructor(SetupProvider.class, SetupSchema.Element.class)
          .newInstance(setupProvider, elementSchema);
      // A class that is not a setup panel yields null, which addChildPanel ignores.
      if (!(panelObj instanceof WSetupPanel))
        return null;
      return (WSetupPanel) panelObj;
    }
    catch (NoSuchMethodException nsme) {
      throw new InternalParsecException("No suitable constructor");
    }
    catch (InvocationTargetException e) {
      Throwable cause = e.getCause();
      if (cause == null) {
        ParsecException ee = new ParsecException("InvocationTargetException without cause");
        throw ee;
      }
      ParsecException ee;
      // GenericParsecException is tested first; being a ParsecException, it would otherwise fall
      // into the next branch and lose its type.
      if (cause instanceof GenericParsecException) {
        ee = new GenericParsecException(cause.getMessage());
        ee.setHints(((ParsecException) cause).getHints());
        ee.setDetails(((ParsecException) cause).getDetails());
      }
      else if (cause instanceof ParsecException) {
        ee = new ParsecException(cause.getMessage());
        ee.setHints(((ParsecException) cause).getHints());
        ee.setDetails(((ParsecException) cause).getDetails());
      }
      else
        ee = new ParsecException(cause.getMessage());
      ee.initCause(e.getCause());
      throw ee;
    }
    catch (Throwable e) {
      ParsecException ee = new InternalParsecException("Instantiation exception");
      // Chains the caught exception itself as the cause.
      ee.initCause(e);
      throw ee;
    }
  }
  
}
