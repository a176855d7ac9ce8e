package zalderex.transfer.client.explorer;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import com.sun.net.httpserver.HttpServer;

import zalderex.transfer.client.TransferClient;
import zalderex.transfer.client.util.Conf;

/**
 * Builds the explorer as TransferClient does and drives it as a user would.
 */
public class UITestSupport {

  /** Starts the HTTP stand-in on a folder. */
  public static HttpServer startServer(File root) throws Exception {
    return stubs.HttpFileServer.start(root, 0);
  }

  public static String url(HttpServer server) {
    return "url=http://127.0.0.1:" + server.getAddress().getPort() + "/";
  }

  /** Creates the configuration and the upload system of the parameters, then inits the explorer on the event thread. */
  public static ExplorerTransferUI explorer(String... params) throws Exception {
    final Conf conf = TransferClient.createConf(params);
    final ExplorerTransferUI ui = new ExplorerTransferUI();
    SwingUtilities.invokeAndWait(() -> ui.init(new JPanel(), conf, TransferClient.createUploadSystem(conf)));
    flush();
    return ui;
  }

  /** Opens the explorer in HTTP mode on the server's root folder and a local folder, with more parameters. */
  public static ExplorerTransferUI open(HttpServer server, File local, String... more) throws Exception {
    String[] params = { "mode=http", url(server), "account=/", "startdir=" + local };
    String[] all = Arrays.copyOf(params, params.length + more.length);
    System.arraycopy(more, 0, all, params.length, more.length);
    return explorer(all);
  }

  /** Runs what is queued on the event thread. */
  public static void flush() throws Exception {
    SwingUtilities.invokeAndWait(() -> { });
    SwingUtilities.invokeAndWait(() -> { });
  }

  public static FileBrowserPanel remote(ExplorerTransferUI ui) {
    return ui.remotePanel;
  }

  public static FileBrowserPanel local(ExplorerTransferUI ui) {
    return ui.localPanel;
  }

  public static String progress(ExplorerTransferUI ui) throws Exception {
    flush();
    return ui.progressBar.getString();
  }

  public static String info(ExplorerTransferUI ui) throws Exception {
    flush();
    return ui.infoPanel.getTextArea().getText();
  }

  /** The first component of the type beneath a container. */
  public static <T> T find(Container container, Class<T> type) {
    for(Component c : container.getComponents()) {
      if(type.isInstance(c)) return type.cast(c);
      if(c instanceof Container) {
        T found = find((Container)c, type);
        if(found != null) return found;
      }
    }
    return null;
  }

  /** The names shown in a panel's table, in row order. */
  public static String names(FileBrowserPanel panel) throws Exception {
    flush();
    JTable table = find(panel, JTable.class);
    StringBuilder names = new StringBuilder();
    for(int row = 0; row < table.getRowCount(); row++) names.append(table.getValueAt(row, 0)).append(';');
    return names.toString();
  }

  /** Selects the rows of the names. */
  public static void select(FileBrowserPanel panel, String... names) throws Exception {
    List wanted = Arrays.asList(names);
    SwingUtilities.invokeAndWait(() -> {
      JTable table = find(panel, JTable.class);
      table.clearSelection();
      for(int row = 0; row < table.getRowCount(); row++) {
        if(wanted.contains(table.getValueAt(row, 0))) table.addRowSelectionInterval(row, row);
      }
    });
  }

  /** Double-clicks the row of the name. */
  public static void doubleClick(FileBrowserPanel panel, String name) throws Exception {
    SwingUtilities.invokeAndWait(() -> {
      JTable table = find(panel, JTable.class);
      for(int row = 0; row < table.getRowCount(); row++) {
        if(name.equals(table.getValueAt(row, 0))) {
          Rectangle cell = table.getCellRect(row, 0, true);
          table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_CLICKED, 0, 0, cell.x + 1, cell.y + 1, 2, false));
        }
      }
    });
    flush();
  }

  /** Clicks the button of the action command, or with that text, beneath a container. */
  public static void click(Container container, String command) throws Exception {
    SwingUtilities.invokeAndWait(() -> button(container, command).doClick());
    flush();
  }

  private static AbstractButton button(Container container, String command) {
    for(Component c : container.getComponents()) {
      if(c instanceof AbstractButton && (command.equals(((AbstractButton)c).getActionCommand()) || command.equals(((AbstractButton)c).getText()))) {
        return (AbstractButton)c;
      }
      if(c instanceof Container && button((Container)c, command) != null) return button((Container)c, command);
    }
    return null;
  }

  /** Waits up to 20 seconds for a condition. */
  public static void waitFor(BooleanSupplier condition) throws Exception {
    for(int i = 0; i < 200 && !condition.getAsBoolean(); i++) Thread.sleep(100);
    if(!condition.getAsBoolean()) throw new AssertionError("timed out");
  }

  /**
   * Waits for a showing dialog with a button of the option, clicks it and returns the dialog's message.
   * A dialog is clicked from the round after it was first seen showing: an option pane clears its value
   * when its shown event arrives, so a click before that event would be lost.
   */
  public static String answer(String option) throws Exception {
    final Object[] message = new Object[1];
    final Set<Window> seen = new HashSet<>();
    waitFor(() -> {
      try {
        SwingUtilities.invokeAndWait(() -> {
          for(Window w : Window.getWindows()) {
            if(w instanceof JDialog && w.isShowing() && button((JDialog)w, option) != null && !seen.add(w)) {
              message[0] = find((JDialog)w, JOptionPane.class).getMessage();
              button((JDialog)w, option).doClick();
            }
          }
        });
      } catch(Exception e) {
        throw new RuntimeException(e);
      }
      return message[0] != null;
    });
    return String.valueOf(message[0]);
  }

  public static File write(File file, String text) throws Exception {
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), text.getBytes("UTF-8"));
    return file;
  }

  public static String read(File file) throws Exception {
    return new String(Files.readAllBytes(file.toPath()), "UTF-8");
  }
}
