/*
 * Keeps a network-derived wall-clock time as a pair: the server time at one SNTP answer and the
 * monotonic elapsedRealtime at that moment. Builder.initialize sends one request, validates the
 * answer, computes the clock offset and stores the pair through set. now() adds the time elapsed
 * since that moment, so changes to the device clock do not affect it. With a context, the pair is
 * persisted and reloaded while the boot count and uptime show no reboot. All shared state is
 * accessed under the class lock, but the network exchange runs outside it.
 */
package app.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Date;

/**
 * The true wall-clock time from an SNTP server (RFC 4330), independent of the device clock.
 * initialize() asks the server once; now() then adds the elapsed time since the answer. With a
 * context, the answer is also stored and reused until the device reboots.
 */
public final class NetworkClock {

    private static final String TAG = "NetworkClock";
    private static final String PREFS_NAME = "NetworkClock";
    private static final String KEY_NTP_TIME = "ntp_time";
    private static final String KEY_UPTIME = "device_uptime";
    private static final String KEY_BOOT_COUNT = "boot_count";

    private static final int NTP_PORT = 123;
    private static final int NTP_PACKET_SIZE = 48;
    private static final int NTP_MODE_CLIENT = 3;
    private static final int NTP_MODE_SERVER = 4;
    private static final int NTP_VERSION = 3;
    private static final int REFERENCE_TIME_OFFSET = 16;
    private static final int ORIGINATE_TIME_OFFSET = 24;
    private static final int RECEIVE_TIME_OFFSET = 32;
    private static final int TRANSMIT_TIME_OFFSET = 40;
    private static final int ROOT_DISPERSION_OFFSET = 8;
    /** Seconds from 1900 (NTP epoch) to 1970 (Unix epoch). */
    private static final long OFFSET_1900_TO_1970 = ((365L * 70L) + 17L) * 24L * 60L * 60L;

    /** Server time (ms since 1970) at the answer, and the elapsedRealtime of that moment. */
    private static long ntpTime;
    /**
     * Monotonic, so the difference taken in now() is unaffected by changes to the device clock. It
     * restarts at boot, which is why a stored value is checked against reboots.
     */
    private static long ntpUptime;
    /**
     * False until set or load succeeds, and false again after reset. now() refuses to answer while
     * it is false.
     */
    private static boolean initialized;

    private NetworkClock() {
    }

    public static Builder builder() {
        return new Builder();
    }

    public static synchronized boolean isInitialized() {
        return initialized;
    }

    /** The server's time now. Throws IllegalStateException before a successful initialize(). */
    public static synchronized Date now() {
        if (!initialized) {
            throw new IllegalStateException("NetworkClock was not initialized");
        }
        // Example: an answer at server time 1,000,000 ms with uptime 50,000 gives 1,003,500 when
        // uptime reaches 53,500.
        return new Date(ntpTime + (SystemClock.elapsedRealtime() - ntpUptime));
    }

    /** Forgets the time, in memory and in the stored copy. */
    public static synchronized void reset(Context context) {
        initialized = false;
        ntpTime = 0L;
        ntpUptime = 0L;
        if (context != null) {
            // clear() also drops the stored boot count, so load finds nothing until the next
            // successful initialize.
            prefs(context).edit().clear().apply();
        }
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private static synchronized void set(long time, long uptime, Context context) {
        ntpTime = time;
        ntpUptime = uptime;
        initialized = true;
        if (context != null) {
            prefs(context).edit().putLong(KEY_NTP_TIME, time).putLong(KEY_UPTIME, uptime)
                    .putInt(KEY_BOOT_COUNT, bootCount(context)).apply();
        }
    }

    private static int bootCount(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            // Before API 24 both the stored and the current value are -1, so only the uptime check
            // in load guards against reboots.
            return -1;
        }
        return Settings.Global.getInt(context.getContentResolver(), Settings.Global.BOOT_COUNT, -1);
    }

    /** Takes the stored answer if it was taken since the last boot (same boot count, uptime has not gone back). */
    private static synchronized void load(Context context) {
        if (initialized || context == null) {
            return;
        }
        SharedPreferences prefs = prefs(context);
        long uptime = prefs.getLong(KEY_UPTIME, -1L);
        long time = prefs.getLong(KEY_NTP_TIME, 0L);
        // A reboot resets elapsedRealtime, so a stored uptime larger than the current one proves
        // the answer came from an earlier boot; for example, a stored 5,000,000 against 20,000
        // now.
        if (uptime >= 0L && time > 0L && uptime <= SystemClock.elapsedRealtime()
                && prefs.getInt(KEY_BOOT_COUNT, -1) == bootCount(context)) {
            ntpTime = time;
            ntpUptime = uptime;
            initialized = true;
        }
    }

    public static final class Builder {
        private Context context;
        private String host = "pool.ntp.org";
        private boolean logging;
        private int timeoutMs = 30000;
        private float maxDispersionMs = 100.0F;

        /** Enables the stored copy and loads it at once when there is one. */
        public Builder withContext(Context context) {
            this.context = context != null ? context.getApplicationContext() : null;
            // Because of this load, isInitialized() can turn true before initialize() is ever
            // called.
            load(this.context);
            return this;
        }

        public Builder withHost(String host) {
            this.host = host;
            return this;
        }

        public Builder withLogging(boolean logging) {
            this.logging = logging;
            return this;
        }

        public Builder withTimeout(int timeoutMs) {
            this.timeoutMs = timeoutMs;
            return this;
        }

        /** Answers whose root dispersion exceeds this (ms) are refused. */
        public Builder withMaxDispersion(float maxDispersionMs) {
            this.maxDispersionMs = maxDispersionMs;
            return this;
        }

