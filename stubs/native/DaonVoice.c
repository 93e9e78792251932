// LDLIBS: -lsndfile -lm
/*
 * Stand-in for the voice engine library "DaonVoice" (libDaonVoice.so), whose natives
 * com.qualevik.sdk.voice.DaonVoice declares. The real engine can't be had; this one works from the
 * audio itself. WAV input is read with the real libsndfile (loaded by DaonVoice as "sndfile").
 * - quality: level (RMS in dB of 16-bit units), peak loudness (dBFS), background-to-speech ratio
 *   (dB), length of the active speech and, with text validation on, how well that length fits the
 *   phrase's word count; each compared with the engine's default or the caller's threshold.
 * - enrol: a template of simple voice features (mean log spectrum over 16 bands, level removed,
 *   and median pitch) averaged over the samples, with language, phrase and frequency.
 * - verify: the same features of one sample against the template, score 1/(1+distance).
 * Arguments arrive in the callers' order (notes voice.md §5): phraseText(handle, language,
 * phraseId, freq); quality(handle, audio, qualityFlag, language, phraseId, freq, params, msg).
 */
#include <jni.h>
#include <sndfile.h>
#include <math.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define NBANDS 16
#define NFEAT (NBANDS + 1)
#define FFT_N 512
#define MAX_THRESHOLDS 8
#define DEFAULT_VERIFY_THRESHOLD 0.5f

typedef struct { char key[540]; float value; } threshold;
typedef struct { threshold verify[MAX_THRESHOLDS], replay[MAX_THRESHOLDS]; int nverify, nreplay; } engine;

typedef struct {
    double duration, active, level, loudness, snr;
    float feat[NFEAT];
    int rate;
} analysis;

static const struct { const char *language, *phraseId, *text; } PHRASES[] = {
    {"EnUs", "P101", "My identity is secure because my voice is my passport, verify me."},
};

/* ---- reading WAV bytes through libsndfile ---- */
typedef struct { const unsigned char *data; sf_count_t len, pos; } membuf;
static sf_count_t vio_len(void *u) { return ((membuf *) u)->len; }
static sf_count_t vio_seek(sf_count_t off, int whence, void *u) {
    membuf *m = u;
    sf_count_t p = whence == SEEK_SET ? off : whence == SEEK_CUR ? m->pos + off : m->len + off;
    if (p < 0 || p > m->len) return -1;
    return m->pos = p;
}
static sf_count_t vio_read(void *ptr, sf_count_t n, void *u) {
    membuf *m = u;
    if (n > m->len - m->pos) n = m->len - m->pos;
    memcpy(ptr, m->data + m->pos, n);
    m->pos += n;
    return n;
}
static sf_count_t vio_write(const void *p, sf_count_t n, void *u) { return 0; }
static sf_count_t vio_tell(void *u) { return ((membuf *) u)->pos; }

/* Returns 0, or 6 (corrupted), 7 (empty), 9 (not 16-bit PCM mono WAV). */
static int read_wav(const unsigned char *bytes, long len, short **samples, long *count, int *rate) {
    SF_VIRTUAL_IO vio = {vio_len, vio_seek, vio_read, vio_write, vio_tell};
    membuf m = {bytes, len, 0};
    SF_INFO info;
    memset(&info, 0, sizeof info);
    SNDFILE *f = sf_open_virtual(&vio, SFM_READ, &info, &m);
    if (!f) return 6;
    int code = 0;
    if ((info.format & SF_FORMAT_TYPEMASK) != SF_FORMAT_WAV || (info.format & SF_FORMAT_SUBMASK) != SF_FORMAT_PCM_16
            || info.channels != 1) {
        code = 9;
    } else if (info.frames <= 0) {
        code = 7;
    } else {
        *samples = malloc(info.frames * sizeof(short));
        *count = sf_readf_short(f, *samples, info.frames);
        *rate = info.samplerate;
        if (*count <= 0) { free(*samples); code = 7; }
    }
    sf_close(f);
    return code;
}

static int compare_double(const void *a, const void *b) {
    double x = *(const double *) a, y = *(const double *) b;
    return x < y ? -1 : x > y;
}

