/*
 * Drives MainActivity end to end under Robolectric, posting JSON through the same Bridge object
 * the page uses and reading back the scripts the activity evaluates. RecordingWebView records
 * every evaluated script. sent() returns only the scripts added since its last call, with the
 * pasoLibreBle wrapper and error messages stripped, so answers compare as plain JSON lines. Scan
 * results are pushed straight into the registered scan callbacks, and the picker dialog is read
 * through its view tree. Connection changes, service discovery and notifications are simulated on
 * the shadow device and GATT. The device field carries the id from the last pick answer into later
 * requests.
 */
package com.sydatix.pasolibre.phone;

import static android.Manifest.permission.BLUETOOTH_CONNECT;
import static android.Manifest.permission.BLUETOOTH_SCAN;
import static com.sydatix.pasolibre.phone.BleController.HEART;
import static com.sydatix.pasolibre.phone.BleController.TREADMILL;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.json.JSONException;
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
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

/** Plays the web page through the PasoLibreBle bridge; Robolectric's Bluetooth shadows play the sensor and the treadmill. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.RecordingWebView.class)
public class MainActivityTest {
  static final UUID HEART_RATE = UUID.fromString("00002a37-0000-1000-8000-00805f9b34fb");
  static final UUID CONTROL = UUID.fromString("00001534-1412-efde-1523-785feabcd123");
  /**
   * connect() advertises under this address, and latestGatt and connected look up the shadow
   * device by it, so all sessions in these tests share one device.
   */
  static final String ADDRESS = "AA:BB:CC:DD:EE:01";

  /** Keeps every script the activity evaluates, where ShadowWebView keeps only the last. */
  @Implements(WebView.class)
  public static class RecordingWebView extends ShadowWebView {
    final List<String> scripts = new ArrayList<>();
    @Implementation protected void evaluateJavascript(String script, ValueCallback<String> callback) {
      // Calling super keeps ShadowWebView's own last-script record, which the permission test
      // reads through getLastEvaluatedJavascript.
      scripts.add(script); super.evaluateJavascript(script, callback);
    }
  }

  private ActivityController<MainActivity> controller;
  private WebView webView;
  private BluetoothAdapter adapter;
  /**
   * Index of the first script not yet returned by sent().
   */
  private int read;
  /**
   * Set by connect() from the pick answer and spliced into every request and expected event.
   */
  private String device;

  @Before public void start() {
    // Granted before setup so pick can scan; the permission test later denies one of them.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(BLUETOOTH_SCAN, BLUETOOTH_CONNECT);
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    // setContentView(webView) makes the WebView the content frame's only child, at index 0.
    webView = (WebView) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
    adapter = ((BluetoothManager) controller.get().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
  }

  private MainActivity.Bridge bridge() { return (MainActivity.Bridge) shadowOf(webView).getJavascriptInterface("PasoLibreBle"); }

  /** Posts a request as the page does, runs what it hands to the main thread and returns what was sent. */
  private String post(String json) { bridge().post(json); idle(); return sent(); }

  private String pick(int id, String kind) { return post("{\"id\":" + id + ",\"command\":\"pick\",\"args\":{\"kind\":\"" + kind + "\"}}"); }

  private String request(int id, String command, String args) {
    // No escaping is done, so device must not contain quotes; request(3, "service", target(HEART,
    // null)) gives {"id":3,"command":"service","args":{"device":"<id>","service":"<uuid>"}}.
    return post("{\"id\":" + id + ",\"command\":\"" + command + "\",\"args\":{\"device\":\"" + device + "\"" + args + "}}");
  }

  private static String target(UUID service, UUID characteristic) {
    // A null characteristic leaves the key out, for commands that address only a service.
    return ",\"service\":\"" + service + "\"" + (characteristic == null ? "" : ",\"characteristic\":\"" + characteristic + "\"");
  }

  private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

  /**
   * Advancing the looper clock fires delayed callbacks, used for the 20-second scan limit and the
   * 15-second connect limit.
   */
  private static void idleFor(int seconds) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds)); }

  /** The messages sent to pasoLibreBle(...) since the last call, one a line, without the Spanish texts of errors. */
  private String sent() {
    final List<String> scripts = ((RecordingWebView) Shadow.extract(webView)).scripts;
    final StringBuilder text = new StringBuilder();
    for (String script : scripts.subList(read, scripts.size())) {
      // For example, pasoLibreBle({"id":1,"error":"NotFoundError","message":"..."}) becomes
      // {"id":1,"error":"NotFoundError"}.
      text.append(script.replaceAll("^pasoLibreBle\\((.*)\\)$", "$1").replaceAll(",\"message\":\"[^\"]*\"", "")).append('\n');
    }
    // Moving read to the end makes each message appear in exactly one call.
    read = scripts.size();
    return text.toString();
  }

  /**
   * Mirrors what fail sends once sent() has removed the message: id first, then error.
   */
  private static String error(int id, String name) { return "{\"id\":" + id + ",\"error\":\"" + name + "\"}\n"; }

  private String disconnected() { return "{\"event\":\"disconnected\",\"device\":\"" + device + "\"}\n"; }

  /**
   * An empty set means no scan is running.
   */
  private Set<ScanCallback> scans() { return shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks(); }

  /** An advertisement with a complete local name and one 128-bit service UUID, either optional. */
  private void advertise(String address, String name, UUID service, int rssi) {
    final ByteArrayOutputStream out = new ByteArrayOutputStream();
    // The length byte counts the type byte plus the name bytes, so "Equipo" gives 7.
    if (name != null) { out.write(name.length() + 1); out.write(0x09); out.writeBytes(name.getBytes()); }
    if (service != null) {
      // 17 is the type byte plus 16 UUID bytes.
      out.write(17); out.write(0x07);
      // The UUID goes out little-endian: bytes 0–7 come from the least significant half, lowest
      // byte first, then bytes 8–15 from the most significant half. write keeps only the low 8
      // bits of each shifted value.
      for (int i = 0; i < 16; i++) out.write((int) ((i < 8 ? service.getLeastSignificantBits() : service.getMostSignificantBits()) >>> (8 * (i % 8))));
    }
    final ScanResult result = new ScanResult(adapter.getRemoteDevice(address), ScanRecord.parseFromBytes(out.toByteArray()), rssi, 0);
    // Each registered callback gets the result as the scanner would deliver it, and idle then lets
    // anything the controller posts run before the test reads the list.
    for (ScanCallback callback : scans()) callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
    idle();
  }

  /** The picker's own layout: the hint, then the list. */
  private static ViewGroup picker() { return (ViewGroup) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.custom)).getChildAt(0); }

  private static ListView list() { return (ListView) picker().getChildAt(1); }

  private static List<String> rows() {
    final ListView list = list();
    final List<String> labels = new ArrayList<>();
    // The list's items are read as Strings, so each row is the label text itself.
    for (int i = 0; i < list.getCount(); i++) labels.add((String) list.getItemAtPosition(i));
    return labels;
  }

  /** Picks a device offering one service with one characteristic and asks to connect; discovery waits for connected(). */
  private BluetoothGatt connect(UUID serviceUuid, UUID characteristicUuid, int properties) throws JSONException {
    // HEART maps to "heart"; any other service is picked as a treadmill.
    pick(1, serviceUuid.equals(HEART) ? "heart" : "treadmill");
    advertise(ADDRESS, "Equipo", serviceUuid, -60);
    // The single advertised device is row 0, and clicking it answers pick id 1, whose value
    // carries the id used from here on.
    shadowOf(list()).performItemClick(0);
    device = new JSONObject(sent()).getJSONObject("value").getString("id");
    final BluetoothGattService service = new BluetoothGattService(serviceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    final BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(characteristicUuid, properties, 0);
    // The CCCD descriptor lets subscribe enable notifications on this characteristic.
    characteristic.addDescriptor(new BluetoothGattDescriptor(BleController.CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
    service.addCharacteristic(characteristic);
    // The empty string shows connect answers nothing yet; its answer waits for discovery.
    assertEquals("", request(2, "connect", ""));
    final BluetoothGatt gatt = latestGatt();
    // The service is registered on the shadow GATT the connect just opened, so the discovery that
    // follows connected() finds it.
    shadowOf(gatt).addDiscoverableService(service);
    shadowOf(gatt).allowCharacteristicNotification(characteristic);
    return gatt;
  }

  private BluetoothGatt latestGatt() {
    // Each connect opens a new GATT, so the last one belongs to the newest session.
    final List<BluetoothGatt> gatts = shadowOf(adapter.getRemoteDevice(ADDRESS)).getBluetoothGatts();
    return gatts.get(gatts.size() - 1);
  }

  private void connected(int status, int state) { shadowOf(adapter.getRemoteDevice(ADDRESS)).simulateGattConnectionChange(status, state); idle(); }

  /** connect, then discovery, with the connect answer read. */
  private BluetoothGatt ready(UUID service, UUID characteristic, int properties) throws JSONException {
    final BluetoothGatt gatt = connect(service, characteristic, properties);
    connected(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
    // Discards the connect answer {"id":2,"value":true}, so callers see only what their own
    // requests cause.
    sent();
    return gatt;
  }

  @Test public void startShowsTheWebAppWithTheBridgeAndAsksForScanPermissions() {
    assertTrue(webView.getSettings().getJavaScriptEnabled());
    assertEquals("file:///android_asset/index.html", shadowOf(webView).getLastLoadedUrl());
    // Passing with this pair shows the run uses an SDK where the S branch of onCreate is taken.
    assertArrayEquals(new String[] {BLUETOOTH_SCAN, BLUETOOTH_CONNECT}, shadowOf(controller.get()).getLastRequestedPermission().requestedPermissions);
    // The id is read before args fails, so the TypeError carries id 5.
    assertEquals(error(5, "TypeError"), post("{\"id\":5,\"command\":\"connect\",\"args\":{}}"));
    assertEquals("", post("not json"));
    shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(BLUETOOTH_SCAN);
    pick(4, "heart");
    // The full script is read here because sent() would strip the message being checked.
    assertEquals("pasoLibreBle({\"id\":4,\"error\":\"NotAllowedError\",\"message\":\"Permite Dispositivos cercanos para buscar Bluetooth.\"})",
      shadowOf(webView).getLastEvaluatedJavascript());
  }

  @Test public void heartPickListsEachSensorOnceAndAnswersTheChosenOne() throws JSONException {
    assertEquals("", pick(1, "heart"));
    // EE:02 advertises without a name, so its row takes the name set on the device.
    shadowOf(adapter.getRemoteDevice("AA:BB:CC:DD:EE:02")).setName("H10");
    advertise(ADDRESS, "Banda HR", HEART, -60);
    // A second advertisement from the same address adds no row, and the row keeps the first
    // reading of -60.
    advertise(ADDRESS, "Banda HR", HEART, -40);
    advertise("AA:BB:CC:DD:EE:02", null, HEART, -70);
    // A treadmill advertisement is left out of a heart pick.
    advertise("AA:BB:CC:DD:EE:03", "I_TL proform", TREADMILL, -50);
    assertEquals(List.of("Banda HR · EE:01 · -60 dBm", "H10 · EE:02 · -70 dBm"), rows());
    // Choosing row 1 answers with H10's name, stops the scan and closes the dialog.
    shadowOf(list()).performItemClick(1);
    final JSONObject answer = new JSONObject(sent());
    assertEquals(1, answer.getInt("id"));
    assertEquals("H10", answer.getJSONObject("value").getString("name"));
    assertTrue(scans().isEmpty());
    assertFalse(ShadowDialog.getLatestDialog().isShowing());
  }

  @Test public void treadmillsMatchByServiceOrName() {
    pick(1, "treadmill");
    advertise(ADDRESS, null, TREADMILL, -50);
    advertise("AA:BB:CC:DD:EE:02", "I_TL1234", null, -51);
    advertise("AA:BB:CC:DD:EE:03", "I_IT5678", null, -52);
    advertise("AA:BB:CC:DD:EE:04", "Cinta PROFORM 505", null, -53);
    advertise("AA:BB:CC:DD:EE:05", "Reloj HR", HEART, -54);
    advertise("AA:BB:CC:DD:EE:06", "Mi I_TL", null, -55);
    // The unnamed device matches by service alone and gets the fallback label. Names that start
    // with either prefix, or that contain the brand word in capitals, match. A prefix in the
    // middle of a name and a heart sensor do not match.
    assertEquals(List.of("Sensor sin nombre · EE:01 · -50 dBm", "I_TL1234 · EE:02 · -51 dBm", "I_IT5678 · EE:03 · -52 dBm",
      "Cinta PROFORM 505 · EE:04 · -53 dBm"), rows());
  }

  @Test public void pickFailsWhileOpenOnCancelOnScanFailureAndWithBluetoothOff() {
    pick(1, "heart");
    // The refused pick is answered with its own id, and pick 1 stays open.
    assertEquals(error(2, "InvalidStateError"), pick(2, "treadmill"));
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
    idle();
    // Cancelling answers the open pick with NotFoundError and stops its scan.
    assertEquals(error(1, "NotFoundError"), sent());
    assertTrue(scans().isEmpty());
    pick(3, "heart");
    // A scan failure answers NetworkError and dismisses the dialog.
    scans().iterator().next().onScanFailed(ScanCallback.SCAN_FAILED_INTERNAL_ERROR);
    idle();
    assertEquals(error(3, "NetworkError"), sent());
    assertFalse(ShadowDialog.getLatestDialog().isShowing());
    shadowOf(adapter).setEnabled(false);
    shadowOf(adapter).setBleScanAlwaysAvailable(false);
    // With the adapter off and BLE scanning not always available, pick is refused at once without
    // opening a dialog.
    assertEquals(error(4, "NotSupportedError"), pick(4, "heart"));
  }

  @Test public void scanStopsAfterTwentySecondsAndTheDialogStays() {
    pick(1, "heart");
    final TextView hint = (TextView) picker().getChildAt(0);
    final CharSequence searching = hint.getText();
    idleFor(19);
    assertEquals(searching, hint.getText());
    idleFor(1);
    assertTrue(scans().isEmpty());
    assertTrue(hint.getText().toString().startsWith("No se encontraron dispositivos compatibles."));
    // When the scan stops at 20 seconds only the hint changes. The dialog stays and nothing is
    // sent, so the pick stays pending until a row is chosen or it is cancelled.
    assertTrue(ShadowDialog.getLatestDialog().isShowing());
    assertEquals("", sent());
  }

  @Test public void connectAnswersOnlyAfterServiceDiscovery() throws JSONException {
    connect(HEART, HEART_RATE, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
    connected(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
    // The answer, for id 2, comes only once the connection is up and discovery has run.
    assertEquals("{\"id\":2,\"value\":true}\n", sent());
    device = "otro";
    // An id that no pick returned gets NotFoundError.
    assertEquals(error(3, "NotFoundError"), request(3, "connect", ""));
  }

  @Test public void connectFailsOnDropAndAfterFifteenSilentSeconds() throws JSONException {
    connect(HEART, HEART_RATE, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
    connected(133, BluetoothProfile.STATE_DISCONNECTED);
    // A failed connection change answers the pending connect with NetworkError, followed by the
    // disconnected event.
    assertEquals(error(2, "NetworkError") + disconnected(), sent());
    connect(HEART, HEART_RATE, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
    idleFor(14);
    assertEquals("", sent());
    idleFor(1);
    // With no connection callback, the pending connect fails at 15 seconds, not 14.
    assertEquals(error(2, "NetworkError") + disconnected(), sent());
  }

  @Test public void connectingAgainClosesTheOldGatt() throws JSONException {
    final BluetoothGatt old = ready(HEART, HEART_RATE, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
    // Connecting again to the same device ends the old session first, with the disconnected event
    // as the only output; the new answer waits for discovery.
    assertEquals(disconnected(), request(3, "connect", ""));
    assertTrue(shadowOf(old).isClosed());
    // The new GATT needs its own discoverable service before its connection change.
    shadowOf(latestGatt()).addDiscoverableService(old.getService(HEART));
    connected(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
    assertEquals("{\"id\":3,\"value\":true}\n", sent());
  }

  @Test public void serviceAndCharacteristicStayWithinTheProfile() throws JSONException {
    ready(HEART, HEART_RATE, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
    assertEquals("{\"id\":3,\"value\":true}\n", request(3, "service", target(HEART, null)));
    // A service outside the heart profile and the treadmill service are both refused on a heart
    // session.
    assertEquals(error(4, "NotSupportedError"), request(4, "service", target(UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb"), null)));
    assertEquals(error(5, "NotSupportedError"), request(5, "service", target(TREADMILL, null)));
    // The reported flags follow the characteristic's properties: NOTIFY alone sets only notify.
    assertEquals("{\"id\":6,\"value\":{\"write\":false,\"notify\":true,\"indicate\":false}}\n", request(6, "characteristic", target(HEART, HEART_RATE)));
  }

  @Test public void subscribePrefersNotificationsAndSendsUnsignedValues() throws JSONException {
    final BluetoothGatt gatt = ready(HEART, HEART_RATE, BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_INDICATE);
    assertEquals("{\"id\":3,\"value\":true}\n", request(3, "subscribe", target(HEART, HEART_RATE)));
    // When both notify and indicate are offered, the CCCD gets the notification value.
    assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadowOf(gatt).getLatestWrittenBytes());
    shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, gatt.getService(HEART).getCharacteristic(HEART_RATE), new byte[] {0x16, (byte) 200});
    idle();
    // (byte) 200 is -56 as a Java byte but reaches the page as 200.
    assertEquals("{\"event\":\"value\",\"device\":\"" + device + "\"" + target(HEART, HEART_RATE) + ",\"bytes\":[22,200]}\n", sent());
  }

  @Test public void writesReachTheTreadmillOneAtATimeWithinTheLimits() throws JSONException {
    final BluetoothGatt gatt = ready(TREADMILL, CONTROL, BluetoothGattCharacteristic.PROPERTY_WRITE);
    final String write = "{\"id\":%d,\"command\":\"write\",\"args\":{\"device\":\"" + device + "\"" + target(TREADMILL, CONTROL) + ",\"bytes\":%s}}";
    // The test thread is the main thread, so runOnUiThread runs each dispatch at once.
    bridge().post(String.format(write, 3, "[1,200]"));
    bridge().post(String.format(write, 4, "[2]"));
    assertArrayEquals(new byte[] {1, (byte) 0xC8}, shadowOf(gatt).getLatestWrittenBytes());
    // The second write is held while the first is outstanding, and neither write is answered until
    // idle lets the write callbacks run.
    assertEquals("", sent());
    idle();
    assertArrayEquals(new byte[] {2}, shadowOf(gatt).getLatestWrittenBytes());
    assertEquals("{\"id\":3,\"value\":true}\n{\"id\":4,\"value\":true}\n", sent());
    final UUID data = UUID.fromString("00001535-1412-efde-1523-785feabcd123");
    gatt.getService(TREADMILL).addCharacteristic(new BluetoothGattCharacteristic(data, BluetoothGattCharacteristic.PROPERTY_WRITE, 0));
    // Each of these is refused: an empty array, 21 bytes, a value of 256, and a characteristic
    // added after discovery.
    for (String args : List.of(target(TREADMILL, CONTROL) + ",\"bytes\":[]", target(TREADMILL, CONTROL) + ",\"bytes\":[0,1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16,17,18,19,20]",
      target(TREADMILL, CONTROL) + ",\"bytes\":[256]", target(TREADMILL, data) + ",\"bytes\":[1]")) {
      assertEquals(error(5, "NotSupportedError"), request(5, "write", args));
    }
    // None of the refused writes reached the GATT.
    assertArrayEquals(new byte[] {2}, shadowOf(gatt).getLatestWrittenBytes());
  }

  @Test public void disconnectClosesTheSession() throws JSONException {
    final BluetoothGatt gatt = ready(HEART, HEART_RATE, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
    // The disconnected event goes out before the answer, and later requests on the closed session
    // fail with NetworkError.
    assertEquals(disconnected() + "{\"id\":3,\"value\":true}\n", request(3, "disconnect", ""));
    assertTrue(shadowOf(gatt).isClosed());
    assertEquals(error(4, "NetworkError"), request(4, "service", target(HEART, null)));
  }

  @Test public void goingToTheBackgroundEndsThePickAndEverySession() throws JSONException {
    final BluetoothGatt gatt = ready(HEART, HEART_RATE, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
    pick(7, "treadmill");
    // onStop runs closeAll, which answers the open treadmill pick NotFoundError, ends the heart
    // session with its event and stops the scan.
    controller.pause().stop();
    assertEquals(error(7, "NotFoundError") + disconnected(), sent());
    assertTrue(shadowOf(gatt).isClosed());
    assertTrue(scans().isEmpty());
  }
}
