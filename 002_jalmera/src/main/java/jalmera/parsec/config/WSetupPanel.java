package jalmera.parsec.config;

import jalmera.parsec.GenericParsecException;
import jalmera.parsec.InternalParsecException;
import jalmera.parsec.ParsecException;
import jalmera.parsec.ParsecTools;
import jalmera.parsec.routes.SetupArgIO;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.event.ActionEvent;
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

public class WSetupPanel extends JComponent {

	// -------------------------------------------------------------------------
	/**
	 * Держатель значения параметра.
	 */

	public static class SetupParam {

		SetupSchema.Param paramSchema;  // схема параметра
		Object currentValue; // текущее значение параметра

		public SetupParam(SetupSchema.Param paramSchema) {
			this.paramSchema = paramSchema;
			this.currentValue = paramSchema.getDefaultValue();
		}

		public String getName() {
			return this.paramSchema.getName();
		}

		public SetupSchema.Param getParamSchema() {
			return this.paramSchema;
		}
	}

	// -------------------------------------------------------------------------
	/**
	 * Кнопка меню
	 */

	class MenuButton extends JButton {

		private WSetupPanel setupPanel; // владелец меню
		private JPopupMenu popupMenu; // всплывающее меню
		private ArrayList<JMenuItem> onlyChildMenuItems; // элементы для единственной конфигурации

		/**
		 * Конструктор.
		 *
		 * @param setupPanel Владелец меню.
		 */

		MenuButton(WSetupPanel setupPanel) {

			this.setupPanel = setupPanel;

			// The icon is static and shared by all buttons. A missing or unreadable resource is
			// swallowed, the button shows "M" instead, and the next button tries loading again.
			if (menuIcon == null) {
				try (InputStream resourcePath = getClass().getResourceAsStream("/icons/menu-button.png")) {
					menuIcon = new ImageIcon(ImageIO.read(resourcePath));
				} catch (Throwable ignored) {}
			}

			if (menuIcon != null) setIcon(menuIcon);
			else setText("M");

			setOpaque(false);
			setMargin(new Insets(0, 2, 0, 2));

			addMouseListener(new MouseAdapter() {

				@Override
				public void mousePressed(MouseEvent event) {

					// The menu is built once, on the first press, so its parameter lines show the
					// values as they were then. Only the move items and the only-child items are
					// refreshed on every press.
					if (popupMenu == null) {

						// строим меню

						MenuButton menuButton = MenuButton.this;
						menuButton.setupPanel.buildPopupMenu(menuButton);

						// если меню не построено (по какой-либо причине), не показываем
						if (popupMenu == null) return;
					}

					// cкорректируем кнопки Move Up/Down, добавить/удалить
					setupPanel.updatePopupItems();

					if (onlyChildMenuItems != null) {
						for (JMenuItem menuItem : onlyChildMenuItems) {
							// Items for only-child elements are enabled just while this panel has
							// no children, so the menu can add at most one such child.
							menuItem.setEnabled(setupPanel.getChildPanelCount() <= 0);
						}
					}

					popupMenu.show(event.getComponent(), event.getX(), event.getY());
				}

			});
		}

		boolean hasItems() {
			if (popupMenu == null) return false;
			return (popupMenu.getComponentCount() != 0);
		}

		int getItemCount() {
			if (popupMenu == null) return 0;
			return popupMenu.getComponentCount();
		}

		JMenuItem addItem(JMenuItem menuItem) {

			if (popupMenu == null) {
				popupMenu = new JPopupMenu();
			}
			return popupMenu.add(menuItem);
		}

