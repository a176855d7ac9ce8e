package zalderex.transfer.client.core;

import zalderex.transfer.client.explorer.core.RemoteBrowser;

/**
 * BrowsableTransfer
 * A transfer that walks selected folders with a browser.
 */
public interface BrowsableTransfer {

  /**
   * @param browser the browser that lists the folders to transfer
   */
  public void setBrowser(RemoteBrowser browser);
}
