/*
 * Runs a picker that scans for Bluetooth LE advertisers of one kind and hands the web side a
 * random id for the chosen device. It then carries out the connect, service, characteristic,
 * subscribe, write and disconnect commands sent with that id through Android GATT. Answers go back
 * through activity.success or activity.fail, keyed by the caller's request id, and notifications
 * and disconnects are pushed through activity.send. A device must be picked before connect, and
 * any command other than connect and disconnect fails until service discovery has finished. Each
 * Session runs its GATT operations one at a time from a queue, under a timeout.
 */
package com.sydatix.pasolibre.phone;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Serialized native GATT proxy. Only devices returned by the picker and the heart-rate and treadmill services are allowed. */
final class BleController {
  /**
   * The standard Bluetooth Heart Rate service UUID. It is the scan match for kind "heart" and one
   * of the two services handle accepts.
   */
  static final UUID HEART = UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb");
  /**
   * The scan match for any kind other than "heart", and the only other service handle will touch.
   */
  static final UUID TREADMILL = UUID.fromString("00001533-1412-efde-1523-785feabcd123");
  /**
   * The Client Characteristic Configuration descriptor, which next writes to turn on notifications
   * or indications.
   */
  static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
  private final MainActivity activity;
  private final Handler main = new Handler(Looper.getMainLooper());
  /**
   * Picked devices, keyed by the random id given to the web side. Connect only works for ids
   * present here, and Session.close removes the entry, so a closed device must be picked again.
   */
  private final Map<String, BluetoothDevice> selected = new HashMap<>();
  /**
   * Holds at most one Session per device id; a new connect closes and replaces the old one.
   */
  private final Map<String, Session> sessions = new HashMap<>();
  /**
   * The scanner and callback of the active scan. stopScan sets both to null, so a second stop does
   * nothing.
   */
  private BluetoothLeScanner scanner;
  private ScanCallback scanCallback;
  private Runnable scanTimeout;
  /**
   * Non-null while the picker dialog exists; canPick reports false during that time.
   */
  private AlertDialog picker;
  /**
   * Request id of the pending pick, or -1. Each scan callback and timeout compares this with the
   * id it was created for, so callbacks that arrive after the pick ended do nothing.
   */
  private int pickRequest = -1;

  BleController(MainActivity activity) { this.activity = activity; }
  boolean canPick() { return picker == null; }

