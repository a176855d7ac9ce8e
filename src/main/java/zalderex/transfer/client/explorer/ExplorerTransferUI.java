/*
 * Builds a two-pane Swing explorer, with a local pane and a remote pane, and drives uploads,
 * downloads and directory synchronization between them. init first calls configure, which sets up
 * resource lookup, table colours and the numbered transfer parameters, and uses the "mode"
 * parameter to create the remote file system and the download system. init then builds the
 * toolbar, the optional info panel, both browser panels and the layout, and adds itself to an
 * applet or frame. Button commands arrive in actionPerformed, and the operation field remembers
 * the last started operation so that cancel knows which system to stop. Progress callbacks pass
 * through updateProgress, which moves the work onto the event thread.
 */
package zalderex.transfer.client.explorer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.MissingResourceException;

import javax.swing.JApplet;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;
import javax.swing.plaf.BorderUIResource;
import javax.swing.plaf.ColorUIResource;

import zalderex.transfer.client.core.BrowsableTransfer;
import zalderex.transfer.client.core.TransferSystem;
import zalderex.transfer.client.core.TransferUIPlugin;
import zalderex.transfer.client.explorer.core.ExplorerEntry;
import zalderex.transfer.client.explorer.core.ExplorerUIPlugin;
import zalderex.transfer.client.explorer.core.RemoteBrowser;
import zalderex.transfer.client.explorer.core.TFile;
import zalderex.transfer.client.explorer.ftp.FTPFile;
import zalderex.transfer.client.explorer.http.HTTPFile;
import zalderex.transfer.client.explorer.local.LocalBrowser;
import zalderex.transfer.client.explorer.local.LocalFile;
import zalderex.transfer.client.info.InfoPanel;
import zalderex.transfer.client.sync.SyncProgress;
import zalderex.transfer.client.sync.review.ReviewAction;
import zalderex.transfer.client.sync.review.SyncListener;
import zalderex.transfer.client.sync.review.SyncReviewPanel;
import zalderex.transfer.client.sync.review.SyncTransfer;
import zalderex.transfer.client.util.Conf;
import zalderex.transfer.client.util.RegistrationInfo;
import zalderex.transfer.client.util.ResourceBundleLoader;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * ExplorerTransferUI
 * The file system browser, with file transfer capabilities.
 * @see ExplorerUIPlugin
 */
public class ExplorerTransferUI extends JPanel implements TransferUIPlugin, ActionListener, ExplorerUIPlugin, SyncListener {

  /**
   * Shared by all instances; records the version banner, table colour override failures,
   * registration errors and failed sync runs.
   */
  private static final Log LOG = LogFactory.getLog(ExplorerTransferUI.class);

  /**
   * Written to the log at info level on every init call.
   */
  private static final String VERSION = "JDiskExplorer 3.4 FINAL.001";

  // operation state
  public static final int IDLE     = 0;
  /**
   * UPLOAD, DOWNLOAD and SYNC, with IDLE above, are the only values stored in operation; cancel
   * compares operation against them to choose what to stop.
   */
  public static final int UPLOAD   = 1;
  public static final int DOWNLOAD = 2;
  public static final int SYNC     = 3;
  
  // TransferSystem data
  private Container parentContainer = null;
  /**
   * The upload system comes from init's caller, while downloadSystem is created by configure
   * according to mode.
   */
  private TransferSystem transferSystem = null;       // The TransferSystem used for uploads
  /**
   * Stays null when mode is null, or when an unrecognized mode lacks the modefilesystem or
   * modedownload parameters; init registers listeners on it without a check, so it must exist by
   * then.
   */
  protected TransferSystem downloadSystem = null;     // The TransferSystem used for downloads
  /**
   * Assigned in configure and read for parameters, locale, base and preferences.
   */
  protected Conf conf = null;                     // Configuration options
  /**
   * Created in configure; getResource reads every key through it, so nothing may call getResource
   * before configure.
   */
  protected ResourceBundleLoader resourceLoader = null;

  // UI components
  protected FileBrowserPanel remotePanel = null;            // Panel to browse remote filesystems
  /**
   * Both panels are created through the overridable createLocalPanel and createRemotePanel; their
   * panel names prefix preference keys such as "local.explorer.lastdir".
   */
  protected FileBrowserPanel localPanel = null;             // Panel to browse the local filesystem
  /**
   * Taken from the toolbar in init; applyProgress and startUpload change its text and
   * indeterminate state.
   */
  protected JProgressBar progressBar = null;               // Progress bar
  /**
   * Set in init by casting configure's return value, so the class created for the mode must
   * implement both RemoteBrowser and TransferSystem.
   */
  protected RemoteBrowser remoteBrowser = null;            // Remote browser.
  /**
   * init assigns a LocalBrowser here, declared as RemoteBrowser so that both panes use the same
   * browser interface.
   */
  protected RemoteBrowser localBrowser = null;             // Local browser.
  /**
   * Stays null unless the panel.info.enabled resource is "true"; clearInfo checks for null before
   * using it.
   */
  protected InfoPanel infoPanel = null;             // Information panel to display progress of the data transfer
  /**
   * Null until init creates it, so applyProgress checks it before enabling or disabling buttons.
   */
  protected ButtonPanel buttonPanel = null;               // Panel which holds the transfer buttons
  /**
   * Listens to transfer events from both systems, but to state and error events from the upload
   * system only.
   */
  protected ActionToolBar toolBar = null;                 // Toolbar which holds the progress bar

  // UI- and TransferSystem state.
  protected String mode = null; // "ftp", "ftps", "http", "https", etc.
  /**
   * Set by startUpload, startDownload and runSync, and reset to IDLE only by refresh and connect;
   * cancel reads it to pick the system to stop.
   */
  protected int operation = IDLE;                  // state of the transfer operation.
  /**
   * Filled by configure from up to fifteen numbered name/value pairs; startSync and init read keys
   * from it, and runSync passes the whole map to SyncTransfer.setMode.
   */
  protected HashMap params = null;                    // parameters read from transferuiparam# / transferuivalue#

  // Sync support
  protected SyncTransfer syncTransfer = null;
  /**
   * Created in the constructor so that handleReview has a target even before init runs.
   */
  protected SyncReviewPanel syncReviewPanel = null;

