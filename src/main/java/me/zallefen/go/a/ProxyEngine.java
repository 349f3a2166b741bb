/*
 * Runs a local TCP relay: start binds a listening socket, and an accept thread hands each client
 * to its own relay thread. A relay looks up the client's original destination in LocalVpnService
 * by source port, connects to the recorded shadowsocks server, and sends a random IV and the
 * encrypted address header. Two pump loops then copy bytes in each direction through AES-CTR
 * ciphers and add the counts to the service's traffic totals. The listening socket and mode are
 * guarded by the instance lock, and the accept loop clears the socket when accepting fails.
 */
package me.zallefen.go.a;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import me.zallefen.go.core.LocalVpnService;
import me.zallefen.go.core.PreferenceHolder;

/**
 * Local TCP relay: each connection the tunnel redirects here goes to its original destination
 * through the shadowsocks server given to LocalVpnService.connect (stream cipher aes-N-ctr).
 */
public class ProxyEngine {
    private static ProxyEngine instance;
    /**
     * Source of the per-connection IVs, shared by all relay threads.
     */
    private static final SecureRandom random = new SecureRandom();
    private ServerSocket server;
    /**
     * Mode the current socket was started with, compared by isRunning.
     */
    private int mode;

    public static synchronized ProxyEngine getInstance() {
        if (instance == null) {
            instance = new ProxyEngine();
        }
        return instance;
    }

    /**
     * 2 when the ad proxy is on, else 1.
     */
    public static int getMode() {
        PreferenceHolder prefs = PreferenceHolder.instance;
        return prefs != null && prefs.isAdProxy() ? 2 : 1;
    }

    /**
     * Listens on port (0 picks one) unless already running; onReady runs once listening.
     */
    public synchronized void start(int mode, int port, Runnable onReady) {
        // A second start while listening keeps the existing socket, port and mode, and onReady is
        // not run.
        if (server != null) {
            return;
        }
        final ServerSocket socket;
        try {
            socket = new ServerSocket();
            socket.setReuseAddress(true);
            // Any address: the tunnel hands connections over to the interface's address.
            socket.bind(new InetSocketAddress(port));
        } catch (IOException e) {
            // A failed bind leaves server null, so getPort stays 0 and onReady never runs.
            return;
        }
        server = socket;
        this.mode = mode;
        // The accept loop gets the socket itself rather than the field, so it can later tell
        // whether it is still the current one.
        new Thread(() -> accept(socket), "proxy").start();
        if (onReady != null) {
            onReady.run();
        }
    }

    /**
     * Starts again in mode on the same port; open connections go on.
     */
    public synchronized void restart(int mode) {
        // Read before closing, because getPort returns 0 once server is null; an engine that was
        // stopped therefore restarts on port 0, which picks a new free port.
        int port = getPort();
        if (server != null) {
            try {
                // Closing makes the old loop's accept throw; its cleanup then sees a different
                // server and leaves the field alone.
                server.close();
            } catch (IOException e) {
                // closed anyway
            }
            server = null;
        }
        start(mode, port, null);
    }

    public synchronized boolean isRunning(int mode) {
        return server != null && this.mode == mode;
    }

    /**
     * The port the tunnel redirects TCP to; 0 while stopped.
     */
    public synchronized int getPort() {
        return server == null ? 0 : server.getLocalPort();
    }

    private void accept(ServerSocket socket) {
        try {
            while (true) {
                final Socket client = socket.accept();
                new Thread(() -> relay(client), "relay").start();
            }
        } catch (IOException e) {
            synchronized (this) {
                if (server == socket) {
                    server = null;
                }
            }
        }
    }

