/*
 * Builds Android BLE advertisements carrying 24 bytes of manufacturer data. Separately, it
 * assembles a frame of a fixed three-byte header, a byte-reversed uuid, the data and a CRC-16, and
 * scrambles it with two passes of a seven-cell shift-register sequence. get_whitening_payload
 * drives that path through invert_8, check_crc16 and whitening_encode, and whitening_encode steps
 * whitening_output on a register seeded by whitening_init. startAdvertising and stopAdvertising
 * share one callback object, which records the start result in
 * BluetoothManagement.one.bleBroadcastState.
 */
package com.vallalio.building_block_robot.bluetooth_management;

import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;

public class RF297L {
    private AdvertiseSettings advertiseSettings;
    private AdvertiseData advertiseData;
    private RF297AdvertiseCallback rf297AdvertiseCallback = new RF297AdvertiseCallback();

    RF297L() {

    }

    /**
     * Splits length-prefixed AD structures into one array each, keeping the length byte. It stops
     * at the first zero length and returns null if there are none. For example, {2,1,6,0} gives
     * [[2,1,6]]. More than 20 structures overflow adFragmentLengths.
     */
    public byte[][] adDataParse(byte[] adData) {
        byte adFragmentCount = 0;
        int adDataIndex = 0;

        byte[] adFragmentLengths = new byte[20];
        //统计ad data中有效ad量
        for (int i = 0; i < adData.length; ) {
            if (adData[i] == 0) {
                break;
            } else {
                adFragmentLengths[adFragmentCount++] = adData[i];
            }
            // Skips the length byte plus that many content bytes to reach the next length byte.
            i += adData[i] + 1;
        }

        //把ad data数据拆分分派到每个inx中
        byte[][] adFragments = new byte[adFragmentCount][];
        for (int adFragmentIndex = 0; adFragmentIndex < adFragmentCount; ++adFragmentIndex) {
            adFragments[adFragmentIndex] = new byte[adFragmentLengths[adFragmentIndex] + 1];
        }
        for (int i = 0; i < adFragmentCount; ++i) {
            for (int j = 0; j < adFragments[i].length; ++j) {
                adFragments[i][j] = adData[adDataIndex++];
            }
        }
        if (adFragmentCount == 0) {
            return null;
        } else {
            return adFragments;
        }
    }

