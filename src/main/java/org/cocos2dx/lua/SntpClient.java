/*
 * Sends one SNTP client request over UDP to port 123 of a host and turns the reply into the
 * current time in Unix milliseconds. requestTime does the whole exchange on the calling thread and
 * blocks up to the timeout waiting for the reply. On success it stores the corrected time in
 * ntpTime, together with the elapsedRealtime reading taken when the reply arrived, so callers add
 * the time elapsed since that reading to get the time later. readRaw, readTimeStamp and
 * writeTimeStamp convert between Java milliseconds and the 64-bit big-endian timestamps at the
 * packet's fixed offsets.
 */
package org.cocos2dx.lua;

import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * Asks an NTP server for the time with one SNTP request over UDP. After a successful request,
 * getNtpTime() is the server's time, corrected by half the round trip, at the moment
 * getNtpTimeReference() (SystemClock.elapsedRealtime()) was read.
 */
public class SntpClient {
    private static final int NTP_PORT = 123;
    private static final int NTP_PACKET_SIZE = 48;
    private static final int NTP_VERSION = 3;
    private static final int NTP_MODE_CLIENT = 3;
    private static final int NTP_MODE_SERVER = 4;
    private static final int NTP_MODE_BROADCAST = 5;

    private static final int ORIGINATE_TIME_OFFSET = 24;
    private static final int RECEIVE_TIME_OFFSET = 32;
    private static final int TRANSMIT_TIME_OFFSET = 40;

    // Seconds from the NTP epoch (1900) to the Unix epoch (1970).
    private static final long SECONDS_1900_TO_1970 = 2208988800L;

    /**
     * Both stay 0 until a request succeeds, and a failed request leaves the previous pair
     * unchanged.
     */
    private long ntpTime;
    private long ntpTimeReference;

    /** Returns false on a timeout, an unknown host or a reply that is not a server's answer. */
    public boolean requestTime(String host, int timeout) {
        DatagramSocket socket = null;
        try {
            InetAddress address = InetAddress.getByName(host);
            socket = new DatagramSocket();
            socket.setSoTimeout(timeout);

            byte[] buffer = new byte[NTP_PACKET_SIZE];
            // The first byte packs version 3 into bits 3 to 5 and client mode 3 into bits 0 to 2,
            // giving 27; every other byte stays zero.
            buffer[0] = NTP_VERSION << 3 | NTP_MODE_CLIENT;

            long requestTime = System.currentTimeMillis();
            // The wall clock is read only once. Later instants are derived from the monotonic
            // elapsedRealtime, so a wall-clock change during the exchange does not skew the
            // result.
            long requestTicks = SystemClock.elapsedRealtime();
            writeTimeStamp(buffer, TRANSMIT_TIME_OFFSET, requestTime);
            socket.send(new DatagramPacket(buffer, buffer.length, address, NTP_PORT));

            // The reply is received into the same buffer, so the transmit timestamp that was sent
            // is copied first, to compare it with the reply's originate field.
            byte[] sent = buffer.clone();
            DatagramPacket response = new DatagramPacket(buffer, buffer.length);
            socket.receive(response);
            long responseTicks = SystemClock.elapsedRealtime();
            long responseTime = requestTime + (responseTicks - requestTicks);

            int mode = buffer[0] & 0x7;
            int stratum = buffer[1] & 0xff;
            long transmitTime = readTimeStamp(buffer, TRANSMIT_TIME_OFFSET);
            // Rejects a reply that is too short, is not in server or broadcast mode, has a stratum
            // outside 1 to 15, or has a zero transmit timestamp. It is also rejected when its
            // originate timestamp does not echo the timestamp sent, which ties the reply to this
            // request.
            if (response.getLength() < NTP_PACKET_SIZE
                    || (mode != NTP_MODE_SERVER && mode != NTP_MODE_BROADCAST)
                    || stratum < 1 || stratum > 15 || readRaw(buffer, TRANSMIT_TIME_OFFSET) == 0
                    || readRaw(buffer, ORIGINATE_TIME_OFFSET) != readRaw(sent, TRANSMIT_TIME_OFFSET)) {
                Log.d("SntpClient", "bad reply from " + host);
                return false;
            }

            long receiveTime = readTimeStamp(buffer, RECEIVE_TIME_OFFSET);
            // Averages the two one-way differences to get the server clock's offset from the local
            // clock. Example: request at 1000, server receives at 1600 and transmits at 1610,
            // reply 200 ms later, so responseTime is 1200. The offset is (600 + 410) / 2 = 505, so
            // ntpTime is 1705: the transmit time plus half of the 190 ms spent on the network.
            long clockOffset = ((receiveTime - requestTime) + (transmitTime - responseTime)) / 2;

            ntpTime = responseTime + clockOffset;
            ntpTimeReference = responseTicks;
            return true;
        } catch (IOException e) {
            Log.d("SntpClient", "request to " + host + " failed: " + e);
            return false;
        } finally {
            if (socket != null) {
                socket.close();
            }
        }
    }

    public long getNtpTime() {
        return ntpTime;
    }

    public long getNtpTimeReference() {
        return ntpTimeReference;
    }

    private static long readRaw(byte[] buffer, int offset) {
        long value = 0;
        for (int i = 0; i < 8; i++) {
            value = value << 8 | (buffer[offset + i] & 0xff);
        }
        return value;
    }

    /** Reads an NTP timestamp (seconds since 1900 and a 32-bit fraction) as Unix milliseconds. */
    private static long readTimeStamp(byte[] buffer, int offset) {
        long raw = readRaw(buffer, offset);
        long seconds = raw >>> 32;
        long fraction = raw & 0xffffffffL;
        // fraction * 1000 stays below 2^42, so it cannot overflow, and the division truncates. For
        // example, a fraction of 0x80000000 gives 500 ms.
        return (seconds - SECONDS_1900_TO_1970) * 1000 + fraction * 1000 / 0x100000000L;
    }

    private static void writeTimeStamp(byte[] buffer, int offset, long time) {
        long seconds = time / 1000 + SECONDS_1900_TO_1970;
        // Scales the milliseconds to units of 1/2^32 second: 500 ms becomes 0x80000000, which
        // readTimeStamp turns back into 500.
        long fraction = (time % 1000) * 0x100000000L / 1000;
        long raw = seconds << 32 | fraction;
        // Writes the 8 bytes big-endian, with the lowest byte at the last index.
        for (int i = 7; i >= 0; i--) {
            buffer[offset + i] = (byte) raw;
            raw >>>= 8;
        }
    }
}
