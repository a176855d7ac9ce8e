/*
 * Downloads the selected FTP entries into local files over one logged-in connection. The browser
 * expands the selection into one list. Each folder is made locally, and each file is streamed into
 * a local file. The loop stops before the next entry once cancelled, and the connection is closed
 * at the end whatever happened.
 */
package zalderex.transfer.client.explorer.ftp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import zalderex.transfer.client.core.BrowsableTransfer;
import zalderex.transfer.client.explorer.core.RemoteBrowser;
import zalderex.transfer.client.explorer.core.TFile;
import zalderex.transfer.client.ftp.FTPFileSystemBase;

import org.apache.commons.net.ftp.FTPClient;

/**
 * FTPDownloadTransfer
 * Fetches the files, and the folders walked with the browser, into the "dynamic" map's "localfolder",
 * each by its path below the selection. A file cut off by a cancel is deleted.
 */
public class FTPDownloadTransfer extends FTPFileSystemBase implements BrowsableTransfer {

  /**
   * Must be set before transfer runs, which hands it to walk to expand the selected folders.
   */
  private RemoteBrowser browser = null;

  public void setBrowser(RemoteBrowser browser) {
    this.browser = browser;
  }

  @Override
  protected void transfer() throws Exception {
    String local = (String)getParameters("dynamic").get("localfolder");
    List all = walk(browser, files);
    long total = totalSize(all);
    // One array is shared by every copy call, so the byte count is not reset between files.
    long[] done = { 0 };
    try {
      FTPClient c = client();
      for(int i = 0; i < all.size() && !cancelled; i++) {
        TFile file = (TFile)all.get(i);
        File target = new File(local, file.getName());
        if(file.getDirectoryType() == 1) {
          target.mkdirs();
          continue;
        }
        // The name may hold folders below the selection, so a/b.txt makes local/a first.
        target.getParentFile().mkdirs();
        OutputStream out;
        try {
          out = new FileOutputStream(target);
        } catch(IOException e) {
          fireError(file.getName(), e.toString());
          continue;
        }
        // Null when the server refuses the file; the empty local file just created is closed and
        // removed before the reply is reported.
        InputStream in = c.retrieveFileStream(file.getPath());
        if(in == null) {
          out.close();
          target.delete();
          fireError(file.getName(), reply(c));
          continue;
        }
        boolean whole;
        try {
          whole = copy(in, out, file.getName(), done, total);
        } finally {
          in.close();
          out.close();
        }
        // A partial file is removed, while a whole one still waits for the server's final reply,
        // which can report failure.
        if(!whole) {
          target.delete();
        } else if(!c.completePendingCommand()) {
          fireError(file.getName(), reply(c));
        } else {
          fireTransferred(file.getName());
        }
      }
    } finally {
      disconnect();
    }
  }
}
