/*
 * Stand-in for the native library 4399Single, which is not to be had. It gives the two functions that the Java code
 * declares: TaskMerge.applyPatch hands on to Debian's xdelta3, PayNativeSupport.nativeGetMark computes a mark (a
 * 64-bit FNV-1a hash, in hex) from the strings it is given, followed by the time of the call (one mark per order).
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <sys/wait.h>
#include <time.h>
#include <unistd.h>

JNIEXPORT jint JNICALL Java_cn_m4399_single_upgrade_TaskMerge_applyPatch(JNIEnv *env, jclass cls,
        jstring oldFile, jstring patchFile, jstring outputFile) {
    const char *oldPath = (*env)->GetStringUTFChars(env, oldFile, NULL);
    const char *patchPath = (*env)->GetStringUTFChars(env, patchFile, NULL);
    const char *outPath = (*env)->GetStringUTFChars(env, outputFile, NULL);
    int status = -1;
    pid_t pid = fork();
    if (pid == 0) {
        execlp("xdelta3", "xdelta3", "-d", "-f", "-s", oldPath, patchPath, outPath, (char *) NULL);
        _exit(127);
    }
    if (pid > 0 && waitpid(pid, &status, 0) == pid) {
        status = WIFEXITED(status) ? WEXITSTATUS(status) : -1;
    }
    (*env)->ReleaseStringUTFChars(env, oldFile, oldPath);
    (*env)->ReleaseStringUTFChars(env, patchFile, patchPath);
    (*env)->ReleaseStringUTFChars(env, outputFile, outPath);
    return status;
}

JNIEXPORT jstring JNICALL Java_cn_m4399_single_recharge_PayNativeSupport_nativeGetMark(JNIEnv *env, jclass cls,
        jobjectArray data) {
    uint64_t hash = 14695981039346656037ULL;
    jsize count = data == NULL ? 0 : (*env)->GetArrayLength(env, data);
    for (jsize i = 0; i < count; i++) {
        jstring item = (jstring) (*env)->GetObjectArrayElement(env, data, i);
        const char *text = item == NULL ? "" : (*env)->GetStringUTFChars(env, item, NULL);
        for (const char *p = text; *p; p++) {
            hash = (hash ^ (unsigned char) *p) * 1099511628211ULL;
        }
        hash = (hash ^ '|') * 1099511628211ULL;
        if (item != NULL) {
            (*env)->ReleaseStringUTFChars(env, item, text);
            (*env)->DeleteLocalRef(env, item);
        }
    }
    struct timespec now;
    clock_gettime(CLOCK_REALTIME, &now);
    char mark[48];
    snprintf(mark, sizeof(mark), "%016llx%lld%09ld", (unsigned long long) hash, (long long) now.tv_sec, now.tv_nsec);
    return (*env)->NewStringUTF(env, mark);
}
