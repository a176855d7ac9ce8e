/*
 * Uploads local entries over one logged-in FTP connection, each to the account folder joined with
 * its relative name. Missing ancestor folders are made first, and folders in the list are only
 * made. The loop stops before the next entry once cancelled, and the connection is closed at the
 * end.
 */
package zalderex.transfer.client.ftp;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Set;

import zalderex.transfer.client.explorer.core.TFile;

import org.apache.commons.net.ftp.FTPClient;

/**
 * FTPUploadTransfer
 * Stores the files and folders under the "dynamic" map's "account" folder, each by its (relative) name,
 * creating the folders that are missing. A file cut off by a cancel is deleted.
 */
public class FTPUploadTransfer extends FTPFileSystemBase {

  @Override
  protected void transfer() throws Exception {
    String dir = (String)getParameters("dynamic").get("account");
    long total = totalSize(files);
    long[] done = { 0 };
    // Holds the paths already sent to makeDirectory. Its result is ignored, so a folder that
    // already exists does not stop the upload.
    Set folders = new HashSet();
    try {
      FTPClient c = client();
      for(int i = 0; i < files.size() && !cancelled; i++) {
        TFile file = (TFile)files.get(i);
        String path = join(dir, file.getName());
        // Each '/' past the first character ends an ancestor: /up/a/b.txt makes /up, then /up/a.
        for(int pos = path.indexOf('/', 1); pos > 0; pos = path.indexOf('/', pos + 1)) {
          if(folders.add(path.substring(0, pos))) c.makeDirectory(path.substring(0, pos));
        }
        if(file.getDirectoryType() == 1) {
          if(folders.add(path)) c.makeDirectory(path);
          continue;
        }
        InputStream in;
        try {
          in = new FileInputStream(file.getPath());
        } catch(IOException e) {
          fireError(file.getName(), e.toString());
          continue;
        }
        // Null when the server refuses to store; the local stream is closed before the reply is
        // reported.
        OutputStream out = c.storeFileStream(path);
        if(out == null) {
          in.close();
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
        // The server's reply is read even after a partial copy, and a partial file is then deleted
        // on the server.
        if(!c.completePendingCommand()) {
          fireError(file.getName(), reply(c));
        } else if(whole) {
          fireTransferred(file.getName());
        } else {
          c.deleteFile(path);
        }
      }
    } finally {
      disconnect();
    }
  }
}
