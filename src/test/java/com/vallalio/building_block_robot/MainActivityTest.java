package com.vallalio.building_block_robot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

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
        Locale.setDefault(Locale.CHINA);
        call(APP_SEND, "language", "type", "get");
        assertEquals(map("type", "LocalLanguage", "data", "zh"), events(APP_RECEIVE, "LocalLanguage").get(0));
    }

    @Test
    public void destroyingTheActivityDetachesHBle() {
        controller.pause().stop().destroy();
        assertThrows(IllegalStateException.class, () -> call(BLE_SEND, "getHBleState"));
        assertTrue(events(BLE_RECEIVE, "print").isEmpty());
    }
}
