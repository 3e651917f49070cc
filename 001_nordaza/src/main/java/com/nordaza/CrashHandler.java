package com.nordaza;

import android.content.Context;
import android.text.TextUtils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.Thread.UncaughtExceptionHandler;

/**
 * 异常处理类
 * 
 */
public class CrashHandler implements UncaughtExceptionHandler {

	private static final String TAG = CrashHandler.class.getName();
	public static String appVerName ;
	public static String appVerCode;

	private UncaughtExceptionHandler defaultHandler;
	private Context context;

	private static CrashHandler instance;

	private CrashHandler(Context context) {
		this.context = context.getApplicationContext();
		
		if (TextUtils.isEmpty(appVerName)){
			appVerName = "appVerName:"+StatContext.getAppVersionName(this.context);
		}
		if (TextUtils.isEmpty(appVerCode)){
			appVerCode = "appVerCode:"+StatContext.getAppVersionCode(this.context);
		}
		
		String osVersion = "OsVer:" + android.os.Build.VERSION.RELEASE;
		String vendor = "vendor:" + android.os.Build.MANUFACTURER;
		String model = "model:" + android.os.Build.MODEL;
		String cpuInfo = "mid:"+ NetworkInfoHelper.getAndroidId(this.context);
	}

	public static CrashHandler getInstance(Context context) {
		if(context==null){
			Logger.logError(TAG, "Context is null");
			return null;
		}
		if (instance == null) {
			instance = new CrashHandler(context);
			if (instance.context != null) {
				boolean hasPhoneStatePerm = StatContext.hasRequiredPermissions(instance.context);
				if (hasPhoneStatePerm) {
					instance.defaultHandler = Thread
							.getDefaultUncaughtExceptionHandler();
					Thread.setDefaultUncaughtExceptionHandler(instance);
				}
			}
			
		}
		return instance;
	}

	/**
	 * 这个是最关键的函数，当程序中有未被捕获的异常，系统将会自动调用#uncaughtException方法
	 * 
	 * @param thread
	 *            为出现未捕获异常的线程
	 * @param ex
	 *            为未捕获的异常，有了这个ex，我们就可以得到异常信息。
	 */
	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		StringWriter stringWriter = new StringWriter();
		PrintWriter printWriter = new PrintWriter(stringWriter);
		ex.printStackTrace(printWriter);
		String result = stringWriter.toString();
		printWriter.close();

		
		Logger.logInfo(TAG, result);
		LogFileManager.getInstance(context).saveLogFile(ex.toString(), result);
		ex.printStackTrace();
		if (defaultHandler != null) {
			defaultHandler.uncaughtException(thread, ex);
		} else {
			android.os.Process.killProcess(android.os.Process.myPid());
		}
	}
}
