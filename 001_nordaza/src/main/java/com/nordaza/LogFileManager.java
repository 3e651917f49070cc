package com.nordaza;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

/**
 * log文件manager
 * 
 */
public final class LogFileManager {
	private static LogFileManager instance = null;

	private Context context;
	private LogFileManager(Context context) {
		this.context = context.getApplicationContext();
	}

	public synchronized static LogFileManager getInstance(Context context) {
		if(context==null){
			StatContext.logInfo( "Context is null");
			return null;
		}
		if (instance == null) {
			instance = new LogFileManager(context);
		}
		return instance;
	}

	/**
	 * 读取文件内容
	 * 
	 * @param filePath
	 * @return 文件内容，文件不存在时返回空串
	 */
	public String readFile(String filePath) {
		File file = null;
	     File f=new File(filePath);
	     if(f.exists()) {file=f;}
	     
		if (file == null) {
			return "";
		}
		String result = null;
		FileInputStream fileInputStream = null;
		try {
			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			fileInputStream = new FileInputStream(file);
			byte[] buffer = new byte[8192];
			int count;
			while ((count = fileInputStream.read(buffer)) != -1) {
				byteArrayOutputStream.write(buffer, 0, count);
			}
			byte[] fileByteArray = byteArrayOutputStream.toByteArray();
			result = new String(fileByteArray, "UTF-8");
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (fileInputStream != null) {
				try {
					fileInputStream.close();
				} catch (Exception exe) {
				}
			}
		}
		return result;
	}

	/**
	 * 
	 * @param filePath
	 *            要删除的文件路径
	 */
	public static boolean deleteFile(String filePath) {
		try {
			File file = new File(filePath);
			return file.delete();
		} catch (Exception e) {
			e.printStackTrace();
			StatContext.logError("deleteUploadLogFile error "+e.toString());
		}
		return false;
	}

	/**
	 * 保存log文件
	 * 
	 * @param fileContent
	 *            文件内容
	 * @return boolean
	 */
	public boolean saveLogFile(String reason, String fileContent) {

			try {
				long timestamp = System.currentTimeMillis();
				File internalFileDir=  context.getFilesDir();
				if (!internalFileDir.exists()) {
					internalFileDir.mkdirs();
				}

				File savedLogFile = new File(internalFileDir, Long
						.valueOf(timestamp).toString()
						+ ".log");
				FileOutputStream fileOutputStream = new FileOutputStream(
						savedLogFile, true);
				try {
					fileOutputStream.write(fileContent.getBytes("UTF-8"));
				} finally {
					fileOutputStream.close();
				}
				
				
				CrashRecord cr=new CrashRecord();
				cr.logFilePath= internalFileDir + File.separator + timestamp + ".log";
				cr.network=NetworkInfoHelper.getNetworkTypeName();
				cr.ssid=NetworkInfoHelper.getWifiSsid();
				cr.time = timestamp;
				cr.reason = reason;
				SessionState.getCrashes().add(cr);
				
				SessionState sessionState=SessionState.getInstance();
				
				if (sessionState.handler!=null){
					StatContext.logDebug("instantSave Data");
					sessionState.handler.removeCallbacks(sessionState.saveTask);
				}
				
				sessionState.saveTask.run();
				return true;

			} catch (Exception e) {
				e.printStackTrace();
				StatContext.logInfo("saveLogFile2Internal failed!");
				return false;
			} 
		

	}

}
