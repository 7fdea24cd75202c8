package cn.dalbenor.lib.bluetooth;

import java.util.Arrays;

class ParseLeAdvData {
    /**
     * The data bytes (without length and type) of the first AD structure of the given type, or
     * null when there is none.
     */
    static byte[] adv_report_parse(short type, byte[] advData) {
        if (advData == null) {
            return null;
        }
        for (int i = 0; i + 1 < advData.length; ) {
            int length = advData[i] & 0xff;
            if (length == 0 || i + length >= advData.length) {
                break;
            }
            if ((advData[i + 1] & 0xff) == type) {
                return Arrays.copyOfRange(advData, i + 2, i + 1 + length);
            }
            i += length + 1;
        }
        return null;
    }
}
