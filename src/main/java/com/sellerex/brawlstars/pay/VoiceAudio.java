/*
 * Moves 16-bit mono PCM between the device and the voice codec's fixed format of 16 kHz audio in
 * 320-sample frames. Capture opens the microphone at the first sample rate the device accepts and
 * reads it on its own thread. Each buffer goes to a Resampler, which converts the stream to 16 kHz
 * and hands every completed frame to a FrameSink. Output plays such frames through a streaming
 * AudioTrack that is already playing when its constructor returns. Capture is started once with
 * start() and ended with stop(), and failures on its thread are reported through ErrorSink as a
 * short stage text.
 */
package com.sellerex.brawlstars.pay;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Process;

final class VoiceAudio {
    private VoiceAudio() {}

    /**
     * Called on the capture thread with the Resampler's single reused frame array; the next frame
     * overwrites its contents, so a sink that keeps them must copy them.
     */
    interface FrameSink { void onFrame(short[] frame); }

    /**
     * Called on the capture thread, and only while capture is still running, with a short text
     * naming the step that failed.
     */
    interface ErrorSink { void onAudioError(String stage); }

    /**
     * Converts any input rate to VoiceOpus.RATE by linear interpolation and cuts the result into
     * VoiceOpus.FRAME-sample frames; feed keeps state between calls, so it is fed from the capture
     * thread alone.
     */
    static final class Resampler {
        /**
         * Input samples advanced per output sample: 48000 Hz gives 3.0, 44100 Hz gives 2.75625 and
         * 16000 Hz gives 1.0.
         */
        private final double step;
        /**
         * Fractional read position carried into the next buffer, measured from that buffer's first
         * sample.
         */
        private double position;
        private final short[] frame = new short[VoiceOpus.FRAME];
        private final FrameSink sink;
        /**
         * Samples already placed in frame; kept across feed calls so that a frame can span buffer
         * boundaries.
         */
        private int filled;

        Resampler(int sampleRate, FrameSink sink) {
            if (sampleRate <= 0 || sink == null) throw new IllegalArgumentException("Invalid resampler");
            this.step = sampleRate / (double) VoiceOpus.RATE;
            this.sink = sink;
        }

        void feed(short[] input, int count) {
            if (input == null || count <= 0) return;
            double local = position;
            // Example at 48 kHz with 960 samples: local takes 0, 3, ..., 957, giving 320 outputs,
            // exactly one frame, and ends at 960, so position returns to 0.
            while (local < count) {
                int index = (int) local;
                double fraction = local - index;
                int first = input[index];
                // The last sample has no known successor in this buffer, so it is held flat
                // instead of being interpolated into the next buffer.
                int second = index + 1 < count ? input[index + 1] : first;
                // The result lies between two short values, so the cast below cannot overflow; the
                // int cast truncates toward zero.
                int value = (int) (first + (second - first) * fraction);
                frame[filled++] = (short) value;
                if (filled == frame.length) {
                    sink.onFrame(frame);
                    filled = 0;
                }
                local += step;
            }
            // Carries the overshoot: if the loop stops at local 882.7 after 882 samples, the next
            // call starts reading at 0.7.
            position = local - count;
        }
    }

    /**
     * Owns one AudioRecord and the thread that drains it. The record is released at most once,
     * guarded by inputState and released: by the thread when its loop ends, or by stop() when the
     * thread was never started.
     */
    static final class Capture {
        private final AudioRecord record;
        private final Thread thread;
        private final Resampler resampler;
        /**
         * Orders startRecording on the thread against stop() and release, so the record is never
         * started after it has been released.
         */
        private final Object inputState = new Object();
        /**
         * Cleared by stop() or releaseRecord; volatile because the capture thread polls it between
         * reads.
         */
        private volatile boolean running = true;
        /**
         * Read and written only while holding inputState.
         */
        private boolean released;

