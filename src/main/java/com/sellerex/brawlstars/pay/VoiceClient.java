/*
 * Runs an in-match voice chat link over a pinned TLS socket. An invite supplies a 32-byte ticket
 * plus a slot and team; connect() starts a network thread that handshakes, sends the ticket,
 * checks the server's acknowledgement and then reads frames with 12-byte headers. Talking is a
 * request/confirm exchange: a START control frame goes out, and capture begins only when the
 * server echoes START for this slot with the same sequence number; captured audio is Opus-encoded
 * and sent as AUDIO frames. Incoming audio is decoded per sender into jitter queues, which a
 * playback thread mixes every 20 ms. Counters such as connectId, captureEpoch, playbackId and
 * heartbeatId are generation tokens: each teardown bumps them, so older threads see a mismatch and
 * stop acting.
 */
package com.sellerex.brawlstars.pay;

import android.os.SystemClock;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.net.ssl.SSLSocket;

final class VoiceClient {
    /**
     * Callbacks to the owner. onVoiceState gets one of the STATE_ codes plus a short display
     * label. onVoiceSpeakers gets the number of remote peers currently judged to be speaking, and
     * is called only when that number changes.
     */
    interface Listener {
        void onVoiceState(int state, String detail);
        void onVoiceSpeakers(int count);
    }

    /**
     * Talk modes. PTT talks only while the button is held, ALWAYS requests the floor whenever
     * permission allows, and MUTE keeps the link closed.
     */
    static final int MODE_PTT = 0;
    static final int MODE_ALWAYS = 1;
    static final int MODE_MUTE = 2;

    /**
     * State codes passed to Listener.onVoiceState; each call site pairs one with its own label.
     */
    static final int STATE_OFF = 0;
    static final int STATE_CONNECTING = 1;
    static final int STATE_READY = 2;
    static final int STATE_REQUEST = 3;
    static final int STATE_TALKING = 4;
    static final int STATE_BUSY = 5;
    static final int STATE_ERROR = 6;

    // Settings bs8.voice.host (also the IP the certificate must name), bs8.voice.port and bs8.voice.pin.
    static final String MEDIA_HOST = System.getProperty("bs8.voice.host", "203.0.113.17");
    /**
     * Compared against the certificate as well as dialled, so changing the host setting also
     * changes which peer identity is accepted.
     */
    static final String MEDIA_PEER_IP = MEDIA_HOST;
    static final int MEDIA_PORT = Integer.getInteger("bs8.voice.port", 9339);
    static final String MEDIA_PIN = System.getProperty("bs8.voice.pin", "09feaa6bae205d8e64122a3c84fa706c6733161f2f60dd0ad323c043f228a895");

    /**
     * The join message is this 8-byte marker followed by the 32-byte ticket. The 12-byte
     * acknowledgement must start with SERVER_MAGIC.
     */
    private static final byte[] CLIENT_MAGIC = new byte[] { 'B', 'S', '8', 'V', 'C', '0', '0', '1' };
    private static final byte[] SERVER_MAGIC = new byte[] { 'B', 'S', '8', 'V', 'S', '0', '0', '1' };
    /**
     * Wire header: bytes 0-1 hold a big-endian length counting everything after those two bytes,
     * byte 2 the kind, byte 3 the sender slot, bytes 4-7 a sequence value and bytes 8-11 a media
     * timestamp.
     */
    private static final int HEADER_SIZE = 12;
    /**
     * Slots 0..9. The same bound limits the peers array, the invite slot and team check, and the
     * playback mixing loop.
     */
    private static final int MAX_REMOTE = 10;

    /**
     * Frame kinds. Received kinds outside 1..4 are treated as a protocol error in readLoop.
     */
    private static final int KIND_AUDIO = 1;
    private static final int KIND_START = 2;
    private static final int KIND_STOP = 3;
    private static final int KIND_BUSY = 4;

    /**
     * A peer starts playing only once it has buffered JITTER_MIN frames. Beyond JITTER_MAX queued
     * frames, the oldest frame is dropped.
     */
    private static final int JITTER_MIN = 3;
    private static final int JITTER_MAX = 10;

    /**
     * A decoded frame whose RMS exceeds SPEAK_ENERGY marks its peer as speaking, and the mark
     * lasts HANGOVER_NS (250 ms) after the last loud frame.
     */
    private static final int SPEAK_ENERGY = 150;
    private static final long HANGOVER_NS = 250_000_000L;

    /**
     * Snapshot of one voice invitation. The ticket is the decoded 32-byte hex endpoint, and slot
     * and team are both checked to lie in 0..9 before one is built.
     */
    private static final class Invite {
        final byte[] ticket;
        final int slot;
        final int team;
        final long generation;
        final long receivedAt;

        Invite(byte[] ticket, int slot, int team, long generation, long received) {
            this.ticket = ticket;
            this.slot = slot;
            this.team = team;
            this.generation = generation;
            this.receivedAt = received;
        }
    }

    private final Listener listener;
    /**
     * lock guards the connection and talk flags as a group. sendLock serialises socket writes, and
     * encoderLock guards the native encoder handle.
     */
    private final Object lock = new Object();
    private final Object sendLock = new Object();
    private final Object encoderLock = new Object();
    /**
     * Outgoing sequence numbers start at 1 and are masked to 32 bits by nextSequence.
     */
    private final AtomicLong sequence = new AtomicLong(1L);
    private final AtomicReferenceArray<RemotePeer> peers = new AtomicReferenceArray<>(MAX_REMOTE);

    /**
     * A single daemon thread writes control frames, so UI callers never block on the socket and
     * START/STOP keep their submission order.
     */
    private final ExecutorService controlWriter;

