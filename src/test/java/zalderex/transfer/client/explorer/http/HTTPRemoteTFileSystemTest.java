package zalderex.transfer.client.explorer.http;

import static org.junit.Assert.*;
import static zalderex.transfer.client.explorer.UITestSupport.*;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

import zalderex.transfer.client.TransferClient;
import zalderex.transfer.client.explorer.core.ExplorerEntry;
import zalderex.transfer.client.explorer.core.ExplorerUIPlugin;
import zalderex.transfer.client.explorer.core.TFile;

public class HTTPRemoteTFileSystemTest {

  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Filled in order by the listener's stopProgress; tests read it to see which operations reported
   * and whether they succeeded.
   */
  private final List entries = new ArrayList();

  /**
   * Builds the configuration from the url and account parameters only, creates the system from its
   * class name and registers a listener that records just the stopped entries.
   */
  private HTTPRemoteTFileSystem browser(HttpServer server, String account) {
    HTTPRemoteTFileSystem fs = (HTTPRemoteTFileSystem)TransferClient.createConf(new String[] { url(server), "account=" + account })
      .createTransferSystem(HTTPRemoteTFileSystem.class.getName());
    fs.addListener(new ExplorerUIPlugin() {
      public void startProgress(ExplorerEntry source) { }
      public void stopProgress(ExplorerEntry source) { entries.add(source); }
      public void updateProgress(ExplorerEntry source, boolean busy, boolean status, String message) { }
    });
    return fs;
  }

  /**
   * Only the path is given; the name is null and the three numeric arguments are -1.
   */
  private static HTTPFile file(String path) {
    return new HTTPFile(path, null, -1, -1, -1);
  }

  @Test
  public void commandsActOnTheServer() throws Exception {
    File root = tmp.newFolder();
    write(new File(root, "a.txt"), "hello");
    write(new File(root, "full/x.txt"), "x");
    HttpServer server = startServer(root);
    HTTPRemoteTFileSystem fs = browser(server, "/");
    // One call creates both levels: the test then finds root/new/sub as a directory.
    assertTrue(fs.createDirectory(file("/new/sub")));
    assertTrue(new File(root, "new/sub").isDirectory());
    assertTrue(fs.moveFile(file("/a.txt"), file("/new")));
    assertTrue(new File(root, "new/a.txt").isFile());
    // With null data the custom command answers "5", the byte length of "hello". Extended info
    // answers a listing-style line that ends with size 5 and the name.
    assertEquals("5", fs.executeCustomCommand(file("/new/a.txt"), null));
    assertTrue(((String)fs.getExtendedInfo(file("/new/a.txt"))).matches("file \\d+ 5 a.txt"));
    // Swapping the two command names swaps the replies: the custom command now returns a "dir ..."
    // line and extended info returns "1", since full holds one file.
    fs.setCustomCommand("ext");
    fs.setExtCommand("custom");
    assertTrue(((String)fs.executeCustomCommand(file("/full"), null)).startsWith("dir "));
    assertEquals("1", fs.getExtendedInfo(file("/full")));
    // A non-recursive delete of a folder that still has content fails; the recursive one removes
    // it. The empty sub folder then goes without recursion.
    assertFalse(fs.deleteFile(file("/full"), false));
    assertTrue(fs.deleteFile(file("/full"), true));
    assertFalse(new File(root, "full").exists());
    assertTrue(fs.deleteFile(file("/new/sub"), false));
    // Once the server is gone, failures come back as false and null rather than as exceptions.
    server.stop(0);
    assertFalse(fs.createDirectory(file("/other")));
    assertNull(fs.getExtendedInfo(file("/new")));
    // Only the two calls that failed after the stop reach the listener. The successful
    // MAKE_DIRECTORY from the start would otherwise be the first entry, but the first entry is the
    // failed one.
    assertEquals(2, entries.size());
    ExplorerEntry entry = (ExplorerEntry)entries.get(0);
    assertEquals(ExplorerEntry.MAKE_DIRECTORY, entry.getType());
    assertFalse(entry.isSuccessful());
  }