        Capture(FrameSink sink, ErrorSink errors) {
            VoiceTrace.mark("VOICE_CAPTURE_SETUP");
            AudioRecord chosen = null;
            int sampleRate = VoiceOpus.RATE;
            // Tried in this order; the first rate whose AudioRecord initialises is kept, and each
            // rejected record is released.
            int[] candidates = new int[] { 48000, 44100, 16000 };
            for (int candidate : candidates) {
                int minimum = AudioRecord.getMinBufferSize(candidate, AudioFormat.CHANNEL_IN_MONO,
                        AudioFormat.ENCODING_PCM_16BIT);
                if (minimum <= 0) continue;
                // At least 20 ms of 16-bit samples, in bytes: 48000 Hz gives 960 samples, which is
                // 1920 bytes.
                int buffer = Math.max(minimum, (candidate / 50) * 2);
                AudioRecord record;
                try {
                    record = new AudioRecord(MediaRecorder.AudioSource.MIC, candidate,
                            AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, buffer);
                } catch (RuntimeException ignored) {
                    // A constructor failure at one rate only moves the search on to the next
                    // candidate.
                    continue;
                }
                if (record.getState() == AudioRecord.STATE_INITIALIZED) {
                    chosen = record;
                    sampleRate = candidate;
                    break;
                }
                record.release();
            }
            if (chosen == null) throw new IllegalStateException("AudioRecord has no usable 16 kHz/48 kHz input");
            VoiceTrace.mark("VOICE_CAPTURE_DEVICE_READY");
            // The rate the record actually reports takes precedence, since the Resampler's step is
            // derived from it.
            if (chosen.getSampleRate() > 0) sampleRate = chosen.getSampleRate();
            this.record = chosen;
            this.resampler = new Resampler(sampleRate, sink);
            // Reads of about 20 ms, which is 960 samples at 48 kHz and never fewer than one
            // 320-sample frame.
            final short[] input = new short[Math.max(VoiceOpus.FRAME, sampleRate / 50)];
            thread = new Thread(new Runnable() {
                @Override public void run() {
                    try {
                        try {
                            Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO);
                        } catch (SecurityException ignored) {}
                        // Because running is checked under the lock, a stop() that came first
                        // prevents the start, and a later stop() waits until startRecording has
                        // returned.
                        synchronized (inputState) {
                            if (!running) return;
                            VoiceTrace.mark("VOICE_CAPTURE_STARTING");
                            record.startRecording();
                        }
                        if (record.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                            if (errors != null) errors.onAudioError("AudioRecord did not start");
                            return;
                        }
                        VoiceTrace.mark("VOICE_CAPTURE_STARTED");
                        // A read of 0 feeds nothing, and the loop checks running again.
                        while (running) {
                            int read = record.read(input, 0, input.length);
                            if (read < 0) {
                                // Failures after stop() are not reported, so reads ended by
                                // stopping stay silent.
                                if (running && errors != null) errors.onAudioError("AudioRecord read " + read);
                                return;
                            }
                            if (read > 0) resampler.feed(input, read);
                        }
                    } catch (Throwable error) {
                        if (running && errors != null) {
                            errors.onAudioError("AudioRecord: " + error.getClass().getSimpleName());
                        }
                    } finally {
                        // Runs on every exit path, including the early returns, so a thread that
                        // was started always releases the record.
                        releaseRecord();
                    }
                }
            }, "BS8VoiceCapture");
            // Daemon, so a capture thread left running does not keep the process alive.
            thread.setDaemon(true);
        }

        /**
         * Call at most once; Thread.start throws if it is repeated.
         */
        void start() { thread.start(); }

        boolean isAlive() { return thread.isAlive(); }

        /**
         * May be called before or after start() and more than once; the record is released here
         * only for a thread that never started, otherwise it is only stopped and the thread's
         * finally block releases it.
         */
        void stop() {
            running = false;
            synchronized (inputState) {
                if (thread.getState() == Thread.State.NEW && !released) {
                    releaseRecord();
                    return;
                }
                if (!released) {
                    try { record.stop(); } catch (RuntimeException ignored) {}
                }
            }
        }

        /**
         * Reached from both threads; the lock and the released flag make every call after the
         * first return without touching the record.
         */
        private void releaseRecord() {
            running = false;
            synchronized (inputState) {
                if (released) return;
                try { record.stop(); } catch (RuntimeException ignored) {}
                try { record.release(); } catch (RuntimeException ignored) {}
                released = true;
            }
        }
    }

    /**
     * Plays 16 kHz mono 16-bit frames in streaming mode; the track is playing once the constructor
     * returns, and close() frees it.
     */
    static final class Output {
        private final AudioTrack track;

        Output() {
            int minimum = AudioTrack.getMinBufferSize(VoiceOpus.RATE, AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT);
            if (minimum <= 0) throw new IllegalStateException("AudioTrack cannot play 16 kHz mono");
            // At least FRAME * 8 bytes, which is 2560 bytes or 1280 samples, four frames of
            // buffering.
            int bytes = Math.max(minimum, VoiceOpus.FRAME * 8);
            AudioAttributes attributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_GAME)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build();
            AudioFormat format = new AudioFormat.Builder()
                    .setSampleRate(VoiceOpus.RATE)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .build();
            track = new AudioTrack(attributes, format, bytes, AudioTrack.MODE_STREAM,
                    AudioManager.AUDIO_SESSION_ID_GENERATE);
            // A failed track is released before throwing, and the same is done if play() fails
            // below.
            if (track.getState() != AudioTrack.STATE_INITIALIZED) {
                track.release();
                throw new IllegalStateException("AudioTrack initialization failed");
            }
            try {
                track.play();
            } catch (RuntimeException error) {
                track.release();
                throw error;
            }
        }

        /**
         * Queues one VoiceOpus.FRAME-sample frame, so frame must hold at least that many samples.
         * Returns true only when all 320 samples were accepted, and false on a write error, on an
         * interrupt during the loop, or when the interrupt flag is already set on entry.
         */
        boolean write(short[] frame) {
            int offset = 0;
            while (offset < VoiceOpus.FRAME && !Thread.currentThread().isInterrupted()) {
                int written;
                // From API 23 the write does not block, and a full buffer returns 0; older
                // versions use the blocking call.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    written = track.write(frame, offset, VoiceOpus.FRAME - offset,
                            AudioTrack.WRITE_NON_BLOCKING);
                } else {
                    written = track.write(frame, offset, VoiceOpus.FRAME - offset);
                }
                if (written < 0) return false;
                if (written == 0) {
                    try {
                        // Waits 2 ms while the track's buffer is full, then retries from the same
                        // offset.
                        Thread.sleep(2L);
                    } catch (InterruptedException ignored) {
                        // Restores the interrupt status so the caller's thread still sees it.
                        Thread.currentThread().interrupt();
                        return false;
                    }
                }
                offset += written;
            }
            return offset == VoiceOpus.FRAME;
        }

        /**
         * Exceptions from a track that is already stopped or released are ignored.
         */
        void close() {
            try { track.stop(); } catch (RuntimeException ignored) {}
            try { track.release(); } catch (RuntimeException ignored) {}
        }
    }
}
