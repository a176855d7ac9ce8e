/*
 * Runs the explorer UI against two temporary folders, one served over HTTP as the remote side and
 * one browsed locally, and checks its listings, titles, look settings, navigation, refresh,
 * registration name and file ordering. setUp builds the same small trees before each test and
 * starts the server; tearDown stops it. Each test opens a fresh UI through the support helpers and
 * asserts on what its panels show.
 */
package zalderex.transfer.client.explorer;

import static org.junit.Assert.*;
import static zalderex.transfer.client.explorer.UITestSupport.*;

import java.awt.Color;
import java.awt.Container;
import java.awt.GridBagLayout;
import java.io.File;

import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

import zalderex.transfer.client.explorer.local.LocalFile;


public class ExplorerTransferUITest {

  /**
   * JUnit creates a fresh temporary folder for each test and removes it afterwards, so file writes
   * never leak between tests.
   */
  @Rule public TemporaryFolder tmp = new TemporaryFolder();
  private File server;
  private File local;
  private HttpServer http;

  @Before
  public void setUp() throws Exception {
    server = tmp.newFolder("server");
    local = tmp.newFolder("local");
    // "second" is 6 bytes, which is the size browsesTheRemoteSideAndShowsAFailedListing expects in
    // the table's size column.
    write(new File(server, "docs/b c.txt"), "second");
    write(new File(server, "a.txt"), "hello");
    write(new File(local, "in/x.txt"), "x");
    http = startServer(server);
  }

  @After
  public void tearDown() {
    http.stop(0);
  }

  private static String title(FileBrowserPanel panel) {
    return ((TitledBorder)panel.getBorder()).getTitle();
  }

  @Test
  public void opensWithBothBrowsersToolbarButtonsAndInfo() throws Exception {
    ExplorerTransferUI ui = open(http, local);
    // The expected listing puts the folder docs before the file a.txt, the order
    // fileComparatorPutsFoldersFirstThenPaths checks.
    assertEquals("docs;a.txt;", names(remote(ui)));
    assertEquals("Remote", title(remote(ui)));
    assertEquals("in;", names(local(ui)));
    assertEquals("Local", title(local(ui)));
    JComboBox choices = find(local(ui), JComboBox.class);
    assertEquals(System.getProperty("user.home"), choices.getSelectedItem().toString());
    assertEquals(2, choices.getItemCount());
    // the listings have ended; the info panel is there and empty
    assertFalse(ui.toolBar.getProgressBar().isIndeterminate());
    assertEquals(6, ((Container)ui.buttonPanel.getComponent(0)).getComponentCount());
    assertEquals("", info(ui));
  }

  @Test
  public void bundleOfTransferUIResourcesChangesTheLook() throws Exception {
    File bundle = write(new File(tmp.getRoot(), "look.properties"),
      "panel.layout=top\npanel.local.position=left\nfiles.table.grid.enabled=false\npanel.background.color=FF0000\n"
      + "panel.local.title=Here\npanel.remote.title=There\npanel.button.background.color=fff\n");
    // The bundle is named by its path without the extension, as ResourceBundleLoader adds
    // ".properties" itself.
    ExplorerTransferUI ui = open(http, local, "transferuiresources=" + bundle.getPath().replace(".properties", ""));
    assertEquals(Color.RED, ui.getBackground());
    assertEquals("There", title(remote(ui)));
    assertFalse(find(local(ui), JTable.class).getShowHorizontalLines());
    GridBagLayout layout = (GridBagLayout)local(ui).getParent().getLayout();
    // With panel.layout=top the button panel spans two grid columns, and panel.local.position=left
    // puts the local panel in column 0.
    assertEquals(2, layout.getConstraints(ui.buttonPanel).gridwidth);
    assertEquals(0, layout.getConstraints(local(ui)).gridx);
    assertNull(ui.infoPanel);
  }

  @Test
  public void browsesTheRemoteSideAndShowsAFailedListing() throws Exception {
    ExplorerTransferUI ui = open(http, local);
    doubleClick(remote(ui), "docs");
    assertEquals("b c.txt;", names(remote(ui)));
    JTable table = find(remote(ui), JTable.class);
    File file = new File(server, "docs/b c.txt");
    assertEquals(Long.valueOf(6), table.getValueAt(0, 1));
    assertEquals(file.lastModified(), ((java.util.Date)table.getValueAt(0, 2)).getTime());
    click(remote(ui), "Up");
    assertEquals("docs;a.txt;", names(remote(ui)));
    // Once the server is stopped, the refresh's listing fails and the connection error text,
    // containing "refused", reaches the progress display.
    http.stop(0);
    click(ui, "REFRESH_BUTTON");
    assertTrue(progress(ui), progress(ui).contains("refused"));
  }

