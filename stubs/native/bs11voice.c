/* Stand-in for the game's bs11voice library: VoiceOpus's codec, handed on to Debian's libopus
 * (16 kHz mono, 20 ms frames, VOIP). */
#include <jni.h>
#include <stdint.h>
#include <opus/opus.h>

#define RATE 16000
#define FRAME 320
#define MAX_PACKET 256

JNIEXPORT jlong JNICALL Java_com_sellerex_brawlstars_pay_VoiceOpus_createEncoder(JNIEnv *env, jclass type) {
    int error = 0;
    OpusEncoder *encoder = opus_encoder_create(RATE, 1, OPUS_APPLICATION_VOIP, &error);
    return error == OPUS_OK ? (jlong) (intptr_t) encoder : 0;
}

JNIEXPORT void JNICALL Java_com_sellerex_brawlstars_pay_VoiceOpus_destroyEncoder(JNIEnv *env, jclass type, jlong handle) {
    if (handle != 0) opus_encoder_destroy((OpusEncoder *) (intptr_t) handle);
}

JNIEXPORT jint JNICALL Java_com_sellerex_brawlstars_pay_VoiceOpus_encode(JNIEnv *env, jclass type, jlong handle,
        jshortArray pcm, jint samples, jbyteArray output) {
    if (handle == 0 || pcm == NULL || output == NULL || samples != FRAME
            || (*env)->GetArrayLength(env, pcm) < samples) return -1;
    jsize room = (*env)->GetArrayLength(env, output);
    unsigned char packet[MAX_PACKET];
    jshort input[FRAME];
    (*env)->GetShortArrayRegion(env, pcm, 0, FRAME, input);
    int written = opus_encode((OpusEncoder *) (intptr_t) handle, input, FRAME, packet,
            room < MAX_PACKET ? room : MAX_PACKET);
    if (written > 0) (*env)->SetByteArrayRegion(env, output, 0, written, (jbyte *) packet);
    return written;
}

JNIEXPORT jlong JNICALL Java_com_sellerex_brawlstars_pay_VoiceOpus_createDecoder(JNIEnv *env, jclass type) {
    int error = 0;
    OpusDecoder *decoder = opus_decoder_create(RATE, 1, &error);
    return error == OPUS_OK ? (jlong) (intptr_t) decoder : 0;
}

JNIEXPORT void JNICALL Java_com_sellerex_brawlstars_pay_VoiceOpus_destroyDecoder(JNIEnv *env, jclass type, jlong handle) {
    if (handle != 0) opus_decoder_destroy((OpusDecoder *) (intptr_t) handle);
}

static jint decode(JNIEnv *env, jlong handle, const unsigned char *packet, int length, jshortArray output) {
    if (handle == 0 || output == NULL || (*env)->GetArrayLength(env, output) < FRAME) return -1;
    jshort frame[FRAME];
    int samples = opus_decode((OpusDecoder *) (intptr_t) handle, packet, length, frame, FRAME, 0);
    if (samples > 0) (*env)->SetShortArrayRegion(env, output, 0, samples, frame);
    return samples;
}

JNIEXPORT jint JNICALL Java_com_sellerex_brawlstars_pay_VoiceOpus_decode(JNIEnv *env, jclass type, jlong handle,
        jbyteArray packet, jint length, jshortArray output) {
    if (packet == NULL || length <= 0 || length > MAX_PACKET || (*env)->GetArrayLength(env, packet) < length) return -1;
    unsigned char data[MAX_PACKET];
    (*env)->GetByteArrayRegion(env, packet, 0, length, (jbyte *) data);
    return decode(env, handle, data, length, output);
}

/* Packet-loss concealment: libopus fills one frame when given no packet. */
JNIEXPORT jint JNICALL Java_com_sellerex_brawlstars_pay_VoiceOpus_conceal(JNIEnv *env, jclass type, jlong handle,
        jshortArray output) {
    return decode(env, handle, NULL, 0, output);
}
