package zalderex.transfer.client.http;

import static org.junit.Assert.*;
import static zalderex.transfer.client.explorer.UITestSupport.*;

import java.io.File;
import java.io.RandomAccessFile;

import javax.swing.JProgressBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

import zalderex.transfer.client.core.TransferListener;
import zalderex.transfer.client.core.TransferSystem;
import zalderex.transfer.client.explorer.ExplorerTransferUI;

/**
 * Uploads, downloads and cancels through the explorer against the HTTP stand-in. The remote panel
 * shows /top, so names relative to the selection and the targets under "account" are checked.
 */
public class HTTPTransferTest {

  @Rule public TemporaryFolder tmp = new TemporaryFolder();
  private HttpServer server;
  private File remote, local;
  private ExplorerTransferUI ui;
  /**
   * Set from transfer listener callbacks and read on the test thread, hence volatile.
   */
  private volatile long done;

  @Before public void setUp() throws Exception {
    remote = tmp.newFolder("remote", "top");
    local = tmp.newFolder("local");
    // Serving the parent makes the account /top map to the remote folder.
    server = startServer(remote.getParentFile());
  }

  @After public void tearDown() {
    server.stop(0);
  }

  private void open() throws Exception {
    ui = explorer("mode=http", url(server), "account=/top", "startdir=" + local);
  }

  /** Waits until the info panel holds the text. */
  private void await(String text) throws Exception {
    // Polls the info panel through info, which flushes the event queue before reading it.
    waitFor(() -> { try { return info(ui).contains(text); } catch(Exception e) { throw new RuntimeException(e); } });
  }

  /**
   * Flushes first so pending bar updates are applied, then expects a determinate bar at the value,
   * for example 100 after a full transfer.
   */
  private void assertEnded(int value) throws Exception {
    flush();
    JProgressBar bar = find(ui, JProgressBar.class);
    assertFalse(bar.isIndeterminate());
    assertEquals(value, bar.getValue());
  }

  @Test public void upload() throws Exception {
    write(new File(local, "a.txt"), "alpha");
    write(new File(local, "b.bin"), "beta");
    // A space and accented letters in the name exercise path encoding on upload.
    write(new File(local, "dir/sub/Café é.txt"), "gamma");
    new File(local, "dir/empty").mkdir();
    open();
    select(local(ui), "a.txt", "b.bin", "dir");
    click(ui, "UPLOAD_BUTTON");
    await("Transfer finished: 3");
    assertEquals("alpha", read(new File(remote, "a.txt")));
    assertEquals("beta", read(new File(remote, "b.bin")));
    assertEquals("gamma", read(new File(remote, "dir/sub/Café é.txt")));
    assertTrue(new File(remote, "dir/empty").isDirectory());
    assertEnded(100);
    click(ui, "REFRESH_BUTTON");
    // The folder is listed before the files even though "a.txt" sorts first by name.
    assertEquals("dir;a.txt;b.bin;", names(remote(ui)));
  }

  @Test public void download() throws Exception {
    write(new File(remote, "a.txt"), "alpha");
    write(new File(remote, "dir/sub/c.txt"), "gamma");
    write(new File(remote, "dir/d.txt"), "delta");
    open();
    select(remote(ui), "a.txt", "dir");
    click(ui, "DOWNLOAD_BUTTON");
    await("Transfer finished: 3");
    assertEquals("alpha", read(new File(local, "a.txt")));
    assertEquals("gamma", read(new File(local, "dir/sub/c.txt")));
    assertEquals("delta", read(new File(local, "dir/d.txt")));
    assertTrue(progress(ui).contains("finished"));
    assertEnded(100);
  }

  /** Presses Cancel as soon as the system reports progress, once. */
  private void cancelOnProgress(TransferSystem system) {
    // The flag makes only the first progress report click Cancel; later reports just update done.
    system.addTransferListener(new TransferListener() {
      boolean pressed = false;
      public void transferProgress(TransferSystem source, String file, long bytes, long total) {
        done = bytes;
        if(pressed) return;
        pressed = true;
        try { click(ui, "CANCEL_BUTTON"); } catch(Exception e) { throw new RuntimeException(e); }
      }
      public void transferEnded(TransferSystem source, int state, String message) {
      }
    });
  }

  @Test public void cancel() throws Exception {
    // setLength makes 30 MiB files without writing content, large enough to be cancelled part-way
    // through.
    new RandomAccessFile(new File(local, "big.bin"), "rw").setLength(30 << 20);
    new RandomAccessFile(new File(remote, "huge.bin"), "rw").setLength(30 << 20);
    write(new File(local, "a.txt"), "alpha");
    open();
    cancelOnProgress(ui.getTransferSystem());
    cancelOnProgress(ui.getDownloadSystem());
    select(local(ui), "big.bin");
    click(ui, "UPLOAD_BUTTON");
    await("Transfer cancelled");
    assertEquals("Transfer cancelled", progress(ui));
    assertFalse(new File(remote, "big.bin").exists());
    // Fewer bytes than the full size show the transfer stopped before its end.
    assertTrue(done < 30 << 20);
    // the next transfer runs
    select(local(ui), "a.txt");
    click(ui, "UPLOAD_BUTTON");
    await("Transfer finished: 1");
    // Cleared so the next wait for "Transfer cancelled" cannot match the upload's earlier line.
    ui.clearInfo();
    select(remote(ui), "huge.bin");
    click(ui, "DOWNLOAD_BUTTON");
    await("Transfer cancelled");
    assertEquals("Transfer cancelled", progress(ui));
    assertFalse(new File(local, "huge.bin").exists());
    assertTrue(done < 30 << 20);
  }

  @Test public void refused() throws Exception {
    write(new File(remote, "r.txt"), "alpha");
    write(new File(local, "a.txt"), "alpha");
    open();
    // nothing selected starts nothing
    click(ui, "UPLOAD_BUTTON");
    click(ui, "DOWNLOAD_BUTTON");
    // the server answers 404 for a file gone since the listing
    new File(remote, "r.txt").delete();
    select(remote(ui), "r.txt");
    click(ui, "DOWNLOAD_BUTTON");
    await("Transfer failed: 1 error(s)");
    assertEquals("Transfer failed: 1 error(s)", progress(ui));
    // The clicks with nothing selected started nothing, so no "finished" line appears.
    assertFalse(info(ui).contains("finished"));
    assertFalse(new File(local, "r.txt").exists());
    // and 500 when the target folder became a file
    ui.clearInfo();
    // r.txt is gone, so top is empty and can be deleted. Writing an empty file in its place makes
    // the upload's target folder a file.
    remote.delete();
    write(remote, "");
    select(local(ui), "a.txt");
    click(ui, "UPLOAD_BUTTON");
    await("Transfer failed: 1 error(s)");
    assertTrue(info(ui).contains("Error: a.txt: HTTP/1.1 500"));
    assertEquals("Transfer failed: 1 error(s)", progress(ui));
  }
}
