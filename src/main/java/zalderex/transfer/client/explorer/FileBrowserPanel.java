package zalderex.transfer.client.explorer;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;

import zalderex.transfer.client.core.TransferSystemBase;
import zalderex.transfer.client.explorer.core.ExplorerEntry;
import zalderex.transfer.client.explorer.core.RemoteBrowser;
import zalderex.transfer.client.explorer.core.TFile;
import zalderex.transfer.client.explorer.local.LocalBrowser;
import zalderex.transfer.client.util.Conf;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * FileBrowserPanel
 * A table of the files of one folder of a browser: name, size and date.
 */
public class FileBrowserPanel extends JPanel {

  private static final Log LOG = LogFactory.getLog(FileBrowserPanel.class);

  private ExplorerTransferUI transferUI;
  private String panelName = null;
  private RemoteBrowser browser = null;
  private TFile currentDirectory = null;
  private List files = new ArrayList();
  private boolean navigable = false;
  private boolean java6Enabled = false;

  private JTable table = null;
  private FileTableModel model = new FileTableModel();
  private JPanel topPanel = new JPanel(new BorderLayout());
  private JLabel pathLabel = new JLabel();
  private JButton upButton = new JButton();

  /**
   * @param transferUI shows the progress of the listings
   */
  public FileBrowserPanel(ExplorerTransferUI transferUI) {
    super(new BorderLayout());
    this.transferUI = transferUI;
    String up = transferUI.getResource("panel.button.up");
    upButton.setText(up != null ? up : "..");
    upButton.setVisible(false);
    upButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent ae) {
        showParentDirectory();
      }
    });
    topPanel.setOpaque(false);
    topPanel.add(pathLabel, BorderLayout.CENTER);
    topPanel.add(upButton, BorderLayout.EAST);
    add(topPanel, BorderLayout.NORTH);
  }

  public void setPanelName(String panelName) {
    this.panelName = panelName;
  }

  public String getPanelName() {
    return panelName;
  }

  public void setBrowser(RemoteBrowser browser) {
    this.browser = browser;
  }

  /**
   * @param enabled true: the columns can be sorted
   */
  public void setJava6Enabled(boolean enabled) {
    java6Enabled = enabled;
  }

  /**
   * Builds the table of name, size and date.
   */
  public void initTable() {
    table = new JTable(model);
    table.setAutoCreateRowSorter(java6Enabled);
    table.getColumnModel().getColumn(0).setCellRenderer(new DefaultTableCellRenderer() {
      @Override
      public Component getTableCellRendererComponent(JTable t, Object value, boolean selected, boolean focus, int row, int column) {
        super.getTableCellRendererComponent(t, value, selected, focus, row, column);
        TFile file = (TFile)files.get(t.convertRowIndexToModel(row));
        setIcon(UIManager.getIcon(file.getDirectoryType() == 1 ? "FileView.directoryIcon" : "FileView.fileIcon"));
        return this;
      }
    });
    table.setDefaultRenderer(Date.class, new DefaultTableCellRenderer() {
      @Override
      protected void setValue(Object value) {
        setText(value == null ? "" : DateFormat.getDateTimeInstance().format((Date)value));
      }
    });
    table.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent e) {
        int row = table.rowAtPoint(e.getPoint());
        if(navigable && e.getClickCount() == 2 && row >= 0) {
          TFile file = (TFile)files.get(table.convertRowIndexToModel(row));
          if(file.getDirectoryType() == 1) showDirectory(file);
        }
      }
    });
    add(new JScrollPane(table), BorderLayout.CENTER);
  }

  /**
   * @param navigable true: a double-click opens a folder, and a button leads to the parent folder
   */
  public void setNavigable(boolean navigable) {
    this.navigable = navigable;
    upButton.setVisible(navigable);
  }

  public void setGridVisible(boolean visible) {
    table.setShowGrid(visible);
  }

  /**
   * Offers folders in a combo box; choosing one shows it.
   * @param directories TFiles
   * @param selected the index of the one shown as chosen
   */
  public void setDirectoryChoices(List directories, int selected) {
    final JComboBox choices = new JComboBox(directories.toArray());
    if(selected >= 0 && selected < directories.size()) choices.setSelectedIndex(selected);
    choices.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent ae) {
        showDirectory((TFile)choices.getSelectedItem());
      }
    });
    topPanel.add(choices, BorderLayout.NORTH);
    revalidate();
  }

  /**
   * Lists a folder through the browser and shows its files. A failure shows its message in the progress
   * and keeps the files shown.
   * @param dir TFile
   */
  public void showDirectory(TFile dir) {
    if(dir == null || dir.getPath() == null || browser == null) return;
    transferUI.startProgress(new ExplorerEntry(browser, ExplorerEntry.LIST_FILES, true, null));
    try {
      List list = new ArrayList(browser.listFiles(dir));
      Collections.sort(list, new FileComparator());
      files = list;
      currentDirectory = dir;
      pathLabel.setText(dir.getPath());
      model.fireTableDataChanged();
      if(browser instanceof LocalBrowser) recordDirectory(dir);
      transferUI.stopProgress(new ExplorerEntry(browser, ExplorerEntry.LIST_FILES, true, null));
    } catch(Exception e) {
      LOG.error("Cannot list " + dir.getPath(), e);
      transferUI.stopProgress(new ExplorerEntry(browser, ExplorerEntry.LIST_FILES, false, e.getMessage()));
    }
  }

  /**
   * Lists a folder again.
   * @param dir TFile
   */
  public void reloadDirectory(TFile dir) {
    showDirectory(dir);
  }

  public TFile getCurrentDirectory() {
    return currentDirectory;
  }

  /**
   * @param expand true: a selected folder is followed by its subfolders and the files beneath it, each
   *   named by its path relative to the current folder
   * @return the selected TFiles
   */
  public List getSelectedFiles(boolean expand) {
    List selected = new ArrayList();
    int[] rows = table.getSelectedRows();
    for(int i = 0; i < rows.length; i++) {
      selected.add(files.get(table.convertRowIndexToModel(rows[i])));
    }
    if(expand) {
      try {
        return TransferSystemBase.walk(browser, selected);
      } catch(Exception e) {
        LOG.error("Cannot list the selection", e);
        transferUI.stopProgress(new ExplorerEntry(browser, ExplorerEntry.LIST_FILES, false, e.getMessage()));
        return new ArrayList();
      }
    }
    return selected;
  }

  private void showParentDirectory() {
    if(currentDirectory != null) showDirectory(browser.getParentFile(currentDirectory));
  }

  /**
   * Records the folder in the preferences, when the "preferences" parameter names a file.
   */
  private void recordDirectory(TFile dir) {
    Conf conf = transferUI.getConf();
    if(conf != null && conf.getParameter("preferences") != null) {
      conf.getPreferences().setProperty(panelName + ".explorer.lastdir", dir.getPath());
      conf.savePreferences();
    }
  }

  /**
   * The table's view of the files.
   */
  private class FileTableModel extends AbstractTableModel {

    private final String[] keys = { "files.table.column.name", "files.table.column.size", "files.table.column.date" };
    private final Class[] classes = { String.class, Long.class, Date.class };

    public int getRowCount() {
      return files.size();
    }

    public int getColumnCount() {
      return keys.length;
    }

    @Override
    public String getColumnName(int column) {
      String name = transferUI.getResource(keys[column]);
      return (name != null) ? name : keys[column];
    }

    @Override
    public Class getColumnClass(int column) {
      return classes[column];
    }

    public Object getValueAt(int row, int column) {
      TFile file = (TFile)files.get(row);
      if(column == 0) return file.getName();
      if(column == 1) return (file.getDirectoryType() == 1 || file.getSize() < 0) ? null : new Long(file.getSize());
      return (file.getLastModified() > 0) ? new Date(file.getLastModified()) : null;
    }
  }
}
