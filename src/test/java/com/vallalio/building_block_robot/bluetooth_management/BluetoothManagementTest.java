/*
 * Tests BluetoothManagement through the app channel's "bluetooth_broadcast" method, whose "type"
 * names the action, and its helper classes directly. Covered are storing a hex payload as a
 * whitened RF297L packet, advertising it as manufacturer data, reporting broadcast and adapter
 * state, scanning other broadcasts, and the byte and map helpers. Advertising needs a packet
 * stored by sentHexStr, Bluetooth on and the activity in the foreground.
 */
package com.vallalio.building_block_robot.bluetooth_management;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;

import com.vallalio.building_block_robot.AppTestBase;
import com.vallalio.building_block_robot.flutter_message_manage.HFlutterMethodChannel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothLeAdvertiser;

import java.util.Arrays;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class BluetoothManagementTest extends AppTestBase {
    private static final String PAYLOAD = "00112233445566778899";
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

    private Object broadcast(String type, Object... more) {
        // copyOf pads the two-element array with nulls up to the full length, which arraycopy then
        // fills with the extra key-values.
        Object[] keyValues = Arrays.copyOf(new Object[]{"type", type}, 2 + more.length);
        System.arraycopy(more, 0, keyValues, 2, more.length);
        return call(APP_SEND, "bluetooth_broadcast", keyValues);
    }

    private ShadowBluetoothLeAdvertiser advertiser() {
        return shadowOf(adapter.getBluetoothLeAdvertiser());
    }

    @Test
    public void sentHexStrStoresThePacketAndIgnoresOddLengths() {
        broadcast("sentHexStr", "data", PAYLOAD);
        BluetoothManagement manage = BluetoothManagement.one;
        // The expected packet uses check code 0x25 and address bytes C1 to C5, the same inputs the
        // plugin uses for this payload.
        byte[] expected = new RF297L().get_whitening_payload((byte) 0x25,
                manage.hexStringToBytes("C1C2C3C4C5".getBytes()), manage.hexStringToBytes(PAYLOAD.getBytes()));
        // Ten data bytes give a 20-byte packet; the whitening test shows the data sits at indices
        // 8 to 17.
        assertEquals(20, manage.willSendByte.length);
        assertArrayEquals(expected, manage.willSendByte);
        // "123" has an odd length, so the stored packet stays as it was.
        broadcast("sentHexStr", "data", "123");
        assertArrayEquals(expected, manage.willSendByte);
    }

    @Test
    public void whiteningDependsOnPositionAndCheckCodeOnly() {
        RF297L rf297L = new RF297L();
        byte[] uuid = bytes(0xC1, 0xC2, 0xC3, 0xC4, 0xC5);
        byte[] zeros = rf297L.get_whitening_payload((byte) 0x25, uuid, new byte[10]);
        byte[] data = bytes(1, 2, 4, 8, 16, 32, 64, 128, 255, 0);
        byte[] packet = rf297L.get_whitening_payload((byte) 0x25, uuid, data);
        // Header and address are the same; the data bytes differ from the zero packet by the data.
        assertArrayEquals(Arrays.copyOf(zeros, 8), Arrays.copyOf(packet, 8));
        for (int i = 0; i < 10; i++) {
            // XOR of the two packets gives back the data at each index, e.g. index 8 is 1 and
            // index 15 is 128, so whitening XORs a mask that does not depend on the data.
            assertEquals(data[i], (byte) (zeros[8 + i] ^ packet[8 + i]));
        }
        // Changing the check code from 0x25 to 0x26 changes the packet for the same address and
        // data.
        assertFalse(Arrays.equals(zeros, rf297L.get_whitening_payload((byte) 0x26, uuid, new byte[10])));
    }

    @Test
    public void startAdvertisesThePacketAsManufacturerData() {
        shadowOf(adapter).setEnabled(true);
        broadcast("sentHexStr", "data", PAYLOAD);
        broadcast("start");
        assertEquals(1, advertiser().getAdvertisementRequestCount());
        byte[] data = advertiser().getLastAdvertisingData().getManufacturerSpecificData().get(0xFFF0);
        byte[] expected = Arrays.copyOf(BluetoothManagement.one.willSendByte, 24);
        // The packet goes out under manufacturer id 0xFFF0; traced, its 24 bytes are the 20 packet
        // bytes then 21, 22, 23, 24 at indices 20 to 23.
        for (int i = 20; i < 24; i++) {
            expected[i] = (byte) (i + 1);
        }
        assertArrayEquals(expected, data);
        broadcast("stop");
        assertEquals(0, advertiser().getAdvertisementRequestCount());
    }

    @Test
    public void startNeedsBluetoothOnAStoredPacketAndTheForeground() {
        shadowOf(adapter).setEnabled(true);
        // No packet is stored yet, so start does nothing.
        broadcast("start");
        assertEquals(0, advertiser().getAdvertisementRequestCount());
        broadcast("sentHexStr", "data", PAYLOAD);
        shadowOf(adapter).setEnabled(false);
        broadcast("start");
        // Turning Bluetooth on again does not retry the start made while it was off.
        shadowOf(adapter).setEnabled(true);
        assertEquals(0, advertiser().getAdvertisementRequestCount());
        broadcast("start");
        controller.pause();
        broadcast("start");
        // Neither the start made with everything in place before the pause nor the one while
        // paused leaves an advertisement running.
        assertEquals(0, advertiser().getAdvertisementRequestCount());
    }

    @Test
    public void sentHexStrAutomaticRestartsWithTheNewPacket() {
        shadowOf(adapter).setEnabled(true);
        broadcast("sentHexStr", "data", PAYLOAD);
        broadcast("start");
        // Called directly while advertising: the new payload is stored and advertising goes on
        // with it as a single request.
        BluetoothManagement.one.sentHexStrAutomatic("99887766554433221100");
        assertEquals(1, advertiser().getAdvertisementRequestCount());
        byte[] data = advertiser().getLastAdvertisingData().getManufacturerSpecificData().get(0xFFF0);
        assertArrayEquals(BluetoothManagement.one.willSendByte, Arrays.copyOf(data, 20));
    }

    @Test
    public void bleBroadcastStateFollowsTheAdvertiser() {
        shadowOf(adapter).setEnabled(true);
        broadcast("sentHexStr", "data", PAYLOAD);
        broadcast("start");
        shadowOf(getMainLooper()).idle();
        broadcast("start");
        shadowOf(getMainLooper()).idle();
        broadcast("getBleBroadcastState");
        broadcast("stop");
        broadcast("start");
        shadowOf(getMainLooper()).idle();
        broadcast("getBleBroadcastState");
        // Idling lets results posted to the main looper arrive; traced, a second start while the
        // first runs leaves the state false, and stop then a fresh start makes it true.
        assertEquals(Arrays.asList(map("type", "bleBroadcastState", "data", false),
                map("type", "bleBroadcastState", "data", true)), events(APP_RECEIVE, "bleBroadcastState"));
    }

    @Test
    public void bleStateTellsWhetherBluetoothIsOn() {
        broadcast("getBleState");
        shadowOf(adapter).setEnabled(true);
        broadcast("getBleState");
        assertEquals(Arrays.asList(map("type", "bleState", "data", false), map("type", "bleState", "data", true)),
                events(APP_RECEIVE, "bleState"));
    }

    @Test
    public void scanReportsRobotBroadcastsOnly() {
        shadowOf(adapter).setEnabled(true);
        broadcast("onScan");
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        ScanCallback callback = shadowOf(scanner).getScanCallbacks().iterator().next();
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
        byte[] record = new byte[31];
        // A flags structure, then a manufacturer structure of length 0x0B whose data F0 FF 01..07
        // AB is reported as advData in hex; the other bytes of the 31 are zero.
        System.arraycopy(bytes(2, 1, 6, 0x0b, 0xff, 0xf0, 0xff, 1, 2, 3, 4, 5, 6, 7, 0xab), 0, record, 0, 15);
        callback.onScanResult(1, new ScanResult(device, ScanRecord.parseFromBytes(record), -40, 0));
        // An all-zero record gives no bleBroad event, so the list holds only the first result,
        // whose uuid carries the device address.
        callback.onScanResult(1, new ScanResult(device, ScanRecord.parseFromBytes(new byte[31]), -40, 0));
        assertEquals(Arrays.asList(map("type", "bleBroad", "data",
                        map("uuid", "00:11:22:33:44:55", "advData", "F0FF01020304050607AB", "rssi", -40))),
                events(APP_RECEIVE, "bleBroad"));
        broadcast("offScan");
        assertTrue(shadowOf(scanner).getScanCallbacks().isEmpty());
    }

    @Test
    public void leScanCallbackNeedsBluetoothConnect() {
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
        byte[] record = new byte[31];
        System.arraycopy(bytes(0x0b, 0xff, 0xf0, 0xff, 1, 2, 3, 4, 5, 6, 7, 8), 0, record, 0, 12);
        // The legacy LE callback is called directly with a record that has no flags structure;
        // until BLUETOOTH_CONNECT is granted it reports nothing.
        BluetoothManagement.one.leScanCallback.onLeScan(device, -50, record);
        assertTrue(events(APP_RECEIVE, "bleBroad").isEmpty());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothManagement.one.leScanCallback.onLeScan(device, -50, record);
        assertEquals(map("uuid", "00:11:22:33:44:55", "advData", "F0FF0102030405060708", "rssi", -50),
                events(APP_RECEIVE, "bleBroad").get(0).get("data"));
    }

    @Test
    public void requestOpenBluetoothAsksTheSystem() {
        BluetoothManagement.one.requestOpenBluetooth();
        // The activity starts ACTION_REQUEST_ENABLE, the system's prompt to switch Bluetooth on.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void adDataParseSplitsStructuresUpToAZeroLength() {
        byte[][] parts = new RF297L().adDataParse(bytes(2, 1, 6, 3, 0xff, 1, 2, 0, 9));
        // Traced: (2, 1, 6) and (3, 0xFF, 1, 2) are split off, then the length byte 0 stops
        // parsing and the trailing 9 is dropped; a leading zero gives null, not an empty array.
        assertArrayEquals(new byte[][]{bytes(2, 1, 6), bytes(3, 0xff, 1, 2)}, parts);
        assertNull(new RF297L().adDataParse(bytes(0, 2, 1)));
    }

    @Test
    public void byteConvertsAllButTheLastByteAndClampsLengths() {
        // Byte resolves to this package's own class, not java.lang.Byte, since same-package types
        // take precedence over java.lang.
        Byte buffer = new Byte(3);
        // Traced with a 3-byte buffer: "1a" gives 0x1A, "G5" gives 0x05, and the last byte stays 0
        // although "ff" follows.
        assertArrayEquals(bytes(0x1a, 0x05, 0), buffer.hexStringToBytes("1aG5ff".getBytes()));
        // A length of 8 beyond the 2 bytes given is clamped, giving "1A05"; the one-argument form
        // converts the whole array in upper case.
        assertEquals("1A05", buffer.bytesToHexString(bytes(0x1a, 0x05), 8));
        assertEquals("F0", buffer.bytesToHexString(bytes(0xf0)));
    }

    @Test
    public void toMapLeavesOutNullFields() {
        Map<String, Object> map = new HFlutterMethodChannel(dart).toMap(new Object() {
            final int first = 7;
            final String second = null;
        });
        assertEquals("7", map.get("first"));
        assertFalse(map.containsKey("second"));
    }
}
