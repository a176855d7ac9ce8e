package zalderex.transfer.client.explorer.http;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import zalderex.transfer.client.core.BrowsableTransfer;
import zalderex.transfer.client.explorer.core.RemoteBrowser;
import zalderex.transfer.client.explorer.core.TFile;
import zalderex.transfer.client.http.HTTPFileSystemBase;
import zalderex.transfer.client.http.HTTPUploadTransfer;

import org.apache.commons.httpclient.methods.PostMethod;

/**
 * HTTPDownloadTransfer
 * Fetches each file ("get" command) into the local folder found in the "dynamic" map under "account";
 * selected folders are walked with the browser.
 */
public class HTTPDownloadTransfer extends HTTPFileSystemBase implements BrowsableTransfer {

  private RemoteBrowser browser = null;

  /**
   * @param browser lists the selected folders
   */
  public void setBrowser(RemoteBrowser browser) {
    this.browser = browser;
  }

  /**
   * Downloads the files, each into the local folder under its name relative to the selection.
   */
  @Override
  protected void transfer() throws Exception {
    List all = new ArrayList();
    for(int i = 0; i < files.size(); i++) {
      TFile file = (TFile)files.get(i);
      expand(file, file.getName(), all);
    }
    long total = HTTPUploadTransfer.totalSize(all);
    long done = 0;
    String folder = (String)getParameters("dynamic").get("account");
    byte[] buf = new byte[65536];
    for(int i = 0; i < all.size() && !cancelled; i++) {
      TFile file = (TFile)all.get(i);
      String name = file.getName();
      File target = new File(folder, name);
      PostMethod post = new HTTPPostMethod((String)getUrls().get(0));
      OutputStream out = null;
      try {
        post.setRequestHeader(HTTPRemoteTFileSystem.HEADER_FILESYSTEM, HTTPRemoteTFileSystem.class.getName());
        post.addRequestHeader("Content-Type", "text/html; charset=" + getCharset());
        post.addParameter("cmd", "get");
        post.addParameter("val1", file.getPath());
        if(getHttpClient().executeMethod(post) != 200) {
          fireError(name, post.getStatusLine().toString());
          continue;
        }
        target.getParentFile().mkdirs();
        out = new FileOutputStream(target);
        InputStream in = post.getResponseBodyAsStream();
        for(int n; !cancelled && (n = in.read(buf)) > 0;) {
          out.write(buf, 0, n);
          fireProgress(name, done += n, total);
        }
        if(!cancelled) fireTransferred(name);
      } catch(Exception e) {
        if(!cancelled) fireError(name, e.toString());
      } finally {
        if(out != null) out.close();
        // Aborting closes the connection, so the rest of the body is not read on release.
        if(cancelled) {
          post.abort();
          target.delete();
        }
        post.releaseConnection();
      }
    }
  }

  /**
   * Adds the file, or the files beneath a folder, named by their path relative to the selection.
   */
  private void expand(TFile file, String name, List result) throws Exception {
    if(file.getDirectoryType() != 1) {
      result.add(new HTTPFile(file.getPath(), name, file.getLastModified(), file.getSize(), 0));
      return;
    }
    List children = browser.listFiles(file);
    for(int i = 0; i < children.size(); i++) {
      TFile child = (TFile)children.get(i);
      expand(child, name + "/" + child.getName(), result);
    }
  }
}