/* Level, loudness, speech activity and voice features of one recording. */
static void analyse(const short *s, long n, int rate, analysis *a) {
    memset(a, 0, sizeof *a);
    a->rate = rate;
    a->duration = (double) n / rate;
    double sum = 0, peak = 0;
    for (long i = 0; i < n; i++) {
        sum += (double) s[i] * s[i];
        if (abs(s[i]) > peak) peak = abs(s[i]);
    }
    double rms = sqrt(sum / n);
    a->level = rms > 1 ? 20 * log10(rms) : 0;
    a->loudness = peak > 0 ? 20 * log10(peak / 32767.0) : -96;

    /* frame energies over 10 ms frames: background (10th percentile) against speech (90th) */
    int hop = rate / 100;
    long nframes = n / hop;
    if (nframes < 1) return;
    double *e = malloc(nframes * sizeof(double)), *sorted = malloc(nframes * sizeof(double));
    for (long f = 0; f < nframes; f++) {
        double acc = 0;
        for (int i = 0; i < hop; i++) acc += (double) s[f * hop + i] * s[f * hop + i];
        e[f] = sorted[f] = acc / hop;
    }
    qsort(sorted, nframes, sizeof(double), compare_double);
    double background = sorted[nframes / 10], speech = sorted[nframes * 9 / 10];
    a->snr = 10 * log10((speech + 1) / (background + 1));
    double gate = fmax(1e4, speech * 0.1); /* active: above RMS 100 and within 10 dB of the speech */
    long active = 0;
    for (long f = 0; f < nframes; f++) if (e[f] > gate) active++;
    a->active = (double) active * hop / rate;
    free(e);
    free(sorted);

    /* features over active FFT frames: band log energies, and pitch by autocorrelation */
    double edges[NBANDS + 1], hi = fmin(7000, rate * 0.45), band[NBANDS] = {0};
    for (int b = 0; b <= NBANDS; b++) edges[b] = 100 * pow(hi / 100, (double) b / NBANDS);
    double cosT[FFT_N], sinT[FFT_N], win[FFT_N], x[FFT_N];
    for (int i = 0; i < FFT_N; i++) {
        cosT[i] = cos(2 * M_PI * i / FFT_N);
        sinT[i] = sin(2 * M_PI * i / FFT_N);
        win[i] = 0.5 - 0.5 * cos(2 * M_PI * i / (FFT_N - 1));
    }
    int minLag = rate / 400, maxLag = rate / 60;
    long frames = 0, voiced = 0, maxFrames = n / (FFT_N / 2);
    double *pitches = malloc((maxFrames + 1) * sizeof(double));
    for (long start = 0; start + FFT_N <= n; start += FFT_N / 2) {
        double energy = 0;
        for (int i = 0; i < FFT_N; i++) energy += (double) s[start + i] * s[start + i];
        if (energy / FFT_N <= gate) continue;
        for (int i = 0; i < FFT_N; i++) x[i] = s[start + i] * win[i];
        double bandPower[NBANDS] = {0};
        for (int k = 1; k < FFT_N / 2; k++) {
            double hz = (double) k * rate / FFT_N;
            if (hz < edges[0] || hz >= edges[NBANDS]) continue;
            double re = 0, im = 0;
            for (int i = 0; i < FFT_N; i++) {
                int t = (int) (((long) i * k) % FFT_N);
                re += x[i] * cosT[t];
                im -= x[i] * sinT[t];
            }
            int b = 0;
            while (b < NBANDS - 1 && hz >= edges[b + 1]) b++;
            bandPower[b] += re * re + im * im;
        }
        for (int b = 0; b < NBANDS; b++) band[b] += 10 * log10(bandPower[b] + 1);
        frames++;
        double r0 = 0, best = 0;
        int bestLag = 0;
        for (int i = 0; i < FFT_N; i++) r0 += (double) s[start + i] * s[start + i];
        for (int lag = minLag; lag <= maxLag && lag < FFT_N; lag++) {
            double r = 0;
            for (int i = 0; i + lag < FFT_N; i++) r += (double) s[start + i] * s[start + i + lag];
            r /= r0 * (FFT_N - lag) / FFT_N;
            if (r > best) { best = r; bestLag = lag; }
        }
        if (best > 0.3 && bestLag > 0) pitches[voiced++] = (double) rate / bestLag;
    }
    if (frames > 0) {
        double mean = 0;
        for (int b = 0; b < NBANDS; b++) mean += band[b] / frames / NBANDS;
        for (int b = 0; b < NBANDS; b++) a->feat[b] = (float) (band[b] / frames - mean);
    }
    if (voiced > 0) {
        qsort(pitches, voiced, sizeof(double), compare_double);
        a->feat[NBANDS] = (float) (12 * log2(pitches[voiced / 2] / 100));
    }
    free(pitches);
}

