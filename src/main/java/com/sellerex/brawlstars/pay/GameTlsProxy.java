package com.sellerex.brawlstars.pay;

import java.io.Closeable;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Semaphore;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/** Loopback bridge that relays local game traffic to the game server over pinned TLS. */
public final class GameTlsProxy {
    // Settings bs8.game.host (also the IP the certificate must name), bs8.game.port and bs8.game.pin.
    private static final String NETWORK_HOST = System.getProperty("bs8.game.host", "203.0.113.17");
    private static final int NETWORK_PORT = Integer.getInteger("bs8.game.port", 9337);
    private static final String PEER_IP = NETWORK_HOST;
    private static final String PEER_SPKI_SHA256 = System.getProperty("bs8.game.pin",
            "09feaa6bae205d8e64122a3c84fa706c6733161f2f60dd0ad323c043f228a895");

    private static ServerSocket listener;
    private static Thread acceptThread;
    private static final Semaphore SESSIONS = new Semaphore(4);

    private GameTlsProxy() { }

    public static synchronized boolean start() {
        if (listener != null && !listener.isClosed() && acceptThread != null && acceptThread.isAlive()) {
            return true;
        }
        ServerSocket server = null;
        try {
            final SSLSocketFactory factory = context(PEER_IP, PEER_SPKI_SHA256).getSocketFactory();
            server = new ServerSocket();
            server.setReuseAddress(true);
            server.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 9339), 4);
            final ServerSocket serverSocket = server;
            Thread thread = new Thread(new Runnable() {
                @Override public void run() {
                    accept(serverSocket, factory);
                }
            }, "BS8GameTLSAccept");
            thread.setDaemon(true);
            listener = server;
            acceptThread = thread;
            thread.start();
            return true;
        } catch (Exception exception) {
            close(server);
            listener = null;
            acceptThread = null;
            throw new SecurityException("Protected game transport could not start", exception);
        }
    }

    private static void accept(ServerSocket server, final SSLSocketFactory factory) {
        try {
            while (!server.isClosed()) {
                final Socket client = server.accept();
                if (client.getInetAddress().isLoopbackAddress() && SESSIONS.tryAcquire()) {
                    try {
                        Thread thread = new Thread(new Runnable() {
                            @Override public void run() {
                                try { relay(client, factory, NETWORK_HOST, NETWORK_PORT, PEER_IP, PEER_SPKI_SHA256); }
                                finally { SESSIONS.release(); }
                            }
                        }, "BS8GameTLSSession");
                        thread.setDaemon(true);
                        thread.start();
                    } catch (RuntimeException exception) {
                        close(client); SESSIONS.release();
                    }
                } else close(client);
            }
        } catch (Exception ignored) {
        } finally { close(server); }
    }

    static SSLContext context(String peer, final String expectedSpkiSha256) throws Exception {
        decodePin(expectedSpkiSha256);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, new TrustManager[] { new X509TrustManager() {
            @Override public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
            @Override public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                throw new CertificateException("Client certificates are not accepted");
            }
            @Override public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                verifyPeer(chain, peer, expectedSpkiSha256);
            }
        } }, null);
        return context;
    }

    private static byte[] decodePin(String value) throws CertificateException {
        if (value == null || !value.matches("[0-9a-f]{64}"))
            throw new CertificateException("Invalid fixed game pin");
        byte[] result = new byte[32];
        for (int i = 0; i < result.length; i++)
            result[i] = (byte) Integer.parseInt(value.substring(i * 2, i * 2 + 2), 16);
        return result;
    }

    static void verifyPeer(X509Certificate[] chain, String expectedIp, String expectedSpkiSha256)
            throws CertificateException {
        if (chain == null || chain.length != 1 || chain[0] == null)
            throw new CertificateException("Expected one self-signed game certificate");
        X509Certificate certificate = chain[0];
        certificate.checkValidity();
        if (!certificate.getSubjectX500Principal().equals(certificate.getIssuerX500Principal()))
            throw new CertificateException("Game certificate is not self-signed");
        String signature = certificate.getSigAlgName().toUpperCase(Locale.ROOT);
        if (signature.contains("MD5") || signature.contains("SHA1"))
            throw new CertificateException("Weak game certificate signature");
        try {
            certificate.verify(certificate.getPublicKey());
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(certificate.getPublicKey().getEncoded());
            if (!MessageDigest.isEqual(digest, decodePin(expectedSpkiSha256)))
                throw new CertificateException("Game public key mismatch");
            boolean matchedIp = false;
            Collection<List<?>> names = certificate.getSubjectAlternativeNames();
            // SAN entry type 7 is an IP address
            if (names != null) for (List<?> name : names)
                if (name.size() >= 2 && Integer.valueOf(7).equals(name.get(0))
                        && expectedIp.equals(name.get(1))) matchedIp = true;
            if (!matchedIp) throw new CertificateException("Game IP SAN mismatch");
            List<String> usages = certificate.getExtendedKeyUsage();
            if (usages != null && !usages.contains("1.3.6.1.5.5.7.3.1") &&
                    !usages.contains("2.5.29.37.0"))
                throw new CertificateException("Game certificate is not valid for server authentication");
        } catch (CertificateException exception) { throw exception; }
        catch (Exception exception) { throw new CertificateException("Game certificate verification failed", exception); }
    }

    private static void enableModernTLS(SSLSocket socket) throws Exception {
        ArrayList<String> protocols = new ArrayList<String>();
        for (String protocol : socket.getSupportedProtocols())
            if ("TLSv1.2".equals(protocol) || "TLSv1.3".equals(protocol)) protocols.add(protocol);
        if (protocols.isEmpty()) throw new CertificateException("TLS1.2 or newer is required");
        socket.setEnabledProtocols(protocols.toArray(new String[protocols.size()]));
    }

    static void relay(Socket client, SSLSocketFactory factory, String host, int port,
            String expectedIp, String expectedSpkiSha256) {
        SSLSocket upstream = null;
        try {
            client.setTcpNoDelay(true);
            upstream = (SSLSocket) factory.createSocket();
            upstream.setUseClientMode(true);
            upstream.setTcpNoDelay(true);
            upstream.setSoTimeout(10000);
            enableModernTLS(upstream);
            upstream.connect(new InetSocketAddress(host, port), 8000);
            upstream.startHandshake();
            String protocol = upstream.getSession().getProtocol();
            if (!"TLSv1.2".equals(protocol) && !"TLSv1.3".equals(protocol))
                throw new CertificateException("Obsolete game TLS");
            Certificate[] received = upstream.getSession().getPeerCertificates();
            X509Certificate[] chain = new X509Certificate[received.length];
            for (int i = 0; i < received.length; i++) chain[i] = (X509Certificate) received[i];
            verifyPeer(chain, expectedIp, expectedSpkiSha256);
            upstream.setSoTimeout(0);
            final SSLSocket tlsSocket = upstream;
            Thread read = new Thread(new Runnable() {
                @Override public void run() { pump(tlsSocket, client); }
            }, "BS8GameTLSRead");
            read.setDaemon(true);
            read.start();
            pump(client, upstream);
        } catch (Exception ignored) {
        } finally { close(client); close(upstream); }
    }

    private static void pump(Socket source, Socket destination) {
        try {
            InputStream input = source.getInputStream();
            OutputStream output = destination.getOutputStream();
            byte[] buffer = new byte[16384];
            for (int read; (read = input.read(buffer)) != -1;)
                if (read > 0) output.write(buffer, 0, read);
        } catch (Exception ignored) {
        } finally { close(source); close(destination); }
    }

    private static void close(Closeable value) { if (value != null) try { value.close(); } catch (Exception ignored) { } }
}
