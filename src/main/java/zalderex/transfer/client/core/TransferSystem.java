package zalderex.transfer.client.core;

import java.awt.Container;
import java.util.HashMap;
import java.util.List;

import zalderex.transfer.client.util.Conf;

/**
 * TransferSystem
 * A system that moves files; the explorer hands it files and named parameter maps, then starts it.
 */
public interface TransferSystem {

  /**
   * Hands over the configuration, before initialize.
   * @param conf Conf
   */
  public void setConf(Conf conf);

  /**
   * Reads the configuration and prepares the system.
   * @throws TransferException when the system cannot be used
   */
  public void initialize() throws TransferException;

  /**
   * @param container the container the user interface runs in
   */
  public void setParentContainer(Container container);

  /**
   * @param listener told of the progress and the end of a transfer
   */
  public void addTransferListener(TransferListener listener);

  /**
   * @param listener told when a transfer starts and ends
   */
  public void addTransferStateListener(TransferStateListener listener);

  /**
   * @param listener told of each file that fails
   */
  public void addTransferErrorListener(TransferErrorListener listener);

  /**
   * @param listener told of information lines
   */
  public void addTransferInfoListener(TransferInfoListener listener);

  /**
   * @param files the TFiles of the next transfer
   */
  public void setFiles(List files);

  /**
   * Returns the live parameter map of the given name, created when missing.
   * The "dynamic" map carries "account", "rootdir" and "localfolder".
   * @param name String
   * @return HashMap
   */
  public HashMap getParameters(String name);

  /**
   * Starts the transfer of the files on its own thread.
   */
  public void start();

  /**
   * Stops a running transfer.
   */
  public void cancel();
}
