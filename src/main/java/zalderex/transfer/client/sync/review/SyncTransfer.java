package zalderex.transfer.client.sync.review;

import java.util.HashMap;

import zalderex.transfer.client.core.TransferSystem;
import zalderex.transfer.client.explorer.core.RemoteBrowser;
import zalderex.transfer.client.explorer.core.TFile;
import zalderex.transfer.client.sync.SyncDiff;
import zalderex.transfer.client.sync.SyncProgress;
import zalderex.transfer.client.sync.SyncResult;

/**
 * SyncTransfer
 * TODO skeleton
 */
public class SyncTransfer {

  public SyncTransfer(TransferSystem upload, TransferSystem download) {
  }

  public void addSyncListener(SyncListener listener) {
  }

  public void setMode(HashMap mode) {
  }

  public void synchronize(RemoteBrowser localBrowser, TFile localRoot, RemoteBrowser remoteBrowser, TFile remoteRoot,
                          int side, boolean recurse, boolean delete, int inc,
                          SyncProgress localProgress, SyncProgress remoteProgress, String sessionId) {
  }

  public void runSync(SyncResult result, SyncDiff diff) {
  }

  public void finishSync(String directory, boolean done) {
  }

  public void cancel() {
  }
}
