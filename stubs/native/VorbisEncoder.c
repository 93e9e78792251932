// LDLIBS: -lvorbisenc -lvorbis -logg
/*
 * Stand-in for the native side of the Ogg encoder module (com.qualevik.oggencoder.VorbisEncoder),
 * built as libVorbisEncoder.so. It hands the encoding to Debian's libvorbisenc/libvorbis/libogg:
 * 16-bit little-endian PCM in (the data chunk of a RIFF/WAVE buffer, or raw PCM), an Ogg Vorbis
 * stream out.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <vorbis/vorbisenc.h>

typedef struct { unsigned char *data; size_t len, cap; } growbuf;

static void add(growbuf *b, const unsigned char *p, long n) {
    if (b->len + n > b->cap) {
        b->cap = (b->len + n) * 2;
        b->data = realloc(b->data, b->cap);
    }
    memcpy(b->data + b->len, p, n);
    b->len += n;
}

static void add_page(growbuf *b, ogg_page *page) {
    add(b, page->header, page->header_len);
    add(b, page->body, page->body_len);
}

static unsigned int le32(const unsigned char *p) { return p[0] | p[1] << 8 | p[2] << 16 | (unsigned int) p[3] << 24; }

/* Points pcm/len at the samples: the "data" chunk of a WAV buffer, else the whole buffer. */
static void find_pcm(const unsigned char **pcm, size_t *len) {
    const unsigned char *p = *pcm;
    if (*len < 12 || memcmp(p, "RIFF", 4) || memcmp(p + 8, "WAVE", 4)) return;
    size_t pos = 12;
    while (pos + 8 <= *len) {
        size_t size = le32(p + pos + 4);
        if (!memcmp(p + pos, "data", 4)) {
            *pcm = p + pos + 8;
            *len = size < *len - pos - 8 ? size : *len - pos - 8;
            return;
        }
        pos += 8 + size + (size & 1);
    }
    *len = 0;
}

JNIEXPORT jbyteArray JNICALL Java_com_qualevik_oggencoder_VorbisEncoder_encodePCMData(JNIEnv *env, jclass cls, jbyteArray audio,
        jint sampleRate, jint channels, jfloat quality) {
    if (!audio || channels < 1) {
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/IllegalArgumentException"), "No audio or no channels");
        return NULL;
    }
    size_t total = (*env)->GetArrayLength(env, audio), len = total;
    jbyte *bytes = (*env)->GetByteArrayElements(env, audio, NULL);
    const unsigned char *pcm = (const unsigned char *) bytes;
    find_pcm(&pcm, &len);

    vorbis_info vi;
    vorbis_info_init(&vi);
    if (vorbis_encode_init_vbr(&vi, channels, sampleRate, quality)) {
        vorbis_info_clear(&vi);
        (*env)->ReleaseByteArrayElements(env, audio, bytes, JNI_ABORT);
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/IllegalArgumentException"), "Unsupported rate, channels or quality");
        return NULL;
    }
    vorbis_comment vc;
    vorbis_dsp_state vd;
    vorbis_block vb;
    ogg_stream_state os;
    ogg_packet header, comments, codebooks, packet;
    ogg_page page;
    growbuf out = {NULL, 0, 0};
    vorbis_comment_init(&vc);
    vorbis_analysis_init(&vd, &vi);
    vorbis_block_init(&vd, &vb);
    ogg_stream_init(&os, (int) (total * 2654435761u));
    vorbis_analysis_headerout(&vd, &vc, &header, &comments, &codebooks);
    ogg_stream_packetin(&os, &header);
    ogg_stream_packetin(&os, &comments);
    ogg_stream_packetin(&os, &codebooks);
    while (ogg_stream_flush(&os, &page)) add_page(&out, &page);

    long frames = len / (2 * channels), done = 0;
    int eos = 0;
    while (!eos) {
        long n = frames - done > 1024 ? 1024 : frames - done;
        if (n > 0) {
            float **buffer = vorbis_analysis_buffer(&vd, (int) n);
            for (long i = 0; i < n; i++)
                for (int c = 0; c < channels; c++) {
                    const unsigned char *s = pcm + 2 * ((done + i) * channels + c);
                    buffer[c][i] = (short) (s[0] | s[1] << 8) / 32768.f;
                }
            done += n;
        }
        vorbis_analysis_wrote(&vd, (int) n);
        while (vorbis_analysis_blockout(&vd, &vb) == 1) {
            vorbis_analysis(&vb, NULL);
            vorbis_bitrate_addblock(&vb);
            while (vorbis_bitrate_flushpacket(&vd, &packet)) {
                ogg_stream_packetin(&os, &packet);
                while (ogg_stream_pageout(&os, &page)) {
                    add_page(&out, &page);
                    if (ogg_page_eos(&page)) eos = 1;
                }
            }
        }
        if (n == 0) eos = 1;
    }
    while (ogg_stream_flush(&os, &page)) add_page(&out, &page);
    (*env)->ReleaseByteArrayElements(env, audio, bytes, JNI_ABORT);

    ogg_stream_clear(&os);
    vorbis_block_clear(&vb);
    vorbis_dsp_clear(&vd);
    vorbis_comment_clear(&vc);
    vorbis_info_clear(&vi);
    jbyteArray result = (*env)->NewByteArray(env, (jsize) out.len);
    (*env)->SetByteArrayRegion(env, result, 0, (jsize) out.len, (const jbyte *) out.data);
    free(out.data);
    return result;
}
