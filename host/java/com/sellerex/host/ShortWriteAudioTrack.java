package com.sellerex.host;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * The host's part of audio output (Robolectric emulates only byte and ByteBuffer writes): takes
 * short[] writes whole and keeps the loudest sample played, so a run can tell sound from silence.
 */
@Implements(AudioTrack.class)
public class ShortWriteAudioTrack extends ShadowAudioTrack {
    public static volatile int loudest;

    @Implementation
    protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
        for (int i = offset; i < offset + size; i++) loudest = Math.max(loudest, Math.abs(data[i]));
        return size;
    }
}
