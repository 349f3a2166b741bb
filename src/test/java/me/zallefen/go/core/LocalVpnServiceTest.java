/*
 * Drives LocalVpnService under Robolectric with a temp file as the tunnel device, feeding it
 * hand-built IPv4 packets and reading back what the service writes after them. ShadowBuilder hands
 * establish() whatever device useFileDevice last set and records the packages passed to
 * addAllowedApplication. startTunnel starts the service and waits for the connecting flag.
 * exchange appends one packet and waits for the file to grow, and stopTunnel clears the flag.
 * Static state in ShadowBuilder and LocalVpnService carries over between tests, so tests clear
 * listeners first and tearDown stops the tunnel. The helpers are public static so other test
 * classes reuse them.
 */
package me.zallefen.go.core;

import static me.zallefen.go.util.ByteWriter.readInt;
import static me.zallefen.go.util.ByteWriter.readShort;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.VpnService;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import me.zallefen.go.a.ProxyEngine;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = LocalVpnServiceTest.ShadowBuilder.class)
public class LocalVpnServiceTest {
    /**
     * IPv4 addresses as big-endian ints, written straight into the source and destination fields
     * of built packets: LOCAL is the device side, DNS is where queries are sent, REMOTE is a
     * destination behind the proxy.
     */
    public static final int LOCAL = 0x0A080002, DNS = 0x0A080001, REMOTE = 0xCB007105; // 203.0.113.5

    /**
     * The network device is the host's part: establish() gives the one a test sets.
     */
    @Implements(VpnService.Builder.class)
    public static class ShadowBuilder {
        /**
         * Static because Robolectric makes a fresh shadow per Builder, so only a static field lets
         * the shadow see what a test set; it stays set across tests until replaced.
         */
        public static ParcelFileDescriptor device;
        /**
         * Collects every package added during the whole run; a test that checks it must clear it
         * first.
         */
        public static final List<String> allowed = new ArrayList<>();
        @RealObject
        VpnService.Builder real;

        @Implementation
        protected VpnService.Builder addAllowedApplication(String packageName) {
            allowed.add(packageName);
            // Returning the real builder keeps chained builder calls working.
            return real;
        }

        @Implementation
        protected ParcelFileDescriptor establish() {
            // Whatever useFileDevice stored last, or null if no test has set one.
            return device;
        }
    }

    /**
     * Toasts and disconnects reported to the registered listener, in arrival order.
     */
    final List<String> events = new ArrayList<>();
    final LocalVpnService.VpnStateListener listener = new LocalVpnService.VpnStateListener() {
        public void onMessage(String message) { }
        public void onStatusChanged(String message) { }
        public void showToast(String text) { events.add(text); }
        public void onDisconnect() { events.add("disconnected"); }
        public void onProgressChanged(int progress) { }
        public void onTrafficChanged(int down, int up) { }
    };
    /**
     * Set only by tests that call startWithServer; tearDown closes it when present.
     */
    ServerSocket server;

    @After
    public void tearDown() throws Exception {
        // Stopping a running tunnel here keeps it from leaking into the next test.
        stopTunnel();
        LocalVpnService.unregister(listener);
        if (server != null) {
            server.close();
        }
    }

    /**
     * Polls up to 500 times, 10 ms apart (about 5 seconds), draining the main looper each round so
     * posted callbacks can change the condition; the last idle and assert fail the test if it
     * never held.
     */
    public static void await(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 500 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(done.call());
    }