/* Distance between two feature vectors: spectral RMS difference (dB) and pitch (semitones). */
static double score_of(const float *a, const float *b) {
    double d = 0;
    for (int i = 0; i < NBANDS; i++) d += (a[i] - b[i]) * (a[i] - b[i]);
    d = sqrt(d / NBANDS) / 3 + fabs(a[NBANDS] - b[NBANDS]) / 2;
    return 1 / (1 + d);
}

/* ---- JNI helpers ---- */
static void throw_voice(JNIEnv *env, int code, const char *message) {
    jclass cls = (*env)->FindClass(env, "com/qualevik/sdk/voice/DaonVoiceException");
    jmethodID ctor = (*env)->GetMethodID(env, cls, "<init>", "(ILjava/lang/String;)V");
    jobject ex = (*env)->NewObject(env, cls, ctor, code, (*env)->NewStringUTF(env, message));
    (*env)->Throw(env, (jthrowable) ex);
}

static void append(JNIEnv *env, jobject buffer, const char *text) {
    if (!buffer) return;
    jclass cls = (*env)->GetObjectClass(env, buffer);
    jmethodID m = (*env)->GetMethodID(env, cls, "append", "(Ljava/lang/String;)Ljava/lang/StringBuffer;");
    (*env)->DeleteLocalRef(env, (*env)->CallObjectMethod(env, buffer, m, (*env)->NewStringUTF(env, text)));
}

static void put(JNIEnv *env, jobject map, const char *key, double value) {
    jclass mapClass = (*env)->GetObjectClass(env, map), dbl = (*env)->FindClass(env, "java/lang/Double");
    jmethodID putM = (*env)->GetMethodID(env, mapClass, "put", "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;");
    jmethodID valueOf = (*env)->GetStaticMethodID(env, dbl, "valueOf", "(D)Ljava/lang/Double;");
    jobject boxed = (*env)->CallStaticObjectMethod(env, dbl, valueOf, value);
    jstring name = (*env)->NewStringUTF(env, key);
    (*env)->DeleteLocalRef(env, (*env)->CallObjectMethod(env, map, putM, name, boxed));
    (*env)->DeleteLocalRef(env, name);
    (*env)->DeleteLocalRef(env, boxed);
    (*env)->DeleteLocalRef(env, dbl);
    (*env)->DeleteLocalRef(env, mapClass);
}

/* The caller's threshold under key, or fallback. */
static double param(JNIEnv *env, jobject map, const char *key, double fallback) {
    if (!map) return fallback;
    jclass mapClass = (*env)->GetObjectClass(env, map);
    jmethodID get = (*env)->GetMethodID(env, mapClass, "get", "(Ljava/lang/Object;)Ljava/lang/Object;");
    jstring name = (*env)->NewStringUTF(env, key);
    jobject value = (*env)->CallObjectMethod(env, map, get, name);
    (*env)->DeleteLocalRef(env, name);
    (*env)->DeleteLocalRef(env, mapClass);
    if (!value) return fallback;
    jclass valueClass = (*env)->GetObjectClass(env, value);
    double result = (*env)->CallDoubleMethod(env, value, (*env)->GetMethodID(env, valueClass, "doubleValue", "()D"));
    (*env)->DeleteLocalRef(env, valueClass);
    (*env)->DeleteLocalRef(env, value);
    return result;
}

