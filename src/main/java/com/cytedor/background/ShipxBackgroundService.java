/*
 * Gives a Cordova app's JavaScript side three actions: read the current location, stop location
 * updates, and open the location permission flow. One GPSTracker is built on the first getLocation
 * or stopLocation call, using the activity as its context. It is then kept across calls and goes
 * on receiving fixes between them, so getLocation reads whatever fix the tracker last stored.
 * Results go back through the CallbackContext as JSON objects that carry a code and a message.
 */
package com.cytedor.background;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PermissionHelper;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cordova plugin that provides device location and location permission handling.
 */
public class ShipxBackgroundService extends CordovaPlugin {

  private final static String TAG = "ShipxBackgroundService";
  private final static String GETLOCATION = "getLocation";
  private final static String GETLOCATIONPERMISSION = "getLocationPermission";
  private final static String STOPLOCATION = "stopLocation";
  private GPSTracker gpsTracker;
  /**
   * Passed to PermissionHelper only on API levels below R.
   */
  String[] permissions = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION};

  @Override
  public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
    // Each of the three known actions answers through its callback; any other action string gets
    // no callback. An exception thrown before a callback is only logged, and true is returned in
    // every case.
    Log.d(TAG, "action = " + action);
    try {
      if (action.equals(GETLOCATION)) {
        if (gpsTracker == null) {
          gpsTracker = new GPSTracker(this.cordova.getActivity());
        }
        getLocation(callbackContext);
      } else if (action.equals(STOPLOCATION)) {
        // Building the tracker here registers for updates in its constructor, and stopLocation
        // then removes them right away.
        if (gpsTracker == null) {
          gpsTracker = new GPSTracker(this.cordova.getActivity());
        }
        stopLocation(callbackContext);
      } else if (action.equals(GETLOCATIONPERMISSION)) {
        getLocationPermission(callbackContext);
      }

    } catch (Exception e) {
      Log.d(TAG, "Exception - " + e.getMessage());
    }
    return true;
  }

  @Override
  public void onDestroy() {
    // The tracker exists only after getLocation or stopLocation has run once.
    if (gpsTracker != null) {
      gpsTracker.stopUsingGPS();
    }
    super.onDestroy();
  }

  /**
   * Stops location updates.
   * 
   * @param callbackContext Context
   * @throws JSONException Exception
   */
  
  private void stopLocation(CallbackContext callbackContext) throws JSONException {
	  JSONObject obj = new JSONObject(); 
	  try {
		  if(gpsTracker!=null){
			  gpsTracker.stopUsingGPS();
		  }
		  obj.put("code", 1); 
		  obj.put("message", "success");
	      callbackContext.success(obj);
	  }catch (JSONException ex) {
		  obj.put("code", 2); 
		  obj.put("message", "error");
          callbackContext.error(obj);
	  }
	  
  }
  
  private void getLocation(CallbackContext callbackContext) throws JSONException {
    JSONObject obj = new JSONObject();
    try {
      if (gpsTracker.isLocationSrvcEnabled()) {
    	  // The request flag is false after stopLocation or a failed registration, so updates are
    	  // registered again and the last-known fix is refreshed before any field is read.
    	  if(!gpsTracker.isLocationSrvcRequest()){
    		  gpsTracker.getLocation();
    	  }
    	  // A time of 0 means no provider has delivered a fix yet: nothing to report.
    	  if (gpsTracker.getTime() == 0) {
    		  obj.put("code", 3);
    		  obj.put("message", "TIMEOUT");
    		  callbackContext.error(obj);
    		  return;
    	  }
          // A successful reply looks like {timestamp, coords: {latitude, longitude, speed,
          // accuracy, heading}, Message}, with no code field.
          JSONObject coords = new JSONObject();
          double latitude = gpsTracker.getLatitude();
          coords.put("latitude", latitude);
          double longitude = gpsTracker.getLongitude();
          coords.put("longitude", longitude);
          float speed = gpsTracker.getSpeed();
          coords.put("speed", speed);
          // The timestamp goes on the outer object, not inside coords.
          long time = gpsTracker.getTime();
          obj.put("timestamp", time);
          float accuracy = gpsTracker.getAccuracy();
          coords.put("accuracy", accuracy);
          float heading = gpsTracker.getHeading();
          coords.put("heading", heading);

          obj.put("coords", coords);
          // "Message" with a capital M is a separate key from the lowercase "message" used in
          // error replies.
          obj.put("Message", "Lat: " + latitude + "\nLong: " + longitude + " speed " + speed + " end");
          callbackContext.success(obj);
      }else {
    	  if(!gpsTracker.isLocationSrvcRequest()){
    		  // getLocation checks both providers again, so if one has been switched on it
    		  // registers and sets the enabled flag for the next call; this call still reports
    		  // code 1.
    		  gpsTracker.getLocation();
    	  }
        // Code 1 means both providers are off. Code 3 is returned when no fix has arrived yet or
        // building the JSON fails.
        obj.put("code", 1);
        obj.put("message", "Location service disabled");
        callbackContext.error(obj);
      }
    } catch (JSONException ex) {
      obj.put("code", 3);
      obj.put("message", "TIMEOUT");
      callbackContext.error(obj);
    }
  }
  
  private void getLocationPermission(CallbackContext callbackContext) throws JSONException {
	    JSONObject obj = new JSONObject();
	    try {
	    Log.i(TAG,"===================================================================ACCESS_BACKGROUND_LOCATION: 678");
	    Uri packageUri = Uri.parse("package:" + this.cordova.getActivity().getPackageName());
	    // From Android 11 (API level R) the app's system settings page is opened instead of a
	    // runtime permission dialog; below that, all three permissions are requested with request
	    // code 0.
	    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
	        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageUri);
	        this.cordova.getActivity().startActivity(intent);
	        Log.i(TAG,"===================================================================ACCESS_BACKGROUND_LOCATION: 679");
	    } else {
	    	Log.i(TAG,"===================================================================ACCESS_BACKGROUND_LOCATION: 680");
	        PermissionHelper.requestPermissions(this, 0, permissions);
	    }
	    Log.i(TAG,"===================================================================ACCESS_BACKGROUND_LOCATION: 681");
	    // Success is sent as soon as the settings page or dialog is launched, not when the user
	    // grants anything, and the code here is a string rather than a number.
	    obj.put("code", "SUCCESS");
	    callbackContext.success(obj);
	    } catch (JSONException ex) {
		     obj.put("code", "ERROR");
		     callbackContext.error(obj);
		}  
	  }

}
