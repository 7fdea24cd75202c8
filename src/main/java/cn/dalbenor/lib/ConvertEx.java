package cn.dalbenor.lib;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

public class ConvertEx {
    /**
     * FeetToMeter divides by this and MeterToFeet multiplies by it, so 1 m gives about 3.28 ft.
     */
    static double FEET_PER_METER = 3.2808399200439453;

    public static double FeetToMeter(double feet)
    {
        return (feet / FEET_PER_METER);
    }

    public static double MeterToFeet(double meter)
    {
        return (meter * FEET_PER_METER);
    }

    /**
     * Joins with ';' and drops the final separator, so ["a","b"] gives "a;b". Entries containing
     * ';' do not split back the same way.
     */
    public static String string_list_to_string(ArrayList<String> list)
    {
        StringBuilder sb = new StringBuilder();

        for(String s : list)
        {
            sb.append(s);
            sb.append(";");
        }

        if(sb.length() > 0) {
            int last = sb.length() - 1;
            if (sb.charAt(last) == ';')
                sb.deleteCharAt(last);
        }
        return sb.toString();
    }

    /**
     * Null or empty input gives an empty list. split drops trailing empty parts, so "a;;" gives
     * [a].
     */
    public static ArrayList<String> string_to_string_list(String s)
    {
        ArrayList<String>  result = new ArrayList<String> ();
        if(s!=null && s.length()>0) {
            result.addAll(Arrays.asList(s.split(";")));
        }
        return result;
    }

    /**
     * For example, ["a","b"] with ", " gives "a, b". An empty list gives "".
     */
    public static String StringListToString(List<String> list, String sep)
    {
        String res = "";
        for(int i=0; i<list.size(); i++)
        {
            res += list.get(i);
            if(i < list.size() - 1)
                res += sep;
        }

        return res;
    }

    /**
     * Every entry ends with ';', including the last one, and the order follows HashMap iteration.
     */
    public static String map_to_string(HashMap<String, Integer> map)
    {
        StringBuilder sb = new StringBuilder();
        for(String key : map.keySet())
        {
            sb.append(key);
            sb.append("=");
            sb.append(map.get(key));
            sb.append(";");
        }

        return sb.toString();
    }

    /**
     * Parts without exactly one '=' are skipped. A non-numeric value throws NumberFormatException.
     * Null input throws.
     */
    public static HashMap<String, Integer> string_to_map_string_int(String s)
    {
        HashMap<String, Integer> result = new HashMap<String, Integer>();
        String[] keyValue = s.split(";");
        for(String str : keyValue)
        {
            String[] kv = str.split("=");
            if(kv.length == 2) {
                result.put(kv[0], Integer.parseInt(kv[1]));
            }
        }

        return result;
    }

    public static String ByteList_to_hexString(ArrayList<Byte>bytes, boolean hex0xPrefix, String segment)
    {
        return ByteList_to_hexString(bytes, 0, bytes.size(), hex0xPrefix,  segment);
    }

    public static String bytes_to_hexString(byte[] bytes, boolean hex0xPrefix, String segment)
    {
        return bytes_to_hexString(bytes, 0, bytes.length, hex0xPrefix,  segment);
    }

    /**
     * Returns null, not "", for a null or empty list. segment goes only between bytes. A range
     * past the end throws.
     */
    public static String ByteList_to_hexString(ArrayList<Byte>bytes, int startPos, int length, boolean hex0xPrefix, String segment)
    {
        StringBuilder sb = new StringBuilder();
        if(bytes == null || bytes.size() <= 0)return null;

        for (int i = startPos; i < startPos + length; i++) {
            sb.append(byte_to_hexString(bytes.get(i), hex0xPrefix));
            if(segment != null){if(i != startPos + length - 1)sb.append(segment);}
        }

        return sb.toString();
    }

    /**
     * Masking with 0xFF keeps negative bytes at two digits. For example, -1 gives "ff" and 5 gives
     * "05", or "0x05" with the prefix.
     */
    public static String byte_to_hexString(byte b, boolean hex0xPrefix)
    {
        StringBuilder sb = new StringBuilder();
        if (hex0xPrefix) sb.append("0x");
        String hex = Integer.toHexString(b & 0xFF);
        if (hex.length() < 2) { sb.append('0');}
        sb.append(hex);
        return sb.toString();
    }

    public static String bytes_to_hexString(byte[] bytes, int startPos, int length, boolean hex0xPrefix, String segment)
    {
        StringBuilder sb = new StringBuilder();
        if(bytes == null || bytes.length <= 0)return null;

        for (int i = startPos; i < startPos + length; i++) {
            sb.append(byte_to_hexString(bytes[i], hex0xPrefix));
            if(segment != null){if(i != startPos + length - 1) sb.append(segment);}
        }

        return sb.toString();
    }

