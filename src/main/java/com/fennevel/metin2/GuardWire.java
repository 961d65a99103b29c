/*
 * Packs short ASCII fields into fixed-size packets: one type byte, then one zero-padded slot per
 * field, with slot sizes set by the packet type.
 */
package com.fennevel.metin2;

import java.nio.charset.StandardCharsets;

final class GuardWire {
    private GuardWire() {}

    static byte[] encode(int type, String... fields) {
        final int[] layout;
        switch (type) {
            case 226:
                layout = new int[] {65, 65};
                break;
            case 227:
                layout = new int[] {65, 2049};
                break;
            case 228:
                layout = new int[] {65, 65, 161};
                break;
            default:
                throw new IllegalArgumentException("Unknown Guard packet");
        }
        if (fields.length != layout.length) throw new IllegalArgumentException("Invalid Guard packet fields");
        // Total lengths are 131 bytes for type 226, 2115 for 227 and 292 for 228.
        int total = 1;
        for (int size : layout) total += size;
        byte[] packet = new byte[total];
        packet[0] = (byte) type;
        int offset = 1;
        for (int i = 0; i < fields.length; i++) {
            // canEncode is checked because getBytes would silently replace unmappable characters
            // with '?'.
            if (fields[i] == null || !StandardCharsets.US_ASCII.newEncoder().canEncode(fields[i]))
                throw new IllegalArgumentException("Non-ASCII Guard packet field");
            byte[] value = fields[i].getBytes(StandardCharsets.US_ASCII);
            // Each field needs 1 to slot - 1 bytes, for example at most 64 bytes in a 65-byte
            // slot.
            if (value.length == 0 || value.length >= layout[i])
                throw new IllegalArgumentException("Guard packet field too long");
            // The array is zeroed, so the byte left free ends each field with a NUL.
            System.arraycopy(value, 0, packet, offset, value.length);
            offset += layout[i];
        }
        return packet;
    }
}