  // resources
  protected String resourcesPath = null;
  /**
   * Used as the fallback bundle whenever the transferuiresources parameter is absent.
   */
  protected String defaultResources = "zalderex/transfer/client/explorer/resources";  // default resources, if none are supplied
  /**
   * The conf parameter that receives resourcesPath when no "resources" parameter is given.
   */
  protected String i18nKey = "i18n";

  //================================================================================================================
  // Constructor


  /**
   * Constructor
   */
  public ExplorerTransferUI() {

    // init places the browser and button area at CENTER and the toolbar and info panel at SOUTH.
    super(new BorderLayout());
    // Created here so that configure can add the numbered parameters to it.
    params = new HashMap();

    // The review panel receives this instance as its owner.
    syncReviewPanel = new SyncReviewPanel(this);
  }


  /**
   * configure
   * @param container Container
   * @param conf Conf
   * @param transferSystem TransferSystem
   * @return Object
   */
  protected Object configure(Container container, Conf conf, TransferSystem transferSystem) {

    // The container is kept for getParentContainer and for the download system's parent, and init
    // attaches this panel to it if it is an applet or a frame.
    this.parentContainer = container;
    this.conf = conf;

    // Without a "resources" parameter, the i18n parameter is set from resourcesPath or removed
    String resources = conf.getParameter("resources");
    // The i18n parameter is adjusted only when no "resources" parameter is present.
    if(resources == null) {
      // A nonempty resourcesPath is copied into i18n; otherwise any existing i18n parameter is
      // removed.
      if(resourcesPath != null && resourcesPath.length() > 0) {
        conf.setParameter(i18nKey, resourcesPath);
      } else {
        conf.removeParameter(i18nKey);
      }
    }

    // Read the fall back directory for i18n resources ...
    String transferUIResources = conf.getParameter("transferuiresources");
    // A missing transferuiresources parameter falls back to defaultResources.
    if(transferUIResources == null) {
      transferUIResources = defaultResources;  // default resources, if none are supplied
    } 

    String localeResources = conf.getParameter("localeresources");
    // "true" in any case creates a loader built with true, and this branch sets no extension or
    // locale on it; any other value builds a loader with false, an optional extension and the conf
    // locale.
    if(localeResources != null && localeResources.equalsIgnoreCase("true")) {
      resourceLoader = new ResourceBundleLoader(true);
    } else {

      // Set up resources default bundle.
      resourceLoader = new ResourceBundleLoader(false);

      String localeResourcesExtension = conf.getParameter("localeresourcesextension");
      if(localeResourcesExtension != null ) {
        resourceLoader.setExtension(localeResourcesExtension);
      }
      resourceLoader.setLocale(conf.getLocale()); 
    }

    // The extra resource path is added in both loader branches, before the default bundle is set.
    if(resourcesPath != null && resourcesPath.length() > 0) {
      resourceLoader.addResourcePath(resourcesPath);
    }

    // Set up UI fall back resources bundle.
    resourceLoader.setDefaultBundle(transferUIResources);

    // A RuntimeException from any override below is logged, and the remaining overrides are
    // skipped.
    try {
      // Override default ui settings
      Color color = parseColor(getResource("files.table.background.color"));
      // Each colour is read as a six-hex-digit resource through parseColor; null means the key was
      // missing or unparsable, which leaves the look-and-feel default in place.
      if(color != null) {
        UIManager.getDefaults().put("Table.background", color);
      }

      color = parseColor(getResource("files.table.foreground.color"));
      if(color != null) {
        UIManager.getDefaults().put("Table.foreground", new ColorUIResource(color));
      }
  
      color = parseColor(getResource("files.table.grid.color"));
      if(color != null) {
        UIManager.getDefaults().put("Table.gridColor", new ColorUIResource(color));
      }

      // Table cell selection
      color = parseColor(getResource("files.table.cell.selection.background.color"));
      if(color != null) {
        UIManager.getDefaults().put("Table.selectionBackground", new ColorUIResource(color));
      }
    
      color = parseColor(getResource("files.table.cell.selection.foreground.color"));
      if(color != null) {
        UIManager.getDefaults().put("Table.selectionForeground", new ColorUIResource(color));
      }
    
      color = parseColor(getResource("files.table.cell.selection.border.color"));
      // The focused-cell border uses the configured colour, or falls back to the current
      // Table.selectionBackground entry.
      if(color != null) {
        UIManager.getDefaults().put("Table.focusCellHighlightBorder", new BorderUIResource.LineBorderUIResource(new ColorUIResource(color)));
      } else {
	// The cast requires that entry to be a ColorUIResource; any other Color type throws
	// ClassCastException, which the catch below logs.
	UIManager.getDefaults().put("Table.focusCellHighlightBorder", new BorderUIResource.LineBorderUIResource((ColorUIResource)UIManager.get("Table.selectionBackground")));
      }
    } catch(RuntimeException rte) {
      // The error is logged and configuration continues.
      LOG.error(rte);
    }

    // read the other parameters for the transfer UI...

    // Overall background color
    Color backColor = parseColor(getResource("panel.background.color"));
    // init applies the same colour to the central panel as well.
    if(backColor != null) setBackground(backColor);

    // Read once here; createFile, init and startDownload all compare against it.
    mode = conf.getParameter("mode");

    // transfer modes and parameters
    for(int i = 1; i < 16; i++) {
      // Indices run from 1 to 15; for example, transferuiparam3=synctype with
      // transferuivalue3=mirrorlocal stores "synctype" mapped to "mirrorlocal".
      String param = conf.getParameter("transferuiparam"+i);
      String value = conf.getParameter("transferuivalue"+i);
  
      // A pair is skipped when the name is missing or empty or the value is missing; a name that
      // repeats overwrites the earlier value.
      if(param != null && param.length() > 0 && value != null) {
        params.put(param, value);
      }
    }

    // Set up file systems
    TransferSystem remoteFileSystem = null;
    // With no mode, both systems stay null and configure returns null.
    if(mode != null) {
      // "ftp" and "ftps" in any case select the FTP classes, "http" and "https" select the HTTP
      // classes, and any other mode needs both class names from params.
      if(mode.equalsIgnoreCase("ftp") || mode.equalsIgnoreCase("ftps")) {
        remoteFileSystem = conf.createTransferSystem("zalderex.transfer.client.explorer.ftp.FTPRemoteTFileSystem");
        downloadSystem = conf.createTransferSystem("zalderex.transfer.client.explorer.ftp.FTPDownloadTransfer");
  
      } else if(mode.equalsIgnoreCase("http") || mode.equalsIgnoreCase("https")) {
        remoteFileSystem = conf.createTransferSystem("zalderex.transfer.client.explorer.http.HTTPRemoteTFileSystem");
        downloadSystem = conf.createTransferSystem("zalderex.transfer.client.explorer.http.HTTPDownloadTransfer");
      } else {
        // other modes: configure the file system via transferuiparam#
        String fileSystemClass = (String)params.get("modefilesystem");
        String downloadClass   = (String)params.get("modedownload");

        // If only one of the two class names is given, neither system is created.
        if(fileSystemClass != null && downloadClass != null) {
          remoteFileSystem = conf.createTransferSystem(fileSystemClass);
          downloadSystem = conf.createTransferSystem(downloadClass);
        }
      }
    }    

    // The upload system is the caller's; only the download system gets the parent container here,
    // while init gives it to the remote browser.
    this.transferSystem = transferSystem;
    
    // The download system exists only when configure created it.
    if(downloadSystem != null) downloadSystem.setParentContainer(parentContainer);

    // The value is returned as Object, and init casts it to RemoteBrowser and to TransferSystem.
    return remoteFileSystem;
  }

