package zalderex.transfer.client.explorer.core;

import java.util.List;

/**
 * RemoteBrowser
 * A browsable file system, remote or local.
 */
public interface RemoteBrowser {

  /**
   * @param parent a folder
   * @return the TFiles in it
   * @throws Exception when it cannot be listed
   */
  public List listFiles(TFile parent) throws Exception;

  /**
   * @return the top folder of the file system
   */
  public TFile getRootFile();

  /**
   * @return the folder a user starts in
   */
  public TFile getDefaultRoot();

  /**
   * @return a list of top folders, or null when there is none
   */
  public List getRoots();

  /**
   * @param file TFile
   * @return the folder holding the file, or an entry with a null path at the top
   */
  public TFile getParentFile(TFile file);

  /**
   * @param dir the folder to create
   * @return true when it was created
   */
  public boolean createDirectory(TFile dir);

  /**
   * @param file the entry to delete
   * @param recursive delete a folder with what it holds
   * @return true when it was deleted
   */
  public boolean deleteFile(TFile file, boolean recursive);

  /**
   * @param listener told of the browser's operations
   */
  public void addListener(ExplorerUIPlugin listener);

  /**
   * Closes the connection, if there is one.
   */
  public void disconnect();
}
