package zalderex.transfer.client.explorer.core;

/**
 * ExplorerEntry
 * The outcome of a browser operation.
 */
public class ExplorerEntry {

  public static final int LIST_FILES     = 1;
  public static final int MAKE_DIRECTORY = 2;
  public static final int MOVE_FILE      = 3;
  public static final int DELETE_FILE    = 4;
  public static final int CUSTOM_COMMAND = 5;
  public static final int EXTENDED_INFO  = 6;

  private Object source;
  private int type;
  private boolean successful;
  private String message;

  /**
   * @param source the browser
   * @param type LIST_FILES, MAKE_DIRECTORY, ...
   * @param successful whether the operation worked
   * @param message what happened, or null
   */
  public ExplorerEntry(Object source, int type, boolean successful, String message) {
    this.source = source;
    this.type = type;
    this.successful = successful;
    this.message = message;
  }

  public int getType() {
    return type;
  }

  public boolean isSuccessful() {
    return successful;
  }

  public String getMessage() {
    return message;
  }
}
