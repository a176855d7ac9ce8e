/*
 * Logs transfer events as timestamped lines in a read-only text area. Events may arrive on any
 * thread, so each line is formatted on the caller's thread and appended on the Swing event thread.
 * Progress logs a file only when it differs from the last one seen. An ended transfer clears that,
 * so the next transfer logs its first file again.
 */
package zalderex.transfer.client.info;

import java.awt.BorderLayout;
import java.text.DateFormat;
import java.util.Date;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import zalderex.transfer.client.core.TransferErrorListener;
import zalderex.transfer.client.core.TransferInfoListener;
import zalderex.transfer.client.core.TransferListener;
import zalderex.transfer.client.core.TransferStateListener;
import zalderex.transfer.client.core.TransferSystem;
import zalderex.transfer.client.util.Conf;

/**
 * InfoPanel
 * A text area that logs the events of the transfers.
 */
public class InfoPanel extends JPanel implements TransferListener, TransferStateListener, TransferErrorListener, TransferInfoListener {

  private JTextArea textArea = new JTextArea();
  private TransferSystem transferSystem = null;
  /**
   * The last file seen in progress events, so a stream of progress for one file gives one line.
   */
  private String lastFile = null;

  /**
   * @param conf Conf
   */
  public InfoPanel(Conf conf) {
    super(new BorderLayout());
    textArea.setEditable(false);
    add(new JScrollPane(textArea), BorderLayout.CENTER);
  }

  /**
   * @param transferSystem the upload system of the explorer
   */
  public void setTransferSystem(TransferSystem transferSystem) {
    this.transferSystem = transferSystem;
  }

  public JTextArea getTextArea() {
    return textArea;
  }

  /**
   * Empties the log.
   */
  public void clearText() {
    textArea.setText("");
  }

  public void transferProgress(TransferSystem source, String file, long done, long total) {
    // Progress for a, a, b logs a and b; a null file logs nothing.
    if(file != null && !file.equals(lastFile)) log("Transferring " + file);
    lastFile = file;
  }

  public void transferEnded(TransferSystem source, int state, String message) {
    lastFile = null;
    log(message);
  }

  public void transferStateChanged(TransferSystem source, int state) {
    // Other states are not logged; the end comes through transferEnded.
    if(state == STARTED) log("Transfer started");
  }

  public void transferError(TransferSystem source, String file, String message) {
    // The file prefix is left out when the error concerns no file.
    log("Error: " + (file != null ? file + ": " : "") + message);
  }

  public void transferInfo(TransferSystem source, String message) {
    log(message);
  }

  /**
   * Appends a line on the event thread.
   */
  private void log(String message) {
    // The time is taken when the event arrives, not when the line is appended.
    final String line = DateFormat.getTimeInstance().format(new Date()) + " " + message + "\n";
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        textArea.append(line);
      }
    });
  }
}
