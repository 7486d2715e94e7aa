/* Stand-in for libEmvCore.so, the terminal maker's EMV kernel: no EMV kernel, but the plain flow
 * that ../shared/standin.md describes. */
#define _GNU_SOURCE
#include <jni.h>
#include <dlfcn.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

typedef unsigned char u8;
#define E env()
#define J (*E)
#define FN(name, ...) JNIEXPORT jint JNICALL Java_com_pos_emvcore_EmvCore_##name(JNIEnv *e, jobject self, ##__VA_ARGS__)

static JavaVM *vm;
static jobject cb;
static u8 cfg[4096], zeros[256];
static int cfgLen, nlog;
static struct { u8 pan[16]; int len, amount; } logs[64]; /* the transaction log */

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *v, void *reserved) { vm = v; return JNI_VERSION_1_6; }
static JNIEnv *env(void) { JNIEnv *e; (*vm)->GetEnv(vm, (void **) &e, JNI_VERSION_1_6); return e; }
static jfieldID fid(jobject o, char *name, char *sig) { return J->GetFieldID(E, J->GetObjectClass(E, o), name, sig); }
static jmethodID method(jobject o, char *name, char *sig) { return J->GetMethodID(E, J->GetObjectClass(E, o), name, sig); }
static int getByte(jobject o, char *name) { return (u8) J->GetByteField(E, o, fid(o, name, "B")); }
static jobject field(jobject o, char *name) { return J->GetObjectField(E, o, fid(o, name, "[B")); }
static u8 *in(jbyteArray a, u8 *b, int n) { if (n > 0) J->GetByteArrayRegion(E, a, 0, n, (jbyte *) b); return b; }
static void out(jbyteArray a, u8 *b, int n) { J->SetByteArrayRegion(E, a, 0, n, (jbyte *) b); }
static void outInt(jintArray a, int n) { J->SetIntArrayRegion(E, a, 0, 1, &n); }
static jbyteArray bytes(u8 *b, int n) { jbyteArray a = J->NewByteArray(E, n); out(a, b, n); return a; }
static jobject newBean(jclass c) { return J->NewObject(E, c, J->GetMethodID(E, c, "<init>", "()V")); }

static void copyBean(jobject from, jobject to) {
	jclass fc = J->FindClass(E, "java/lang/reflect/Field"), c = J->GetObjectClass(E, from);
	jmethodID get = J->GetMethodID(E, fc, "get", "(Ljava/lang/Object;)Ljava/lang/Object;");
	jmethodID set = J->GetMethodID(E, fc, "set", "(Ljava/lang/Object;Ljava/lang/Object;)V");
	jobjectArray fs = J->CallObjectMethod(E, c, method(c, "getFields", "()[Ljava/lang/reflect/Field;"));
	for (int i = 0; i < J->GetArrayLength(E, fs); i++) {
		jobject f = J->GetObjectArrayElement(E, fs, i), v = J->CallObjectMethod(E, f, get, from);
		if (v && J->IsInstanceOf(E, v, J->FindClass(E, "[B"))) v = J->CallObjectMethod(E, v, method(v, "clone", "()Ljava/lang/Object;"));
		J->CallVoidMethod(E, f, set, to, v);
	}
}

/* Lists keyed by AID; RID and KeyID; PAN and PANSeq; the TermParam under no key. */
typedef struct { char *arr, *len, *extra; jobject e[32]; int n; } List;
static List aids = {"AID", "AidLen"}, capks = {"RID", 0, "KeyID"}, pans = {"PAN", "PANLen", "PANSeq"}, params;
#define param params.e[0]

static int key(List *l, jobject o, u8 *k) {
	int n = l->len ? getByte(o, l->len) : l->arr ? 5 : 0;
	if (n) in(field(o, l->arr), k, n);
	if (l->extra) k[n++] = getByte(o, l->extra);
	return n;
}
static int find(List *l, u8 *k, int n) {
	u8 b[260];
	for (int i = 0; i < l->n; i++)
		if (key(l, l->e[i], b) == n && !memcmp(b, k, n)) return i;
	return -1;
}
static int add(List *l, jobject o) {
	u8 k[260];
	int i = find(l, k, key(l, o, k));
	if (i < 0 && (i = l->n) == 32) return -1;
	if (i < l->n) J->DeleteGlobalRef(E, l->e[i]);
	else l->n++;
	copyBean(o, l->e[i] = J->NewGlobalRef(E, newBean(J->GetObjectClass(E, o))));
	return 0;
}
static int get(List *l, int i, jobject to) {
	if (i < 0 || i >= l->n) return -1;
	copyBean(l->e[i], to);
	return 0;
}
static int del(List *l, u8 *k, int n) {
	int i = find(l, k, n);
	if (i < 0) return -1;
	J->DeleteGlobalRef(E, l->e[i]);
	memmove(l->e + i, l->e + i + 1, (--l->n - i) * sizeof(jobject));
	return 0;
}

