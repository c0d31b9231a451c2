/*
 * Lets page scripts check and open Bluetooth, list paired and nearby devices, and send
 * base64-decoded bytes to a printer over an RFCOMM socket. execute hands each action to the thread
 * pool or UI thread; listing and printing first pass a permission step that either runs the work
 * at once or parks its arguments until onRequestPermissionResult resumes it. A nearby scan
 * registers a receiver and a 12-second timeout, and whichever of the finished broadcast or the
 * timeout comes first answers the caller through stopDiscovery, which tears both down. Printing
 * opens a socket, writes in 1024-byte chunks and closes it in the same call.
 */
package com.mirazo.storeorders;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;

import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PermissionHelper;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Classic Bluetooth RFCOMM (SPP) printing.
 *
 * Lists bonded and nearby devices and sends decoded byte payloads to one printer per call. A
 * call waiting for permissions is parked in the pending fields, and only one can wait at a
 * time.
 */
public class StorePrinterPlugin extends CordovaPlugin {

    private static final String TAG = "StorePrinterPlugin";
    /**
     * The standard Serial Port Profile service UUID, used for the first connect attempt.
     */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * Upper bound on a nearby scan: 12 000 ms, after which the rows found so far are returned.
     */
    private static final long DISCOVERY_TIMEOUT_MS = 12_000;
    /**
     * Distinct codes let the permission result tell a listing from a print; the same values are
     * stored in pendingPermissionAction.
     */
    private static final int REQUEST_PERMISSIONS_LIST = 4101;
    private static final int REQUEST_PERMISSIONS_PRINT = 4102;

    /**
     * The receiver, callback and timeout are set only while a nearby scan runs; a non-null
     * discoveryCallback is what marks a scan as running.
     */
    private BroadcastReceiver discoveryReceiver;
    private CallbackContext discoveryCallback;
    /**
     * Bound to the main looper, so the timeout runs on the main thread like the scan broadcasts.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private Runnable discoveryTimeoutRunnable;
    /**
     * Set when this scan's ACTION_DISCOVERY_STARTED arrives, so the finish of a scan cancelled
     * before it does not answer.
     */
    private boolean discoveryStarted;
    /**
     * Keyed by address, so a device seen twice keeps one row holding the latest data but its first
     * position; bonded devices therefore come before newly found ones.
     */
    private final Map<String, JSONObject> discoveryDevices = new LinkedHashMap<>();

    private CallbackContext pendingPermissionCallback;
    /**
     * 0 means no call is parked; otherwise it holds the request code of the parked call.
     */
    private int pendingPermissionAction = 0;
    private boolean pendingScanNearby = true;
    private String pendingPrintAddress;
    private String pendingPrintBase64;