static char *dup_string(JNIEnv *env, jstring s) {
    if (!s) return NULL;
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    char *copy = strdup(c);
    (*env)->ReleaseStringUTFChars(env, s, c);
    return copy;
}

static const char *phrase_of(const char *language, const char *phraseId) {
    for (size_t i = 0; i < sizeof PHRASES / sizeof PHRASES[0]; i++)
        if (!strcmp(PHRASES[i].language, language) && !strcmp(PHRASES[i].phraseId, phraseId)) return PHRASES[i].text;
    return NULL;
}

static int language_known(const char *language) {
    for (size_t i = 0; i < sizeof PHRASES / sizeof PHRASES[0]; i++)
        if (!strcmp(PHRASES[i].language, language)) return 1;
    return 0;
}

/* Reads one WAV byte array and analyses it; returns 0 or a result code. */
static int analyse_array(JNIEnv *env, jbyteArray audio, analysis *a) {
    if (!audio || (*env)->GetArrayLength(env, audio) == 0) return 7;
    jsize len = (*env)->GetArrayLength(env, audio);
    jbyte *bytes = (*env)->GetByteArrayElements(env, audio, NULL);
    short *samples = NULL;
    long count = 0;
    int rate = 0, code = read_wav((const unsigned char *) bytes, len, &samples, &count, &rate);
    (*env)->ReleaseByteArrayElements(env, audio, bytes, JNI_ABORT);
    if (code == 0) {
        analyse(samples, count, rate, a);
        free(samples);
    }
    return code;
}

static threshold *find_threshold(threshold *table, int *count, const char *key, int create) {
    for (int i = 0; i < *count; i++) if (!strcmp(table[i].key, key)) return &table[i];
    if (!create) return NULL;
    threshold *t = &table[*count < MAX_THRESHOLDS ? (*count)++ : MAX_THRESHOLDS - 1];
    snprintf(t->key, sizeof t->key, "%s", key);
    return t;
}

static void threshold_key(char *key, size_t size, const char *language, const char *phraseId, int frequency) {
    snprintf(key, size, "%s|%s|%d", language ? language : "", phraseId ? phraseId : "", frequency);
}

/* ---- template: "QVT1", frequency, features, language and phrase id ---- */
static jbyteArray make_template(JNIEnv *env, const float *feat, int frequency, const char *language, const char *phraseId) {
    unsigned char buf[8 + NFEAT * 4 + 2 + 2 * 255];
    size_t pos = 0;
    memcpy(buf, "QVT1", 4);
    memcpy(buf + 4, &frequency, 4);
    memcpy(buf + 8, feat, NFEAT * 4);
    pos = 8 + NFEAT * 4;
    const char *parts[2] = {language ? language : "", phraseId ? phraseId : ""};
    for (int i = 0; i < 2; i++) {
        size_t l = strlen(parts[i]) > 255 ? 255 : strlen(parts[i]);
        buf[pos++] = (unsigned char) l;
        memcpy(buf + pos, parts[i], l);
        pos += l;
    }
    jbyteArray out = (*env)->NewByteArray(env, (jsize) pos);
    (*env)->SetByteArrayRegion(env, out, 0, (jsize) pos, (const jbyte *) buf);
    return out;
}

/* Parses a template; fills key with its language|phrase|frequency. Returns 0 or 107. */
static int read_template(JNIEnv *env, jbyteArray tmpl, float *feat, int *frequency, char *key, size_t keySize) {
    if (!tmpl) return 107;
    jsize len = (*env)->GetArrayLength(env, tmpl);
    if (len < 8 + NFEAT * 4 + 2) return 107;
    unsigned char *buf = malloc(len);
    (*env)->GetByteArrayRegion(env, tmpl, 0, len, (jbyte *) buf);
    int code = 107;
    if (!memcmp(buf, "QVT1", 4)) {
        memcpy(frequency, buf + 4, 4);
        memcpy(feat, buf + 8, NFEAT * 4);
        size_t pos = 8 + NFEAT * 4;
        char parts[2][256];
        code = 0;
        for (int i = 0; i < 2 && code == 0; i++) {
            size_t l = pos < (size_t) len ? buf[pos++] : 256;
            if (pos + l > (size_t) len) { code = 107; break; }
            memcpy(parts[i], buf + pos, l);
            parts[i][l] = 0;
            pos += l;
        }
        if (code == 0) threshold_key(key, keySize, parts[0], parts[1], *frequency);
    }
    free(buf);
    return code;
}

