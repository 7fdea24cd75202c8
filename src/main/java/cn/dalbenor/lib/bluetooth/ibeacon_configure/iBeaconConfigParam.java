/*
 * Holds one beacon's settings and encodes them as flagged packets. getBytes_all packs all fields
 * into a fixed 32-byte image. Each getBytes_* method rebuilds that image from the current field
 * values, copies its own slice, and prefixes its flag text. getBytesDataListToSend gathers the
 * seven packets in the order iBeaconConfig sends them.
 */
package cn.dalbenor.lib.bluetooth.ibeacon_configure;

import cn.dalbenor.lib.ConvertEx;

import java.util.ArrayList;

public class iBeaconConfigParam {
    /**
     * Each packet starts with one of these prefixes so the beacon can tell which field follows.
     */
    static String FLAG_TAG_NAME = "NAME+";
    static String FLAG_UUID1  = "UUID1+";
    static String FLAG_UUID2  = "UUID2+";
    static String FLAG_MAJOR_MINOR = "MAJORMINOR+";
    static String FLAG_TXPOWER = "TXPOWER+";
    static String FLAG_INTERVAL = "INTERVAL+";
    static String FLAG_MISC_BITS = "MISCBITS+";

    /**
     * The text the beacon answers with once the parameters are stored. iBeaconConfig compares it
     * case-insensitively.
     */
    public static String FLAG_PARAMS_SAVED = "PARAMS_SAVED";

    public String _uuid = "E2C56DB5DFFB48D2B060D0F5A71096E0";
    public long _major = 0;
    public long _minor = 0;
    public int _txPower = 0;
    public int _interval = 1000;
    public boolean _useBuzzer = true;
    public boolean _useLed = true;
    public String _beaconName = "ACME";
    // 32字节: uuid(16) + major(2) + minor(2) + txPower符号及绝对值(2) + interval(2) + 蜂鸣器/LED位(1) + 名称(7)



    private ArrayList<Byte> getBytes_all() {
        // Offsets used by the slice getters: 0-15 UUID, 16-19 major/minor, 20-21 tx power, 22-23
        // interval, 24 misc bits, 25-31 name.
        ArrayList<Byte> bytes = new ArrayList<Byte>();

        // Separators are stripped, so "E2C56DB5-DFFB-…" gives 32 hex digits and 16 bytes. An odd
        // trailing digit is dropped by length/2.
        String uuid_16hexadecimal = _uuid.replace("-", "");
        uuid_16hexadecimal = uuid_16hexadecimal.replace(",", "");
        uuid_16hexadecimal = uuid_16hexadecimal.replace(" ", "");

        byte byt = 0;
        int high;
        int lower;
        int index;
        for (int i = 0; i < uuid_16hexadecimal.length() / 2; i++) {
            index = i * 2;
            String caracter = uuid_16hexadecimal.substring(index, index + 2);
            high = Character.digit(caracter.charAt(0), 16);
            lower = Character.digit(caracter.charAt(1), 16);
            // Each pair of hex digits becomes one byte. For example, "E2" gives 14*16+2=226,
            // stored as byte -30.
            byt = (byte) (high * 16 + lower);

            bytes.add(byt);
        }

        // Values are big-endian. Major 258 gives 1, then 2. The byte cast keeps only the low 8
        // bits of each part.
        byt = (byte) (_major / 256);
        bytes.add(byt);
        byt = (byte) (_major % 256);
        bytes.add(byt);
        byt = (byte) (_minor / 256);
        bytes.add(byt);
        byt = (byte) (_minor % 256);
        bytes.add(byt);

        // Tx power is a sign byte (0 for zero or above, 1 for negative) followed by the magnitude.
        // For example, -12 becomes 1, 12.
        if (_txPower >= 0) {
            byt = 0;
            bytes.add(byt);
        } else {
            byt = 1;
            bytes.add(byt);
        }
        byt = (byte) Math.abs(_txPower);
        bytes.add(byt);

        // The default interval 1000 gives 1000/256=3 and 1000%256=232, so the bytes are 3, 232.
        byt = (byte) (_interval / 256);
        bytes.add(byt);
        byt = (byte) (_interval % 256);
        bytes.add(byt);

        // Bit 7 is the buzzer and bit 6 is the LED. With both on, the byte is 128|64=192.
        byt = 0;
        if (_useBuzzer) {
            byt = (byte) (byt | 128);
        }
        if (_useLed) {
            byt = (byte) (byt | 64);
        }
        bytes.add(byt);


        // The name uses the platform default charset and starts at offset 25.
        byte[] nameBytes = _beaconName.getBytes();
        for (int i = 0; i < nameBytes.length; i++) {
            byt = nameBytes[i];
            bytes.add(byt);
        }

        // Trims or zero-pads the list to exactly 32 bytes, so a name longer than 7 bytes is cut
        // and a shorter one is padded with zeros.
        while (bytes.size() > 32) {
            bytes.remove(bytes.size() - 1);
        }
        while (bytes.size() < 32) {
            byt = 0;
            bytes.add(byt);
        }

        return bytes;
    }

