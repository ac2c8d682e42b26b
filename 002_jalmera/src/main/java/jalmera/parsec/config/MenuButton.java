/*
 * Gives a config panel a small button that opens a popup menu of actions on it. The popup is
 * created lazily by whichever of addItem, addCreateItem or addSeparator runs first; the first
 * mouse press asks the panel to fill it through those methods. Every press then refreshes item
 * states from the panel and shows the popup at the press point. Items recorded as only-child stay
 * enabled only while the panel has no child panels.
 */
package jalmera.parsec.config;

// Left out of the build (see README): WConfigPanel's unused nested menu button, moved here
// unchanged from WConfigPanel.java. It needs members that WConfigPanel no longer has; UMenuButton
// does its job.

import jalmera.parsec.ParsecTools;

import java.awt.Frame;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.InputStream;
import java.util.ArrayList;

import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

    class MenuButton extends JButton {
        private WConfigPanel configPanel;
        private JPopupMenu popupMenu;
        private ArrayList<JMenuItem> onlyChildMenuItems;

        MenuButton(WConfigPanel configPanel) {
            this.configPanel=configPanel;
            // menuIcon is read only while it is null, so a loaded icon is reused; any failure,
            // including an absent resource (ImageIO.read rejects a null stream), is swallowed and
            // the button shows the text "M" instead.
            if (menuIcon==null) {
                try (InputStream is=getClass().getResourceAsStream("/icons/menu-button.png")) {
                    menuIcon=new ImageIcon(ImageIO.read(is));
                }
                catch (Throwable t) { }
            }
            if (menuIcon!=null) setIcon(menuIcon);
            else setText("M");
            setOpaque(false);
            setMargin(new Insets(0,2,0,2));
            addMouseListener(new MouseAdapter() {

                public void mousePressed(MouseEvent e) {
                    // Build popup menu, if necessary
                    if (popupMenu==null) {
                        // buildPopupMenu is expected to add entries through this button's methods;
                        // if it added none, popupMenu is still null and the press shows nothing.
                        configPanel.buildPopupMenu(MenuButton.this);
                        if (popupMenu==null) return;
                    }
                    // Update ENABLED state according to popup menu children
                    // operation context and parent panel state
                    configPanel.updatePopupItems();
                    // Update ENABLED state for "only-child" popup menu items
                    if (onlyChildMenuItems!=null) {
                        for (JMenuItem item:onlyChildMenuItems) {
                            // Example: with 0 child panels these items are enabled; once one child
                            // exists they are disabled, so an only-child element can't be added
                            // twice from this menu.
                            item.setEnabled(configPanel.getChildPanelCount()<=0);
                        }
                    }
                    // Display popup menu
                    popupMenu.show(e.getComponent(),e.getX(),e.getY());
                }
            });
        }

        boolean hasItems() {
            if (popupMenu==null) return false;
            // A popup created by addSeparator alone still counts as having items, since a
            // separator is a component.
            return (popupMenu.getComponentCount()==0)?false:true;
        }

        int getItemCount() {
            if (popupMenu==null) return 0;
            return popupMenu.getComponentCount();
        }

        JMenuItem addItem(JMenuItem item) {
            if (popupMenu==null) popupMenu=new JPopupMenu();
            return popupMenu.add(item);
        }

        JMenuItem addCreateItem(String name, WConfigPanel panel, ConfigSchema.Element elementSchema) {
            JMenuItem item;
            // A service-type element becomes a submenu with one entry per service type, and the
            // submenu itself is what gets recorded and returned.
            if (elementSchema.isServiceType()) {
                JMenu menu=new JMenu(name);
                item=menu;
                menu.add(new JMenuItem("DMX512 (serviceType 0x05)"));
                menu.add(new JMenuItem("lapro (serviceType 0x80)"));
                menu.add(new JMenuItem("audio (serviceType 0x84)"));
            }
            else {
                item=new JMenuItem(name);
                item.addActionListener(new AbstractAction() {
                    private WConfigPanel parentPanel;
                    private ConfigSchema.Element elementSchema;

                    // An anonymous class has no constructor, so init stores the panel and schema
                    // and returns this to chain into addActionListener.
                    public AbstractAction init(WConfigPanel parentPanel, ConfigSchema.Element elementSchema) {
                        this.parentPanel=parentPanel;
                        this.elementSchema=elementSchema;
                        return this;
                    }

                    public void actionPerformed(ActionEvent e) {
                        WConfigPanel configPanel;
                        // A failure to create or attach the panel is shown in a dialog owned by
                        // the frame holding the parent panel, so the menu action never throws.
                        try {
                            configPanel=createPanel(parentPanel.getSetupProvider(),elementSchema);
                            parentPanel.addChildPanel(configPanel);
                        }
                        catch (Throwable t) {
                            ParsecTools.showExceptionDialog((Frame)SwingUtilities.getAncestorOfClass(Frame.class,parentPanel),"Panel creation error",t);
                        }
                    }
                }.init(panel,elementSchema));
            }
            if (elementSchema.isOnlyChild()) {
                if (onlyChildMenuItems==null) onlyChildMenuItems=new ArrayList<JMenuItem>();
                onlyChildMenuItems.add(item);
            }
            if (popupMenu==null) popupMenu=new JPopupMenu();
            return popupMenu.add(item);
        }

        void addSeparator() {
            if (popupMenu==null) popupMenu=new JPopupMenu();
            popupMenu.addSeparator();
        }
    }
