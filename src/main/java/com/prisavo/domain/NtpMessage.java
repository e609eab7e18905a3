/*
 * Builds and reads SNTP packets as a fixed 48-byte buffer. The request constructor fills only the
 * header byte and the transmit timestamp. The reply constructor copies raw bytes so the getters
 * can decode the server's transmit time. Timestamps are big-endian, with the seconds in bytes
 * 40–43 and the fraction in bytes 44–47.
 */
package com.prisavo.domain;

import java.util.TimeZone;

/**
 * The 48-byte SNTP message (RFC 4330). new NtpMessage() builds a client request (version 3, mode 3,
 * transmit time = now); new NtpMessage(reply) parses a server reply. Timestamps are seconds since
 * 1900-01-01 UTC (32 bits) plus a 32-bit fraction.
 */
public class NtpMessage {
    private static final long SECONDS_1900_TO_1970 = 2208988800L;
    private final byte[] data = new byte[48];

    public NtpMessage() {
        data[0] = 0x1B; // LI 0, VN 3, Mode 3 (client)
        long now = System.currentTimeMillis();
        long seconds = now / 1000 + SECONDS_1900_TO_1970;
        // Milliseconds become a 32-bit binary fraction: 500 ms gives 500 * 2^32 / 1000 =
        // 0x80000000.
        long fraction = (now % 1000) * 0x100000000L / 1000;
        for (int i = 0; i < 4; i++) {
            // Writes big-endian, lowest byte last; the byte casts keep only the low 32 bits of the
            // seconds.
            data[43 - i] = (byte) (seconds >>> (8 * i));
            data[47 - i] = (byte) (fraction >>> (8 * i));
        }
    }

    /** Parses the first 48 bytes of a reply. */
    public NtpMessage(byte[] array) {
        // An array shorter than 48 bytes makes arraycopy throw.
        System.arraycopy(array, 0, data, 0, data.length);
    }

    public byte[] toByteArray() {
        // Returns a copy, so callers cannot change the message.
        return data.clone();
    }

    /** The reply's transmit time in Unix milliseconds (UTC). */
    public long getTimeByZone0() {
        // The fraction turns back into ms: 0x80000000 * 1000 / 2^32 = 500. Both reads are
        // unsigned, and the product stays below 2^42, so it fits in a long.
        return (readUInt32(40) - SECONDS_1900_TO_1970) * 1000 + readUInt32(44) * 1000 / 0x100000000L;
    }

    /** getTimeByZone0() shifted by the default time zone's offset at that time. */
    public long getTimeByCurZone() {
        long utc = getTimeByZone0();
        // The offset includes daylight saving at that instant, e.g. +28,800,000 ms for UTC+8.
        return utc + TimeZone.getDefault().getOffset(utc);
    }

    private long readUInt32(int pos) {
        long v = 0;
        for (int i = pos; i < pos + 4; i++) {
            // Masking with 0xff stops sign extension of bytes above 0x7F.
            v = (v << 8) | (data[i] & 0xff);
        }
        return v;
    }
}
