/* Box blur for GraffitiView.nativeBlur(Bitmap in, Bitmap out, int radius, int threads).
 * Pixels move through Bitmap.getPixels/setPixels via JNI (no libjnigraphics). */
#include <jni.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>

typedef struct {
    const jint *src;
    jint *dst;
    int w, h, r;
    int y0, y1;     /* rows (horizontal pass) or columns (vertical pass) */
    int vertical;
} job_t;

static void *run_job(void *arg) {
    job_t *j = (job_t *)arg;
    int w = j->w, h = j->h, r = j->r;
    for (int line = j->y0; line < j->y1; line++) {
        int n = j->vertical ? h : w;
        for (int i = 0; i < n; i++) {
            unsigned a = 0, rr = 0, g = 0, b = 0, cnt = 0;
            int lo = i - r < 0 ? 0 : i - r;
            int hi = i + r >= n ? n - 1 : i + r;
            for (int k = lo; k <= hi; k++) {
                unsigned p = (unsigned)(j->vertical ? j->src[k * w + line] : j->src[line * w + k]);
                a += p >> 24; rr += (p >> 16) & 0xff; g += (p >> 8) & 0xff; b += p & 0xff;
                cnt++;
            }
            unsigned out = ((a / cnt) << 24) | ((rr / cnt) << 16) | ((g / cnt) << 8) | (b / cnt);
            if (j->vertical) j->dst[i * w + line] = (jint)out; else j->dst[line * w + i] = (jint)out;
        }
    }
    return NULL;
}

static void pass(const jint *src, jint *dst, int w, int h, int r, int threads, int vertical) {
    int lines = vertical ? w : h;
    if (threads < 1) threads = 1;
    if (threads > lines) threads = lines;
    pthread_t *tid = calloc((size_t)threads, sizeof(pthread_t));
    job_t *jobs = calloc((size_t)threads, sizeof(job_t));
    for (int t = 0; t < threads; t++) {
        jobs[t] = (job_t){src, dst, w, h, r, lines * t / threads, lines * (t + 1) / threads, vertical};
        pthread_create(&tid[t], NULL, run_job, &jobs[t]);
    }
    for (int t = 0; t < threads; t++) pthread_join(tid[t], NULL);
    free(tid);
    free(jobs);
}

JNIEXPORT void JNICALL
Java_blur_photo_android_app_addquick_GraffitiView_nativeBlur(JNIEnv *env, jobject self, jobject in, jobject out,
                                  jint radius, jint threads) {
    (void)self;
    jclass bmp = (*env)->GetObjectClass(env, in);
    jmethodID getWidth = (*env)->GetMethodID(env, bmp, "getWidth", "()I");
    jmethodID getHeight = (*env)->GetMethodID(env, bmp, "getHeight", "()I");
    jmethodID getPixels = (*env)->GetMethodID(env, bmp, "getPixels", "([IIIIIII)V");
    jmethodID setPixels = (*env)->GetMethodID(env, bmp, "setPixels", "([IIIIIII)V");
    if (!getWidth || !getHeight || !getPixels || !setPixels) return; /* exception pending */

    jint w = (*env)->CallIntMethod(env, in, getWidth);
    jint h = (*env)->CallIntMethod(env, in, getHeight);
    if (w <= 0 || h <= 0) return;

    jintArray arr = (*env)->NewIntArray(env, w * h);
    if (!arr) return;
    (*env)->CallVoidMethod(env, in, getPixels, arr, 0, w, 0, 0, w, h);
    if ((*env)->ExceptionCheck(env)) return;

    jint *src = malloc(sizeof(jint) * (size_t)w * (size_t)h);
    jint *tmp = malloc(sizeof(jint) * (size_t)w * (size_t)h);
    (*env)->GetIntArrayRegion(env, arr, 0, w * h, src);

    pass(src, tmp, w, h, radius, threads, 0);   /* horizontal */
    pass(tmp, src, w, h, radius, threads, 1);   /* vertical   */

    (*env)->SetIntArrayRegion(env, arr, 0, w * h, src);
    free(src);
    free(tmp);
    (*env)->CallVoidMethod(env, out, setPixels, arr, 0, w, 0, 0, w, h);
    (*env)->DeleteLocalRef(env, arr);
}