		JMenuItem addCreateItem(String panelName, WSetupPanel setupPanel, SetupSchema.Element element) {

			JMenuItem menuItem;

			if (element.isServiceType()) {

				// специальный случай - сервис
				// показываем в меню его типы

				JMenu menu = new JMenu(panelName);

				menu.add(new JMenuItem("DMX512 (serviceType 0x05)"));
				menu.add(new JMenuItem("lapro (serviceType 0x80)"));
				menu.add(new JMenuItem("audio (serviceType 0x84)"));

				// todo
				// установить обработчики

				menuItem = menu;
			} else {

				menuItem = new JMenuItem(panelName);

				menuItem.addActionListener(new AbstractAction() {
					private WSetupPanel parentPanel;
					private SetupSchema.Element elementSchema;

					public AbstractAction init(WSetupPanel parentPanel, SetupSchema.Element elementSchema) {
						this.parentPanel = parentPanel;
						this.elementSchema = elementSchema;
						return this;
					}

					@Override
					public void actionPerformed(ActionEvent ae) {
						try {
							WSetupPanel childPanel = WSetupPanel.createPanel(parentPanel.getSetupProvider(), elementSchema);
							// если панель создалась, добавляем её в дерево
							parentPanel.addChildPanel(childPanel);
						} catch (Throwable t) {
							// The dialog is owned by the nearest Frame ancestor, which is null
							// when there is none.
							ParsecTools.showExceptionDialog(
									(Frame)SwingUtilities.getAncestorOfClass(Frame.class, parentPanel),
									"Panel creation error",
									t
							);
						}
					}
				}.init(setupPanel, element));
			}

			// если пункт односервиенный, добавляем его в список
			if (element.isOnlyChild()) {
				if (onlyChildMenuItems == null) onlyChildMenuItems = new ArrayList<JMenuItem>();
				onlyChildMenuItems.add(menuItem);
			}

			if (popupMenu == null) {
				popupMenu = new JPopupMenu();
			}

			return popupMenu.add(menuItem);
		}

		void addSeparator() {
			if (popupMenu == null) {
				popupMenu = new JPopupMenu();
			}
			popupMenu.addSeparator();
		}
	}

	// -----------------------------------------------------------------------------------------------------------------
	// Определение класса WSetupPanel - XML-контрола, создаваемого и конфигурируемого с помощью схемы SetupSchema.Element

	private SetupProvider setupProvider; // провайдер опций
	private SetupSchema.Element elementSchema; // тип схемы

	private Map<String, String> attribMap; // дополнительные аттрибуты
	private Map<String, SetupParam> setupMap; // опции, указанные в тедущем блоке конфигурации

	private JLabel paramLabel; // видимая метка контрола, показывающая текущие опции, варьируется
	private MenuButton menuButton; // кнопка меню, вызов действий

	private JMenuItem discardItem;
	private JMenuItem moveUpItem;
	private JMenuItem moveDnItem;

	private JComponent childContainer;

	// -------------------------------------------------------------------------
	/**
	 * Обновляет текст метки параметров.
	 */

	private void updateParamLabel() {
		if (paramLabel == null || setupMap == null) return;

		StringBuilder sb = new StringBuilder();

		for (Map.Entry<String, SetupParam> entry : setupMap.entrySet()) {

			// пропускаем те, которые не имеют значения в "параметровой" надписи
			SetupParam setupParam = entry.getValue();
			if (!setupParam.getParamSchema().isOutline()) continue;

			// если второй и более, go
			if (sb.length() != 0) sb.append("  ");
			sb.append(setupParam.getName());
			sb.append(":");
			sb.append(setupParam.currentValue);
		}

		paramLabel.setText(sb.toString());
	}

	// -------------------------------------------------------------------------
	/**
	 * Помещает дочерний контейнер в контрол.
	 */

	private void createChildContainer() {

		childContainer = Box.createVerticalBox();
		// todo parent's color
		childContainer.setOpaque(true);
		// The box ends up after the control panel, so it is laid out below it and indented by
		// childIndent.
		add(childContainer);
	}

	protected int childIndent = 0;
	static ImageIcon menuIcon; // общая иконка кнопки меню

	protected void dumpAttribMap() {
		StringBuilder sb = new StringBuilder();
		if (attribMap != null) {
			// attribMap is a HashMap, so the attribute order in this output is unspecified.
			for (Map.Entry<String, String> item : attribMap.entrySet()) {
				if (sb.length() != 0) sb.append(" ");
				sb.append(item.getKey());
				sb.append("='");
				sb.append(item.getValue());
				sb.append("'");
			}
		}
		System.out.println(sb.toString());
	}