/* ---- natives ---- */
JNIEXPORT jlong JNICALL Java_com_qualevik_sdk_voice_DaonVoice_initialise(JNIEnv *env, jobject self, jobject assets, jobject models, jstring path) {
    return (jlong) (intptr_t) calloc(1, sizeof(engine));
}

JNIEXPORT jstring JNICALL Java_com_qualevik_sdk_voice_DaonVoice_phraseText(JNIEnv *env, jobject self, jlong handle, jstring language, jstring phraseId, jint frequency) {
    if (!handle) { throw_voice(env, 1002, "Engine not initialised"); return NULL; }
    if (!language || !phraseId) { throw_voice(env, 1000, "Language and PhraseId must be set"); return NULL; }
    char *lang = dup_string(env, language), *phrase = dup_string(env, phraseId);
    const char *text = phrase_of(lang, phrase);
    int known = language_known(lang);
    free(lang);
    free(phrase);
    if (!text) { throw_voice(env, known ? 103 : 100, known ? "Unknown utterance model" : "Unknown background model"); return NULL; }
    return (*env)->NewStringUTF(env, text);
}

JNIEXPORT jobject JNICALL Java_com_qualevik_sdk_voice_DaonVoice_quality(JNIEnv *env, jobject self, jlong handle, jbyteArray audio,
        jboolean qualityOn, jstring language, jstring phraseId, jint frequency, jobject params, jobject message) {
    jclass mapClass = (*env)->FindClass(env, "java/util/HashMap");
    jobject result = (*env)->NewObject(env, mapClass, (*env)->GetMethodID(env, mapClass, "<init>", "()V"));
    analysis a;
    int code = handle ? analyse_array(env, audio, &a) : 1002;
    if (code == 0 && a.rate != frequency) code = 9;
    if (code == 0 && qualityOn) {
        double minLevel = param(env, params, "daon.voice.min.signal.level.threshold", 40);
        double maxLoudness = param(env, params, "daon.voice.max.loudness.threshold", 0);
        double minActivity = param(env, params, "daon.voice.min.voice.activity.level.threshold", 6);
        double minDuration = param(env, params, "daon.voice.min.duration.threshold", 1);
        put(env, result, "quality.result.signal.level", a.level);
        put(env, result, "quality.result.signal.level.min", minLevel);
        put(env, result, "quality.result.loudness", a.loudness);
        put(env, result, "quality.result.loudness.max", maxLoudness);
        put(env, result, "quality.result.voice.activity.level", a.snr);
        put(env, result, "quality.result.voice.activity.level.min", minActivity);
        put(env, result, "quality.result.duration", a.active);
        put(env, result, "quality.result.duration.min", minDuration);
        if (a.level < minLevel) code = 1;
        else if (a.loudness >= maxLoudness) code = 5;
        else if (a.snr < minActivity) code = 2;
        else if (a.active < minDuration) code = 4;
    }
    if (code == 0 && language && phraseId) {
        char *lang = dup_string(env, language), *phrase = dup_string(env, phraseId);
        const char *text = phrase_of(lang, phrase);
        if (!text) {
            code = language_known(lang) ? 103 : 100;
        } else {
            /* the active speech should last about 0.3 s a word: score is -|log2(actual/expected)| */
            int words = 0;
            for (const char *p = text; *p; p++) if (*p != ' ' && (p == text || p[-1] == ' ')) words++;
            double score = a.active > 0 ? -fabs(log2(a.active / (0.3 * words))) : -100;
            double minScore = param(env, params, "daon.voice.min.tv.score.threshold", -2);
            put(env, result, "quality.result.tv.score", score);
            put(env, result, "quality.result.tv.score.min", minScore);
            if (score < minScore) code = 8;
        }
        free(lang);
        free(phrase);
    }
    static const char *messages[] = {[1] = "Too soft", [2] = "Too noisy", [4] = "Utterance too short", [5] = "Too loud",
        [6] = "File is corrupted", [7] = "File is empty", [8] = "Wrong utterance detected", [9] = "Unsupported format"};
    if (code > 0 && code < 10 && messages[code]) append(env, message, messages[code]);
    if (code == 100 || code == 103) append(env, message, code == 100 ? "Unknown background model" : "Unknown utterance model");
    if (code == 1002) append(env, message, "Engine not initialised");
    put(env, result, "quality.result.code", code);
    return result;
}

