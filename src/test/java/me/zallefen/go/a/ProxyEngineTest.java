/*
 * End-to-end check of one relayed TCP connection. It starts a loopback echo server and an
 * ss-server process on a free port, then starts the tunnel with a matching ss URL. A DNS query for
 * "localhost" through the tunnel returns a fake address. A TCP packet to that address is written
 * to the tunnel, then a socket connects to ProxyEngine's port and must get the echo back. Finally
 * it checks the service's upload and download counters. The ss-server executable must be on the
 * PATH.
 */
package me.zallefen.go.a;

import static me.zallefen.go.core.LocalVpnServiceTest.LOCAL;
import static me.zallefen.go.core.LocalVpnServiceTest.await;
import static me.zallefen.go.core.LocalVpnServiceTest.dnsQuery;
import static me.zallefen.go.core.LocalVpnServiceTest.exchange;
import static me.zallefen.go.core.LocalVpnServiceTest.packet;
import static me.zallefen.go.util.ByteWriter.readInt;
import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

import me.zallefen.go.core.LocalVpnService;
import me.zallefen.go.core.LocalVpnServiceTest;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = LocalVpnServiceTest.ShadowBuilder.class)
public class ProxyEngineTest {
    /**
     * The ss-server child process; tearDown stops the tunnel first and then destroys it.
     */
    Process ssServer;

    @After
    public void tearDown() throws Exception {
        LocalVpnServiceTest.stopTunnel();
        ssServer.destroy();
    }

    @Test
    public void relaysToTheNameBehindAFakeAddressThroughSsServer() throws Exception {
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        ServerSocket echo = new ServerSocket(0, 5, loopback);
        // The echo thread reads exactly five bytes and replies with them twice, joined by a space,
        // so "hello" comes back as the 11 bytes "hello hello". Closing the socket then ends the
        // stream.
        new Thread(() -> {
            try (Socket s = echo.accept()) {
                byte[] b = new byte[5];
                new DataInputStream(s.getInputStream()).readFully(b);
                s.getOutputStream().write((new String(b) + " " + new String(b)).getBytes());
            } catch (IOException e) {
                // the test fails on the reply
            }
        }).start();
        // A free port is found and released again so that ss-server can bind it.
        int port;
        try (ServerSocket free = new ServerSocket(0, 1, loopback)) {
            port = free.getLocalPort();
        }
        // -d: the server's own name look-ups stay on loopback
        ssServer = new ProcessBuilder("ss-server", "-s", "127.0.0.1", "-p", "" + port, "-k", "secret",
                "-m", "aes-256-ctr", "-d", "127.0.0.1").redirectErrorStream(true)
                .redirectOutput(new File("/dev/null")).start();
        // Polls until ss-server accepts connections, so the tunnel is not started before the
        // server listens.
        await(() -> {
            try (Socket s = new Socket(loopback, port)) {
                return true;
            } catch (IOException e) {
                return false;
            }
        });
        File tun = LocalVpnServiceTest.startTunnel("ss://aes-256-ctr:secret@127.0.0.1:" + port);
        byte[] answer = exchange(tun, dnsQuery("localhost"));
        // Reads the last four bytes of the DNS answer as the IPv4 address of its final record,
        // which is the fake address given for "localhost".
        int fake = readInt(answer, answer.length - 4);

        try (Socket app = new Socket()) {
            app.setSoTimeout(10000);
            app.bind(new InetSocketAddress(loopback, 0));
            // Protocol 6 is TCP. The packet goes from the app socket's bound port to the fake
            // address and the echo port, and is written before the app connects to ProxyEngine.
            exchange(tun, packet(6, LOCAL, app.getLocalPort(), fake, echo.getLocalPort(), new byte[0]));
            app.connect(new InetSocketAddress(loopback, ProxyEngine.getInstance().getPort()));
            app.getOutputStream().write("hello".getBytes());
            byte[] reply = new byte[11];
            new DataInputStream(app.getInputStream()).readFully(reply);
            assertEquals("hello hello", new String(reply));
            // End of stream shows the relay closes the app side after the echo server closes.
            assertEquals(-1, app.getInputStream().read());
        }
        // Five bytes go up ("hello") and eleven come down ("hello hello"), so the counters hold
        // payload bytes only.
        assertEquals(5, LocalVpnService.instance.uploadBytes);
        assertEquals(11, LocalVpnService.instance.downloadBytes);
        echo.close();
    }
}
