/*
 * Shows a source driver node whose popup menu offers a New File Reader item when its schema
 * carries the reader flag. Choosing it opens a file chooser limited to .idn and .wav files, and
 * addFileReader turns the chosen file into a feed panel holding one trunk panel per trunk and one
 * jack panel per jack, each filled from the parsed source. The flags come from the schema element
 * and stay zero when none is given.
 */
package jalmera.parsec.config;

import jalmera.parsec.MediaSource;
import jalmera.parsec.ParsecException;
import jalmera.parsec.ParsecTools;
import jalmera.parsec.RefinedFileFilter;
import jalmera.parsec.WFileChooser;
import jalmera.parsec.idn.IDNSource;
import jalmera.parsec.wav.WAVSource;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JMenuItem;

/**
 * This panel represents a data source driver node.
 */
public class WSourceDriverPanel extends WDriverPanel {

  /**
   * Schema mod flags; only MODFLAG_READER is tested here.
   */
  private int modFlags;
  public static final int MODFLAG_IDNSERVER = 1 << 4;
  public static final int MODFLAG_READER = 1 << 5;


  private void newIDNPullServer() throws ParsecException {
  }


  final void newFileReader()
  throws ParsecException {
    // Starts in the current working directory.
    WFileChooser fc = new WFileChooser(".");
    fc.setDialogType(WFileChooser.OPEN_DIALOG);
    // With the accept-all filter off, only the two filter entries are offered.
    fc.setAcceptAllFileFilterUsed(false);
    fc.addChoosableFileFilter(new RefinedFileFilter("IDN-File Format", ".idn"));
    fc.addChoosableFileFilter(new RefinedFileFilter("Waveform File Format", ".wav"));
    // A cancelled dialog adds nothing.
    if (fc.showOpenDialog(this) != WFileChooser.APPROVE_OPTION)
      return;
    addFileReader(fc.getSelectedFile());
  }


  /**
   * Adds the reader feed of an .idn or .wav file with its path, and the designated trunks and
   * jacks that the file holds.
   */
  void addFileReader(File file)
  throws ParsecException {
    // Matched case-insensitively, so ".IDN" is accepted too.
    String filename = file.getName().toLowerCase();
    MediaSource source;
    ConfigSchema.Element feedSchema;
    // The extension picks both the parser and the feed schema; any other extension throws before
    // any panel is made.
    if (filename.endsWith(".idn")) {
      source = IDNSource.createSource(file);
      feedSchema = ConfigSchema.idnReaderFeed;
    }
    else
    if (filename.endsWith(".wav")) {
      source = WAVSource.createSource(file);
      feedSchema = ConfigSchema.wavReaderFeed;
    }
    else
      throw new ParsecException("Invalid file extension");
    WConfigPanel feedPanel = createPanel(getSetupProvider(), feedSchema);
    feedPanel.putSetupValue("path", file.getAbsolutePath());
    ConfigSchema.Element trunkSchema = feedSchema.getChildSchema("trunk");
    for (MediaSource.Trunk trunk : source.getFeed().trunks) {
      WConfigPanel trunkPanel = createPanel(getSetupProvider(), trunkSchema);
      trunkPanel.putAttrib("name", trunk.trunkName);
      trunkPanel.putAttrib("setup", trunk.getSetupArgs());
      trunkPanel.putAttrib("layout", trunk.layout);
      // Only a disabled state is written, so a panel left untouched keeps its own default.
      if (!trunk.enabled)
        trunkPanel.putAttrib("enabled", "false");
      for (MediaSource.Jack jack : trunk.jacks) {
        WConfigPanel jackPanel = createPanel(getSetupProvider(), trunkSchema.getChildSchema("jack"));
        jackPanel.putAttrib("name", jack.jackName);
        jackPanel.putAttrib("style", ParsecTools.getServiceTypeText(jack.serviceType));
        jackPanel.putAttrib("setup", jack.getSetupArgs());
        if (!jack.routing.enabled)
          jackPanel.putAttrib("enabled", "false");
        // Jacks are attached to their trunk, and each trunk to the feed, before the feed joins
        // this driver, so the whole tree arrives at once.
        trunkPanel.addChildPanel(jackPanel);
      }
      feedPanel.addChildPanel(trunkPanel);
    }
    addChildPanel(feedPanel);
  }


  //******* Configuration *******

  protected void addPopupItemsNew(UMenuButton owner) {
    super.addPopupItemsNew(owner);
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
    // Without an element, modFlags stays 0 and no reader item is offered.
    if (elem != null)
      modFlags = elem.getModFlags();
  }

}
