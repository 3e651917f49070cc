package com.nordaza;

public interface StatLifecycleListener {
	 void onStart();
	 void onResume();
	 void onPause();
	 
}