    /**
     * Makes a file the device: the service reads a packet and writes the reply after it, as with
     * the interface.
     */
    public static File useFileDevice() throws Exception {
        File tun = File.createTempFile("tun", null);
        tun.deleteOnExit();
        // The descriptor is static, so every establish() in this JVM gets this same file until
        // useFileDevice runs again.
        ShadowBuilder.device = new ParcelFileDescriptor(
                ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE)) {
            @Override
            public void close() {
                // Robolectric's close needs java.io opened to it on Java 17
            }
        };
        return tun;
    }

    public static File startTunnel(String ssUrl) throws Exception {
        File tun = useFileDevice();
        // Activities of earlier tests may still listen; their animations would keep idle() busy.
        LocalVpnService.listeners.clear();
        // The URL is handed over before the service is created and started.
        LocalVpnService.connect(ssUrl, 1, 0);
        Robolectric.buildService(LocalVpnService.class).create().startCommand(0, 1);
        // Returns only once the service reports connecting, so callers write packets to a running
        // tunnel.
        await(() -> LocalVpnService.connecting);
        return tun;
    }

    public static void stopTunnel() throws Exception {
        // Clearing the connecting flag is how the service is told to stop; await then fails if it
        // is still running after about 5 seconds.
        LocalVpnService.setConnecting(false);
        await(() -> !LocalVpnService.isRunning());
    }

    /**
     * Gives the tunnel one packet and returns what it wrote back.
     */
    public static byte[] exchange(File tun, byte[] packet) throws Exception {
        // at is the file length after the packet is appended, so anything beyond it is the
        // service's reply; e.g. a 40-byte SYN into an empty file gives at = 40 and the reply is
        // read from offset 40.
        long at = tun.length() + packet.length;
        try (FileOutputStream out = new FileOutputStream(tun, true)) {
            out.write(packet);
        }
        // Returns as soon as the service has written at least one byte past the packet.
        await(() -> tun.length() > at);
        byte[] reply = new byte[(int) (tun.length() - at)];
        try (RandomAccessFile in = new RandomAccessFile(tun, "r")) {
            in.seek(at);
            in.readFully(reply);
        }
        return reply;
    }

    /**
     * IPv4 with a TCP SYN (proto 6) or UDP (17) header, checksums left 0.
     */
    public static byte[] packet(int proto, int src, int sport, int dst, int dport, byte[] payload) {
        // IP header 20 bytes plus a TCP header of 20 or a UDP header of 8, plus payload; a DNS
        // query for example.com gives 20 + 8 + 29 = 57.
        int len = 20 + (proto == 6 ? 20 : 8) + payload.length;
        // 0x45 is IPv4 with a five-word header; then TOS 0, total length, zero id and fragment
        // fields, TTL 64, protocol, a zero checksum and the two addresses.
        ByteBuffer b = ByteBuffer.allocate(len).put((byte) 0x45).put((byte) 0).putShort((short) len)
                .putInt(0).put((byte) 64).put((byte) proto).putShort((short) 0).putInt(src).putInt(dst)
                .putShort((short) sport).putShort((short) dport);
        if (proto == 6) {
            // Sequence 1, ack 0, 0x5002 sets a five-word data offset and the SYN flag, window
            // 65535, then zero checksum and urgent pointer.
            b.putInt(1).putInt(0).putShort((short) 0x5002).putShort((short) 65535).putInt(0);
        } else {
            // UDP length counts its own 8-byte header plus the payload.
            b.putShort((short) (8 + payload.length)).putShort((short) 0);
        }
        return b.put(payload).array();
    }

    public static byte[] dnsQuery(String name) {
        // Size is the 12-byte DNS header, name.length() + 2 for the label-encoded name (each dot
        // becomes a length byte, plus a leading length byte and a closing zero), and 4 for type
        // and class; example.com gives 12 + 13 + 4 = 29. Header: id 0x1234, flags 0x0100
        // (recursion desired), one question.
        ByteBuffer b = ByteBuffer.allocate(name.length() + 18).putShort((short) 0x1234)
                .putShort((short) 0x0100).putShort((short) 1).putShort((short) 0).putInt(0);
        for (String label : name.split("\\.")) {
            // Length byte then label bytes; one byte per character only holds for ASCII names.
            b.put((byte) label.length()).put(label.getBytes());
        }
        // Closing zero label, then type 1 and class 1 (an A query in class IN).
        b.put((byte) 0).putShort((short) 1).putShort((short) 1);
        return packet(17, LOCAL, 5353, DNS, 53, b.array());
    }

    /**
     * One's-complement sum of big-endian 16-bit words in [from, to) added to s; an odd last byte
     * is padded with zero, and carries are folded back until the sum fits in 16 bits.
     */
    static int sum(byte[] p, int from, int to, long s) {
        for (int i = from; i < to; i += 2) {
            s += (p[i] & 0xFF) << 8 | (i + 1 < to ? p[i + 1] & 0xFF : 0);
        }
        while (s >> 16 != 0) {
            s = (s & 0xFFFF) + (s >> 16);
        }
        return (int) s;
    }

    static void assertChecksums(byte[] p) {
        // A header with a correct checksum sums to 0xFFFF over all 20 bytes.
        assertEquals(0xFFFF, sum(p, 0, 20, 0));
        // The transport checksum covers a pseudo-header as well: the addresses at 12..20, protocol
        // byte p[9] and segment length p.length - 20, seeded into the sum over the segment.
        assertEquals(0xFFFF, sum(p, 20, p.length, sum(p, 12, 20, p[9] + p.length - 20)));
    }

    String startWithServer() throws Exception {
        // Port 0 takes a free loopback port, backlog 5; the returned URL points the tunnel at it.
        server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        return "ss://aes-256-ctr:pw@127.0.0.1:" + server.getLocalPort();
    }

    @Test
    public void tcpGoesToTheProxyAndItsRepliesComeFromTheDestination() throws Exception {
        File tun = startTunnel(startWithServer());
        // Read once the tunnel is up; the proxy port is what the SYN gets readdressed to.
        int proxy = ProxyEngine.getInstance().getPort();
        // A SYN from LOCAL:40000 to REMOTE:80 comes back from REMOTE:40000 to LOCAL:proxy, with
        // valid checksums.
        byte[] out = exchange(tun, packet(6, LOCAL, 40000, REMOTE, 80, new byte[0]));
        assertChecksums(out);
        assertEquals(REMOTE, readInt(out, 12));
        assertEquals(LOCAL, readInt(out, 16));
        assertEquals(40000, readShort(out, 20));
        assertEquals(proxy, readShort(out, 22));

        // A packet from LOCAL:proxy to REMOTE:40000 comes back as REMOTE:80 to LOCAL:40000,
        // payload intact at offset 40 after the 40 header bytes.
        byte[] back = exchange(tun, packet(6, LOCAL, proxy, REMOTE, 40000, "hi".getBytes()));
        assertChecksums(back);
        assertEquals(REMOTE, readInt(back, 12));
        assertEquals(80, readShort(back, 20));
        assertEquals(LOCAL, readInt(back, 16));
        assertEquals(40000, readShort(back, 22));
        assertEquals("hi", new String(back, 40, 2));
    }

    @Test
    public void dnsGetsOneFakeAddressPerName() throws Exception {
        File tun = startTunnel(startWithServer());
        // Each reply ends with the 4-byte answer address, read from its last 4 bytes.
        byte[] a = exchange(tun, dnsQuery("example.com"));
        byte[] b = exchange(tun, dnsQuery("example.org"));
        byte[] c = exchange(tun, dnsQuery("Example.com"));
        assertChecksums(a);
        assertEquals(DNS, readInt(a, 12));
        assertEquals(5353, readShort(a, 22));
        // Offset 28 is the DNS id right after the 20-byte IP and 8-byte UDP headers; offset 34 is
        // the answer count.
        assertEquals(0x1234, readShort(a, 28));
        assertEquals(1, readShort(a, 34));
        int ip = readInt(a, a.length - 4);
        // The upper two bytes of every fake address must be 0x0A6F.
        assertEquals(0x0A6F, ip >>> 16);
        // Example.com and example.com map to one address, so names match regardless of case; a
        // different name gets another.
        assertEquals(ip, readInt(c, c.length - 4));
        assertNotEquals(ip, readInt(b, b.length - 4));
    }

    @Test
    public void badServerUrlEndsInDisconnectWithAMessage() throws Exception {
        // Clears listeners from earlier tests so events holds only this service's reports.
        LocalVpnService.listeners.clear();
        LocalVpnService.register(listener);
        // The URL has no password and no port; the service must toast the error, report a
        // disconnect and not be running.
        LocalVpnService.connect("ss://aes-256-ctr@127.0.0.1", 1, 0);
        Robolectric.buildService(LocalVpnService.class).create().startCommand(0, 1);
        await(() -> events.contains("disconnected"));
        assertTrue(events.toString(), events.contains("Bad or unsupported server URL"));
        assertFalse(LocalVpnService.isRunning());
    }
}
