/* Stand-in for libEmvCore.so, the terminal maker's EMV kernel, which cannot be had: no EMV kernel, but
 * one that keeps its lists and runs a plain EMV flow against the card through EmvCoreCallBack. */
#define _GNU_SOURCE
#include <jni.h>
#include <dlfcn.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

typedef unsigned char u8;
#define E env()
#define J (*E)
#define FN(name, ...) JNIEXPORT jint JNICALL Java_com_pos_emvcore_EmvCore_##name(JNIEnv *e, jobject self, ##__VA_ARGS__)
#define CALL(name, sig, ...) J->CallIntMethod(E, cb, method(cb, name, sig), ##__VA_ARGS__)

static JavaVM *vm;
static jobject cb, cur; /* cur: the selected application's AidList */
static u8 cfg[4096], zeros[256], rsp[258], results[160];
static int cfgLen, rlen, ncand, sel = -1, sign, decision, amount, issuerLen, resultLen;
static long total; /* the transaction log */
static struct { u8 aid[17], name[33]; int aidLen, priority; } cand[32];

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *v, void *reserved) { vm = v; return JNI_VERSION_1_6; }
static JNIEnv *env(void) { JNIEnv *e; (*vm)->GetEnv(vm, (void **) &e, JNI_VERSION_1_6); return e; }
static jfieldID fid(jobject o, char *name, char *sig) { return J->GetFieldID(E, J->GetObjectClass(E, o), name, sig); }
static jmethodID method(jobject o, char *name, char *sig) { return J->GetMethodID(E, J->GetObjectClass(E, o), name, sig); }
static int getByte(jobject o, char *name) { return (u8) J->GetByteField(E, o, fid(o, name, "B")); }
static void setByte(jobject o, char *name, int v) { J->SetByteField(E, o, fid(o, name, "B"), v); }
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

static Obj *tlv(int tag) {
	for (int i = 0; i < nstore; i++)
		if (store[i].tag == tag) return store[i].len < 0 ? NULL : &store[i];
	return NULL;
}
static u8 *v(int tag) { Obj *o = tlv(tag); return o ? o->v : zeros; }
static void put(int tag, u8 *val, int len) {
	int i = 0;
	while (i < nstore && store[i].tag != tag) i++;
	if (i == 256) return;
	nstore += i == nstore;
	store[i].tag = tag;
	if ((store[i].len = len > 256 ? 256 : len) > 0) memcpy(store[i].v, val ? val : zeros, store[i].len);
}
static void bit(int tag, int i, int mask) { Obj *o = tlv(tag); if (o) o->v[i] |= mask; }
static void putBcd(int tag, long n, int len) {
	u8 b[6];
	for (int i = len; i--; n /= 100) b[i] = n % 10 | n / 10 % 10 << 4;
	put(tag, b, len);
}

/* Reads a BER-TLV tag and its length: one byte or the 81 form. */
static int head(u8 **p, int *len) {
	int tag = **p;
	if ((*(*p)++ & 0x1F) == 0x1F) do tag = tag << 8 | **p; while (*(*p)++ & 0x80);
	if ((*len = *(*p)++) == 0x81) *len = *(*p)++;
	return tag;
}
/* Stores each primitive object, entering the constructed ones. */
static void parse(u8 *p, int n) {
	for (u8 *end = p + n; p < end;) {
		int constructed = *p & 0x20, len, tag = head(&p, &len);
		if (p + len > end) return;
		if (constructed) parse(p, len);
		else put(tag, p, len);
		p += len;
	}
}

