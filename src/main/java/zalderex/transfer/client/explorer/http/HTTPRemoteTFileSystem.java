package zalderex.transfer.client.explorer.http;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;

import zalderex.transfer.client.core.TransferException;
import zalderex.transfer.client.explorer.core.ExplorerEntry;
import zalderex.transfer.client.explorer.core.ExplorerUIPlugin;
import zalderex.transfer.client.explorer.core.RemoteBrowser;
import zalderex.transfer.client.explorer.core.TFile;
import zalderex.transfer.client.http.HTTPFileSystemBase;
import zalderex.transfer.client.http.HTTPSettings;

import org.apache.commons.httpclient.URIException;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.util.URIUtil;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * HTTP remote file system plugin.
 */

public class HTTPRemoteTFileSystem extends HTTPFileSystemBase implements
        RemoteBrowser {

    private static final Log LOG = LogFactory.getLog(HTTPRemoteTFileSystem.class);

    public static final String HEADER_FILESYSTEM = "filesystem";
    public static final String PARAM_CMD = "cmd";
    public static final String PARAM_VAL1 = "val1";
    public static final String PARAM_VAL2 = "val2";

    public static final String CMD_LIST = "list";
    public static final String CMD_DEL = "del";
    public static final String CMD_MOVE = "move";
    public static final String CMD_MKDIR = "mkdir";
    public static final String CMD_COPY = "copy";

    /**
     * These defaults are the command names sent for custom and extended-info requests until the
     * setters change them.
     */
    private String customCommand = "custom";
    private String extCommand = "ext";

    private String rootPath = null;
    private HashMap parameters = null;
    private List listeners = null;

    // url for inquiries
    private String baseUrl = null;

    /**
     * Constructor.
     */
    public HTTPRemoteTFileSystem() {
        super();
        listeners = new ArrayList();
        parameters = new HashMap();
    }

    /**
     * Initialization.
     *
     * @throws TransferException the exception if failed
     */
    @Override
    public void initialize() throws TransferException {
        super.initialize();

        List urls = getUrls();
        if ((urls == null) || (urls.size() <= 0)) {
            throw new TransferException("HTTP url is missing");
        }

        // Only the first configured URL is used. It is encoded with the configured charset, and an
        // encoding failure is logged and turned into a TransferException.
        baseUrl = (String) urls.get(0);
        try {
            baseUrl = URIUtil.encodePathQuery(baseUrl, getCharset());
        } catch (URIException e) {
            LOG.error(e);
            throw new TransferException(e);
        }

        // The "account" value of the "dynamic" property map becomes the root path. Without it the
        // root falls back to "/" in getRootFile.
        HashMap mp = getPropertyMap("dynamic");
        if (mp != null) {
            rootPath = (String) mp.get("account");
        }
    }

    /**
     * Retrieves parameter map.
     *
     * @return map which contains all parameters
     */
    public Map getParameters() {
        // Returns the live map, so changes made by callers are seen by this instance.
        // getParameterMap returns the same object.
        return parameters;
    }

    /**
     * Adds new listener.
     *
     * @param listener the listener
     */
    public void addListener(ExplorerUIPlugin listener) {
        // Listeners are compared with equals and added once, so each is notified once per event.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * Removes given listener.
     *
     * @param listener the listener
     */
    public void removeListener(ExplorerUIPlugin listener) {
        if (listeners.contains(listener)) {
            listeners.remove(listener);
        }
    }

    /**
     * Fires event.
     *
     * @param entry event to fire
     */
    private void fireEvent(ExplorerEntry entry) {
        // Listeners run synchronously on the calling thread in the order they were added. One that
        // throws stops the rest and the exception reaches the failing operation's caller.
        Iterator iter = listeners.iterator();
        ExplorerUIPlugin cl = null;
        while (iter.hasNext()) {
            cl = (ExplorerUIPlugin) iter.next();
            cl.stopProgress(entry);
        }
    }

    /**
     * Determines whether a command is retryable (default - retryable).
     */
    public boolean isRetryableCode(int code) {
        // Every code except 3, 7 and 9 counts as retryable.
        boolean rc = true;

        // some are not retryable
        if (code == 3) {
            rc = false;
        } else if (code == 9) {
            rc = false;
        } else if (code == 7) {
            rc = false;
        }
        return rc;
    }

    /**
     * Retrieves top level root directories list (if such is available).
     *
     * @return null
     */
    public List getRoots() {
        return null;
    }

    /**
     * List files from given directory.
     *
     * @param parent entry for which files are required
     * @return list of entries
     */
    public List listFilesQuietly(TFile parent) {
        // fetchListing already logs the error and reports it to listeners. The caller gets
        // whatever entries were parsed before the failure, possibly none.
        List result = new ArrayList();
        try {
            result = fetchListing(parent, false);
        } catch (Exception e) {
            // exception is ignored
        }
        return result;
    }

    /**
     * List files from given directory.
     *
     * @param parent entry for which files are required
     * @return list of entries
     * @throws Exception the exception if failed to perform the operation
     */
    public List listFiles(TFile parent) throws Exception {
        return fetchListing(parent, true);
    }

    /**
     * Posts the "list" command for the parent's path and parses the reply. A null parent or path,
     * or any status other than 200, gives an empty list and fires no event. A reply without a
     * listing block fires a failed LIST_FILES event and returns an empty list, even when
     * throwException is set. Only exceptions are rethrown, and only when throwException is true.
     */
    protected List fetchListing(TFile parent, boolean throwException) throws Exception {

        ArrayList list = new ArrayList();
        if (parent == null) return list;

        String dir = parent.getPath();
        if (dir == null) return list;

        PostMethod mthd = null;
        try {
            mthd = new HTTPPostMethod(baseUrl);

            // Every request carries this class name in the "filesystem" header, next to the
            // command in "cmd" and its operands in "val1" and "val2".
            mthd.setRequestHeader(HEADER_FILESYSTEM, this.getClass().getName());
            mthd.addRequestHeader("Content-Type", "text/html; charset=" + getCharset());
            mthd.addParameter(PARAM_CMD, CMD_LIST);
            mthd.addParameter(PARAM_VAL1, dir);

            int rc = getHttpClient().executeMethod(mthd);
            if (rc == 200) {
                String content = mthd.getResponseBodyAsString();
                String PRE_BEGIN = "<pre>";
                String PRE_END = "</pre>";
                String LINE_SEPARATOR = "<br>";
                int begin = content.indexOf(PRE_BEGIN);
                int end = content.indexOf(PRE_END);

                // The listing must lie between the first "<pre>" and the first "</pre>". If the
                // end tag comes first or either tag is absent, the reply counts as a failed
                // listing.
                if ((begin >= 0) && (end > begin)) {
                    String snippet = content.substring(begin + PRE_BEGIN.length(), end);
                    int start = 0;
                    // Every entry must be closed by "<br>". Any text after the last separator is
                    // never parsed, so a final entry without one is dropped.
                    while (true) {
                        int pos = snippet.indexOf(LINE_SEPARATOR, start);
                        if (pos == -1) {
                            break;
                        }
                        if ((start >= 0) && (pos > start)) {
                            // instantiate entry
                            int type = -1;
                            long mtime = -1;
                            long size = -1;
                            String name = null;

                            // individual entry
                            String entry = snippet.substring(start, pos);
                            // A token is only split off when the next space sits past index 0. An
                            // entry that starts with a space is not split at that step.
                            int pos2 = entry.indexOf(" ");
                            if (pos2 > 0) {
                                String s = entry.substring(0, pos2).trim();
                                // Only "dir" (1) and "file" (0) are recognised, in any case. Any
                                // other first word is still consumed and leaves the type at -1.
                                if (s.equalsIgnoreCase("dir")) {
                                    type = 1;
                                } else if (s.equalsIgnoreCase("file")) {
                                    type = 0;
                                }
                                entry = entry.substring(pos2 + 1, entry.length());
                            }
                            // A token is consumed even when it fails to parse, so "file 1200 x y"
                            // gives size -1 and the name "y". With fewer tokens the missing values
                            // stay -1, so "dir docs" gives a directory named "docs".
                            pos2 = entry.indexOf(" ");
                            if (pos2 > 0) {
                                String s = entry.substring(0, pos2).trim();
                                if (s != null) {
                                    try {
                                        mtime = Long.parseLong(s);
                                    } catch (NumberFormatException e) {
                                        LOG.debug("Cannot parse date", e);
                                    }
                                }
                                entry = entry.substring(pos2 + 1, entry.length());
                            }
                            pos2 = entry.indexOf(" ");
                            if (pos2 > 0) {
                                String s = entry.substring(0, pos2).trim();
                                if (s != null) {
                                    try {
                                        size = Long.parseLong(s);
                                    } catch (NumberFormatException e) {
                                        LOG.debug("Cannot parse size", e);
                                    }
                                }
                                entry = entry.substring(pos2 + 1, entry.length());
                            }
                            // An entry with nothing left after its tokens adds no file.
                            if (entry.length() > 0) {
                                name = entry;

                                if (name != null) {
                                    String entryFullPath = null;

                                    // Joins with exactly one slash: "/docs" and "a.txt" give
                                    // "/docs/a.txt", while "/" and "a.txt" give "/a.txt".
                                    if (!dir.endsWith("/")) {
                                        entryFullPath = dir + "/" + name;
                                    } else {
                                        entryFullPath = dir + name;
                                    }

                                    list.add(new HTTPFile(entryFullPath, name, mtime, size, type));
                                }
                            }
                            start = pos + LINE_SEPARATOR.length();
                        } else {
                            if (start != pos) break;
                            start = pos + LINE_SEPARATOR.length();
                        }
                    }
                } else {
                    String msg = "Cannot change directory to " + dir;
                    LOG.error(msg);
                    fireEvent(new ExplorerEntry(
                            this, ExplorerEntry.LIST_FILES,
                            false, msg));
                }
            }
        } catch (Exception e) {
            LOG.error(e);
            fireEvent(new ExplorerEntry(
                    this, ExplorerEntry.LIST_FILES,
                    false, e.getMessage()));
            if (throwException) {
                throw e;
            }
        } finally {
            // Runs on every path, including failures, so HttpClient gets its connection back.
            if (mthd != null) {
                mthd.releaseConnection();
            }
        }
        return list;
    }

    /**
     * Retrieves default root.
     *
     * @return the default root
     */
    public TFile getDefaultRoot() {
        return getRootFile();
    }

    /**
     * Retrieves root file.
     *
     * @return the root
     */
    public TFile getRootFile() {
        // Stores the normalised value back into the field, so "home" becomes "/home" for later
        // calls too. The root always shows the name "/" and has type 1, a directory.
        if (rootPath == null) {
            rootPath = "/";
        } else {
            if (!rootPath.startsWith("/")) {
                rootPath = "/" + rootPath;
            }
        }
        // The root entry carries no time or size, both -1.
        return new HTTPFile(
                rootPath, "/", -1, -1, 1);
    }

    /**
     * Retrieves file description.
     *
     * @param file entry to inquiry
     * @return null
     */
    public String getFileDescription(TFile file) {
        return null;
    }

    /**
     * Retrieves icon associated with given entry.
     *
     * @param file entry to inquiry
     * @return null (default icon will be associated)
     */
    public Icon getIcon(TFile file) {
        return null;
    }

    /**
     * Retrieves type associated with given entry.
     *
     * @param file entry to inquiry
     * @return null
     */
    public String getFileType(TFile file) {
        return null;
    }

    /**
     * Retrieves large icon associated with given entry.
     *
     * @param file entry to inquiry
     * @return null
     */
    public Icon getLargeIcon(TFile file) {
        return null;
    }

    /**
     * Retrieves parent directory.
     *
     * @param file given entry
     * @return parent directory associated with given entry
     */
    public TFile getParentFile(TFile file) {
        // The root "/" and the stored root path both give an entry with a null path. "/a/b/c"
        // gives path "/a/b" with name "b", and "/a" gives "/" with an empty name. "/a/b/" gives
        // "/a/b", because only the trailing slash is cut. A path with no slash comes back
        // unchanged with an empty name.
        HTTPFile hf = null;

        String path = file.getPath();
        if (path != null) {
            String parent = "";
            // rootPath carries its leading slash only after getRootFile has run. Before that, an
            // account path like "home" does not match "/home" here.
            if (path.equals("/") || path.equals(rootPath)) {
                path = null;
            } else {
                int pos = path.lastIndexOf("/");
                if (pos >= 0) {
                    path = path.substring(0, pos);
                    pos = path.lastIndexOf("/");
                    if (pos >= 0) {
                        parent = path.substring(pos + 1, path.length());
                    }
                    if (path.equals("")) {
                        path = "/";
                    }
                }
            }
            hf = new HTTPFile(path, parent, -1, -1, 1);
        }
        return hf;
    }

    /**
     * Opens input stream to read file.
     *
     * @param file the file
     * @return null
     * @throws FileNotFoundException the exception if failed to perform the operation
     */
    public InputStream openInputStream(TFile file) throws FileNotFoundException {
        return null;
    }

    /**
     * Opens output stream to write file.
     *
     * @param file the file
     * @return null
     * @throws FileNotFoundException the exception if failed to perform the operation
     */
    public OutputStream openOutputStream(TFile file) throws FileNotFoundException {
        return null;
    }

    /**
     * Create directory if path does not exist.
     *
     * @param dir the file
     * @return true if created
     */
    public boolean createDirectory(TFile dir) {
        boolean rc = false;
        if (dir == null) return rc;

        String path = dir.getPath();
        if (path == null) return rc;

        PostMethod mthd = null;
        try {
            mthd = new HTTPPostMethod(baseUrl);

            mthd.setRequestHeader(HEADER_FILESYSTEM, this.getClass().getName());
            mthd.addRequestHeader("Content-Type", "text/html; charset=" + getCharset());
            mthd.addParameter(PARAM_CMD, CMD_MKDIR);
            mthd.addParameter(PARAM_VAL1, path);

            int statusCode = getHttpClient().executeMethod(mthd);
            // Only 200 and 204 count as success. Any other status returns false without an event,
            // and an exception fires a failed MAKE_DIRECTORY event before returning false.
            if (statusCode == 204 || statusCode == 200) {
                rc = true;
            }
        } catch (Exception e) {
            LOG.error(e);
            fireEvent(new ExplorerEntry(
                    this, ExplorerEntry.MAKE_DIRECTORY,
                    false, e.getMessage()));
        } finally {
            if (mthd != null) {
                mthd.releaseConnection();
            }
        }
        return rc;
    }

    /**
     * Move a file from source to target directory.
     *
     * @param source the file
     * @param target target directory
     * @return result code
     */
    public boolean moveFile(TFile source, TFile target) {
        boolean rc = false;
        if (source == null || target == null) return rc;

        String sourcePath = source.getPath();
        String targetPath = target.getPath();
        if (sourcePath == null || targetPath == null) return rc;

        PostMethod mthd = null;
        try {
            mthd = new HTTPPostMethod(baseUrl);

            mthd.setRequestHeader(HEADER_FILESYSTEM, this.getClass().getName());
            mthd.addRequestHeader("Content-Type", "text/html; charset=" + getCharset());
            mthd.addParameter(PARAM_CMD, CMD_MOVE);
            mthd.addParameter(PARAM_VAL1, sourcePath);
            mthd.addParameter(PARAM_VAL2, targetPath);

            int statusCode = getHttpClient().executeMethod(mthd);
            // Same success rule as createDirectory: only 200 or 204 return true, and only an
            // exception fires the MOVE_FILE event.
            if (statusCode == 204 || statusCode == 200) {
                rc = true;
            }
        } catch (Exception e) {
            LOG.error(e);
            fireEvent(new ExplorerEntry(this, ExplorerEntry.MOVE_FILE,
                    false, e.getMessage()));
        } finally {
            if (mthd != null) {
                mthd.releaseConnection();
            }
        }
        return rc;
    }

    /**
     * Copy a file from source to target directory.
     *
     * @param source the file
     * @param target target directory
     * @return false
     */
    public boolean copyFile(TFile source, TFile target) {
        return false;
    }

    /**
     * Deletes file or entire directory structure.
     *
     * @param file the file
     * @param recursive recursive flag
     * @return result code
     */
    public boolean deleteFile(TFile file, boolean recursive) {
        boolean rc = false;
        if (file == null) return rc;

        String path = file.getPath();
        if (path == null) return rc;

        PostMethod mthd = null;
        try {
            mthd = new HTTPPostMethod(baseUrl);

            mthd.setRequestHeader(HEADER_FILESYSTEM, this.getClass().getName());
            mthd.addRequestHeader("Content-Type", "text/html; charset=" + getCharset());
            mthd.addParameter(PARAM_CMD, CMD_DEL);
            mthd.addParameter(PARAM_VAL1, path);
            // The recursive flag travels as a "recursive" request header, not as a form parameter.
            mthd.addRequestHeader("recursive", String.valueOf(recursive));

            int statusCode = getHttpClient().executeMethod(mthd);
            // Only 200 or 204 return true, and only an exception fires the DELETE_FILE event.
            if (statusCode == 204 || statusCode == 200) {
                rc = true;
            }
        } catch (Exception e) {
            LOG.error(e);
            fireEvent(new ExplorerEntry(this, ExplorerEntry.DELETE_FILE,
                    false, e.getMessage()));
        } finally {
            if (mthd != null) {
                mthd.releaseConnection();
            }
        }
        return rc;
    }

    /**
     * Executes custom command.
     *
     * @param file given entry to inquiry
     * @param data input data
     * @return result code
     */
    public Object executeCustomCommand(TFile file, String data) {
        String content = null;
        if (file == null) return null;

        String path = file.getPath();
        if (path == null) return null;

        PostMethod mthd = null;
        try {
            mthd = new HTTPPostMethod(baseUrl);

            mthd.setRequestHeader(HEADER_FILESYSTEM, this.getClass().getName());
            mthd.addRequestHeader("Content-Type", "text/html; charset=" + getCharset());
            // The command name defaults to "custom" and can be replaced through setCustomCommand.
            // The input data travels in "val2". The response body is returned on 200 or 204, and
            // null is returned on any other status or failure.
            mthd.addParameter(PARAM_CMD, customCommand);
            mthd.addParameter(PARAM_VAL1, path);
            if (data != null) mthd.addParameter(PARAM_VAL2, data);

            int statusCode = getHttpClient().executeMethod(mthd);
            if (statusCode == 204 || statusCode == 200) {
                content = mthd.getResponseBodyAsString();
            }
        } catch (Exception e) {
            LOG.error(e);
            fireEvent(new ExplorerEntry(this, ExplorerEntry.CUSTOM_COMMAND,
                    false, e.getMessage()));
        } finally {
            if (mthd != null) {
                mthd.releaseConnection();
            }
        }
        return content;
    }

    /**
     * Set custom command.
     *
     * @param command command identifier
     */
    public void setCustomCommand(String command) {
        customCommand = command;
    }

    /**
     * Retrieves extended information associated with file.
     *
     * @param file given entry to inquiry
     * @return the information or null
     */
    public Object getExtendedInfo(TFile file) {
        String content = null;
        if (file == null) return null;

        String path = file.getPath();
        if (path == null) return null;

        PostMethod mthd = null;
        try {
            mthd = new HTTPPostMethod(baseUrl);

            mthd.setRequestHeader(HEADER_FILESYSTEM, this.getClass().getName());
            mthd.addRequestHeader("Content-Type", "text/html; charset=" + getCharset());
            // The command name defaults to "ext" and can be replaced through setExtCommand. The
            // body is returned on 200 or 204, otherwise null.
            mthd.addParameter(PARAM_CMD, extCommand);
            mthd.addParameter(PARAM_VAL1, path);

            int statusCode = getHttpClient().executeMethod(mthd);
            if (statusCode == 204 || statusCode == 200) {
                content = mthd.getResponseBodyAsString();
            }
        } catch (Exception e) {
            LOG.error(e);
            fireEvent(new ExplorerEntry(this, ExplorerEntry.EXTENDED_INFO,
                    false, e.getMessage()));
        } finally {
            if (mthd != null) {
                mthd.releaseConnection();
            }
        }
        return content;
    }

    /**
     * Sets extended command.
     *
     * @param extCommand extended command call
     */
    public void setExtCommand(String extCommand) {
        this.extCommand = extCommand;
    }

    /**
     * Set new file attribute.
     *
     * @param file entry to inquiry
     * @param value attribute value
     * @return false
     */
    public boolean setFileAttribute(TFile file, Object value) {
        return false;
    }

    /**
     * Determines whether filesystem is read-only.
     *
     * @return true if read-only
     */
    public boolean isReadOnly() {
        // default
        return false;
    }

    /**
     * Close filesystem and associated resources.
     */
    public void close() {
    }

    /**
     * Refresh filesystem.
     */
    public void refresh() {
        // default is no-op
    }

    /**
     * Returns configuration object.
     *
     * @return null
     */
    public Object getConfiguration() throws TransferException {
        return null;
    }

    /**
     * Searches for files.
     *
     * @param dir given directory to start search from
     * @param filter filter to use
     * @param textContent text search string
     * @param caseSensitive flag case-sensitive
     * @param charset character encoding to use
     * @param results list where to put results
     * @return null
     */
    public List searchFiles(TFile dir, String filter, String textContent,
                            boolean caseSensitive, String charset, List results) {
        return null;
    }

    /**
     * Resolves symbolic link.
     *
     * @param file entry to resolve
     * @return null
     */
    public TFile resolveLink(TFile file) {
        return null;
    }

    /**
     * Disconnects from remote host.
     */
    public void disconnect() {
        // default is no-op
    }

    /**
     * Determines whether entry is hidden.
     *
     * @param file entry to inquiry
     * @return false always
     */
    public boolean isHidden(TFile file) {
        return false;
    }

    /**
     * Decodes entry name.
     *
     * @param entryName entry name
     * @return null
     */
    public String decodeName(String entryName) {
        return null;
    }

    /**
     * Lookups entry.
     *
     * @param parents group entries to inquiry
     * @param entry member entry
     * @return null
     */
    public Object lookup(List parents, Object entry) {
        return null;
    }

    /**
     * Finds entry.
     *
     * @param parents group entries to inquiry
     * @param entry member entry
     * @return null
     */
    public Object findEntry(List parents, Object entry) {
        return null;
    }

    /**
     * Retrieves entry.
     *
     * @param parents group entries to inquiry
     * @return null
     */
    public Object getEntry(List parents) {
        return null;        
    }

    /**
     * Retrieves settings.
     *
     * @return null
     */
    public HTTPSettings getSettings() {
        return null;
    }

    /**
     * Determines whether filesystem is connected.
     *
     * @return connection status
     */
    public boolean isConnected() {
        return false;
    }

    /**
     * Retrieves parameter map.
     *
     * @return map which contains all parameters
     */
    public Map getParameterMap() {
        return getParameters();
    }

    /**
     * Filters entries by directory.
     *
     * @param entries entries to filter
     * @return null
     */
    public ArrayList filterDirectories(List entries) {
        return null;
    }

    /**
     * Filters entries by file.
     *
     * @param entries entries to filter
     * @return null
     */
    public ArrayList filterFiles(List entries) {
        return null;
    }

    /**
     * Retrieves file by name.
     *
     * @param name file object name.
     * @return null
     */
    public TFile getFileByName(String name) {
        return null;
    }    
}
