/*
 * STAND-IN for the native 3D renderer (the library pdf_reader and the engine behind it), which
 * cannot be had here. It implements every native method of AndroidReaderMobileSurfaceView, and the
 * tap of the stand-in AndroidMobileSurfaceView, with plain behaviour computed from the file it is
 * given: it reads the file and reports the progress, counts a PDF's 3D streams (stream
 * dictionaries of /Subtype /U3D or /PRC) and lists its named 3D views (/XN entries), writes a
 * one-colour PNG as a screenshot, and reports camera transitions, the tapped part and part
 * properties (never available, since it computes no geometry). It draws nothing; every other
 * call only keeps its value.
 */
#include <jni.h>
#include <ctype.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>

#define READER(name) Java_com_calvario_hps_pdf_reader_AndroidReaderMobileSurfaceView_##name
#define SURFACE(name) Java_com_calvario_hps_pdf_reader_AndroidMobileSurfaceView_##name
#define CHUNK 65536

static jobject handler;            /* global reference to the ReaderEventHandler */
static volatile int aborted;
static char model_name[1024];
static int selected_stream, animation_mode = 2, camera_state = 7, exchange_view = -1;
static int import_mode, tessellation_level, perspective, section_enabled, planes_enabled = 0;
static int planes_visible = 1, plane_states[3];
static jint general_flags, visual_effects_flags, render_mode;

/* Calls a handler method; returns 0 when there is no handler or the call threw. */
static int call_handler(JNIEnv *env, const char *name, const char *sig, jint *int_result, ...)
{
    va_list args;
    if (handler == NULL)
        return 0;
    jmethodID method = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, handler), name, sig);
    va_start(args, int_result);
    if (int_result != NULL)
        *int_result = (*env)->CallIntMethodV(env, handler, method, args);
    else
        (*env)->CallVoidMethodV(env, handler, method, args);
    va_end(args);
    return !(*env)->ExceptionCheck(env);
}

static void list_add(JNIEnv *env, jobject list, const char *text)
{
    jmethodID add = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, list), "add", "(Ljava/lang/Object;)Z");
    jstring value = (*env)->NewStringUTF(env, text);
    (*env)->CallBooleanMethod(env, list, add, value);
    (*env)->DeleteLocalRef(env, value);
}

/* Reads the whole file in chunks, reporting progress when asked. NULL when it cannot be read or
 * the session is aborted. */
static unsigned char *read_file(JNIEnv *env, const char *path, long *size, int report)
{
    FILE *file = fopen(path, "rb");
    if (file == NULL)
        return NULL;
    fseek(file, 0, SEEK_END);
    long length = ftell(file);
    rewind(file);
    unsigned char *buf = length >= 0 ? malloc(length + 1) : NULL;
    long done = 0;
    while (buf != NULL && done < length) {
        size_t n = fread(buf + done, 1, length - done < CHUNK ? length - done : CHUNK, file);
        if (n == 0 || aborted) {
            free(buf);
            buf = NULL;
            break;
        }
        done += n;
        if (report) {
            jstring name = (*env)->NewStringUTF(env, model_name);
            int ok = call_handler(env, "onImportProgress", "(FLjava/lang/String;)V", NULL, (jfloat)((double)done / length), name);
            (*env)->DeleteLocalRef(env, name);
            if (!ok && (*env)->ExceptionCheck(env)) {
                free(buf);
                buf = NULL;
            }
        }
    }
    fclose(file);
    if (buf != NULL)
        buf[done] = 0;
    *size = done;
    return buf;
}

static int is_pdf(const char *path)
{
    size_t len = strlen(path);
    return len >= 4 && strcasecmp(path + len - 4, ".pdf") == 0;
}

static int count_3d_streams(const unsigned char *buf, long size)
{
    int count = 0;
    for (long i = 0; i + 8 <= size; i++) {
        if (memcmp(buf + i, "/Subtype", 8) != 0)
            continue;
        long j = i + 8;
        while (j < size && isspace(buf[j]))
            j++;
        if (j + 4 <= size && (memcmp(buf + j, "/U3D", 4) == 0 || memcmp(buf + j, "/PRC", 4) == 0)
                && (j + 4 == size || !isalnum(buf[j + 4])))
            count++;
    }
    return count;
}

/* Adds the text of every "/XN (name)" entry; bytes outside ASCII become '?'. */
static void add_view_names(JNIEnv *env, jobject views, const unsigned char *buf, long size)
{
    char name[256];
    for (long i = 0; i + 3 <= size; i++) {
        if (memcmp(buf + i, "/XN", 3) != 0)
            continue;
        long j = i + 3;
        while (j < size && isspace(buf[j]))
            j++;
        if (j >= size || buf[j] != '(')
            continue;
        size_t n = 0;
        for (j++; j < size && buf[j] != ')' && n < sizeof(name) - 1; j++) {
            if (buf[j] == '\\' && j + 1 < size)
                j++;
            name[n++] = buf[j] < 128 && buf[j] != 0 ? (char)buf[j] : '?';
        }
        name[n] = 0;
        list_add(env, views, name);
    }
}

