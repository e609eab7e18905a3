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
        long fraction = (now % 1000) * 0x100000000L / 1000;
        for (int i = 0; i < 4; i++) {
            data[43 - i] = (byte) (seconds >>> (8 * i));
            data[47 - i] = (byte) (fraction >>> (8 * i));
        }
    }

    /** Parses the first 48 bytes of a reply. */
    public NtpMessage(byte[] array) {
        System.arraycopy(array, 0, data, 0, data.length);
    }

    public byte[] toByteArray() {
        return data.clone();
    }

    /** The reply's transmit time in Unix milliseconds (UTC), or 0 for a kiss-o'-death or empty reply. */
    public long getTimeByZone0() {
        long seconds = readUInt32(40);
        long fraction = readUInt32(44);
        if ((data[1] & 0xff) == 0 || (seconds == 0 && fraction == 0)) {
            return 0;
        }
        if ((seconds & 0x80000000L) == 0) {
            seconds += 0x100000000L; // era 1: times from 2036 on (RFC 4330 section 3)
        }
        return (seconds - SECONDS_1900_TO_1970) * 1000 + fraction * 1000 / 0x100000000L;
    }

    /** getTimeByZone0() shifted by the default time zone's offset at that time, or 0. */
    public long getTimeByCurZone() {
        long utc = getTimeByZone0();
        return utc == 0 ? 0 : utc + TimeZone.getDefault().getOffset(utc);
    }

    private long readUInt32(int pos) {
        long v = 0;
        for (int i = pos; i < pos + 4; i++) {
            v = (v << 8) | (data[i] & 0xff);
        }
        return v;
    }
}
