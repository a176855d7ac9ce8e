/*
 * Turns the events of a transfer system into the state of one progress bar: it listens for
 * progress, starts, errors and ends, and maps each to a percentage and a text. Every update goes
 * through show, which posts it to the event thread, because TransferSystemBase fires these events
 * from its own transfer thread. A start makes the bar indeterminate; progress, errors and the end
 * make it determinate again.
 */
package zalderex.transfer.client.explorer;

import java.awt.BorderLayout;

import javax.swing.JProgressBar;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

import zalderex.transfer.client.core.TransferErrorListener;
import zalderex.transfer.client.core.TransferListener;
import zalderex.transfer.client.core.TransferStateListener;
import zalderex.transfer.client.core.TransferSystem;
import zalderex.transfer.client.util.Conf;

/**
 * ActionToolBar
 * Holds the progress bar, which shows the progress, the errors and the end of the transfers.
 */
public class ActionToolBar extends JToolBar implements TransferListener, TransferStateListener, TransferErrorListener {

  private JProgressBar progressBar = new JProgressBar(0, 100);
  private TransferSystem transferSystem = null;

  /**
   * @param conf Conf
   */
  public ActionToolBar(Conf conf) {
    setFloatable(false);
    setLayout(new BorderLayout());
    progressBar.setStringPainted(true);
    progressBar.setString("");
    add(progressBar, BorderLayout.CENTER);
  }

  /**
   * @param transferSystem the upload system of the explorer
   */
  public void setTransferSystem(TransferSystem transferSystem) {
    this.transferSystem = transferSystem;
  }

  public JProgressBar getProgressBar() {
    return progressBar;
  }

  public void transferProgress(TransferSystem source, final String file, final long done, final long total) {
    // With total unknown (-1) or zero the percentage is 0, so there is no division by zero; 4096
    // of 16384 bytes gives 25.
    final int percent = (total > 0) ? (int)(done * 100 / total) : 0;
    show(false, percent, file + " " + percent + "%");
  }

  public void transferEnded(TransferSystem source, int state, String message) {
    // Only FINISHED fills the bar; a cancelled or failed end passes -1 and so keeps the last
    // percentage.
    show(false, state == FINISHED ? 100 : -1, message);
  }

  public void transferStateChanged(TransferSystem source, int state) {
    if(state == STARTED) show(true, 0, "Transfer started");
  }

  public void transferError(TransferSystem source, String file, String message) {
    // A null file means the whole transfer failed, so only the message is shown.
    show(false, -1, "Error: " + (file != null ? file + ": " : "") + message);
  }

  /**
   * Sets the bar on the event thread.
   * @param value the percentage, -1 to keep it
   */
  private void show(final boolean indeterminate, final int value, final String text) {
    // Queued updates run in the order they were posted, so the last event's text is the one left
    // showing.
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        progressBar.setIndeterminate(indeterminate);
        if(value >= 0) progressBar.setValue(value);
        progressBar.setString(text);
      }
    });
  }
}