  //================================================================================================================

  /**
   * init
   * @param container Container
   * @param conf Conf
   * @param transferSystem TransferSystem
   */
  public boolean init(Container container, Conf conf, TransferSystem transferSystem) {

    // The version banner is logged before any configuration.
    LOG.info(VERSION);

    // This call must come before every getResource call because it creates resourceLoader.
    Object browser = configure(container, conf, transferSystem);

    // Overall background color
    Color color = parseColor(getResource("panel.background.color"));

    // Settings for table in FileBrowserPanel
    String tableGridEnabled = getResource("files.table.grid.enabled"); 

    // A value of "left" places the local panel first, and any other value places the remote panel
    // first.
    String panelLocalPos = getResource("panel.local.position");

    // guiPanel holds the toolbar at NORTH and the info panel at SOUTH, and is itself placed at the
    // bottom of this panel.
    JPanel guiPanel = new JPanel();  guiPanel.setLayout(new BorderLayout());

    // Prepare action toolbar
    toolBar = new ActionToolBar(conf);
    // downloadSystem must be non-null at this point, which requires configure to have created it
    // for the current mode.
    transferSystem.addTransferListener(toolBar);
    downloadSystem.addTransferListener(toolBar);
    transferSystem.addTransferStateListener(toolBar);
    transferSystem.addTransferErrorListener(toolBar);
    
    // Supply the transfer system for this plug-in
    toolBar.setTransferSystem(transferSystem);

    // The progress bar shows the status of this ExplorerUI
    progressBar = toolBar.getProgressBar();
    
    // get the name for the panels from resources
    String localTitle = getResource("panel.local.title"); 
    // Both titles can receive the registration name suffix below.
    String remoteTitle = getResource("panel.remote.title");

    // remoteBrowser connection with this as listener
    remoteBrowser = (RemoteBrowser) browser;
    
    // Registers this panel as a listener on the remote browser and hands the browser the parent
    // container through its TransferSystem side.
    remoteBrowser.addListener(this);
    ((TransferSystem) remoteBrowser).setParentContainer(container);
     
    // To display progress
    infoPanel = null;

    // The info panel is built only when the resource equals "true" in any case.
    String isInformationPanelEnabled = getResource("panel.info.enabled");
    if(isInformationPanelEnabled != null  && isInformationPanelEnabled.equalsIgnoreCase("true")) {
      infoPanel = new InfoPanel(conf);
	    
      // Configure the height parameter
      int infoPanelHeight = (int)conf.parseNumber(getResource("panel.info.height"));
      // A parsed height of zero or less falls back to 86 pixels.
      if(infoPanelHeight <= 0) infoPanelHeight = 86;
      infoPanel.setPreferredSize(new Dimension(this.getWidth(), infoPanelHeight));
      // Like the toolbar, the info panel gets transfer events from both systems but state, error
      // and info events from the upload system only.
      transferSystem.addTransferListener(infoPanel);  
      downloadSystem.addTransferListener(infoPanel);  
      transferSystem.addTransferStateListener(infoPanel);  
      transferSystem.addTransferErrorListener(infoPanel);  
      transferSystem.addTransferInfoListener(infoPanel);  
      infoPanel.setTransferSystem(transferSystem);
    }

    // Registration information
    // if regfile parameter (for custom registration file location)
    String regFile = (String)params.get("regfile");

    // The registration file location comes from the optional regfile parameter.
    RegistrationInfo registrationInfo = new RegistrationInfo();
    registrationInfo.setBase(conf.getBase()); 
    registrationInfo.setLocale(conf.getLocale());
    registrationInfo.setRegistrationFile(regFile);
    String regError = registrationInfo.getError();
    // A registration error is logged only, and init continues.
    if(regError != null) LOG.error(regError);
      
    // Report registration information
    String regFullName = registrationInfo.getFullName();
    // A nonempty full name becomes a suffix; for example, title "Local" with name "A" becomes
    // "Local - A", and an empty name adds nothing.
    if(regFullName != null && !regFullName.equals("")) {
      regFullName = " - "+regFullName;
    }
    localTitle  += regFullName;
    remoteTitle += regFullName;

    // This is an overridable factory, so subclasses can supply their own panel.
    this.createRemotePanel();

    // background color
    Color remoteBackColor = parseColor(getResource("panel.remote.background.color"));
    if(remoteBackColor != null) remotePanel.setBackground(remoteBackColor);

    // The browser must be set before initTable is called.
    remotePanel.setBrowser(remoteBrowser);

    remotePanel.initTable();
    remotePanel.setNavigable(true); 
      
    // For FTP modes, browse only if a username and a password are configured
    boolean hasRemoteBrowseForceLogin = (mode != null &&
	((mode.equalsIgnoreCase("ftp") || mode.equalsIgnoreCase("ftps")) || mode.indexOf("ftp") != -1));

    // For modes that are ftp or ftps in any case, or that contain lowercase "ftp", the remote
    // listing appears only when both username and password are set, and then either the username
    // is nonempty or panel.remote.browse.force is "true". Otherwise the pane stays empty until
    // connect is used.
    if(hasRemoteBrowseForceLogin) {
      if(conf.getParameter("username") != null && conf.getParameter("password") != null) {
        if(!conf.getParameter("username").equals("")) {
          // A nonempty username lists the remote root at once.
          remotePanel.showDirectory(remoteBrowser.getRootFile()); 
        } else {
          String remoteBrowseForce = getResource("panel.remote.browse.force");
          if(remoteBrowseForce != null && remoteBrowseForce.equalsIgnoreCase("true")) {
            remotePanel.showDirectory(remoteBrowser.getRootFile()); 
          }
        }
      }
    } else {
      // generally
      remotePanel.showDirectory(remoteBrowser.getRootFile());
    }

    // The title may include the registration suffix.
    remotePanel.setBorder(new TitledBorder(remoteTitle));
                              
    // instantiate local browser
    localBrowser = new LocalBrowser();  
      
    // The local panel is created after the local browser it will use.
    this.createLocalPanel();
    
    // background color
    Color localBackColor = parseColor(getResource("panel.local.background.color"));
    if(localBackColor != null) localPanel.setBackground(localBackColor);

    // The Java 6 flag is set only when conf reports that version.
    if(conf.isJavaVersion("1.6")) localPanel.setJava6Enabled(true);

    localPanel.setBrowser(localBrowser);
    localPanel.initTable();
    
    // A value of "home" changes both the fallback start directory and the order of the directory
    // choices below.
    String comboBoxProperty  = getResource("panel.local.combobox.lastdir");
    // An explicit startdir parameter wins over the saved last directory.
    String localStartDirProp = conf.getParameter("startdir"); 

    // Without a start directory, use the last directory from the preferences
    if((localStartDirProp == null || localStartDirProp.length() == 0) && getConf().getParameter("preferences") != null) {
      // Reads a preference key such as "local.explorer.lastdir" for the panel named "local".
      String lastDir = getConf().getPreferences().getProperty(localPanel.getPanelName()+"."+"explorer.lastdir");
	    
      if(lastDir != null && lastDir.length() > 0) {
        localStartDirProp = lastDir;
      } 
    }

    localPanel.setNavigable(true); 
  
    // The start directory is used only if it exists as a readable directory; otherwise, as when
    // none is configured, "home" shows the default root and any other value shows the root file.
    if(localStartDirProp != null) {
      File localStartDir = new File(localStartDirProp);
              
      if(localStartDir.isDirectory() && localStartDir.canRead()) {                          
        localPanel.showDirectory(new LocalFile(localStartDir));
      } else {
        
        if(comboBoxProperty != null && comboBoxProperty.equalsIgnoreCase("home")) {
          localPanel.showDirectory(localBrowser.getDefaultRoot());
	} else {
          localPanel.showDirectory(localBrowser.getRootFile()); 
        }              
      }
    } else {
      
      if(comboBoxProperty != null && comboBoxProperty.equalsIgnoreCase("home")) {
        localPanel.showDirectory(localBrowser.getDefaultRoot());
      } else {
        localPanel.showDirectory(localBrowser.getRootFile()); 
      }               
    } 

    // The title may carry the registration suffix.
    localPanel.setBorder(new TitledBorder(localTitle));  
    
    // populate Local Data
    List localData = localBrowser.getRoots();
    // The code appends to this list, so getRoots must return a modifiable list.
    TFile localFileRoot = localBrowser.getRootFile();
    TFile localFileHome = localBrowser.getDefaultRoot();
      
    FileComparator comparator = new FileComparator();	    
    // When the root and the home directory compare equal, localFileRoot is set to the home object,
    // so the identity checks below add the extra entry only once.
    int checkRoot = comparator.compare(localFileRoot, localFileHome);  
    if(checkRoot == 0) localFileRoot = localFileHome; 
	    
    // With "home", the root file is appended first and the default root second; otherwise the
    // order is reversed. The added objects come straight from the browser calls, not from the two
    // locals.
    if(comboBoxProperty != null && comboBoxProperty.equalsIgnoreCase("home")) {
      localData.add(localBrowser.getRootFile());
     
      if(localFileRoot != localFileHome) localData.add(localBrowser.getDefaultRoot());     
      
    } else {
      localData.add(localBrowser.getDefaultRoot());
    
      if(localFileRoot != localFileHome) localData.add(localBrowser.getRootFile());
    }
	    
    // The last entry is selected by default; for example, two drive roots plus two appended
    // entries select index 3.
    int rootInd = localData.size() - 1;
	    
    // A saved last directory whose path equals an entry exactly overrides that default, and the
    // first match wins.
    if(getConf().getParameter("preferences") != null) {
      String lastDir = getConf().getPreferences().getProperty(localPanel.getPanelName()+"."+"explorer.lastdir");
              
      if(lastDir != null && lastDir.length() > 0) {
        for(int cnt = 0; cnt < localData.size(); cnt++) {
          if(((TFile)localData.get(cnt)).getPath().equals(lastDir)) {
            rootInd = cnt;
      	    break;
          } 
        }
      }	     
    }
 
    // The list and index feed the local panel's directory chooser.
    localPanel.setDirectoryChoices(localData, rootInd);

    // Show the table grid or not
    if(tableGridEnabled != null && tableGridEnabled.equalsIgnoreCase("false")) {
      remotePanel.setGridVisible(false);
      localPanel.setGridVisible(false);
    }
                     
    // transfer button panel
    buttonPanel = new ButtonPanel(this);
    
    // background color
    Color buttonBackColor = parseColor(getResource("panel.button.background.color"));
    if(buttonBackColor != null) buttonPanel.setBackground(buttonBackColor);

    // The central panel uses the overall background colour read in init.
    JPanel centerPanel = new JPanel();

    // background color
    if(color != null) centerPanel.setBackground(color);

    centerPanel.setLayout(new GridBagLayout());
    GridBagConstraints gbc = new GridBagConstraints();
    
    // The "top" layout puts the buttons across two columns in row 0 and both browsers side by side
    // in row 1 with equal weight; any other value uses a single row with the buttons between the
    // browsers.
    if(getResource("panel.layout") != null && getResource("panel.layout").equalsIgnoreCase("top")) {
      buttonPanel.setTopLayout(true);
      buttonPanel.buildLayout();
      
      // The buttons span both columns and fill their cell.
      gbc.gridx       = 0;
      gbc.gridy       = 0;
      gbc.gridwidth   = 2;
      gbc.fill        = GridBagConstraints.BOTH;
  
      centerPanel.add(buttonPanel, gbc);
    
      // Equal weights give the two browsers half of the extra space each.
      gbc.weightx     = 0.5;
      gbc.weighty     = 1;
      gbc.gridx       = 0;
      gbc.gridy       = 1;
      gbc.gridwidth   = 1;
      
      if(panelLocalPos != null && panelLocalPos.equalsIgnoreCase("left")) {
        centerPanel.add(localPanel, gbc);
      } else {
    	centerPanel.add(remotePanel, gbc);
      }

      // The settings from the previous cell carry over, because gbc is reused.
      gbc.weightx     = 0.5;
      gbc.weighty     = 1;
      gbc.gridx       = 1;
      gbc.gridy       = 1;
      
      if(panelLocalPos != null && panelLocalPos.equalsIgnoreCase("left")) {
        centerPanel.add(remotePanel, gbc);
      } else {
    	centerPanel.add(localPanel, gbc);
      }
    
    } else {
      // The button panel is built with its default, non-top layout.
      buttonPanel.buildLayout();

      // fill stays BOTH for all three cells, because gbc is reused.
      gbc.fill = GridBagConstraints.BOTH;
      gbc.weightx = 3;
      gbc.weighty = 1;
      gbc.gridx = 0;
      gbc.gridy = 0;
    
      if(panelLocalPos != null && panelLocalPos.equalsIgnoreCase("left")) {
        centerPanel.add(localPanel, gbc);
      } else {
        centerPanel.add(remotePanel, gbc);
      }
      
      // A weight of 0.01 against 3 gives almost all extra width to the browsers.
      gbc.weightx = 0.01;
      gbc.gridx = 1;
      gbc.gridy = 0;
  
      centerPanel.add(buttonPanel, gbc);  // button panel between the two browser panels
    
      // The weight is restored to 3 for the second browser.
      gbc.weightx = 3;
      gbc.gridx = 2;
      gbc.gridy = 0;
        
      if(panelLocalPos != null && panelLocalPos.equalsIgnoreCase("left")) {
        centerPanel.add(remotePanel, gbc);
      } else {
        centerPanel.add(localPanel, gbc);
      }
    }

    // The info panel is added only when it was enabled.
    if(infoPanel != null) {
      guiPanel.add(infoPanel, BorderLayout.SOUTH);  // add info panel to gui
    } 

    // toolbar on top of the bottom panel, browser panels in the center
    guiPanel.add(toolBar, BorderLayout.NORTH);
    
    // The browsers and buttons take the central region.
    add(centerPanel, BorderLayout.CENTER);
    
    add(guiPanel, BorderLayout.SOUTH);
    
    // This panel attaches itself only to an applet or a frame; for any other container, the caller
    // has to add it.
    if(parentContainer instanceof JApplet) {
      ((JApplet)parentContainer).getContentPane().add(this);
      
    } else if(parentContainer instanceof JFrame) {
        ((JFrame)parentContainer).getContentPane().add(this);
    }

    // init returns true on every path that completes.
    return true;
  }

