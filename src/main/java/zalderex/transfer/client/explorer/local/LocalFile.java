package zalderex.transfer.client.explorer.local;

import java.io.File;

import zalderex.transfer.client.explorer.core.TFile;

/**
 * LocalFile
 * An entry of the local file system.
 */
public class LocalFile extends TFile {

  /**
   * @param file the local file or folder
   */
  public LocalFile(File file) {
    this(file.getAbsolutePath(), file.getName().length() > 0 ? file.getName() : file.getAbsolutePath(),
         file.lastModified(), file.isDirectory() ? -1 : file.length(), file.isDirectory() ? 1 : 0);
  }

  /**
   * @param path String
   * @param name String
   * @param lastModified long
   * @param size long
   * @param type 1 folder, 0 file, -1 unknown
   */
  public LocalFile(String path, String name, long lastModified, long size, int type) {
    super(path, name, lastModified, size, type);
  }
}
