/*
 * Setup panel for driver elements. The constructor maps the Driver's ID string to one of four
 * bits, then installs a one-row control panel with the title, a stretching filler and the menu
 * button. addPopupItemsNew extends the superclass's menu with at most one item, chosen by that
 * bit, for scanning, a new writer, a pull server or a file reader. The item actions route any
 * Throwable to an exception dialog owned by the enclosing Frame.
 */
package jalmera.parsec.setup;

import jalmera.parsec.ParsecException;
import jalmera.parsec.ParsecTools;
import jalmera.parsec.RefinedFileFilter;
import jalmera.parsec.WFileChooser;

import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class WDriverPanel extends WSetupPanel
{
  /**
   * Assigned only after super(...) returns, so it is 0 while the superclass constructor runs. It
   * stays 0 for drivers other than the four matched IDs.
   */
  private int modFlags;

  private static final int MODFLAG_IDNCLIENT = 0x1;
  private static final int MODFLAG_WRITER    = 0x2;

  private static final int MODFLAG_IDNSERVER = 0x10;
  private static final int MODFLAG_READER    = 0x20;

  /**
   * Opens a save dialog in the working directory that offers only the .idn filter, and returns
   * quietly on cancel.
   */
  private void newIDNFileWriter() throws ParsecException
  {
    WFileChooser fileChooser = new WFileChooser(".");
    fileChooser.setDialogType(WFileChooser.SAVE_DIALOG);
    fileChooser.setAcceptAllFileFilterUsed(false);
    fileChooser.addChoosableFileFilter(
      new RefinedFileFilter("IDN-File Format", ".idn"));

    if(fileChooser.showSaveDialog(this) != WFileChooser.APPROVE_OPTION)
      return;

    fileChooser.getSelectedFile();
  }

  private void newIDNPullServer() throws ParsecException
  {
  }

  /**
   * Open dialog offering only .idn and .wav filters. The check lowercases the file name, so
   * "Show.WAV" passes as .wav. A typed name with any other extension throws ParsecException, which
   * the menu action reports as a file open error.
   */
  private void newFileReader() throws ParsecException
  {
    WFileChooser fileChooser = new WFileChooser(".");
    fileChooser.setDialogType(WFileChooser.OPEN_DIALOG);
    fileChooser.setAcceptAllFileFilterUsed(false);
    fileChooser.addChoosableFileFilter(
      new RefinedFileFilter("IDN-File Format", ".idn"));
    fileChooser.addChoosableFileFilter(
      new RefinedFileFilter("Waveform File Format", ".wav"));

    if(fileChooser.showOpenDialog(this) != WFileChooser.APPROVE_OPTION) return;

    String path = fileChooser.getSelectedFile().getName().toLowerCase();

    if(path.endsWith(".idn"))
    {
      return;
    }
    if(path.endsWith(".wav"))
    {
      return;
    }

    throw new ParsecException("Invalid file extension");
  }

  /**
   * Lays out one row: the title in column 1, an empty filler in column 5 and the menu button in
   * column 10. Only the filler has weight 1.0, so it takes all spare width and pushes the button
   * to the right. weightx is reset to 0 before the button because the same constraints object is
   * reused.
   */
  private JPanel buildControlPanel()
  {
    JPanel controlPanel = new JPanel(new GridBagLayout());
    controlPanel.setOpaque(false);

    GridBagConstraints gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.fill = GridBagConstraints.BOTH;

    JLabel titleLabel = new JLabel(getElementSchema().toString());
    titleLabel.setOpaque(false);

    JPanel templatePanel = new JPanel();
    templatePanel.setOpaque(false);

    gridBagConstraints.gridx = 1;
    gridBagConstraints.gridy = 0;
    gridBagConstraints.insets = new Insets(0, 0, 0, 0);
    controlPanel.add(titleLabel, gridBagConstraints);
    
    gridBagConstraints.gridx = 5;
    gridBagConstraints.gridy = 0;
    gridBagConstraints.weightx = 1.0;
    gridBagConstraints.insets = new Insets(0, 0, 0, 0);
    controlPanel.add(templatePanel, gridBagConstraints);

    gridBagConstraints.weightx = 0.0;
    gridBagConstraints.gridx = 10;
    gridBagConstraints.gridy = 0;
    gridBagConstraints.insets = new Insets(0, 5, 0, 0);
    controlPanel.add(getMenuButton(), gridBagConstraints);

    return controlPanel;
  }

  /**
   * Each driver-specific action catches every Throwable and shows it in a dialog, so failures do
   * not propagate out of the Swing event handler.
   */
  protected void addPopupItemsNew(MenuButton menuButton)
  {
    super.addPopupItemsNew(menuButton);
    JMenuItem menuItem;

    if((modFlags & MODFLAG_IDNCLIENT) != 0)
    {
      menuItem = menuButton.addItem(new JMenuItem("Scan for IDN servers"));
      menuItem.addActionListener(new ActionListener()
      {
        public void actionPerformed(ActionEvent event)
        {
        }
      });
    }
    if((modFlags & MODFLAG_WRITER) != 0)
    {
      menuItem = menuButton.addItem(new JMenuItem("New IDN Writer"));
      menuItem.addActionListener(new ActionListener()
      {
        public void actionPerformed(ActionEvent event)
        {
          try
          {
            newIDNFileWriter();
          }
          catch(Throwable t)
          {
            // getAncestorOfClass yields null when the panel has no Frame ancestor, and that null
            // is then passed as the dialog owner.
            ParsecTools.showExceptionDialog((Frame)SwingUtilities.
              getAncestorOfClass(Frame.class, WDriverPanel.this),
              "File open error", t);
          }
        }
      });
    }
    if((modFlags & MODFLAG_IDNSERVER) != 0)
    {
      menuItem = menuButton.addItem(new JMenuItem("New IDN Pull Server"));
      menuItem.addActionListener(new ActionListener()
      {
        public void actionPerformed(ActionEvent event)
        {
          try
          {
            newIDNPullServer();
          }
          catch(Throwable t)
          {
            ParsecTools.showExceptionDialog((Frame)SwingUtilities.
              getAncestorOfClass(Frame.class, WDriverPanel.this),
              "Pull server creation error", t);
          }
        }
      });
    }
    if((modFlags & MODFLAG_READER) != 0)
    {
      menuItem = menuButton.addItem(new JMenuItem("New File Reader"));
      menuItem.addActionListener(new ActionListener()
      {
        public void actionPerformed(ActionEvent event)
        {
          try
          {
            newFileReader();
          }
          catch(Throwable t)
          {
            ParsecTools.showExceptionDialog((Frame)SwingUtilities.
              getAncestorOfClass(Frame.class, WDriverPanel.this),
              "File open error", t);
          }
        }
      });
    }
  }

  /**
   * Example: a Driver with driverID "FileReader" gets MODFLAG_READER (0x20), so its menu gains
   * "New File Reader". "SysInlet" or "LaproFilter" leave modFlags at 0. The non-Driver case also
   * leaves modFlags at 0.
   */
  public WDriverPanel(SetupProvider provider,
    SetupSchema.Element elementSchema)
  {
    super(provider, elementSchema);

    if((elementSchema != null) &&
      (elementSchema instanceof SetupSchema.Driver))
    {
      String driverID = ((SetupSchema.Driver)elementSchema).getDriverID();

      if(driverID.equals("IDNClient"))
        modFlags = MODFLAG_IDNCLIENT;
      else
      if(driverID.equals("FileWriter"))
        modFlags = MODFLAG_WRITER;
      else
      if(driverID.equals("IDNServer"))
        modFlags = MODFLAG_IDNSERVER;
      else
      if(driverID.equals("FileReader"))
        modFlags = MODFLAG_READER;
    }

    // Built after modFlags is set, since the menu button's items depend on it.
    setControlPanel(buildControlPanel());
    childIndent = 15;
  }
}