    private volatile int mode = MODE_MUTE;
    private volatile boolean matchActive;
    private volatile boolean foreground = true;
    private volatile boolean permission;
    /**
     * The user currently wants to transmit. It is cleared by every teardown path and by the BUSY
     * handling when no retry is left.
     */
    private volatile boolean wantTalk;

    private volatile Invite invite;
    /**
     * Generation of the current connection. It is incremented by connect and closeMedia so that
     * stale network and control tasks recognise themselves.
     */
    private volatile long connectId;
    private volatile boolean connected;
    private volatile boolean connecting;

    private volatile SSLSocket socket;
    private volatile InputStream input;
    private volatile OutputStream output;

    /**
     * 255 is also the sender value this client writes into outgoing frames, and handleFrame
     * ignores frames whose sender is 255.
     */
    private volatile long selfSlot = 255L;
    private volatile int selfTeam;
    private volatile boolean talking;
    /**
     * 0 means no request is outstanding. -1 means a START is queued but not yet written. Any other
     * value is the sequence number of the START that was sent, which the server's echo must match.
     */
    private volatile long pendingStart;
    /**
     * Counts automatic re-requests after BUSY in ALWAYS mode. It is capped at 3 and reset on a
     * successful connect or a confirmed START.
     */
    private volatile int alwaysRetries;

    private volatile VoiceAudio.Capture audioCapture;
    private volatile VoiceAudio.Output audioOutput;
    private volatile boolean captureAuthorized;
    /**
     * Incremented by each capture start and each stopCapture. A capture callback carrying an older
     * epoch is ignored.
     */
    private volatile long captureEpoch;
    private volatile Thread captureStarter;
    private volatile long encoder;
    /**
     * Once shutdown sets this, ensureEncoder refuses to create a new encoder.
     */
    private boolean encoderClosed;
    /**
     * RTP-style audio clock. It advances by VoiceOpus.FRAME samples per sent packet and wraps at
     * 2^32.
     */
    private volatile long timestamp;
    private volatile Thread networkThread;
    private volatile Thread playbackThread;
    private volatile boolean playbackRunning;
    private volatile long playbackId;

    private volatile Thread heartbeatThread;
    private volatile boolean heartbeatRunning;
    private volatile long heartbeatId;
    private volatile long lastSent;
    /**
     * If nothing has been written for this long (10 s) while idle, the heartbeat thread sends a
     * control frame.
     */
    private static final long HEARTBEAT_NS = 10_000_000_000L;

    /**
     * Starts at -1 so the first meter pass always reports, even when zero peers are speaking.
     */
    private volatile int lastSpeakerCount = -1;

    VoiceClient(Listener listener) {
        this.listener = listener;
        // Daemon thread, so a pending control write never keeps the process alive.
        controlWriter = Executors.newSingleThreadExecutor(new ThreadFactory() {
            public Thread newThread(Runnable task) {
                Thread thread = new Thread(task, "BS8VoiceControl");
                thread.setDaemon(true);
                return thread;
            }
        });
    }

    int mode() { return mode; }

    /**
     * Revoking permission stops any talk at once. Granting it in ALWAYS mode immediately asks for
     * the floor if the link is already up.
     */
    void setPermission(boolean allowed) {
        permission = allowed;
        if (!allowed) {
            wantTalk = false;
            stopTalk();
            return;
        }
        if (mode == MODE_ALWAYS) {
            wantTalk = true;
            if (connected) requestTalk();
        }
    }

    /**
     * Unknown values are ignored. MUTE tears the link down. ALWAYS wants to talk exactly when
     * permission is held. Moving from ALWAYS to PTT drops any ongoing talk, because PTT needs the
     * button.
     */
    void setMode(int value) {
        if (value != MODE_PTT && value != MODE_ALWAYS && value != MODE_MUTE) return;
        int old = mode;
        mode = value;
        if (value == MODE_MUTE) {
            wantTalk = false;
            closeMedia();
            state(STATE_OFF, "ВЫКЛ");
            return;
        }
        if (value == MODE_ALWAYS) {
            wantTalk = permission;
            if (connected && wantTalk) requestTalk();
        } else if (old == MODE_ALWAYS) {
            wantTalk = false;
            stopTalk();
        }
        // A mode change can also trigger the first connection when a valid invite is waiting.
        // Otherwise, while unconnected, it only refreshes the idle label for the new mode.
        if (invite != null && matchActive && foreground && !connected) {
            connect();
        } else if (!connected) {
            state(STATE_OFF, value == MODE_ALWAYS ? "ON" : "PTT");
        }
    }

    /**
     * Ending the match also discards the invite, so a later reactivation needs a fresh onInvite
     * before connecting.
     */
    void setMatchActive(boolean active) {
        matchActive = active;
        if (!active) {
            wantTalk = false;
            invite = null;
            closeMedia();
            state(STATE_OFF, "ГОЛОС");
            return;
        }
        if (invite != null && mode != MODE_MUTE) connect();
    }

    /**
     * Going to the background closes the link but keeps the invite, so returning to the foreground
     * reconnects with the same ticket.
     */
    void setForeground(boolean visible) {
        foreground = visible;
        if (!visible) {
            wantTalk = false;
            closeMedia();
            return;
        }
        if (matchActive && invite != null && mode != MODE_MUTE) connect();
    }

    /**
     * Ignored unless PTT is active in a foreground match with permission. If the link is down but
     * an invite exists, pressing connects; runMedia then requests talk once ready because wantTalk
     * is set.
     */
    void pttDown() {
        if (mode != MODE_PTT || !matchActive || !foreground || !permission) return;
        wantTalk = true;
        if (connected) requestTalk();
        else if (invite != null) connect();
    }

