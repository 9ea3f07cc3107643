package com.sellerex.stubs;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/** Stand-in for the game server (a game's server is not rebuilt): TLS on 127.0.0.1, echoes what it receives. */
public final class GameServer extends StubTls {
    public GameServer(int port, String alias) throws Exception {
        super(port, alias);
    }

    @Override
    protected void serve(Socket socket) throws Exception {
        InputStream in = socket.getInputStream();
        OutputStream out = socket.getOutputStream();
        byte[] buffer = new byte[16384];
        for (int read; (read = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, read);
            out.flush();
        }
    }
}
