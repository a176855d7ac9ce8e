package zalderex.transfer.client.explorer.http;

import zalderex.transfer.client.explorer.core.TFile;

/**
 * HTTPFile
 * An entry of a file system browsed over HTTP.
 */
public class HTTPFile extends TFile {

    /**
     * @param path String
     * @param name String
     * @param lastModified long
     * @param size long
     * @param type 1 folder, 0 file, -1 unknown
     */
    public HTTPFile(String path, String name, long lastModified, long size, int type) {
        super(path, name, lastModified, size, type);
    }
}
