/*
 * Turns a response body into a JSONObject and treats any object with a "code" key as an error. It
 * logs an event with the code and message through FlurryAgent, then throws FlurryException with
 * both. Since the exception is an inner class, it needs a FlurryParser instance.
 */
package de.calrirel.circa.models.flurryapi;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FlurryParser	{
	public class FlurryException extends Exception	{
		private static final long serialVersionUID = 1L;
		public int code;
		public FlurryException(int code, String message)	{
			super(new StringBuilder().append(code).append(" ").append(message).toString());
			this.code = code;
		}
	}
	
	public JSONObject parse(String JSONString) throws JSONException, FlurryException	{
		JSONObject json = new JSONObject(JSONString);
		
		if (json.has(FlurryAPI.KEY_CODE))	{
			Map<String, String> params = new HashMap<String, String>();
			params.put(FlurryAPI.KEY_CODE, String.valueOf(json.optInt(FlurryAPI.KEY_CODE)));
			params.put("message", json.optString("message"));
			FlurryAgent.logEvent("FlurryException", params);
			throw new FlurryException(json.optInt(FlurryAPI.KEY_CODE), json.optString("message"));
		}
			
		return json;
	}

}