/* The card: returns SW1 SW2, the answer's data in rsp and rlen. */
static int apdu(u8 *a, int n) {
	jbyteArray o = J->NewByteArray(E, 258);
	rlen = CALL("IccCommand", "(B[B[B)I", 0, bytes(a, n), o) - 2;
	if (rlen < 0 || rlen > 256) return rlen = -1;
	in(o, rsp, rlen + 2);
	return rsp[rlen] << 8 | rsp[rlen + 1];
}
static int send(int ci, int p1, int p2, u8 *data, int n) {
	u8 a[262] = {ci >> 8, ci, p1, p2, n};
	if (n) memcpy(a + 5, data, n);
	a[n + 5] = 0;
	return apdu(a, n + (n > 0) + 5);
}
static void closeCard(void) { CALL("IccClose", "(B)I", 0); }
/* Both GENERATE ACs: keeps the answer, returns the cryptogram type. */
static int genAC(int acType) {
	if (send(0x80AE, acType, 0, 0, 0) != 0x9000) return -1;
	if (rsp[0] != 0x80) parse(rsp, rlen);
	else put(0x9F27, rsp + 2, 1), put(0x9F36, rsp + 3, 2), put(0x9F26, rsp + 5, 8), put(0x9F10, rsp + 13, rsp[1] - 11);
	return v(0x9F27)[0] & 0xC0;
}
/* One issuer script, in its template or not: sends its commands up to the first that fails. */
static int script(int type, u8 *p, int n) {
	u8 r[5] = {0x20}, *end = p + n;
	for (int k = 0, len, tag, constructed; p < end; p += constructed ? 0 : len) {
		constructed = *p & 0x20, tag = head(&p, &len);
		if (constructed || p + len > end) continue;
		if (tag == 0x9F18) memcpy(r + 1, p, len < 4 ? len : 4);
		if (tag == 0x86 && r[0] == 0x20 && (++k, apdu(p, len) != 0x9000)) r[0] = 0x10 | (k < 15 ? k : 15);
	}
	if (resultLen < 160) memcpy(results + resultLen, r, 5), resultLen += 5;
	if (r[0] == 0x20) return 0;
	bit(0x95, 4, type == 1 ? 0x20 : 0x10);
	return -1;
}
static void scripts(int type, u8 *p, int n) {
	for (u8 *end = p + n, *t; p < end;) {
		int len, tag = head(&p, &len);
		if ((t = p, p += len) <= end && tag == 0x70 + type) script(type, t, len);
	}
}