  /**
  * createRemotePanel
  */
  protected void createRemotePanel() {
    // The name "remote" prefixes this panel's preference keys.
    remotePanel = new FileBrowserPanel(this);
    remotePanel.setPanelName("remote");
  }

  /**
  * createLocalPanel
  */
  protected void createLocalPanel() {
    localPanel = new FileBrowserPanel(this);
    localPanel.setPanelName("local");
  }

  /**
   * createFile
   * @param path String
   * @param name String
   * @param size long
   * @param lastModified long
   * @param type int
   * @return TFile
   */
  protected TFile createFile(String path, String name, long size,
                               long lastModified, int type) {

    // The choice depends only on mode.
    TFile tFile = null;
    // Modes beginning with "ftp" in any case give FTPFile; every other mode, including null, gives
    // HTTPFile.
    if(mode != null && mode.toLowerCase().startsWith("ftp"))
      tFile = new FTPFile(path, name, size, lastModified, type);
    else // http
      tFile = new HTTPFile(path, name, size, lastModified, type);

    return tFile;
  }

  //================================================================================================================

  /**
   * To clear the information panel
   */
  public void clearInfo() {
    // The caret is moved to the start before the text is cleared.
    if(infoPanel != null) {
      infoPanel.getTextArea().setCaretPosition(0);
      infoPanel.clearText();
    }
  }