    public static char byteArray_to_Char_2byteTo1Char(byte[] bytes, int startPos)
    {
        return (char)(((bytes[startPos] & 0XFF) << 8) | (bytes[startPos + 1] & 0XFF));
    }

    public static char byteArray_to_Char_2byteTo1Char(byte[] bytes)
    {
        return byteArray_to_Char_2byteTo1Char(bytes, 0);
    }

    public static byte[] char_to_byteArray_1charTo2bytes(char c)
    {
        return  new byte[]{(byte)((c & 0xFF00) >> 8), (byte)(c & 0xFF)};
    }

    /**
     * Goes through the decimal text, so only chars 0–127 convert. Higher ones throw
     * NumberFormatException.
     */
    public static Byte char_to_Byte(char c)
    {
        return int_to_1byte((int)c);
    }

    public static byte[] String_to_bytes(String s)
    {
        return ByteArray_to_byteArray(String_to_ByteArray(s));
    }

    public static Byte[] String_to_ByteArray(String s)
    {
        ArrayList<Byte> bytes = new ArrayList<Byte>();
        for(char c : s.toCharArray())bytes.add(char_to_Byte(c));
        return bytes.toArray(new Byte[0]);
    }

    public static byte[] ByteArray_to_byteArray(Byte[] bytes)
    {
        byte[] buf = new byte[bytes.length];
        for(int i=0;i<buf.length; i++)
        {
            buf[i] = bytes[i].byteValue();
        }
        return buf;
    }

    public static byte[] ByteList_To_byteArray(ArrayList<Byte> bytes)
    {
        if(bytes == null)return null;
        return ByteList_To_byteArray(bytes, 0, bytes.size());
    }

    /**
     * The bytes from startPosition to the end of the list.
     */
    public static byte[] ByteList_To_byteArray(ArrayList<Byte> bytes, int startPosition)
    {
        if(bytes == null)return null;
        return ByteList_To_byteArray(bytes, startPosition, bytes.size() - startPosition);
    }

    /**
     * Returns null when the start lies outside the list. Slots past the end stay 0. For example,
     * size 3, start 1 and length 4 give {b1, b2, 0, 0}.
     */
    public static byte[] ByteList_To_byteArray(ArrayList<Byte> bytes, int startPosition, int length)
    {
        if(bytes==null || startPosition < 0 || startPosition >= bytes.size())
            return null;
        byte[] data = new byte[length];
        for (int i=0; i<length; i++)
        {
            int src = startPosition + i;
            if(src >= bytes.size())
                break;
            data[i]=bytes.get(src);
        }
        return  data;
    }

    public static byte[] ByteList_to_byteArray(ArrayList<Byte> bytes)
    {
        byte[] buf = new byte[bytes.size()];
        for(int i=0;i<bytes.size(); i++)
        {
            buf[i] = bytes.get(i);
        }
        return buf;
    }

    /**
     * Accepts only -128..127. Anything else throws NumberFormatException.
     */
    public static Byte int_to_1byte(Integer intValue)
    {
        return Byte.parseByte(intValue.toString());
    }

    public static byte[] int_to_2bytes(Integer intValue)
    {
        // Keeps only the low 16 bits, big-endian: 0x1234 gives {0x12, 0x34}.
        return   new byte[]{(byte)((intValue>>8) & 0xFF), (byte)(intValue & 0xFF)};
    }

    public static byte[] int_to_4bytes(Integer intValue)
    {
        return new byte[]
                {
                (byte)((intValue>>24) & 0xFF),
                (byte)((intValue>>16) & 0xFF),
                (byte)((intValue>>8) & 0xFF),
                (byte)(intValue & 0xFF)
        };
    }

    public static byte intString_to_1byte(String intString)
    {
        return (byte)(Integer.parseInt(intString) & 0xFF);
    }

    public static byte[] intString_to_2bytes(String intString)
    {
        int intValue = Integer.parseInt(intString);
        return   new byte[]{(byte)((intValue>>8) & 0xFF), (byte)(intValue & 0xFF)};
    }

    /**
     * Shifting left then arithmetic-right by 56 isolates one byte, and & 0xFF clears the sign
     * copies. Most significant byte first.
     */
    public static byte[] long_to_byteArray_8bytes(long aLong)
    {
        return new byte[]
                {
                        (byte)((aLong>>56) & 0xFF),
                        (byte)((aLong<<8>>56) & 0xFF),
                        (byte)((aLong<<16>>56) & 0xFF),
                        (byte)((aLong<<24>>56) & 0xFF),
                        (byte)((aLong<<32>>56) & 0xFF),
                        (byte)((aLong<<40>>56) & 0xFF),
                        (byte)((aLong<<48>>56) & 0xFF),
                        (byte)((aLong<<56>>56) & 0xFF)
        };
    }

