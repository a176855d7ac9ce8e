/*
 * Implements the browser on java.io.File. Each call builds LocalFile entries from new File
 * objects, and nothing is cached or held open. Listeners and disconnect are ignored.
 */
package zalderex.transfer.client.explorer.local;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import zalderex.transfer.client.explorer.core.ExplorerUIPlugin;
import zalderex.transfer.client.explorer.core.RemoteBrowser;
import zalderex.transfer.client.explorer.core.TFile;

/**
 * LocalBrowser
 * Browses the local file system.
 */
public class LocalBrowser implements RemoteBrowser {

  public List listFiles(TFile parent) throws Exception {
    File[] children = new File(parent.getPath()).listFiles();
    // listFiles gives null for a non-folder or an unreadable folder; this becomes an exception,
    // not an empty list.
    if(children == null) throw new Exception("Cannot list " + parent.getPath());
    List list = new ArrayList();
    for(int i = 0; i < children.length; i++) {
      list.add(new LocalFile(children[i]));
    }
    return list;
  }

  /**
   * @return the first file system root
   */
  public TFile getRootFile() {
    // When there are several roots, only the first is given.
    return new LocalFile(File.listRoots()[0]);
  }

  /**
   * @return the home folder
   */
  public TFile getDefaultRoot() {
    return new LocalFile(new File(System.getProperty("user.home")));
  }

  /**
   * @return a new empty list for the caller to fill with the folders it offers
   */
  public List getRoots() {
    return new ArrayList();
  }

  public TFile getParentFile(TFile file) {
    File parent = new File(file.getPath()).getParentFile();
    // A root has no parent, so an entry with a null path and an empty name stands for the level
    // above it.
    return (parent == null) ? new LocalFile(null, "", -1, -1, 1) : new LocalFile(parent);
  }

  public boolean createDirectory(TFile dir) {
    File file = new File(dir.getPath());
    // mkdirs is false when the folder already exists, so that case still counts as success.
    return file.mkdirs() || file.isDirectory();
  }

  public boolean deleteFile(TFile file, boolean recursive) {
    return delete(new File(file.getPath()), recursive);
  }

  private static boolean delete(File file, boolean recursive) {
    // Children go first because a folder must be empty to be deleted. Their failures are ignored,
    // and only this entry's result is returned; without recursive, a non-empty folder returns
    // false.
    File[] children = recursive ? file.listFiles() : null;
    for(int i = 0; children != null && i < children.length; i++) {
      delete(children[i], true);
    }
    return file.delete();
  }

  /**
   * Local operations report nothing.
   */
  public void addListener(ExplorerUIPlugin listener) {
  }

  public void disconnect() {
  }
}
