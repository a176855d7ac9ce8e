package zalderex.transfer.client.http;

import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import zalderex.transfer.client.explorer.core.TFile;
import zalderex.transfer.client.explorer.http.HTTPPostMethod;
import zalderex.transfer.client.explorer.http.HTTPRemoteTFileSystem;

import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.httpclient.methods.multipart.FilePartSource;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.httpclient.methods.multipart.StringPart;
import org.apache.commons.httpclient.util.EncodingUtil;

/**
 * HTTPUploadTransfer
 * Posts each file as a multipart form to the URL: the "dynamic" map as fields, the file under its
 * (relative) name. A folder is made under "account" with the "mkdir" command.
 */
public class HTTPUploadTransfer extends HTTPFileSystemBase {

  private long done = 0;

  /**
   * Uploads the files one by one, counting the bytes as they are sent.
   */
  @Override
  protected void transfer() throws Exception {
    final long total = totalSize(files);
    done = 0;
    for(int i = 0; i < files.size() && !cancelled; i++) {
      TFile file = (TFile)files.get(i);
      final String name = file.getName();
      final long base = done;
      final String charset = getCharset();
      PostMethod post = new HTTPPostMethod((String)getUrls().get(0));
      try {
        if(file.getDirectoryType() == 1) {
          // the folder is made with the command the browser sends
          post.setRequestHeader(HTTPRemoteTFileSystem.HEADER_FILESYSTEM, HTTPRemoteTFileSystem.class.getName());
          post.addRequestHeader("Content-Type", "text/html; charset=" + getCharset());
          post.addParameter(HTTPRemoteTFileSystem.PARAM_CMD, HTTPRemoteTFileSystem.CMD_MKDIR);
          post.addParameter(HTTPRemoteTFileSystem.PARAM_VAL1, join((String)getParameters("dynamic").get("account"), name));
          int status = getHttpClient().executeMethod(post);
          if(status != 200 && status != 204) fireError(name, post.getStatusLine().toString());
          continue;
        }
        List parts = new ArrayList();
        Iterator iter = getParameters("dynamic").entrySet().iterator();
        while(iter.hasNext()) {
          Map.Entry e = (Map.Entry)iter.next();
          parts.add(new StringPart((String)e.getKey(), String.valueOf(e.getValue()), getCharset()));
        }
        // A retry after a failure opens the file again and counts from the file's start.
        parts.add(new FilePart("file", new FilePartSource(name, new File(file.getPath())) {
          @Override
          public InputStream createInputStream() throws IOException {
            done = base;
            return new FilterInputStream(super.createInputStream()) {
              @Override
              public int read(byte[] b, int off, int len) throws IOException {
                // InterruptedIOException: HttpClient does not retry it
                if(cancelled) throw new InterruptedIOException("Transfer cancelled");
                int n = super.read(b, off, len);
                if(n > 0) {
                  done += n;
                  fireProgress(name, done, total);
                }
                return n;
              }
            };
          }
        }) {
          // FilePart writes the name in ASCII; it is sent in the charset of the other fields
          @Override
          protected void sendDispositionHeader(OutputStream out) throws IOException {
            out.write(EncodingUtil.getBytes(CONTENT_DISPOSITION + QUOTE + getName() + QUOTE + FILE_NAME + QUOTE + name + QUOTE, charset));
          }
        });
        post.setRequestEntity(new MultipartRequestEntity((Part[])parts.toArray(new Part[parts.size()]), post.getParams()));
        if(getHttpClient().executeMethod(post) == 200) {
          fireTransferred(name);
        } else {
          fireError(name, post.getStatusLine().toString());
        }
      } catch(Exception e) {
        if(!cancelled) fireError(name, e.toString());
      } finally {
        post.releaseConnection();
      }
    }
  }
}
