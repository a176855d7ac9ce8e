package zalderex.transfer.client.core;

/**
 * TransferErrorListener
 * Told of each file that could not be transferred.
 */
public interface TransferErrorListener {

  /**
   * @param source the transfer system
   * @param file the name of the file, null when the whole transfer failed
   * @param message the reason
   */
  public void transferError(TransferSystem source, String file, String message);
}
