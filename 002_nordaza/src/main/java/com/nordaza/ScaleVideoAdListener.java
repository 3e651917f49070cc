/*
 * Forwards each video-ad finish or error for the held ScaleActivity to ScaleActivity's static
 * notifiers. The two-argument forms also log the order id and extra code and pass the code along.
 */
package com.nordaza;

import com.nordaza.sdk.api.VideoAdListener;
import com.nordaza.sdk.demo.ScaleActivity;

public final class ScaleVideoAdListener implements VideoAdListener {
	private ScaleActivity activity;
	public ScaleVideoAdListener(ScaleActivity activity){
		this.activity=activity;
	}
	 /**
	  * Both one-argument callbacks call notifyAdResult, so the activity cannot tell an error from
	  * a finish by this call alone.
	  */
	 @Override
	 public final void onVideoAdError(int orderId) {
		 ScaleActivity.notifyAdResult(activity, orderId);
	 }
	 @Override
	 public final void onVideoAdFinished(int orderId) {
		 ScaleActivity.notifyAdResult(activity, orderId);
	 }
	 @Override
	 public final void onVideoAdFinished(int orderId, int progress) {
		 CommonUtils.debugLog("onVideoAdFinished " + orderId + " code " + progress);
		 ScaleActivity.notifyAdResultWithCode(activity, orderId,progress);
	 }
	 @Override
	 public final void onVideoAdError(int orderId, int errorCode) {
		 CommonUtils.debugLog("onVideoAdError " + orderId + " code " + errorCode);
		 ScaleActivity.notifyAdResultWithCode(activity, orderId,errorCode);
	 }
	 
}
