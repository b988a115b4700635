/* Stand-in for libgojni, the Go core (a proxy engine) behind renmeria.Renmeria. This plain replacement
 * proxies nothing: start accepts a JSON object config and answers an error text otherwise, delay has no
 * core test (-1, so ServerProbe falls back to its TCP connect), and traffic gives the counters, which
 * stay at zero since no traffic passes through it. */
#include <jni.h>
#include <stdio.h>
#include <string.h>
#include <ctype.h>

static char asset_dir[4096];
static int started;
static long long uplink, downlink;

JNIEXPORT void JNICALL Java_renmeria_Renmeria__1init(JNIEnv *env, jclass cls) {
    (void) env; (void) cls;
}

JNIEXPORT void JNICALL Java_renmeria_Renmeria_setAssets(JNIEnv *env, jclass cls, jstring dir) {
    (void) cls;
    const char *value = (*env)->GetStringUTFChars(env, dir, NULL);
    strncpy(asset_dir, value, sizeof asset_dir - 1);
    (*env)->ReleaseStringUTFChars(env, dir, value);
}

JNIEXPORT jstring JNICALL Java_renmeria_Renmeria_start(JNIEnv *env, jclass cls, jstring config) {
    (void) cls;
    if (config == NULL) return (*env)->NewStringUTF(env, "config is empty");
    const char *text = (*env)->GetStringUTFChars(env, config, NULL);
    size_t start = 0, end = strlen(text);
    while (start < end && isspace((unsigned char) text[start])) start++;
    while (end > start && isspace((unsigned char) text[end - 1])) end--;
    int object = end - start >= 2 && text[start] == '{' && text[end - 1] == '}';
    (*env)->ReleaseStringUTFChars(env, config, text);
    if (!object) return (*env)->NewStringUTF(env, "failed to load config: not a JSON object");
    started = 1;
    uplink = downlink = 0;
    return NULL;
}

JNIEXPORT void JNICALL Java_renmeria_Renmeria_stop(JNIEnv *env, jclass cls) {
    (void) env; (void) cls;
    started = 0;
}

JNIEXPORT jlong JNICALL Java_renmeria_Renmeria_delay(JNIEnv *env, jclass cls, jstring url) {
    (void) env; (void) cls; (void) url;
    return -1;
}

JNIEXPORT jstring JNICALL Java_renmeria_Renmeria_traffic(JNIEnv *env, jclass cls) {
    (void) cls;
    char line[96];
    if (!started) return (*env)->NewStringUTF(env, "");
    snprintf(line, sizeof line, "↑ %lld B  ↓ %lld B", uplink, downlink);
    return (*env)->NewStringUTF(env, line);
}
