// JNI glue for com.evrario.pitchplay.data.audio.SoundTouchNative over the SoundTouch library.
// Samples cross JNI as interleaved 16-bit PCM in direct buffers (counts in frames); a build of
// SoundTouch with float samples gets them converted here.
#include <jni.h>
#include <soundtouch/SoundTouch.h>
#include <vector>

using soundtouch::SAMPLETYPE;
using soundtouch::SoundTouch;

namespace {

struct Engine {
    SoundTouch st;
    int channels = 1;
    std::vector<SAMPLETYPE> buf;
};

Engine *engine(jlong handle) { return reinterpret_cast<Engine *>(handle); }

// Address of the buffer's current position.
char *at(JNIEnv *env, jobject buffer) {
    jclass cls = env->GetObjectClass(buffer);
    jint position = env->CallIntMethod(buffer, env->GetMethodID(cls, "position", "()I"));
    return static_cast<char *>(env->GetDirectBufferAddress(buffer)) + position;
}

}  // namespace

#define FN(name) JNICALL Java_com_evrario_pitchplay_data_audio_SoundTouchNative_##name

extern "C" {

JNIEXPORT jlong FN(nativeCreate)(JNIEnv *, jobject) {
    return reinterpret_cast<jlong>(new Engine());
}

JNIEXPORT void FN(nativeDestroy)(JNIEnv *, jobject, jlong h) { delete engine(h); }

JNIEXPORT void FN(nativeSetPitchSemitones)(JNIEnv *, jobject, jlong h, jfloat semitones) {
    engine(h)->st.setPitchSemiTones(static_cast<double>(semitones));
}

JNIEXPORT void FN(nativeSetTempo)(JNIEnv *, jobject, jlong h, jfloat tempo) {
    engine(h)->st.setTempo(tempo);
}

JNIEXPORT void FN(nativeSetSampleRate)(JNIEnv *, jobject, jlong h, jint rate) {
    engine(h)->st.setSampleRate(static_cast<unsigned>(rate));
}

JNIEXPORT void FN(nativeSetChannels)(JNIEnv *, jobject, jlong h, jint channels) {
    engine(h)->channels = channels;
    engine(h)->st.setChannels(static_cast<unsigned>(channels));
}

JNIEXPORT void FN(nativeClear)(JNIEnv *, jobject, jlong h) { engine(h)->st.clear(); }

JNIEXPORT void FN(nativeFlush)(JNIEnv *, jobject, jlong h) { engine(h)->st.flush(); }

JNIEXPORT void FN(nativePutSamples)(JNIEnv *env, jobject, jlong h, jobject buffer, jint frames) {
    Engine *e = engine(h);
    const jshort *in = reinterpret_cast<const jshort *>(at(env, buffer));
    size_t n = static_cast<size_t>(frames) * e->channels;
    e->buf.resize(n);
    for (size_t i = 0; i < n; i++) {
#ifdef SOUNDTOUCH_FLOAT_SAMPLES
        e->buf[i] = in[i] / 32768.0f;
#else
        e->buf[i] = in[i];
#endif
    }
    e->st.putSamples(e->buf.data(), static_cast<unsigned>(frames));
}

JNIEXPORT jint FN(nativeReceiveSamples)(JNIEnv *env, jobject, jlong h, jobject buffer, jint maxFrames) {
    Engine *e = engine(h);
    e->buf.resize(static_cast<size_t>(maxFrames) * e->channels);
    unsigned frames = e->st.receiveSamples(e->buf.data(), static_cast<unsigned>(maxFrames));
    jshort *out = reinterpret_cast<jshort *>(at(env, buffer));
    for (size_t i = 0; i < static_cast<size_t>(frames) * e->channels; i++) {
#ifdef SOUNDTOUCH_FLOAT_SAMPLES
        float v = e->buf[i] * 32768.0f;
        out[i] = static_cast<jshort>(v > 32767.0f ? 32767.0f : (v < -32768.0f ? -32768.0f : v));
#else
        out[i] = e->buf[i];
#endif
    }
    return static_cast<jint>(frames);
}

JNIEXPORT jint FN(nativeNumAvailableSamples)(JNIEnv *, jobject, jlong h) {
    return static_cast<jint>(engine(h)->st.numSamples());
}

JNIEXPORT jint FN(nativeNumUnprocessedSamples)(JNIEnv *, jobject, jlong h) {
    return static_cast<jint>(engine(h)->st.numUnprocessedSamples());
}

JNIEXPORT jstring FN(nativeVersion)(JNIEnv *env, jobject) {
    return env->NewStringUTF(SoundTouch::getVersionString());
}

}  // extern "C"