  //================================================================================================================

  /**
   * stop
   * Disconnects the remote browser unless configured not to.
   */
  public void stop() {

    // Only the value "false" keeps the connection; a missing key disconnects.
    String disconnect = getResource("disconnect.onstop");
    if(disconnect != null && disconnect.equalsIgnoreCase("false")) {
      LOG.info("Not disconnected on TransferUI stop event");
      return;
    } else {
      if(remoteBrowser != null) remoteBrowser.disconnect();
    }
  }

  //================================================================================================================


  /**
   * getDisplayName
   */
  public String getDisplayName(String locale) {
    // Returns an empty string for every locale.
    return "";
  }


  public Conf getConf() {
    return conf;
  }

  public Container getParentContainer() {
    return parentContainer;
  }

  public TransferSystem getTransferSystem() {
    return transferSystem;
  }

  public TransferSystem getDownloadSystem() {
    return downloadSystem;
  }

  public RemoteBrowser getRemoteBrowser() {
    return remoteBrowser;
  }

  public RemoteBrowser getLocalBrowser() {
    return localBrowser;
  }

  /**
   * Replaces the browser reference only; listeners and panels are not updated here.
   */
  protected void setRemoteBrowser(RemoteBrowser remoteBrowser) {
    this.remoteBrowser = remoteBrowser;
  }

