package com.nordaza;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public final class SafeJsonObject extends JSONObject {
	
	@Override
    public final JSONObject put(String name, Object value) throws JSONException {
		if (value instanceof String){
			String stringValue=(String)value;
			if (TextUtils.isEmpty(stringValue)){
				return this;
			}
			return super.put(name, value);
		}
		else{
			return super.put(name, value);
		}
    }
	
	@Override
    public final JSONObject put(String name, int value) throws JSONException {
       return super.put(name, value+"");
	}
	
	@Override
    public final JSONObject put(String name, long value) throws JSONException {
     return super.put(name, value+"");
	}
	
	@Override
    public final JSONObject put(String name, double value) throws JSONException {
		
    	return super.put(name, value+"");
	}
	
	@Override
    public final JSONObject put(String name, boolean value) throws JSONException {
		return super.put(name, value);
	}
	
}
