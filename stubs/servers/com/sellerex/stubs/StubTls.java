package com.sellerex.stubs;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Shared part of the stand-in servers: a TLS listener on 127.0.0.1 whose certificate is one entry
 * of stubs/tls/stubs.p12 (made here with keytool), and a thread a connection.
 */
public abstract class StubTls implements AutoCloseable {
    public static final String KEYSTORE = System.getProperty("stubs.keystore", "stubs/tls/stubs.p12");
    private final ServerSocket server;

    protected StubTls(int port, String alias) throws Exception {
        KeyStore all = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEYSTORE)) {
            all.load(in, "changeit".toCharArray());
        }
        KeyStore one = KeyStore.getInstance("PKCS12");
        one.load(null, null);
        one.setEntry(alias, all.getEntry(alias, new KeyStore.PasswordProtection("changeit".toCharArray())),
                new KeyStore.PasswordProtection("changeit".toCharArray()));
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(one, "changeit".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        server = context.getServerSocketFactory().createServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
        Thread accept = new Thread(() -> {
            try {
                while (!server.isClosed()) {
                    Socket socket = server.accept();
                    Thread session = new Thread(() -> {
                        try (Socket s = socket) {
                            serve(s);
                        } catch (Exception ignored) {
                        }
                    }, getClass().getSimpleName() + "-session");
                    session.setDaemon(true);
                    session.start();
                }
            } catch (Exception ignored) {
            }
        }, getClass().getSimpleName());
        accept.setDaemon(true);
        accept.start();
    }

    public int port() {
        return server.getLocalPort();
    }

    protected abstract void serve(Socket socket) throws Exception;

    @Override
    public void close() throws Exception {
        server.close();
    }
}
