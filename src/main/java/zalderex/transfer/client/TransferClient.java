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
    final Conf conf = createConf(args);
    final TransferSystem upload = createUploadSystem(conf);
    if(upload == null) {
      LOG.error("No transfer system for mode " + conf.getParameter("mode") + ": set mode=http|https|ftp|ftps or transfersystem=<class>");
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

  /**
   * @param args name=value parameters
   * @return the configuration holding them
   */
  public static Conf createConf(String[] args) {
    Conf conf = new Conf();
    for(int i = 0; i < args.length; i++) {
      int pos = args[i].indexOf('=');
      if(pos > 0) conf.setParameter(args[i].substring(0, pos), args[i].substring(pos + 1));
    }
    return conf;
  }

  /**
   * Creates the upload system of the mode: HTTP for http/https, FTP for ftp/ftps, else the class
   * named by "transfersystem".
   * @param conf Conf
   * @return the system, or null when there is none
   */
  public static TransferSystem createUploadSystem(Conf conf) {
    String mode = conf.getParameter("mode");
    String uploadClass = conf.getParameter("transfersystem");
    if("http".equalsIgnoreCase(mode) || "https".equalsIgnoreCase(mode)) {
      uploadClass = "zalderex.transfer.client.http.HTTPUploadTransfer";
    } else if("ftp".equalsIgnoreCase(mode) || "ftps".equalsIgnoreCase(mode)) {
      uploadClass = "zalderex.transfer.client.ftp.FTPUploadTransfer";
    }
    return (uploadClass != null) ? conf.createTransferSystem(uploadClass) : null;
  }
}
