/*
 * Tests the voice path from end to end. The GameApp's dock shows a status label and a push-to-talk
 * label, and VoiceBridge takes invites as JSON control messages. The client then joins a TLS voice
 * server from the host stubs, whose key is pinned through bs8.voice.pin. A shadow microphone feeds
 * a 440 Hz tone at 48 kHz in real time, and Member acts as a second channel member over the raw
 * framed protocol to check the floor, decode audio or speak back. Scripted replaces the server to
 * send chosen frames; the last tests drive the peer buffer, the mode dialog, permissions and the
 * resampler.
 */
package com.sellerex.brawlstars.pay;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sellerex.brawlstars.GameApp;
import com.sellerex.host.Host;
import com.sellerex.host.ShortWriteAudioTrack;
import com.sellerex.stubs.StubTls;
import com.sellerex.stubs.VoiceServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VoiceTest {
    private ActivityController<GameApp> controller;
    private TextView status;
    private TextView ptt;

    /** A 440 Hz tone at the given rate, continuing from sample index at. */
    static short[] tone(int count, int rate, long at) {
        short[] samples = new short[count];
        // Sample i is 8000·sin(2π·440·(at+i)/rate), so passing the running index keeps the phase
        // continuous across calls; amplitude 8000 gives an RMS near 5657.
        for (int i = 0; i < count; i++) samples[i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * (at + i) / rate));
        return samples;
    }

    static double rms(short[] samples) {
        double sum = 0;
        // The cast to double keeps the squares from overflowing int; an empty array gives NaN and
        // silence gives 0.
        for (short s : samples) sum += s * (double) s;
        return Math.sqrt(sum / samples.length);
    }

    @Before
    public void game() throws Exception {
        Host.startServers();
        // The host's microphone: a tone at 48 kHz, paced like a real one.
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            // The sample position carried between reads, so successive reads form one unbroken
            // tone.
            long at;

            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                try {
                    // Sleeping size/48 ms paces the source at 48 samples per millisecond: a read
                    // of 960 samples takes 20 ms.
                    Thread.sleep(size / 48);
                } catch (InterruptedException e) {
                    return 0;
                }
                System.arraycopy(tone(size, 48000, at), 0, data, offset, size);
                at += size;
                return size;
            }
        });
        start();
    }

    private void start() throws Exception {
        controller = Robolectric.buildActivity(GameApp.class).setup();
        ViewGroup content = controller.get().findViewById(android.R.id.content);
        // The voice dock is the content view's second child and is added after setup, so start
        // waits for it before taking the status and talk labels.
        assertTrue(Host.turn(() -> content.getChildCount() == 2, 3000));
        ViewGroup dock = (ViewGroup) content.getChildAt(1);
        status = (TextView) dock.getChildAt(0);
        ptt = (TextView) dock.getChildAt(1);
    }

    @After
    public void end() {
        ShadowAudioRecord.clearSource();
        controller.pause().stop().destroy();
    }

    private boolean shows(TextView view, String text) {
        // Waits up to 5 s for the exact text and returns false if it never appears.
        return Host.turn(() -> view.getText().toString().equals(text), 5000);
    }

    private void touch(int action) {
        // A touch at (1, 1) with the given action, followed by a short turn so the bridge reacts
        // before the next check.
        ptt.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 1, 1, 0));
        Host.turn(() -> false, 20);
    }

    /** Another member of the voice channel, speaking the protocol as a client. */
    static final class Member implements AutoCloseable {
        final Socket socket;
        final DataInputStream in;
        final OutputStream out;

        Member(byte[] invite) throws Exception {
            // The ticket is 64 hex digits; the join is the 8-byte ASCII magic padded to 40 bytes,
            // with the 32 ticket bytes in positions 8 to 39.
            String ticket = new JSONObject(new String(invite, StandardCharsets.UTF_8)).getString("ticket");
            // The context pins the voice server's key, exactly as the app's own client would.
            socket = GameTlsProxy.context("127.0.0.1", System.getProperty("bs8.voice.pin")).getSocketFactory()
                    .createSocket("127.0.0.1", Integer.getInteger("bs8.voice.port"));
            socket.setSoTimeout(5000);
            in = new DataInputStream(socket.getInputStream());
            out = socket.getOutputStream();
            byte[] join = Arrays.copyOf("BS8VC001".getBytes(StandardCharsets.US_ASCII), 40);
            // Each pair of hex digits gives one byte: a ticket starting "ab" puts 0xab at join[8].
            for (int i = 0; i < 32; i++) join[8 + i] = (byte) Integer.parseInt(ticket.substring(2 * i, 2 * i + 2), 16);
            out.write(join);
            // Reading the 12-byte reply finishes the join before any frame is sent or read.
            in.readFully(new byte[12]);
        }

        void send(int kind, long value, byte[] payload) throws Exception {
            // Header layout used on both sides: byte 1 is the length counted from byte 2, which is
            // 10 plus the payload. Byte 2 is the kind, byte 3 the sender, and bytes 4 to 7 a
            // sequence or value. Here the sender is 255, only the low byte of value is written,
            // and the payload must stay at or below 245 bytes so the length fits in one byte.
            byte[] frame = new byte[12 + payload.length];
            frame[1] = (byte) (10 + payload.length);
            frame[2] = (byte) kind;
            frame[3] = (byte) 255;
            frame[7] = (byte) value;
            System.arraycopy(payload, 0, frame, 12, payload.length);
            out.write(frame);
        }

        /** The next frame of the given kind: its sender and payload. */
        Object[] next(int kind) throws Exception {
            while (true) {
                byte[] header = new byte[12];
                in.readFully(header);
                // The payload is the length byte minus the 10 header bytes after it; a length of
                // 0x14 gives 10 bytes. Frames of other kinds are read in full and skipped.
                byte[] payload = new byte[(header[1] & 0xff) - 10];
                in.readFully(payload);
                if (header[2] == kind) return new Object[] { header[3] & 0xff, payload };
            }
        }

        @Override
        public void close() throws Exception {
            socket.close();
        }
    }

    @Test
    public void talkPathSendsTheMicrophoneToTheOtherMembersWhileHoldingTheFloor() throws Exception {
        // Granting the permission first lets the talk path open the microphone without a request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        List<String> labels = new ArrayList<>();
        // Every label the talk button shows is recorded, since the connecting label may pass
        // before shows() could see it.
        ptt.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence text, int start, int count, int after) { }
            public void onTextChanged(CharSequence text, int start, int before, int count) { }
            public void afterTextChanged(Editable text) { labels.add(text.toString()); }
        });
        VoiceBridge.onMatchScope(true);
        // The invite's first argument is the slot, so this client joins as slot 1 and the member
        // below as slot 2.
        VoiceBridge.onControl(Host.voice.invite(1, 0));
        assertTrue(shows(status, "РАЦИЯ СЛУШАЮ"));
        assertTrue(labels.contains("ПОДКЛ."));
        try (Member other = new Member(Host.voice.invite(2, 1))) {
            touch(MotionEvent.ACTION_DOWN);
            assertTrue(shows(ptt, "ГОВОРЮ"));
            // The server passes the START on to the other member with the talker's slot, 1, as
            // sender.
            assertEquals(1, other.next(VoiceServer.START)[0]);
            long decoder = VoiceOpus.createDecoder();
            short[] pcm = new short[VoiceOpus.FRAME];
            // Ten audio frames from slot 1 must each decode to a full frame; pcm keeps only the
            // last, which the level check uses.
            for (int i = 0; i < 10; i++) {
                Object[] audio = other.next(VoiceServer.AUDIO);
                assertEquals(1, audio[0]);
                byte[] packet = (byte[]) audio[1];
                assertEquals(VoiceOpus.FRAME, VoiceOpus.decode(decoder, packet, packet.length, pcm));
            }
            VoiceOpus.destroyDecoder(decoder);
            // The tone's RMS is near 5657, so a value above 2000 shows real audio arrived and not
            // silence.
            assertTrue("decoded rms " + rms(pcm), rms(pcm) > 2000);
            touch(MotionEvent.ACTION_UP);
            assertEquals(1, other.next(VoiceServer.STOP)[0]);
            assertTrue(shows(ptt, "УДЕРЖИВАТЬ"));

            // The other member takes the floor, and its START comes back with sender 2, so a press
            // now gets "ЗАНЯТО".
            other.send(VoiceServer.START, 5, new byte[0]);
            assertEquals(2, other.next(VoiceServer.START)[0]);
            touch(MotionEvent.ACTION_DOWN);
            assertTrue(shows(ptt, "ЗАНЯТО"));
            touch(MotionEvent.ACTION_UP);
        }
    }

    @Test
    public void alwaysOnRetriesWhileAnotherMemberHoldsTheFloor() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        choose("ВСЕГДА ВКЛЮЧЁН");
        assertTrue(shows(status, "МИКРОФОН ON"));
        try (Member other = new Member(Host.voice.invite(6, 1))) {
            // The member takes the floor before this client joins, so the always-on microphone
            // finds the floor taken.
            other.send(VoiceServer.START, 9, new byte[0]);
            assertEquals(6, other.next(VoiceServer.START)[0]);
            VoiceBridge.onMatchScope(true);
            VoiceBridge.onControl(Host.voice.invite(7, 0));
            assertTrue(shows(status, "МИКРОФОН ЗАНЯТО"));
            // Releasing the floor lets the waiting client retry and win, after which audio from
            // slot 7 follows.
            other.send(VoiceServer.STOP, 10, new byte[0]);
            assertTrue(shows(status, "МИКРОФОН ГОВОРЮ"));
            assertEquals(7, other.next(VoiceServer.AUDIO)[0]);
        }
    }

    @Test
    public void listenPathPlaysAnotherMemberAndCountsTheSpeaker() throws Exception {
        VoiceBridge.onMatchScope(true);
        assertTrue(shows(status, "РАЦИЯ PTT"));
        String good = new String(Host.voice.invite(3, 0), StandardCharsets.UTF_8);
        // Three corrupted invites: a ticket two hex digits short, slot 12, and an op other than
        // voice_invite; none may change the status.
        for (String bad : new String[] { good.replaceAll("\"ticket\":\"..", "\"ticket\":\""),
                good.replace("\"slot\":3", "\"slot\":12"), good.replace("voice_invite", "voice_kick") })
            VoiceBridge.onControl(bad.getBytes(StandardCharsets.UTF_8));
        Host.turn(() -> false, 300);
        assertEquals("РАЦИЯ PTT", status.getText().toString());

        VoiceBridge.onControl(good.getBytes(StandardCharsets.UTF_8));
        assertTrue(shows(status, "РАЦИЯ СЛУШАЮ"));
        // Reset so that only this playback counts toward the value checked below.
        ShortWriteAudioTrack.loudest = 0;
        try (Member other = new Member(Host.voice.invite(4, 1))) {
            other.send(VoiceServer.START, 1, new byte[0]);
            long encoder = VoiceOpus.createEncoder();
            List<byte[]> packets = new ArrayList<>();
            for (int i = 0; i < 100; i++) {
                byte[] packet = new byte[VoiceOpus.MAX_PACKET];
                // Each packet starts 320 samples after the last, 20 ms at 16 kHz, so the 100
                // packets form two seconds of one continuous tone.
                int length = VoiceOpus.encode(encoder, tone(VoiceOpus.FRAME, 16000, i * 320L), VoiceOpus.FRAME, packet);
                packets.add(Arrays.copyOf(packet, length));
            }
            VoiceOpus.destroyEncoder(encoder);
            // One packet every 20 ms, the length of audio each carries; any send failure just ends
            // the loop.
            Thread speaker = new Thread(() -> {
                try {
                    for (byte[] packet : packets) {
                        other.send(VoiceServer.AUDIO, 2, packet);
                        Thread.sleep(20);
                    }
                } catch (Exception ignored) {
                }
            });
            speaker.start();
            assertTrue(shows(status, "РАЦИЯ 1 ГОВОРИТ"));
            speaker.join();
            assertTrue("played " + ShortWriteAudioTrack.loudest, ShortWriteAudioTrack.loudest > 2000);
        }
        // Leaving match scope leaves the channel, and the status falls back to "РАЦИЯ ГОЛОС".
        VoiceBridge.onMatchScope(false);
        assertTrue(shows(status, "РАЦИЯ ГОЛОС"));

        VoiceBridge.onControl(good.getBytes(StandardCharsets.UTF_8));
        assertTrue(shows(status, "РАЦИЯ СЛУШАЮ"));
        // Pausing the activity also leaves the channel.
        controller.pause();
        assertTrue(shows(status, "РАЦИЯ ГОЛОС"));
        controller.resume();
    }

    @Test
    public void aMediaServerWithAnotherKeyIsRefused() throws Exception {
        int port = Integer.getInteger("bs8.voice.port");
        // The shared server is closed so the impostor can bind its port; finally puts a fresh one
        // back for later tests.
        Host.voice.close();
        try (VoiceServer impostor = new VoiceServer(port, "noauth")) {
            VoiceBridge.onMatchScope(true);
            VoiceBridge.onControl(impostor.invite(5, 0));
            assertTrue(shows(status, "РАЦИЯ СЕТЬ"));
        } finally {
            Host.voice = new VoiceServer(port, "game");
        }
    }

    /** A media server that answers the join, then runs the given script against the client's frames. */
    static final class Scripted extends StubTls {
        interface Script { void run(DataInputStream in, OutputStream out) throws Exception; }

        final Script script;

        Scripted(Script script) throws Exception {
            super(Integer.getInteger("bs8.voice.port"), "game");
            this.script = script;
        }

        @Override
        protected void serve(Socket socket) throws Exception {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            in.readFully(new byte[40]);
            byte[] ack = Arrays.copyOf("BS8VS001".getBytes(StandardCharsets.US_ASCII), 12);
            ack[9] = 8;
            socket.getOutputStream().write(ack);
            script.run(in, socket.getOutputStream());
        }
    }

    static byte[] frame(int kind, int sender, byte[] sequence, int length) {
        byte[] frame = new byte[12];
        // The length is written as given, so a test can send values outside the valid range.
        frame[1] = (byte) length;
        frame[2] = (byte) kind;
        frame[3] = (byte) sender;
        System.arraycopy(sequence, 0, frame, 4, 4);
        return frame;
    }

    private void scripted(Scripted.Script script, Runnable then) throws Exception {
        // The stub server is swapped for a Scripted one on the same port, and a fixed invite with
        // ticket "ab" × 32 and slot 8 is sent; finally restores the stub.
        Host.voice.close();
        try (Scripted server = new Scripted(script)) {
            VoiceBridge.onMatchScope(true);
            VoiceBridge.onControl(("{\"channel\":\"voice\",\"op\":\"voice_invite\",\"ok\":true,\"ticket\":\""
                    + "ab".repeat(32) + "\",\"slot\":8,\"team\":0}").getBytes(StandardCharsets.UTF_8));
            then.run();
        } finally {
            Host.voice = new VoiceServer(Integer.getInteger("bs8.voice.port"), "game");
        }
    }

    @Test
    public void theFloorIsGrantedOnlyByTheEchoOfTheOwnStart() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The script reads the client's START and first answers with a START whose sequence
        // differs in the last byte. After 300 ms it sends the exact echo, then reads the closing
        // frame.
        scripted((in, out) -> {
            byte[] start = new byte[12];
            in.readFully(start);
            byte[] other = Arrays.copyOfRange(start, 4, 8);
            other[3]++;
            out.write(frame(VoiceServer.START, 8, other, 10));
            Thread.sleep(300);
            out.write(frame(VoiceServer.START, 8, Arrays.copyOfRange(start, 4, 8), 10));
            in.readFully(new byte[12]);
        }, () -> {
            assertTrue(shows(status, "РАЦИЯ СЛУШАЮ"));
            touch(MotionEvent.ACTION_DOWN);
            assertTrue(shows(status, "РАЦИЯ ЗАПРОС"));
            // Before the true echo the status must stay at "РАЦИЯ ЗАПРОС"; a START with a foreign
            // sequence must not grant the floor.
            Host.turn(() -> false, 150);
            assertEquals("РАЦИЯ ЗАПРОС", status.getText().toString());
            assertTrue(shows(ptt, "ГОВОРЮ"));
            touch(MotionEvent.ACTION_UP);
        });
    }

    @Test
    public void aFrameOutsideTheLengthLimitsDropsTheConnection() throws Exception {
        scripted((in, out) -> {
            // A frame at the 255 length limit with its full 245-byte payload, then a header
            // claiming length 0, then one stray byte; the client must drop the link.
            out.write(frame(VoiceServer.AUDIO, 2, new byte[4], 255));
            out.write(new byte[245]);
            out.write(frame(VoiceServer.AUDIO, 2, new byte[4], 0));
            out.write(0x0f);
            Thread.sleep(2000);
        }, () -> assertTrue(shows(status, "РАЦИЯ СЕТЬ")));
    }

    @Test
    public void aRemotePeerBuffersThreeFramesThenConcealsUpToThree() throws Exception {
        // RemotePeer is not public, so it is built and driven by reflection, with slot 4 and a
        // fresh decoder.
        Class<?> type = Class.forName("com.sellerex.brawlstars.pay.VoiceClient$RemotePeer");
        java.lang.reflect.Constructor<?> make = type.getDeclaredConstructor(int.class, long.class);
        make.setAccessible(true);
        Object peer = make.newInstance(4, VoiceOpus.createDecoder());
        java.lang.reflect.Method packet = type.getDeclaredMethod("onPacket", byte[].class);
        java.lang.reflect.Method next = type.getDeclaredMethod("next");
        long encoder = VoiceOpus.createEncoder();
        byte[] buffer = new byte[VoiceOpus.MAX_PACKET];
        List<Object> played = new ArrayList<>();
        for (int i = 0; i < 12; i++) {
            int length = VoiceOpus.encode(encoder, tone(VoiceOpus.FRAME, 16000, i * 320L), VoiceOpus.FRAME, buffer);
            packet.invoke(peer, (Object) Arrays.copyOf(buffer, length));
            // Nothing plays until three packets are buffered, so next returns null after the first
            // and second packets.
            if (i < 2) assertEquals(null, next.invoke(peer));
        }
        VoiceOpus.destroyEncoder(encoder);
        // Draining the peer gives ten decoded frames plus three concealed ones, then null once
        // concealment runs out.
        for (Object frame; (frame = next.invoke(peer)) != null; ) played.add(frame);
        assertEquals(10 + 3, played.size());
        assertEquals(null, next.invoke(peer));
    }

    private void choose(String mode) {
        // Clicking the status opens the mode dialog; the label's grandparent is the clickable row.
        status.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        View row = find(dialog.getWindow().getDecorView(), mode);
        ((View) row.getParent().getParent()).performClick();
        Host.turn(() -> false, 50);
    }

    private static View find(View view, String text) {
        // Depth-first search for a TextView with exactly this text; null when none matches.
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return view;
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    private void answerPermission(int result) throws Exception {
        Activity activity = controller.get();
        // Waits for the permission request the app starts for a result, then answers it with the
        // given code, granting the shadow permission first when the code is a grant.
        assertTrue(Host.turn(() -> shadowOf(activity).peekNextStartedActivityForResult() != null, 2000));
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        if (result == PackageManager.PERMISSION_GRANTED)
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[] { Manifest.permission.RECORD_AUDIO })
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] { result }));
    }

    private static int lifecycleCallbacks() throws Exception {
        // The count of registered lifecycle callbacks is read from Application's private list by
        // reflection.
        Field field = Application.class.getDeclaredField("mActivityLifecycleCallbacks");
        field.setAccessible(true);
        return ((List<?>) field.get(RuntimeEnvironment.getApplication())).size();
    }

    @Test
    public void modeIsChosenInTheDialogKeptAcrossARestartAndAsksForTheMicrophone() throws Exception {
        choose("ВЫКЛЮЧЕН");
        assertTrue(shows(status, "ГОЛОС ВЫКЛ"));
        int callbacks = lifecycleCallbacks();
        controller.pause().stop().destroy();
        // A new activity must show the mode chosen before the restart.
        start();
        assertTrue(shows(status, "ГОЛОС ВЫКЛ"));
        // The destroyed game's bridge no longer listens to the application.
        assertEquals(callbacks, lifecycleCallbacks());

        choose("ВСЕГДА ВКЛЮЧЁН");
        answerPermission(PackageManager.PERMISSION_DENIED);
        assertTrue(shows(status, "ГОЛОС НЕТ MIC"));
        choose("ВСЕГДА ВКЛЮЧЁН");
        answerPermission(PackageManager.PERMISSION_GRANTED);
        assertTrue(shows(status, "МИКРОФОН ON"));
        // A later denial arriving through onPermissionResult turns voice off again.
        VoiceBridge.onPermissionResult(22099, new String[] { Manifest.permission.RECORD_AUDIO },
                new int[] { PackageManager.PERMISSION_DENIED });
        assertTrue(shows(status, "ГОЛОС ВЫКЛ"));
    }

    @Test
    public void resamplerTurnsFortyEightKilohertzIntoFramesAndCarriesThePosition() {
        List<short[]> frames = new ArrayList<>();
        // Each call consumes 48 kHz input and emits 320-sample frames, keeping its position
        // between feeds; clone() is needed if the frame array is reused.
        VoiceAudio.Resampler resampler = new VoiceAudio.Resampler(48000, frame -> frames.add(frame.clone()));
        short[] ramp = new short[961];
        for (int i = 0; i < ramp.length; i++) ramp[i] = (short) i;
        resampler.feed(ramp, ramp.length);
        assertEquals(1, frames.size());
        // Output sample j is input sample 3j: 3 × 319 = 957. The frame uses 960 inputs and leaves
        // sample 960 over.
        assertEquals(957, frames.get(0)[319]);
        resampler.feed(ramp, 958);
        assertEquals(2, frames.size());
        // The leftover 960 starts the next frame, and the next pick is overall index 963, which is
        // index 2 of the second feed, so the position carries across feeds.
        assertEquals(960, frames.get(1)[0]);
        assertEquals(2, frames.get(1)[1]);
    }
}