  @Test
  public void listingIsParsedFromItsPreBlock() throws Exception {
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", ex -> {
      // Lines are split on <br> inside the pre block as type, time, size and name, and the name
      // may contain spaces. Going by the assertion below: "x" gives size -1, "FILE" counts as a
      // file, "link" gives type -1, the empty line is skipped, and "dir only" keeps -1 for time
      // and size. The trailing "file 1 2 dropped", which has no <br> after it, does not appear.
      byte[] body = ("<html><pre>dir 1000 0 my docs<br>file 1200 x y<br>FILE 5 6 big file.txt<br>"
        + "link 7 8 odd<br><br>dir only<br>file 1 2 dropped</pre>").getBytes("UTF-8");
      ex.sendResponseHeaders(200, body.length);
      ex.getResponseBody().write(body);
      ex.close();
    });
    server.start();
    // Each path is the listed folder plus "/" and the name, for example /base/my docs.
    List list = browser(server, "/base").listFiles(file("/base"));
    server.stop(0);
    String shown = "";
    for(Object o : list) {
      TFile f = (TFile)o;
      shown += f.getPath() + "|" + f.getName() + "|" + f.getLastModified() + "|" + f.getSize() + "|" + f.getDirectoryType() + ";";
    }
    assertEquals("/base/my docs|my docs|1000|0|1;/base/y|y|1200|-1|0;/base/big file.txt|big file.txt|5|6|0;"
      + "/base/odd|odd|7|8|-1;/base/only|only|-1|-1|1;", shown);
  }

  @Test
  public void customCommandSendsItsData() throws Exception {
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", ex -> {
      // Echoes the request body, so the returned string is exactly what the system posted.
      byte[] body = new Scanner(ex.getRequestBody(), "UTF-8").useDelimiter("\\A").next().getBytes("UTF-8");
      ex.sendResponseHeaders(200, body.length);
      ex.getResponseBody().write(body);
      ex.close();
    });
    server.start();
    String sent = (String)browser(server, "/").executeCustomCommand(file("/a.txt"), "input");
    server.stop(0);
    // The data argument of the custom command travels as the form field val2.
    assertTrue(sent, sent.contains("val2=input"));
  }

  @Test
  public void listingThatFailsIsReported() throws Exception {
    HttpServer server = startServer(tmp.newFolder());
    HTTPRemoteTFileSystem fs = browser(server, "/");
    // A missing folder lists as empty. With the server stopped, listing throws, and a LIST_FILES
    // entry is the first one recorded.
    assertEquals(0, fs.listFiles(file("/missing")).size());
    server.stop(0);
    try {
      fs.listFiles(file("/"));
      fail();
    } catch(Exception e) {
      assertEquals(ExplorerEntry.LIST_FILES, ((ExplorerEntry)entries.get(0)).getType());
    }
  }

  @Test
  public void parentOfAPathAndOfTheRoot() throws Exception {
    // Account "home" has no leading slash, yet the root path becomes /home.
    HTTPRemoteTFileSystem fs = browser(startServer(tmp.newFolder()), "home");
    assertEquals("/home", fs.getRootFile().getPath());
    // The parent of the root, and of "/", is a file whose path is null. The parent of a top-level
    // path such as /a is "/".
    assertNull(fs.getParentFile(file("/home")).getPath());
    assertNull(fs.getParentFile(file("/")).getPath());
    TFile parent = fs.getParentFile(file("/a/b/c"));
    assertEquals("/a/b", parent.getPath());
    assertEquals("b", parent.getName());
    assertEquals("/", fs.getParentFile(file("/a")).getPath());
  }

  @Test
  public void codesThreeSevenAndNineAreNotRetryable() throws Exception {
    // Made without a configuration, since the retry check needs none.
    HTTPRemoteTFileSystem fs = new HTTPRemoteTFileSystem();
    assertFalse(fs.isRetryableCode(3) || fs.isRetryableCode(7) || fs.isRetryableCode(9));
    assertTrue(fs.isRetryableCode(0) && fs.isRetryableCode(8));
  }
}
