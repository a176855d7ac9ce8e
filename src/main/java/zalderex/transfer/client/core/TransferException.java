package zalderex.transfer.client.core;

/**
 * TransferException
 * A transfer system cannot do what it was asked.
 */
public class TransferException extends Exception {

  /**
   * @param message String
   */
  public TransferException(String message) {
    super(message);
  }

  /**
   * @param cause Throwable
   */
  public TransferException(Throwable cause) {
    super(cause);
  }
}
