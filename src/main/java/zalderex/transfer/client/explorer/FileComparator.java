package zalderex.transfer.client.explorer;

import java.util.Comparator;

import zalderex.transfer.client.explorer.core.TFile;

/**
 * FileComparator
 * Orders TFiles: folders first, then by path; the same path compares equal.
 */
public class FileComparator implements Comparator {

  public int compare(Object o1, Object o2) {
    TFile file1 = (TFile)o1;
    TFile file2 = (TFile)o2;
    String path1 = String.valueOf(file1.getPath());
    String path2 = String.valueOf(file2.getPath());
    if(path1.equals(path2)) return 0;
    boolean dir1 = file1.getDirectoryType() == 1;
    boolean dir2 = file2.getDirectoryType() == 1;
    if(dir1 != dir2) return dir1 ? -1 : 1;
    return path1.compareTo(path2);
  }
}
