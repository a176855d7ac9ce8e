package zalderex.transfer.client.sync;

/**
 * ItemCheck
 * What became of one item of a synchronization.
 */
public class ItemCheck {

  private int status;
  private String message;

  /**
   * @param status 0 done, else failed
   * @param message what happened
   */
  public ItemCheck(int status, String message) {
    this.status = status;
    this.message = message;
  }

  /**
   * @return 0 done, else failed
   */
  public int getStatus() {
    return status;
  }

  public String getMessage() {
    return message;
  }
}
