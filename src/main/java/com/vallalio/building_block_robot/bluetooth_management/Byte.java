/*
 * Converts between hex text and bytes around one buffer whose size the constructor fixes.
 * hexStringToBytes writes into that buffer and returns it, so every call on the same instance
 * returns the same array and overwrites what an earlier call produced. The two bytesToHexString
 * forms work on any array; the second stops after a given count of bytes.
 */
package com.vallalio.building_block_robot.bluetooth_management;

public class Byte {
    private byte[] bytes;

    Byte(int length) {
        bytes = new byte[length];
    }

    public byte[] hexStringToBytes(final byte[] str) {
        // The loop count comes from the buffer, not from str. str must hold at least 2 × (buffer
        // length − 1) characters or an ArrayIndexOutOfBoundsException is thrown, and characters
        // beyond that count are ignored.
        for (int t = 0; t < bytes.length - 1; t++) {
            int pos = t * 2;
            byte highDit;
            byte lowDit;
            byte valueByte;

            if (str[pos] >= 'A' && str[pos] <= 'F') {
                highDit = (byte) (str[pos] - 'A' + 10);
            } else if (str[pos] >= 'a' && str[pos] <= 'f') {
                highDit = (byte) (str[pos] - 'a' + 10);
            } else if (str[pos] >= '0' && str[pos] <= '9') {
                highDit = (byte) (str[pos] - '0');
            } else {
                highDit = 0;
            }
            pos++;
            if (str[pos] >= 'A' && str[pos] <= 'F') {
                lowDit = (byte) (str[pos] - 'A' + 10);
            } else if (str[pos] >= 'a' && str[pos] <= 'f') {
                lowDit = (byte) (str[pos] - 'a' + 10);
            } else if (str[pos] >= '0' && str[pos] <= '9') {
                lowDit = (byte) (str[pos] - '0');
            } else {
                lowDit = 0;
            }

            valueByte = (byte) ((highDit << 4) + lowDit);
            bytes[t] = valueByte;
        }
        return bytes;
    }

    public String bytesToHexString(byte[] bArray) {
        char[] hexArray = "0123456789ABCDEF".toCharArray();
        char[] hexChars = new char[bArray.length * 2];
        for (int j = 0; j < bArray.length; j++) {
            int v = bArray[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    public String bytesToHexString(byte[] bArray, int length) {
        char[] hexArray = "0123456789ABCDEF".toCharArray();
        // The count is clamped to the array size, so asking for 8 bytes of a 5-byte array yields
        // 10 characters; a negative count makes the array allocation throw.
        int len = length > bArray.length ? bArray.length : length;
        char[] hexChars = new char[len *  2];

        for (int j = 0; j < len; j++) {
            int v = bArray[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }
}
