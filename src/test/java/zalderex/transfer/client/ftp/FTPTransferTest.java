/*
 * Drives the explorer against an embedded Apache FtpServer whose home folder lives under a
 * temporary folder. Each test starts the server through start, with or without TLS, and opens the
 * explorer as user joe on account acc. setUp writes files with mixed line endings, a non-ASCII
 * name and an empty folder, so that transfers can be compared byte for byte. The tests cover
 * browsing and reconnecting, uploads, a file deleted mid-upload, sync, downloads with a cancel,
 * FTPS, and a login that is refused.
 */
package zalderex.transfer.client.ftp;

import static org.junit.Assert.*;
import static zalderex.transfer.client.explorer.UITestSupport.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import org.apache.ftpserver.DataConnectionConfigurationFactory;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.ssl.SslConfigurationFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zalderex.transfer.client.core.TransferListener;
import zalderex.transfer.client.core.TransferStateListener;
import zalderex.transfer.client.core.TransferSystem;
import zalderex.transfer.client.explorer.ExplorerTransferUI;

public class FTPTransferTest {

  @Rule public TemporaryFolder tmp = new TemporaryFolder();
  private File home;
  private File local;
  private FtpServer server;
  private String url;

  @Before
  public void setUp() throws Exception {
    home = tmp.newFolder("server");
    local = tmp.newFolder("local");
    // Mixed \n and \r\n endings let the exact comparisons show that files cross without any
    // line-ending conversion.
    write(new File(home, "acc/dir/sub/a.txt"), "al\npha\r\n");
    write(new File(home, "acc/top.txt"), "top");
    write(new File(local, "tree/sub/naïve.txt"), "beta");
    // An empty folder, which an upload of tree must still create on the server.
    new File(local, "tree/empty").mkdir();
    write(new File(local, "c.txt"), "gam\r\nma\n");
  }

  @After
  public void tearDown() {
    // Every test calls start before this runs, so server is set. The trust-store properties set by
    // a TLS start are cleared here so later tests do not inherit them.
    server.stop();
    System.clearProperty("javax.net.ssl.trustStore");
    System.clearProperty("javax.net.ssl.trustStorePassword");
  }

