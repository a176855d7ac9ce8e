package zalderex.transfer.client.core;

import java.awt.Container;

import zalderex.transfer.client.util.Conf;

/**
 * TransferUIPlugin
 * A user interface for a transfer system.
 */
public interface TransferUIPlugin {

  /**
   * Builds the user interface in the container.
   * @param container Container
   * @param conf Conf
   * @param transferSystem the system used for uploads
   * @return true when the interface was built
   */
  public boolean init(Container container, Conf conf, TransferSystem transferSystem);

  /**
   * Called when the container closes.
   */
  public void stop();

  /**
   * @param locale String
   * @return the name shown for this interface
   */
  public String getDisplayName(String locale);

  /**
   * Empties the information shown.
   */
  public void clearInfo();
}