    void pttUp() {
        if (mode != MODE_PTT) return;
        wantTalk = false;
        stopTalk();
    }

    /**
     * Rejects anything but 64 hex characters or a slot or team outside 0..9. An invite for the
     * same slot and team during an existing or pending connection only replaces the stored ticket,
     * with no reconnect.
     */
    void onInvite(String endpoint, int slot, int team, long generation) {
        byte[] ticket = decodeHex(endpoint);
        if (ticket == null || ticket.length != 32 || slot < 0 || slot > 9 || team < 0 || team > 9) return;
        Invite incoming = new Invite(ticket, slot, team, generation, SystemClock.elapsedRealtime());
        matchActive = true;
        if ((connected || connecting) && selfSlot == slot && selfTeam == team) {
            invite = incoming;
            return;
        }
        invite = incoming;
        if (mode != MODE_MUTE && foreground) {
            // A different seat means the old session is useless, so it is closed before the new
            // one is started.
            closeMedia();
            selfSlot = slot;
            selfTeam = team;
            connect();
        }
    }

    /**
     * Does nothing without an invite, in MUTE or in the background. Under the lock it refuses a
     * second concurrent attempt, takes a new connectId and resets talk state before the network
     * thread is started.
     */
    private void connect() {
        final Invite current = invite;
        if (current == null || mode == MODE_MUTE || !foreground) return;
        final long id;
        synchronized (lock) {
            if (connected || connecting) return;
            id = ++connectId;
            connecting = true;
            connected = false;
            selfSlot = current.slot;
            selfTeam = current.team;
            pendingStart = 0L;
            talking = false;
        }
        state(STATE_CONNECTING, "ПОДКЛ.");
        Thread thread = new Thread(new Runnable() {
            public void run() {
                runMedia(current, id);
            }
        }, "BS8VoiceNet");
        thread.setDaemon(true);
        networkThread = thread;
        thread.start();
    }

    /**
     * Runs on the network thread: TLS connect, join, acknowledgement, then the blocking read loop.
     * Whatever way it exits, the finally block hands the socket to networkEnded together with this
     * attempt's id.
     */
    private void runMedia(Invite invite, long id) {
        SSLSocket local = null;
        InputStream in;
        OutputStream out;
        try {
            local = (SSLSocket) GameTlsProxy.context(MEDIA_HOST, MEDIA_PIN).getSocketFactory().createSocket();
            local.setUseClientMode(true);
            local.setTcpNoDelay(true);
            // Restricts the socket to TLS 1.2 and 1.3 before the handshake.
            enableModernTls(local);
            local.connect(new InetSocketAddress(MEDIA_HOST, MEDIA_PORT), 8_000);
            // The 8-second read timeout covers the handshake and acknowledgement wait. It is
            // lifted once the session is ready.
            local.setSoTimeout(8_000);
            local.startHandshake();
            // After the handshake, every certificate in the chain must be X.509. The chain is then
            // passed, with the host and pin, to GameTlsProxy.verifyPeer before any ticket is sent.
            Certificate[] peers = local.getSession().getPeerCertificates();
            X509Certificate[] chain = new X509Certificate[peers.length];
            for (int index = 0; index < peers.length; index++) {
                if (!(peers[index] instanceof X509Certificate)) throw new IOException("Non-X509 media certificate");
                chain[index] = (X509Certificate) peers[index];
            }
            GameTlsProxy.verifyPeer(chain, MEDIA_HOST, MEDIA_PIN);

            in = local.getInputStream();
            out = local.getOutputStream();
            // Join message: 8 magic bytes then the 32-byte ticket, 40 bytes in all.
            byte[] join = new byte[CLIENT_MAGIC.length + invite.ticket.length];
            System.arraycopy(CLIENT_MAGIC, 0, join, 0, CLIENT_MAGIC.length);
            System.arraycopy(invite.ticket, 0, join, CLIENT_MAGIC.length, invite.ticket.length);
            out.write(join);
            out.flush();

            // Acknowledgement layout: 8 magic bytes, byte 8 = team, byte 9 = slot. Bytes 10-11 are
            // read but not checked.
            byte[] ack = readExact(in, 12, 8_000);
            for (int index = 0; index < SERVER_MAGIC.length; index++) {
                if (ack[index] != SERVER_MAGIC[index]) throw new IOException("Bad media ACK");
            }
            if ((ack[8] & 0xFF) != selfTeam || (ack[9] & 0xFF) != selfSlot) throw new IOException("Media slot mismatch");

            boolean deliver;
            // The session is published only if no closeMedia or newer connect has bumped connectId
            // meanwhile. A stale attempt returns, and networkEnded then closes its socket.
            synchronized (lock) {
                deliver = id == connectId;
                if (deliver) {
                    socket = local;
                    input = in;
                    output = out;
                    connected = true;
                    connecting = false;
                    alwaysRetries = 0;
                    lastSent = System.nanoTime();
                }
            }
            if (!deliver) return;
            // Re-checked outside the lock because closeMedia can run between publishing and
            // starting the playback and heartbeat threads.
            if (!connected || id != connectId) return;
            startPlayback();
            startHeartbeat();
            if (!connected || id != connectId) return;
            // With no read timeout, readLoop can wait indefinitely between frames, since silence
            // is normal on a voice link.
            local.setSoTimeout(0);
            state(STATE_READY, "СЛУШАЮ");
            // In ALWAYS mode the floor is requested as soon as the link is ready. In PTT it is
            // requested only if the button was pressed while connecting.
            if (mode == MODE_ALWAYS && permission) {
                wantTalk = true;
                requestTalk();
            } else if (wantTalk) {
                requestTalk();
            }
            readLoop(in, id);
        } catch (IOException exception) {
            // Each failure type maps to its own error label. No error is shown when the attempt is
            // stale or the failure came from a deliberate close (mute, match end, background).
            if (id == connectId && !isClosing()) state(STATE_ERROR, "СЕТЬ");
        } catch (RuntimeException exception) {
            if (id == connectId && !isClosing()) state(STATE_ERROR, "ОШИБКА");
        } catch (Exception exception) {
            if (id == connectId && !isClosing()) state(STATE_ERROR, "TLS");
        } catch (Throwable throwable) {
            if (id == connectId && !isClosing()) state(STATE_ERROR, "VOICE");
        } finally {
            networkEnded(id, local);
        }
    }

