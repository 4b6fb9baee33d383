/*
 * Stand-in for the native gtmodel_jni library, which is not at hand: it holds the JNI
 * functions that GTApproxModel and Version call, with a plain text model in place of the
 * real engine.
 *
 * Stored procedure format (UTF-8 text):
 *   line 1: the model's description;
 *   then whitespace-separated numbers: nx nf ae, then nf rows of 1 + 2*nx numbers
 *   c a1 .. a_nx q1 .. q_nx, one per output: f_j = c + sum_i (a_i * x_i + q_i * x_i^2);
 *   when ae is not 0, nf more rows of the same form give the accuracy evaluation (AE).
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

typedef struct
{
    char *description;
    int nx, nf, ae;
    double *rows;       /* nf rows of the values, then nf rows of the AE when ae != 0 */
} Model;

static void freeModel(Model *m)
{
    free(m->description);
    free(m->rows);
    free(m);
}

static Model *self(JNIEnv *env, jobject obj)
{
    jfieldID fid = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, obj), "_cInstance", "J");
    return (Model *)(intptr_t)(*env)->GetLongField(env, obj, fid);
}

static void throwNew(JNIEnv *env, const char *cls, const char *msg)
{
    (*env)->ThrowNew(env, (*env)->FindClass(env, cls), msg);
}

/* Copies x into a new buffer, or throws and returns NULL when its length is not nx. */
static double *point(JNIEnv *env, Model *m, jdoubleArray inX)
{
    if (inX == NULL || (*env)->GetArrayLength(env, inX) != m->nx)
    {
        throwNew(env, "java/lang/IllegalArgumentException", "The point's length is not the model's input size!");
        return NULL;
    }
    double *x = malloc(m->nx * sizeof(double));
    (*env)->GetDoubleArrayRegion(env, inX, 0, m->nx, x);
    return x;
}

/* Evaluates the nf rows starting at rows. */
static jdoubleArray values(JNIEnv *env, Model *m, const double *rows, jdoubleArray inX)
{
    double *x = point(env, m, inX);
    if (x == NULL)
        return NULL;
    double *f = malloc(m->nf * sizeof(double));
    for (int j = 0; j < m->nf; j++)
    {
        const double *r = rows + j * (1 + 2 * m->nx);
        f[j] = r[0];
        for (int i = 0; i < m->nx; i++)
            f[j] += r[1 + i] * x[i] + r[1 + m->nx + i] * x[i] * x[i];
    }
    jdoubleArray out = (*env)->NewDoubleArray(env, m->nf);
    (*env)->SetDoubleArrayRegion(env, out, 0, m->nf, f);
    free(f);
    free(x);
    return out;
}

/* Derivatives of the nf rows starting at rows: [j][i] for GRADIENT_F_MAJOR, [i][j] for GRADIENT_X_MAJOR. */
static jobjectArray gradient(JNIEnv *env, Model *m, const double *rows, jdoubleArray inX, jint gDir)
{
    double *x = point(env, m, inX);
    if (x == NULL)
        return NULL;
    int xMajor = (gDir == 1);
    int outer = xMajor ? m->nx : m->nf, inner = xMajor ? m->nf : m->nx;
    jobjectArray out = (*env)->NewObjectArray(env, outer, (*env)->FindClass(env, "[D"), NULL);
    double *g = malloc(inner * sizeof(double));
    for (int o = 0; o < outer; o++)
    {
        for (int n = 0; n < inner; n++)
        {
            int i = xMajor ? o : n, j = xMajor ? n : o;
            const double *r = rows + j * (1 + 2 * m->nx);
            g[n] = r[1 + i] + 2 * r[1 + m->nx + i] * x[i];
        }
        jdoubleArray row = (*env)->NewDoubleArray(env, inner);
        (*env)->SetDoubleArrayRegion(env, row, 0, inner, g);
        (*env)->SetObjectArrayElement(env, out, o, row);
        (*env)->DeleteLocalRef(env, row);
    }
    free(g);
    free(x);
    return out;
}