  @Test
  public void browsesTheLocalSideAndReopensTheLastFolder() throws Exception {
    File prefs = new File(tmp.getRoot(), "prefs.properties");
    // Both explorers share one preferences file, so the folder left open here is the one the
    // second explorer at the end reopens.
    ExplorerTransferUI ui = explorer("mode=http", url(http), "preferences=" + prefs);
    assertEquals(System.getProperty("user.home"), local(ui).getCurrentDirectory().getPath());
    JComboBox choices = find(local(ui), JComboBox.class);
    // The selection is changed on the event dispatch thread; index 0 is the root entry, as the
    // next assertion shows.
    SwingUtilities.invokeAndWait(() -> choices.setSelectedIndex(0));
    assertEquals("/", local(ui).getCurrentDirectory().getPath());
    // The absolute path minus its leading slash splits into its segments, e.g. /t/j/local gives t,
    // j and local, each entered by a double click from the root.
    for(String name : local.getPath().substring(1).split("/")) doubleClick(local(ui), name);
    doubleClick(local(ui), "in");
    assertEquals("x.txt;", names(local(ui)));
    click(local(ui), "Up");
    assertEquals(local.getPath(), local(ui).getCurrentDirectory().getPath());
    assertEquals(local.getPath(), local(explorer("mode=http", url(http), "preferences=" + prefs)).getCurrentDirectory().getPath());
  }

  @Test
  public void startFolderFallsBackToHomeOrRoot() throws Exception {
    // A start folder that does not exist falls back to the home folder unless the bundle's lastdir
    // setting is root, in which case it falls back to "/".
    assertEquals(System.getProperty("user.home"), local(open(http, local, "startdir=/missing")).getCurrentDirectory().getPath());
    File bundle = write(new File(tmp.getRoot(), "root.properties"), "panel.local.combobox.lastdir=root\n");
    ExplorerTransferUI ui = open(http, local, "startdir=/missing", "transferuiresources=" + bundle.getPath().replace(".properties", ""));
    assertEquals("/", local(ui).getCurrentDirectory().getPath());
    assertEquals("/", find(local(ui), JComboBox.class).getSelectedItem().toString());
  }

  @Test
  public void refreshReloadsBothPanelsAndConnectTheRemoteRoot() throws Exception {
    ExplorerTransferUI ui = open(http, local);
    doubleClick(remote(ui), "docs");
    write(new File(server, "docs/new.txt"), "n");
    write(new File(local, "new.txt"), "n");
    click(ui, "REFRESH_BUTTON");
    // Refresh reloads the folder each panel currently shows, so the remote side still lists docs,
    // now with new.txt added.
    assertEquals("b c.txt;new.txt;", names(remote(ui)));
    assertEquals("in;new.txt;", names(local(ui)));
    click(ui, "CONNECT_BUTTON");
    assertEquals("/", remote(ui).getCurrentDirectory().getPath());
  }

  @Test
  public void clearInfoEmptiesTheInfoPanel() throws Exception {
    ExplorerTransferUI ui = open(http, local);
    ui.infoPanel.getTextArea().setText("line");
    ui.clearInfo();
    assertEquals("", info(ui));
  }

  @Test
  public void registrationNameEndsBothTitles() throws Exception {
    File reg = write(new File(tmp.getRoot(), "reg.txt"), "Jane Doe\n");
    // The registration file is passed as a transferuiparam/transferuivalue pair; its first line,
    // trimmed, is appended after " - " to both titles.
    ExplorerTransferUI ui = open(http, local, "transferuiparam1=regfile", "transferuivalue1=" + reg);
    assertEquals("Remote - Jane Doe", title(remote(ui)));
    assertEquals("Local - Jane Doe", title(local(ui)));
  }

  @Test
  public void customModeBrowsesAsHttp() throws Exception {
    // The web mode names its own remote file system and download classes, and account=/docs makes
    // the remote side open inside docs.
    ExplorerTransferUI ui = explorer("mode=web", url(http), "account=/docs",
      "transfersystem=zalderex.transfer.client.http.HTTPUploadTransfer",
      "transferuiparam1=modefilesystem", "transferuivalue1=zalderex.transfer.client.explorer.http.HTTPRemoteTFileSystem",
      "transferuiparam2=modedownload", "transferuivalue2=zalderex.transfer.client.explorer.http.HTTPDownloadTransfer");
    assertEquals("b c.txt;", names(remote(ui)));
  }

  @Test
  public void fileComparatorPutsFoldersFirstThenPaths() {
    FileComparator comparator = new FileComparator();
    // The last constructor argument is the directory type, 1 for a folder and 0 for a file.
    LocalFile dir = new LocalFile("/z", "z", -1, -1, 1);
    LocalFile file = new LocalFile("/a", "a", -1, -1, 0);
    assertTrue(comparator.compare(dir, file) < 0);
    assertTrue(comparator.compare(file, new LocalFile("/b", "b", -1, -1, 0)) < 0);
    // Entries with the same path compare equal even when only one of them is a folder.
    assertEquals(0, comparator.compare(dir, new LocalFile("/z", "z", -1, -1, 0)));
  }
}
