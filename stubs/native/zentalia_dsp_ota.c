/*
 * Stand-in for the DSP vendor's zentalia_dsp_ota library: the JNI side of com.zentalia.dsp.DspOta.
 * Sends the DSP image to the speaker through DspOta.sendData in the SDK's frame format
 * (0x00 0x70, length, command, payload length: 2 bytes LE each; payload), one chunk per answer,
 * then the image's CRC-32, and reports through otaProgressCallback (0..100), otaCompleteCallback
 * and otaErrorCallback. Command numbers as in com.zentalia.lpvr.blelib.manager.BleCommand.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define OTA_DSP_START 0x9007
#define OTA_DSP_DATA 0x9004
#define OTA_DSP_END 0x9008
#define CHUNK 256

static unsigned char *image;
static long image_size;

static int call(JNIEnv *env, jobject thiz, const char *name, const char *sig, ...) {
    va_list args;
    jmethodID method = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, thiz), name, sig);
    if (method == NULL) {
        return -1;
    }
    va_start(args, sig);
    (*env)->CallVoidMethodV(env, thiz, method, args);
    va_end(args);
    return (*env)->ExceptionCheck(env) ? -1 : 0;
}

static void put32(unsigned char *at, unsigned long value) {
    at[0] = value & 0xFF;
    at[1] = (value >> 8) & 0xFF;
    at[2] = (value >> 16) & 0xFF;
    at[3] = (value >> 24) & 0xFF;
}

static void send(JNIEnv *env, jobject thiz, int command, const unsigned char *payload, int length) {
    unsigned char head[8] = {0x00, 0x70, (length + 4) & 0xFF, ((length + 4) >> 8) & 0xFF,
                             command & 0xFF, (command >> 8) & 0xFF, length & 0xFF, (length >> 8) & 0xFF};
    jbyteArray frame = (*env)->NewByteArray(env, 8 + length);
    (*env)->SetByteArrayRegion(env, frame, 0, 8, (const jbyte *) head);
    (*env)->SetByteArrayRegion(env, frame, 8, length, (const jbyte *) payload);
    call(env, thiz, "sendData", "([B)V", frame);
    (*env)->DeleteLocalRef(env, frame);
}

static void send_chunk(JNIEnv *env, jobject thiz, long offset) {
    unsigned char payload[4 + CHUNK];
    int length = image_size - offset < CHUNK ? (int) (image_size - offset) : CHUNK;
    put32(payload, offset);
    memcpy(payload + 4, image + offset, length);
    send(env, thiz, OTA_DSP_DATA, payload, 4 + length);
}

static unsigned long crc32(const unsigned char *data, long length) {
    unsigned long crc = 0xFFFFFFFFUL;
    for (long i = 0; i < length; i++) {
        crc ^= data[i];
        for (int bit = 0; bit < 8; bit++) {
            crc = (crc >> 1) ^ (0xEDB88320UL & (0UL - (crc & 1)));
        }
    }
    return crc ^ 0xFFFFFFFFUL;
}

static void release(void) {
    free(image);
    image = NULL;
}

JNIEXPORT jint JNICALL Java_com_zentalia_dsp_DspOta_nativeStartOta(JNIEnv *env, jobject thiz, jstring address) {
    const char *path = (*env)->GetStringUTFChars(env, address, NULL);
    FILE *file = fopen(path, "rb");
    (*env)->ReleaseStringUTFChars(env, address, path);
    release();
    if (file != NULL && fseek(file, 0, SEEK_END) == 0 && (image_size = ftell(file)) > 0) {
        image = malloc(image_size);
        rewind(file);
        if (fread(image, 1, image_size, file) != (size_t) image_size) {
            release();
        }
    }
    if (file != NULL) {
        fclose(file);
    }
    if (image == NULL) {
        call(env, thiz, "otaErrorCallback", "(I)V", (jint) -1);
        return -1;
    }
    unsigned char payload[4];
    put32(payload, image_size);
    if (call(env, thiz, "otaProgressCallback", "(F)V", (jdouble) 0) == 0) {
        send(env, thiz, OTA_DSP_START, payload, 4);
    }
    return 0;
}

JNIEXPORT void JNICALL Java_com_zentalia_dsp_DspOta_nativeOnResponse(JNIEnv *env, jobject thiz, jbyteArray response) {
    jsize length = (*env)->GetArrayLength(env, response);
    unsigned char frame[16] = {0};
    if (image == NULL || length < 10) {
        return;
    }
    (*env)->GetByteArrayRegion(env, response, 0, length < 16 ? length : 16, (jbyte *) frame);
    int command = frame[4] | frame[5] << 8;
    int status = frame[8] | frame[9] << 8;
    if (status != 0) {
        release();
        call(env, thiz, "otaErrorCallback", "(I)V", (jint) status);
    } else if (command == OTA_DSP_START) {
        send_chunk(env, thiz, 0);
    } else if (command == OTA_DSP_DATA && length >= 14) {
        long next = frame[10] | frame[11] << 8 | frame[12] << 16 | (long) frame[13] << 24;
        if (call(env, thiz, "otaProgressCallback", "(F)V", (jdouble) (next * 100.0 / image_size)) != 0 || image == NULL) {
            return;
        }
        if (next < image_size) {
            send_chunk(env, thiz, next);
        } else {
            unsigned char payload[4];
            put32(payload, crc32(image, image_size));
            send(env, thiz, OTA_DSP_END, payload, 4);
        }
    } else if (command == OTA_DSP_END) {
        release();
        call(env, thiz, "otaCompleteCallback", "()V");
    }
}
