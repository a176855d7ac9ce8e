package zalderex.transfer.client.explorer.http;

import zalderex.transfer.client.core.BrowsableTransfer;
import zalderex.transfer.client.explorer.core.RemoteBrowser;
import zalderex.transfer.client.http.HTTPFileSystemBase;

/**
 * HTTPDownloadTransfer
 * TODO skeleton
 */
public class HTTPDownloadTransfer extends HTTPFileSystemBase implements BrowsableTransfer {

  public void setBrowser(RemoteBrowser browser) {
  }
}