    private void relay(Socket client) {
        Socket remote = new Socket();
        try {
            InetAddress local = client.getLocalAddress();
            // The client's port is the app's original source port, because the tunnel rewrites
            // only addresses and the destination port, and sessions are keyed by it.
            InetSocketAddress dest = LocalVpnService.getDestination(client.getPort());
            String[] s = LocalVpnService.server;
            // Only the tunnel's connections: others reach this port from the network.
            if (dest == null || s == null || !(local.isLoopbackAddress()
                    || Arrays.equals(local.getAddress(), new byte[]{10, 8, 0, 2}))) {
                return;
            }
            if (LocalVpnService.instance != null) {
                // protect keeps the upstream socket out of the tunnel; without it, its packets
                // would be routed back into the interface.
                LocalVpnService.instance.protect(remote);
            }
            remote.connect(new InetSocketAddress(s[2], Integer.parseInt(s[3])), 10000);
            // Digits of the method name: aes-256-ctr gives 256 bits and a 32-byte key; connect
            // accepts only the 128, 192 and 256 variants.
            int bits = Integer.parseInt(s[0].substring(4, 7));   // aes-256-ctr
            SecretKeySpec key = new SecretKeySpec(key(s[1], bits / 8), "AES");
            byte[] iv = new byte[16];
            random.nextBytes(iv);
            Cipher encrypt = cipher(Cipher.ENCRYPT_MODE, key, iv);
            // The IV goes first in the clear, then the encrypted header; the upload pump continues
            // with the same cipher, so the keystream stays contiguous.
            remote.getOutputStream().write(iv);
            remote.getOutputStream().write(encrypt.update(header(dest)));
            new Thread(() -> pump(client, remote, encrypt, true), "relay-up").start();
            // Blocks until the server's own 16-byte IV arrives; it reuses the iv array and keys
            // the download cipher.
            new DataInputStream(remote.getInputStream()).readFully(iv);
            // The download runs on this thread; when it ends, finally closes both sockets, which
            // makes the upload thread's read fail and end too.
            pump(remote, client, cipher(Cipher.DECRYPT_MODE, key, iv), false);
        } catch (IOException | GeneralSecurityException e) {
            // the connection ends
        } finally {
            close(client);
            close(remote);
        }
    }

    private static void pump(Socket from, Socket to, Cipher cipher, boolean up) {
        byte[] buffer = new byte[16384];
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            int n;
            while ((n = in.read(buffer)) > 0) {
                count(up, n);
                out.write(cipher.update(buffer, 0, n));
            }
            // Half-close: the peer sees end of stream while the other direction keeps flowing.
            to.shutdownOutput();
        } catch (IOException e) {
            close(to);
        }
    }

    private static void count(boolean up, int n) {
        LocalVpnService vpn = LocalVpnService.instance;
        if (vpn != null) {
            // Same lock as the synchronized reportTraffic, so the two pump threads and the
            // reporter never interleave updates.
            synchronized (vpn) {
                if (up) {
                    vpn.uploadBytes += n;
                } else {
                    vpn.downloadBytes += n;
                }
            }
        }
    }

    private static void close(Socket socket) {
        try {
            socket.close();
        } catch (IOException e) {
            // nothing to do
        }
    }

    /**
     * Shadowsocks address header: type 3 and the name, or type 1 and the IPv4 address; then the
     * port.
     */
    private static byte[] header(InetSocketAddress dest) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (dest.isUnresolved()) {
            byte[] name = dest.getHostString().getBytes(StandardCharsets.US_ASCII);
            // Type 3 has a single length byte: "localhost" is written as 3, 9, the nine letters,
            // then the port.
            out.write(3);
            out.write(name.length);
            out.write(name, 0, name.length);
        } else {
            out.write(1);
            out.write(dest.getAddress().getAddress(), 0, 4);
        }
        // Port big-endian: 3000 becomes 0x0B, 0xB8.
        out.write(dest.getPort() >> 8);
        out.write(dest.getPort());
        return out.toByteArray();
    }

    private static Cipher cipher(int mode, SecretKeySpec key, byte[] iv)
            throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
        cipher.init(mode, key, new IvParameterSpec(iv));
        return cipher;
    }

    /**
     * OpenSSL's EVP_BytesToKey with MD5, one round, no salt: the shadowsocks stream cipher key.
     */
    private static byte[] key(String password, int length) throws GeneralSecurityException {
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        // The extra 16 bytes let the last digest copy whole: for aes-192 two blocks fill 32 bytes
        // and copyOf trims the result to 24.
        byte[] key = new byte[length + 16], block = new byte[0];
        for (int i = 0; i < length; i += 16) {
            // Each round hashes the previous digest followed by the password; the first round
            // hashes the password alone, since block starts empty.
            md5.update(block);
            block = md5.digest(password.getBytes(StandardCharsets.UTF_8));
            System.arraycopy(block, 0, key, i, 16);
        }
        return Arrays.copyOf(key, length);
    }
}