    /**
     * Big-endian for lengths 1–4. Any other length returns 0. Length 4 can give a negative result.
     */
    public static int byteArray_to_int(byte[] bytes, int startPos, int length)
    {
        int int4Bytes = 0;

        if(length == 4) {
            int4Bytes = ((bytes[startPos] & 0XFF) << 24) | ((bytes[startPos+1] & 0XFF) << 16) | ((bytes[startPos + 2] & 0XFF) << 8) | (bytes[startPos + 3] & 0XFF);
        }
        if(length == 3) {
            int4Bytes = ((bytes[startPos] & 0XFF) << 16) | ((bytes[startPos+1] & 0XFF) << 8) | (bytes[startPos + 2] & 0XFF);

        }
        if(length == 2) {
            int4Bytes =  ((bytes[startPos] & 0XFF) << 8) | (bytes[startPos + 1] & 0XFF) ;
        }
        if(length == 1) {
            int4Bytes = (bytes[startPos] & 0XFF);
        }
        return int4Bytes;
    }

    public static long byteArray_to_long(byte[] bytes, int startPos)
    {
        long longBytes = (((long) bytes[startPos + 0] & 0XFF) << 56) |
                ((((long)bytes[startPos + 1] & 0XFF) << 48)) |
                ((((long)bytes[startPos + 2] & 0XFF) << 40)) |
                ((((long)bytes[startPos + 3] & 0XFF) << 32)) |
                (((long) bytes[startPos + 4] & 0XFF) << 24) |
                (((long) bytes[startPos + 5] & 0XFF) << 16) |
                (((long) bytes[startPos + 6] & 0XFF) << 8) |
                ((long) bytes[startPos + 7] & 0XFF);

        return longBytes;
    }


    /**
     * Signed reading. (byte)0xF0 gives -16 here and 240 from byte_to_int_0_255.
     */
    public static int byte_to_int_neg128_pos127(byte value)
    {
        return Byte.valueOf(value).intValue();
    }

    public static int byte_to_int_0_255(byte value)
    {
        return value & 0xFF;
    }

    /**
     * Returns null instead of throwing for null or non-numeric text.
     */
    public static Integer String_to_int(String intStr)
    {
        Integer integer = null;
        try
        {
            integer = Integer.parseInt(intStr);
        }catch (Exception x){}
        return integer;
    }

    public static int intString_to_int(String intString, int defaultValue)
    {
        try
        {
            return Integer.parseInt(intString);
        }catch (Exception x){}
        return defaultValue;
    }

    public static String int_to_String(int i)
    {
        return i+"";
    }

    public static Byte[] byteArray_to_ByteArray(byte[] buf)
    {
        Byte[] data = new Byte[buf.length];
        int index=0;
        for(byte b: buf)
        {
            data[index++]=b;
        }
       return data;
    }

    /**
     * Reverses calendar_to_byteArray_for_tsensor_exflash, with month in Calendar's zero-based
     * form. Milliseconds keep the current time's value because set() leaves them.
     */
    public static Calendar byteArray_to_calendar_for_tsensor_exflash(byte[] bytes)
    {
        Calendar cal = Calendar.getInstance();
        cal.set(((bytes[4] & 0xFF) << 6) | ((bytes[3] & 0xFF) >> 2),
                (((bytes[3] & 0xFF) & 0x03) << 2) | ((bytes[2] & 0xFF) >> 6),
                ((bytes[2] & 0xFF) & 0x3F) >> 1,
                (((bytes[2] & 0xFF) & 0x01) << 4) | ((bytes[1] & 0xFF) >> 4),
                (((bytes[1] & 0xFF) & 0x0F) << 2) | ((bytes[0] & 0xFF) >> 6),
                (bytes[0] & 0xFF) & 0x3F
        );
        return cal;
    }