  protected void setLocalBrowser(RemoteBrowser localBrowser) {
    this.localBrowser = localBrowser;
  }

  public SyncTransfer getSyncTransfer() {
    return syncTransfer;
  }

  //================================================================================================================

  public String getResource(String key) {
    // A missing key yields null, so callers check the result before using it.
    String resource = null;
    try {
      resource = resourceLoader.getString(key);
    } catch(MissingResourceException mre) {
      // missing keys yield null
    }
    return resource;
  }


  //================================================================================================================

  public Color parseColor(String colorDetail) {
    // Expects six hex digits with no leading "#"; for example, "FF8000" gives (255,128,0) and
    // "#FF8000" fails on "#F". Characters after the sixth are ignored, and strings shorter than
    // six characters or not in hex return null.
    Color color = null;
    if(colorDetail != null) {
      try {
        int red   = Integer.parseInt(colorDetail.substring(0, 2), 16);
        int green = Integer.parseInt(colorDetail.substring(2, 4), 16);
        int blue  = Integer.parseInt(colorDetail.substring(4, 6), 16);

        color = new Color(red, green, blue);
      } catch(NumberFormatException | StringIndexOutOfBoundsException nfe) {
        LOG.debug("Cannot parse color", nfe);
      }
    }
    return color;
  }

  //================================================================================================================
    
  /**
   * accepts
   * @param reposFiles List
   * @param file TFile
   * @return boolean
   */
  public boolean accepts(List reposFiles, TFile file) {
    // Returns false for every list and file.
    return false;
  }

  //================================================================================================================

  
  /**
   * actionPerformed
   * @param ae ActionEvent
   */

  public void actionPerformed(ActionEvent ae) {
     
    // Six command names are recognized; any other command is ignored.
    if(ae.getActionCommand().equals("UPLOAD_BUTTON")) {
      // Button clicks always pass overwrite as false.
      upload(false);
    
    } else if(ae.getActionCommand().equals("DOWNLOAD_BUTTON")) {
      download(false);
    
    } else if(ae.getActionCommand().equals("CANCEL_BUTTON")) {
      cancel();
    
    } else if(ae.getActionCommand().equals("REFRESH_BUTTON")) {
      refresh();
    
    } else if(ae.getActionCommand().equals("CONNECT_BUTTON")) {
      connect();
    
    } else if(ae.getActionCommand().equals("SYNC_BUTTON")) {  
      startSync();
    }
  }

  //================================================================================================================

  // Section: Sync support

  //================================================================================================================

  /**
   * handleReview
   * @param reviewAction ReviewAction
   */
  public void handleReview(ReviewAction reviewAction) {
    // Review actions are forwarded to the review panel.
    if(syncReviewPanel != null) syncReviewPanel.dispatch(reviewAction);
  }  

  //================================================================================================================

  public void startSync() {

    // Each flag becomes true only for the value "true" in any case.
    boolean recurseDirectories = false;
    String p = (String)params.get("syncrecursedirectories");
    if(p != null && p.equalsIgnoreCase("true")) {
      recurseDirectories = true;
    }

    boolean deleteDiscrepancies = false;
    p = (String)params.get("syncdeletediscrepancies");
    if(p != null && p.equalsIgnoreCase("true")) {
      deleteDiscrepancies = true;
    }

    // Defaults to 1; only "mirrorlocal" selects 0. The value is passed to runSync as side.
    int syncType = 1;
    p = (String)params.get("synctype");
    if(p != null && p.equalsIgnoreCase("mirrorlocal")) {
      syncType = 0;
    }
 
    // if a syncLocalDirectory is supplied in the params, use it to get the local file
    // else use the localPanel to get the selected File
    TFile localDirFile = null;
    File localDirectory = null;

    // A synclocaldirectory parameter wins; its absolute path becomes a LocalFile with size and
    // date -1 and directory type 1. Otherwise exactly one selected directory of type 1 is
    // required, and anything else leaves the local root null.
    if((p = (String)params.get("synclocaldirectory")) != null) {
      localDirectory = new File(p);
      localDirFile =
        new LocalFile(localDirectory.getAbsolutePath(), localDirectory.getName(), -1, -1, 1);
    } else {
      // use the selection of the local panel
      List localFiles = localPanel.getSelectedFiles(false);
      // Zero or several selected entries leave localDirFile null.
      if(localFiles != null && localFiles.size() == 1) {
        if(((TFile)localFiles.get(0)).getDirectoryType() == 1) {
          localDirFile = (TFile)localFiles.get(0);
        }
      }
    }

    // if a syncRemoteDirectory is supplied in the params, use it
    // to get the remote File, otherwise use the remote Panel to get a File
    TFile remoteDirFile = null;

    // The remote path is resolved by Conf, and its name is the text after the last "/". For
    // example, "/pub/data" gives "data", "/pub/" gives an empty name, and a path with no slash is
    // used whole.
    if((p = (String)params.get("syncremotedirectory")) != null) {
      
      String rootPath = Conf.resolvePath(p);
      String name = rootPath;
      int pathIndex = name.lastIndexOf("/");
      if(pathIndex >= 0) {
        name = rootPath.substring(pathIndex+1, rootPath.length());
      }
      // createFile produces an FTPFile or an HTTPFile according to mode.
      remoteDirFile = createFile(rootPath, name, -1, -1, 1);
    } else {
      // The remote directory must likewise be a single selected entry of type 1.
      List remoteFiles = remotePanel.getSelectedFiles(false);
      if(remoteFiles != null && remoteFiles.size() == 1) {
        if(((TFile)remoteFiles.get(0)).getDirectoryType() == 1) {
          remoteDirFile = (TFile)remoteFiles.get(0);
        }
      }
    }


    // Copied into final locals so that the anonymous thread can read them.
    final boolean recurse = recurseDirectories;
    final TFile localRootFile = localDirFile;
    final TFile remoteRootFile = remoteDirFile;
    final int side = syncType;
    final boolean delete = deleteDiscrepancies;

    // Both progress objects are null for every sync started here.
    final SyncProgress localProgress = null;
    final SyncProgress remoteProgress = null;

    // The sync runs on a new thread; runSync is synchronized, so a second sync started meanwhile
    // waits for the first to finish.
    new Thread() {
      @Override
      public void run() {
        // The Date string of the start time serves as the session id.
        String timeStamp = new Date().toString();
        try {
          ExplorerTransferUI.this.runSync(localBrowser, localRootFile, remoteBrowser, remoteRootFile, side, recurse, delete, 1, localProgress, remoteProgress, timeStamp);
        
        } catch(Exception e) {
          // Exceptions are only logged.
          LOG.error(e.getMessage(), e);
        }
      }
    }.start();
  }

