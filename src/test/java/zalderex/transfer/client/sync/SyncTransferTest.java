package zalderex.transfer.client.sync;

import static org.junit.Assert.*;
import static zalderex.transfer.client.explorer.UITestSupport.*;

import java.awt.Window;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

import zalderex.transfer.client.explorer.ExplorerTransferUI;
import zalderex.transfer.client.explorer.core.TFile;
import zalderex.transfer.client.explorer.http.HTTPFile;
import zalderex.transfer.client.explorer.local.LocalBrowser;
import zalderex.transfer.client.explorer.local.LocalFile;
import zalderex.transfer.client.sync.review.ReviewAction;
import zalderex.transfer.client.sync.review.SyncReviewPanel;
import zalderex.transfer.client.sync.review.SyncTransfer;

public class SyncTransferTest {

  @Rule public TemporaryFolder tmp = new TemporaryFolder();
  private File local;
  private File site;
  private HttpServer http;
  /**
   * Filled by the sync listener in event order; last reads its end.
   */
  private List actions = new ArrayList();

  @Before
  public void setUp() throws Exception {
    local = tmp.newFolder("local");
    File server = tmp.newFolder("server");
    site = new File(server, "site");
    site.mkdir();
    http = startServer(server);
  }

  @After
  public void tearDown() {
    http.stop(0);
  }

  /** The explorer that synchronizes the local folder with /site, with more parameters. */
  private ExplorerTransferUI syncExplorer(String... more) throws Exception {
    // Caller parameters go first and the sync folders take param indices 1 and 2, so callers
    // number their own from 3.
    List<String> params = new ArrayList<>(Arrays.asList(more));
    params.addAll(Arrays.asList("transferuiparam1=synclocaldirectory", "transferuivalue1=" + local,
      "transferuiparam2=syncremotedirectory", "transferuivalue2=/site"));
    return open(http, local, params.toArray(new String[0]));
  }

  private static File old(File file) {
    // A fixed time earlier than that of any file written just now, which makes the other side's
    // copy the newer one.
    file.setLastModified(1000000000000L);
    return file;
  }

  /**
   * Renders names sorted, files as name=content and folders as name/(...), so two trees compare
   * equal only when names, nesting and contents all match.
   */
  private static String tree(File dir) throws Exception {
    StringBuilder sb = new StringBuilder();
    String[] names = dir.list();
    Arrays.sort(names);
    for(String n : names) {
      File f = new File(dir, n);
      sb.append(n).append(f.isDirectory() ? "/(" + tree(f) + ")" : "=" + read(f)).append(';');
    }
    return sb.toString();
  }

  private static String names(List items) {
    StringBuilder sb = new StringBuilder();
    for(Object item : items) sb.append(((TFile)item).getName()).append(';');
    return sb.toString();
  }

  /**
   * With null transfer systems only the diff is computed. The last event, which is REVIEW, carries
   * it.
   */
  private SyncDiff diff(File localDir, File remoteDir, int side, boolean recurse, boolean delete) {
    SyncTransfer sync = new SyncTransfer(null, null);
    sync.addSyncListener(a -> actions.add(a));
    sync.synchronize(new LocalBrowser(), new LocalFile(localDir), new LocalBrowser(), new LocalFile(remoteDir),
                     side, recurse, delete, 1, null, null, "");
    return last().getDiff();
  }

  private ReviewAction last() {
    return (ReviewAction)actions.get(actions.size() - 1);
  }