JNIEXPORT jboolean JNICALL READER(loadFileSOSIS)(JNIEnv *env, jclass cls, jlong sptr, jstring jpath,
        jobject settings, jobject views, jobject default_view, jobject errors)
{
    const char *path = (*env)->GetStringUTFChars(env, jpath, NULL);
    const char *slash = strrchr(path, '/');
    char message[1200];
    jboolean ok = JNI_FALSE;
    long size = 0;

    aborted = 0;
    selected_stream = 0;
    snprintf(model_name, sizeof(model_name), "%s", slash != NULL ? slash + 1 : path);
    unsigned char *buf = read_file(env, path, &size, 1);
    if (buf == NULL || size == 0) {
        if (!aborted && !(*env)->ExceptionCheck(env)) {
            snprintf(message, sizeof(message), "The file %s could not be read.", path);
            list_add(env, errors, message);
        }
    } else if (is_pdf(path)) {
        int streams = count_3d_streams(buf, size);
        if (streams == 0) {
            snprintf(message, sizeof(message), "The file %s holds no 3D content.", path);
            list_add(env, errors, message);
        } else if (streams == 1 || call_handler(env, "onSelectPDFStream", "(I)I", &selected_stream, streams)) {
            add_view_names(env, views, buf, size);
            ok = !aborted;
        }
    } else {
        ok = !aborted;
    }
    free(buf);
    (*env)->ReleaseStringUTFChars(env, jpath, path);
    return ok;
}

JNIEXPORT jint JNICALL READER(getPDFStreamCount)(JNIEnv *env, jclass cls, jstring jpath)
{
    const char *path = (*env)->GetStringUTFChars(env, jpath, NULL);
    long size = 0;
    unsigned char *buf = read_file(env, path, &size, 0);
    int count = buf != NULL ? count_3d_streams(buf, size) : 0;
    free(buf);
    (*env)->ReleaseStringUTFChars(env, jpath, path);
    return count;
}

/* PNG writing: one colour, deflate "stored" blocks, so no compression library is needed. */
static unsigned long crc_update(unsigned long crc, const unsigned char *buf, size_t len)
{
    for (size_t i = 0; i < len; i++) {
        crc ^= buf[i];
        for (int k = 0; k < 8; k++)
            crc = crc & 1 ? 0xEDB88320UL ^ (crc >> 1) : crc >> 1;
    }
    return crc;
}

static void put32(unsigned char *out, unsigned long value)
{
    out[0] = value >> 24; out[1] = value >> 16; out[2] = value >> 8; out[3] = value;
}

static void write_chunk(FILE *file, const char *type, const unsigned char *data, size_t len)
{
    unsigned char word[4];
    put32(word, len);
    fwrite(word, 1, 4, file);
    fwrite(type, 1, 4, file);
    fwrite(data, 1, len, file);
    unsigned long crc = crc_update(crc_update(0xFFFFFFFFUL, (const unsigned char *)type, 4), data, len);
    put32(word, crc ^ 0xFFFFFFFFUL);
    fwrite(word, 1, 4, file);
}

JNIEXPORT void JNICALL READER(captureScreenshotIIS)(JNIEnv *env, jclass cls, jlong sptr, jint width, jint height, jstring jpath)
{
    if (width <= 0 || height <= 0)
        return;
    size_t row = 1 + 3 * (size_t)width, raw_len = row * height;
    size_t blocks = raw_len / 65535 + 1;
    unsigned char *raw = malloc(raw_len), *zlib = malloc(raw_len + blocks * 5 + 6);
    for (size_t y = 0; y < (size_t)height; y++) {
        raw[y * row] = 0;
        for (size_t x = 0; x < (size_t)width; x++) {
            raw[y * row + 1 + 3 * x] = 0x4D; raw[y * row + 2 + 3 * x] = 0xB6; raw[y * row + 3 + 3 * x] = 0xAC;
        }
    }
    size_t z = 0, done = 0;
    unsigned long a = 1, b = 0;
    zlib[z++] = 0x78; zlib[z++] = 0x01;
    do {
        size_t len = raw_len - done > 65535 ? 65535 : raw_len - done;
        zlib[z++] = done + len == raw_len;
        zlib[z++] = len & 0xFF; zlib[z++] = len >> 8;
        zlib[z++] = ~len & 0xFF; zlib[z++] = (~len >> 8) & 0xFF;
        memcpy(zlib + z, raw + done, len);
        z += len;
        done += len;
    } while (done < raw_len);
    for (size_t i = 0; i < raw_len; i++) {
        a = (a + raw[i]) % 65521;
        b = (b + a) % 65521;
    }
    put32(zlib + z, (b << 16) | a);
    z += 4;

    unsigned char header[13] = {0};
    put32(header, width);
    put32(header + 4, height);
    header[8] = 8;  /* bit depth */
    header[9] = 2;  /* RGB */
    const char *path = (*env)->GetStringUTFChars(env, jpath, NULL);
    FILE *file = fopen(path, "wb");
    if (file != NULL) {
        fwrite("\x89PNG\r\n\x1a\n", 1, 8, file);
        write_chunk(file, "IHDR", header, sizeof(header));
        write_chunk(file, "IDAT", zlib, z);
        write_chunk(file, "IEND", (const unsigned char *)"", 0);
        fclose(file);
    }
    (*env)->ReleaseStringUTFChars(env, jpath, path);
    free(raw);
    free(zlib);
}