  //================================================================================================================

  /**
   * runSync
   * @param localBrowser RemoteBrowser
   * @param localRoot TFile
   * @param remoteBrowser RemoteBrowser
   * @param remoteRoot TFile
   * @param side int
   * @param includeSubDir boolean
   * @param del boolean
   * @param inc int
   * @param localProgress SyncProgress
   * @param remoteProgress SyncProgress
   * @param sessionId String id for this sync session
   */
  private synchronized void runSync(RemoteBrowser localBrowser,
                                    TFile localRoot,
                                    RemoteBrowser remoteBrowser,
                                    TFile remoteRoot,
                                    int side,
                                    boolean includeSubDir,
                                    boolean del,
                                    int inc,
				    SyncProgress localProgress,
                                    SyncProgress remoteProgress,
                                    String sessionId) throws Exception {

    // operation is set before the checks, so it stays SYNC even when the directories are rejected.
    operation = SYNC;

    // Both browsers must exist, and both roots must be non-null with non-null paths and directory
    // type 1.
    if(localBrowser != null && remoteBrowser != null &&
       localRoot != null && localRoot.getPath() != null &&
       remoteRoot != null && remoteRoot.getPath() != null &&
       localRoot.getDirectoryType() == 1 &&
       remoteRoot.getDirectoryType() == 1) { 

      // Create the root directory if it does not exist
      File localRootDir = new File(localRoot.getPath());
      // The local root is opened as a java.io.File, and mkdirs creates any missing parents.
      if(!localRootDir.exists()) localRootDir.mkdirs();


      // Each run builds a new SyncTransfer from the upload and download systems, replacing the
      // previous one that cancel would target.
      syncTransfer = new SyncTransfer(this.getTransferSystem(), this.getDownloadSystem());
      syncTransfer.addSyncListener(this);
      syncTransfer.setMode(params);
      syncTransfer.synchronize(localBrowser, localRoot,
		     remoteBrowser, remoteRoot,
		     side, includeSubDir, del, inc,
                     localProgress, remoteProgress,
		     sessionId);
    } else {
      // The error message is built from three resource keys; a key that is missing gives null.
      SyncReviewPanel.showMessage(this,
        getResource("panel.sync.process.error.title"),
        getResource("panel.sync.process.directoriesmissing.error"),
        getResource("popup.ok"));

    }
  }

  //================================================================================================================

  /**
   * upload
   * @param overwrite boolean
   */
  public void upload(boolean overwrite) {  //localPanel-->remotePanel

    // The local selection is fetched with true, while the remote selections use false.
    List allUploadDirFiles = localPanel.getSelectedFiles(true);
  
    TFile uploadDirFile = remotePanel.getCurrentDirectory();
    List currentRemotePanelFiles = remotePanel.getSelectedFiles(false);
    
    // The URL override is null for button uploads.
    startUpload(allUploadDirFiles, uploadDirFile, currentRemotePanelFiles,
      overwrite, null);
  }

  //================================================================================================================

  protected void startUpload(List allUploadDirFiles,
                             TFile uploadDirFile,
                             List currentRemotePanelFiles,
			     boolean overwrite,
                             String overriddenURL) {


    // operation becomes UPLOAD even when nothing is selected and no transfer starts.
    operation = UPLOAD;

    // An empty or null selection starts nothing.
    if(allUploadDirFiles != null && allUploadDirFiles.size() > 0) {

      // The files are handed to the upload system.
      transferSystem.setFiles(allUploadDirFiles);  
  
      // Set the target directory in the "dynamic" parameters
      if(uploadDirFile != null) {
        String uploadDirectory = uploadDirFile.getPath();
    
        // If overwrite is set and a single remote directory is selected,
        // upload into this directory.
        if(overwrite && currentRemotePanelFiles != null && currentRemotePanelFiles.size() == 1) {
          // With overwrite set and one remote entry selected, a directory entry replaces the
          // current directory as the target.
          TFile remoteDirFile = (TFile)currentRemotePanelFiles.get(0);
          if(remoteDirFile.getDirectoryType() == 1) {
            uploadDirectory = remoteDirFile.getPath();
          }
        }
    
        if(uploadDirectory != null) {
          // The target goes into the "dynamic" parameter map as "account", and a nonempty
          // overridden URL goes in as "rootdir".
          HashMap dynamics = transferSystem.getParameters("dynamic");
          if(dynamics != null) {
            dynamics.put("account", uploadDirectory);
    
            if(overriddenURL != null && overriddenURL.length() > 0) {
              dynamics.put("rootdir", overriddenURL);
            }
          }
        }
      } else {
    
        // Refresh from the top of the remote browser
        remotePanel.reloadDirectory(remoteBrowser.getRootFile());
      } 
    
      // indeterminate Progress Bar here:
      progressBar.setIndeterminate(true);
      // The upload starts after the parameters are set.
      transferSystem.start();
    }
  }

  //================================================================================================================

  /**
   * download
   * @param overwrite boolean
   */
  public void download(boolean overwrite) {    // remotePanel--> localPanel
    // The current directories and selections of both panes are read.
    List allRemoteDirFiles = remotePanel.getSelectedFiles(false);
    TFile remoteRootFile = remotePanel.getCurrentDirectory();

    List localSelectedFiles = localPanel.getSelectedFiles(false);
    TFile localRootDirFile = localPanel.getCurrentDirectory();
  
    startDownload(allRemoteDirFiles, remoteRootFile, localSelectedFiles, localRootDirFile,
                  overwrite, null);
  }

