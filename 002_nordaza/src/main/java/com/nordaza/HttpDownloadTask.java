/*
 * Downloads one URL to a save path in the background and reports to the DownloadManager singleton.
 * start calls execute, doInBackground runs download, and onPostExecute stores the Boolean in
 * result before calling onTaskFinished, which reads it back through isDone. Two tasks are equal
 * when their URLs are equal.
 */
package com.nordaza;

import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

public final class HttpDownloadTask extends TaskRunner<Void, Void, Boolean> implements Downloadable {
	
	private String url = null;
	private String savePath = null;
	/**
	 * False until onPostExecute runs, so a task still in progress reads as not done.
	 */
	private boolean result = false;
	
	public HttpDownloadTask(String url, String savePath) {
		this.url = url;
		this.savePath = savePath;
	}
	
	private Boolean download() {
		try {

			BasicHttpParams httpParams = new BasicHttpParams();
			// Allows 60 seconds to connect and 30 seconds of silence while reading before the
			// request throws into the catch.
			int conntimeout = 60000;
			HttpConnectionParams.setConnectionTimeout(httpParams, conntimeout);
			HttpConnectionParams.setSoTimeout(httpParams, 30000);

			HttpClient client = new DefaultHttpClient(httpParams);
			CommonUtils.debugLog("DOWNLOAd  " + url);
			HttpGet getRequest = new HttpGet(url);

			CommonUtils.debugLog("开始下载！");

			HttpResponse response = client.execute(getRequest);
			int status = response.getStatusLine().getStatusCode();

			HttpEntity entity = null;
			if (status == HttpStatus.SC_OK)
				entity = response.getEntity();

			if (entity != null) {
				// Copies in 8 KB chunks until read reports end of stream. Both streams close even
				// if a write throws, and that exception then makes the method return false.
				byte[] buffer = new byte[8192];
				int readedBytes = 0;
				OutputStream out = CommonUtils.openOutputStream(savePath);
				InputStream in = entity.getContent();
				try {
					while ((readedBytes = in.read(buffer)) > 0) {
						out.write(buffer, 0, readedBytes);
					}
				} finally {
					in.close();
					CommonUtils.closeQuietly(out);
				}
			} else {
				// a reply other than 200 saves nothing
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			CommonUtils.debugLog("download exception " + e.toString());
			return false;
		}
		// True only after the whole body was written without an exception.
		return true;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		HttpDownloadTask that = (HttpDownloadTask) o;

		if (url != null ? !url.equals(that.url) : that.url != null) return false;
		return true;
	}

	@Override
	public int hashCode() {
		return url != null ? url.hashCode() : 0;
	}

	@Override
	public String getUrl() {
		return url;
	}
	
	@Override
	public Boolean isDone(){
		return this.result;
	}

	@Override
	protected Object doInBackground(Object... params) {
		return download();
	}

	@Override
	protected void onPostExecute(Object arg) {
		this.result = (Boolean) arg;
		DownloadManager.getInstance().onTaskFinished(this);
	}
	
	@Override
	public void start() {
		this.execute();
	}
}
