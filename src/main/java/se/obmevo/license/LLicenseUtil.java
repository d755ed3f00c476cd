package se.obmevo.license;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The licence file and its numbers. A licence file holds the type (1 unset, 2 full, 3 limited),
 * the holder, the number and, for a limited licence, the time it ends. A number is taken only when
 * it carries the signature made with the secret it is checked with; a demo number never moves the
 * end of a demo period already given.
 */
public class LLicenseUtil {
  private static final String CHARS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";
  private static final String KEY_DEMO_END = "demo.expireDate";
  private static final long DAY = 24L * 60L * 60L * 1000L;
  private static final SecureRandom RANDOM = new SecureRandom();

  /** One character 0-9, A-Z made from the characters given. */
  public static char checkSum(char... rgc) {
    int iSum = 0;
    for (int i = 0; i < rgc.length; i++)
      iSum += rgc[i] * (i + 7);
    return CHARS.charAt(iSum % CHARS.length());
  }

  public static char random() {
    return CHARS.charAt(RANDOM.nextInt(CHARS.length()));
  }

  public static String getTime(Date date, String strPattern) {
    return new SimpleDateFormat(strPattern).format(date);
  }

  private static String sign(String strBody, String strSecret) {
    try {
      Mac mac = Mac.getInstance("HmacSHA256");
      mac.init(new SecretKeySpec(strSecret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
      byte[] rg = mac.doFinal(strBody.getBytes(StandardCharsets.UTF_8));
      StringBuilder str = new StringBuilder();
      for (int i = 0; i < 8; i++)
        str.append(CHARS.charAt((rg[i] & 0xff) % CHARS.length()));
      return str.toString();
    } catch (GeneralSecurityException e) {
      throw new IllegalStateException(e);
    }
  }

  /** True when the last group of the number is the signature of the rest under the secret. */
  private static boolean isSigned(String strNumber, String strSecret) {
    int i = strNumber == null ? -1 : strNumber.lastIndexOf('-');
    return i > 0 && strNumber.substring(i + 1).equals(sign(strNumber.substring(0, i), strSecret));
  }

  /** A number giving a demo period of the days, counted from now. */
  public static String createDemoLicense(int iDays, String strSecret) {
    String strBody = "DEMO-" + iDays + "-" + Long.toString(System.currentTimeMillis(), 36).toUpperCase();
    return strBody + "-" + sign(strBody, strSecret);
  }

  public static boolean checkLicenseNumber(String strNumber, String strSecret) {
    return strNumber != null && !strNumber.startsWith("DEMO-") && isSigned(strNumber.trim(), strSecret);
  }

  private static Properties load(File file) throws IOException {
    Properties props = new Properties();
    if (file.exists())
      try (InputStream in = new FileInputStream(file)) {
        props.load(in);
      }
    return props;
  }

  private static void save(File file, Properties props) throws IOException {
    try (OutputStream out = new FileOutputStream(file)) {
      props.store(out, null);
    }
  }

  public static Map<String, String> getLicenseInfo(File file, String strSecret) throws IOException {
    Map<String, String> map = new HashMap<>();
    Properties props = load(file);
    for (String strKey : props.stringPropertyNames())
      map.put(strKey, props.getProperty(strKey));
    return map;
  }

  /**
   * Makes the licence a limited one ending the days from now, unless a demo period was given
   * before: then that period's end stays.
   */
  public static void setDemoPeriod(File file, int iDays, String strSecret) throws IOException {
    Properties props = load(file);
    String strEnd = props.getProperty(KEY_DEMO_END, String.valueOf(System.currentTimeMillis() + iDays * DAY));
    props.setProperty(KEY_DEMO_END, strEnd);
    props.setProperty("license.type", "3");
    props.setProperty("license.expireDate", strEnd);
    props.setProperty("license.name", props.getProperty("license.name", "Demo"));
    save(file, props);
  }

  /**
   * Takes a licence or demo number. A number that does not verify is refused with an IOException
   * and leaves the file as it was.
   */
  public static void updateLicense(File file, String strNumber, String strName, String strSecret) throws IOException {
    String strTrim = strNumber == null ? "" : strNumber.trim();
    Properties props = load(file);
    if (strTrim.startsWith("DEMO-") && isSigned(strTrim, strSecret)) {
      String[] rg = strTrim.split("-");
      long lEnd = Long.parseLong(rg[2], 36) + Integer.parseInt(rg[1]) * DAY;
      if (props.getProperty(KEY_DEMO_END) != null)
        lEnd = Math.min(lEnd, Long.parseLong(props.getProperty(KEY_DEMO_END)));
      props.setProperty(KEY_DEMO_END, String.valueOf(lEnd));
      props.setProperty("license.type", "3");
      props.setProperty("license.expireDate", String.valueOf(lEnd));
    } else if (checkLicenseNumber(strTrim, strSecret)) {
      props.setProperty("license.type", "2");
      props.remove("license.expireDate");
    } else
      throw new IOException("Not a valid license number");
    props.setProperty("license.number", strTrim);
    props.setProperty("license.name", strName == null || strName.isEmpty() ? props.getProperty("license.name", "") : strName);
    save(file, props);
  }
}