    /**
     * True when the current settings call for the link to be down, which separates deliberate
     * teardowns from real failures.
     */
    private boolean isClosing() {
        return mode == MODE_MUTE || !matchActive || !foreground;
    }

    /**
     * Reads one header, validates it, reads exactly length-10 payload bytes and dispatches. It
     * stops when the session is superseded or disconnected; EOF or a bad frame throws to runMedia.
     */
    private void readLoop(InputStream in, long id) throws IOException {
        byte[] header = new byte[HEADER_SIZE];
        while (id == connectId && connected) {
            readFully(in, header, 0, HEADER_SIZE);
            // Example: 0x00 0x46 gives length 70, so the payload is 60 bytes. Length 10 means an
            // empty control frame.
            int length = ((header[0] & 0xFF) << 8) | (header[1] & 0xFF);
            int kind = header[2] & 0xFF;
            int sender = header[3] & 0xFF;
            long value = readUInt(header, 4);
            // Any frame outside these limits ends the session, because the stream cannot be
            // resynchronised after a bad length.
            if (length < 10 || length > 10 + VoiceOpus.MAX_PACKET || kind < KIND_AUDIO || kind > KIND_BUSY) {
                throw new IOException("Invalid media frame");
            }
            byte[] payload = new byte[length - 10];
            if (payload.length > 0) readFully(in, payload, 0, payload.length);
            handleFrame(kind, sender, value, payload);
        }
    }

    /**
     * Frames from other slots drive their RemotePeer. Frames carrying this client's own slot are
     * the server's answers to its START and STOP. Sender 255 is the value this client writes
     * itself and is dropped.
     */
    private void handleFrame(int kind, int sender, long value, byte[] payload) {
        if (sender == 255) return;
        if (kind == KIND_AUDIO) {
            // Own audio is never played back, and empty audio payloads are skipped.
            if (sender == selfSlot || payload.length == 0) return;
            RemotePeer peer = peer(sender, true);
            if (peer != null) peer.onPacket(payload);
            return;
        }
        if (kind == KIND_START) {
            if (sender != selfSlot) {
                RemotePeer peer = peer(sender, true);
                if (peer != null) peer.onStart();
                return;
            }
            // Capture starts only if this echo carries the sequence number of the START actually
            // sent and the user still wants and may talk. A -1 pendingStart, meaning the START has
            // not been written yet, never matches.
            if (pendingStart != 0L && value == pendingStart && wantTalk && connected && permission && mode != MODE_MUTE) {
                pendingStart = 0L;
                alwaysRetries = 0;
                talking = true;
                startCapture();
            }
            return;
        }
        if (kind == KIND_STOP) {
            if (sender != selfSlot) {
                RemotePeer peer = peer(sender, false);
                if (peer != null) peer.onStop();
                return;
            }
            // A server-side STOP for this slot ends talking and returns to the listening state
            // even when the client did not ask.
            pendingStart = 0L;
            if (talking) {
                talking = false;
                stopCapture();
                state(STATE_READY, "СЛУШАЮ");
            }
            return;
        }
        // BUSY for this slot means the floor was refused. It is ignored if the client has already
        // given up.
        if (kind == KIND_BUSY && sender == selfSlot) {
            if (!wantTalk && !talking) return;
            pendingStart = 0L;
            talking = false;
            stopCapture();
            // ALWAYS mode retries up to three times with growing delays: 1400 ms, then 1900 ms,
            // then 2400 ms. After that, or in PTT, wantTalk is cleared so the user must ask again.
            if (mode == MODE_ALWAYS && wantTalk && permission && alwaysRetries < 3) {
                alwaysRetries++;
                state(STATE_BUSY, "ЗАНЯТО");
                final long delay = 900L + 500L * alwaysRetries;
                Thread thread = new Thread(new Runnable() {
                    public void run() {
                        try { Thread.sleep(delay); }
                        catch (InterruptedException ignored) { Thread.currentThread().interrupt(); }
                        // Conditions are checked again after the sleep because the link or mode
                        // may have changed meanwhile.
                        if (mode == MODE_ALWAYS && wantTalk && connected) requestTalk();
                    }
                }, "BS8VoiceRetry");
                thread.setDaemon(true);
                thread.start();
            } else {
                wantTalk = false;
                state(STATE_BUSY, "ЗАНЯТО");
            }
        }
    }

    /**
     * The quick check outside the lock skips needless locking. Inside it, -1 marks the request as
     * in flight so repeated calls cannot queue a second START. sendNext later replaces -1 with the
     * real sequence number.
     */
    private void requestTalk() {
        if (!connected || !permission || !wantTalk || mode == MODE_MUTE) return;
        synchronized (lock) {
            if (!connected || !wantTalk || talking || pendingStart != 0L) return;
            pendingStart = -1L;
            state(STATE_REQUEST, "ЗАПРОС");
            sendControl(KIND_START);
        }
    }

