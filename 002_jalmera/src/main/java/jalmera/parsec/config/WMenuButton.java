/*
 * Button that opens a popup menu of panel-creation and other items for one config panel. On the
 * first mouse press the panel fills the menu by calling back the add methods here. Whichever add
 * method runs first creates the menu, and resetPopupMenu drops it so the next press rebuilds it.
 * Before each showing, the panel refreshes its items, and items for only-child schemas are enabled
 * only while the panel has no branch or stem panels. CreatePanelListener builds a child panel from
 * a schema and can tag it with a style.
 */
package jalmera.parsec.config;

import jalmera.parsec.ParsecTools;

import java.awt.Component;
import java.awt.Frame;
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
import javax.swing.SwingUtilities;

public class WMenuButton extends JButton
{
	private WConfigPanel configPanel;
	private JPopupMenu popupMenu;
	/**
	 * Items from addItemNew whose schema allows only one child; null until the first such item is
	 * added.
	 */
	private ArrayList<JMenuItem> onlyChildMenuItems;
	
	/*===============================================================
	 * These are default inner classes implementing useful behaviour
	 */
	
	public static class CreatePanelListener implements ActionListener
	{
		private WConfigPanel parentPanel;
		private ConfigSchema.Element elementSchema;
		/**
		 * Value handed to the new panel as its "style" attribute; null skips that step.
		 */
		private String style;
		
		/*========================================================
		 * Context-free constructor requires WConfigPanel instance
		 * and an element schema (required for panel creation).
		 * In this case instantiation of appropriate panel depends
		 * only on the schema.
		 */
		public CreatePanelListener(
			WConfigPanel parentPanel,
			ConfigSchema.Element elementSchema,
			String style
		)
		{
			this.parentPanel = parentPanel;
			this.elementSchema = elementSchema;
			this.style = style;
		}
		
		public CreatePanelListener(
			WConfigPanel parentPanel,
			ConfigSchema.Element elementSchema
		)
		{
			this(parentPanel, elementSchema, null);
		}
		
		/*
		 * Creating the panel requires WConfigPanel to provide the
		 * right factory method. Therefore elementSchema needs to be
		 * supplied.
		 */
		@Override public void actionPerformed(ActionEvent avt)
		{
			try {
				WConfigPanel newPanel = WConfigPanel.createPanel(
					parentPanel.getSetupProvider(), elementSchema
				);
				// The style is applied before the panel is added. A panel may reject it
				// (WModulePanel throws on a mismatch with its schema's style); the exception then
				// lands in the catch and the panel is not added.
				if (style != null) {
					newPanel.putAttrib("style", style);
				}
				parentPanel.addChildPanel(newPanel);
			}
			catch (Throwable e) {
				// The dialog is parented to the nearest enclosing Frame of the parent panel.
				ParsecTools.showExceptionDialog(
					(Frame) SwingUtilities.getAncestorOfClass(Frame.class, parentPanel),
					"Panel creation error",
					e
				);
			}
		}
	}
	
	/*=============================================
	 * ---- Explicit instantiation ----
	 */
	
	public WMenuButton(WConfigPanel configPanel)
	{
		super();
			
		this.configPanel = configPanel;
		
		// The icon is static and loaded once for all buttons. While loading fails, each new button
		// retries and falls back to the text "M".
		if (menuIcon == null) {
			menuIcon = ParsecTools.getImageIcon("/icons/menu-button.png");
		}
		if (menuIcon != null) {
			setIcon(menuIcon);
		}
		else {
			setText("M");
		}
		setOpaque(false);
		setMargin(new Insets(0, 2, 0, 2));
		
		addMouseListener(new MouseAdapter() {
			
			public void mousePressed(MouseEvent eve) {
				if (popupMenu == null) {
					/*-----------------------------------------------------------
					 * Let the config panel populate the menu on first use.
					 */
					configPanel.buildPopupMenu(WMenuButton.this);
					// If building the menu added nothing, the press shows no menu.
					if (popupMenu == null) {
						return;
					}
				}
				configPanel.updatePopupItems();
				if (onlyChildMenuItems != null) {
					for (JMenuItem menuItem: onlyChildMenuItems) {
						// Only-child items are enabled just when both counts are zero or below; a
						// single stem panel disables them.
						menuItem.setEnabled(
							configPanel.getBranchPanelCount() <= 0
							&&
							configPanel.getStemPanelCount() <= 0
						);
					}
				}
				// The menu opens at the press point, relative to the pressed component.
				popupMenu.show(eve.getComponent(), eve.getX(), eve.getY());
			}
		});
	}
	
