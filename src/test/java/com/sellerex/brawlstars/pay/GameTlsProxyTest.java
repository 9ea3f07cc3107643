/*
 * Checks GameTlsProxy, which accepts plain connections on loopback port 9339 and relays each over
 * TLS to a game server. The server's certificate is pinned by the SHA-256 of its public key. The
 * pin comes from the bs8.game.pin system property and the certificates from the stub keystore, and
 * pin() recomputes the same hex form so the two can be compared. Tests cover the relay, the cap on
 * concurrent clients, refusal of a server with another key, and each reason verifyPeer gives for
 * rejecting a chain.
 */
package com.sellerex.brawlstars.pay;

import com.sellerex.host.Host;
import com.sellerex.stubs.GameServer;
import com.sellerex.stubs.StubTls;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLSocketFactory;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class GameTlsProxyTest {
    /**
     * System.getProperty gives null when the build does not set this property, and the tests below
     * compare against it directly.
     */
    static final String PIN = System.getProperty("bs8.game.pin");

    @Before
    public void servers() throws Exception {
        Host.startServers();
    }

    static X509Certificate cert(String alias) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(StubTls.KEYSTORE)) {
            store.load(in, "changeit".toCharArray());
        }
        return (X509Certificate) store.getCertificate(alias);
    }

    static String pin(X509Certificate cert) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(cert.getPublicKey().getEncoded()))
            hex.append(String.format("%02x", b & 0xff));
        return hex.toString();
    }

    /**
     * Writes the data, then reads back the same number of bytes, looping because one read may
     * return fewer. A stream that ends early throws EOFException, and the 5 s timeout stops a
     * silent peer from hanging the test.
     */
    static byte[] echo(Socket socket, byte[] data) throws Exception {
        socket.setSoTimeout(5000);
        socket.getOutputStream().write(data);
        byte[] back = new byte[data.length];
        int read = 0;
        while (read < back.length) {
            int n = socket.getInputStream().read(back, read, back.length - read);
            if (n < 0) throw new java.io.EOFException();
            read += n;
        }
        return back;
    }

    @Test
    public void relaysLoopbackClientsToThePinnedServerUpToFourAtOnce() throws Exception {
        assertTrue(GameTlsProxy.start());
        // A second start also returns true, so calling it twice is allowed.
        assertTrue(GameTlsProxy.start());
        List<Socket> open = new ArrayList<>();
        try {
            for (int i = 0; i < 4; i++) {
                Socket client = new Socket("127.0.0.1", 9339);
                open.add(client);
                // Each client stays open and echoes through the server, so four relays are busy
                // when the fifth connects.
                assertArrayEquals(("hello " + i).getBytes(), echo(client, ("hello " + i).getBytes()));
            }
            try (Socket fifth = new Socket("127.0.0.1", 9339)) {
                fifth.setSoTimeout(5000);
                // The fifth client is accepted and then closed, so its first read returns -1
                // rather than timing out.
                assertEquals(-1, fifth.getInputStream().read());
            }
        } finally {
            for (Socket socket : open) socket.close();
        }
    }

    @Test
    public void aServerWithAnotherKeyIsRefusedAndTheClientClosed() throws Exception {
        try (GameServer other = new GameServer(0, "noauth");
             ServerSocket local = new ServerSocket(0);
             Socket client = new Socket("127.0.0.1", local.getLocalPort())) {
            Socket accepted = local.accept();
            // The context pins PIN while the server presents the noauth certificate, so the
            // handshake must fail.
            SSLSocketFactory factory = GameTlsProxy.context("127.0.0.1", PIN).getSocketFactory();
            // relay runs on its own thread because it blocks for the life of the connection; the
            // client then sees end of stream on the accepted socket.
            new Thread(() -> GameTlsProxy.relay(accepted, factory, "127.0.0.1", other.port(), "127.0.0.1", PIN)).start();
            client.setSoTimeout(5000);
            assertEquals(-1, client.getInputStream().read());
        }
    }

    /**
     * Passes only when verifyPeer throws CertificateException with exactly the given message.
     */
    private static void refused(X509Certificate[] chain, String ip, String pin, String why) throws Exception {
        try {
            GameTlsProxy.verifyPeer(chain, ip, pin);
            fail("accepted: " + why);
        } catch (CertificateException expected) {
            assertEquals(why, expected.getMessage());
        }
    }

    @Test
    public void verifyPeerAcceptsOnlyTheSelfSignedPinnedServerCertificateForItsIp() throws Exception {
        X509Certificate game = cert("game");
        assertEquals(PIN, pin(game));
        GameTlsProxy.verifyPeer(new X509Certificate[] { game }, "127.0.0.1", PIN);
        // Each case below breaks one rule while the others hold. The rules broken in turn are a
        // chain of two certificates, a foreign pin, another IP, no IP SAN, a weak signature, no
        // server-authentication usage, an issued certificate, and a pin in the wrong form.
        refused(new X509Certificate[] { game, game }, "127.0.0.1", PIN, "Expected one self-signed game certificate");
        refused(new X509Certificate[] { game }, "127.0.0.1", pin(cert("nosan")), "Game public key mismatch");
        refused(new X509Certificate[] { game }, "127.0.0.2", PIN, "Game IP SAN mismatch");
        X509Certificate nosan = cert("nosan");
        refused(new X509Certificate[] { nosan }, "127.0.0.1", pin(nosan), "Game IP SAN mismatch");
        X509Certificate weak = cert("weak");
        refused(new X509Certificate[] { weak }, "127.0.0.1", pin(weak), "Weak game certificate signature");
        X509Certificate noauth = cert("noauth");
        refused(new X509Certificate[] { noauth }, "127.0.0.1", pin(noauth),
                "Game certificate is not valid for server authentication");
        X509Certificate issued = cert("issued");
        refused(new X509Certificate[] { issued }, "127.0.0.1", pin(issued), "Game certificate is not self-signed");
        refused(new X509Certificate[] { game }, "127.0.0.1", "not-a-pin", "Invalid fixed game pin");
    }
}
