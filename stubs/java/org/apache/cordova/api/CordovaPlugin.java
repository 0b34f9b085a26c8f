package org.apache.cordova.api;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Stand-in for the Cordova 2 plug-in base class: the host runs an action by calling execute
 * with the action's name, its arguments and a CallbackContext that receives the result.
 */
public abstract class CordovaPlugin {
	/**
	 * @return whether the action was handled
	 */
	public abstract boolean execute(String action, JSONArray args, CallbackContext callbackContext)
			throws JSONException;
}