  @Test
  public void localFolderIsMadeOnTheServerAndConflictsLeftAlone() throws Exception {
    write(new File(local, "new.txt"), "new");
    write(new File(local, "sub/x.txt"), "x");
    write(new File(local, "changed.txt"), "changed");
    // The server's changed.txt is older, so the local copy counts as changed. The local
    // conflict.txt is the older one yet differs, so it counts as a conflict.
    old(write(new File(site, "changed.txt"), "old"));
    write(new File(site, "gone.txt"), "gone");
    old(write(new File(local, "conflict.txt"), "local"));
    write(new File(site, "conflict.txt"), "remote!");
    syncExplorer("transferuiparam3=syncrecursedirectories", "transferuivalue3=true",
                 "transferuiparam4=syncdeletediscrepancies", "transferuivalue4=true").startSync();
    String review = answer("Proceed");
    // 2 added are new.txt and sub/x.txt, the folder created is sub and the delete is gone.txt.
    assertTrue(review, review.contains("2 file(s) added, 1 changed, 1 folder(s) created, 1 deleted, 1 conflict(s)"));
    String report = answer("Close");
    // Conflicts are listed but not transferred: 0 of 1 was done, and the server keeps "remote!".
    for(String group : new String[] {"Uploads added 2/2", "Uploads changed 1/1", "Remote deletes 1/1", "Upload conflicts 0/1"}) {
      assertTrue(report, report.contains(group));
    }
    assertEquals("remote!", read(new File(site, "conflict.txt")));
    new File(local, "conflict.txt").delete();
    new File(site, "conflict.txt").delete();
    // With the conflicting pair removed, the two folders match.
    assertEquals(tree(local), tree(site));
  }

  @Test
  public void mirrorLocalMakesTheLocalFolderLikeTheServerAndKeepsExtrasWithoutDelete() throws Exception {
    write(new File(site, "a.txt"), "a");
    write(new File(site, "sub/deep/b.txt"), "b");
    write(new File(site, "c.txt"), "server c");
    old(write(new File(local, "c.txt"), "c"));
    write(new File(local, "extra.txt"), "extra");
    syncExplorer("transferuiparam3=syncrecursedirectories", "transferuivalue3=true",
                 "transferuiparam4=synctype", "transferuivalue4=mirrorlocal",
                 "transferuiparam9=sync.report", "transferuivalue9=reportafter").startSync();
    String report = answer("Close");
    // Added are a.txt and sub/deep/b.txt, and the older local c.txt is changed. extra.txt survives
    // because no delete parameter was given.
    assertTrue(report, report.contains("Downloads added 2/2") && report.contains("Downloads changed 1/1"));
    assertTrue(new File(local, "extra.txt").delete());
    assertEquals(tree(site), tree(local));
  }

  @Test
  public void closeChangesNothingAndIdenticalFoldersOnlyGiveClose() throws Exception {
    write(new File(local, "a.txt"), "a");
    ExplorerTransferUI ui = syncExplorer();
    ui.startSync();
    assertTrue(answer("Close").contains("1 file(s) added"));
    // Blocks until the sync releases the explorer's monitor, so the checks below see its end.
    synchronized(ui) {
      // the sync holds the explorer until it ends
    }
    flush();
    for(Window w : Window.getWindows()) assertFalse(w.isShowing());
    // Close dismissed the review, so nothing was uploaded. Once the file exists on both sides, a
    // second sync only offers Close.
    assertFalse(new File(site, "a.txt").exists());
    write(new File(site, "a.txt"), "a");
    ui.startSync();
    assertTrue(answer("Close").contains("No differences"));
  }

  @Test
  public void syncWithoutFoldersShowsTheError() throws Exception {
    // Opened without the sync folder parameters, so the sync refuses with an error dialog.
    open(http, local).startSync();
    assertTrue(answer("OK").contains("Select one local folder"));
  }

  @Test
  public void aListingThatFailsShowsItsMessageInTheResultList() throws Exception {
    ExplorerTransferUI ui = syncExplorer();
    // With the server stopped, the listing fails and its error text appears in the result dialog.
    http.stop(0);
    ui.startSync();
    assertTrue(answer("Close").contains("Connection refused"));
  }

