package zalderex.transfer.client.explorer.core;

/**
 * ExplorerUIPlugin
 * Shows the progress of the browsers' operations.
 */
public interface ExplorerUIPlugin {

  /**
   * An operation starts.
   * @param source ExplorerEntry
   */
  public void startProgress(ExplorerEntry source);

  /**
   * An operation ended; a failed source shows its message.
   * @param source ExplorerEntry
   */
  public void stopProgress(ExplorerEntry source);

  /**
   * @param source ExplorerEntry
   * @param busy an operation runs
   * @param status the progress is indeterminate
   * @param message the text to show, or null
   */
  public void updateProgress(ExplorerEntry source, boolean busy, boolean status, String message);
}
