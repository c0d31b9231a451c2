/*
 * Exercises StorePrinterPlugin through PageCall against Robolectric's Bluetooth shadows:
 * availability, opening settings, listing bonded and discovered devices, printing base-64 payloads
 * over a socket, and the Bluetooth permission prompt. startApp grants both permissions and bonds
 * one printer, so most tests run without a prompt. Tests that need a prompt deny first, then feed
 * a grant or refusal to the activity. Discovery events are sent by the tests themselves as
 * started, found and finished broadcasts, with the main looper idled so receivers run. Error
 * answers are compared by exact message text.
 */
package com.mirazo.storeorders;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;

import java.io.InputStream;
import java.time.Duration;
import java.util.Base64;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class StorePrinterTest {
    /**
     * Order matters: the prompt test compares the requested permissions to this array, and grant
     * results are passed in this same order.
     */
    private static final String[] BLUETOOTH = {Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN};
    private static final String PRINTER = "00:11:22:33:44:55";
    private static final String NEARBY = "66:77:88:99:AA:BB";
    /**
     * Expected right after the decoder's own exception message in the bad base-64 error.
     */
    private static final String HINT = " Confirme se a impressora esta pareada no Android.";

    private MainActivity activity;
    private CordovaWebView appView;
    private BluetoothAdapter adapter;

    @Before
    public void startApp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        appView = ReflectionHelpers.getField(activity, "appView");
        // Granting both permissions up front lets exec reach the plugin's work without a
        // permission prompt.
        shadowOf(activity.getApplication()).grantPermissions(BLUETOOTH);
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice printer = ShadowBluetoothDevice.newInstance(PRINTER);
        // The padded name is listed as Balcao, so the plugin trims device names.
        shadowOf(printer).setName(" Balcao ");
        shadowOf(adapter).setBondedDevices(Set.of(printer));
    }

    private PageCall exec(String action, String rawArgs) throws Exception {
        return PageCall.exec(appView, "StorePrinterPlugin", action, rawArgs);
    }

    private static void assertError(String message, PluginResult answer) {
        assertEquals(PluginResult.Status.ERROR.ordinal(), answer.getStatus());
        assertEquals(message, answer.getStrMessage());
    }

    private static JSONArray devices(PluginResult answer) throws Exception {
        assertEquals(PluginResult.Status.OK.ordinal(), answer.getStatus());
        // A device list comes back as an OK result whose message is a JSON array of objects with
        // name, address and bonded.
        return new JSONArray(answer.getMessage());
    }

    private static void assertDevice(JSONObject row, String name, String address, boolean bonded) throws Exception {
        assertEquals(name, row.getString("name"));
        assertEquals(address, row.getString("address"));
        assertEquals(bonded, row.getBoolean("bonded"));
    }

    /** Reads what the plugin writes to the printer's SPP socket until it closes the socket. */
    private Future<byte[]> printerReceives() throws Exception {
        BluetoothSocket socket = adapter.getRemoteDevice(PRINTER).createRfcommSocketToServiceRecord(UUID.randomUUID());
        InputStream sink = shadowOf(socket).getOutputStreamSink();
        // readAllBytes blocks until the plugin closes the socket, so the read runs on its own
        // thread and the future holds every byte written.
        return Executors.newSingleThreadExecutor().submit(sink::readAllBytes);
    }

    private PermissionsRequest awaitPermissionRequest() throws Exception {
        // Polls up to 500 times at 10 ms, about 5 s, because the plugin may ask for permissions
        // after exec returns; null comes back if it never asks.
        for (int i = 0; i < 500 && shadowOf(activity).getLastRequestedPermission() == null; i++) {
            Thread.sleep(10);
        }
        return shadowOf(activity).getLastRequestedPermission();
    }

    private void awaitDiscovery() throws Exception {
        // Same 5 s polling; the assert fails the test if the plugin never started discovery.
        for (int i = 0; i < 500 && !adapter.isDiscovering(); i++) {
            Thread.sleep(10);
        }
        assertTrue(adapter.isDiscovering());
    }

    private PageCall grantedAfterPrompt(String action, String rawArgs) throws Exception {
        shadowOf(activity.getApplication()).denyPermissions(BLUETOOTH);
        PageCall call = exec(action, rawArgs);
        PermissionsRequest request = awaitPermissionRequest();
        // The shadow grant comes before the callback, so any permission check the plugin makes
        // afterwards also passes; the request code ties the result to the pending call.
        shadowOf(activity.getApplication()).grantPermissions(BLUETOOTH);
        activity.onRequestPermissionsResult(request.requestCode, BLUETOOTH,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        return call;
    }

    private void broadcast(Intent intent) {
        activity.sendBroadcast(intent);
        // Idling delivers the broadcast to receivers on the main looper before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void found(BluetoothDevice device) {
        broadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
    }

    @Test
    public void isAvailableAnswersOneWhenEnabledAndZeroWhenDisabled() throws Exception {
        // The answer message is the string 1 or 0, not a boolean.
        assertEquals("1", exec("isAvailable", "[]").answer().getMessage());
        shadowOf(adapter).setEnabled(false);
        assertEquals("0", exec("isAvailable", "[]").answer().getMessage());
    }

    @Test
    public void openBluetoothSettingsStartsTheSettingsScreenAsNewTask() throws Exception {
        assertEquals(PluginResult.Status.OK.ordinal(), exec("openBluetoothSettings", "[]").answer().getStatus());
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, started.getAction());
        // Only the NEW_TASK bit is checked; other flags may be set too.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void listDevicesWithoutScanAnswersBondedDevicesAtOnce() throws Exception {
        // A false scan flag answers with the bonded devices without starting discovery.
        JSONArray list = devices(exec("listDevices", "[false]").answer());
        assertEquals(1, list.length());
        assertDevice(list.getJSONObject(0), "Balcao", PRINTER, true);
        assertFalse(adapter.isDiscovering());
    }

    @Test
    public void listDevicesScanAddsFoundDevicesAfterBondedAndAnswersWhenDiscoveryFinishes() throws Exception {
        PageCall scan = exec("listDevices", "[]");
        awaitDiscovery();
        // The test sends the started broadcast itself; as the next test shows, only a finish that
        // follows a start ends the scan.
        broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));

        // A device without a name is listed under its address.
        found(ShadowBluetoothDevice.newInstance(NEARBY));
        // The refused second scan leaves the found rows of the first one.
        assertError("Busca Bluetooth ja em andamento. Aguarde alguns segundos.", exec("listDevices", "[true]").answer());
        // The refused call must neither answer nor end the running scan.
        assertFalse(scan.answered());
        broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));

        JSONArray list = devices(scan.answer());
        assertEquals(2, list.length());
        assertDevice(list.getJSONObject(0), "Balcao", PRINTER, true);
        // Bonded devices come first, then found ones in discovery order; an unnamed device uses
        // its address as name, with bonded false.
        assertDevice(list.getJSONObject(1), NEARBY, NEARBY, false);
        assertFalse(adapter.isDiscovering());
    }

    @Test
    public void listDevicesScanIsNotEndedByTheFinishOfTheScanItCancels() throws Exception {
        // Discovery already runs before the call; the plugin's own scan, started after the
        // permission grant, cancels it.
        adapter.startDiscovery();
        PageCall scan = grantedAfterPrompt("listDevices", "[true]");
        // This finish belongs to the cancelled scan and arrives before the new scan's start, so it
        // must not answer the call.
        broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
        found(ShadowBluetoothDevice.newInstance(NEARBY));
        assertFalse(scan.answered());
        broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        assertEquals(2, devices(scan.answer()).length());
    }

    @Test
    public void listDevicesScanAnswersWhatItFoundWhenTheTimeoutPasses() throws Exception {
        PageCall scan = exec("listDevices", "[true]");
        awaitDiscovery();
        BluetoothDevice nearby = ShadowBluetoothDevice.newInstance(NEARBY);
        shadowOf(nearby).setName("Cozinha");
        found(nearby);
        // After 11 s of looper time the scan still waits; one more second passes its timeout, so
        // the limit lies between 11 and 12 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertFalse(scan.answered());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        JSONArray list = devices(scan.answer());
        assertEquals(2, list.length());
        // Row 0 stays the bonded printer; the found device keeps its given name.
        assertDevice(list.getJSONObject(1), "Cozinha", NEARBY, false);
        assertFalse(adapter.isDiscovering());
    }

    @Test
    public void listDevicesAnswersErrorsForADisabledOrMissingAdapter() throws Exception {
        shadowOf(adapter).setEnabled(false);
        assertError("Ative o Bluetooth do celular.", exec("listDevices", "[false]").answer());
        // With no adapter the error differs from the disabled case, whatever the scan flag.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        assertError("Bluetooth nao disponivel neste aparelho.", exec("listDevices", "[true]").answer());
    }

    @Test
    public void printWritesEveryDecodedByteToThePrinterSocket() throws Exception {
        byte[] receipt = new byte[2500];
        for (int i = 0; i < receipt.length; i++) {
            // i * 31 is cut to its low 8 bits; for i = 9, 279 becomes 23. Since 31 is odd, each
            // run of 256 bytes holds every byte value, so any byte lost or altered shows.
            receipt[i] = (byte) (i * 31);
        }
        Future<byte[]> received = printerReceives();
        PageCall print = exec("print", new JSONArray().put(PRINTER).put(Base64.getEncoder().encodeToString(receipt)).toString());
        assertEquals(PluginResult.Status.OK.ordinal(), print.answer().getStatus());
        assertArrayEquals(receipt, received.get(5, TimeUnit.SECONDS));
    }

    @Test
    public void printRejectsAMissingAddressAnEmptyPayloadAndBadBase64() throws Exception {
        // Each case stops at its own message: a missing address, a blank payload, a payload that
        // decodes to no bytes, then one the decoder rejects.
        assertError("Nenhuma impressora selecionada.", exec("print", "[]").answer());
        assertError("Nada para imprimir.", exec("print", "[\"" + PRINTER + "\", \" \"]").answer());
        // Android's decoder skips characters outside the alphabet, so these decode to nothing.
        assertError("Dados de impressao invalidos.", exec("print", "[\"" + PRINTER + "\", \"%%%%\"]").answer());
        // A lone character is rejected by the decoder; its message, bad base-64, is passed on with
        // HINT appended.
        assertError("bad base-64" + HINT, exec("print", "[\"" + PRINTER + "\", \"G\"]").answer());
    }

    @Test
    public void listDevicesAsksForBluetoothPermissionsAndGoesOnOnceGranted() throws Exception {
        shadowOf(activity.getApplication()).denyPermissions(BLUETOOTH);
        PageCall list = exec("listDevices", "[false]");
        PermissionsRequest request = awaitPermissionRequest();
        assertArrayEquals(BLUETOOTH, request.requestedPermissions);
        // Until the permission result arrives, the call stays unanswered.
        assertFalse(list.answered());

        shadowOf(activity.getApplication()).grantPermissions(BLUETOOTH);
        activity.onRequestPermissionsResult(request.requestCode, BLUETOOTH,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // Once granted, the same call goes on and answers with the bonded list.
        assertDevice(devices(list.answer()).getJSONObject(0), "Balcao", PRINTER, true);
    }

    @Test
    public void printWaitingForPermissionsPrintsOffTheMainThreadOnceGranted() throws Exception {
        Future<byte[]> received = printerReceives();
        PageCall print = grantedAfterPrompt("print", "[\"" + PRINTER + "\", \"G0A=\"]");
        // The main thread that handed in the grant is free before the print ends.
        assertFalse(print.answered());
        assertEquals(PluginResult.Status.OK.ordinal(), print.answer().getStatus());
        // The four-character payload must arrive as exactly the two bytes asserted here.
        assertArrayEquals(new byte[] {0x1B, 0x40}, received.get(5, TimeUnit.SECONDS));
    }

    @Test
    public void printAnswersPermissionDeniedWhenBluetoothPermissionsAreRefused() throws Exception {
        // Only BLUETOOTH_SCAN is denied, yet the plugin still prompts, so it needs both
        // permissions.
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.BLUETOOTH_SCAN);
        PageCall print = exec("print", "[\"" + PRINTER + "\", \"G0A=\"]");
        PermissionsRequest request = awaitPermissionRequest();
        activity.onRequestPermissionsResult(request.requestCode, BLUETOOTH,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertError("Permissao Bluetooth negada. Ative em Configuracoes > Apps > MiraZo > Permissoes.", print.answer());
    }
}