    /**
     * The connectId captured here lets the queued task drop itself if the link is replaced before
     * it runs. A write failure closes the media session. RejectedExecutionException after shutdown
     * is swallowed.
     */
    private void sendControl(final int kind) {
        final long id = connectId;
        try {
            controlWriter.execute(new Runnable() {
                public void run() {
                    if (id != connectId) return;
                    try {
                        sendNext(kind, 0L, null, id);
                    } catch (Throwable throwable) {
                        closeMedia();
                    }
                }
            });
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * Clears talk flags under the lock, stops the microphone, and tells the server STOP only if it
     * was talking or had a request outstanding. In PTT the label then returns to listening.
     */
    private void stopTalk() {
        boolean active;
        boolean waiting;
        synchronized (lock) {
            active = talking;
            waiting = pendingStart != 0L;
            pendingStart = 0L;
            talking = false;
        }
        stopCapture();
        if ((active || waiting) && connected) sendControl(KIND_STOP);
        if (mode == MODE_PTT && connected) state(STATE_READY, "СЛУШАЮ");
    }

    /**
     * Runs on the network thread when the START echo arrives. The encoder is created synchronously
     * so a failure can be reported at once. Opening the microphone is moved to its own thread so
     * the read loop is not held up.
     */
    private void startCapture() {
        if (!permission || !connected || !wantTalk || mode == MODE_MUTE) return;
        synchronized (lock) {
            if (!permission || !connected || !wantTalk || mode == MODE_MUTE
                    || captureStarter != null || audioCapture != null) return;
            captureAuthorized = true;
            final long epoch = ++captureEpoch;
            VoiceTrace.mark("VOICE_TALK_ACK");
            // Without an encoder nothing can be sent, so the granted floor is handed back with
            // STOP and an error is shown.
            if (ensureEncoder() == 0L) {
                captureAuthorized = false;
                talking = false;
                pendingStart = 0L;
                sendControl(KIND_STOP);
                state(STATE_ERROR, "OPUS");
                return;
            }
            VoiceTrace.mark("VOICE_ENCODER_READY");
            captureStarter = new Thread(new Runnable() {
                public void run() {
                    VoiceAudio.Capture created = null;
                    try {
                        // Each step re-checks the epoch. A stopCapture that runs while the
                        // microphone is being opened makes the new capture be stopped instead of
                        // published.
                        if (!captureAuthorized || !connected || epoch != captureEpoch) return;
                        created = new VoiceAudio.Capture(
                                new VoiceAudio.FrameSink() {
                                    public void onFrame(short[] frame) {
                                        encodeAndSend(epoch, frame);
                                    }
                                },
                                new VoiceAudio.ErrorSink() {
                                    public void onAudioError(String message) {
                                        captureFailed(epoch, message);
                                    }
                                });
                        boolean started = false;
                        synchronized (lock) {
                            if (captureAuthorized && connected && epoch == captureEpoch) {
                                started = true;
                                audioCapture = created;
                                created.start();
                            }
                        }
                        // A capture built for a stale epoch is stopped at once and never stored in
                        // audioCapture.
                        if (!started) {
                            created.stop();
                            return;
                        }
                        if (captureAuthorized && connected && epoch == captureEpoch) {
                            state(STATE_TALKING, "ГОВОРЮ");
                        }
                    } catch (Throwable throwable) {
                        if (created != null) {
                            try { created.stop(); } catch (RuntimeException ignored) {}
                        }
                        captureFailed(epoch, throwable.getClass().getSimpleName());
                    }
                }
            }, "BS8VoiceCaptureStart");
            captureStarter.setDaemon(true);
            captureStarter.start();
        }
    }

    /**
     * Errors from an earlier capture epoch are ignored. For the current one, the floor is released
     * with STOP and a microphone error is shown.
     */
    private void captureFailed(long epoch, String message) {
        if (epoch != captureEpoch) return;
        captureAuthorized = false;
        talking = false;
        pendingStart = 0L;
        stopCapture();
        if (connected) sendControl(KIND_STOP);
        state(STATE_ERROR, "MIC");
    }

    /**
     * Bumping the epoch invalidates any capture starter or frame callback still in flight. The old
     * capture is stopped on its own thread so callers holding other locks or running on the UI
     * thread do not wait on the audio stack.
     */
    private void stopCapture() {
        final VoiceAudio.Capture old;
        synchronized (lock) {
            captureAuthorized = false;
            captureEpoch++;
            old = audioCapture;
            audioCapture = null;
            captureStarter = null;
        }
        if (old != null) {
            Thread thread = new Thread(new Runnable() {
                public void run() { old.stop(); }
            }, "BS8VoiceCaptureStop");
            thread.setDaemon(true);
            thread.start();
        }
    }

    /**
     * Called from the capture thread for each PCM frame. Frames shorter than VoiceOpus.FRAME are
     * dropped. The epoch check runs before and after encoding, because stopCapture may run
     * meanwhile, and encoding happens under encoderLock so shutdown cannot destroy the encoder
     * mid-call.
     */
    private void encodeAndSend(long epoch, short[] pcm) {
        if (epoch != captureEpoch || !talking || !captureAuthorized || !connected
                || pcm == null || pcm.length < VoiceOpus.FRAME) return;
        byte[] encoded = new byte[VoiceOpus.MAX_PACKET];
        long id = connectId;
        int written;
        synchronized (encoderLock) {
            if (encoder == 0L || epoch != captureEpoch || !captureAuthorized) return;
            written = VoiceOpus.encode(encoder, pcm, VoiceOpus.FRAME, encoded);
        }
        if (written <= 0 || written > encoded.length) return;
        byte[] packet = Arrays.copyOf(encoded, written);
        if (epoch != captureEpoch || !captureAuthorized) return;
        // Example: from 0 with a FRAME of 960, successive packets carry 960, 1920 and so on,
        // wrapping modulo 2^32.
        timestamp = (timestamp + VoiceOpus.FRAME) & 0xFFFFFFFFL;
        sendNext(KIND_AUDIO, timestamp, packet, id);
    }

    /**
     * Lazily creates the native encoder once and reuses it across talk sessions. 0 means creation
     * failed or shutdown has already happened.
     */
    private long ensureEncoder() {
        synchronized (encoderLock) {
            if (encoderClosed) return 0L;
            if (encoder == 0L) encoder = VoiceOpus.createEncoder();
            return encoder;
        }
    }

    /**
     * Lock-free read for the common case, then double-checked creation under the peers monitor so
     * two threads cannot create two decoders for one slot. Returns null for an out-of-range slot
     * or when the decoder cannot be created.
     */
    private RemotePeer peer(int slot, boolean create) {
        if (slot < 0 || slot >= MAX_REMOTE) return null;
        RemotePeer peer = peers.get(slot);
        if (peer != null || !create) return peer;
        synchronized (peers) {
            peer = peers.get(slot);
            if (peer != null) return peer;
            long value = VoiceOpus.createDecoder();
            if (value == 0L) return null;
            peer = new RemotePeer(slot, value);
            peers.set(slot, peer);
            return peer;
        }
    }

    /**
     * Opens the audio output on the calling thread so a failure aborts runMedia, then starts a
     * mixer thread bound to a new playbackId.
     */
    private void startPlayback() {
        final VoiceAudio.Output output;
        try { output = new VoiceAudio.Output(); }
        catch (RuntimeException exception) {
            throw new IllegalStateException("Audio output unavailable", exception);
        }
        audioOutput = output;
        playbackRunning = true;
        final long id = ++playbackId;
        Thread thread = new Thread(new Runnable() {
            public void run() {
                int[] mix = new int[VoiceOpus.FRAME];
                short[] pcm = new short[VoiceOpus.FRAME];
                long next = System.nanoTime();
                long meter = 0L;
                try {
                    // Each iteration takes one frame from every playing peer, averages them when
                    // more than one contributes, clamps to 16 bits and writes, pacing itself at 20
                    // ms per iteration.
                    while (playbackRunning && connected && id == playbackId) {
                        Arrays.fill(mix, 0);
                        int sources = 0;
                        for (int slot = 0; slot < MAX_REMOTE; slot++) {
                            RemotePeer peer = peers.get(slot);
                            if (peer == null) continue;
                            short[] frame = peer.next();
                            if (frame == null) continue;
                            sources++;
                            for (int index = 0; index < VoiceOpus.FRAME; index++) mix[index] += frame[index];
                        }
                        // Example: samples 20000 and 16000 from two peers sum to 36000 and average
                        // to 18000. A single source passes unchanged, and the clamp catches any
                        // remaining overflow.
                        if (sources > 1) for (int index = 0; index < VoiceOpus.FRAME; index++) mix[index] /= sources;
                        for (int index = 0; index < VoiceOpus.FRAME; index++) {
                            int value = mix[index];
                            if (value > Short.MAX_VALUE) value = Short.MAX_VALUE;
                            else if (value < Short.MIN_VALUE) value = Short.MIN_VALUE;
                            pcm[index] = (short) value;
                        }
                        // A failed write ends playback. The finally block still closes the output.
                        if (!output.write(pcm)) return;
                        long now = System.nanoTime();
                        // Speaking peers are recounted at most every 250 ms, and the listener is
                        // called only on a change.
                        if (now - meter >= 250_000_000L) {
                            int speaking = 0;
                            for (int slot = 0; slot < MAX_REMOTE; slot++) {
                                RemotePeer peer = peers.get(slot);
                                if (peer != null && peer.isSpeaking(now)) speaking++;
                            }
                            if (speaking != lastSpeakerCount) {
                                lastSpeakerCount = speaking;
                                listener.onVoiceSpeakers(speaking);
                            }
                            meter = now;
                        }
                        // Deadline-based pacing keeps the average period at 20 ms despite jitter
                        // in the work above. If it falls behind, the deadline snaps to now instead
                        // of bursting to catch up.
                        next += 20_000_000L;
                        long wait = next - now;
                        if (wait > 0L) {
                            try { Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L)); }
                            catch (InterruptedException exception) {
                                Thread.currentThread().interrupt();
                                break;
                            }
                        } else {
                            next = now;
                        }
                    }
                } catch (Throwable throwable) {
                } finally {
                    output.close();
                    // Cleared only if no newer playback has replaced it.
                    if (audioOutput == output) audioOutput = null;
                }
            }
        }, "BS8VoicePlayback");
        thread.setDaemon(true);
        playbackThread = thread;
        // If the thread cannot start, the output opened above is released and the error goes back
        // to runMedia.
        try { thread.start(); }
        catch (RuntimeException | Error throwable) {
            audioOutput = null;
            playbackRunning = false;
            output.close();
            throw throwable;
        }
    }

