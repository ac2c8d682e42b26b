package jalmera.parsec.setup;

import java.awt.event.ActionEvent;
import java.lang.reflect.InvocationTargetException;

import javax.swing.AbstractAction;

@SuppressWarnings("serial")
class PanelCreateAction extends AbstractAction {

  private WSetupPanel parentPanel;
  private Class<?> panelClass;
  private Object param;

  final WSetupPanel.MenuButton menuButton;
  
  PanelCreateAction(WSetupPanel.MenuButton menuButton) {
    this.menuButton = menuButton;
  }
  
  /**
   * Returns this so the action can be created and configured in one expression.
   */
  public AbstractAction init(WSetupPanel parentPanel, Class<?> panelClass, Object param) {
    this.parentPanel = parentPanel;
    this.panelClass = panelClass;
    this.param = param;
    return this;
  }
  
  @Override
  public void actionPerformed(ActionEvent e) {
    try {
      // Uses a public (SetupProvider, Object) constructor. Any failure is reported on the error
      // stream; a result that is not a setup panel is ignored without notice.
      Object panelObject = panelClass.getConstructor(SetupProvider.class, Object.class).newInstance(parentPanel.getSetupProvider(), param);
      if (!(panelObject instanceof WSetupPanel))
        return;
      WSetupPanel newPanel = (WSetupPanel) panelObject;
      parentPanel.addChildPanel(newPanel);
    }
    catch (NoSuchMethodException | InvocationTargetException e1) {
      e1.printStackTrace();
      return;
    }
    catch (Exception e1) {
      e1.printStackTrace();
      return;
    }
  }
  
}
