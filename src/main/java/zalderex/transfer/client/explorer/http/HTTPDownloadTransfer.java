package zalderex.transfer.client.explorer.http;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;

import zalderex.transfer.client.core.BrowsableTransfer;
import zalderex.transfer.client.explorer.core.RemoteBrowser;
import zalderex.transfer.client.explorer.core.TFile;
import zalderex.transfer.client.http.HTTPFileSystemBase;

import org.apache.commons.httpclient.methods.PostMethod;

/**
 * HTTPDownloadTransfer
 * Fetches each file ("get" command) into the local folder found in the "dynamic" map under "account";
 * selected folders are walked with the browser.
 */
public class HTTPDownloadTransfer extends HTTPFileSystemBase implements BrowsableTransfer {

    private RemoteBrowser browser = null;

    /**
     * @param browser lists the selected folders
     */
    public void setBrowser(RemoteBrowser browser) {
        this.browser = browser;
    }

    /**
     * Downloads the files, each into the local folder under its name relative to the selection.
     */
    @Override
    protected void transfer() throws Exception {
        List all = walk(browser, files);
        long total = totalSize(all);
        long[] done = { 0 };
        String folder = (String) getParameters("dynamic").get("account");
        for (int i = 0; i < all.size() && !cancelled; i++) {
            TFile file = (TFile) all.get(i);
            String name = file.getName();
            File target = new File(folder, name);
            if (file.getDirectoryType() == 1) {
                target.mkdirs();
                continue;
            }
            PostMethod post = new HTTPPostMethod((String) getUrls().get(0));
            OutputStream out = null;
            try {
                post.setRequestHeader(HTTPRemoteTFileSystem.HEADER_FILESYSTEM, HTTPRemoteTFileSystem.class.getName());
                post.addRequestHeader("Content-Type", "text/html; charset=" + getCharset());
                post.addParameter("cmd", "get");
                post.addParameter("val1", file.getPath());
                if (getHttpClient().executeMethod(post) != 200) {
                    fireError(name, post.getStatusLine().toString());
                    continue;
                }
                target.getParentFile().mkdirs();
                out = new FileOutputStream(target);
                if (copy(post.getResponseBodyAsStream(), out, name, done, total)) fireTransferred(name);
            } catch (Exception e) {
                if (!cancelled) fireError(name, e.toString());
            } finally {
                if (out != null) out.close();
                // Aborting closes the connection, so the rest of the body is not read on release.
                if (cancelled) {
                    post.abort();
                    target.delete();
                }
                post.releaseConnection();
            }
        }
    }
}
