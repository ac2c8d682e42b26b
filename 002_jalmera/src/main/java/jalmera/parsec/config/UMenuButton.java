/*
 * Provides the small menu button of a configuration panel and fills its popup lazily. On the first
 * mouse press it calls configPanel.buildPopupMenu(this), and the menu comes into being only when
 * something calls addItem, addItemNew or addSeparator. On every press it reapplies the enable
 * state each item had when the menu was built, disables everything if the panel is disabled, lets
 * updatePopupItems adjust items, and turns off only-child items once the panel has stem panels.
 * Choosing a "New" item runs a CreatePanelListener, which creates a child panel for a schema
 * element and attaches it to the parent.
 */
package jalmera.parsec.config;

import jalmera.parsec.ParsecTools;

import java.awt.Component;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
A JButton that serves as a trigger for configuration-related pop-up
menus. It shows a menu icon loaded from a PNG file, or the text "M"
if the icon is not available.
<p>
U-something stands for "universal" component.
*/
public class UMenuButton extends JButton
    {
    private WConfigPanel configPanel;
    private JPopupMenu popupMenu;
    /**
     * Records each popup component's enabled state by position, taken right after the menu is
     * built; null means no record has been taken yet.
     */
    private boolean[] itemEnables;
    /**
     * Plain "New" items whose schema is only-child; they are disabled at show time while the panel
     * reports a stem panel count other than 0.
     */
    private ArrayList<JMenuItem> onlyChildMenuItems;          // option for menu items, if ConfigSchema.Element.isOnlyChild()

    /**
     * Shared by all buttons. It is loaded once, but each new button retries the load while the
     * last attempt gave null.
     */
    static ImageIcon menuIcon;

    public static class CreatePanelListener implements ActionListener
          {
          private WConfigPanel parentPanel;
          private ConfigSchema.Element elementSchema;
          private String style;

          public CreatePanelListener(WConfigPanel parentPanel, ConfigSchema.Element elementSchema, String style)
               {
                 this.parentPanel = parentPanel;
                 this.elementSchema = elementSchema;
                 this.style = style;
               }

          public CreatePanelListener(WConfigPanel parentPanel, ConfigSchema.Element elementSchema)
               {
                 this(parentPanel, elementSchema, null);
               }

          public WConfigPanel getParentPanel()
               {
                 return parentPanel;
               }

          /**
           * Builds the panel through WConfigPanel.createPanel with the parent's setup provider and
           * tags it with a "style" attribute when one was given. Any Throwable, errors included,
           * is shown in a dialog and turned into a null return, so callers must check for null.
           */
          public WConfigPanel createChildPanel()
               {
                 WConfigPanel childPanel;

                 try
                 {
                   childPanel = WConfigPanel.createPanel(parentPanel.getSetupProvider(), elementSchema);
                   if (style != null)
                      childPanel.putAttrib("style", style);
                 }

                 catch (Throwable e)
                 {
                   ParsecTools.showExceptionDialog(parentPanel, "Panel creation error", e);
                   childPanel = null;
                 }

                 return childPanel;
               }

          // handle the actionEvent from menu item
          public void actionPerformed(ActionEvent actionEvent)
               {
                 // Only a panel that was created successfully is attached; after a failure the
                 // dialog has already been shown and nothing else happens.
                 WConfigPanel childPanel = createChildPanel();
                 if (childPanel != null)
                    parentPanel.addChildPanel(childPanel);
               }
          }


    public UMenuButton(final WConfigPanel configPanel)
          {
            super();
            this.configPanel = configPanel;

            if (menuIcon == null)
               menuIcon = ParsecTools.getImageIcon("/icons/menu-button.png");
            if (menuIcon != null)
               setIcon(menuIcon);
            else setText("M");

            setOpaque(false);
            setMargin(new Insets(0, 2, 0, 2));

            addMouseListener(new MouseAdapter()
            {
              public void mousePressed(MouseEvent event)
                  {
                    // First press: the panel fills the menu. If nothing was added, popupMenu stays
                    // null and the press is ignored.
                    if (popupMenu == null)
                       {configPanel.buildPopupMenu(UMenuButton.this);
                        if (popupMenu == null)
                           return;
                        // A freshly built menu makes any older enable record stale, so it is
                        // dropped here.
                        itemEnables = null;
                       }
                    if (itemEnables == null)
                       {

                        // save the clear-state enables 
                        Component[] itemList = popupMenu.getComponents();
                        int nItems = itemList == null ? 0 : itemList.length;
                        itemEnables = new boolean[nItems];
                        for (int iItem = 0; iItem < nItems; iItem++)
                            itemEnables[iItem] = itemList[iItem].isEnabled();
                       }

                    // disable all menu items if configPanel is disabled
                    boolean enable = configPanel.evalPanelEnabled();
                    // Each press starts again from the recorded states, so items disabled on an
                    // earlier press come back. The record is indexed by position and matches only
                    // while the components stay as built; resetPopupMenu forces a rebuild and a
                    // new record.
                    Component[] itemList = popupMenu.getComponents();
                    int nItems = itemList == null ? 0 : itemList.length;
                    for (int iItem = 0; iItem < nItems; iItem++)
                       {
                         if (enable)
                            itemList[iItem].setEnabled(itemEnables[iItem]);
                         else itemList[iItem].setEnabled(false);
                       }

                    // Runs after the base enables are set so that derived panels can override
                    // them; the only-child rule after it still has the last word.
                    configPanel.updatePopupItems();                // for derived classes

                    // application-dependent item filtering here
                    if (onlyChildMenuItems != null && configPanel.getStemPanelCount() != 0)
                       for (JMenuItem item : onlyChildMenuItems)
                           item.setEnabled(false);

                    popupMenu.show(event.getComponent(), event.getX(), event.getY());
                  }
            });
          }

    public JPopupMenu getPopupMenu()
          {
            return popupMenu;
          }

    /**
     * The next mouse press rebuilds the menu through the panel and takes a new enable record.
     */
    public void resetPopupMenu()
           {
             popupMenu = null;
           }

    // message to parent panel: if true, this button might be presented at some point
    public boolean hasItems()
           {
             if (popupMenu == null)
                return false;

             return popupMenu.getComponentCount() != 0;
           }

    public int getItemCount()
           {
             if (popupMenu == null)
                return 0;

             return popupMenu.getComponentCount();
           }

    public Component addSeparator()
           {
             if (popupMenu == null)
                popupMenu = new JPopupMenu();

             return popupMenu.add(new JPopupMenu.Separator());
           }

    public void insertSeparator(int iItem)
           {
             // Separators go only between existing items. With 3 items, for example, positions 0
             // and 3 are ignored, while 1 and 2 insert one.
             if (iItem <= 0)
                return;
             if (getItemCount() == iItem)
                return;

             popupMenu.add(new JPopupMenu.Separator(), iItem);
           }

    public JMenuItem addItem(JMenuItem item)
           {
             if (popupMenu == null)
                popupMenu = new JPopupMenu();

             return popupMenu.add(item);
           }

    public JMenuItem addItemNew(WConfigPanel parentPanel, ConfigSchema.Element elementSchema)
           {
             JMenuItem item;

             // A typed element with no type list gets a single item. Otherwise it gets a submenu
             // with one entry per non-negative type code, each passing its type text on as the new
             // panel's style.
             if (elementSchema instanceof ConfigSchema.TypedElement)
                {int[] deviceTypes = ((ConfigSchema.TypedElement)elementSchema).getTypes();
                 if (deviceTypes == null)
                    {item = new JMenuItem("New " + elementSchema.getTitle());
                     item.addActionListener(new CreatePanelListener(parentPanel, elementSchema));
                    }
                 else {JMenu submenu = new JMenu("New " + elementSchema.getTitle());
                       item = submenu;

                       for (int icode = 0; icode < deviceTypes.length; icode++)
                           if (deviceTypes[icode] >= 0)
                              {String style = ParsecTools.getServiceTypeText(deviceTypes[icode]);
                               // For example, type code 10 gives the suffix "(serviceType 0x0A)"
                               // after the type text.
                               String title = String.format("%s (serviceType 0x%02X)", style, deviceTypes[icode]);
                               submenu.add(new JMenuItem(title)).addActionListener(new CreatePanelListener(parentPanel, elementSchema, style));
                              }
                      }
                }

             else if (elementSchema instanceof ConfigSchema.FilterDriver)
                {FilterSpec[] filterSpecs = ((ConfigSchema.FilterDriver)elementSchema).getFilterSpecs();
                 // A filter driver with no filter specs gets no menu entry: null is returned and
                 // nothing is added to the popup.
                 if (filterSpecs == null || filterSpecs.length == 0)
                    return null;

                 JMenu submenu = new JMenu("New " + elementSchema.getTitle());
                 item = submenu;

                 // One entry per filter spec, labelled by its style, which is also passed to the
                 // new panel.
                 for (int ispec = 0; ispec < filterSpecs.length; ispec++)
                     {String style = filterSpecs[ispec].getStyle();
                      submenu.add(new JMenuItem(style)).addActionListener(new CreatePanelListener(parentPanel, elementSchema, style));
                     }
                }

             else 
               {item = new JMenuItem("New " + elementSchema.getTitle());
                item.addActionListener(new CreatePanelListener(parentPanel, elementSchema));

                // Only this plain branch records only-child items, so typed and filter submenus
                // are never disabled by the stem-panel rule.
                if (elementSchema.isOnlyChild())
                   {if (onlyChildMenuItems == null)
                       onlyChildMenuItems = new ArrayList<JMenuItem>();
                    onlyChildMenuItems.add(item);
                   }
               }

             // Goes through addItem, so the popup is created if this is the first item.
             return addItem(item);
           }
    }
