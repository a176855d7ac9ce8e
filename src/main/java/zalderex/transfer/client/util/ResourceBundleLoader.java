package zalderex.transfer.client.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * ResourceBundleLoader
 * Looks up texts and settings in the added resource paths, then in the default bundle.
 * A bundle is a properties file named by its path without extension, on the class path
 * or in the file system; the locale's variants (name_de_DE, name_de) come first.
 */
public class ResourceBundleLoader {

  private static final Log LOG = LogFactory.getLog(ResourceBundleLoader.class);

  private String extension = "properties";
  private Locale locale = Locale.getDefault();
  private List bundles = new ArrayList();
  private Properties defaultBundle = null;

  /**
   * @param localeResources true: the bundles follow the JVM's default locale; false: the locale set by setLocale
   */
  public ResourceBundleLoader(boolean localeResources) {
  }

  /**
   * @param extension the file extension of the bundles, "properties" unless set
   */
  public void setExtension(String extension) {
    this.extension = extension;
  }

  public void setLocale(Locale locale) {
    this.locale = locale;
  }

  /**
   * @param path a bundle searched before the default bundle
   */
  public void addResourcePath(String path) {
    Properties bundle = load(path);
    if(bundle != null) bundles.add(bundle);
  }

  /**
   * @param name the bundle searched last
   */
  public void setDefaultBundle(String name) {
    defaultBundle = load(name);
  }

  /**
   * @param key String
   * @return its value
   * @throws MissingResourceException when no bundle holds the key
   */
  public String getString(String key) throws MissingResourceException {
    Iterator iter = bundles.iterator();
    while(iter.hasNext()) {
      String value = ((Properties)iter.next()).getProperty(key);
      if(value != null) return value;
    }
    if(defaultBundle != null && defaultBundle.getProperty(key) != null) return defaultBundle.getProperty(key);
    throw new MissingResourceException("No resource " + key, getClass().getName(), key);
  }

  /**
   * Reads a bundle with its locale variants; the more specific entries win.
   */
  private Properties load(String name) {
    String[] names = { name, name + "_" + locale.getLanguage(), name + "_" + locale };
    Properties bundle = null;
    for(int i = 0; i < names.length; i++) {
      String resource = names[i] + "." + extension;
      try {
        InputStream in = getClass().getClassLoader().getResourceAsStream(resource);
        if(in == null && new File(resource).isFile()) in = new FileInputStream(resource);
        if(in == null) continue;
        try {
          if(bundle == null) bundle = new Properties();
          bundle.load(new InputStreamReader(in, "UTF-8"));
        } finally {
          in.close();
        }
      } catch(Exception e) {
        LOG.error("Cannot read " + resource, e);
      }
    }
    if(bundle == null) LOG.error("No resource bundle " + name);
    return bundle;
  }
}