  /** Starts the server on home for user joe/pw; with tls, explicit TLS with a certificate made here. */
  private void start(boolean tls) throws Exception {
    FtpServerFactory factory = new FtpServerFactory();
    ListenerFactory listener = new ListenerFactory();
    listener.setServerAddress("127.0.0.1");
    listener.setPort(0);
    if(tls) {
      File keys = new File(tmp.getRoot(), "keys.p12");
      // Uses keytool from the running JDK to make an RSA key pair valid for two days. The CN
      // matches the address the client connects to.
      Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
        "-keystore", keys.getPath(), "-storepass", "secret", "-alias", "ftp", "-keyalg", "RSA",
        "-dname", "CN=127.0.0.1", "-validity", "2").inheritIO().start();
      assertEquals(0, keytool.waitFor());
      SslConfigurationFactory ssl = new SslConfigurationFactory();
      ssl.setKeystoreFile(keys);
      ssl.setKeystorePassword("secret");
      listener.setSslConfiguration(ssl.createSslConfiguration());
      DataConnectionConfigurationFactory data = new DataConnectionConfigurationFactory();
      data.setImplicitSsl(true); // data connections over TLS only
      listener.setDataConnectionConfiguration(data.createDataConnectionConfiguration());
      // The keystore doubles as the JVM-wide trust store, so the client accepts the certificate
      // made above.
      System.setProperty("javax.net.ssl.trustStore", keys.getPath());
      System.setProperty("javax.net.ssl.trustStorePassword", "secret");
    }
    factory.addListener("default", listener.createListener());
    BaseUser user = new BaseUser();
    user.setName("joe");
    user.setPassword("pw");
    user.setHomeDirectory(home.getPath());
    // Write permission lets the user upload, create folders and delete on the server.
    user.setAuthorities(Arrays.asList(new WritePermission()));
    factory.getUserManager().save(user);
    server = factory.createServer();
    server.start();
    url = "url=ftp://127.0.0.1:" + ((DefaultFtpServer)server).getListener("default").getPort() + "/";
  }

  /**
   * The password is passed as a whole key=value parameter, so the refusal test can pass an empty
   * string instead.
   */
  private ExplorerTransferUI open(String mode, String password) throws Exception {
    return explorer("mode=" + mode, url, "username=joe", password, "account=acc", "startdir=" + local);
  }

  /** Waits for the progress bar to start with the text. */
  private static void waitForProgress(ExplorerTransferUI ui, String text) throws Exception {
    // Polls from the test thread. progress flushes the event queue on each poll, and checked
    // exceptions are wrapped because a BooleanSupplier cannot throw them.
    waitFor(() -> {
      try {
        return progress(ui).startsWith(text);
      } catch(Exception e) {
        throw new RuntimeException(e);
      }
    });
  }

  private void upload(ExplorerTransferUI ui) throws Exception {
    select(local(ui), "tree", "c.txt");
    click(ui, "UPLOAD_BUTTON");
    waitForProgress(ui, "Transfer finished: 2");
    assertEquals("beta", read(new File(home, "acc/tree/sub/naïve.txt")));
    assertTrue(new File(home, "acc/tree/empty").isDirectory());
    assertEquals("gam\r\nma\n", read(new File(home, "acc/c.txt")));
    // Refreshing and opening tree then sub checks that the non-ASCII name comes back in the remote
    // listing too.
    click(ui, "REFRESH_BUTTON");
    doubleClick(remote(ui), "tree");
    doubleClick(remote(ui), "sub");
    assertEquals("naïve.txt;", names(remote(ui)));
  }

  @Test
  public void browsesAccountFolderOpensFoldersGoesUpAndDisconnectsOnStop() throws Exception {
    start(false);
    ExplorerTransferUI ui = open("ftp", "password=pw");
    assertEquals("dir;top.txt;", names(remote(ui)));
    doubleClick(remote(ui), "dir");
    assertEquals("sub;", names(remote(ui)));
    click(remote(ui), "Up");
    assertEquals("dir;top.txt;", names(remote(ui)));
    ((DefaultFtpServer)server).getListener("default").getActiveSessions().forEach(s -> s.closeNow());
    // Every server session was closed just before this. The refresh still lists new.txt, so the
    // explorer connects again instead of failing.
    write(new File(home, "acc/new.txt"), "n");
    click(ui, "REFRESH_BUTTON");
    assertEquals("dir;new.txt;top.txt;", names(remote(ui)));
    // Stopping the explorer must end its session; the wait passes once the server has no active
    // sessions left.
    ui.stop();
    waitFor(() -> ((DefaultFtpServer)server).getListener("default").getActiveSessions().isEmpty());
  }

  @Test
  public void uploadsFilesAndFolderTree() throws Exception {
    start(false);
    upload(open("ftp", "password=pw"));
  }

  @Test
  public void uploadReportsAFileGoneSinceTheListingAndSendsTheNext() throws Exception {
    start(false);
    write(new File(local, "a.txt"), "gone");
    ExplorerTransferUI ui = open("ftp", "password=pw");
    // Deleted after the listing was read, so a.txt is still selectable. The upload reports its
    // FileNotFoundException and goes on to send c.txt.
    new File(local, "a.txt").delete();
    select(local(ui), "a.txt", "c.txt");
    click(ui, "UPLOAD_BUTTON");
    waitForProgress(ui, "Transfer failed: 1 error(s)");
    assertTrue(info(ui).contains("Error: a.txt: java.io.FileNotFoundException"));
    assertFalse(new File(home, "acc/a.txt").exists());
    assertEquals("gam\r\nma\n", read(new File(home, "acc/c.txt")));
  }

  @Test
  public void syncMakesTheServerFolderLikeTheLocalOne() throws Exception {
    start(false);
    // Sync recurses and deletes extras, and the report comes after. Pairing local tree with remote
    // dir adds sub/naïve.txt and empty and deletes sub/a.txt: one upload and one remote delete.
    ExplorerTransferUI ui = explorer("mode=ftp", url, "username=joe", "password=pw", "account=acc", "startdir=" + local,
      "transferuiparam1=syncrecursedirectories", "transferuivalue1=true",
      "transferuiparam2=syncdeletediscrepancies", "transferuivalue2=true",
      "transferuiparam3=sync.report", "transferuivalue3=reportafter");
    select(local(ui), "tree");
    select(remote(ui), "dir");
    click(ui, "SYNC_BUTTON");
    // Blocks until the report dialog shows, closes it and returns its message.
    String report = answer("Close");
    assertTrue(report, report.contains("Uploads added 1/1") && report.contains("Remote deletes 1/1"));
    assertTrue(new File(home, "acc/dir/empty").isDirectory());
    assertEquals("beta", read(new File(home, "acc/dir/sub/naïve.txt")));
    assertFalse(new File(home, "acc/dir/sub/a.txt").exists());
  }

  @Test
  public void downloadsFilesAndFolderTreeAndCancelsALargeOne() throws Exception {
    start(false);
    // 8 MiB of seeded random bytes, enough for progress to be reported before the download ends.
    byte[] big = new byte[8 << 20];
    new Random(1).nextBytes(big);
    Files.write(new File(home, "acc/big.bin").toPath(), big);
    ExplorerTransferUI ui = open("ftp", "password=pw");
    select(remote(ui), "dir", "top.txt");
    click(ui, "DOWNLOAD_BUTTON");
    waitForProgress(ui, "Transfer finished: 2");
    assertEquals("al\npha\r\n", read(new File(local, "dir/sub/a.txt")));
    assertEquals("top", read(new File(local, "top.txt")));

    final int[] end = { 0 };
    // Added only after the first download has finished, so only big.bin is cancelled. It cancels
    // on the first progress report, and end keeps the final state, with 0 meaning not ended yet.
    ui.getDownloadSystem().addTransferListener(new TransferListener() {
      public void transferProgress(TransferSystem source, String file, long done, long total) {
        ui.cancel();
      }
      public void transferEnded(TransferSystem source, int state, String message) {
        end[0] = state;
      }
    });
    select(remote(ui), "big.bin");
    click(ui, "DOWNLOAD_BUTTON");
    waitFor(() -> end[0] != 0);
    assertEquals(TransferStateListener.CANCELLED, end[0]);
    // The cancelled download leaves no partial file in the local folder.
    assertFalse(new File(local, "big.bin").exists());
  }

  @Test
  public void ftpsBrowsesAndUploadsOverTLS() throws Exception {
    start(true);
    ExplorerTransferUI ui = open("ftps", "password=pw");
    assertEquals("dir;top.txt;", names(remote(ui)));
    upload(ui);
  }

  @Test
  public void listsNothingWithoutPasswordUntilConnectShowsTheRefusal() throws Exception {
    start(false);
    // With no password, the listing stays empty and the server has counted no connection at all.
    // Only Connect tries to log in, and the server's 530 reply is shown in the progress bar.
    ExplorerTransferUI ui = open("ftp", "");
    assertEquals("", names(remote(ui)));
    assertEquals(0, ((DefaultFtpServer)server).getServerContext().getFtpStatistics().getTotalConnectionNumber());
    click(ui, "CONNECT_BUTTON");
    assertEquals("530 Authentication failed.", progress(ui));
  }
}
