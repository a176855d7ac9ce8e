package zalderex.transfer.client.explorer.http;

import org.apache.commons.httpclient.methods.PostMethod;

/**
 * HTTPPostMethod
 * A form POST to the file system's URL.
 */
public class HTTPPostMethod extends PostMethod {

    /**
     * @param url String
     */
    public HTTPPostMethod(String url) {
        super(url);
    }
}
