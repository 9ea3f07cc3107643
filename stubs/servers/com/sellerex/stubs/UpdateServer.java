package com.sellerex.stubs;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the update server: HTTPS on 127.0.0.1 with the certificate of updates.example,
 * serving whatever files it is given (a manifest and an APK that a test or try makes), 404 for the rest.
 */
public final class UpdateServer extends StubTls {
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /** Requests answered so far. */
    public final AtomicInteger requests = new AtomicInteger();
    /** A pause after each 64 KiB of a body, as a slow network gives. */
    public volatile long chunkDelayMs;

    public UpdateServer(int port) throws Exception {
        super(port, "update");
    }

    public void put(String path, byte[] body) {
        if (body == null) files.remove(path);
        else files.put(path, body);
    }

    @Override
    protected void serve(Socket socket) throws Exception {
        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
        String request = in.readLine();
        while (true) {
            String header = in.readLine();
            if (header == null || header.isEmpty()) break;
        }
        String path = request == null ? "" : request.split(" ")[1];
        byte[] body = files.get(path);
        OutputStream out = socket.getOutputStream();
        String status = body == null ? "404 Not Found" : "200 OK";
        if (body == null) body = new byte[0];
        out.write(("HTTP/1.1 " + status + "\r\nContent-Length: " + body.length
                + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        for (int at = 0; at < body.length; at += 65536) {
            out.write(body, at, Math.min(65536, body.length - at));
            out.flush();
            if (chunkDelayMs > 0) Thread.sleep(chunkDelayMs);
        }
        requests.incrementAndGet();
    }
}