    // Packs year (14 bits), month (4), day (5), hour (5), minute (6) and second (6)
    // into 5 bytes, the most significant bits in data[4].
    public static byte[] calendar_to_byteArray_for_tsensor_exflash(Calendar calendar)
    {
        // Month comes from Calendar.MONTH, so January encodes as 0. Worked year: 2024 >> 6 = 31
        // into data[4], and 2024 & 63 = 40, shifted to 160, into data[3].
        byte[] data = new byte[]{0,0,0,0,0};

        int year14bits 	= calendar.get(Calendar.YEAR);
        int month4bits 	= calendar.get(Calendar.MONTH);
        int day5bits 	= calendar.get(Calendar.DAY_OF_MONTH);
        int hour5bits 	= calendar.get(Calendar.HOUR_OF_DAY);
        int minutes6bits= calendar.get(Calendar.MINUTE);
        int second6bits = calendar.get(Calendar.SECOND);

        data[4] |= (year14bits >> 6);

        data[3] |= (year14bits & 63) << 2;

        data[3] |= (month4bits >> 2);
        data[2] |= ((month4bits) & 0x03) << 6;

        data[2] |= (day5bits << 1);
        data[2] |= (hour5bits >> 4) ;

        data[1] |= (hour5bits & 0x0F) << 4;

        data[1] |= (minutes6bits >> 2) ;

        data[0] |= (minutes6bits & 0x03) << 6;
        data[0] |= second6bits;

        return data;
    }

    public static String byteArray_to_charString_1byte1Char(byte[] bytes)
    {
        return byteArray_to_charString_1byte1Char(bytes, Boolean.TRUE);
    }

    public static String byteArray_to_charString_1byte1Char(byte[] bytes, int startPos)
    {
        return byteArray_to_charString_1byte1Char(bytes, startPos, Boolean.TRUE);
    }

    public static String byteList_to_charString_1byte1char(ArrayList<Byte> bytes, int startPos, int length)
    {
        return byteArray_to_charString_1byte1Char(ByteArray_to_byteArray(bytes.toArray(new Byte[0])), startPos, length);
    }

    public static String byteArray_to_charString_1byte1Char(byte[] bytes, Boolean stopOnZero)
    {
        return byteArray_to_charString_1byte1Char(bytes, 0, stopOnZero);
    }

    public static String byteArray_to_charString_1byte1Char(byte[] bytes, int startPos, Boolean stopOnZero)
    {
        return byteArray_to_charString_1byte1Char(bytes, startPos, bytes.length - startPos, stopOnZero);
    }

    public static String byteArray_to_charString_1byte1Char(byte[] bytes, int startPos, int length)
    {
        return byteArray_to_charString_1byte1Char(bytes, startPos, length, Boolean.TRUE);
    }

    // When stopOnZero is set, zero bytes are skipped.
    public static String byteArray_to_charString_1byte1Char(byte[] bytes, int startPos, int length, Boolean stopOnZero)
    {
        StringBuilder sb = new StringBuilder();
        // Stops at the array end even when length reaches past it.
        for (int i = startPos; i < bytes.length; i++)
        {
            if (i - startPos >= length)
                break;

            byte b = bytes[i];
            if(stopOnZero && b == 0)continue;
            // Each byte maps to char 0–255, so 0xE9 gives 'é'.
            sb.append((char)(b & 0xFF));
        }
        return sb.toString();
    }

    public static String byteArray_to_String(byte[] bytes)
    {
        return byteArray_to_String(bytes, 0);
    }

    public static String byteArray_to_String(byte[] bytes, int startPosition)
    {
        return byteArray_to_String(bytes, startPosition, bytes.length - startPosition);
    }

    /**
     * Each byte is written as unpadded-width decimal with at least two digits and no separator, so
     * {5, 200} gives "05200". Returns null for null or empty input.
     */
    public static String byteArray_to_String(byte[] bytes, int startPosition, int length)
    {
        StringBuilder sb = new StringBuilder();
        if(bytes == null || bytes.length <= 0)return null;

        for (int i = startPosition; i < bytes.length; i++)
        {
            if(i - startPosition >= length)break;

            String s = Integer.toString(bytes[i] & 0xFF);
            if (s.length() < 2) { sb.append('0');}
            sb.append(s);
        }
        return sb.toString();
    }

    // Parses hex text such as "xx-xx", "xx, xx" or "xx xx" into bytes.
    public static byte[] bytesString_to_bytes(String bytesString)
    {
        return ByteArray_to_byteArray(bytesString_to_Bytes(bytesString));
    }

    /**
     * Separators are removed first, then digits are read in pairs. An odd trailing digit is
     * dropped, so "0A-ff" gives {0x0A, 0xFF} and "abc" gives {0xAB}.
     */
    public static Byte[] bytesString_to_Bytes(String bytesString)
    {
        ArrayList<Byte> bytes = new ArrayList<Byte>();
        String s = bytesString;
        s = s.replace("-", "");
        s = s.replace(",", "");
        s = s.replace(" ", "");

        for(int i=0;i<s.length() / 2;i++)
        {
            String oneByte = s.substring(i * 2, i * 2 + 2);
            bytes.add( (byte)((Character.digit(oneByte.charAt(0), 16) << 4)
                    + Character.digit(oneByte.charAt(1), 16)));
        }
        return bytes.toArray(new Byte[0]);
    }
}