static void transition(JNIEnv *env)
{
    if (call_handler(env, "onSmoothTransitionStarted", "()V", NULL))
        call_handler(env, "onSmoothTransitionFinished", "()V", NULL);
}

JNIEXPORT void JNICALL READER(setReaderEventHandlerO)(JNIEnv *env, jclass cls, jlong sptr, jobject ref)
{
    if (handler != NULL)
        (*env)->DeleteGlobalRef(env, handler);
    handler = ref != NULL ? (*env)->NewGlobalRef(env, ref) : NULL;
}

JNIEXPORT void JNICALL READER(abortSessionV)(JNIEnv *env, jclass cls, jlong sptr) { aborted = 1; }

JNIEXPORT jboolean JNICALL READER(setCameraStateI)(JNIEnv *env, jclass cls, jlong sptr, jint state)
{
    camera_state = state;
    transition(env);
    return JNI_TRUE;
}

JNIEXPORT void JNICALL READER(setExchangeViewI)(JNIEnv *env, jclass cls, jlong sptr, jint index)
{
    exchange_view = index;
    transition(env);
}

JNIEXPORT jboolean JNICALL READER(setAnimationModeI)(JNIEnv *env, jclass cls, jlong sptr, jint mode)
{
    animation_mode = mode;
    return JNI_TRUE;
}

JNIEXPORT void JNICALL READER(computeCurrentPartPropertiesV)(JNIEnv *env, jclass cls, jlong sptr)
{
    jstring units = (*env)->NewStringUTF(env, "Unknown");
    call_handler(env, "onExchangePropertiesFound", "(DDDDDLjava/lang/String;Z)V", NULL,
            -1.0, 0.0, 0.0, 0.0, 0.0, units, JNI_FALSE);
    (*env)->DeleteLocalRef(env, units);
}

JNIEXPORT void JNICALL SURFACE(tapV)(JNIEnv *env, jclass cls, jlong sptr)
{
    jstring name = (*env)->NewStringUTF(env, model_name);
    call_handler(env, "onExchangePartSelected", "(Ljava/lang/String;)V", NULL, name);
    (*env)->DeleteLocalRef(env, name);
}

JNIEXPORT void JNICALL READER(updateSettingsO)(JNIEnv *env, jclass cls, jlong sptr, jobject settings)
{
    jclass type = (*env)->GetObjectClass(env, settings);
    general_flags = (*env)->GetIntField(env, settings, (*env)->GetFieldID(env, type, "generalFlags", "I"));
    visual_effects_flags = (*env)->GetIntField(env, settings, (*env)->GetFieldID(env, type, "visualEffectsFlags", "I"));
    render_mode = (*env)->GetIntField(env, settings, (*env)->GetFieldID(env, type, "renderMode", "I"));
}

JNIEXPORT void JNICALL READER(performInitialUpdateV)(JNIEnv *env, jclass cls, jlong sptr) {}
JNIEXPORT void JNICALL READER(setCameraPerspectiveZ)(JNIEnv *env, jclass cls, jlong sptr, jboolean state) { perspective = state; }
JNIEXPORT void JNICALL READER(setCuttingPlaneStateII)(JNIEnv *env, jclass cls, jlong sptr, jint axis, jint state)
{
    if (axis >= 0 && axis < 3)
        plane_states[axis] = state;
}
JNIEXPORT void JNICALL READER(setCuttingSectionEnabledZ)(JNIEnv *env, jclass cls, jlong sptr, jboolean on) { section_enabled = on; }
JNIEXPORT void JNICALL READER(setCuttingPlanesEnabledZ)(JNIEnv *env, jclass cls, jlong sptr, jboolean on) { planes_enabled = on; }
JNIEXPORT void JNICALL READER(setCuttingPlaneVisibilityZ)(JNIEnv *env, jclass cls, jlong sptr, jboolean on) { planes_visible = on; }
JNIEXPORT void JNICALL READER(togglePartVisibilityV)(JNIEnv *env, jclass cls, jlong sptr) {}
JNIEXPORT void JNICALL READER(focusCurrentPartParentV)(JNIEnv *env, jclass cls, jlong sptr) {}
JNIEXPORT void JNICALL READER(isolateCurrentPartV)(JNIEnv *env, jclass cls, jlong sptr) {}
JNIEXPORT void JNICALL READER(setImportModeI)(JNIEnv *env, jclass cls, jlong sptr, jint mode) { import_mode = mode; }
JNIEXPORT void JNICALL READER(setTessellationLevelI)(JNIEnv *env, jclass cls, jlong sptr, jint level) { tessellation_level = level; }