    /**
     * Wakes every 2 s. When nothing is in flight and nothing was written for 10 s, it sends a STOP
     * control frame, which also refreshes lastSent, so an idle link still carries traffic.
     */
    private void startHeartbeat() {
        if (heartbeatRunning) return;
        heartbeatRunning = true;
        final long id = ++heartbeatId;
        Thread thread = new Thread(new Runnable() {
            public void run() {
                while (heartbeatRunning && connected && id == heartbeatId) {
                    try { Thread.sleep(2_000L); }
                    catch (InterruptedException exception) { Thread.currentThread().interrupt(); return; }
                    if (!connected || talking || pendingStart != 0L) continue;
                    if (System.nanoTime() - lastSent >= HEARTBEAT_NS) sendControl(KIND_STOP);
                }
            }
        }, "BS8VoiceHeartbeat");
        thread.setDaemon(true);
        heartbeatThread = thread;
        thread.start();
    }

    private long sendNext(int kind, long mediaTimestamp, byte[] payload) {
        return sendNext(kind, mediaTimestamp, payload, -1L);
    }

    /**
     * Builds and writes one frame under sendLock so audio and control writes never interleave on
     * the stream. Returns the sequence number used, or 0 when the frame was not sent. An
     * expectedId of -1 skips the connection-generation check.
     */
    private long sendNext(int kind, long mediaTimestamp, byte[] payload, long expectedId) {
        int payloadLength = payload == null ? 0 : payload.length;
        if (payloadLength < 0 || payloadLength > VoiceOpus.MAX_PACKET) return 0L;
        synchronized (sendLock) {
            if (expectedId >= 0L && expectedId != connectId) return 0L;
            OutputStream out = output;
            if (!connected || out == null) return 0L;
            if (kind == KIND_AUDIO && !talking) return 0L;
            // A START is written only while a request is still pending and wanted, so a stopTalk
            // that runs before the control thread reaches the socket cancels it.
            if (kind == KIND_START && (pendingStart == 0L || !wantTalk)) return 0L;
            long value = nextSequence();
            // Storing the real sequence number here is what the server's START echo is later
            // matched against.
            if (kind == KIND_START) pendingStart = value;
            byte[] frame = new byte[HEADER_SIZE + payloadLength];
            // Example: a 60-byte packet gives length 70 (0x0046) and a 72-byte frame.
            int length = HEADER_SIZE - 2 + payloadLength;
            frame[0] = (byte) (length >>> 8);
            frame[1] = (byte) length;
            frame[2] = (byte) kind;
            frame[3] = (byte) 255;
            writeInt(frame, 4, value);
            writeInt(frame, 8, mediaTimestamp);
            if (payloadLength > 0) System.arraycopy(payload, 0, frame, HEADER_SIZE, payloadLength);
            try {
                out.write(frame);
                out.flush();
                lastSent = System.nanoTime();
                return value;
            } catch (IOException exception) {
                // A failed write takes down the whole session instead of leaving a half-written
                // stream.
                closeMedia();
                return 0L;
            }
        }
    }

