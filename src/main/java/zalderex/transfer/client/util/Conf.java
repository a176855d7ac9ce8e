package zalderex.transfer.client.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Properties;

import zalderex.transfer.client.core.TransferSystem;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Conf
 * The parameters of a run, given as name=value, and what is derived from them.
 */
public class Conf {

  private static final Log LOG = LogFactory.getLog(Conf.class);

  private HashMap parameters = new HashMap();
  private Properties preferences = null;

  public String getParameter(String name) {
    return (String)parameters.get(name);
  }

  public void setParameter(String name, String value) {
    parameters.put(name, value);
  }

  public void removeParameter(String name) {
    parameters.remove(name);
  }

  /**
   * @return the locale of the "locale" parameter (like de_DE), else the default locale
   */
  public Locale getLocale() {
    String locale = getParameter("locale");
    if(locale == null || locale.length() == 0) return Locale.getDefault();
    String[] parts = locale.split("[_-]");
    return new Locale(parts[0], parts.length > 1 ? parts[1] : "");
  }

  /**
   * @return the "base" parameter, else the working folder
   */
  public String getBase() {
    String base = getParameter("base");
    return (base != null) ? base : System.getProperty("user.dir");
  }

  /**
   * @param version like "1.6" or "11"
   * @return true when the running Java is at least that version
   */
  public boolean isJavaVersion(String version) {
    return majorVersion(System.getProperty("java.specification.version")) >= majorVersion(version);
  }

  private static int majorVersion(String version) {
    if(version.startsWith("1.")) version = version.substring(2);
    int end = version.indexOf('.');
    return (int)parseNumberOrZero(end < 0 ? version : version.substring(0, end));
  }

  /**
   * @param s String
   * @return the number, 0 when missing or bad
   */
  public double parseNumber(String s) {
    return parseNumberOrZero(s);
  }

  private static double parseNumberOrZero(String s) {
    try {
      return Double.parseDouble(s.trim());
    } catch(RuntimeException e) {
      return 0;
    }
  }

  /**
   * @return the preferences read from the file named by "preferences", empty when it is unset or unreadable
   */
  public synchronized Properties getPreferences() {
    if(preferences == null) {
      preferences = new Properties();
      String file = getParameter("preferences");
      if(file != null && new File(file).isFile()) {
        try {
          InputStream in = new FileInputStream(file);
          try {
            preferences.load(in);
          } finally {
            in.close();
          }
        } catch(Exception e) {
          LOG.error("Cannot read preferences " + file, e);
        }
      }
    }
    return preferences;
  }

  /**
   * Writes the preferences to the file named by "preferences".
   */
  public synchronized void savePreferences() {
    String file = getParameter("preferences");
    if(file == null || preferences == null) return;
    try {
      OutputStream out = new FileOutputStream(file);
      try {
        preferences.store(out, null);
      } finally {
        out.close();
      }
    } catch(Exception e) {
      LOG.error("Cannot write preferences " + file, e);
    }
  }

  /**
   * @param path a path with "/" or "\" separators
   * @return the path with "/" separators
   */
  public static String resolvePath(String path) {
    return path.replace('\\', '/');
  }

  /**
   * Creates the transfer system of the named class, hands it this configuration and initializes it.
   * @param className String
   * @return the system, or null when it cannot be created or initialized
   */
  public TransferSystem createTransferSystem(String className) {
    try {
      TransferSystem system = (TransferSystem)Class.forName(className).newInstance();
      system.setConf(this);
      system.initialize();
      return system;
    } catch(Exception e) {
      LOG.error("Cannot create " + className + ": " + e.getMessage(), e);
      return null;
    }
  }
}
