package zalderex.transfer.client.core;

/**
 * TransferStateListener
 * Told when a transfer starts and how it ends.
 */
public interface TransferStateListener {

  public static final int STARTED   = 1;
  public static final int FINISHED  = 2;
  public static final int CANCELLED = 3;
  public static final int FAILED    = 4;

  /**
   * @param source the transfer system
   * @param state STARTED, FINISHED, CANCELLED or FAILED
   */
  public void transferStateChanged(TransferSystem source, int state);
}