    private AdvertiseSettings buildAdvertiseSettings() {
        AdvertiseSettings.Builder settingsBuilder = new AdvertiseSettings.Builder();
        settingsBuilder.setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH);
        settingsBuilder.setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY);
        // A timeout of 0 keeps the advertisement running until stopAdvertising is called.
        settingsBuilder.setTimeout(0);
        return settingsBuilder.build();
    }

    private AdvertiseData buildAdvertiseData(byte[] data) {
        AdvertiseData.Builder dataBuilder = new AdvertiseData.Builder();
        dataBuilder.setIncludeDeviceName(false);
        // 24 字节的 Manufacturer 数据，先填 1~24，再用 data 覆盖开头
        byte[] manufacturerData = new byte[24];
        // Bytes not covered by data keep the filler value index+1. For example, 4 bytes of data
        // leave positions 4..23 holding 5..24. Data longer than 24 bytes makes arraycopy throw
        // IndexOutOfBoundsException.
        for (int i = 0; i < manufacturerData.length; ++i) {
            manufacturerData[i] = (byte) (i + 1);
        }
        System.arraycopy(data, 0, manufacturerData, 0, data.length);

        dataBuilder.addManufacturerData(0xFFF0, manufacturerData);
        return dataBuilder.build();
    }

    // start Advertising
    public void startAdvertising(BluetoothLeAdvertiser bluetoothLeAdvertiser, byte[] data) {
        advertiseSettings = buildAdvertiseSettings();
        advertiseData = buildAdvertiseData(data);
        // With no advertiser only a message is printed and the callback never runs, so
        // bleBroadcastState is left unchanged.
        if (bluetoothLeAdvertiser != null) {
            bluetoothLeAdvertiser.startAdvertising(advertiseSettings, advertiseData, rf297AdvertiseCallback);
        } else {
            System.out.printf("dev: bluetoothLeAdvertiser is null\n");
        }
    }

    // stop Advertising
    public void stopAdvertising(BluetoothLeAdvertiser bluetoothLeAdvertiser) {
        if (bluetoothLeAdvertiser != null) {
            bluetoothLeAdvertiser.stopAdvertising(rf297AdvertiseCallback);
        }
    }

    /**
     * Seeds the seven-cell register. Cell 0 is always 1, and cells 1..6 take MatchCode bits 5 down
     * to 0 because the shift is 6 - i, so higher bits are ignored. Example: 0x3F gives
     * [1,1,1,1,1,1,1] and 0x01 gives [1,0,0,0,0,0,1].
     */
    private void whitening_init(int MatchCode, int[] whitening_init) {
        whitening_init[0] = 1;
        for (int i = 1; i < 7; ++i) {
            whitening_init[i] = (MatchCode >> 6 - i) & 1;
        }
    }

    /**
     * Advances the register one step and returns the new cell 0, which is the old cell 6. The new
     * cell 4 is old cell 3 XOR old cell 6, and the other cells move up by one. Example: from all
     * ones the result is 1 and the state becomes [1,1,1,1,0,1,1].
     */
    private int whitening_output(int[] whitening_init) {
        int tmp;
        tmp = whitening_init[3] ^ whitening_init[6];

        whitening_init[3] = whitening_init[2];
        whitening_init[2] = whitening_init[1];
        whitening_init[1] = whitening_init[0];
        whitening_init[0] = whitening_init[6];
        whitening_init[6] = whitening_init[5];
        whitening_init[5] = whitening_init[4];
        whitening_init[4] = tmp;

        return whitening_init[0];
    }

    /**
     * XORs each bit, least significant first, with the next register output. The register state
     * carries across bytes, so call order matters, and data is changed in place and also returned.
     */
    private byte[] whitening_encode(byte[] data, int[] whitening_initialized) {

        int tmp = 0;

        for (int i = 0; i < data.length; i++) {

            tmp = 0;
            for (int j = 0; j < 8; j++) {
                tmp += ((data[i] >> j) & 1 ^ whitening_output(whitening_initialized)) << j;
            }
            data[i] = (byte) (tmp & 0xFF);
        }
        return data;
    }

    /**
     * Computes a CRC-16 with polynomial 0x1021 and start value 0xFFFF, fed MSB first. It takes the
     * data bytes in reverse order as they are, then the postamble bytes in order with their bits
     * reversed. The 16 result bits are finally reversed and inverted.
     */
    private int check_crc16(byte[] data, byte[] postamble) {
        int crc, byte_val;

        crc = 0xFFFF;

        for (int i = 0; i < data.length; i++) {
            byte_val = data[data.length - 1 - i];
            // The mask drops the sign-extension bits of negative bytes. Bits the shift pushes
            // above bit 15 are cleared on the next byte and ignored by invert_16.
            crc = (crc ^ (byte_val << 8)) & 0xFFFF;
            for (int j = 0; j < 8; j++) {
                if ((crc & 0x8000) != 0)
                    crc = ((crc << 1) ^ 0x1021);
                else
                    crc = crc << 1;
            }
        }
        for (int i = 0; i < postamble.length; i++) {
            byte_val = invert_8(postamble[i]);
            crc = ((crc ^ (byte_val << 8)) & 0xFFFF);
            for (int j = 0; j < 8; j++) {
                if ((crc & 0x8000) != 0)
                    crc = ((crc << 1) ^ 0x1021);
                else
                    crc = crc << 1;
            }
        }
        crc = invert_16(crc) ^ 0XFFFF;
        return crc;
    }


    // 组包并白化，返回从 PDU Header 开始的发送数据
    public byte[] get_whitening_payload(byte check_code, byte[] uuid, byte[] data) {

        // check_code seeds the register that whitens the whole buffer, and 0x3F seeds the one that
        // first whitens everything after the header. Only the low six bits of check_code count.
        int[] whitening_INIT1 = new int[7];

        int[] whitening_INIT2 = new int[7];

        whitening_init(check_code, whitening_INIT1);
        whitening_init(0X3F, whitening_INIT2);

        // Example: a 5-byte uuid and 8 bytes of data give a 33-byte buffer, a 15-byte second-pass
        // slice and an 18-byte result.
        byte[] whitening_buffer = new byte[15 + 3 + uuid.length + data.length + 2];   // 15 byte 前导码+匹配码 ， 3 byte PDU Header + length

        byte PDU_Header = (byte) 0X71;
        byte Length = (byte) 0X0F;
        byte temp = 0x55;

        whitening_buffer[15 + 0] = PDU_Header;

        whitening_buffer[15 + 1] = Length;

        whitening_buffer[15 + 2] = temp;

        for (int i = 0; i < uuid.length; ++i) {
            whitening_buffer[15 + 3 + i] = uuid[uuid.length - i - 1];
        }
        for (int i = 0; i < data.length; ++i) {
            whitening_buffer[15 + 3 + uuid.length + i] = data[i];
        }

        // Bit-reverses the header and uuid bytes but not the data. The CRC below is computed on
        // the unreversed uuid and data arrays.
        for (int i = 0; i < 3 + uuid.length; ++i) {
            whitening_buffer[i + 15] = invert_8(whitening_buffer[i + 15]);
        }

        // Covers uuid and data only, not the three header bytes, and is stored low byte first.
        int crc16 = check_crc16(uuid, data);

        whitening_buffer[15 + 3 + uuid.length + data.length + 0] = (byte) (crc16 & 0XFF);
        whitening_buffer[15 + 3 + uuid.length + data.length + 1] = (byte) ((crc16 >> 8) & 0XFF);
        byte[] whitening_payload = new byte[whitening_buffer.length - 18];
        System.arraycopy(whitening_buffer, 15 + 3, whitening_payload, 0, whitening_payload.length);
        whitening_payload = whitening_encode(whitening_payload, whitening_INIT2);
        System.arraycopy(whitening_payload, 0, whitening_buffer, 15 + 3, whitening_payload.length);
        // The 15 leading zero bytes are whitened too, so this register has run 120 steps before it
        // reaches the header. Bytes after the header get both whitening passes.
        whitening_buffer = whitening_encode(whitening_buffer, whitening_INIT1);
        byte[] send_data = new byte[3 + uuid.length + data.length + 2];   //3 为 PDU Header + length
        System.arraycopy(whitening_buffer, 15, send_data, 0, send_data.length);

        return send_data;
    }

    private int invert_16(int invert) {

        int revert = 0;

        for (byte i = 0; i < 16; i++) {
            if ((invert & (1 << i)) != 0) {
                revert |= (1 << (15 - i));
            }
        }

        return (revert & 0XFFFF);

    }

    /**
     * Reverses the 8 bits of a byte. For example, 0x01 becomes (byte) 0x80 and 0x71 becomes (byte)
     * 0x8E.
     */
    private byte invert_8(byte invert) {

        byte revert = 0;

        for (byte i = 0; i < 8; i++) {
            if ((invert & (1 << i)) != 0) {
                revert |= (1 << (7 - i));
            }
        }

        return revert;

    }

    private class RF297AdvertiseCallback extends AdvertiseCallback {

        @Override
        public void onStartSuccess(AdvertiseSettings settingsInEffect) {
            super.onStartSuccess(settingsInEffect);
            BluetoothManagement.one.bleBroadcastState = true;
        }

        @Override
        public void onStartFailure(int errorCode) {
            super.onStartFailure(errorCode);
            System.out.printf("dev:发送失败！！ %d \n", errorCode);
            BluetoothManagement.one.bleBroadcastState = false;
        }
    }


}
