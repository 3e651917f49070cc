/*
 * Static helpers shared across the SDK: debug-gated logging and toasts, file handling under an
 * app-specific external directory, unit conversion, and intents that open URLs, apps or APK
 * installs. Its static fields hold process-wide state. DeviceInfo.collect writes the screen size,
 * the device id and appContext, and getVideoRootPath reads appContext. The video root path is
 * worked out once and cached, and openOutputStream and getApkPath build their file paths beneath
 * it.
 */
package com.nordaza;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.nordaza.sdk.api.MobileAdSDK;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

final public class CommonUtils {
  /**
   * Pixel sizes of the default display, copied in by DeviceInfo.collect; both read 0 until then.
   */
  public static int screenWidth = 0;
  public static int screenHeight = 0;
  public static String deviceId = "";
  /**
   * resetPlayCount puts this back to 1; VideoAdManager.release calls it.
   */
  public static int playCount = 1;
  /**
   * Application context set by DeviceInfo.collect; while it is null, getVideoRootPath fails inside
   * its try block and returns "".
   */
  public static Context appContext=null;


  /**
   * The message goes to the "videoSdk" tag at info level only when MobileAdSDK.isDebug is set;
   * otherwise it is dropped, although the caller has already built the string.
   */
  public static void debugLog(String message) {
    if (MobileAdSDK.isDebug) {
      Log.i("videoSdk", message);
    }
  }

  public static void resetPlayCount() {
    playCount = 1;
  }

  public static void debugToast(Context activity, String s) {
    if (MobileAdSDK.isDebug)
      Toast.makeText(activity, s, Toast.LENGTH_SHORT).show();
  }

  /**
   * Masks the size bits of screenLayout and compares them, so both the large and the xlarge size
   * classes count as large.
   */
  public static boolean isLargeScreen(Context context) {
    return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
  }


  public static boolean isSdCardMounted() {
    return Environment.getExternalStorageState().equals(
        Environment.MEDIA_MOUNTED);
  }

  /**
   * Logs the path, then deletes it recursively through deleteFile.
   */
  public static void deleteFileByPath(String path) {
    debugLog("删除文件 " + path);
    deleteFile(new File(path));
  }

  /**
   * 递归删除文件夹
   * 
   * @param file
   */
  public static void deleteFile(File file) {
    try {
      // Children go first because File.delete fails on a directory that is not empty. An exception
      // is caught in the call where it arose, so the parent and the remaining siblings still get
      // their attempt.
      if (file.isDirectory()) {
        for (File f : file.listFiles()) {
          deleteFile(f);
        }
        file.delete();
      } else {
        file.delete();
      }
    } catch (Exception e) {
      debugLog("deleteFile " + e.toString());
    }
  }

  /**
   * The path is joined to the names with no separator, so it must end in one: path "/a/b/" with
   * "x.tmp" and "x.mp4" renames "/a/b/x.tmp" to "/a/b/x.mp4".
   */
  public static void renameFile(String path, String oldName, String newName) {
    File oldFile = new File(path + oldName);
    oldFile.renameTo(new File(path + newName));
  }


  /**
   * Cache for getVideoRootPath; it stays null until a call succeeds.
   */
  private static String videoRootPath = null;

  public static String getVideoRootPath() {
    // A failed lookup leaves the cache empty and returns "", so the next call tries again.
    if (!TextUtils.isEmpty(videoRootPath)) {
      return videoRootPath;
    } else {
      String path = "";
      File rootFile;
      try {
        // getExternalFilesDir returns null when external storage is unavailable, and the exists()
        // call on that null lands in the catch block.
        rootFile = appContext.getExternalFilesDir("SVideo");
        if (!rootFile.exists())
          rootFile.mkdirs();
        videoRootPath = path = rootFile.toString();
      } catch (Exception e) {
        e.printStackTrace();
        debugLog("getVideoRootPath " + e.toString());
      }
      return path;
    }
  }

  /**
   * Makes sure the root directory exists, then opens the named file beneath it, truncating any
   * existing content; the caller owns the stream and can release it with closeQuietly.
   */
  public static OutputStream openOutputStream(String video)
      throws FileNotFoundException {
    File file = new File(getVideoRootPath());
    if (!file.exists()) {
      file.mkdirs();
    }
    file = new File(getVideoRootPath(), video);
    return new FileOutputStream(file);
  }



