package zalderex.transfer.client.core;

/**
 * TransferListener
 * Told of the progress of a transfer and of its end.
 */
public interface TransferListener {

  /**
   * @param source the transfer system
   * @param file the name of the file being transferred
   * @param done bytes transferred so far
   * @param total bytes of the whole transfer, -1 when unknown
   */
  public void transferProgress(TransferSystem source, String file, long done, long total);

  /**
   * @param source the transfer system
   * @param state FINISHED, CANCELLED or FAILED of TransferStateListener
   * @param message what the end was
   */
  public void transferEnded(TransferSystem source, int state, String message);
}