	// -------------------------------------------------------------------------
	/**
	 * Создаёт/возвращает метку, показывающую текущие параметры.
	 */

	protected JLabel getParameterLabel() {

		if (paramLabel == null) {
			paramLabel = createParameterLabel();
			paramLabel.setOpaque(false);
			updateParamLabel();
		}

		return paramLabel;
	}

	protected MenuButton getMenuButton() {

		if (menuButton == null) {
			menuButton = new MenuButton(this);
		}

		return menuButton;
	}

	protected void addPopupItemsNew(MenuButton menuButton) {

		SetupSchema.Element[] elements = elementSchema.getChildSchemas();
		if (elements == null) return;

		for (SetupSchema.Element element : elements) {
			if (element == null)
				menuButton.addSeparator();
			else if (!element.isConcealed() && !element.isDesignated())
				menuButton.addCreateItem("New " + element.toString(), this, element);
		}
	}

	protected void buildPopupMenu(MenuButton menuButton) {

		// добавляем пункты для создания дочерней панели

		addPopupItemsNew(menuButton);

		// Designated elements get no Discard item.
		if (!elementSchema.isDesignated()) {

			// A separator is added only when items already exist, so the menu never starts with
			// one.
			if (menuButton.hasItems()) menuButton.addSeparator();

			discardItem = menuButton.addItem(new JMenuItem("Discard"));

			discardItem.addActionListener(new java.awt.event.ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					discard();
				}
			});
		}

		// move up/down

		if (menuButton.hasItems()) menuButton.addSeparator();

		// Move Up relies on updatePopupItems having disabled it at index 0. Container.add with
		// index -1 appends, so the panel would jump to the end.
		moveUpItem = menuButton.addItem(new JMenuItem("Move Up"));

		moveUpItem.addActionListener(new java.awt.event.ActionListener() {
			@SuppressWarnings("all") public void actionPerformed(ActionEvent e) {
				WSetupPanel thisPanel = WSetupPanel.this;
				Container parent = thisPanel.getParent();
				int index = parent.getComponentZOrder(thisPanel);
				parent.remove(index);
				parent.add(thisPanel, index - 1);
				parent.revalidate();
			}
		});

		// Move Down relies on being disabled for the last panel. After the removal, index + 1
		// would exceed the component count and add throws IllegalArgumentException.
		moveDnItem = menuButton.addItem(new JMenuItem("Move Down"));

		moveDnItem.addActionListener(new java.awt.event.ActionListener() {
			@SuppressWarnings("all") public void actionPerformed(ActionEvent e) {
				WSetupPanel thisPanel = WSetupPanel.this;
				Container parent = thisPanel.getParent();
				int index = parent.getComponentZOrder(thisPanel);
				parent.remove(index);
				// After the removal the list is one shorter, so index + 1 places the panel right
				// after the sibling that followed it.
				parent.add(thisPanel, index + 1);
				parent.revalidate();
			}
		});

		// опции

		if (setupMap == null) return;

		boolean firstParamFlag = true;

		for (Map.Entry<String, SetupParam> setupParamEntry : setupMap.entrySet()) {

			SetupParam setupParam = setupParamEntry.getValue();

			// если параметр скрытый, то пропускаем

			if (setupParam.getParamSchema().isConcealed()) continue;

			// если это первый параметр в меню, добавляем разделители

			if (firstParamFlag) {
				menuButton.addSeparator();
				menuButton.addSeparator();
				firstParamFlag = false;
			}

			StringBuilder itemString = new StringBuilder();
			itemString.append(setupParam.getName());
			itemString.append(":");
			itemString.append(setupParam.currentValue);

			// если значение совпадает с дефолтным, дописываем пометку

			Object defaultValue = setupParam.getParamSchema().getDefaultValue();

			// The comparison is by identity. Only a value that is still the default object
			// assigned in the SetupParam constructor is marked; an equal value set later through
			// putSetupValue is not.
			if (defaultValue != null && defaultValue == setupParam.currentValue)
				itemString.append(" (default)");

			// создаем элемент, отключаем потом раз параметр немутабельный

			JMenuItem menuItem = menuButton.addItem(new JMenuItem(itemString.toString()));
			// Immutable parameters are listed but disabled.
			menuItem.setEnabled(setupParam.getParamSchema().isMutable());
		}
	}

	protected void updatePopupItems() {

		Container parent = getParent();
		// getComponentZOrder gives -1 when this panel is not a child of parent, and both items are
		// then disabled. getParent must not be null here.
		int index = parent.getComponentZOrder(this);

		if (moveUpItem != null) moveUpItem.setEnabled(index > 0);
		if (moveDnItem != null) moveDnItem.setEnabled(index >= 0 && index < parent.getComponentCount() - 1);
	}

	protected void setControlPanel(JPanel controlPanel) {
		// Index 0 makes this the padded header row in doLayout and getPreferredSize.
		this.add(controlPanel, 0);
		revalidate();
	}

	// -------------------------------------------------------------------------
	/**
	 * Удаляет панель из ближайшей родительской панели.
	 */

	protected void discard() {

		// The direct parent is the childContainer box, so the walk climbs to the nearest
		// WSetupPanel. With none above, nothing is removed.
		Container scope = getParent();

		for (; scope != null; scope = scope.getParent()) {
			if (scope instanceof WSetupPanel) {
				((WSetupPanel)scope).removeChildPanel(this);
				scope.revalidate();
				return;
			}
		}
	}

	// -------------------------------------------------------------------------
	/**
	 * Вызывается, когда вносились изменения в структуру детей.
	 */

	protected void childContainerChanged() {
	}

	/**
	 * Конструктор.
	 *
	 * @param setupProvider Владелец опций.
	 * @param elementSchema Конфигурационный блок.
	 */

	public WSetupPanel(SetupProvider setupProvider, SetupSchema.Element elementSchema) {

		super();

		if (setupProvider == null) {
			throw new IllegalArgumentException("Invalid setup provider parameter");
		}
		this.setupProvider = setupProvider;

		if (elementSchema == null) {
			throw new IllegalArgumentException("Invalid schema item parameter");
		}
		this.elementSchema = elementSchema;

		SetupSchema.Param[] paramArray = elementSchema.getParams();

		if (paramArray != null) {
			for (SetupSchema.Param param : paramArray) {
				// The LinkedHashMap keeps the schema's parameter order for the label, the menu and
				// the setup attribute. The map stays null when the schema has no parameters. A
				// repeated name replaces the earlier holder but keeps its first position.
				if (setupMap == null) setupMap = new LinkedHashMap<String, SetupParam>();
				setupMap.put(param.getName(), new SetupParam(param));
			}
		}
	}

	// -------------------------------------------------------------------------
	// XML-аттрибуты
	// Параметры

	/**
	 * Возвращает владельца опций.
	 *
	 * @return Владелец опций.
	 */

	public SetupProvider getSetupProvider() {
		return setupProvider;
	}

	/**
	 * Возвращает элемент схемы.
	 *
	 * @return Элемент схемы.
	 */

	public SetupSchema.Element getElementSchema() {
		return elementSchema;
	}

	/**
	 * Устанавливает опцию по имени.
	 *
	 * @param name  Имя опции.
	 * @param value Значение опции.
	 */

	public void putSetupValue(String name, Object value) {

		SetupParam setupParam = null;

		if (setupMap != null) setupParam = setupMap.get(name);
		if (setupParam == null) throw new IllegalArgumentException("Invalid setup parameter name: " + name);

		setupParam.currentValue = value;
		if (setupParam.getParamSchema().isOutline()) updateParamLabel();
	}

	/**
	 * Возвращает значение опции по имени.
	 *
	 * @param name Имя опции.
	 * @return Значение опции.
	 */

	public Object getSetupValue(String name) {

		SetupParam setupParam = null;

		if (setupMap != null) setupParam = setupMap.get(name);
		if (setupParam == null) throw new IllegalArgumentException("Invalid setup parameter name: " + name);

		return setupParam.currentValue;
	}

	/**
	 * Устанавливает аттрибут по имени.
	 *
	 * @param name  Имя аттрибута.
	 * @param value Значение аттрибута.
	 * @throws ParsecException При ошибке анализа строки setup.
	 */

	public void putAttrib(String name, String value) throws ParsecException {

		if (name.equals("setup")) {
			// каждая опция из аттрибута setup передаётся в putSetupValue()
			SetupArgIO.readArg(value, new SetupArgIO() {
				@Override
				public void processParam(String paramName, String paramValue) {
					// Values from the setup attribute arrive as strings. An unknown name throws
					// IllegalArgumentException from putSetupValue inside the callback.
					WSetupPanel.this.putSetupValue(paramName, paramValue);
				}
			});
		} else {
			if (attribMap == null) attribMap = new HashMap<String, String>();
			attribMap.put(name, value);
		}
	}

	/**
	 * Возвращает значение аттрибута по имени.
	 *
	 * @param name Имя аттрибута.
	 * @return Значение аттрибута, или null если оно не установлено.
	 */

	public String getAttrib(String name) {

		if (name.equals("setup")) {

			// Returns null when there are no parameters, and an empty string when all of them hold
			// their default.
			if (setupMap == null || setupMap.size() == 0) return null;

			StringBuilder sb = new StringBuilder();

			for (Map.Entry<String, SetupParam> entry : setupMap.entrySet()) {
				// проверяем, не совпадает ли с дефолтным
				SetupParam setupParam = entry.getValue();
				Object defaultValue = setupParam.getParamSchema().getDefaultValue();
				// Same identity rule: only the untouched default object is skipped, while any
				// other value, even an equal one, is written out.
				if (defaultValue != null && defaultValue == setupParam.currentValue) continue;
				SetupArgIO.writeParam(sb, setupParam.getName(), setupParam.currentValue);
			}

			return sb.toString();
		} else {
			if (attribMap == null) return null;
			return attribMap.get(name);
		}
	}

	// -------------------------------------------------------------------------
	// Дети

	/**
	 * Возвращает количество дочерних панелей.
	 *
	 * @return Количество дочерних панелей.
	 */

	public int getChildPanelCount() {

		if (childContainer == null) return 0;
		else return childContainer.getComponentCount();
	}

	/**
	 * Возвращает список дочерних панелей.
	 *
	 * @return Массив дочерних панелей.
	 */

	public java.awt.Component[] getChildPanels() {

		// Returns null, not an empty array, until the first child is added.
		if (childContainer == null) return null;
		else return childContainer.getComponents();
	}

	/**
	 * Добавляет дочернюю панель в контрол.
	 *
	 * @param childPanel Дочерняя панель.
	 */

	public void addChildPanel(WSetupPanel childPanel) {

		if (childPanel == null) return;
		if (childContainer == null) createChildContainer();

		childContainer.add(childPanel);

		childContainerChanged();

		childContainer.revalidate();
	}

	/**
	 * Удаляет дочернюю панель из контрола.
	 *
	 * @param childPanel Дочерняя панель.
	 */

	public void removeChildPanel(WSetupPanel childPanel) {

		if (childPanel == null) return;
		if (childContainer == null) return;

		childContainer.remove(childPanel);

		childContainerChanged();

		childContainer.revalidate();
	}

	@Override
	public Dimension getMinimumSize() {
		// Minimum equals preferred, so an enclosing layout never squeezes the panel below the size
		// its rows need.
		return getPreferredSize();
	}

	@Override
	public Dimension getPreferredSize() {

		int w = 0, h = 0;

		int count = getComponentCount();

		for (int i = 0; i < count; i++) {

			java.awt.Component child = getComponent(i);

			if (!child.isVisible()) continue;

			int l = 0, t = 0, r = 0, b = 0;

			// Padding must match doLayout. The component at index 0 (the control panel from
			// setControlPanel) gets 4 px on every side, and every later one gets only childIndent
			// on the left. The test is on the index, so if component 0 is hidden the next one gets
			// no padding.
			if (i == 0) l = t = r = b = 4;
			else l = childIndent;

			Dimension childSize = child.getPreferredSize();

			int ww = l + childSize.width + r;
			int hh = t + childSize.height + b;

			if (ww > w) w = ww;
			// Width is the widest padded child and height is the sum. Example: a 100x20 control
			// panel and an 80x30 child with childIndent 10 give 108x58 before insets.
			h += hh;
		}

		Insets margin = getInsets();

		if (margin != null) {
			w += margin.left + margin.right;
			h += margin.top + margin.bottom;
		}

		return new Dimension(w, h);
	}

	// -------------------------------------------------------------------------
	/**
	 * Задаёт действия, производимые при отводке дочерних компонентов.
	 */

	public void doLayout() {

		Insets margin = getInsets();

		final int x0 = margin == null ? 0 : margin.left;
		int y = margin == null ? 0 : margin.top;
		int w = getSize().width;

		if (margin != null) w += -(margin.left + margin.right);

		int count = getComponentCount();

		for (int i = 0; i < count; i++) {

			java.awt.Component child = getComponent(i);

			if (!child.isVisible()) continue;

			int l = 0, t = 0, r = 0, b = 0;

			if (i == 0) l = t = r = b = 4;
			else l = childIndent;

			Dimension childSize = child.getPreferredSize();
			// Each child is stretched to the full inner width minus its padding but keeps its
			// preferred height, so the total height agrees with getPreferredSize.
			child.setBounds(x0 + l, y + t, w - (l + r), childSize.height);
			y += t + childSize.height + b;
		}

		// установка цвета

		// циклически проходим по родителям и подсчитываем их количество

		if (childContainer != null) {

			int coloracc = 0; // 0 если самый верхний

			// получаем цвет собственного фона

			Color refColor = getBackground();

			// The walk goes on to the outermost WSetupPanel. refColor ends as the root panel's
			// background and coloracc as the nesting depth, so every level shades from the one
			// root colour, not from its direct parent.
			for (Container scope = getParent(); scope != null; scope = scope.getParent()) {
				if (scope instanceof WSetupPanel) {
					coloracc++;
					refColor = scope.getBackground();
				}
			}

			// если, наконец, оттуда получили хоть какой-то цвет фона...

			if (refColor != null) {

				// Depth 0 (the root) lightens its own background with factor 0.95. Depth 1 reuses
				// the root colour unchanged, and deeper levels darken by 0.96 per extra level.
				if (coloracc == 0) {
					childContainer.setBackground(brighter(refColor, 0.95));
				} else if (coloracc == 1) { // 1
					childContainer.setBackground(refColor);
				} else if (coloracc > 1) { // > 1
					// нужно темнить
					childContainer.setBackground(darker(refColor, Math.pow(0.96, coloracc - 1)));
				}
			}
		}
	}

	// -------------------------------------------------------------------------
	/**
	 * Возвращает новую метку параметров контрола.
	 *
	 * @return Метка параметров контрола.
	 */

	static JLabel createParameterLabel() {
		JLabel label = new JLabel();
		label.setOpaque(false);
		Font font = label.getFont();
		// One point smaller than the default label font.
		label.setFont(new Font("SansSerif", Font.PLAIN, font.getSize() - 1));
		label.setForeground(new Color(48, 96, 80));
		return label;
	}

	/**
	 * Возвращает новую метку типа сервиса.
	 *
	 * @return Метка типа сервиса.
	 */

	public static JLabel createServiceTypeLabel() {
		JLabel label = new JLabel();
		label.setOpaque(false);
		Font font = label.getFont();
		label.setFont(new Font("SansSerif", Font.ITALIC, font.getSize() - 1));
		label.setForeground(new Color(128, 128, 192));
		return label;
	}

	/**
	 * Creates a brighter version based on this colour.
	 *
	 * @param baseColor Color to brighten
	 * @param factor The amount to brighten this colour, in range 0.0 to 1.0
	 * @return A new brighter colour
	 */

	public static Color brighter(Color baseColor, double factor) {

		int r = baseColor.getRed();
		int g = baseColor.getGreen();
		int b = baseColor.getBlue();
		int a = baseColor.getAlpha();

		// With factor 0.95, 1.0 - 0.95 is slightly above 0.05 as a double, so i truncates to 19
		// rather than 20. The value i must stay at or below 255, because black returns (i, i, i);
		// a factor above roughly 0.996 makes that Color constructor throw.
		int i = (int)(1.0 / (1.0 - factor));

		if (r == 0 && g == 0 && b == 0) {
			return new Color(i, i, i, a);
		}

		// Nonzero channels below i are lifted to i first so that dividing still makes a visible
		// change. A zero channel stays zero unless all three are zero. Example at 0.95: (10, 0,
		// 200) becomes (19, 0, 200), then (20, 0, 210).
		if (r > 0 && r < i) r = i;
		if (g > 0 && g < i) g = i;
		if (b > 0 && b < i) b = i;

		return new Color(
				Math.min((int)(r / factor), 255),
				Math.min((int)(g / factor), 255),
				Math.min((int)(b / factor), 255),
				a
		);
	}

	public static Color darker(Color baseColor, double factor) {

		int r = baseColor.getRed();
		int g = baseColor.getGreen();
		int b = baseColor.getBlue();
		int a = baseColor.getAlpha();

		// The factor is expected in 0..1. doLayout passes 0.96^(depth-1), so a channel of 200
		// becomes 192 at depth 2 and 184 at depth 3.
		return new Color(
				Math.max((int)(r * factor), 0),
				Math.max((int)(g * factor), 0),
				Math.max((int)(b * factor), 0),
				a
		);
	}

	// -------------------------------------------------------------------------
	/**
	 * Создаёт новую панель для элемента дерева конфига.
	 *
	 * @param setupProvider Провайдер опции.
	 * @param elementSchema Тип схемы.
	 * @return Новая панель.
	 * @throws ParsecException При ошибке создания.
	 */

	public static WSetupPanel createPanel(SetupProvider setupProvider, SetupSchema.Element elementSchema)
			throws ParsecException {

		try {
			// getConstructor only finds a public constructor taking exactly (SetupProvider,
			// SetupSchema.Element). An instance that is not a WSetupPanel yields null, which
			// addChildPanel ignores.
			Object object = elementSchema.getPanelClass().getConstructor(
					new Class[]{SetupProvider.class, SetupSchema.Element.class}
			).newInstance(setupProvider, elementSchema);

			if (object instanceof WSetupPanel) return (WSetupPanel)object;
			else return null;
		} catch (NoSuchMethodException e) {
			throw new InternalParsecException("No suitable constructor");
		} catch (InvocationTargetException e) {
			Throwable targetCause = e.getCause();
			if (targetCause == null)
				throw new ParsecException("InvocationTargetException without cause");
			ParsecException pe;
			// GenericParsecException is tested before ParsecException because it is a subtype. The
			// rebuilt exception keeps the message, hints and details, plus the original as cause.
			if (targetCause instanceof GenericParsecException) {
				pe = new GenericParsecException(targetCause.getMessage());
				pe.setHints(((ParsecException)targetCause).getHints());
				pe.setDetails(((ParsecException)targetCause).getDetails());
			} else if (targetCause instanceof ParsecException) {
				pe = new ParsecException(targetCause.getMessage());
				pe.setHints(((ParsecException)targetCause).getHints());
				pe.setDetails(((ParsecException)targetCause).getDetails());
			} else {
				pe = new ParsecException(targetCause.getMessage());
			}
			pe.initCause(e.getCause());
			throw pe;
		} catch (Throwable e) {
			ParsecException pe = new InternalParsecException("Instantiation exception");
			pe.initCause(e);
			throw pe;
		}
	}
}