static jbyteArray enrol_samples(JNIEnv *env, jlong handle, jobject iterator, const char *language, const char *phraseId,
        int frequency, jintArray errorCode, jobject message) {
    jint code = 0;
    jbyteArray out = NULL;
    if (!handle) {
        code = 1002;
    } else {
        jclass it = (*env)->GetObjectClass(env, iterator);
        jmethodID hasNext = (*env)->GetMethodID(env, it, "hasNext", "()Z"), next = (*env)->GetMethodID(env, it, "next", "()Ljava/lang/Object;");
        float sum[NFEAT] = {0};
        int count = 0;
        while (code == 0 && (*env)->CallBooleanMethod(env, iterator, hasNext)) {
            jbyteArray sample = (*env)->CallObjectMethod(env, iterator, next);
            analysis a;
            code = analyse_array(env, sample, &a);
            if (code == 0 && frequency > 0 && a.rate != frequency) code = 102;
            if (code == 0 && a.active <= 0) code = 1;
            if (frequency <= 0 && code == 0) frequency = a.rate;
            for (int i = 0; code == 0 && i < NFEAT; i++) sum[i] += a.feat[i];
            count++;
            (*env)->DeleteLocalRef(env, sample);
        }
        if (code == 0 && count == 0) code = 1000;
        if (code == 0) {
            for (int i = 0; i < NFEAT; i++) sum[i] /= count;
            out = make_template(env, sum, frequency, language, phraseId);
        } else {
            char text[64];
            snprintf(text, sizeof text, "Enrolment sample %d rejected: code %d", count, code);
            append(env, message, text);
        }
    }
    (*env)->SetIntArrayRegion(env, errorCode, 0, 1, &code);
    return out;
}

JNIEXPORT jbyteArray JNICALL Java_com_qualevik_sdk_voice_DaonVoice_enrol(JNIEnv *env, jobject self, jlong handle, jobject iterator,
        jstring language, jstring phraseId, jint frequency, jintArray errorCode, jobject message) {
    char *lang = dup_string(env, language), *phrase = dup_string(env, phraseId);
    jbyteArray out = enrol_samples(env, handle, iterator, lang, phrase, frequency, errorCode, message);
    free(lang);
    free(phrase);
    return out;
}

JNIEXPORT jbyteArray JNICALL Java_com_qualevik_sdk_voice_DaonVoice_enrolReplay(JNIEnv *env, jobject self, jlong handle, jobject iterator,
        jintArray errorCode, jobject message) {
    return enrol_samples(env, handle, iterator, NULL, NULL, 0, errorCode, message);
}

static void set_threshold(JNIEnv *env, jlong handle, int replay, jstring language, jstring phraseId, jint frequency, jfloat value) {
    if (!handle) { throw_voice(env, 1002, "Engine not initialised"); return; }
    if (value < 0 || value > 1) { throw_voice(env, 1000, "Threshold must be between 0 and 1"); return; }
    engine *e = (engine *) (intptr_t) handle;
    char key[540], *lang = dup_string(env, language), *phrase = dup_string(env, phraseId);
    threshold_key(key, sizeof key, replay ? NULL : lang, replay ? NULL : phrase, frequency);
    free(lang);
    free(phrase);
    find_threshold(replay ? e->replay : e->verify, replay ? &e->nreplay : &e->nverify, key, 1)->value = value;
}

static jfloat get_threshold(JNIEnv *env, jlong handle, int replay, const char *key) {
    if (!handle) { throw_voice(env, 1002, "Engine not initialised"); return 0; }
    engine *e = (engine *) (intptr_t) handle;
    threshold *t = find_threshold(replay ? e->replay : e->verify, replay ? &e->nreplay : &e->nverify, key, 0);
    return t ? t->value : DEFAULT_VERIFY_THRESHOLD;
}

