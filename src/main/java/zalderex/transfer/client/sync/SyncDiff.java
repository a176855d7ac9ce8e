package zalderex.transfer.client.sync;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import zalderex.transfer.client.explorer.core.TFile;

/**
 * SyncDiff
 * What a synchronization found to do, in ten lists of TFiles, and what became of each item.
 */
public class SyncDiff {

  private String name;
  private TFile localRoot;
  private TFile remoteRoot;
  private int localCount = 0;
  private int remoteCount = 0;
  private boolean complete = false;
  private String message = null;

  private List uploadsAdded = new ArrayList();
  private List uploadsChanged = new ArrayList();
  private List uploadConflicts = new ArrayList();
  private List remoteFolders = new ArrayList();
  private List remoteDeletes = new ArrayList();
  private List downloadsAdded = new ArrayList();
  private List downloadsChanged = new ArrayList();
  private List downloadConflicts = new ArrayList();
  private List localFolders = new ArrayList();
  private List localDeletes = new ArrayList();
  private HashMap itemChecks = new HashMap();

  /**
   * @param name the name of the synchronization
   * @param localRoot the local folder
   * @param remoteRoot the remote folder
   */
  public SyncDiff(String name, TFile localRoot, TFile remoteRoot) {
    this.name = name;
    this.localRoot = localRoot;
    this.remoteRoot = remoteRoot;
  }

  public String getName() {
    return name;
  }

  public TFile getLocalRoot() {
    return localRoot;
  }

  public TFile getRemoteRoot() {
    return remoteRoot;
  }

  /**
   * @return the entries listed on the local side
   */
  public int getLocalCount() {
    return localCount;
  }

  public void setLocalCount(int localCount) {
    this.localCount = localCount;
  }

  /**
   * @return the entries listed on the remote side
   */
  public int getRemoteCount() {
    return remoteCount;
  }

  public void setRemoteCount(int remoteCount) {
    this.remoteCount = remoteCount;
  }

  /**
   * @return true when both sides were listed in full
   */
  public boolean isComplete() {
    return complete;
  }

  public void setComplete(boolean complete) {
    this.complete = complete;
  }

  /**
   * @return a note on the synchronization, or null
   */
  public String getMessage() {
    return message;
  }

  public void setMessage(String message) {
    this.message = message;
  }

  public List getUploadsAdded() {
    return uploadsAdded;
  }

  public List getUploadsChanged() {
    return uploadsChanged;
  }

  public List getUploadConflicts() {
    return uploadConflicts;
  }

  public List getRemoteFolders() {
    return remoteFolders;
  }

  public List getRemoteDeletes() {
    return remoteDeletes;
  }

  public List getDownloadsAdded() {
    return downloadsAdded;
  }

  public List getDownloadsChanged() {
    return downloadsChanged;
  }

  public List getDownloadConflicts() {
    return downloadConflicts;
  }

  public List getLocalFolders() {
    return localFolders;
  }

  public List getLocalDeletes() {
    return localDeletes;
  }

  /**
   * @param item an item of one of the lists
   * @return what became of it, or null when it was not done
   */
  public synchronized ItemCheck getItemCheck(Object item) {
    return (ItemCheck)itemChecks.get(item);
  }

  public synchronized void setItemCheck(Object item, ItemCheck check) {
    itemChecks.put(item, check);
  }
}
