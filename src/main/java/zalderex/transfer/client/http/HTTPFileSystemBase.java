package zalderex.transfer.client.http;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import zalderex.transfer.client.core.TransferException;
import zalderex.transfer.client.core.TransferSystemBase;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;

/**
 * HTTPFileSystemBase
 * The HTTP client, URL, charset and credentials that every HTTP system shares.
 */
public abstract class HTTPFileSystemBase extends TransferSystemBase {

  private HttpClient httpClient = null;
  private List urls = new ArrayList();
  private String charset = "UTF-8";

  /**
   * Reads "url", "charset", "username", "password" and "account" (into the "dynamic" map).
   */
  @Override
  public void initialize() throws TransferException {
    super.initialize();
    httpClient = new HttpClient(new MultiThreadedHttpConnectionManager());
    String username = conf.getParameter("username");
    if(username != null && username.length() > 0) {
      httpClient.getParams().setAuthenticationPreemptive(true);
      httpClient.getState().setCredentials(AuthScope.ANY,
        new UsernamePasswordCredentials(username, conf.getParameter("password")));
    }
    String url = conf.getParameter("url");
    if(url != null && url.length() > 0) urls.add(url);
    String cs = conf.getParameter("charset");
    if(cs != null && cs.length() > 0) charset = cs;
    String account = conf.getParameter("account");
    if(account != null) getParameters("dynamic").put("account", account);
  }

  /**
   * @return the URLs the commands are posted to
   */
  public List getUrls() {
    return urls;
  }

  /**
   * @return the charset of the requests, UTF-8 unless "charset" is set
   */
  public String getCharset() {
    return charset;
  }

  /**
   * @param name String
   * @return the same map as getParameters(name)
   */
  public HashMap getPropertyMap(String name) {
    return getParameters(name);
  }

  public HttpClient getHttpClient() {
    return httpClient;
  }
}
