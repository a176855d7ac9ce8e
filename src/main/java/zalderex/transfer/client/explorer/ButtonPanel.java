package zalderex.transfer.client.explorer;

import java.awt.BorderLayout;
import java.awt.GridLayout;

import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * ButtonPanel
 * The explorer's buttons: upload, download, cancel, refresh, connect and sync.
 */
public class ButtonPanel extends JPanel {

  private static final String[] COMMANDS = {
    "UPLOAD_BUTTON", "DOWNLOAD_BUTTON", "CANCEL_BUTTON", "REFRESH_BUTTON", "CONNECT_BUTTON", "SYNC_BUTTON" };
  private static final String[] KEYS = {
    "panel.button.upload", "panel.button.download", "panel.button.cancel",
    "panel.button.refresh", "panel.button.connect", "panel.button.sync" };

  private JButton[] buttons = new JButton[COMMANDS.length];
  private boolean topLayout = false;

  /**
   * @param transferUI handles the buttons' actions
   */
  public ButtonPanel(ExplorerTransferUI transferUI) {
    for(int i = 0; i < COMMANDS.length; i++) {
      String label = transferUI.getResource(KEYS[i]);
      buttons[i] = new JButton(label != null ? label : COMMANDS[i]);
      buttons[i].setActionCommand(COMMANDS[i]);
      buttons[i].addActionListener(transferUI);
    }
  }

  /**
   * @param topLayout true: the buttons in a row above the browsers; false: a column between them
   */
  public void setTopLayout(boolean topLayout) {
    this.topLayout = topLayout;
  }

  /**
   * Lays the buttons out as set by setTopLayout.
   */
  public void buildLayout() {
    removeAll();
    JPanel grid = new JPanel(topLayout ? new GridLayout(1, buttons.length, 4, 4) : new GridLayout(buttons.length, 1, 4, 4));
    grid.setOpaque(false);
    for(int i = 0; i < buttons.length; i++) {
      grid.add(buttons[i]);
    }
    setLayout(new BorderLayout());
    add(grid, topLayout ? BorderLayout.CENTER : BorderLayout.NORTH);
  }

  public void enableButtons() {
    setButtonsEnabled(true);
  }

  public void disableButtons() {
    setButtonsEnabled(false);
  }

  private void setButtonsEnabled(boolean enabled) {
    for(int i = 0; i < buttons.length; i++) {
      buttons[i].setEnabled(enabled);
    }
  }
}
