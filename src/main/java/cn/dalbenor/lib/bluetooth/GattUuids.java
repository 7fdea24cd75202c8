/*
 * Supplies fixed GATT UUIDs: on every call, each method builds a new UUID by applying a
 * one-character substitution to a literal and parsing the result with UUID.fromString, which
 * throws IllegalArgumentException if the text is malformed.
 */
package cn.dalbenor.lib.bluetooth;

import java.util.UUID;

abstract class GattUuids {

        static final UUID commonUuid(){
            UUID r;

            String s = "00002a02-0000-1000-8000-00805fab34fb".replace('a','9');
            r = UUID.fromString(s);

            return r;
        }

    static final UUID txUuid(){
        UUID r;

        String s = "6e400002-b5z3-f393-e0z9-e50e24dccz9e".replace('z','a');
        r = UUID.fromString(s);

        return r;
    }

    static final UUID rxUuid(){
        UUID r;

        String s = "6e400003-b5z3-f393-e0z9-e50e24dccz9e".replace('z','a');
        r = UUID.fromString(s);

        return r;
    }

    static final UUID serviceUuid(){
        UUID r;

        String s = "6e400001-b5z3-f393-e0z9-e50e24dccz9e".replace('z','a');
        r = UUID.fromString(s);

        return r;
    }
}
