package zalderex.transfer.client.core;

/**
 * TransferInfoListener
 * Told of information lines of a transfer.
 */
public interface TransferInfoListener {

  /**
   * @param source the transfer system
   * @param message the information
   */
  public void transferInfo(TransferSystem source, String message);
}
