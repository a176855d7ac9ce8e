package zalderex.transfer.client.core;

import java.awt.Container;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import zalderex.transfer.client.explorer.core.RemoteBrowser;
import zalderex.transfer.client.explorer.core.TFile;
import zalderex.transfer.client.util.Conf;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * TransferSystemBase
 * What every transfer system shares: listeners, files, named parameter maps, configuration,
 * the transfer thread and its cancel flag, the copying and the folder walking. Subclasses do the
 * work in transfer().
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
    while(iter.hasNext()) {
      ((TransferListener)iter.next()).transferEnded(this, state, message);
    }
  }

  /**
   * Transfers the files; an exception fails the whole transfer.
   */
  protected void transfer() throws Exception {
  }

  public void cancel() {
    cancelled = true;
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
    while(iter.hasNext()) {
      ((TransferListener)iter.next()).transferProgress(this, file, done, total);
    }
  }

  protected void fireState(int state) {
    Iterator iter = new ArrayList(stateListeners).iterator();
    while(iter.hasNext()) {
      ((TransferStateListener)iter.next()).transferStateChanged(this, state);
    }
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
    while(iter.hasNext()) {
      ((TransferErrorListener)iter.next()).transferError(this, file, message);
    }
  }

  protected void fireInfo(String message) {
    Iterator iter = new ArrayList(infoListeners).iterator();
    while(iter.hasNext()) {
      ((TransferInfoListener)iter.next()).transferInfo(this, message);
    }
  }

  /**
   * Copies the bytes, telling the progress, until the end or a cancel.
   * @param done bytes of the transfer done so far, counted on
   * @return false when cancelled
   */
  protected boolean copy(InputStream in, OutputStream out, String name, long[] done, long total) throws IOException {
    byte[] buffer = new byte[16384];
    for(int n; !cancelled && (n = in.read(buffer)) >= 0; ) {
      out.write(buffer, 0, n);
      done[0] += n;
      fireProgress(name, done[0], total);
    }
    return !cancelled;
  }

  /**
   * @param browser lists the folders
   * @param selected TFiles
   * @return the selected entries and everything beneath the selected folders, each named by its path
   *   relative to the selection; a folder comes before what it holds
   */
  public static List walk(RemoteBrowser browser, List selected) throws Exception {
    List all = new ArrayList();
    for(int i = 0; i < selected.size(); i++) {
      TFile file = (TFile)selected.get(i);
      walk(browser, file, file.getName(), all);
    }
    return all;
  }

  /**
   * Adds the entry, named name, and for a folder everything beneath it, each named by its path below
   * name; a folder comes before what it holds.
   */
  private static void walk(RemoteBrowser browser, TFile file, String name, List out) throws Exception {
    out.add(new TFile(file.getPath(), name, file.getLastModified(), file.getSize(), file.getDirectoryType()) { });
    if(file.getDirectoryType() != 1) return;
    List children = browser.listFiles(file);
    for(int i = 0; i < children.size(); i++) {
      TFile child = (TFile)children.get(i);
      walk(browser, child, name + "/" + child.getName(), out);
    }
  }

  /**
   * @return dir and name joined by one "/"
   */
  protected static String join(String dir, String name) {
    if(dir == null || dir.length() == 0) {
      return name;
    }
    return dir.endsWith("/") ? dir + name : dir + "/" + name;
  }

  /**
   * @param files TFiles
   * @return the sum of the sizes of the files that are not folders
   */
  protected static long totalSize(List files) {
    long total = 0;
    for(int i = 0; i < files.size(); i++) {
      TFile file = (TFile)files.get(i);
      if(file.getDirectoryType() != 1) total += file.getSize();
    }
    return total;
  }
}
