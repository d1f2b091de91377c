/*
 * Starts the whole app through AppTestBase and checks its wiring: the app and h_ble channels both
 * answer, the language reply follows the default locale, a recreated activity can still advertise,
 * and destroying the activity cuts h_ble off.
 */
package com.vallalio.building_block_robot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import com.vallalio.building_block_robot.bluetooth_management.BluetoothManagement;
import com.vallalio.building_block_robot.my_baidu_speech_manage.baiduSpeechManage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppTestBase {

    @Test
    public void startSetsUpBothChannelsAndSingletons() {
        assertNotNull(BluetoothManagement.one);
        assertNotNull(baiduSpeechManage.one);
        // The app's channel echoes the arguments; h_ble's answers and logs the call.
        assertEquals(map("type", "get"), call(APP_SEND, "unknown", "type", "get"));
        call(BLE_SEND, "getHBleState");
        assertEquals("method:getHBleState", events(BLE_RECEIVE, "print").get(0).get("data"));
    }

    @Test
    public void languageGetSendsTheDefaultLocaleLanguage() {
        // Locale.CHINA's language code is "zh", which the reply carries.
        Locale.setDefault(Locale.CHINA);
        call(APP_SEND, "language", "type", "get");
        assertEquals(map("type", "LocalLanguage", "data", "zh"), events(APP_RECEIVE, "LocalLanguage").get(0));
    }

    @Test
    public void aRecreatedActivityTakesOverTheChannelAndAdvertises() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // recreate builds a new activity with its own engine, so dart must be fetched again or
        // calls would reach the old engine.
        activity = controller.recreate().get();
        dart = activity.getFlutterEngine().getDartExecutor().getBinaryMessenger();
        // A packet must be stored before start can advertise.
        call(APP_SEND, "bluetooth_broadcast", "type", "sentHexStr", "data", "00112233445566778899");
        call(APP_SEND, "bluetooth_broadcast", "type", "start");
        assertEquals(1, shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeAdvertiser()).getAdvertisementRequestCount());
    }

    @Test
    public void destroyingTheActivityDetachesHBle() {
        controller.pause().stop().destroy();
        // Once destroyed, the engine's messenger refuses calls with IllegalStateException, and no
        // print event is logged for the attempt.
        assertThrows(IllegalStateException.class, () -> call(BLE_SEND, "getHBleState"));
        assertTrue(events(BLE_RECEIVE, "print").isEmpty());
    }
}
