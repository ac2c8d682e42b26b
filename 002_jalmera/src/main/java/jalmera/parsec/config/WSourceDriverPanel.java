package jalmera.parsec.config;

import jalmera.parsec.ParsecException;
import jalmera.parsec.ParsecTools;
import jalmera.parsec.RefinedFileFilter;
import jalmera.parsec.WFileChooser;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenuItem;

/**
 * This panel represents a data source driver node.
 */
public class WSourceDriverPanel extends WDriverPanel {

  private int modFlags;
  public static final int MODFLAG_IDNSERVER = 1 << 4;
  public static final int MODFLAG_READER = 1 << 5;


  private void newIDNPullServer() throws ParsecException {
  }


  final void newFileReader()
  throws ParsecException {
    WFileChooser fc = new WFileChooser(".");
    fc.setDialogType(WFileChooser.OPEN_DIALOG);
    fc.setAcceptAllFileFilterUsed(false);
    fc.addChoosableFileFilter(new RefinedFileFilter("IDN-File Format", ".idn"));
    fc.addChoosableFileFilter(new RefinedFileFilter("Waveform File Format", ".wav"));
    if (fc.showOpenDialog(this) != WFileChooser.APPROVE_OPTION)
      return;
    // Matched case-insensitively, so ".IDN" is accepted too; cancel returns without error.
    String filename = fc.getSelectedFile().getName().toLowerCase();
    if (filename.endsWith(".idn") || filename.endsWith(".wav"))
      return;
    // In the menu handler this is caught and shown in an error dialog.
    throw new ParsecException("Invalid file extension");
  }


  //******* Configuration *******

  protected void addPopupItemsNew(UMenuButton owner) {
    super.addPopupItemsNew(owner);
    // A null schema element leaves modFlags 0, so no reader item is offered.
    if ((modFlags & MODFLAG_READER) != 0) {
      JMenuItem item = new JMenuItem("New File Reader");
      owner.addItem(item).addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent event) {
          try {
            newFileReader();
          }
          catch (Throwable x) {
            ParsecTools.showExceptionDialog(WSourceDriverPanel.this, "File open error", x);
          }
        }
      });
    }
  }


  //******* Life Cycle *******

  public WSourceDriverPanel(SetupProvider sprov, ConfigSchema.Element elem) {
    super(sprov, elem);
    // Read before any flag test; a null element leaves every flag clear.
    if (elem != null)
      modFlags = elem.getModFlags();
  }

}
