package zalderex.transfer.client.http;

/**
 * HTTPSettings
 * The settings of an HTTP file system; none are kept yet.
 */
public class HTTPSettings {
}
