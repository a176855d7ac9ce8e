package zalderex.transfer.client.explorer.ftp;

import zalderex.transfer.client.explorer.core.TFile;

/**
 * FTPFile
 * An entry of a file system browsed over FTP.
 */
public class FTPFile extends TFile {

  /**
   * @param path String
   * @param name String
   * @param lastModified long
   * @param size long
   * @param type 1 folder, 0 file, -1 unknown
   */
  public FTPFile(String path, String name, long lastModified, long size, int type) {
    super(path, name, lastModified, size, type);
  }
}
