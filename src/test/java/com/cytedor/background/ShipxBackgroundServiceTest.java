/*
 * Robolectric tests that start MainActivity, take the ShipxBackgroundService plugin from the web
 * view's plugin manager and call its actions as the page would. Each test shares the activity
 * controller, plugin and location-manager shadow made in startApp. Fixes are pushed through the
 * shadow, and the main looper is idled so the plugin's listener sees them before the next action
 * call. Each result is caught by a callback context and then parsed as JSON by expect.
 */
package com.cytedor.background;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;

import com.cytedor.mportalm.MainActivity;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebViewEngine;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * Runs each job from MainActivity, through the plugin that Cordova's PluginManager made from
 * config.xml, and does the page's part: it calls an action and reads what comes back.
 */
@RunWith(RobolectricTestRunner.class)
public class ShipxBackgroundServiceTest {

  private ActivityController<MainActivity> controller;
  private CordovaPlugin plugin;
  /**
   * Shadow of the activity's LocationManager, used both to inject fixes and to inspect which
   * update listeners are registered.
   */
  private ShadowLocationManager locations;

  @Before
  public void startApp() {
    // setup() takes the activity through creation to resumed and visible, so Cordova has built its
    // plugins before the lookup below.
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    // CordovaActivity gives its web view the id 100.
    CordovaWebViewEngine.EngineView webView = controller.get().findViewById(100);
    // Looked up by its service name; startRegistersThePlugin checks that the object found has the
    // expected class.
    plugin = webView.getCordovaWebView().getPluginManager().getPlugin("ShipxBackgroundService");
    locations = shadowOf(controller.get().getSystemService(LocationManager.class));
  }

  /** Sends the action as cordova.exec does and returns the result, or null when none was sent. */
  private PluginResult call(String action) throws Exception {
    // A one-element array lets the anonymous callback store the result; it stays null if the
    // plugin sends nothing, and expect needs it non-null.
    PluginResult[] sent = new PluginResult[1];
    // The override stores the result and does not call super, so nothing is forwarded to a web
    // view.
    CallbackContext callbackContext = new CallbackContext("ShipxBackgroundService1", null) {
      @Override
      public void sendPluginResult(PluginResult result) {
        sent[0] = result;
      }
    };
    // execute must return true, meaning the action was recognised, or the test fails before any
    // result is read.
    assertTrue(plugin.execute(action, new JSONArray(), callbackContext));
    return sent[0];
  }

  private JSONObject expect(PluginResult.Status status, PluginResult result) throws Exception {
    // getStatus returns an int, so the enum is compared by its ordinal.
    assertEquals(status.ordinal(), result.getStatus());
    // Both OK and ERROR results are expected to carry a JSON object as their message.
    return new JSONObject(result.getMessage());
  }

