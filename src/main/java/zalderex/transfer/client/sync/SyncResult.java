package zalderex.transfer.client.sync;

import zalderex.transfer.client.explorer.core.TFile;

/**
 * SyncResult
 * One synchronization of a local and a remote folder, and whether the user cancelled it.
 */
public class SyncResult {

  private String directory;
  private TFile localFile;
  private TFile remoteFile;
  private int side;
  private volatile boolean cancelled = false;

  /**
   * @param directory the name shown in the dialogs' titles
   * @param localFile the local folder
   * @param remoteFile the remote folder
   * @param side 1: the remote side is made like the local one; 0: the local side like the remote one
   */
  public SyncResult(String directory, TFile localFile, TFile remoteFile, int side) {
    this.directory = directory;
    this.localFile = localFile;
    this.remoteFile = remoteFile;
    this.side = side;
  }

  public String getDirectory() {
    return directory;
  }

  public TFile getLocalFile() {
    return localFile;
  }

  public TFile getRemoteFile() {
    return remoteFile;
  }

  /**
   * @return 1: uploads to the remote side; 0: downloads to the local side
   */
  public int getSide() {
    return side;
  }

  public void setCancelled(boolean cancelled) {
    this.cancelled = cancelled;
  }

  public boolean isCancelled() {
    return cancelled;
  }
}