  //================================================================================================================

  protected void startDownload(List allRemoteDirFiles,
                               TFile remoteRootFile,
			       List localSelectedFiles,
                               TFile localRootDirFile,
                               boolean overwrite,
			       String remotePath) {

    // operation becomes DOWNLOAD even when nothing is selected.
    operation = DOWNLOAD;

    if(allRemoteDirFiles != null && allRemoteDirFiles.size() > 0) {
      // The cast requires the download class created for the mode to implement BrowsableTransfer.
      downloadSystem.setFiles(allRemoteDirFiles);  
      ((BrowsableTransfer)downloadSystem).setBrowser(remoteBrowser);

      // Handle remote directory information if there is one ... 
      if(remoteRootFile != null) {
        String remoteDirectory = remoteRootFile.getPath();
    
        if(remoteDirectory != null) {
          // The remote directory is written to "account", and a nonempty remotePath to "rootdir".
          HashMap dynamics = downloadSystem.getParameters("dynamic");
          if(dynamics != null) {
            dynamics.put("account", remoteDirectory);
    
            if(remotePath != null && remotePath.length() > 0) {
              dynamics.put("rootdir", remotePath);
            }
          }
        }
      }

      // Handle local directory information if there is one ...
      if(localRootDirFile != null) {
        String localDirectory = localRootDirFile.getPath();

        // With overwrite set and a single local directory selected,
        // download into this directory.
        if(overwrite && localSelectedFiles != null && localSelectedFiles.size() == 1) {
          // With overwrite set and one local directory selected, the download goes into that
          // directory.
          TFile localDirFile = (TFile)localSelectedFiles.get(0);
          if(localDirFile.getDirectoryType() == 1) {
            localDirectory = localDirFile.getPath();
          }
        } 

        // FTP-like modes write the local directory to "localfolder". Every other mode writes it to
        // "account", replacing the remote directory stored above; for example, an http download
        // ends with account set to the local path.
        if(localDirectory != null) {
          HashMap dynamics = downloadSystem.getParameters("dynamic");

          if(mode.equalsIgnoreCase("ftp") ||
	     mode.equalsIgnoreCase("ftps") ||
	     (mode.indexOf("ftp") != -1 /* found */)) {

            if(dynamics != null) {
              dynamics.put("localfolder", localDirectory);
            }
          } else if(mode.equalsIgnoreCase("http") ||
            mode.equalsIgnoreCase("https")) {

            if(dynamics != null) {
              dynamics.put("account", localDirectory);
            }

          // ANY download other than FTP
          } else {
            if(dynamics != null) dynamics.put("account", localDirectory);
          }
        }
      } else {
        // With no local directory, the local pane reloads its root.
        localPanel.reloadDirectory(localBrowser.getRootFile());
      }
      
      // The download starts after the parameters are set.
      downloadSystem.start();  
    }
  }

  //================================================================================================================

  /**
   * refresh
   */
  public void refresh() {                 // reload the Local/Remote Panels...
    // Resets the operation state and redisplays the current directory of each pane.
    operation = IDLE;
    
    localPanel.showDirectory(localPanel.getCurrentDirectory());                
    remotePanel.showDirectory(remotePanel.getCurrentDirectory());
  }

  //================================================================================================================

  /**
   * connect
   */
  public void connect() {
    // Resets the state and lists the remote root again, which fills a remote pane that init left
    // empty.
    operation = IDLE;
    
    // reload the Remote Panel only
    remotePanel.showDirectory(remoteBrowser.getRootFile());
  }


  //================================================================================================================

  /**
   * cancel
   */
  public void cancel() {

    // When operation is IDLE, nothing is cancelled.
    if(operation == UPLOAD)        transferSystem.cancel();
    else if(operation == DOWNLOAD) downloadSystem.cancel();
    else if(operation == SYNC) {
      if(syncTransfer != null) syncTransfer.cancel();
    }
  }

  //================================================================================================================

  // Section: ExplorerUIPlugin implementation

  //================================================================================================================

  /**
   * startProgress
   * Configures the progress bar when an operation starts.
   */
  public void startProgress(ExplorerEntry source) {
    // Marks the operation as busy, with an indeterminate progress bar and no message.
    updateProgress(source, true, true, null);
  }

  //================================================================================================================
  
  /**
   * stopProgress
   */
  public void stopProgress(ExplorerEntry source) {
    // Ends the busy state and makes the progress bar determinate.
    updateProgress(source, false, false, null);
  }

  //================================================================================================================
    
  /**
   * updateProgress
   * @param source ExplorerEntry
   * @param busy boolean
   * @param status boolean
   * @param message String
   */
  public void updateProgress(final ExplorerEntry source,
                             final boolean busy, 
                             final boolean status, 
                             final String message) {

    // Make sure this is run from the event-handling-thread
    if(SwingUtilities.isEventDispatchThread()) {
      // Already on the event thread, so the progress is applied at once.
      applyProgress(source, busy, status, message); 
    } else {
      // Called from another thread, so the update is queued and runs later, in posting order.
      SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          applyProgress(source, busy, status, message);
        }
      });
    }
  }

  //================================================================================================================

  /**
   * applyProgress
   * @param busy boolean
   * @param status boolean
   * @param message String
   */
  private void applyProgress(ExplorerEntry source, boolean busy, boolean status, String message) {
    // A message sets the progress text first; a failed source's message below replaces it.
    if(message != null) {  progressBar.setString(message); }
       
    if(busy) {
      // Busy disables the buttons and idle enables them; status sets the indeterminate state in
      // both cases.
      if(buttonPanel != null) buttonPanel.disableButtons();
      progressBar.setIndeterminate(status);
    } else {
      if(buttonPanel != null) buttonPanel.enableButtons();
      progressBar.setIndeterminate(status);
    }

    // A source that failed and carries a message overrides the progress text.
    if(source != null && !source.isSuccessful() && source.getMessage() != null) {
      progressBar.setString(source.getMessage());
    }
    // The progress bar requests focus after every update.
    progressBar.requestFocus();
  }
}
