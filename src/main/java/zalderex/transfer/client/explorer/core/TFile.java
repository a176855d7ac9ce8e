package zalderex.transfer.client.explorer.core;

/**
 * TFile
 * An entry of a browsed file system: a path, a name, its last modification, size and type.
 */
public abstract class TFile {

  private String path;
  private String name;
  private long lastModified;
  private long size;
  private int directoryType;

  /**
   * @param path the full path
   * @param name the name shown, or the path relative to a transfer's folder
   * @param lastModified milliseconds, -1 when unknown
   * @param size bytes, -1 when unknown
   * @param directoryType 1 folder, 0 file, -1 unknown
   */
  public TFile(String path, String name, long lastModified, long size, int directoryType) {
    this.path = path;
    this.name = name;
    this.lastModified = lastModified;
    this.size = size;
    this.directoryType = directoryType;
  }

  public String getPath() {
    return path;
  }

  /**
   * @return the full path, the same as getPath
   */
  public String getFullPath() {
    return path;
  }

  public String getName() {
    return name;
  }

  public long getSize() {
    return size;
  }

  public long getLastModified() {
    return lastModified;
  }

  /**
   * @return 1 folder, 0 file, -1 unknown
   */
  public int getDirectoryType() {
    return directoryType;
  }

  @Override
  public String toString() {
    return path;
  }
}
