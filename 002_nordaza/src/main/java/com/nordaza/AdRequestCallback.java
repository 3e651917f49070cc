/*
 * Lets an ad request report a response or a failure, and read its AdContext.
 */
package com.nordaza;

public interface AdRequestCallback{
	public void onResponseReceived(AdResponse response);
	public void onRequestFailed(AdRequestTask task);
	
	AdContext getAdContext();

}
