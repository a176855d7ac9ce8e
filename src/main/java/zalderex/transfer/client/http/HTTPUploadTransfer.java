package zalderex.transfer.client.http;

/**
 * HTTPUploadTransfer
 * TODO skeleton
 */
public class HTTPUploadTransfer extends HTTPFileSystemBase {
}