static jfloat get_threshold_for(JNIEnv *env, jlong handle, int replay, jstring language, jstring phraseId, jint frequency) {
    char key[540], *lang = dup_string(env, language), *phrase = dup_string(env, phraseId);
    threshold_key(key, sizeof key, replay ? NULL : lang, replay ? NULL : phrase, frequency);
    free(lang);
    free(phrase);
    return get_threshold(env, handle, replay, key);
}

JNIEXPORT void JNICALL Java_com_qualevik_sdk_voice_DaonVoice_set_1verifyThreshold(JNIEnv *env, jobject self, jlong handle,
        jstring language, jstring phraseId, jint frequency, jfloat value) {
    set_threshold(env, handle, 0, language, phraseId, frequency, value);
}

JNIEXPORT jfloat JNICALL Java_com_qualevik_sdk_voice_DaonVoice_get_1verifyThreshold(JNIEnv *env, jobject self, jlong handle,
        jstring language, jstring phraseId, jint frequency) {
    return get_threshold_for(env, handle, 0, language, phraseId, frequency);
}

JNIEXPORT void JNICALL Java_com_qualevik_sdk_voice_DaonVoice_set_1verifyReplayThreshold(JNIEnv *env, jobject self, jlong handle,
        jstring language, jstring phraseId, jint frequency, jfloat value) {
    set_threshold(env, handle, 1, language, phraseId, frequency, value);
}

JNIEXPORT jfloat JNICALL Java_com_qualevik_sdk_voice_DaonVoice_get_1verifyReplayThreshold(JNIEnv *env, jobject self, jlong handle,
        jstring language, jstring phraseId, jint frequency) {
    return get_threshold_for(env, handle, 1, language, phraseId, frequency);
}

static jboolean verify_sample(JNIEnv *env, jlong handle, int replay, jbyteArray audio, jbyteArray tmpl, jdoubleArray score,
        jintArray errorCode, jobject message) {
    jint code = 0;
    jdouble value = 0;
    jboolean match = JNI_FALSE;
    float feat[NFEAT];
    int frequency = 0;
    char key[540];
    analysis a;
    if (!handle) code = 1002;
    else code = read_template(env, tmpl, feat, &frequency, key, sizeof key);
    if (code == 0) code = analyse_array(env, audio, &a);
    if (code == 0 && a.rate != frequency) code = 102;
    if (code == 0 && a.active <= 0) code = 1;
    if (code == 0) {
        value = score_of(a.feat, feat);
        if (replay) threshold_key(key, sizeof key, NULL, NULL, frequency);
        match = value >= get_threshold(env, handle, replay, key);
    } else {
        char text[48];
        snprintf(text, sizeof text, "Verification failed: code %d", code);
        append(env, message, text);
    }
    (*env)->SetDoubleArrayRegion(env, score, 0, 1, &value);
    (*env)->SetIntArrayRegion(env, errorCode, 0, 1, &code);
    return match;
}

JNIEXPORT jboolean JNICALL Java_com_qualevik_sdk_voice_DaonVoice_verify(JNIEnv *env, jobject self, jlong handle, jbyteArray audio,
        jbyteArray tmpl, jdoubleArray score, jintArray errorCode, jobject message) {
    return verify_sample(env, handle, 0, audio, tmpl, score, errorCode, message);
}

JNIEXPORT jboolean JNICALL Java_com_qualevik_sdk_voice_DaonVoice_verifyReplay(JNIEnv *env, jobject self, jlong handle, jbyteArray audio,
        jbyteArray tmpl, jstring language, jstring phraseId, jint frequency, jdoubleArray score, jintArray errorCode, jobject message) {
    return verify_sample(env, handle, 1, audio, tmpl, score, errorCode, message);
}

JNIEXPORT void JNICALL Java_com_qualevik_sdk_voice_DaonVoice_close(JNIEnv *env, jobject self, jlong handle) {
    free((void *) (intptr_t) handle);
}