    /**
     * The flag text is converted with the platform default charset. No separator is added between
     * flag and data.
     */
    private ArrayList<Byte> getFlagBytes(String flag) {
        ArrayList<Byte> bytes = new ArrayList<Byte>();

        byte[] flagBytes = flag.getBytes();
        for (int i = 0; i < flagBytes.length; i++) {
            byte byt = flagBytes[i];
            bytes.add(byt);
        }

        return bytes;
    }

    public ArrayList<byte[]> getBytesDataListToSend(){
        ArrayList<byte[]> bytesList = new ArrayList<byte[]>();
        bytesList.add(getBytes_Name());
        bytesList.add(getBytes_UUID1());
        bytesList.add(getBytes_UUID2());
        bytesList.add(getBytes_MajorMinor());
        bytesList.add(getBytes_Interval());
        bytesList.add(getBytes_MiscBits());
        bytesList.add(getBytes_TxPower());

        return bytesList;
    }
    /**
     * Sends offsets 22-23. With default settings, the packet is "INTERVAL+" followed by 3, 232.
     */
    public byte[] getBytes_Interval(){
        ArrayList<Byte> bytes = getFlagBytes(FLAG_INTERVAL);

        ArrayList<Byte> allBytes = getBytes_all();
        byte byt;
        for (int i=22;i<24;i++){
            byt = allBytes.get(i);
            bytes.add(byt);
        }
        return ConvertEx.ByteList_to_byteArray(bytes);
    }
    /**
     * Sends offsets 16-19: major high, major low, minor high, minor low.
     */
    public byte[] getBytes_MajorMinor(){
        ArrayList<Byte> bytes = getFlagBytes(FLAG_MAJOR_MINOR);

        ArrayList<Byte> allBytes = getBytes_all();
        byte byt;
        for (int i=16;i<20;i++){
            byt = allBytes.get(i);
            bytes.add(byt);
        }
        return ConvertEx.ByteList_to_byteArray(bytes);
    }
    /**
     * Sends the single buzzer/LED byte at offset 24.
     */
    public byte[] getBytes_MiscBits(){
        ArrayList<Byte> bytes = getFlagBytes(FLAG_MISC_BITS);

        ArrayList<Byte> allBytes = getBytes_all();
        byte byt;
        byt = allBytes.get(24);
        bytes.add(byt);

        return ConvertEx.ByteList_to_byteArray(bytes);
    }
    /**
     * Sends offsets 25-31, the 7 name bytes, zero-padded if the name is short.
     */
    public byte[] getBytes_Name(){
        ArrayList<Byte> bytes = getFlagBytes(FLAG_TAG_NAME);

        ArrayList<Byte> allBytes = getBytes_all();
        byte byt;
        for (int i=25;i<32;i++){
            byt = allBytes.get(i);
            bytes.add(byt);
        }
        return ConvertEx.ByteList_to_byteArray(bytes);
    }
    /**
     * Sends offsets 20-21: the sign byte, then the magnitude.
     */
    public byte[] getBytes_TxPower(){
        ArrayList<Byte> bytes = getFlagBytes(FLAG_TXPOWER);

        ArrayList<Byte> allBytes = getBytes_all();
        byte byt;
        for (int i=20;i<22;i++){
            byt = allBytes.get(i);
            bytes.add(byt);
        }
        return ConvertEx.ByteList_to_byteArray(bytes);
    }
    /**
     * The UUID is split across two packets: offsets 0-7 here and 8-15 in getBytes_UUID2.
     */
    public byte[] getBytes_UUID1(){
        ArrayList<Byte> bytes = getFlagBytes(FLAG_UUID1);

        ArrayList<Byte> allBytes = getBytes_all();
        byte byt;
        for (int i=0;i<8;i++){
            byt = allBytes.get(i);
            bytes.add(byt);
        }
        return ConvertEx.ByteList_to_byteArray(bytes);
    }
    public byte[] getBytes_UUID2(){
        ArrayList<Byte> bytes = getFlagBytes(FLAG_UUID2);

        ArrayList<Byte> allBytes = getBytes_all();
        byte byt;
        for (int i=8;i<16;i++){
            byt = allBytes.get(i);
            bytes.add(byt);
        }
        return ConvertEx.ByteList_to_byteArray(bytes);
    }
}
