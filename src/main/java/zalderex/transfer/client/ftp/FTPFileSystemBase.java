package zalderex.transfer.client.ftp;

import java.io.IOException;
import java.net.URI;

import zalderex.transfer.client.core.TransferException;
import zalderex.transfer.client.core.TransferSystemBase;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPSClient;
import org.apache.commons.net.util.TrustManagerUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * FTPFileSystemBase
 * The FTP connection that every FTP system shares: server, login, TLS for mode "ftps",
 * passive mode and binary files.
 */
public abstract class FTPFileSystemBase extends TransferSystemBase {

  private static final Log LOG = LogFactory.getLog(FTPFileSystemBase.class);

  private String host = null;
  private int port = 21;
  private boolean secure = false;
  private FTPClient client = null;

  /**
   * Reads "url" (ftp://host:port/), "mode" and "account" (into the "dynamic" map); connects later.
   */
  @Override
  public void initialize() throws TransferException {
    super.initialize();
    try {
      URI uri = new URI(conf.getParameter("url"));
      host = uri.getHost();
      if(uri.getPort() > 0) port = uri.getPort();
    } catch(Exception e) {
      throw new TransferException("Bad FTP url " + conf.getParameter("url"));
    }
    secure = "ftps".equalsIgnoreCase(conf.getParameter("mode"));
    String account = conf.getParameter("account");
    if(account != null) getParameters("dynamic").put("account", account);
  }

  /**
   * Returns the open connection, or connects and logs in with "username" and "password" when there is
   * none or it was dropped.
   * For "ftps" the server's certificate must be trusted by the JSSE trust store
   * (javax.net.ssl.trustStore, else the Java cacerts).
   * @return the logged in client
   * @throws Exception with the server's reply when the connection or login is refused
   */
  protected synchronized FTPClient client() throws Exception {
    if(client != null) {
      try {
        if(client.sendNoOp()) return client;
      } catch(IOException e) {
        LOG.info("Reconnecting: " + e.getMessage());
      }
      disconnect();
    }
    FTPClient c = secure ? new FTPSClient() : new FTPClient();
    if(secure) ((FTPSClient)c).setTrustManager(TrustManagerUtils.getDefaultTrustManager(null));
    c.setControlEncoding("UTF-8");
    c.connect(host, port);
    if(!c.login(conf.getParameter("username"), conf.getParameter("password"))) {
      String reply = reply(c);
      c.disconnect();
      throw new IOException(reply);
    }
    if(secure) {
      ((FTPSClient)c).execPBSZ(0);
      ((FTPSClient)c).execPROT("P");
    }
    c.enterLocalPassiveMode();
    c.setFileType(FTP.BINARY_FILE_TYPE);
    client = c;
    return c;
  }

  /**
   * Closes the connection, if there is one.
   */
  public synchronized void disconnect() {
    try {
      if(client != null) client.disconnect();
    } catch(IOException e) {
      LOG.debug(e);
    }
    client = null;
  }

  protected static String reply(FTPClient c) {
    return c.getReplyString().trim();
  }
}