/* The data object store; len < 0: absent. */
typedef struct { int tag, len; u8 v[256]; } Obj;
static Obj store[256];
static int nstore;

static Obj *at(int tag) {
	int i = 0;
	while (i < nstore && store[i].tag != tag) i++;
	if (i == nstore && nstore < 255) store[nstore++] = (Obj) {tag, -1};
	return &store[i];
}
static Obj *tlv(int tag) { Obj *o = at(tag); return o->len < 0 ? NULL : o; }
static u8 *v(int tag) { return tlv(tag) ? at(tag)->v : zeros; }
static void put(int tag, u8 *val, int len) {
	Obj *o = at(tag);
	if ((o->len = len > 256 ? 256 : len) > 0) memcpy(o->v, val ? val : zeros, o->len);
}

static int sha1(u8 *data, int n, jbyteArray sum) {
	u8 b[20];
	jclass md = J->FindClass(E, "java/security/MessageDigest");
	jobject d = J->CallStaticObjectMethod(E, md, J->GetStaticMethodID(E, md, "getInstance",
			"(Ljava/lang/String;)Ljava/security/MessageDigest;"), J->NewStringUTF(E, "SHA-1"));
	out(sum, in(J->CallObjectMethod(E, d, method(d, "digest", "([B)[B"), bytes(data, n)), b, 20), 20);
	return 0;
}

FN(EmvLibInit, jobject callBack, jbyteArray config, jint configLen) {
	if (!callBack) return -1;
	if (cb) J->DeleteGlobalRef(E, cb);
	cb = J->NewGlobalRef(E, callBack);
	in(config, cfg, cfgLen = configLen < 0 ? 0 : configLen > 4096 ? 4096 : configLen);
	return 0;
}
FN(EmvLibAddApp, jobject o) { return add(&aids, o); }
FN(EmvLibGetApp, jint i, jobject o) { return get(&aids, i, o); }
FN(EmvLibDelApp, jbyteArray aid, jint n) { u8 k[17]; return n < 0 || n > 17 ? -1 : del(&aids, in(aid, k, n), n); }
FN(EmvLibAddCapk, jobject o) { return add(&capks, o); }
FN(EmvLibGetCapk, jint i, jobject o) { return get(&capks, i, o); }
FN(EmvLibDelCapk, jbyte keyID, jbyteArray rid) { u8 k[6]; in(rid, k, 5)[5] = keyID; return del(&capks, k, 6); }
FN(EmvLibAddExceptPan, jobject o) { return add(&pans, o); }
FN(EmvLibGetExceptPan, jint i, jobject o) { return get(&pans, i, o); }
FN(EmvLibDelExceptPan, jobject o) { u8 k[260]; return del(&pans, k, key(&pans, o, k)); }
FN(EmvLibSetParam, jobject o) { return add(&params, o); }
FN(EmvLibGetParam, jobject o) { return get(&params, 0, o); }
FN(EmvLibGetTLV, jshort tag, jbyteArray value, jintArray valueLen) {
	Obj *o = tlv(tag & 0xFFFF);
	if (!o) return -1;
	out(value, o->v, o->len);
	outInt(valueLen, o->len);
	return 0;
}
FN(EmvLibGetKernelCheckSum, jbyteArray checkSum) {
	static u8 b[1 << 22];
	Dl_info info;
	FILE *f = dladdr(sha1, &info) ? fopen(info.dli_fname, "rb") : NULL;
	if (!f) return -1;
	sha1(b, fread(b, 1, sizeof b, f), checkSum);
	return fclose(f);
}
FN(EmvLibGetKernelConfigCheckSum, jbyteArray checkSum) { return sha1(cfg, cfgLen, checkSum); }
FN(EmvLibClearTransLog) { nlog = 0; return 0; }
