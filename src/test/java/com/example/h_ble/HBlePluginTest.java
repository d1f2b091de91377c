/*
 * Drives the h_ble plugin from the Dart side under Robolectric: each test calls a method on
 * BLE_SEND and reads the plugin's answers back as events on BLE_RECEIVE, while shadows of the
 * default adapter, its LE scanner, the remote device and its GATT clients play the radio. Answers
 * about one device come as "sendToDevice" events whose "data" is itself an event, which
 * deviceEvents unwraps. GATT tests go through connect first, which scans so the identifier is
 * known, because the plugin ignores identifiers it has not seen; then characteristic discovers and
 * lists what writes and notifications look up.
 */
package com.example.h_ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;

import com.vallalio.building_block_robot.AppTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class HBlePluginTest extends AppTestBase {
    private static final String ADDRESS = "00:11:22:33:44:55";
    private static final UUID SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    private static final UUID CHARACTERISTIC = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    /**
     * The standard client characteristic configuration descriptor; switching notifications on
     * writes ENABLE_NOTIFICATION_VALUE into it.
     */
    private static final UUID DESCRIPTOR = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * The standard characteristic user description descriptor, added in the notification test only
     * to show it is left unwritten.
     */
    private static final UUID USER_DESCRIPTION = UUID.fromString("00002901-0000-1000-8000-00805f9b34fb");

    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    /**
     * Scan results are built from this very object, so the GATT clients the plugin opens on it can
     * be read back through shadowOf(device).
     */
    private final BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);

    private ScanCallback scanCallback() {
        // Takes the first registered callback; with no scan running the set is empty and next()
        // throws NoSuchElementException.
        return shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().iterator().next();
    }

    private void scanned(int rssi, byte[] record) {
        // Callback type 1 is ScanSettings.CALLBACK_TYPE_ALL_MATCHES and the timestamp is 0; the
        // record holds raw advertising structures, each a length byte counting the type byte and
        // data that follow it.
        scanCallback().onScanResult(1, new ScanResult(device, ScanRecord.parseFromBytes(record), rssi, 0));
    }

    /** The inner events of one type sent to the device. */
    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> deviceEvents(String type) {
        List<Map<String, Object>> found = new ArrayList<>();
        // events idles the main looper first, so replies posted there have arrived; only messages
        // for this test's address with the wanted inner type are kept.
        for (Map<String, Object> event : events(BLE_RECEIVE, "sendToDevice")) {
            Map<String, Object> data = (Map<String, Object>) event.get("data");
            if (ADDRESS.equals(event.get("identifier")) && type.equals(data.get("type"))) {
                found.add(data);
            }
        }
        return found;
    }

    private BluetoothGatt connect() {
        shadowOf(adapter).setEnabled(true);
        call(BLE_SEND, "scan");
        // bytes(2, 1, 6) is a single flags structure: length 2, AD type 0x01, value 6, enough for
        // the plugin to record the device so connectDevice accepts its identifier.
        scanned(-60, bytes(2, 1, 6));
        call(BLE_SEND, "connectDevice", "identifier", ADDRESS);
        // Index 0 is the client opened by this first connect; a later connect adds another at
        // index 1.
        return shadowOf(device).getBluetoothGatts().get(0);
    }

    /** Connects, discovers one service with one writable, notifying characteristic, and lists it. */
    private BluetoothGattCharacteristic characteristic(BluetoothGatt gatt) {
        // The service must be added to the shadow before discoverService runs, and
        // getCharacteristics only works on what discovery found.
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(CHARACTERISTIC,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        // The configuration descriptor gives characteristicsNotification something to write when
        // notifications are switched on.
        characteristic.addDescriptor(new BluetoothGattDescriptor(DESCRIPTOR, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(characteristic);
        shadowOf(gatt).addDiscoverableService(service);
        call(BLE_SEND, "discoverService", "identifier", ADDRESS);
        call(BLE_SEND, "getCharacteristics", "identifier", ADDRESS, "uuid", SERVICE.toString());
        return characteristic;
    }

    private int hBleState() {
        call(BLE_SEND, "getHBleState");
        List<Map<String, Object>> states = events(BLE_RECEIVE, "hBleState");
        // Earlier calls' answers stay in the message list, so the last hBleState event belongs to
        // this call; its data map carries the state as an int.
        return (int) ((Map<?, ?>) states.get(states.size() - 1).get("data")).get("state");
    }

    @Test
    public void hBleStateTellsPowerAndPermissions() {
        // Traced: adapter off with no permissions gives 4; on with BLUETOOTH gives 3; on with
        // BLUETOOTH and BLUETOOTH_ADMIN gives 5.
        assertEquals(4, hBleState());
        shadowOf(adapter).setEnabled(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH);
        assertEquals(3, hBleState());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_ADMIN);
        assertEquals(5, hBleState());
    }

    @Test
    public void scanReportsDevicesAndUpdatesRepeatedOnes() {
        shadowOf(adapter).setEnabled(true);
        call(BLE_SEND, "scan");
        // Each record's last structure ends on its last byte.
        scanned(-70, bytes(3, 0xff, 0x12, 0x34, 5, 9, 'A', 'B', 'C', 'D'));
        // The same device again, with the structures swapped and a stronger rssi; it still yields
        // a second HBleDevice event rather than being dropped.
        scanned(-50, bytes(5, 9, 'A', 'B', 'C', 'D', 3, 0xff, 0x56, 0x78));
        List<Map<String, Object>> devices = events(BLE_RECEIVE, "HBleDevice");
        assertEquals(2, devices.size());
        Map<?, ?> first = (Map<?, ?>) devices.get(0).get("data");
        assertEquals("ABCD", first.get("name"));
        // advertisementData is only the manufacturer structure's data in hex: bytes 0x12, 0x34
        // give "1234".
        assertEquals("1234", first.get("advertisementData"));
        assertEquals(-70, first.get("rssi"));
        Map<?, ?> second = (Map<?, ?>) devices.get(1).get("data");
        assertEquals("5678", second.get("advertisementData"));
        // bytes is the whole raw record in upper-case hex: 05 09 'A' 'B' 'C' 'D' 03 FF 56 78.
        assertEquals("05094142434403FF5678", second.get("bytes"));
        assertEquals(-50, second.get("rssi"));
        assertEquals(ADDRESS, second.get("identifier"));
        assertEquals(false, second.get("isConnect"));
        call(BLE_SEND, "stopScan");
        // stopScan unregisters the callback that scan registered.
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
    }

    @Test
    public void historyScanListKeepsTheDevicesSeenInTheWindow() {
        shadowOf(adapter).setEnabled(true);
        call(BLE_SEND, "scan");
        scanned(-70, bytes(2, 1, 6));
        // The id is echoed in the HBleDeviceList event so Dart can pair each list with its
        // request.
        call(BLE_SEND, "getHistoryScanList", "time", 60, "id", 7);
        // A window of 0 keeps none of the devices, while 60 kept the one scanned just before.
        call(BLE_SEND, "getHistoryScanList", "time", 0, "id", 8);
        List<Map<String, Object>> lists = events(BLE_RECEIVE, "HBleDeviceList");
        assertEquals(7, lists.get(0).get("id"));
        assertEquals(ADDRESS, ((Map<?, ?>) ((List<?>) lists.get(0).get("data")).get(0)).get("identifier"));
        assertEquals(8, lists.get(1).get("id"));
        assertTrue(((List<?>) lists.get(1).get("data")).isEmpty());
    }

    @Test
    public void connectAndDisconnectReportTheConnectionStatus() {
        BluetoothGatt first = connect();
        // Connecting again releases the first client before opening another.
        call(BLE_SEND, "connectDevice", "identifier", ADDRESS);
        assertTrue(shadowOf(first).isClosed());
        // The second connect's client is index 1 among the device's clients.
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(1);
        assertTrue(shadowOf(gatt).isConnected());
        call(BLE_SEND, "disConnectDevice", "identifier", ADDRESS);
        assertFalse(shadowOf(gatt).isConnected());
        // The shadow then calls the plugin's GATT callback with the disconnection, so the last
        // status reported is 0.
        shadowOf(gatt).notifyDisconnection(ADDRESS);
        List<Map<String, Object>> statuses = deviceEvents("connectionStatus");
        // Statuses follow BluetoothProfile: 2 is STATE_CONNECTED, 0 is STATE_DISCONNECTED.
        assertEquals(2, statuses.get(0).get("status"));
        assertEquals(0, statuses.get(statuses.size() - 1).get("status"));
    }

    @Test
    public void discoveryListsServicesAndCharacteristics() {
        characteristic(connect());
        // The first sendServices event carries one service map, equal to what
        // HBleDeviceService.toMap builds; the characteristic's map adds the service uuid under
        // servicesUuid.
        assertEquals(List.of(Map.of("uuid", SERVICE.toString(), "identifier", ADDRESS)),
                List.of(deviceEvents("sendServices").get(0).get("data")));
        assertEquals(List.of(Map.of("servicesUuid", SERVICE.toString(),
                        "characteristicsUuid", CHARACTERISTIC.toString(), "identifier", ADDRESS)),
                List.of(deviceEvents("sendCharacteristics").get(0).get("data")));
    }

    @Test
    public void writeSendsTheBytesAndReportsTheAnswer() {
        BluetoothGatt gatt = connect();
        characteristic(gatt);
        // data is hex text and mixed case is accepted: "0A1f" becomes bytes 0x0A and 0x1F.
        call(BLE_SEND, "writeCharacteristics", "identifier", ADDRESS, "servicesUuid", SERVICE.toString(),
                "characteristicsUuid", CHARACTERISTIC.toString(), "data", "0A1f");
        assertArrayEquals(bytes(0x0a, 0x1f), shadowOf(gatt).getLatestWrittenBytes());
        Map<?, ?> result = (Map<?, ?>) deviceEvents("writeResult").get(0).get("data");
        // The result echoes the written bytes as upper-case hex.
        assertEquals("0A1F", result.get("bytes"));
        assertEquals(true, result.get("success"));
    }

    @Test
    public void notificationsTurnOnAndReportChanges() {
        BluetoothGatt gatt = connect();
        BluetoothGattCharacteristic characteristic = characteristic(gatt);
        // Added after characteristic so the notification step sees two descriptors on the
        // characteristic.
        characteristic.addDescriptor(new BluetoothGattDescriptor(USER_DESCRIPTION, BluetoothGattDescriptor.PERMISSION_READ));
        // Lets the shadow accept setCharacteristicNotification for this characteristic.
        shadowOf(gatt).allowCharacteristicNotification(characteristic);
        call(BLE_SEND, "characteristicsNotification", "identifier", ADDRESS, "servicesUuid", SERVICE.toString(),
                "characteristicsUuid", CHARACTERISTIC.toString(), "enable", true);
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE,
                characteristic.getDescriptor(DESCRIPTOR).getValue());
        // Only the configuration descriptor is written, as the stack takes one write at a time.
        assertNull(characteristic.getDescriptor(USER_DESCRIPTION).getValue());
        characteristic.setValue(bytes(1, 0xff));
        // Calls the plugin's own GATT callback as the stack would on a notification; value 0x01
        // 0xFF is reported as "01FF".
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic);
        assertEquals("01FF", ((Map<?, ?>) deviceEvents("notification").get(0).get("data")).get("bytes"));
    }

    @Test
    public void unknownIdentifiersAreIgnored() {
        connect();
        // None of these identifiers was scanned, so none may open, close or discover anything.
        for (String method : new String[]{"connectDevice", "disConnectDevice", "discoverService"}) {
            call(BLE_SEND, method, "identifier", "AA:BB:CC:DD:EE:FF");
        }
        // A known device but no discovered service: the write finds no characteristic and sends
        // nothing.
        call(BLE_SEND, "writeCharacteristics", "identifier", ADDRESS, "servicesUuid", SERVICE.toString(),
                "characteristicsUuid", CHARACTERISTIC.toString(), "data", "00");
        assertEquals(1, shadowOf(device).getBluetoothGatts().size());
        // The single sendToDevice event is the connection status from the connect at the start.
        assertEquals(1, events(BLE_RECEIVE, "sendToDevice").size());
    }
}
