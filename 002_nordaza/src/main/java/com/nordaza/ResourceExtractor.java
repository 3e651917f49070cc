/*
 * Unpacks, once, a resource bundle shipped inside the app's own APK. extractResources copies one
 * zip entry out of the APK into the files directory, unpacks that copy into a subdirectory, and
 * then deletes the copy. It records success in a static flag and in a persisted PrefStore flag, so
 * later calls and later launches skip the work. isWithin drops any entry whose canonical path
 * would land outside the target directory.
 */
package com.nordaza;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public final class ResourceExtractor {
  /**
   * In-memory flag; the copy kept under "copydrawable" in PrefStore outlives the process.
   */
  private static boolean extracted = false;

  /**
   * 解压缩资源文件
   * 
   * @param context
   */
  protected static void extractResources(Context context) {
    if (extracted)
      return;
    extracted = PrefStore.getBoolean(context, "copydrawable", false);
    if (extracted)
      return;
    try {
      // 释放apk中的zip文件
      String apkPath = context.getApplicationInfo().sourceDir;
      String outFullPath = context.getFilesDir().getPath();
      CommonUtils.debugLog("unzip " + apkPath + "      " + outFullPath);
      unzipEntry(apkPath, outFullPath, null, "suntengres.zip");
      apkPath =
          outFullPath + File.separator
              + "suntengres.zip";
      outFullPath =
          context.getFilesDir().getPath() + File.separator
              + "suntengres";
      CommonUtils.debugLog("unzip " + apkPath + "      " + outFullPath);
      unzipEntry(apkPath, outFullPath, null, null);
      // Both flags are set only after both unzip steps succeed; any Throwable leaves them false,
      // so the next call starts over.
      extracted = true;
      PrefStore.putBoolean(context, "copydrawable", true);
      // The intermediate zip is removed only after success is recorded, so a failed delete does
      // not cause another extraction.
      CommonUtils.deleteFileByPath(context.getFilesDir().getPath()
          + File.separator + "suntengres.zip");
    } catch (Throwable e) {
      e.printStackTrace();
      CommonUtils.debugLog(e.toString());
    }
  }



  /**
   * With unzipFilename set, entries with other names are skipped and the loop stops once that
   * entry is written. Directory entry names lose their trailing slash. The zip stream is not
   * closed if an exception is thrown.
   */
  private static void unzipEntry(String zipFilepath, String outFullPath,
      String relativePath, String unzipFilename) throws Throwable {
    InputStream in;
    in = new FileInputStream(zipFilepath);
    ZipInputStream zin = new ZipInputStream(in);
    ZipEntry ze = null;
    String zeName = null;
    while ((ze = zin.getNextEntry()) != null) {
      zeName = ze.getName();
      if (unzipFilename != null && !zeName.equals(unzipFilename)) {
        continue;// 如果不是要解压的文件，继续获取下一个
      }
      if (!ze.isDirectory()) {
        File file =
            new File(outFullPath + File.separator
                + (TextUtils.isEmpty(relativePath) ? zeName : null));
        // An entry such as "../x" resolves outside outFullPath and is skipped without writing.
        if (!isWithin(outFullPath, file)) {
          continue;
        }
        if (!file.getParentFile().exists()) {
          file.getParentFile().mkdirs();
        }
        // If the file already exists, createNewFile leaves it alone, but the FileOutputStream
        // below truncates it, so existing files are overwritten.
        file.createNewFile();
        FileOutputStream fout = new FileOutputStream(file);
        int readedBytes;
        byte[] buf = new byte[1024];
        try {
          // read returns -1 at the end of the current entry, not the whole archive.
          while ((readedBytes = zin.read(buf)) != -1) {
            fout.write(buf, 0, readedBytes);
            fout.flush();
          }
        } finally {
          fout.close();
        }
      } else {
        zeName = zeName.substring(0, zeName.length() - 1);
        File file =
            new File(outFullPath + File.separator
                + (TextUtils.isEmpty(relativePath) ? zeName : null));
        if (!isWithin(outFullPath, file)) {
          continue;
        }
        file.mkdirs();
      }
      // 如果解压了指定文件则退出
      if (zeName.equals(unzipFilename)) {
        break;
      }
    }
    zin.close();
  }

  private static boolean isWithin(String dirPath, File file) throws IOException {
    // Canonical paths resolve ".." and symbolic links. The trailing separator keeps a sibling such
    // as "/data/out2/x" from matching base "/data/out", while "/data/out/x" passes.
    String base = new File(dirPath + File.separator).getCanonicalPath();
    String target = file.getCanonicalPath();
    // The directory itself counts as inside.
    if (target.equals(base)) {
      return true;
    }
    if (!base.endsWith(File.separator)) {
      base += File.separator;
    }
    return target.startsWith(base);
  }
}
