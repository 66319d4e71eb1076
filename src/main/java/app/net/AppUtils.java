/*
 * Static helpers used across the app: string checks, formatting of counts, chat timestamps,
 * durations and masked phone numbers, and wrappers for AES, RSA, HMAC-SHA1 and SHA-1. The crypto
 * and file helpers turn checked failures into RuntimeException, and the hash results come back as
 * hex through toHex. Further helpers copy, create, delete and measure files, read whole streams,
 * parse a token payload, and compress an image Uri through a temporary file. The class has no
 * fields, so no method keeps state between calls.
 */
package app.net;

import android.app.Activity;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;

import club.bradelix.dianjian.activity.BaseActivity;
import club.bradelix.dianjian.base.DYApplication;
import crash.report.HttpPoster;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.channels.FileChannel;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.spec.KeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.AbstractCollection;
import java.util.Calendar;
import java.util.Date;
import java.util.Formatter;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.Locale;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

import app.callbacks.ActionTask2;
import app.model.AuthToken;
import app.image.ImageCompressor;
import app.util.IdGenerator;

public final class AppUtils {
  /**
   * True for null, empty, or only whitespace; \s matches ASCII whitespace such as space, tab and
   * newline, so " \t" is blank while " a " is not.
   */
  public static boolean isBlank(String str) {
    return isEmpty(str) || Pattern.matches("^\\s+$", str);
  }

  public static boolean isEmpty(String str) {
    return str == null || str.isEmpty();
  }

  /**
   * On the main thread the runnable runs before this returns. Otherwise it is wrapped in
   * ActionTask2 and posted through the activity, and the caller returns before it runs.
   */
  public static void runOnUiThread(Activity activity, Runnable runnable) {
    if (Looper.getMainLooper() == Looper.myLooper()) {
      runnable.run();
    } else {
      activity.runOnUiThread(new ActionTask2(28, runnable));
    }
  }

  /**
   * Each byte becomes two lowercase hex digits, and Formatter prints a negative byte as its
   * unsigned value. So -1 gives "ff", and the result is always twice the array length.
   */
  public static String toHex(byte[] bytes) {
    Formatter f = new Formatter();
    for (byte b : bytes) {
      f.format("%02x", b);
    }

    return f.toString();
  }

