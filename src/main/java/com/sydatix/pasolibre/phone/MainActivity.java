/*
 * Hosts the bundled web page in a WebView and relays its JSON requests to BleController, sending
 * every answer back as a call to the page's pasoLibreBle function. A request enters through
 * Bridge.post, moves to the main thread, is parsed in dispatch, and then goes either to
 * BleController.handle or, for "pick", to a state check and then pick with the Bluetooth adapter.
 * BleController reports back through success, fail and send. Permissions are requested before the
 * page loads, and onStop closes every Bluetooth session.
 */
package com.sydatix.pasolibre.phone;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothManager;
import android.os.Build;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import org.json.JSONException;
import org.json.JSONObject;

/** The one screen: the bundled web app in a WebView, with BleController behind its PasoLibreBle bridge. */
public final class MainActivity extends Activity {
  private BleController ble;
  private WebView webView;

  @Override protected void onCreate(Bundle state) {
    super.onCreate(state);
    ble = new BleController(this);
    webView = new WebView(this);
    webView.getSettings().setJavaScriptEnabled(true);
    webView.addJavascriptInterface(new Bridge(), "PasoLibreBle");
    setContentView(webView);
    // From Android S onward, scanning and connecting need the two nearby-device permissions; older
    // releases need fine location for BLE scans instead.
    requestPermissions(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
      ? new String[] {Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT}
      : new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, 1);
    webView.loadUrl("file:///android_asset/index.html");
  }

  @Override protected void onStop() { super.onStop(); ble.closeAll(); }

  /** The page posts {"id", "command", "args"}. Calls arrive off the main thread, where BleController must run. */
  final class Bridge {
    @JavascriptInterface public void post(final String json) { runOnUiThread(() -> dispatch(json)); }
  }

  private void dispatch(String json) {
    // Starting at -1 means a request whose id can't be read gets no answer at all, because fail
    // drops ids below 0, so "not json" sends nothing.
    int id = -1;
    try {
      final JSONObject request = new JSONObject(json);
      id = request.getInt("id");
      final String command = request.getString("command");
      final JSONObject args = request.getJSONObject("args");
      // Only "pick" is handled here, because it needs the adapter and must be refused while
      // another pick is open; every other command goes to BleController.handle.
      if (!command.equals("pick")) ble.handle(id, command, args);
      else if (!ble.canPick()) fail(id, "InvalidStateError", "Ya hay una búsqueda Bluetooth abierta.");
      else ble.pick(id, args.getString("kind"), ((BluetoothManager) getSystemService(BLUETOOTH_SERVICE)).getAdapter());
    } catch (JSONException error) { fail(id, "TypeError", "Solicitud Bluetooth no válida."); }
  }

  /** An id below 0 means no request is waiting, so nothing is sent. */
  void success(int id, Object value) {
    if (id < 0) return;
    // A failure to build the message is dropped, so the page gets no answer for that id.
    try { send(new JSONObject().put("id", id).put("value", value)); } catch (JSONException ignored) {}
  }

  void fail(int id, String name, String message) {
    if (id < 0) return;
    try { send(new JSONObject().put("id", id).put("error", name).put("message", message)); } catch (JSONException ignored) {}
  }

  /**
   * The JSONObject's text is valid JavaScript, so it serves directly as the argument of the call.
   */
  void send(JSONObject message) { webView.evaluateJavascript("pasoLibreBle(" + message + ")", null); }
}
