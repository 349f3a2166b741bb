package me.zallefen.go.core;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.zallefen.global.R;
import me.zallefen.go.a.ProxyEngine;
import me.zallefen.go.packet.ByteWindow;
import me.zallefen.go.packet.TableRecord;

import static me.zallefen.go.util.ByteWriter.putInt;
import static me.zallefen.go.util.ByteWriter.putShort;
import static me.zallefen.go.util.ByteWriter.readInt;
import static me.zallefen.go.util.ByteWriter.readShort;

/**
 * The tunnel. TCP from the apps is redirected to ProxyEngine's port (NAT by source port), DNS
 * queries get fake addresses that stand for names, anything else is dropped.
 */
public class LocalVpnService extends VpnService {
    public interface VpnStateListener {
        void onMessage(String message);

        void onStatusChanged(String message);

        void showToast(String text);

        void onDisconnect();

        void onProgressChanged(int progress);

        void onTrafficChanged(int downBytesPerSec, int upBytesPerSec);
    }

    private interface Event {
        void send(VpnStateListener listener);
    }

    private static final int LOCAL_IP = 0x0A080002;   // 10.8.0.2, the interface's address
    private static final int DNS_IP = 0x0A080001;     // 10.8.0.1, answered by the tunnel itself
    private static final int FAKE_NET = 0x0A6F0000;   // 10.111.0.0/16, fake addresses for names

    public static LocalVpnService instance;
    /**
     * Set true once the interface is up; the forward loop runs while it stays true, and onDestroy
     * or setConnecting(false) ends it.
     */
    public static volatile boolean connecting;
    public static boolean prepareRequested;
    /**
     * method, password, host, port of the server given to connect; null when the URL is bad.
     */
    public static volatile String[] server;
    /**
     * Keeps a repeated onStartCommand from starting a second worker; cleared when the worker ends.
     */
    private static volatile boolean running;
    static final List<VpnStateListener> listeners = new CopyOnWriteArrayList<>();
    // source port -> original destination {address, port}
    private static final Map<Integer, int[]> sessions = new ConcurrentHashMap<>();
    /**
     * Name to fake address and back; the shown code never removes entries, so an address keeps its
     * name while the process lives.
     */
    private static final Map<String, Integer> fakeIps = new ConcurrentHashMap<>();
    private static final Map<Integer, String> fakeNames = new ConcurrentHashMap<>();

    /**
     * Totals added by ProxyEngine's pumps under this object's lock; reportTraffic turns them into
     * deltas.
     */
    public long uploadBytes, downloadBytes;
    private long lastUp, lastDown;

    public static void register(VpnStateListener listener) {
        listeners.add(listener);
    }

    public static void unregister(VpnStateListener listener) {
        listeners.remove(listener);
    }

    public static boolean isRunning() {
        return running;
    }

    /**
     * false ends the tunnel; the worker then reports onDisconnect.
     */
    public static void setConnecting(boolean value) {
        connecting = value;
    }

    /**
     * Records the server for the next start: ss://method:password@host:port, method aes-N-ctr.
     */
    public static void connect(String ssUrl, int serverId, int capacity) {
        Matcher m = Pattern.compile("ss://(aes-(?:128|192|256)-ctr):(.*)@([^@:/]+):(\\d+)/?")
                .matcher(ssUrl == null ? "" : ssUrl);
        server = m.matches() ? new String[]{m.group(1), m.group(2), m.group(3), m.group(4)} : null;
    }

    /**
     * The original destination of the connection the tunnel redirected from source port port: a
     * name (unresolved) when the address was a fake one, or null when unknown.
     */
    public static InetSocketAddress getDestination(int port) {
        int[] s = sessions.get(port);
        if (s == null) {
            return null;
        }
        // A fake address stands for the name the app asked for; ProxyEngine then sends that name
        // to the server to resolve.
        String name = fakeNames.get(s[0]);
        if (name != null) {
            return InetSocketAddress.createUnresolved(name, s[1]);
        }
        try {
            return new InetSocketAddress(address(s[0]), s[1]);
        } catch (UnknownHostException e) {
            return null;
        }
    }

    private static InetAddress address(int ip) throws UnknownHostException {
        return InetAddress.getByAddress(ByteBuffer.allocate(4).putInt(ip).array());
    }

