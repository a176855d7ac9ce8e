package zalderex.transfer.client.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Locale;

/**
 * RegistrationInfo
 * Reads the name a registration file holds, to be shown in the titles. It reads and reports;
 * it checks and grants nothing.
 */
public class RegistrationInfo {

  public static final String DEFAULT_FILE = "registration.txt";

  private String base = null;
  private Locale locale = null;
  private String error = null;
  private String fullName = "";

  /**
   * @param base the folder a relative registration file is found in
   */
  public void setBase(String base) {
    this.base = base;
  }

  public void setLocale(Locale locale) {
    this.locale = locale;
  }

  /**
   * Reads the file: its first line is the registered name.
   * @param file the registration file, null for the default name
   */
  public void setRegistrationFile(String file) {
    error = null;
    fullName = "";
    File regFile = new File(file != null ? file : DEFAULT_FILE);
    if(!regFile.isAbsolute() && base != null) regFile = new File(base, regFile.getPath());
    if(!regFile.canRead()) {
      error = "No registration file " + regFile.getPath();
      return;
    }
    try {
      BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(regFile), "UTF-8"));
      try {
        String line = reader.readLine();
        if(line != null) fullName = line.trim();
      } finally {
        reader.close();
      }
    } catch(Exception e) {
      error = "Cannot read registration file " + regFile.getPath() + ": " + e.getMessage();
    }
  }

  /**
   * @return why no name was read, or null
   */
  public String getError() {
    return error;
  }

  /**
   * @return the registered name, "" when there is none
   */
  public String getFullName() {
    return fullName;
  }
}