  @Test
  public void aFileThatFailsGivesErrorsAndTheCounts() throws Exception {
    write(new File(local, "a.txt"), "a");
    write(new File(local, "b.txt"), "b");
    ExplorerTransferUI ui = syncExplorer();
    // Built with the explorer's upload and download systems so that runSync really transfers; side
    // 1 uploads local to remote.
    SyncTransfer sync = new SyncTransfer(ui.getTransferSystem(), ui.getDownloadSystem());
    sync.addSyncListener(a -> actions.add(a));
    sync.synchronize(new LocalBrowser(), new LocalFile(local), ui.getRemoteBrowser(), new HTTPFile("/site", "site", -1, -1, 1),
                     1, true, true, 1, null, null, "");
    // Removed between the diff and the run, so its upload fails. b.txt is still sent, the action
    // type becomes ERRORS, the item status is 1 and the report shows 1 of 2.
    new File(local, "a.txt").delete();
    sync.runSync(last().getResult(), last().getDiff());
    assertEquals(ReviewAction.ERRORS, last().getType());
    assertEquals(1, last().getDiff().getItemCheck(last().getDiff().getUploadsAdded().get(0)).getStatus());
    assertTrue(SyncReviewPanel.buildReportHtml(last().getDiffs(), ui, false).contains("Uploads added 1/2"));
    assertEquals("b", read(new File(site, "b.txt")));
  }

  @Test
  public void diffFindsAddedChangedConflictsFoldersAndDeletes() throws Exception {
    File src = tmp.newFolder("src");
    File dst = tmp.newFolder("dst");
    write(new File(src, "new.txt"), "new");
    write(new File(src, "same.txt"), "s");
    write(new File(src, "changed.txt"), "changed");
    old(write(new File(dst, "changed.txt"), "old"));
    old(write(new File(src, "conflict.txt"), "c"));
    write(new File(dst, "conflict.txt"), "remote");
    write(new File(src, "sub/x.txt"), "x");
    write(new File(src, "both/y.txt"), "y");
    new File(dst, "both").mkdir();
    write(new File(dst, "same.txt"), "t");
    write(new File(dst, "gone.txt"), "gone");
    write(new File(dst, "old/z.txt"), "z");
    // Side 1 means local to remote, with recursion and deletes.
    SyncDiff diff = diff(src, dst, 1, true, true);
    int[] types = new int[actions.size()];
    for(int i = 0; i < types.length; i++) types[i] = ((ReviewAction)actions.get(i)).getType();
    assertArrayEquals(new int[] {ReviewAction.SYNC_START, ReviewAction.DIFF_START, ReviewAction.DIFF_STATUS,
                                 ReviewAction.DIFF_STATUS, ReviewAction.DIFF_END, ReviewAction.REVIEW}, types);
    assertTrue(diff.isComplete());
    assertEquals("both/y.txt;new.txt;sub/x.txt;", names(diff.getUploadsAdded()));
    assertEquals("changed.txt;", names(diff.getUploadsChanged()));
    assertEquals("conflict.txt;", names(diff.getUploadConflicts()));
    assertEquals("sub;", names(diff.getRemoteFolders()));
    assertEquals(new File(dst, "sub").getPath(), ((TFile)diff.getRemoteFolders().get(0)).getPath());
    // old is deleted as one item; its z.txt does not appear on its own.
    assertEquals("gone.txt;old;", names(diff.getRemoteDeletes()));
    // Folders count too: src has 6 files plus sub and both, giving 8. dst has changed, conflict,
    // same, gone and old/z.txt, plus both and old, giving 7.
    assertEquals(8, diff.getLocalCount());
    assertEquals(7, diff.getRemoteCount());
  }

  @Test
  public void recursionOffLeavesSubfoldersAlone() throws Exception {
    File src = tmp.newFolder("src");
    File dst = tmp.newFolder("dst");
    write(new File(src, "a.txt"), "a");
    write(new File(src, "sub/b.txt"), "b");
    write(new File(dst, "c.txt"), "c");
    write(new File(dst, "keep/d.txt"), "d");
    // Side 0 with arguments swapped brings src's content into dst. Without recursion sub is
    // neither created locally nor entered, keep is not deleted, and the remote count is 2: a.txt
    // and sub.
    SyncDiff diff = diff(dst, src, 0, false, true);
    assertEquals("a.txt;", names(diff.getDownloadsAdded()));
    assertEquals("", names(diff.getLocalFolders()));
    assertEquals("c.txt;", names(diff.getLocalDeletes()));
    assertEquals(2, diff.getRemoteCount());
  }
}
