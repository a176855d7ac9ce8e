package zalderex.transfer.client.explorer.ftp;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import zalderex.transfer.client.explorer.core.ExplorerEntry;
import zalderex.transfer.client.explorer.core.ExplorerUIPlugin;
import zalderex.transfer.client.explorer.core.RemoteBrowser;
import zalderex.transfer.client.explorer.core.TFile;
import zalderex.transfer.client.ftp.FTPFileSystemBase;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFileFilters;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * FTPRemoteTFileSystem
 * Browses the server over FTP, from the "dynamic" map's "account" folder, else "/".
 * Connects on first use and again when the connection was dropped.
 */
public class FTPRemoteTFileSystem extends FTPFileSystemBase implements RemoteBrowser {

  private static final Log LOG = LogFactory.getLog(FTPRemoteTFileSystem.class);

  private List listeners = new ArrayList();

  public void addListener(ExplorerUIPlugin listener) {
    if(!listeners.contains(listener)) listeners.add(listener);
  }

  /**
   * Tells the listeners that an operation failed.
   */
  private void fail(int type, Exception e) {
    LOG.error(e.getMessage(), e);
    Iterator iter = listeners.iterator();
    while(iter.hasNext()) {
      ((ExplorerUIPlugin)iter.next()).stopProgress(new ExplorerEntry(this, type, false, e.getMessage()));
    }
  }

  /**
   * @throws Exception with the server's reply when the folder cannot be listed
   */
  public synchronized List listFiles(TFile parent) throws Exception {
    try {
      FTPClient c = client();
      String dir = parent.getPath();
      if(!c.changeWorkingDirectory(dir)) throw new IOException(reply(c));
      org.apache.commons.net.ftp.FTPFile[] entries;
      if(c.hasFeature("MLST")) {
        entries = c.mlistDir(null, FTPFileFilters.NON_NULL);
      } else {
        entries = c.listFiles(null, FTPFileFilters.NON_NULL);
      }
      if(!FTPReply.isPositiveCompletion(c.getReplyCode())) throw new IOException(reply(c));
      List list = new ArrayList();
      for(int i = 0; i < entries.length; i++) {
        String name = entries[i].getName();
        if(name.equals(".") || name.equals("..")) continue;
        Calendar time = entries[i].getTimestamp();
        int type;
        if(entries[i].isDirectory()) {
          type = 1;
        } else if(entries[i].isFile()) {
          type = 0;
        } else {
          type = -1;
        }
        list.add(new FTPFile(join(dir, name), name, (time == null) ? -1 : time.getTimeInMillis(), entries[i].getSize(),
          type));
      }
      return list;
    } catch(Exception e) {
      fail(ExplorerEntry.LIST_FILES, e);
      throw e;
    }
  }

  /**
   * @return the "account" folder of the "dynamic" map (with a leading "/"), else "/"
   */
  public TFile getRootFile() {
    String root = (String)getParameters("dynamic").get("account");
    if(root == null) {
      root = "/";
    } else if(!root.startsWith("/")) {
      root = "/" + root;
    }
    return new FTPFile(root, "/", -1, -1, 1);
  }

  public TFile getDefaultRoot() {
    return getRootFile();
  }

  /**
   * @return null: there is one root
   */
  public List getRoots() {
    return null;
  }

  /**
   * @return the folder above, or an entry with a null path for the root
   */
  public TFile getParentFile(TFile file) {
    String path = file.getPath();
    if(path.equals("/") || path.equals(getRootFile().getPath())) return new FTPFile(null, "", -1, -1, 1);
    path = path.substring(0, path.lastIndexOf('/'));
    return new FTPFile(path.length() == 0 ? "/" : path, path.substring(path.lastIndexOf('/') + 1), -1, -1, 1);
  }

  public synchronized boolean createDirectory(TFile dir) {
    try {
      FTPClient c = client();
      if(c.makeDirectory(dir.getPath())) return true;
      throw new IOException(reply(c));
    } catch(Exception e) {
      fail(ExplorerEntry.MAKE_DIRECTORY, e);
      return false;
    }
  }

  /**
   * Deletes a file or an empty folder, or with recursive a folder and all it holds.
   */
  public synchronized boolean deleteFile(TFile file, boolean recursive) {
    try {
      List all = Collections.singletonList(file);
      if(recursive) all = walk(this, all);
      FTPClient c = client();
      c.changeWorkingDirectory("/"); // out of the folders listed, which a server may refuse to remove
      for(int i = all.size() - 1; i >= 0; i--) {
        TFile f = (TFile)all.get(i);
        if(!(f.getDirectoryType() == 1 ? c.removeDirectory(f.getPath()) : c.deleteFile(f.getPath()))) {
          throw new IOException(reply(c));
        }
      }
      return true;
    } catch(Exception e) {
      fail(ExplorerEntry.DELETE_FILE, e);
      return false;
    }
  }
}
