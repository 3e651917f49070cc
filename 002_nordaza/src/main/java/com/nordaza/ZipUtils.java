/*
 * Unpacks an entire zip file into a destination directory. unzip logs and delegates to unzipToDir,
 * which streams the entries in order and creates directories and parent folders as needed. It
 * writes file contents in 1 KiB chunks and skips any entry whose canonical path falls outside the
 * destination.
 */
package com.nordaza;

import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public final class ZipUtils {
  public static void unzip(String zipFilepath, String destPath)
      throws Throwable {

    CommonUtils.debugLog("unzip " + zipFilepath + "      " + destPath);
    unzipToDir(zipFilepath, destPath, null);
  }

  private static void unzipToDir(String zipFilepath, String destPath,
      String relativePath) throws Throwable {
    InputStream in = new FileInputStream(zipFilepath);
    ZipInputStream zin = new ZipInputStream(in);
    ZipEntry ze = null;

    while ((ze = zin.getNextEntry()) != null) {
      String zeName = ze.getName();
      if (ze.isDirectory()) {
        // Directory entry names end in "/", which is removed before the path is built.
        zeName = zeName.substring(0, zeName.length() - 1);
        File file =
            new File(destPath + File.separator
                + (TextUtils.isEmpty(relativePath) ? zeName : null));
        if (!isWithin(destPath, file)) {
          continue;
        }
        file.mkdirs();
      } else {
        File file =
            new File(destPath + File.separator
                + (TextUtils.isEmpty(relativePath) ? zeName : null));
        // An entry such as "../x" resolves outside destPath and is skipped.
        if (!isWithin(destPath, file)) {
          continue;
        }
        if (!file.getParentFile().exists()) {
          file.getParentFile().mkdirs();
        }
        // The FileOutputStream truncates, so a file already at that path is overwritten.
        file.createNewFile();

        FileOutputStream fout = new FileOutputStream(file);
        int readedBytes;
        byte[] buf = new byte[1024];

        try {
          // read returns -1 at the end of the current entry, so the outer loop moves on to the
          // next one.
          while ((readedBytes = zin.read(buf)) != -1) {
            fout.write(buf, 0, readedBytes);
            fout.flush();
          }
        } finally {
          fout.close();
        }
      }
    }
    zin.close();

    CommonUtils.debugLog("解压完成" + zipFilepath);
  }

  private static boolean isWithin(String dirPath, File file) throws IOException {
    // Same containment test as ResourceExtractor: canonical paths, with a trailing separator so a
    // sibling directory sharing the prefix does not match.
    String base = new File(dirPath + File.separator).getCanonicalPath();
    String target = file.getCanonicalPath();
    if (target.equals(base)) {
      return true;
    }
    if (!base.endsWith(File.separator)) {
      base += File.separator;
    }
    return target.startsWith(base);
  }

  @Override
  public final void finalize() throws Throwable {
  }
}
