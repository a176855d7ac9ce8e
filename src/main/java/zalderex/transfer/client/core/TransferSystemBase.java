package zalderex.transfer.client.core;

import java.awt.Container;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import zalderex.transfer.client.util.Conf;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * TransferSystemBase
 * What every transfer system shares: listeners, files, named parameter maps, configuration,
 * the transfer thread and its cancel flag. Subclasses do the work in transfer().
 */
public abstract class TransferSystemBase implements TransferSystem {

  private static final Log LOG = LogFactory.getLog(TransferSystemBase.class);

  protected Conf conf = null;
  protected Container parentContainer = null;
  protected List files = new ArrayList();
  protected volatile boolean cancelled = false;

  private HashMap parameterMaps = new HashMap();
  private List transferListeners = new ArrayList();
  private List stateListeners = new ArrayList();
  private List errorListeners = new ArrayList();
  private List infoListeners = new ArrayList();
  private int errors = 0;
  private int transferred = 0;

  public void setConf(Conf conf) {
    this.conf = conf;
  }

  public Conf getConf() {
    return conf;
  }

  /**
   * Nothing to prepare here; subclasses read their settings.
   */
  public void initialize() throws TransferException {
  }

  public void setParentContainer(Container container) {
    parentContainer = container;
  }

  public void addTransferListener(TransferListener listener) {
    transferListeners.add(listener);
  }

  public void addTransferStateListener(TransferStateListener listener) {
    stateListeners.add(listener);
  }

  public void addTransferErrorListener(TransferErrorListener listener) {
    errorListeners.add(listener);
  }

  public void addTransferInfoListener(TransferInfoListener listener) {
    infoListeners.add(listener);
  }

  public void setFiles(List files) {
    this.files = (files == null) ? new ArrayList() : new ArrayList(files);
  }

  public List getFiles() {
    return files;
  }

  public synchronized HashMap getParameters(String name) {
    HashMap map = (HashMap)parameterMaps.get(name);
    if(map == null) {
      map = new HashMap();
      parameterMaps.put(name, map);
    }
    return map;
  }

  /**
   * Runs transfer() on a new thread and tells the listeners how it ended.
   */
  public void start() {
    cancelled = false;
    new Thread("transfer-" + getClass().getName()) {
      @Override
      public void run() {
        runTransfer();
      }
    }.start();
  }

  /**
   * Runs the transfer on the calling thread.
   */
  protected void runTransfer() {
    errors = 0;
    transferred = 0;
    fireState(TransferStateListener.STARTED);
    try {
      transfer();
    } catch(Exception e) {
      LOG.error(e.getMessage(), e);
      fireError(null, String.valueOf(e.getMessage()));
    }
    int state = TransferStateListener.FINISHED;
    String message = "Transfer finished: " + transferred + " file(s)";
    if(cancelled) {
      state = TransferStateListener.CANCELLED;
      message = "Transfer cancelled";
    } else if(errors > 0) {
      state = TransferStateListener.FAILED;
      message = "Transfer failed: " + errors + " error(s)";
    }
    LOG.info(message);
    fireState(state);
    Iterator iter = new ArrayList(transferListeners).iterator();
    while(iter.hasNext()) ((TransferListener)iter.next()).transferEnded(this, state, message);
  }

  /**
   * Transfers the files; an exception fails the whole transfer.
   */
  protected void transfer() throws Exception {
  }

  public void cancel() {
    cancelled = true;
  }

  public boolean isCancelled() {
    return cancelled;
  }

  /**
   * Counts a file that was transferred.
   * @param file its name
   */
  protected void fireTransferred(String file) {
    transferred++;
    fireInfo("Transferred " + file);
  }

  protected void fireProgress(String file, long done, long total) {
    Iterator iter = new ArrayList(transferListeners).iterator();
    while(iter.hasNext()) ((TransferListener)iter.next()).transferProgress(this, file, done, total);
  }

  protected void fireState(int state) {
    Iterator iter = new ArrayList(stateListeners).iterator();
    while(iter.hasNext()) ((TransferStateListener)iter.next()).transferStateChanged(this, state);
  }

  /**
   * Reports a failed file; the transfer then ends as failed.
   * @param file its name, null for the whole transfer
   * @param message the reason
   */
  protected void fireError(String file, String message) {
    errors++;
    LOG.error(file + ": " + message);
    Iterator iter = new ArrayList(errorListeners).iterator();
    while(iter.hasNext()) ((TransferErrorListener)iter.next()).transferError(this, file, message);
  }

  protected void fireInfo(String message) {
    Iterator iter = new ArrayList(infoListeners).iterator();
    while(iter.hasNext()) ((TransferInfoListener)iter.next()).transferInfo(this, message);
  }
}