    /**
     * Called from runMedia's finally block. For a superseded attempt it only closes that attempt's
     * socket. For the current one it resets all link state, retires the playback and heartbeat
     * threads via their ids, stops capture and flushes every peer, then reports an error unless
     * the close was deliberate.
     */
    private void networkEnded(long id, SSLSocket local) {
        synchronized (lock) {
            if (id != connectId) {
                closeQuietly(local);
                return;
            }
            connected = false;
            connecting = false;
            wantTalk = false;
            talking = false;
            pendingStart = 0L;
            socket = null;
            input = null;
            output = null;
        }
        closeQuietly(local);
        playbackRunning = false;
        playbackId++;
        heartbeatRunning = false;
        heartbeatId++;
        stopCapture();
        for (int slot = 0; slot < MAX_REMOTE; slot++) {
            RemotePeer peer = peers.get(slot);
            if (peer != null) peer.onStop();
        }
        if (!isClosing()) state(STATE_ERROR, "СЕТЬ");
    }

    /**
     * Deliberate teardown, usable from any thread. Bumping connectId first makes the network
     * thread's later networkEnded call stale, so it only closes its socket. The playback thread is
     * interrupted so it leaves its sleep at once.
     */
    void closeMedia() {
        SSLSocket local;
        synchronized (lock) {
            connectId++;
            connected = false;
            connecting = false;
            wantTalk = false;
            talking = false;
            pendingStart = 0L;
            local = socket;
            socket = null;
            input = null;
            output = null;
            audioOutput = null;
        }
        playbackRunning = false;
        playbackId++;
        heartbeatRunning = false;
        heartbeatId++;
        stopCapture();
        for (int slot = 0; slot < MAX_REMOTE; slot++) {
            RemotePeer peer = peers.get(slot);
            if (peer != null) peer.onStop();
        }
        closeQuietly(local);
        Thread playback = playbackThread;
        if (playback != null) playback.interrupt();
        state(STATE_OFF, mode == MODE_MUTE ? "ВЫКЛ" : "ГОЛОС");
    }

    /**
     * Final teardown. The control executor is stopped, the encoder is destroyed and blocked from
     * being recreated, and every peer is removed before their decoders are freed on a background
     * thread.
     */
    void shutdown() {
        closeMedia();
        controlWriter.shutdownNow();
        synchronized (encoderLock) {
            encoderClosed = true;
            if (encoder != 0L) VoiceOpus.destroyEncoder(encoder);
            encoder = 0L;
        }
        final RemotePeer[] old = new RemotePeer[MAX_REMOTE];
        boolean any = false;
        synchronized (peers) {
            for (int slot = 0; slot < MAX_REMOTE; slot++) {
                old[slot] = peers.get(slot);
                any |= old[slot] != null;
                peers.set(slot, null);
            }
        }
        if (!any) return;
        Thread thread = new Thread(new Runnable() {
            public void run() {
                for (RemotePeer peer : old) if (peer != null) peer.close();
            }
        }, "BS8VoiceCleanup");
        thread.setDaemon(true);
        thread.start();
    }

    private void state(int code, String label) {
        Listener current = listener;
        if (current != null) current.onVoiceState(code, label);
    }

    /**
     * Example: after 2^32 calls the counter wraps back through 0.
     */
    private long nextSequence() { return sequence.getAndIncrement() & 0xFFFFFFFFL; }

