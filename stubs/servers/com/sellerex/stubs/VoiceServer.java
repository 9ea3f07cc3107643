package com.sellerex.stubs;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the voice media server (a game's server is not rebuilt: this much and no more).
 * TLS on 127.0.0.1. It issues invites as the JSON payload that the game hands to
 * VoiceBridge.onControl and knows each ticket's slot and team. Protocol: join = "BS8VC001" +
 * 32-byte ticket; ack = "BS8VS001" + team + slot + 2 bytes; then 12-byte-header frames (length of
 * the rest, kind, sender, sequence, timestamp). START is granted by echoing it with the sender's
 * slot and sequence, BUSY while another member holds the floor; STOP releases it. AUDIO, granted
 * START and STOP go to the other members with the sender's slot.
 */
public final class VoiceServer extends StubTls {
    public static final int AUDIO = 1, START = 2, STOP = 3, BUSY = 4;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, int[]> tickets = new ConcurrentHashMap<>();
    private final Map<Integer, OutputStream> members = new ConcurrentHashMap<>();
    private long generation;
    private int floor = -1;

    public VoiceServer(int port, String alias) throws Exception {
        super(port, alias);
    }

    /** A new invite for slot and team, as the game server would send it. */
    public synchronized byte[] invite(int slot, int team) {
        byte[] ticket = new byte[32];
        random.nextBytes(ticket);
        String hex = hex(ticket, 0);
        tickets.put(hex, new int[] { slot, team });
        return ("{\"channel\":\"voice\",\"op\":\"voice_invite\",\"ok\":true,\"ticket\":\"" + hex
                + "\",\"slot\":" + slot + ",\"team\":" + team + ",\"generation\":" + (++generation) + "}")
                .getBytes(StandardCharsets.UTF_8);
    }

    @Override
    protected void serve(Socket socket) throws Exception {
        DataInputStream in = new DataInputStream(socket.getInputStream());
        OutputStream out = socket.getOutputStream();
        byte[] join = new byte[40];
        in.readFully(join);
        if (!new String(join, 0, 8, StandardCharsets.US_ASCII).equals("BS8VC001")) return;
        int[] member = tickets.get(hex(join, 8));
        if (member == null) return;
        int slot = member[0];
        byte[] ack = Arrays.copyOf("BS8VS001".getBytes(StandardCharsets.US_ASCII), 12);
        ack[8] = (byte) member[1];
        ack[9] = (byte) slot;
        send(out, ack);
        members.put(slot, out);
        try {
            byte[] header = new byte[12];
            while (true) {
                in.readFully(header);
                int length = ((header[0] & 0xff) << 8) | (header[1] & 0xff);
                if (length < 10 || length > 266) return;
                byte[] frame = Arrays.copyOf(header, 2 + length);
                in.readFully(frame, 12, length - 10);
                frame[3] = (byte) slot;
                int kind = frame[2];
                if (kind == START) {
                    boolean granted;
                    synchronized (this) {
                        granted = floor < 0 || floor == slot;
                        if (granted) floor = slot;
                    }
                    if (!granted) frame[2] = BUSY;
                    send(out, frame);
                    if (granted) relay(slot, frame);
                } else if (kind == STOP) {
                    synchronized (this) {
                        if (floor == slot) floor = -1;
                    }
                    relay(slot, frame);
                } else if (kind == AUDIO) {
                    relay(slot, frame);
                }
            }
        } finally {
            members.remove(slot, out);
            synchronized (this) {
                if (floor == slot) floor = -1;
            }
        }
    }

    /** The 32 bytes from offset on, in hex: a ticket. */
    private static String hex(byte[] bytes, int offset) {
        StringBuilder hex = new StringBuilder();
        for (int i = offset; i < offset + 32; i++) hex.append(String.format("%02x", bytes[i] & 0xff));
        return hex.toString();
    }

    private void relay(int sender, byte[] frame) {
        for (Map.Entry<Integer, OutputStream> member : members.entrySet()) {
            if (member.getKey() == sender) continue;
            try {
                send(member.getValue(), frame);
            } catch (Exception ignored) {
            }
        }
    }

    private static void send(OutputStream out, byte[] frame) throws Exception {
        synchronized (out) {
            out.write(frame);
            out.flush();
        }
    }
}