  private boolean permissions() {
    // Runtime Bluetooth permissions exist only from Android 12 (S), so older versions return true.
    // Because && binds tighter than ||, S and later need both CONNECT and SCAN granted.
    return Build.VERSION.SDK_INT < Build.VERSION_CODES.S || activity.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT)
      == PackageManager.PERMISSION_GRANTED && activity.checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN)
      == PackageManager.PERMISSION_GRANTED;
  }

  /**
   * Builds the dialog, starts an unfiltered low-latency scan and filters results in code. The pick
   * ends with success on a row tap, or with failure on cancel, back, scan failure or an exception.
   * The 20 s timeout only stops the scan and leaves the dialog open.
   */
  void pick(final int id, final String kind, BluetoothAdapter adapter) {
    if (!permissions()) { activity.fail(id, "NotAllowedError", "Permite Dispositivos cercanos para buscar Bluetooth."); return; }
    try {
      scanner = adapter.getBluetoothLeScanner();
      if (scanner == null) { activity.fail(id, "NotSupportedError", "Activa Bluetooth y vuelve a intentar."); return; }
      // Set before the scan starts so the callbacks, which are posted to the main thread later,
      // see their own id as current.
      pickRequest = id;
      // rows and labels stay parallel, so the position of a tapped label indexes rows. seen holds
      // addresses, so each device is listed once even though the scanner reports it many times.
      final ArrayList<BluetoothDevice> rows = new ArrayList<>();
      final ArrayList<String> labels = new ArrayList<>();
      final Set<String> seen = new HashSet<>();
      final ArrayAdapter<String> listAdapter = new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, labels);
      final TextView hint = new TextView(activity);
      hint.setPadding(40, 20, 40, 20);
      hint.setText(kind.equals("heart")
        ? "Buscando pulsómetros… En el reloj abre Paso Libre HR y pulsa Compartir pulso. Estar emparejado no basta."
        : "Buscando caminadoras… Mantén la consola encendida y el teléfono cerca. Elige la variante correcta en Paso Libre.");
      final LinearLayout layout = new LinearLayout(activity);
      layout.setOrientation(LinearLayout.VERTICAL);
      layout.addView(hint);
      final ListView list = new ListView(activity);
      list.setAdapter(listAdapter);
      // The list gets 40% of the screen height; for example, a 2400 px display gives a 960 px
      // list.
      layout.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
        (int) (activity.getResources().getDisplayMetrics().heightPixels * 0.4)));
      picker = new AlertDialog.Builder(activity).setTitle(kind.equals("heart") ? "Conectar sensor de pulso" : "Conectar caminadora")
        .setView(layout).setNegativeButton("Cancelar", (d, w) -> cancelPicker()).create();
      // Back or outside-tap cancels take the same path as the Cancel button, failing the request
      // with NotFoundError.
      picker.setOnCancelListener(d -> cancelPicker());
      list.setOnItemClickListener((parent, view, position, rowId) -> {
        final BluetoothDevice device = rows.get(position);
        try {
          // The web side gets a random UUID instead of the hardware address. Picking the same
          // device again gives a new id and a second map entry.
          final String deviceId = UUID.randomUUID().toString();
          selected.put(deviceId, device);
          final JSONObject result = new JSONObject().put("id", deviceId).put("name",
            device.getName() == null ? "Dispositivo BLE" : device.getName());
          // The request id is read and pickRequest cleared before the scan stops, so scan results
          // posted after the tap are ignored.
          final int request = pickRequest; pickRequest = -1; stopScan(); picker.dismiss(); picker = null;
          activity.success(request, result);
        } catch (SecurityException | JSONException error) { cancelPicker(); }
      });
      picker.show();
      scanCallback = new ScanCallback() {
        @Override public void onScanResult(final int type, final ScanResult result) {
          // Posting to the main handler keeps rows, labels and the adapter on the UI thread. The
          // id check drops results that arrive after the pick has ended.
          main.post(() -> {
            if (pickRequest != id) return;
            try {
              final BluetoothDevice device = result.getDevice();
              final ScanRecord record = result.getScanRecord();
              // Uses the name from the advertisement when there is one, otherwise the device's
              // cached name.
              final String advertisedName = record != null && record.getDeviceName() != null
                ? record.getDeviceName() : device.getName();
              final List<ParcelUuid> serviceUuids = record == null ? null : record.getServiceUuids();
              final UUID wanted = kind.equals("heart") ? HEART : TREADMILL;
              // A device matches when it advertises the wanted service UUID. Treadmill scans also
              // accept a device by two advertised name prefixes or a case-insensitive name
              // substring.
              boolean matches = serviceUuids != null && serviceUuids.contains(new ParcelUuid(wanted));
              if (kind.equals("treadmill") && advertisedName != null) {
                matches |= advertisedName.startsWith("I_TL") || advertisedName.startsWith("I_IT")
                  || advertisedName.toLowerCase(Locale.ROOT).contains("proform");
              }
              // The match test runs first, so a non-matching device is never added to seen.
              // seen.add then returns false for an address already listed.
              if (!matches || !seen.add(device.getAddress())) return;
              rows.add(device);
              // Keeps the last five characters of the address, so "AA:BB:CC:DD:EE:FF" gives
              // "EE:FF". This helps tell apart devices with the same name.
              final String suffix = device.getAddress().substring(Math.max(0, device.getAddress().length() - 5));
              labels.add((advertisedName == null || advertisedName.isEmpty() ? "Sensor sin nombre" : advertisedName)
                + " · " + suffix + " · " + result.getRssi() + " dBm");
              listAdapter.notifyDataSetChanged();
            } catch (SecurityException denied) { cancelPicker(); }
          });
        }
        // A scan that cannot start fails the pick with the platform error code. It then clears
        // state and closes the dialog directly instead of calling cancelPicker.
        @Override public void onScanFailed(final int code) {
          main.post(() -> {
            if (pickRequest == id) {
              activity.fail(id, "NetworkError", "Android no pudo iniciar la búsqueda Bluetooth (" + code + "). Espera unos segundos y vuelve a intentar.");
              pickRequest = -1;
              stopScan();
              if (picker != null) picker.dismiss();
              picker = null;
            }
          });
        }
      };
      final ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
      // No filters are passed, so every advertiser reaches onScanResult, where the matching
      // happens.
      scanner.startScan(null, settings, scanCallback);
      // After 20 s scanning stops but the dialog stays, so devices already listed can still be
      // tapped. The hint says whether any were found.
      scanTimeout = () -> {
        if (pickRequest != id) return;
        stopScan();
        hint.setText(rows.isEmpty() ? "No se encontraron dispositivos compatibles. Comprueba que el equipo transmite BLE. Para el reloj, activa Compartir pulso en Paso Libre HR. Cancela y vuelve a buscar."
          : "Búsqueda terminada. Selecciona tu dispositivo o cancela para volver a buscar.");
      };
      main.postDelayed(scanTimeout, 20000);
    } catch (SecurityException error) {
      // The scanner throws SecurityException when permission is revoked and IllegalStateException
      // when the adapter is off. Each case fails the request with its own message, then
      // cancelPicker stops any scan and dismisses any dialog.
      activity.fail(id, "NotAllowedError", "Se retiró el permiso Bluetooth.");
      cancelPicker();
    } catch (IllegalStateException error) {
      activity.fail(id, "NetworkError", "Bluetooth está apagado o cambió de estado. Actívalo y vuelve a buscar.");
      cancelPicker();
    }
  }

  /**
   * Cancels the pending timeout before stopping the scan. Errors from a revoked permission or an
   * adapter that is off are ignored, since the scan is being dropped either way.
   */
  private void stopScan() {
    if (scanTimeout != null) main.removeCallbacks(scanTimeout);
    try { if (scanner != null && scanCallback != null) scanner.stopScan(scanCallback); }
    catch (SecurityException | IllegalStateException ignored) {}
    scanner = null; scanCallback = null;
  }

  /**
   * Clears pickRequest before stopping and dismissing, so posted callbacks ignore this pick. It
   * then fails whatever id was pending, which is -1 when no pick was pending.
   */
  private void cancelPicker() {
    final int id = pickRequest;
    pickRequest = -1;
    stopScan();
    if (picker != null) picker.dismiss();
    picker = null;
    activity.fail(id, "NotFoundError", "Selección de dispositivo cancelada.");
  }

  /**
   * Most commands are answered directly. subscribe and write are queued on the Session and
   * answered when the matching GATT callback arrives or the session closes.
   */
  void handle(int id, String command, JSONObject args) throws JSONException {
    if (!permissions()) { activity.fail(id, "NotAllowedError", "Permiso Bluetooth retirado. Permite Dispositivos cercanos en Ajustes."); return; }
    final String deviceId = args.getString("device");
    if (command.equals("connect")) {
      final BluetoothDevice device = selected.get(deviceId);
      if (device == null) { activity.fail(id, "NotFoundError", "Selecciona primero el dispositivo."); return; }
      final Session old = sessions.get(deviceId);
      // old.close also removes the selected entry, but device was already read, so this connect
      // still goes ahead with it.
      if (old != null) old.close("Reconectando.");
      final Session session = new Session(deviceId, id);
      sessions.put(deviceId, session);
      try {
        // Connects with autoConnect false over LE transport, delivering events to
        // session.callback. The connect request is answered later, by onServicesDiscovered on
        // success or by close.
        session.gatt = device.connectGatt(activity, false, session.callback, BluetoothDevice.TRANSPORT_LE);
        // A null gatt means no connection was started, and close fails the connect request at
        // once.
        if (session.gatt == null) session.close("Android no pudo abrir la conexión Bluetooth. Vuelve a intentar.");
        else session.armTimeout();
      } catch (SecurityException error) { session.close("No se pudo abrir Bluetooth. Revisa sus permisos."); }
      return;
    }
    final Session session = sessions.get(deviceId);
    // Disconnect reports success even when no session exists.
    if (command.equals("disconnect")) {
      if (session != null) session.close("Desconectado.");
      activity.success(id, true);
      return;
    }
    // ready becomes true only after service discovery succeeds, so commands sent while a connect
    // is in progress fail here.
    if (session == null || !session.ready) { activity.fail(id, "NetworkError", "La conexión Bluetooth está cerrada. Vuelve a conectar."); return; }
    try {
      final UUID serviceUuid = UUID.fromString(args.getString("service"));
      // A malformed UUID makes UUID.fromString throw IllegalArgumentException, so it ends in the
      // same out-of-profile error as a UUID outside the two allowed services.
      if (!serviceUuid.equals(HEART) && !serviceUuid.equals(TREADMILL)) throw new IllegalArgumentException();
      final BluetoothGattService service = session.gatt.getService(serviceUuid);
      if (service == null) {
        activity.fail(id, "NotSupportedError", "El dispositivo no ofrece el servicio esperado. El reloj necesita Compartir pulso activo; la caminadora, un perfil compatible.");
        return;
      }
      if (command.equals("service")) {
        activity.success(id, true);
        return;
      }
      final UUID charUuid = UUID.fromString(args.getString("characteristic"));
      final BluetoothGattCharacteristic characteristic = service.getCharacteristic(charUuid);
      if (characteristic == null) {
        activity.fail(id, "NotSupportedError", "El dispositivo no ofrece la característica del perfil elegido.");
        return;
      }
      final int properties = characteristic.getProperties();

      // Reports only three property bits. For example, properties 0x18 (WRITE 0x08 | NOTIFY 0x10)
      // gives write true, notify true and indicate false.
      if (command.equals("characteristic")) {
        activity.success(id, new JSONObject()
          .put("write", (properties & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0)
          .put("notify", (properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0)
          .put("indicate", (properties & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0));
        return;
      }
      // A null byte array marks the operation as a subscription in next and complete.
      if (command.equals("subscribe")) session.enqueue(new Operation(id, characteristic, null));
      else if (command.equals("write")) {
        // Writes are allowed to only one characteristic of the treadmill service.
        if (!serviceUuid.equals(TREADMILL) || !charUuid.equals(UUID.fromString("00001534-1412-efde-1523-785feabcd123"))) throw new IllegalArgumentException();
        final JSONArray input = args.getJSONArray("bytes");
        // Accepts 1 to 20 values, each from 0 to 255, stored as signed bytes; for example, [255,
        // 1] becomes -1 and 1. A non-numeric entry makes getInt throw JSONException, which leaves
        // this method.
        if (input.length() < 1 || input.length() > 20) throw new IllegalArgumentException();
        final byte[] bytes = new byte[input.length()];
        for (int i = 0; i < bytes.length; i++) {
          int value = input.getInt(i);
          if (value < 0 || value > 255) throw new IllegalArgumentException();
          bytes[i] = (byte) value;
        }
        session.enqueue(new Operation(id, characteristic, bytes));
      } else activity.fail(id, "NotSupportedError", "Operación desconocida.");
    } catch (SecurityException error) { session.close("Permiso Bluetooth retirado."); }
    catch (IllegalArgumentException error) { activity.fail(id, "NotSupportedError", "Operación fuera del perfil Bluetooth permitido."); }
  }

  /**
   * Iterates over a copy of the values because close removes each session from the map.
   */
  void closeAll() {
    cancelPicker();
    for (Session session : new ArrayList<>(sessions.values())) {
      session.close("La app pasó a segundo plano. Vuelve a conectar tu equipo.");
    }
  }

  /**
   * One queued GATT request: the web request id to answer, the target characteristic, and the
   * bytes to write, or null for a subscription.
   */
  private final class Operation {
    final int id; final BluetoothGattCharacteristic characteristic; final byte[] bytes;
    Operation(int id, BluetoothGattCharacteristic characteristic, byte[] bytes) { this.id = id; this.characteristic = characteristic; this.bytes = bytes; }
  }

  /** All GATT callbacks are posted to one Handler, so every field is main-thread serialized. */
  private final class Session {
    final String deviceId;
    /**
     * closed never goes back to false. ready marks finished discovery. connectRequest holds the
     * connect id until it is answered, then -1. current is the single operation in flight.
     */
    BluetoothGatt gatt; boolean closed, ready; int connectRequest; Operation current;
    final ArrayDeque<Operation> queue = new ArrayDeque<>();
    Session(String deviceId, int request) { this.deviceId = deviceId; connectRequest = request; }
    /**
     * Restarts the 15 s timer. It covers the connect through service discovery and then each
     * queued operation; when it fires, the whole session closes.
     */
    void armTimeout() { main.removeCallbacks(timeout); main.postDelayed(timeout, 15000); }
    final Runnable timeout = () -> close("Bluetooth no respondió a tiempo. Acerca el equipo y vuelve a conectar.");

    final BluetoothGattCallback callback = new BluetoothGattCallback() {
      @Override public void onConnectionStateChange(BluetoothGatt remote, final int status, final int state) {
        main.post(() -> {
          // The remote != gatt test drops callbacks from a connection this session no longer
          // holds.
          if (closed || remote != gatt) return;
          // A non-success status or a disconnect closes the session, which also fails the connect
          // request if it is still pending.
          if (status != BluetoothGatt.GATT_SUCCESS || state == BluetoothProfile.STATE_DISCONNECTED) {
            close("Conexión Bluetooth cerrada (" + status + "). Vuelve a conectar."); return;
          }
          if (state == BluetoothProfile.STATE_CONNECTED) {
            try { if (!remote.discoverServices()) close("No se pudo descubrir el servicio Bluetooth."); }
            catch (SecurityException error) { close("Permiso Bluetooth retirado."); }
          }
        });
      }
      @Override public void onServicesDiscovered(BluetoothGatt remote, final int status) {
        main.post(() -> {
          if (closed || remote != gatt) return;
          if (status != BluetoothGatt.GATT_SUCCESS) { close("No se pudieron consultar los servicios (" + status + ")."); return; }
          // Answers the connect request and sets connectRequest to -1 so a later close does not
          // fail that id again.
          ready = true;
          main.removeCallbacks(timeout);
          activity.success(connectRequest, true);
          connectRequest = -1;
        });
      }
      @Override public void onDescriptorWrite(BluetoothGatt remote, final BluetoothGattDescriptor descriptor, final int status) {
        // Write completions go to complete with a flag that separates descriptor writes
        // (subscriptions) from characteristic writes.
        main.post(() -> complete(remote, true, descriptor.getCharacteristic(), status));
      }
      @Override public void onCharacteristicWrite(BluetoothGatt remote, final BluetoothGattCharacteristic characteristic, final int status) {
        main.post(() -> complete(remote, false, characteristic, status));
      }
      @Override public void onCharacteristicChanged(BluetoothGatt remote, final BluetoothGattCharacteristic characteristic, final byte[] value) {
        // Android 13+ passes the value as an argument. It is copied because receive reads it later
        // on the main thread.
        receive(remote, characteristic, value.clone());
      }
      @SuppressWarnings("deprecation")
      @Override public void onCharacteristicChanged(BluetoothGatt remote, final BluetoothGattCharacteristic characteristic) {
        // The older callback form acts only below Android 13, leaving newer versions to the
        // overload above. It clones the value because the characteristic object holds it in a
        // shared buffer.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU && characteristic.getValue() != null) {
          receive(remote, characteristic, characteristic.getValue().clone());
        }
      }
    };

    /**
     * Sends a value event with each byte as an unsigned int, so -1 is sent as 255. Values that
     * arrive before discovery or after close are dropped.
     */
    void receive(BluetoothGatt remote, final BluetoothGattCharacteristic characteristic, final byte[] value) {
      main.post(() -> {
        if (closed || remote != gatt || !ready) return;
        try {
          final JSONArray bytes = new JSONArray(); for (byte item : value) bytes.put(item & 0xFF);
          activity.send(new JSONObject().put("event", "value").put("device", deviceId)
            .put("service", characteristic.getService().getUuid().toString())
            .put("characteristic", characteristic.getUuid().toString())
            .put("bytes", bytes));
        } catch (JSONException ignored) {}
      });
    }

    /**
     * Android GATT allows one outstanding operation, so enqueue only appends and lets next start
     * the head when nothing is in flight.
     */
    void enqueue(Operation operation) { queue.add(operation); next(); }
    /**
     * A subscription first turns on notifications locally, then writes the CCCD. It writes the
     * notify value if the characteristic supports notify, otherwise the indicate value. Any
     * refusal closes the session, which fails current and the rest of the queue.
     */
    void next() {
      if (closed || current != null || queue.isEmpty()) return;
      current = queue.remove(); armTimeout();
      try {
        if (current.bytes == null) {
          if (!gatt.setCharacteristicNotification(current.characteristic, true)) { close("No se pudieron activar las notificaciones."); return; }
          final BluetoothGattDescriptor descriptor = current.characteristic.getDescriptor(CCCD);
          if (descriptor == null) { close("El dispositivo no ofrece notificaciones compatibles."); return; }
          final byte[] value = (current.characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0
            ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
            : BluetoothGattDescriptor.ENABLE_INDICATION_VALUE;
          final boolean started;
          // On Android 13+ the write APIs take the value directly and return a status code. Older
          // ones need the value set on the object first and return a boolean.
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            started = gatt.writeDescriptor(descriptor, value) == BluetoothGatt.GATT_SUCCESS;
          } else {
            descriptor.setValue(value);
            started = gatt.writeDescriptor(descriptor);
          }
          if (!started) close("Android rechazó la suscripción Bluetooth.");
        } else {
          final boolean started;
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            started = gatt.writeCharacteristic(current.characteristic, current.bytes,
              BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT) == BluetoothGatt.GATT_SUCCESS;
          } else {
            current.characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            current.characteristic.setValue(current.bytes);
            started = gatt.writeCharacteristic(current.characteristic);
          }
          if (!started) close("Android rechazó la escritura Bluetooth.");
        }
      } catch (SecurityException error) { close("Permiso Bluetooth retirado."); }
    }

    /**
     * Accepts a completion only when its kind and characteristic UUID match current. Stray
     * callbacks are ignored and the timeout keeps running. On success it answers current, then
     * starts the next queued operation.
     */
    void complete(BluetoothGatt remote, boolean descriptor, BluetoothGattCharacteristic characteristic, int status) {
      if (closed || remote != gatt || current == null) return;
      if ((current.bytes == null) != descriptor || !current.characteristic.getUuid().equals(characteristic.getUuid())) return;
      if (status != BluetoothGatt.GATT_SUCCESS) { close("El equipo rechazó una operación Bluetooth (" + status + ")."); return; }
      main.removeCallbacks(timeout);
      final int request = current.id; current = null; activity.success(request, true); next();
    }

    /**
     * Returns at once on repeat calls. Otherwise it fails the pending connect, current and queued
     * requests with reason, releases the GATT handle and sends a disconnected event.
     */
    void close(String reason) {
      if (closed) return;
      closed = true; ready = false; main.removeCallbacks(timeout);
      activity.fail(connectRequest, "NetworkError", reason); connectRequest = -1;
      if (current != null) activity.fail(current.id, "NetworkError", reason);
      for (Operation operation : queue) activity.fail(operation.id, "NetworkError", reason);
      // The two-argument remove deletes the map entry only if it still points to this session, so
      // a successor stored under the same id stays.
      current = null; queue.clear(); sessions.remove(deviceId, this); selected.remove(deviceId);
      try { if (gatt != null) { gatt.disconnect(); gatt.close(); } } catch (SecurityException ignored) {}
      try { activity.send(new JSONObject().put("event", "disconnected").put("device", deviceId)); } catch (JSONException ignored) {}
    }
  }
}