        /** Asks the server (network I/O: not on the main thread). */
        public void initialize() throws IOException {
            DatagramSocket socket = null;
            try {
                InetAddress address = InetAddress.getByName(host);
                socket = new DatagramSocket();
                socket.setSoTimeout(timeoutMs);
                byte[] buffer = new byte[NTP_PACKET_SIZE];
                // Leap 0, version 3 in bits 3-5 and mode 3 (client) give the first byte 0x1B.
                buffer[0] = (byte) ((NTP_VERSION << 3) | NTP_MODE_CLIENT);

                long requestTime = System.currentTimeMillis();
                // This monotonic reading brackets the exchange; the device wall clock serves only
                // as the base.
                long requestTicks = SystemClock.elapsedRealtime();
                // The server copies this field into the answer's originate timestamp, which the
                // offset formula uses.
                writeTimeStamp(buffer, TRANSMIT_TIME_OFFSET, requestTime);
                socket.send(new DatagramPacket(buffer, buffer.length, address, NTP_PORT));

                // The answer is received into the same buffer and overwrites the request.
                DatagramPacket response = new DatagramPacket(buffer, buffer.length);
                socket.receive(response);
                long responseTicks = SystemClock.elapsedRealtime();
                // Device wall time at the answer, derived from elapsed ticks so that a clock
                // change during the exchange cannot distort it.
                long responseTime = requestTime + (responseTicks - requestTicks);

                int mode = buffer[0] & 0x7;
                int leap = (buffer[0] >> 6) & 0x3;
                int stratum = buffer[1] & 0xff;
                long referenceTime = readTimeStamp(buffer, REFERENCE_TIME_OFFSET);
                // Refuses an answer that is not from a server, has leap indicator 3
                // (unsynchronised clock), has stratum 0 or above 15, or lacks a reference time.
                if (mode != NTP_MODE_SERVER || leap == 3 || stratum == 0 || stratum > 15 || referenceTime == 0) {
                    throw new IOException("unusable SNTP answer (mode " + mode + ", stratum " + stratum + ")");
                }
                // Root dispersion is 16.16 fixed-point seconds, so dividing by 65.536 gives ms;
                // for example 0x00010000 (65536) is 1000 ms.
                double dispersionMs = read32(buffer, ROOT_DISPERSION_OFFSET) / 65.536;
                if (dispersionMs > maxDispersionMs) {
                    throw new IOException("root dispersion " + dispersionMs + " ms over " + maxDispersionMs);
                }

                long originateTime = readTimeStamp(buffer, ORIGINATE_TIME_OFFSET);
                long receiveTime = readTimeStamp(buffer, RECEIVE_TIME_OFFSET);
                long transmitTime = readTimeStamp(buffer, TRANSMIT_TIME_OFFSET);
                // SNTP offset ((T2-T1)+(T3-T4))/2; for example T1=1000, T2=1600, T3=1610, T4=1200
                // gives (600+410)/2 = 505 ms.
                long clockOffset = ((receiveTime - originateTime) + (transmitTime - responseTime)) / 2;
                if (logging) {
                    // Elapsed exchange time minus the server's own processing time.
                    long roundTrip = (responseTicks - requestTicks) - (transmitTime - receiveTime);
                    Log.d(TAG, host + ": offset " + clockOffset + " ms, round trip " + roundTrip + " ms");
                }
                set(responseTime + clockOffset, responseTicks, context);
            } finally {
                // Closed in finally, so a timeout or refused answer still releases the socket. The
                // IOException reaches the caller and leaves the previous state untouched, because
                // set is never reached.
                if (socket != null) {
                    socket.close();
                }
            }
        }
    }

    private static long read32(byte[] buffer, int offset) {
        // Big-endian unsigned 32 bits. The first byte is widened to long before shifting so that a
        // set high bit cannot make the result negative.
        return ((long) (buffer[offset] & 0xff) << 24) | ((buffer[offset + 1] & 0xff) << 16)
                | ((buffer[offset + 2] & 0xff) << 8) | (buffer[offset + 3] & 0xff);
    }

    /** NTP 64-bit timestamp (seconds and fraction since 1900) to ms since 1970. */
    private static long readTimeStamp(byte[] buffer, int offset) {
        long seconds = read32(buffer, offset);
        long fraction = read32(buffer, offset + 4);
        // An all-zero timestamp means unset and stays 0 instead of becoming a negative pre-1970
        // time, and the reference-time check relies on this.
        if (seconds == 0 && fraction == 0) {
            return 0;
        }
        // The fraction counts units of 2^-32 s, so 0x80000000 gives 2,147,483,648 * 1000 / 2^32 =
        // 500 ms.
        return ((seconds - OFFSET_1900_TO_1970) * 1000) + ((fraction * 1000L) / 0x100000000L);
    }

    private static void writeTimeStamp(byte[] buffer, int offset, long time) {
        long seconds = time / 1000L;
        long milliseconds = time - seconds * 1000L;
        seconds += OFFSET_1900_TO_1970;
        buffer[offset++] = (byte) (seconds >> 24);
        buffer[offset++] = (byte) (seconds >> 16);
        buffer[offset++] = (byte) (seconds >> 8);
        buffer[offset++] = (byte) (seconds);
        // Converts milliseconds to units of 2^-32 s; for example 250 ms becomes 0x40000000. Only
        // the top three bytes of the result are written.
        long fraction = milliseconds * 0x100000000L / 1000L;
        buffer[offset++] = (byte) (fraction >> 24);
        buffer[offset++] = (byte) (fraction >> 16);
        buffer[offset++] = (byte) (fraction >> 8);
        // Low byte random, as RFC 4330 suggests, so the request cannot be predicted.
        buffer[offset] = (byte) (Math.random() * 255.0);
    }
}