  /**
   * AES in CBC mode with PKCS5 padding; the key must be 16, 24 or 32 bytes and the IV 16 bytes.
   * Encryption pads to the next 16-byte block, so 20 input bytes give 32. Decryption needs the
   * same key and IV, and any setup or padding failure is rethrown unchecked.
   */
  public static byte[] aesCrypt(byte[] key, byte[] iv, byte[] src, boolean isEncryption) {
    int mode = isEncryption ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE;
    try {
      SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
      Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
      IvParameterSpec ivSpec = new IvParameterSpec(iv);
      cipher.init(mode, keySpec, ivSpec);
      return cipher.doFinal(src);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Takes an X.509 SubjectPublicKeyInfo encoded public key and applies RSA with PKCS#1 v1.5
   * padding in a single doFinal. When encrypting, src must therefore fit one block of at most the
   * modulus length minus 11 bytes, e.g. 245 bytes for a 2048-bit key.
   */
  public static byte[] rsaCrypt(byte[] publicKey, byte[] src, boolean isEncryption) {
    int mode = isEncryption ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE;
    try {
      KeySpec keySpec = new X509EncodedKeySpec(publicKey);
      KeyFactory keyFactory = KeyFactory.getInstance("RSA");
      Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
      PublicKey key = keyFactory.generatePublic(keySpec);
      cipher.init(mode, key);
      return cipher.doFinal(src);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Copies the whole file in one transferTo call from offset 0, and FileOutputStream creates or
   * truncates out. An IOException is rethrown unchecked after both channels are handed to
   * closeQuietly.
   */
  public static void copyFile(File in, File out) {
    FileChannel inChannel = null;
    FileChannel outChannel = null;
    try {
      inChannel = new FileInputStream(in).getChannel();
      outChannel = new FileOutputStream(out).getChannel();
      inChannel.transferTo(0, inChannel.size(), outChannel);
    } catch (IOException e) {
      throw new RuntimeException(e);
    } finally {
      HttpPoster.closeQuietly(inChannel);
      HttpPoster.closeQuietly(outChannel);
    }
  }

  /**
   * Missing parent folders are created first because createNewFile throws IOException when the
   * parent does not exist. The boolean results of mkdirs and createNewFile are not checked, and an
   * existing file is left untouched.
   */
  public static void ensureFileExists(File file) throws IOException {
    if (!file.exists()) {
      File folder = file.getParentFile();
      if (folder != null && !folder.exists()) {
        folder.mkdirs();
      }

      file.createNewFile();
    }
  }

  /**
   * Deletes depth first, because File.delete fails on a non-empty directory. For a plain file
   * listFiles returns null, so a file passed in is simply deleted; all delete results are ignored.
   */
  public static void deleteDir(File dir) {
    File[] files = dir.listFiles();
    if (files != null && files.length > 0) {
      for (File file : files) {
        if (file.isDirectory()) {
          deleteDir(file);
        } else {
          file.delete();
        }
      }
    }

    dir.delete();
  }

  /**
   * Keeps the first three characters and everything from index 7, putting four asterisks in place
   * of indexes 3 to 6, so 12345678901 becomes 123****8901. A string shorter than 7 throws
   * StringIndexOutOfBoundsException.
   */
  public static String maskPhone(String phone) {
    return phone.substring(0, 3) + "****" + phone.substring(7);
  }

  /**
   * Whole years from date to now, and a date in the future gives 0. One year is taken off until
   * this year's month and day of the birthday are reached: a birthday on day 10 of the current
   * month, with today being day 9, gives the year difference minus one.
   */
  public static int getAgeYears(Date date) {
    Calendar calendar = Calendar.getInstance();
    if (calendar.getTime().before(date)) {
      return 0;
    }

    int currentYear = calendar.get(Calendar.YEAR);
    int currentMonth = calendar.get(Calendar.MONTH);
    int currentDay = calendar.get(Calendar.DAY_OF_MONTH);

    calendar.setTime(date);
    int birthYear = calendar.get(Calendar.YEAR);
    int birthMonth = calendar.get(Calendar.MONTH);
    int birthDay = calendar.get(Calendar.DAY_OF_MONTH);

    int age = currentYear - birthYear;
    if (currentMonth <= birthMonth) {
      if (currentMonth == birthMonth) {
        if (currentDay < birthDay) {
          age--;
        }
      } else {
        age--;
      }
    }

    return age;
  }

  /**
   * Sums file lengths recursively, and an unreadable folder (listFiles null) counts as 0. A
   * non-directory returns its own length, which File.length reports as 0 for a missing file.
   */
  public static long getDirectorySize(File dir) {
    if (dir.isDirectory()) {
      long size = 0;
      File[] files = dir.listFiles();
      if (files != null) {
        for (File file : files) {
          if (file.isDirectory()) {
            size += getDirectorySize(file);
          } else {
            size += file.length();
          }
        }
      }

      return size;
    } else {
      return dir.length();
    }
  }

  /**
   * Counts under 1000, negatives included, are returned as plain digits. Larger counts are divided
   * by the unit's power of ten, rounded half-up to one decimal, and a trailing .0 is dropped:
   * 12345 gives 1.2万, 20000 gives 2万 and 1500 gives 1.5千.
   */
  public static String formatCountWithUnit(long count) {
    if (count < 1_000) {
      return count + "";
    }

    String output;
    String unit;
    String denominator;
    if (count < 10_000) {
      denominator = "1000";
      unit = "千";
    } else if (count < 10_000_000) {
      denominator = "10000";
      unit = "万";
    } else if (count < 100_000_000) {
      denominator = "10000000";
      unit = "千万";
    } else {
      denominator = "100000000";
      unit = "亿";
    }

    // Dividing by a power of ten always gives a terminating decimal, so divide without a rounding
    // mode cannot throw here; the one-decimal rounding comes afterwards.
    output = BigDecimal.valueOf(count).divide(new BigDecimal(denominator)).setScale(1, BigDecimal.ROUND_HALF_UP).doubleValue() + "";
    if (output.endsWith(".0")) {
      output = output.substring(0, output.indexOf("."));
    }
    return output + unit;
  }

  /**
   * Builds a label for date relative to now, always followed by a space and HH:mm. The same day
   * gives a period-of-day word, one or two days earlier give yesterday or the day before, and up
   * to six days give the weekday. Earlier in the same year gives MM/dd, and another year gives
   * yyyy/MM/dd.
   */
  public static String formatChatTime(Date now, Date date) {
    Calendar calendar1 = new GregorianCalendar();
    calendar1.setTime(now);
    int year1 = calendar1.get(Calendar.YEAR);
    int day1 = calendar1.get(Calendar.DAY_OF_YEAR);

    Calendar calendar2 = new GregorianCalendar();
    calendar2.setTime(date);
    int year2 = calendar2.get(Calendar.YEAR);
    int day2 = calendar2.get(Calendar.DAY_OF_YEAR);
    String finalResult;
    // Days are compared by DAY_OF_YEAR only inside one calendar year, so the last day of one year
    // and the first of the next fall to the full yyyy/MM/dd form.
    if (year1 == year2) {
      if (day1 == day2) {
        int hour = calendar2.get(Calendar.HOUR_OF_DAY);
        // Hours 0-4, 5-11, 12, 13-17, 18-22 and 23 each get their own word; the hour is taken from
        // date, not from now.
        if (hour < 5) {
          finalResult = "凌晨";
        } else if (hour < 12) {
          finalResult = "上午";
        } else if (hour < 13) {
          finalResult = "中午";
        } else if (hour < 18) {
          finalResult = "下午";
        } else if (hour < 23) {
          finalResult = "晚上";
        } else {
          finalResult = "夜里";
        }
      } else {
        int diff = day1 - day2;
        if (diff == 1) {
          finalResult = "昨天";
        } else if (diff == 2) {
          finalResult = "前天";
        } else {
          if (diff > 6) {
            finalResult = new SimpleDateFormat("MM/dd", Locale.getDefault()).format(calendar2.getTime());
          } else {
            int day = calendar2.get(Calendar.DAY_OF_WEEK);
            switch (day) {
              case Calendar.SUNDAY:
                finalResult = "星期日";
                break;
              case Calendar.MONDAY:
                finalResult = "星期一";
                break;
              case Calendar.TUESDAY:
                finalResult = "星期二";
                break;
              case Calendar.WEDNESDAY:
                finalResult = "星期三";
                break;
              case Calendar.THURSDAY:
                finalResult = "星期四";
                break;
              case Calendar.FRIDAY:
                finalResult = "星期五";
                break;
              case Calendar.SATURDAY:
                finalResult = "星期六";
                break;
              default:
                finalResult = new SimpleDateFormat("yyyy/MM/dd", Locale.getDefault()).format(calendar2.getTime());
                break;
            }
          }
        }
      }
    } else {
      finalResult = new SimpleDateFormat("yyyy/MM/dd", Locale.getDefault()).format(calendar2.getTime());
    }

    finalResult += " " + new SimpleDateFormat("HH:mm", Locale.getDefault()).format(calendar2.getTime());
    return finalResult;
  }

  /**
   * duration is in microseconds, with 1,000,000 per second, and any partial second rounds up. For
   * 61,500,000 this gives min 1, a remainder of 500,000 and sec 1+1=2, so "01:02"; both fields are
   * zero-padded to two digits.
   */
  public static String formatDuration(long duration) {
    int min = (int) (duration / 1000000 / 60);
    duration = duration - (min * 60L * 1000000);
    int f = (int) (duration % 1000000);
    int sec = (int) (duration / 1000000);
    if (f != 0) {
      sec += 1;
    }

    StringBuilder stringRes = new StringBuilder();
    if (min < 10) {
      stringRes.append("0");
      stringRes.append(min);
    } else {
      stringRes.append(min);
      stringRes.append("");
    }

    stringRes.append(":");
    if (sec < 10)
      stringRes.append("0").append(sec);
    else {
      stringRes.append(sec).append("");
    }

    return stringRes.toString();
  }

  /**
   * Returns the 20-byte HMAC-SHA1 of src as 40 hex characters. Only the algorithm lookup and key
   * setup can fail, and those failures are rethrown unchecked.
   */
  public static String hmacSha1Hex(byte[] key, byte[] src) {
    Mac mac;
    try {
      mac = Mac.getInstance("HmacSHA1");
      mac.init(new SecretKeySpec(key, "HmacSHA1"));
    } catch (Exception e) {
      throw new RuntimeException(e);
    }

    return toHex(mac.doFinal(src));
  }

  /**
   * SHA-1 of the file's contents, read in 4 KB chunks until read returns -1 and returned as 40
   * lowercase hex characters. A missing or unreadable file surfaces as RuntimeException.
   */
  public static String fileHash(File file) {
    try {
      MessageDigest mDigest = MessageDigest.getInstance("SHA-1");
      BufferedInputStream bis = new BufferedInputStream(new FileInputStream(file));
      byte[] bytes = new byte[4096];
      int length;
      while ((length = bis.read(bytes, 0, bytes.length)) > 0) {
        mDigest.update(bytes, 0, length);
      }
      bis.close();

      return toHex(mDigest.digest());
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Big-endian: round i puts bits 8i to 8i+7 at index 7-i, so the lowest byte lands last and 258
   * (0x0102) gives 0,0,0,0,0,0,1,2.
   */
  public static byte[] longToBytes(long value) {
    byte[] bytes = new byte[8];
    for (int i = 0; i < 8; i++) {
      bytes[bytes.length - i - 1] = (byte) ((value >>> (8 * i)) & 0xFF);
    }
    return bytes;
  }

  /**
   * Null or empty returns false; otherwise it stops at the first char for which
   * Character.isWhitespace is true, which includes tabs and line breaks.
   */
  public static boolean hasWhitespace(CharSequence s) {
    if (s == null || s.length() == 0) {
      return false;
    }
    int strLen = s.length();
    for (int i = 0; i < strLen; i++) {
      if (Character.isWhitespace(s.charAt(i))) {
        return true;
      }
    }
    return false;
  }

  /**
   * Appends the delimiter after every element, then removes the last character of the result. With
   * a one-character delimiter such as "," the elements a and b give "a,b", and an empty collection
   * gives "".
   */
  public static String join(AbstractCollection<?> s, String delimiter) {
    StringBuilder builder = new StringBuilder();
    for (Iterator<?> iter = s.iterator(); iter.hasNext(); ) {
      builder.append(iter.next());
      builder.append(delimiter);
    }

    if (builder.length() > 0) {
      builder.delete(builder.length() - 1, builder.length());
    }
    return builder.toString();
  }

  /**
   * Reads until the stream reports end of input and returns everything read. Closing the wrapping
   * BufferedInputStream also closes is, so callers must not use that stream afterwards.
   */
  public static byte[] readAllBytes(InputStream is) throws IOException {
    ByteArrayOutputStream boutput = new ByteArrayOutputStream();
    BufferedInputStream input = new BufferedInputStream(is);
    byte[] buffer = new byte[4096];
    int read;
    while ((read = input.read(buffer, 0, 4096)) > 0) {
      boutput.write(buffer, 0, read);
    }

    byte[] res = boutput.toByteArray();
    boutput.close();
    input.close();

    return res;
  }

  // The payload is the Base64 encoded JSON before the first '.'
  public static AuthToken parseToken(String token) {
    AuthToken authToken = new AuthToken();
    try {
      // The decoded bytes become a String in the platform default charset. A missing uid, t or
      // nonce key throws JSONException, rethrown unchecked. Malformed Base64 throws
      // IllegalArgumentException from Base64.decode, which is not caught here.
      JSONObject payload = new JSONObject(new String(Base64.decode(token.split("\\.")[0].getBytes(), Base64.DEFAULT)));
      authToken.token = token;
      authToken.uid = payload.getLong("uid");
      authToken.type = payload.getInt("t");
      authToken.nonce = payload.getString("nonce");
      return authToken;
    } catch (JSONException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Compresses the image at uri into a temporary file in DYApplication.tmpDir, named by
   * IdGenerator, and returns the builder's result. The finally block deletes that file whether
   * compress returns or throws, so temporary files do not pile up.
   */
  public static byte[] readUriBytes(BaseActivity activity, Uri uri) {
    File compressedFile = new File(DYApplication.tmpDir, String.valueOf(
            IdGenerator.nextId()));
    try {
      compressedFile.createNewFile();

      ImageCompressor.Builder builder = new ImageCompressor.Builder(activity);
      builder.maxWidth = 1536;
      builder.maxHeight = 1536;
      return builder.compress(uri, compressedFile.getAbsolutePath());
    } catch (IOException e) {
      throw new RuntimeException(e);
    } finally {
      if (compressedFile.exists()) {
        //noinspection ResultOfMethodCallIgnored
        compressedFile.delete();
      }
    }
  }

}