  /**
   * Accepts null and prints an IOException instead of throwing it.
   */
  public static void closeQuietly(OutputStream output) {
    if (output != null) {
      try {
        output.close();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
  }

  public static void installApk(Context context, String apkPath) {
    Intent intent = new Intent(Intent.ACTION_VIEW);
    intent.setDataAndType(Uri.parse("file://" + apkPath),
        "application/vnd.android.package-archive");
    // also started from a context that is not an Activity
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    context.startActivity(intent);
  }

  public static boolean fileExists(String path) {
    File file = new File(path);
    return file.exists();
  }

  /**
   * 将dp值转换为px值
   * 
   * @param context
   * @param dp
   *          the dp value
   */
  public static int dpToPx(Context context, float dp) {
    // Adding 0.5 before the int cast rounds positive results: 11 dp at density 1.5 gives 16.5 +
    // 0.5 = 17.
    return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
  }

  /**
   * 将sp值转换为px值
   * 
   * @param context
   * @param sp
   *          the sp value
   */
  public static int spToPx(Context context, float sp) {
    // scaledDensity includes the user's font scale: 14 sp at 3.3 gives 46.2 + 0.5, which truncates
    // to 46.
    return (int) (sp * context.getResources().getDisplayMetrics().scaledDensity + 0.5f);
  }

  /**
   * 递归求取目录大小（字节）
   * 
   * @param dir
   * @return
   */
  private static long calcDirSize(File dir) throws Exception {
    // Adds file lengths depth-first. A null from listFiles (not a directory, or unreadable) counts
    // as 0 bytes.
    long dirSize = 0;
    File[] files = dir.listFiles();
    if (files == null)
      return 0;
    for (int i = 0; i < files.length; i++) {
      if (files[i].isDirectory()) {
        dirSize += calcDirSize(files[i]);
      } else {
        dirSize += files[i].length();
      }
    }
    return dirSize;
  }

  public static long getDirSizeMb(File dir) {
    try {
      // Two integer divisions truncate: 3,500,000 bytes becomes 3417 KiB and then 3 MB, and
      // anything under 1 MiB reports 0.
      return calcDirSize(dir) / 1024 / 1024;
    } catch (Exception e) {
      e.printStackTrace();
    }
    return 0;
  }

  /**
   * Returns the name of whatever entry listFiles yields first. File.listFiles does not fix an
   * order. Returns null for a missing path, a non-directory or an empty directory.
   */
  public static String getFirstFileName(String path) {
    File allFiles = new File(path);
    if (allFiles.exists() && allFiles.isDirectory()) {
      for (File f : allFiles.listFiles()) {
        if (f != null)
          return f.getName();
      }
      return null;
    } else {
      return null;
    }
  }

  /**
   * check if app is installed
   * 
   * @param ctx
   * @param packageName
   * @return
   */
  public static boolean isPackageInstalled(Context ctx, String packageName) {
    // Null or empty names answer false without asking the PackageManager.
    if (packageName == null || "".equals(packageName))
      return false;
    try {
      // GET_UNINSTALLED_PACKAGES also matches apps that were uninstalled but kept their data
      // directory; only NameNotFoundException means absent.
      ctx.getPackageManager().getApplicationInfo(packageName,
          PackageManager.GET_UNINSTALLED_PACKAGES);
      return true;
    } catch (PackageManager.NameNotFoundException e) {
      return false;
    }
  }

  public static void launchApp(Context c, String package_name) {
    PackageManager pm = c.getPackageManager();
    // Null when the package is not installed or has no launcher activity; the failure then shows
    // only as a debug toast and stdout.
    Intent launchIntent = pm.getLaunchIntentForPackage(package_name);
    if (launchIntent == null) {
      System.out.println("APP not found!");
      debugToast(c, "打开应用失败");
      return;
    }

    // setFlags replaces any flags on the launch intent with NEW_TASK alone, so a non-Activity
    // context can start it.
    launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    c.startActivity(launchIntent);
  }

  public static boolean openUrl(Context context, String url) {
    debugLog("openurl " + url);
    Intent intent = new Intent(Intent.ACTION_VIEW,
        Uri.parse(url));
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    // Only ActivityNotFoundException is turned into a toast and a false result; other exceptions
    // from startActivity propagate.
    try {
      context.startActivity(intent);
      return true;
    } catch (ActivityNotFoundException e) {
      Toast.makeText(context, "Failed to launch custom protocol",
          Toast.LENGTH_SHORT).show();
      return false;
    }
  }

  /**
   * True only when the active network is Wi-Fi and reports available; a null context or no active
   * network gives false.
   */
  public static boolean isWifiConnected(Context pContext) {
    if (pContext != null) {
      ConnectivityManager connectivityManager = (ConnectivityManager) pContext
          .getSystemService(Context.CONNECTIVITY_SERVICE);
      NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
      if (networkInfo != null
          && networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
        return networkInfo.isAvailable();
      }
    }
    return false;
  }

  public static boolean isNetworkConnected(Context context) {
    ConnectivityManager mConnectivityManager = (ConnectivityManager) context
        .getSystemService(Context.CONNECTIVITY_SERVICE);
    if (mConnectivityManager != null) {
      NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
      if (mNetworkInfo != null) {
        // Requires both isConnected and the CONNECTED state; a null manager or network info gives
        // false.
        if (mNetworkInfo.isConnected()
            && mNetworkInfo.getState() == NetworkInfo.State.CONNECTED) {
          return true;
        }
      }
    }
    return false;
  }

  public static void showToast(Context context, String string) {
    Toast.makeText(context, string, Toast.LENGTH_SHORT).show();
  }

  /**
   * The file name is the hash of the URI path alone, so URLs that differ only in host or query map
   * to the same file; a negative hash yields a name such as "-123.apk". Returns null when that
   * file is not there yet.
   */
  public static String getApkPath(String downUrl) {
    Uri uri = Uri.parse(downUrl);
    int hashcode = uri.getPath().hashCode();
    String filename = hashcode + ".apk";
    String filePath =
        CommonUtils.getVideoRootPath() + File.separator + filename;

    debugLog("apk path = " + filePath);

    if (fileExists(filePath)) {
      return filePath;
    } else {
      return null;
    }
  }
}