/* The AE rows, or NULL with IllegalStateException thrown when the model has none. */
static const double *aeRows(JNIEnv *env, Model *m)
{
    if (!m->ae)
    {
        throwNew(env, "java/lang/IllegalStateException", "The model has no accuracy evaluation!");
        return NULL;
    }
    return m->rows + m->nf * (1 + 2 * m->nx);
}

JNIEXPORT jlong JNICALL Java_net_syvodex_gtmodel_GTApproxModel_cload(JNIEnv *env, jclass cls, jbyteArray sp)
{
    jsize len = (*env)->GetArrayLength(env, sp);
    char *text = malloc(len + 1);
    (*env)->GetByteArrayRegion(env, sp, 0, len, (jbyte *)text);
    text[len] = '\0';
    char *eol = strchr(text, '\n');
    Model *m = calloc(1, sizeof(Model));
    char *p, *end;
    if (eol == NULL)
        goto fail;
    *eol = '\0';
    m->description = strdup(text);
    p = eol + 1;
    m->nx = (int)strtol(p, &end, 10);
    m->nf = (int)strtol(end, &end, 10);
    m->ae = (int)strtol(end, &end, 10);
    if (m->nx < 1 || m->nf < 1)
        goto fail;
    int count = (m->ae ? 2 : 1) * m->nf * (1 + 2 * m->nx);
    m->rows = malloc(count * sizeof(double));
    for (int k = 0; k < count; k++)
    {
        p = end;
        m->rows[k] = strtod(p, &end);
        if (end == p)
            goto fail;
    }
    free(text);
    return (jlong)(intptr_t)m;
fail:
    free(text);
    freeModel(m);
    return 0;
}

JNIEXPORT void JNICALL Java_net_syvodex_gtmodel_GTApproxModel_crelease(JNIEnv *env, jclass cls, jlong model)
{
    freeModel((Model *)(intptr_t)model);
}

JNIEXPORT jint JNICALL Java_net_syvodex_gtmodel_GTApproxModel_cinputSize(JNIEnv *env, jobject obj)
{
    return self(env, obj)->nx;
}

JNIEXPORT jint JNICALL Java_net_syvodex_gtmodel_GTApproxModel_coutputSize(JNIEnv *env, jobject obj)
{
    return self(env, obj)->nf;
}

JNIEXPORT jstring JNICALL Java_net_syvodex_gtmodel_GTApproxModel_cdescription(JNIEnv *env, jobject obj)
{
    return (*env)->NewStringUTF(env, self(env, obj)->description);
}

JNIEXPORT jdoubleArray JNICALL Java_net_syvodex_gtmodel_GTApproxModel_ccalc(JNIEnv *env, jobject obj, jdoubleArray inX)
{
    Model *m = self(env, obj);
    return values(env, m, m->rows, inX);
}

JNIEXPORT jobjectArray JNICALL Java_net_syvodex_gtmodel_GTApproxModel_ccalcGrad(JNIEnv *env, jobject obj, jdoubleArray inX, jint gDir)
{
    Model *m = self(env, obj);
    return gradient(env, m, m->rows, inX, gDir);
}

JNIEXPORT jboolean JNICALL Java_net_syvodex_gtmodel_GTApproxModel_chasAE(JNIEnv *env, jobject obj)
{
    return self(env, obj)->ae != 0;
}

JNIEXPORT jdoubleArray JNICALL Java_net_syvodex_gtmodel_GTApproxModel_ccalcAE(JNIEnv *env, jobject obj, jdoubleArray inX)
{
    Model *m = self(env, obj);
    const double *rows = aeRows(env, m);
    return rows ? values(env, m, rows, inX) : NULL;
}

JNIEXPORT jobjectArray JNICALL Java_net_syvodex_gtmodel_GTApproxModel_ccalcGradAE(JNIEnv *env, jobject obj, jdoubleArray inX, jint gDir)
{
    Model *m = self(env, obj);
    const double *rows = aeRows(env, m);
    return rows ? gradient(env, m, rows, inX, gDir) : NULL;
}

JNIEXPORT jstring JNICALL Java_net_syvodex_gtmodel_Version_cgetVersionString(JNIEnv *env, jclass cls)
{
    return (*env)->NewStringUTF(env, GTMODEL_JNI_VERSION);
}
