/*
 * Pins ConvertEx's hex, integer, string and calendar conversions to concrete values, including the
 * cases that return null, zero or a default.
 */
package cn.dalbenor.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

/** The conversions the rest of the library relies on. */
public class ConvertExTest {
    @Test
    public void hexStringsBothWays() {
        byte[] bytes = {0x0A, (byte) 0xFF, 0x00};
        assertEquals("0aff00", ConvertEx.bytes_to_hexString(bytes, false, null));
        assertEquals("0x0a-0xff-0x00", ConvertEx.bytes_to_hexString(bytes, true, "-"));
        // Start 1 and length 1 pick only the second byte, -1, which prints as ff.
        assertEquals("ff", ConvertEx.ByteList_to_hexString(new ArrayList<>(Arrays.asList((byte) 1, (byte) -1)), 1, 1, false, null));
        assertNull(ConvertEx.bytes_to_hexString(new byte[0], false, null));
        // Separators and letter case are ignored; in the next line the odd trailing digit c is
        // dropped, leaving only 0xAB.
        assertArrayEquals(bytes, ConvertEx.bytesString_to_bytes("0A-ff, 00"));
        assertArrayEquals(new byte[]{(byte) 0xAB}, ConvertEx.bytesString_to_bytes("abc"));
    }

    @Test
    public void intsToBytesAndBack() {
        // Only the low 16 bits are kept, high byte first: 0x51234 gives 0x12, 0x34.
        assertArrayEquals(new byte[]{0x12, 0x34}, ConvertEx.int_to_2bytes(0x51234));
        byte[] four = ConvertEx.int_to_4bytes(-2);
        assertEquals(-2, ConvertEx.byteArray_to_int(four, 0, 4));
        // -2 packs as FF FF FF FE; its last two bytes read back unsigned as 0xFFFE, which is
        // 65534, and a length running past the array's end gives 0.
        assertEquals(0xFFFE, ConvertEx.byteArray_to_int(four, 2, 2));
        assertEquals(0, ConvertEx.byteArray_to_int(four, 0, 5));
        assertEquals(-1234567890123L, ConvertEx.byteArray_to_long(ConvertEx.long_to_byteArray_8bytes(-1234567890123L), 0));
        assertEquals(240, ConvertEx.byte_to_int_0_255((byte) 0xF0));
        assertEquals(-16, ConvertEx.byte_to_int_neg128_pos127((byte) 0xF0));
        // An unparsable string falls back to the given default, or to null in String_to_int.
        assertEquals(7, ConvertEx.intString_to_int("x", 7));
        assertNull(ConvertEx.String_to_int("x"));
        assertEquals("a, b", ConvertEx.StringListToString(Arrays.asList("a", "b"), ", "));
    }

    @Test
    public void tSensorCalendarPackingRoundTrips() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(2024, Calendar.DECEMBER, 31, 23, 59, 58);
        byte[] packed = ConvertEx.calendar_to_byteArray_for_tsensor_exflash(calendar);
        // Byte 4 holds the day of month, 31 here.
        assertEquals(31, packed[4]);
        Calendar back = ConvertEx.byteArray_to_calendar_for_tsensor_exflash(packed);
        for (int field : new int[]{Calendar.YEAR, Calendar.MONTH, Calendar.DAY_OF_MONTH, Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND}) {
            assertEquals(calendar.get(field), back.get(field));
        }
    }
}
