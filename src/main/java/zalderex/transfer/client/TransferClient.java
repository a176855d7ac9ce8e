package zalderex.transfer.client;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import zalderex.transfer.client.core.TransferSystem;
import zalderex.transfer.client.explorer.ExplorerTransferUI;
import zalderex.transfer.client.util.Conf;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * TransferClient
 * Starts the explorer in a window. Each argument name=value is a parameter.
 */
public class TransferClient {

  private static final Log LOG = LogFactory.getLog(TransferClient.class);

  /**
   * @param args name=value parameters
   */
  public static void main(String[] args) {
    final Conf conf = new Conf();
    for(int i = 0; i < args.length; i++) {
      int pos = args[i].indexOf('=');
      if(pos > 0) conf.setParameter(args[i].substring(0, pos), args[i].substring(pos + 1));
    }

    String mode = conf.getParameter("mode");
    String uploadClass = conf.getParameter("transfersystem");
    if("http".equalsIgnoreCase(mode) || "https".equalsIgnoreCase(mode)) {
      uploadClass = "zalderex.transfer.client.http.HTTPUploadTransfer";
    } else if("ftp".equalsIgnoreCase(mode) || "ftps".equalsIgnoreCase(mode)) {
      uploadClass = "zalderex.transfer.client.ftp.FTPUploadTransfer";
    }
    final TransferSystem upload = (uploadClass != null) ? conf.createTransferSystem(uploadClass) : null;
    if(upload == null) {
      LOG.error("No transfer system for mode " + mode + ": set mode=http|https|ftp|ftps or transfersystem=<class>");
      System.exit(1);
    }

    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        JFrame frame = new JFrame("Transfer Client");
        final ExplorerTransferUI ui = new ExplorerTransferUI();
        ui.init(frame, conf, upload);
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.addWindowListener(new WindowAdapter() {
          @Override
          public void windowClosing(WindowEvent e) {
            ui.stop();
          }
        });
        frame.setSize(960, 640);
        frame.setVisible(true);
      }
    });
  }
}