    private static void post(final Event event) {
        // All events go to the main looper, so listeners get them on the main thread in posting
        // order.
        new Handler(Looper.getMainLooper()).post(() -> {
            for (VpnStateListener l : listeners) {
                event.send(l);
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (!running) {
            running = true;
            new Thread(this::runTunnel, "tunnel").start();
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        connecting = false;
        super.onDestroy();
    }

    private void runTunnel() {
        ParcelFileDescriptor device = null;
        String error = null;
        try {
            String[] s = server;
            if (s == null) {
                throw new IOException("Bad or unsupported server URL");
            }
            post(l -> l.onProgressChanged(10));
            InetSocketAddress address = new InetSocketAddress(s[2], Integer.parseInt(s[3]));
            // The probe runs before the interface exists, so it is not routed into the tunnel.
            try (Socket probe = new Socket()) {
                probe.connect(address, 10000);
            } catch (IOException e) {
                throw new IOException("Server unreachable: " + s[2]);
            }
            // Resolved now: once the tunnel is up, names get fake addresses.
            server = new String[]{s[0], s[1], address.getAddress().getHostAddress(), s[3]};
            post(l -> l.onProgressChanged(40));
            device = establish();
            if (device == null) {
                throw new IOException("Could not establish the VPN interface");
            }
            post(l -> l.onProgressChanged(70));
            ProxyEngine engine = ProxyEngine.getInstance();
            // Restarts when stopped or in a mode other than the current ad-proxy setting; restart
            // keeps the old port, or takes a free one when stopped.
            if (!engine.isRunning(ProxyEngine.getMode())) {
                engine.restart(ProxyEngine.getMode());
            }
            // Set only once the proxy is ready, because forward loops while this stays true.
            connecting = true;
            post(l -> l.onStatusChanged("connected"));
            post(l -> l.onProgressChanged(100));
            // Both streams wrap the same descriptor, which finally closes through device.
            forward(new FileInputStream(device.getFileDescriptor()),
                    new FileOutputStream(device.getFileDescriptor()));
        } catch (Exception e) {
            error = e.getMessage() != null ? e.getMessage() : e.toString();
        } finally {
            try {
                if (device != null) {
                    device.close();
                }
            } catch (IOException e) {
                // already closed
            }
            // Reset in every case so a later onStartCommand can start a fresh worker; sessions are
            // cleared, but fake names are kept so addresses apps have cached still map to their
            // names.
            connecting = false;
            running = false;
            sessions.clear();
        }
        final String message = error;
        if (message != null) {
            post(l -> {
                l.showToast(message);
                l.onStatusChanged(message);
            });
        }
        post(VpnStateListener::onDisconnect);
        // Runs on the main looper after the events above, so listeners hear onDisconnect before
        // the service stops.
        new Handler(Looper.getMainLooper()).post(this::stopSelf);
    }

    private ParcelFileDescriptor establish() throws UnknownHostException {
        Builder builder = new Builder()
                .addAddress(address(LOCAL_IP), 32)
                .addRoute(address(0), 0)
                .addDnsServer(address(DNS_IP))
                .setSession(getString(R.string.app_name));
        AppListManager apps = AppListManager.getInstance();
        // With the switch off or nothing selected, no app is added and the tunnel covers every
        // app.
        if (AppListManager.supported && apps != null && apps.proxyEnabled) {
            for (String pkg : apps.getSelectedApps()) {
                try {
                    builder.addAllowedApplication(pkg);
                } catch (PackageManager.NameNotFoundException e) {
                    // uninstalled since it was chosen
                }
            }
        }
        return builder.establish();
    }

    private void forward(FileInputStream in, FileOutputStream out) throws Exception {
        // The interface is non-blocking: a read gives one packet, or nothing yet (0 or -1).
        byte[] packet = new byte[32768];
        // Adding 1000 instead of resetting from the current time keeps the once-a-second schedule
        // from drifting.
        long nextReport = System.currentTimeMillis() + 1000;
        while (connecting) {
            if (System.currentTimeMillis() >= nextReport) {
                nextReport += 1000;
                reportTraffic();
            }
            // Leaves 16 bytes free so answerDns can append its 16-byte A record in place.
            int n = in.read(packet, 0, packet.length - 16);
            if (n <= 0) {
                Thread.sleep(10);
                continue;
            }
            n = handle(packet, n);
            if (n > 0) {
                out.write(packet, 0, n);
            }
        }
    }

    private synchronized void reportTraffic() {
        // Deltas since the last report: an upload total of 5000 after 3000 last time gives 2000.
        final int up = (int) (uploadBytes - lastUp), down = (int) (downloadBytes - lastDown);
        lastUp += up;
        lastDown += down;
        post(l -> l.onTrafficChanged(down, up));
    }

    /**
     * Rewrites packet p (n bytes read) into what goes back to the interface; returns its length,
     * or 0 to drop it.
     */
    private static int handle(byte[] p, int n) {
        // Drops anything shorter than an IPv4 header or of another IP version.
        if (n < 20 || (p[0] >> 4) != 4) {
            return 0;
        }
        int ihl = (p[0] & 15) * 4, len = readShort(p, 2), src = readInt(p, 12), dst = readInt(p, 16);
        // len is the IP total length; it must fit in what was read and leave at least 20 bytes
        // after the header, and only packets from the interface's own address are handled.
        if (len > n || len < ihl + 20 || src != LOCAL_IP) {
            return 0;
        }
        // UDP (protocol 17) to the tunnel's DNS address on port 53 is answered in place.
        if (p[9] == 17 && dst == DNS_IP && readShort(p, ihl + 2) == 53) {
            return answerDns(p, ihl, len);
        }
        if (p[9] != 6) {
            return 0;
        }
        int sport = readShort(p, ihl), dport = readShort(p, ihl + 2);
        int proxyPort = ProxyEngine.getInstance().getPort();
        if (sport == proxyPort) {
            // the proxy's reply: make it come from the original destination
            int[] s = sessions.get(dport);
            if (s == null) {
                return 0;
            }
            putInt(p, 12, s[0]);
            putShort(p, ihl, (short) s[1]);
        } else {
            int[] s = sessions.get(sport);
            // A new or changed destination replaces the entry, so a reused source port maps to its
            // latest connection.
            if (s == null || s[0] != dst || s[1] != dport) {
                sessions.put(sport, new int[]{dst, dport});
            }
            // The source becomes the original destination, so the proxy sees the connection as
            // coming from there and its replies are addressed back to it.
            putInt(p, 12, dst);
            putShort(p, ihl + 2, (short) proxyPort);
        }
        putInt(p, 16, LOCAL_IP);
        return checksum(p, ihl, len);
    }

    private static int answerDns(byte[] p, int ihl, int len) {
        // q is where the DNS message starts, after the 8-byte UDP header.
        int q = ihl + 8;
        TableRecord header = TableRecord.read(ByteBuffer.wrap(p, q, len - q));
        // one question, a standard query (QR and opcode 0)
        if ((header.flags.value & 0xF800) != 0 || header.questionCount != 1) {
            return 0;
        }
        StringBuilder name = new StringBuilder();
        int i = q + 12;
        while (i < len && p[i] != 0) {
            int l = p[i] & 0xFF;
            // Compressed labels (length bytes above 63) and labels that run past the packet are
            // dropped.
            if (l > 63 || i + l >= len) {
                return 0;
            }
            name.append(name.length() > 0 ? "." : "").append(new String(p, i + 1, l, StandardCharsets.US_ASCII));
            i += l + 1;
        }
        // i is at the name's terminating zero; that byte plus the 4 bytes of type and class end
        // the question.
        int end = i + 5;
        if (end > len) {
            return 0;
        }
        // Only type A, class IN gets an address; other queries get a response with no records.
        boolean typeA = readShort(p, i + 1) == 1 && readShort(p, i + 3) == 1;
        putShort(p, q + 2, (short) 0x8180);   // response, recursion desired and available
        header.setAnswerCount((short) (typeA ? 1 : 0));
        header.setAuthorityCount((short) 0);
        header.setAdditionalCount((short) 0);
        if (typeA) {
            ByteWindow answer = new ByteWindow(p, end);
            answer.putShortAt0((short) 0xC00C);   // the name: a pointer to the question's
            // Record fields after the name: type A, class IN, a 60-second TTL, 4 data bytes, then
            // the fake address.
            answer.putShortAt2((short) 1);
            answer.putShortAt4((short) 1);
            answer.putIntAt6(60);
            answer.putShortAt10((short) 4);
            // Lower-cased, so names that differ only in case share one fake address.
            answer.putIntAt12(fakeIp(name.toString().toLowerCase()));
            end += 16;
        }
        int sport = readShort(p, ihl);
        putInt(p, 12, DNS_IP);
        putInt(p, 16, LOCAL_IP);
        putShort(p, ihl, (short) 53);
        putShort(p, ihl + 2, (short) sport);
        // The IP total length and the UDP length both end at end, cutting anything after the
        // question or answer; a 20-byte IP header and end 71 give a UDP length of 51.
        putShort(p, 2, (short) end);
        putShort(p, ihl + 4, (short) (end - ihl));
        return checksum(p, ihl, end);
    }

    private static synchronized int fakeIp(String name) {
        Integer ip = fakeIps.get(name);
        if (ip == null) {
            ip = FAKE_NET + fakeIps.size() + 1;
            fakeIps.put(name, ip);
            fakeNames.put(ip, name);
        }
        return ip;
    }

    /**
     * Recomputes the IP header checksum and the TCP or UDP one; returns len.
     */
    private static int checksum(byte[] p, int ihl, int len) {
        // The checksum field is zeroed first, because the one's-complement sum must not include
        // it.
        putShort(p, 10, (short) 0);
        putShort(p, 10, (short) ~sum(p, 0, ihl, 0));
        // The transport checksum sits at offset 16 in TCP and at offset 6 in UDP.
        int at = ihl + (p[9] == 6 ? 16 : 6);
        putShort(p, at, (short) 0);
        // The pseudo-header adds the source and destination (8 bytes from offset 12), plus
        // protocol and transport length summed as one number: TCP with 40 transport bytes adds 6 +
        // 40.
        int c = ~sum(p, ihl, len - ihl, sum(p, 12, 8, p[9] + len - ihl)) & 0xFFFF;
        // A result of 0 is sent as 0xFFFF, because 0 in the UDP field means no checksum.
        putShort(p, at, (short) (c == 0 ? 0xFFFF : c));
        return len;
    }

    private static int sum(byte[] p, int offset, int length, long s) {
        for (int i = 0; i < length; i += 2) {
            // Big-endian 16-bit words; an odd last byte is padded with zero.
            s += (p[offset + i] & 0xFF) << 8 | (i + 1 < length ? p[offset + i + 1] & 0xFF : 0);
        }
        // Folds the carries back into the low 16 bits until none remain.
        while ((s >> 16) != 0) {
            s = (s & 0xFFFF) + (s >> 16);
        }
        return (int) s;
    }
}