  private void deliver(double latitude, long time) {
    Location fix = new Location(LocationManager.GPS_PROVIDER);
    fix.setLatitude(latitude);
    // Longitude is latitude plus one so the two can be told apart, for example 52.5 gives 53.5.
    fix.setLongitude(latitude + 1);
    fix.setSpeed(2);
    fix.setAccuracy(5);
    fix.setBearing(90);
    fix.setTime(time);
    locations.simulateLocation(fix);
    // Runs the queued listener callbacks so the fix is stored before the next action call.
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void startRegistersThePlugin() {
    assertTrue(plugin instanceof ShipxBackgroundService);
  }

  @Test
  public void getLocationReportsTheNewestFix() throws Exception {
    // With no fix yet the plugin answers code 3, TIMEOUT; the call also registers for updates.
    JSONObject noFix = expect(PluginResult.Status.ERROR, call("getLocation"));
    assertEquals(3, noFix.getInt("code"));
    assertEquals("TIMEOUT", noFix.getString("message"));
    deliver(52.5, 1000);
    JSONObject first = expect(PluginResult.Status.OK, call("getLocation"));
    assertEquals(1000, first.getLong("timestamp"));
    JSONObject coords = first.getJSONObject("coords");
    assertEquals(52.5, coords.getDouble("latitude"), 0);
    assertEquals(53.5, coords.getDouble("longitude"), 0);
    assertEquals(2, coords.getDouble("speed"), 0);
    assertEquals(5, coords.getDouble("accuracy"), 0);
    assertEquals(90, coords.getDouble("heading"), 0);
    // The message text is built from latitude, longitude and speed.
    assertEquals("Lat: 52.5\nLong: 53.5 speed 2.0 end", first.getString("Message"));

    // A later fix replaces the earlier one, so the newest is reported.
    deliver(48.1, 2000);
    JSONObject newer = expect(PluginResult.Status.OK, call("getLocation"));
    assertEquals(2000, newer.getLong("timestamp"));
    assertEquals(48.1, newer.getJSONObject("coords").getDouble("latitude"), 0);
  }

  @Test
  public void bothProvidersOffGiveCode1UntilOneIsOnAgain() throws Exception {
    // The first call only registers the listener; its TIMEOUT result is ignored.
    call("getLocation");
    deliver(52.5, 1000);
    expect(PluginResult.Status.OK, call("getLocation"));
    // Robolectric starts with GPS on and the network provider off.
    locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
    locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
    shadowOf(Looper.getMainLooper()).idle();
    // Even with a stored fix, both providers disabled give code 1.
    JSONObject error = expect(PluginResult.Status.ERROR, call("getLocation"));
    assertEquals(1, error.getInt("code"));
    assertEquals("Location service disabled", error.getString("message"));

    // Enabling a single provider is enough to get the stored fix back.
    locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    shadowOf(Looper.getMainLooper()).idle();
    expect(PluginResult.Status.OK, call("getLocation"));
  }

  @Test
  @Config(shadows = PermissionCheckingLocationManager.class)
  public void getLocationRegistersOncePermissionIsGranted() throws Exception {
    // A refused registration gives the same code 1 as disabled providers.
    assertEquals(1, expect(PluginResult.Status.ERROR, call("getLocation")).getInt("code"));
    shadowOf(controller.get().getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    // Calling again after the grant retries the registration.
    call("getLocation");
    deliver(52.5, 1000);
    expect(PluginResult.Status.OK, call("getLocation"));
  }

  /** Refuses updates without the fine location permission, as a device does. */
  @Implements(LocationManager.class)
  public static class PermissionCheckingLocationManager extends ShadowLocationManager {
    @Implementation
    @Override
    protected void requestLocationUpdates(String provider, long minTime, float minDistance, LocationListener listener) {
      // Throws SecurityException when the fine location permission has not been granted, so
      // registration fails.
      if (RuntimeEnvironment.getApplication().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
          != PackageManager.PERMISSION_GRANTED) {
        throw new SecurityException("no location permission");
      }
      super.requestLocationUpdates(provider, minTime, minDistance, listener);
    }
  }

  @Test
  public void stopLocationRemovesUpdatesAndGetLocationRegistersAgain() throws Exception {
    call("getLocation");
    deliver(52.5, 1000);
    JSONObject stopped = expect(PluginResult.Status.OK, call("stopLocation"));
    assertEquals(1, stopped.getInt("code"));
    assertEquals("success", stopped.getString("message"));
    // stopLocation must leave no registered listeners.
    assertTrue(locations.getLocationUpdateListeners().isEmpty());

    // After a stop, getLocation answers OK at once from the kept fix and registers exactly one
    // listener.
    expect(PluginResult.Status.OK, call("getLocation"));
    assertEquals(1, locations.getLocationUpdateListeners().size());
  }

  @Test
  public void getLocationPermissionOpensTheAppSettingsFromSdk30() throws Exception {
    assertEquals("SUCCESS", expect(PluginResult.Status.OK, call("getLocationPermission")).getString("code"));
    // From SDK 30 the plugin is expected to start the app's details settings screen rather than
    // request permissions.
    Intent settings = shadowOf(controller.get()).getNextStartedActivity();
    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
    assertEquals("package:com.cytedor.mportalm", settings.getDataString());
  }

  @Test
  public void getLocationPermissionRequestsThePermissionsBelowSdk30() throws Exception {
    // SDK_INT is a static field shared in the JVM, so its real value is saved and restored in
    // finally.
    int sdk = Build.VERSION.SDK_INT;
    // Q is below 30, which selects the permission-request branch.
    ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.Q);
    try {
      assertEquals("SUCCESS", expect(PluginResult.Status.OK, call("getLocationPermission")).getString("code"));
    } finally {
      ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
    }
    // Three permissions are expected, in this exact order.
    assertArrayEquals(new String[] {Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION},
        shadowOf(controller.get()).getLastRequestedPermission().requestedPermissions);
  }

  @Test
  public void teardownRemovesTheLocationUpdates() throws Exception {
    call("getLocation");
    // Destroying the activity must remove the listener registered by the earlier call.
    controller.pause().stop().destroy();
    assertTrue(locations.getLocationUpdateListeners().isEmpty());
  }
}