	/*=======================================
	 * ---- interrogation methods ----
	 */
	
	public JPopupMenu getPopupMenu()
	{
		return popupMenu;
	}
	
	public void resetPopupMenu()
	{
		popupMenu = null;
	}
	
	/**
	 * Separators count as components, so a menu holding only a separator still reports items.
	 */
	public boolean hasItems()
	{
		if (popupMenu == null) {
			return false;
		}
		return popupMenu.getComponentCount() != 0;
	}
	
	public int getItemCount()
	{
		return popupMenu == null ? 0 : popupMenu.getComponentCount();
	}
	
	public JMenuItem addItem(JMenuItem menuItem)
	{
		if (popupMenu == null) {
			popupMenu = new JPopupMenu();
		}
		return popupMenu.add(menuItem);
	}
	
	/*============================
	 * ---- standard item builders ----
	 */
	
	static ImageIcon menuIcon;
	
	public JMenuItem addItemNew(
		WConfigPanel configPanel,
		ConfigSchema.Element elementSchema
	)
	{
		JMenuItem aItem = new JMenuItem("New " + elementSchema.toString());
		aItem.addActionListener( new CreatePanelListener(configPanel, elementSchema) );
		// Remembered so that each press can re-enable or disable the item from the panel's current
		// child counts.
		if (elementSchema.isOnlyChild()) {
			if (onlyChildMenuItems == null) {
				onlyChildMenuItems = new ArrayList<JMenuItem>();;
			}
			onlyChildMenuItems.add(aItem);
		}
		if (popupMenu == null) {
			popupMenu = new JPopupMenu();
		}
		return popupMenu.add(aItem);
	}
	
	public JMenuItem addTypeMenuNew (
		WConfigPanel configPanel,
		ConfigSchema.Element elementSchema
	)
	{
		// Each code becomes one item in a submenu; its display name comes from
		// ParsecTools.getServiceTypeText.
		int[] types = new int[] {
			0x04, 0x05,
			0x08, 0x80,
			0x84
		};
		
		JMenu typeMenu = new JMenu("New " + elementSchema.toString());
		
		for (int i = 0; i < types.length; i++) {
			String name = ParsecTools.getServiceTypeText(types[i]);
			// For the code 0x84, the label is the type name followed by "(serviceType 0x84)".
			String srvType = String.format(
				"%s (serviceType 0x%02X)",
				name, types[i]
			);
			// The type name, not the code, becomes the style of the panel created.
			typeMenu.add(new JMenuItem(srvType)).addActionListener(
				new CreatePanelListener(configPanel, elementSchema, name)
			);
		}
		
		if (popupMenu == null) {
			popupMenu = new JPopupMenu();
		}
		return popupMenu.add(typeMenu);
	}
	
	public JMenuItem addFilterMenuNew (
		WConfigPanel configPanel,
		ConfigSchema.Element elementSchema
	)
	{
		// Returns null without creating the popup when the schema is not a filter driver or has no
		// filter specs.
		if (!(elementSchema instanceof ConfigSchema.FilterDriver)) {
			return null;
		}
		
		FilterSpec[] filterSpecs =
		((ConfigSchema.FilterDriver) elementSchema).getFilterSpecs();
		if (filterSpecs == null || filterSpecs.length == 0) {
			return null;
		}
		
		JMenu filterMenu = new JMenu("New " + elementSchema.toString());
		
		for (int i = 0; i < filterSpecs.length; i++) {
			String style = filterSpecs[i].getStyle();
			// Each filter spec's style is both the item text and the style given to the new panel.
			filterMenu.add(new JMenuItem(style)).addActionListener(
				new CreatePanelListener(configPanel, elementSchema, style)
			);
		}
		
		if (popupMenu == null) {
			popupMenu = new JPopupMenu();
		}
		return popupMenu.add(filterMenu);
	}
	
	@SuppressWarnings("serial")
	public Component addSeparator()
	{
		if (popupMenu == null) {
			popupMenu = new JPopupMenu();
		}
		return popupMenu.add(new JPopupMenu.Separator());
	}
}