static int candidates(jobjectArray list, jintArray counter) {
	for (int i = 0; i < ncand && i < J->GetArrayLength(E, list); i++) {
		jobject a = J->GetObjectArrayElement(E, list, i);
		if (!a) J->SetObjectArrayElement(E, list, i, a = newBean(J->FindClass(E, "com/pos/emvcore/beans/AppList")));
		out(field(a, "AID"), cand[i].aid, 17);
		out(field(a, "AppName"), cand[i].name, 33);
		setByte(a, "AidLen", cand[i].aidLen);
		setByte(a, "Priority", cand[i].priority);
	}
	outInt(counter, ncand);
	return ncand ? 0 : -1;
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
	srand(time(0));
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
FN(EmvLibClearTransLog) { total = 0; return 0; }

FN(EmvLibBuildCandidateList, jint selFlag, jobjectArray list, jintArray counter) {
	u8 k[260];
	ncand = 0, sel = -1;
	if (!cb || CALL("IccReset", "(BB[B)I", 0, 0, J->NewByteArray(E, 33)) < 0) return -1;
	for (int i = 0; i < aids.n && !(selFlag == 1 && ncand); i++) {
		if (send(0x00A4, 4, 0, k, key(&aids, aids.e[i], k)) != 0x9000) continue;
		parse(rsp, rlen);
		Obj *df = tlv(0x84), *name = tlv(0x50);
		int priority = v(0x87)[0] & 0x0F, j = ncand;
		if (!df) continue;
		for (ncand++; j > 0 && ((cand[j - 1].priority - 1) & 15) > ((priority - 1) & 15); j--) cand[j] = cand[j - 1];
		memset(&cand[j], 0, sizeof cand[j]);
		memcpy(cand[j].aid, df->v, cand[j].aidLen = df->len > 16 ? 16 : df->len);
		if (name) memcpy(cand[j].name, name->v, name->len > 32 ? 32 : name->len);
		cand[j].priority = priority;
	}
	return candidates(list, counter);
}
FN(EmvLibSelectApp, jint index) {
	u8 k[260];
	if (index < 0 || index >= ncand || send(0x00A4, 4, 0, cand[index].aid, cand[index].aidLen) != 0x9000) return -1;
	parse(rsp, rlen);
	sel = index;
	if (cur) J->DeleteGlobalRef(E, cur);
	cur = NULL;
	for (int i = 0, n; i < aids.n && !cur; i++)
		if ((n = key(&aids, aids.e[i], k)) <= cand[index].aidLen && !memcmp(k, cand[index].aid, n)) cur = J->NewGlobalRef(E, aids.e[i]);
	return 0;
}
FN(EmvLibGetNewCandidateList, jobjectArray list, jintArray counter) {
	memmove(cand, cand + sel + 1, (ncand -= sel + 1) * sizeof cand[0]);
	sel = -1;
	return candidates(list, counter);
}
FN(EmvLibInitTransaction, jint transAmount, jint otherAmount, jint transType, jint currency) {
	u8 b[5] = {transType, rand(), rand(), rand(), rand()};
	time_t t = time(0);
	struct tm *d = localtime(&t);
	if (!cur) return -1;
	put(0x95, 0, 5), put(0x9F34, 0, -1);
	sign = resultLen = 0;
	putBcd(0x9F02, amount = transAmount, 6), putBcd(0x9F03, otherAmount, 6), putBcd(0x5F2A, currency, 2);
	putBcd(0x9A, d->tm_year % 100 * 10000 + (d->tm_mon + 1) * 100 + d->tm_mday, 3);
	put(0x9C, b, 1), put(0x9F37, b + 1, 4);
	if (param) put(0x9F1A, in(field(param, "CountryCode"), b, 2), 2);
	return 0;
}
FN(EmvLibReadAppData) {
	if (send(0x80A8, 0, 0, (u8 []) {0x83, 0}, 2) != 0x9000) return -1;
	if (rsp[0] != 0x80) parse(rsp, rlen);
	else put(0x82, rsp + 2, 2), put(0x94, rsp + 4, rsp[1] - 2);
	Obj *o = tlv(0x94);
	for (int i = 0; o && i + 4 <= o->len; i += 4)
		for (int r = o->v[i + 1]; r <= o->v[i + 2]; r++) {
			if (send(0x00B2, r, (o->v[i] & 0xF8) | 4, 0, 0) != 0x9000) return -1;
			parse(rsp, rlen);
		}
	return 0;
}
FN(EmvLibCheckExceptPan) {
	u8 k[260];
	Obj *pan = tlv(0x5A);
	if (!pan) return 0;
	memcpy(k, pan->v, pan->len);
	k[pan->len] = v(0x5F34)[0];
	if (find(&pans, k, pan->len + 1) < 0) return 0;
	bit(0x95, 0, 0x10);
	return 1;
}
FN(EmvLibOfflineAuth) {
	u8 k[6];
	int aip = v(0x82)[0];
	if (!(aip & 0x60)) { bit(0x95, 0, 0x80); return 0; }
	memcpy(k, v(0x84), 5);
	k[5] = v(0x8F)[0];
	if (find(&capks, k, 6) < 0) bit(0x95, 0, aip & 0x20 ? 0x08 : 0x40);
	return 0;
}
FN(EmvLibProcRestriction) {
	u8 version[2];
	if (tlv(0x9F08) && memcmp(v(0x9F08), in(field(cur, "Version"), version, 2), 2)) bit(0x95, 1, 0x80);
	if (memcmp(v(0x5F24), v(0x9A), 3) < 0) bit(0x95, 1, 0x40);
	return 0;
}
FN(EmvLibCardholderVerify) {
	u8 r[3] = {0};
	Obj *cvm = tlv(0x8E), *pk = tlv(0x9F2D);
	int ok = 0, n = pk ? pk->len : 0;
	if (!(v(0x82)[0] & 0x10) || !cvm) return 0;
	for (int i = 8; i + 2 <= cvm->len && !ok; i += 2) {
		memcpy(r, cvm->v + i, 2);
		switch (r[0] & 0x3F) {
		case 0x01:
			send(0x80CA, 0x9F, 0x17, 0, 0);
			parse(rsp, rlen);
			ok = !CALL("PlainPinVerify", "(I)I", v(0x9F17)[0]);
			break;
		case 0x02: ok = !CALL("OnlinePin", "()I"); break;
		case 0x04: ok = !CALL("EncipherPinVerify", "([BI)I", bytes(v(0x9F2D), n), n); break;
		case 0x1E: ok = sign = 1; break;
		case 0x1F: ok = 1;
		}
		if (!(r[0] & 0x40)) break;
	}
	r[2] = ok ? 2 : 1;
	put(0x9F34, r, 3);
	if (!ok) bit(0x95, 2, 0x80);
	return 0;
}
FN(EmvLibGetSignFlag) { return sign; }
FN(EmvLibTermRiskManage) {
	if (getByte(cur, "FloorLimitCheck") && amount + total >= J->GetLongField(E, cur, fid(cur, "FloorLimit", "J"))) bit(0x95, 3, 0x80);
	return 0;
}
FN(EmvLibTermActAnalysis) {
	u8 denial[5], online[5], *tvr = v(0x95);
	int deny = 0, go = param && getByte(param, "ForceOnline");
	in(field(cur, "TACDenial"), denial, 5);
	in(field(cur, "TACOnline"), online, 5);
	for (int i = 0; i < 5; i++) deny |= tvr[i] & (denial[i] | v(0x9F0E)[i]), go |= tvr[i] & (online[i] | v(0x9F0F)[i]);
	decision = deny ? 0x00 : go ? 0x80 : 0x40;
	return 0;
}
FN(EmvLib1stGenAC, jint acType) {
	int rank = acType == 0x40 ? 2 : acType == 0x80, kept = decision == 0x40 ? 2 : decision == 0x80;
	int cid = genAC(rank < kept ? acType : decision);
	if (cid < 0) return -1;
	if (cid == 0x40) total += amount;
	if (cid != 0x80) closeCard();
	return 0;
}
FN(EmvLibHostAuth, jbyteArray responseCode, jint issuerDataLen) {
	u8 rc[2];
	put(0x8A, in(responseCode, rc, 2), 2);
	issuerLen = issuerDataLen;
	return memcmp(rc, "00", 2) ? -1 : 0;
}
FN(EmvLib2stGenAC, jint acType, jint responseCode, jbyteArray issuerData, jbyteArray issuerScript, jint scriptLen) {
	u8 a[21] = {0, 0x82, 0, 0, issuerLen}, s[1024];
	int n = scriptLen > 1024 ? 1024 : scriptLen;
	if (issuerLen > 0 && issuerLen <= 16 && v(0x82)[0] & 4 && apdu(in(issuerData, a + 5, issuerLen) - 5, issuerLen + 5) != 0x9000)
		bit(0x95, 4, 0x40);
	scripts(1, in(issuerScript, s, n), n);
	put(0x8A, (u8 []) {'0' + responseCode / 10 % 10, '0' + responseCode % 10}, 2);
	int cid = genAC(acType);
	scripts(2, s, n);
	closeCard();
	return cid < 0 ? -1 : 0;
}
FN(EmvLibScriptProcessing, jbyte type, jbyteArray s, jint n) {
	u8 b[1024];
	return script(type, in(s, b, n = n > 1024 ? 1024 : n), n);
}
FN(EmvLibGetScriptResult, jbyteArray result, jintArray len) {
	out(result, results, resultLen);
	outInt(len, resultLen);
	return 0;
}