    /**
     * Keeps only TLS 1.2 and 1.3 from what the socket supports, and fails outright if neither is
     * available.
     */
    private static void enableModernTls(SSLSocket socket) {
        List<String> selected = new ArrayList<String>();
        for (String protocol : socket.getSupportedProtocols()) {
            if ("TLSv1.2".equals(protocol) || "TLSv1.3".equals(protocol)) selected.add(protocol);
        }
        if (selected.isEmpty()) throw new IllegalStateException("TLS 1.2+ unavailable");
        socket.setEnabledProtocols(selected.toArray(new String[selected.size()]));
    }

    private static byte[] readExact(InputStream input, int length, int timeoutMs) throws IOException {
        byte[] result = new byte[length];
        readFully(input, result, 0, length);
        return result;
    }

    /**
     * Loops until exactly length bytes arrive. End of stream throws EOFException, which runMedia
     * reports as a network error.
     */
    private static void readFully(InputStream input, byte[] target, int offset, int length) throws IOException {
        int read = 0;
        while (read < length) {
            int count = input.read(target, offset + read, length - read);
            if (count < 0) throw new EOFException("Media connection ended");
            if (count == 0) continue;
            read += count;
        }
    }

    /**
     * Big-endian unsigned 32-bit read. Example: bytes 00 00 01 02 give 258.
     */
    private static long readUInt(byte[] source, int offset) {
        return ((long) (source[offset] & 0xFF) << 24)
                | ((long) (source[offset + 1] & 0xFF) << 16)
                | ((long) (source[offset + 2] & 0xFF) << 8)
                | (long) (source[offset + 3] & 0xFF);
    }

    /**
     * Writes the low 32 bits of value big-endian; higher bits are dropped.
     */
    private static void writeInt(byte[] target, int offset, long value) {
        target[offset] = (byte) (value >>> 24);
        target[offset + 1] = (byte) (value >>> 16);
        target[offset + 2] = (byte) (value >>> 8);
        target[offset + 3] = (byte) value;
    }

    private static void closeQuietly(SSLSocket candidate) {
        if (candidate == null) return;
        try { candidate.close(); } catch (IOException ignored) {}
    }

    /**
     * Accepts exactly 64 hex digits in either case and returns 32 bytes, or null on any other
     * length or non-hex character. Example: the pair "0a" becomes byte 0x0A.
     */
    private static byte[] decodeHex(String value) {
        if (value == null || value.length() != 64) return null;
        byte[] result = new byte[32];
        for (int index = 0; index < result.length; index++) {
            int high = Character.digit(value.charAt(index * 2), 16);
            int low = Character.digit(value.charAt(index * 2 + 1), 16);
            if (high < 0 || low < 0) return null;
            result[index] = (byte) ((high << 4) | low);
        }
        return result;
    }

    /**
     * Per-sender receive state: a decoder handle and a jitter queue of decoded frames. All methods
     * are synchronized because the network thread fills the queue while the playback thread drains
     * it.
     */
    private static final class RemotePeer {
        final int slot;
        long decoder;
        final ArrayDeque<short[]> queue = new ArrayDeque<short[]>();
        boolean started;
        boolean playing;
        int concealed;
        boolean speaking;
        long lastVoice;

        RemotePeer(int slot, long decoder) {
            this.slot = slot;
            this.decoder = decoder;
        }

        /**
         * A START from this peer clears old audio so the next utterance begins with a fresh
         * buffer.
         */
        synchronized void onStart() {
            started = true;
            playing = false;
            concealed = 0;
            queue.clear();
        }

        synchronized void onStop() {
            started = false;
            playing = false;
            concealed = 0;
            queue.clear();
            speaking = false;
        }

        /**
         * Decodes immediately and keeps only full-size frames. A packet also starts playback
         * state, so audio that arrives without a START is still heard. The frame's RMS updates the
         * speaking mark.
         */
        synchronized void onPacket(byte[] opus) {
            if (decoder == 0L || opus == null || opus.length == 0) return;
            started = true;
            short[] frame = new short[VoiceOpus.FRAME];
            int samples = VoiceOpus.decode(decoder, opus, opus.length, frame);
            if (samples != VoiceOpus.FRAME) return;
            if (queue.size() >= JITTER_MAX) queue.removeFirst();
            queue.addLast(frame);
            long energy = 0L;
            for (short value : frame) energy += (long) value * value;
            double rms = Math.sqrt(energy / (double) VoiceOpus.FRAME);
            if (rms > SPEAK_ENERGY) {
                lastVoice = System.nanoTime();
                speaking = true;
            }
        }

        /**
         * Returns nothing until JITTER_MIN frames are buffered, then plays continuously. When the
         * queue runs dry, up to three decoder-concealed frames fill the gap before the peer stops
         * and must rebuffer.
         */
        synchronized short[] next() {
            if (!started) return null;
            if (queue.size() < JITTER_MIN && !playing) return null;
            playing = true;
            if (!queue.isEmpty()) {
                concealed = 0;
                return queue.removeFirst();
            }
            if (concealed < 3 && decoder != 0L) {
                short[] frame = new short[VoiceOpus.FRAME];
                if (VoiceOpus.conceal(decoder, frame) == VoiceOpus.FRAME) {
                    concealed++;
                    return frame;
                }
            }
            playing = false;
            concealed = 0;
            return null;
        }

        /**
         * The speaking mark expires once no loud frame has arrived within HANGOVER_NS.
         */
        synchronized boolean isSpeaking(long now) {
            if (speaking && now - lastVoice > HANGOVER_NS) speaking = false;
            return speaking;
        }

        /**
         * Frees the native decoder. Later packets are ignored because the handle is then 0.
         */
        synchronized void close() {
            if (decoder != 0L) VoiceOpus.destroyDecoder(decoder);
            decoder = 0L;
            queue.clear();
        }
    }
}