    @Override
    public void onDestroy() {
        // false tears down a running scan without answering its caller.
        stopDiscovery(false);
        super.onDestroy();
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if ("isAvailable".equals(action)) {
            // Answers 1 when an adapter exists and is switched on, otherwise 0, as a number rather
            // than a boolean.
            cordova.getThreadPool().execute(() -> {
                BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                callbackContext.success(adapter != null && adapter.isEnabled() ? 1 : 0);
            });
            return true;
        }

        if ("openBluetoothSettings".equals(action)) {
            cordova.getActivity().runOnUiThread(() -> {
                try {
                    Intent intent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
                    // Opens the system Bluetooth settings screen as its own task; a failure to
                    // start it is sent back as an error.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    cordova.getActivity().startActivity(intent);
                    callbackContext.success();
                } catch (Throwable err) {
                    callbackContext.error(String.valueOf(err.getMessage()));
                }
            });
            return true;
        }

        if ("listDevices".equals(action)) {
            // With no argument scanning is on; a first argument that cannot be read as a boolean
            // also gives true.
            boolean scanNearby = args.length() < 1 || args.optBoolean(0, true);
            cordova.getThreadPool().execute(() -> beginListDevices(scanNearby, callbackContext));
            return true;
        }

        if ("print".equals(action)) {
            // Missing arguments become empty strings, which doPrint rejects with its own messages.
            String address = args.optString(0, "");
            String payloadB64 = args.optString(1, "");
            cordova.getThreadPool().execute(() -> beginPrint(address, payloadB64, callbackContext));
            return true;
        }

        return false;
    }

    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults)
            throws JSONException {
        // Other request codes do not belong to this plugin's calls and are ignored.
        if (requestCode != REQUEST_PERMISSIONS_LIST && requestCode != REQUEST_PERMISSIONS_PRINT) {
            return;
        }
        // Copies and clears the parked call first, so the slot is free before the work below runs.
        CallbackContext callback = pendingPermissionCallback;
        int action = pendingPermissionAction;
        boolean scanNearby = pendingScanNearby;
        String address = pendingPrintAddress;
        String payloadB64 = pendingPrintBase64;
        pendingPermissionCallback = null;
        pendingPermissionAction = 0;
        pendingPrintAddress = null;
        pendingPrintBase64 = null;
        if (callback == null) {
            return;
        }
        // Decides by the permissions held now rather than by grantResults, so a partial grant
        // counts as a denial.
        if (!hasBluetoothPermissions()) {
            callback.error("Permissao Bluetooth negada. Ative em Configuracoes > Apps > MiraZo > Permissoes.");
            return;
        }
        // Listing runs here on the main thread; starting a scan only registers a receiver and
        // posts a timeout, so it does not block.
        if (action == REQUEST_PERMISSIONS_LIST) {
            doListDevices(scanNearby, callback);
        } else if (action == REQUEST_PERMISSIONS_PRINT) {
            // Results arrive on the main thread; the connect and the wait after writing block.
            cordova.getThreadPool().execute(() -> doPrint(address, payloadB64, callback));
        }
    }

    private String[] requiredBluetoothPermissions() {
        // Only Android 12 (S) and later need these runtime permissions; earlier versions get an
        // empty list and skip the request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return new String[] {
                Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN
            };
        }
        return new String[] {};
    }

    private boolean hasBluetoothPermissions() {
        for (String permission : requiredBluetoothPermissions()) {
            if (!PermissionHelper.hasPermission(this, permission)) {
                return false;
            }
        }
        return true;
    }

    private void requestBluetoothPermissions(
            int requestCode,
            boolean scanNearby,
            String address,
            String payloadB64,
            CallbackContext callback
    ) {
        String[] permissions = requiredBluetoothPermissions();
        // With nothing to ask for, the work runs at once on the calling thread, a pool thread for
        // the begin methods.
        if (permissions.length == 0 || hasBluetoothPermissions()) {
            if (requestCode == REQUEST_PERMISSIONS_LIST) {
                doListDevices(scanNearby, callback);
            } else {
                doPrint(address, payloadB64, callback);
            }
            return;
        }
        // Parks the call; the system answers in onRequestPermissionResult with the same request
        // code.
        pendingPermissionCallback = callback;
        pendingPermissionAction = requestCode;
        pendingScanNearby = scanNearby;
        pendingPrintAddress = address;
        pendingPrintBase64 = payloadB64;
        PermissionHelper.requestPermissions(this, requestCode, permissions);
    }

    private void beginListDevices(boolean scanNearby, CallbackContext callbackContext) {
        requestBluetoothPermissions(REQUEST_PERMISSIONS_LIST, scanNearby, null, null, callbackContext);
    }

    private void beginPrint(String address, String payloadB64, CallbackContext callbackContext) {
        // scanNearby has no meaning for printing and is passed as false.
        requestBluetoothPermissions(REQUEST_PERMISSIONS_PRINT, false, address, payloadB64, callbackContext);
    }

    private BluetoothAdapter getAdapterOrError(CallbackContext callbackContext) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            callbackContext.error("Bluetooth nao disponivel neste aparelho.");
            return null;
        }
        if (!adapter.isEnabled()) {
            callbackContext.error("Ative o Bluetooth do celular.");
            return null;
        }
        return adapter;
    }

    /**
     * Tries the trimmed non-blank name, then the address, then the fixed text; a name of "  TM20 "
     * gives "TM20", a blank name gives the address.
     */
    private String safeDeviceName(BluetoothDevice device) {
        if (device == null) {
            return "Dispositivo";
        }
        try {
            String name = device.getName();
            if (name != null && !name.trim().isEmpty()) {
                return name.trim();
            }
        } catch (SecurityException err) {
            Log.w(TAG, "device name blocked", err);
        }
        return device.getAddress() != null ? device.getAddress() : "Dispositivo";
    }

    private JSONObject deviceJson(BluetoothDevice device, boolean bonded) throws JSONException {
        JSONObject row = new JSONObject();
        row.put("name", safeDeviceName(device));
        row.put("address", device.getAddress());
        row.put("bonded", bonded);
        return row;
    }

    /**
     * Synchronized because found devices arrive on the main thread while bonded rows can come from
     * a pool thread; rows without an address are dropped since it is the key.
     */
    private synchronized void putDevice(BluetoothDevice device, boolean bonded) {
        if (device == null || device.getAddress() == null) {
            return;
        }
        try {
            discoveryDevices.put(device.getAddress(), deviceJson(device, bonded));
        } catch (JSONException err) {
            Log.w(TAG, "putDevice failed", err);
        }
    }

    /**
     * Holds the instance lock for the whole listing, so listings and stopDiscovery do not
     * interleave on the shared fields.
     */
    private synchronized void doListDevices(boolean scanNearby, CallbackContext callbackContext) {
        try {
            BluetoothAdapter adapter = getAdapterOrError(callbackContext);
            if (adapter == null) {
                return;
            }

            // Each listing starts empty, with bonded devices added first. A running scan keeps its
            // rows for its own caller.
            if (discoveryCallback == null) {
                discoveryDevices.clear();
            }
            try {
                // A SecurityException here ends the call with an error before any scan state is
                // set.
                Set<BluetoothDevice> bonded = adapter.getBondedDevices();
                for (BluetoothDevice device : bonded) {
                    putDevice(device, true);
                }
            } catch (SecurityException err) {
                Log.e(TAG, "getBondedDevices blocked", err);
                callbackContext.error("Sem permissao para ler dispositivos Bluetooth pareados.");
                return;
            }

            // A bonded-only listing answers at once with the map as it now stands.
            if (!scanNearby) {
                callbackContext.success(devicesToJsonArray());
                return;
            }

            // Only one scan may run; a second scan request is refused while the first caller still
            // waits for its answer.
            if (discoveryCallback != null) {
                callbackContext.error("Busca Bluetooth ja em andamento. Aguarde alguns segundos.");
                return;
            }

            // Stored before the receiver and timeout exist, so both finishing paths find the
            // caller to answer.
            discoveryCallback = callbackContext;
            registerDiscoveryReceiver();

            // Cancels a scan already running; its late finished broadcast is not taken as this
            // scan's end.
            if (adapter.isDiscovering()) {
                adapter.cancelDiscovery();
            }

            // Timeout path: after 12 seconds it answers with whatever rows exist, whether or not
            // the finished broadcast has come.
            discoveryTimeoutRunnable = () -> finishDiscovery(true);
            mainHandler.postDelayed(discoveryTimeoutRunnable, DISCOVERY_TIMEOUT_MS);

            boolean started;
            try {
                started = adapter.startDiscovery();
            } catch (SecurityException err) {
                Log.e(TAG, "startDiscovery blocked", err);
                // Passing false clears receiver, timeout and stored callback without a reply, so
                // the error below is the only answer.
                finishDiscovery(false);
                callbackContext.error("Sem permissao para buscar dispositivos Bluetooth proximos.");
                return;
            }

            // When startDiscovery returns false no broadcasts follow, so teardown runs and the
            // bonded rows are returned as a success.
            if (!started) {
                finishDiscovery(false);
                callbackContext.success(devicesToJsonArray());
            }
        } catch (Throwable err) {
            Log.e(TAG, "listDevices failed", err);
            finishDiscovery(false);
            callbackContext.error(String.valueOf(err.getMessage()));
        }
    }

    /**
     * Builds the array in map order; both callers hold the instance lock while it reads the map.
     */
    private JSONArray devicesToJsonArray() {
        JSONArray list = new JSONArray();
        for (JSONObject row : discoveryDevices.values()) {
            list.put(row);
        }
        return list;
    }

    /**
     * Does nothing if a receiver is already registered. The receiver stays until stopDiscovery;
     * FOUND adds rows and DISCOVERY_FINISHED, once DISCOVERY_STARTED has come, answers the caller.
     */
    private void registerDiscoveryReceiver() {
        if (discoveryReceiver != null) {
            return;
        }

        discoveryReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent == null) {
                    return;
                }
                String action = intent.getAction();
                // Android 13 (TIRAMISU) and later use the typed extra lookup; earlier versions use
                // the untyped one.
                if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                    BluetoothDevice device;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothDevice.class);
                    } else {
                        device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    }
                    if (device != null) {
                        boolean bonded = false;
                        try {
                            // Bond state can throw SecurityException; the row is then stored as
                            // not bonded.
                            bonded = device.getBondState() == BluetoothDevice.BOND_BONDED;
                        } catch (SecurityException ignored) {}
                        putDevice(device, bonded);
                    }
                } else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
                    discoveryStarted = true;
                } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action) && discoveryStarted) {
                    // stopDiscovery unregisters this receiver and clears the callback, so only the
                    // first of this and the timeout answers.
                    finishDiscovery(true);
                }
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From Android 13 the receiver is registered as not exported; the system Bluetooth
            // broadcasts still reach it.
            cordova.getContext().registerReceiver(discoveryReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            cordova.getContext().registerReceiver(discoveryReceiver, filter);
        }
    }

    /**
     * Can be called repeatedly: each step checks for null or is guarded, and the callback is
     * answered at most once since it is cleared at the end.
     */
    private synchronized void stopDiscovery(boolean sendSuccess) {
        if (discoveryTimeoutRunnable != null) {
            mainHandler.removeCallbacks(discoveryTimeoutRunnable);
            discoveryTimeoutRunnable = null;
        }

        if (discoveryReceiver != null) {
            try {
                cordova.getContext().unregisterReceiver(discoveryReceiver);
            } catch (Throwable ignored) {}
            discoveryReceiver = null;
        }
        // Reset so the next scan waits for its own started broadcast.
        discoveryStarted = false;

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null) {
            try {
                if (adapter.isDiscovering()) {
                    adapter.cancelDiscovery();
                }
            } catch (SecurityException ignored) {}
        }

        if (sendSuccess && discoveryCallback != null) {
            discoveryCallback.success(devicesToJsonArray());
        }
        discoveryCallback = null;
    }

    /**
     * The timeout, the finished broadcast and each failure path end a scan through here.
     */
    private void finishDiscovery(boolean sendSuccess) {
        stopDiscovery(sendSuccess);
    }

    /**
     * Tries the SPP service-record socket first, then a socket on RFCOMM channel 1 got by
     * reflection; a failed socket is closed before moving on.
     */
    private BluetoothSocket connectSocket(BluetoothDevice device, BluetoothAdapter adapter) throws Exception {
        // Cancels discovery before connecting, since a running scan slows RFCOMM connects.
        adapter.cancelDiscovery();
        BluetoothSocket socket = null;
        try {
            socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
            socket.connect();
            return socket;
        } catch (Exception primaryError) {
            Log.w(TAG, "SPP UUID connect failed, trying fallback channel", primaryError);
            try {
                if (socket != null) socket.close();
            } catch (Throwable ignored) {}
            try {
                // Hidden API: RFCOMM socket on channel 1
                Method m = device.getClass().getMethod("createRfcommSocket", int.class);
                socket = (BluetoothSocket) m.invoke(device, 1);
                socket.connect();
                return socket;
            } catch (Exception fallbackError) {
                Log.e(TAG, "fallback RFCOMM connect failed", fallbackError);
                try {
                    if (socket != null) socket.close();
                } catch (Throwable ignored) {}
                // The first attempt's error is only logged; the caller sees the fallback's
                // exception.
                throw fallbackError;
            }
        }
    }

    /**
     * Runs on a pool thread because connect and the pause block; finally closes stream and socket
     * on every path, doing nothing for those never opened.
     */
    private void doPrint(String address, String payloadB64, CallbackContext callbackContext) {
        BluetoothSocket socket = null;
        OutputStream out = null;
        try {
            String mac = address != null ? address.trim() : "";
            if (mac.isEmpty()) {
                callbackContext.error("Nenhuma impressora selecionada.");
                return;
            }
            if (payloadB64 == null || payloadB64.trim().isEmpty()) {
                callbackContext.error("Nada para imprimir.");
                return;
            }

            // Malformed base64 makes decode throw, and the catch below turns that into an error
            // reply.
            byte[] data = Base64.decode(payloadB64, Base64.DEFAULT);
            if (data == null || data.length == 0) {
                callbackContext.error("Dados de impressao invalidos.");
                return;
            }

            BluetoothAdapter adapter = getAdapterOrError(callbackContext);
            if (adapter == null) {
                return;
            }

            // getRemoteDevice throws for an address not in the AA:BB:CC:DD:EE:FF form, which the
            // catch reports.
            BluetoothDevice device = adapter.getRemoteDevice(mac);
            socket = connectSocket(device, adapter);
            out = socket.getOutputStream();

            // Writes at most 1024 bytes at a time; 2500 bytes go out as 1024, 1024 and 452.
            int chunkSize = 1024;
            for (int offset = 0; offset < data.length; offset += chunkSize) {
                int len = Math.min(chunkSize, data.length - offset);
                out.write(data, offset, len);
            }
            out.flush();
            // Pauses 350 ms after the flush, before the success reply and the close in finally.
            Thread.sleep(350);
            callbackContext.success();
        } catch (Throwable err) {
            Log.e(TAG, "print failed", err);
            // Every failure reply ends with the pairing hint; a null message becomes the generic
            // text.
            String msg = err.getMessage() != null ? err.getMessage() : "Falha ao imprimir.";
            callbackContext.error(msg + " Confirme se a impressora esta pareada no Android.");
        } finally {
            try {
                if (out != null) out.close();
            } catch (Throwable ignored) {}
            try {
                if (socket != null) socket.close();
            } catch (Throwable ignored) {}
        }
    }
}
