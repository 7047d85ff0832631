/*
 * Stand-in for the native PDF renderer libpdf_rendering.so that PDFRenderCore loads (the real
 * renderer can't be had). It does not draw PDF content: it opens a document when its bytes start
 * with %PDF, counts its page objects (/Type /Page, at least 1), takes the page size from the first
 * /MediaBox (else 612 x 792 points) and paints the requested bitmap plain white.
 * The handle kept in PDFRenderCore.globals points to a pdf_doc.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <ctype.h>
#include <stdint.h>

typedef struct {
	int page_count;
	int current_page;
	float width;
	float height;
} pdf_doc;

static const char *find_bytes(const char *from, const char *end, const char *needle)
{
	size_t n = strlen(needle);
	for (const char *p = from; p + n <= end; p++)
		if (memcmp(p, needle, n) == 0)
			return p;
	return NULL;
}

static const char *skip_space(const char *p, const char *end)
{
	while (p < end && isspace((unsigned char) *p))
		p++;
	return p;
}

/* Reads one PDF number into *out; returns the position after it, or NULL. */
static const char *read_number(const char *p, const char *end, float *out)
{
	char buf[64];
	size_t n = 0;
	p = skip_space(p, end);
	while (p < end && n < sizeof(buf) - 1 && (isdigit((unsigned char) *p) || *p == '.' || *p == '-' || *p == '+'))
		buf[n++] = *p++;
	if (n == 0)
		return NULL;
	buf[n] = 0;
	*out = strtof(buf, NULL);
	return p;
}

static pdf_doc *open_bytes(const char *data, size_t len)
{
	if (data == NULL || len < 4 || memcmp(data, "%PDF", 4) != 0)
		return NULL;
	const char *end = data + len;
	pdf_doc *doc = calloc(1, sizeof(pdf_doc));
	if (doc == NULL)
		return NULL;

	/* Page objects: "/Type" then "/Page" not followed by a name character ("/Pages" is the tree). */
	for (const char *p = find_bytes(data, end, "/Type"); p != NULL; p = find_bytes(p + 5, end, "/Type")) {
		const char *q = skip_space(p + 5, end);
		if (q + 5 <= end && memcmp(q, "/Page", 5) == 0 && (q + 5 == end || !isalnum((unsigned char) q[5])))
			doc->page_count++;
	}
	if (doc->page_count < 1)
		doc->page_count = 1;

	doc->width = 612;
	doc->height = 792;
	const char *box = find_bytes(data, end, "/MediaBox");
	if (box != NULL) {
		const char *p = skip_space(box + 9, end);
		float v[4];
		int i;
		if (p < end && *p == '[') {
			p++;
			for (i = 0; i < 4 && p != NULL; i++)
				p = read_number(p, end, &v[i]);
			if (p != NULL && v[2] - v[0] > 0 && v[3] - v[1] > 0) {
				doc->width = v[2] - v[0];
				doc->height = v[3] - v[1];
			}
		}
	}
	return doc;
}

static pdf_doc *get_doc(JNIEnv *env, jobject thiz)
{
	jclass cls = (*env)->GetObjectClass(env, thiz);
	jfieldID fid = (*env)->GetFieldID(env, cls, "globals", "J");
	return (pdf_doc *) (intptr_t) (*env)->GetLongField(env, thiz, fid);
}

JNIEXPORT jlong JNICALL
Java_com_selsaria_viewerplus_core_pdfrender_PDFRenderCore_nativeOpenPDFFile(JNIEnv *env, jobject thiz, jstring jfilename)
{
	if (jfilename == NULL)
		return 0;
	const char *filename = (*env)->GetStringUTFChars(env, jfilename, NULL);
	FILE *f = fopen(filename, "rb");
	(*env)->ReleaseStringUTFChars(env, jfilename, filename);
	if (f == NULL)
		return 0;
	fseek(f, 0, SEEK_END);
	long len = ftell(f);
	fseek(f, 0, SEEK_SET);
	char *data = len > 0 ? malloc(len) : NULL;
	size_t read = data != NULL ? fread(data, 1, len, f) : 0;
	fclose(f);
	pdf_doc *doc = open_bytes(data, read);
	free(data);
	return (jlong) (intptr_t) doc;
}

JNIEXPORT jlong JNICALL
Java_com_selsaria_viewerplus_core_pdfrender_PDFRenderCore_nativeOpenPDFBuffer(JNIEnv *env, jobject thiz)
{
	jclass cls = (*env)->GetObjectClass(env, thiz);
	jfieldID fid = (*env)->GetFieldID(env, cls, "fileBuffer", "[B");
	jbyteArray buffer = (jbyteArray) (*env)->GetObjectField(env, thiz, fid);
	if (buffer == NULL)
		return 0;
	jsize len = (*env)->GetArrayLength(env, buffer);
	jbyte *data = (*env)->GetByteArrayElements(env, buffer, NULL);
	pdf_doc *doc = open_bytes((const char *) data, (size_t) len);
	(*env)->ReleaseByteArrayElements(env, buffer, data, JNI_ABORT);
	return (jlong) (intptr_t) doc;
}

JNIEXPORT jint JNICALL
Java_com_selsaria_viewerplus_core_pdfrender_PDFRenderCore_nativeCountPages(JNIEnv *env, jobject thiz)
{
	pdf_doc *doc = get_doc(env, thiz);
	return doc != NULL ? doc->page_count : 0;
}

JNIEXPORT void JNICALL
Java_com_selsaria_viewerplus_core_pdfrender_PDFRenderCore_nativeGotoPage(JNIEnv *env, jobject thiz, jint pageIndex)
{
	pdf_doc *doc = get_doc(env, thiz);
	if (doc != NULL)
		doc->current_page = pageIndex;
}

JNIEXPORT jfloat JNICALL
Java_com_selsaria_viewerplus_core_pdfrender_PDFRenderCore_nativeGetCurrentPageWidth(JNIEnv *env, jobject thiz)
{
	pdf_doc *doc = get_doc(env, thiz);
	return doc != NULL ? doc->width : 0;
}

JNIEXPORT jfloat JNICALL
Java_com_selsaria_viewerplus_core_pdfrender_PDFRenderCore_nativeGetCurrentPageHeight(JNIEnv *env, jobject thiz)
{
	pdf_doc *doc = get_doc(env, thiz);
	return doc != NULL ? doc->height : 0;
}

/* Called as (bitmap, pageW, pageH, patchX, patchY, patchW, patchH): the bitmap is the patch. */
JNIEXPORT void JNICALL
Java_com_selsaria_viewerplus_core_pdfrender_PDFRenderCore_nativeRenderCurrentPage(JNIEnv *env, jobject thiz, jobject bitmap,
		jint pageW, jint pageH, jint patchX, jint patchY, jint patchW, jint patchH)
{
	if (bitmap == NULL || get_doc(env, thiz) == NULL)
		return;
	jclass cls = (*env)->GetObjectClass(env, bitmap);
	jmethodID erase = (*env)->GetMethodID(env, cls, "eraseColor", "(I)V");
	if (erase != NULL)
		(*env)->CallVoidMethod(env, bitmap, erase, (jint) 0xFFFFFFFF);
}

JNIEXPORT void JNICALL
Java_com_selsaria_viewerplus_core_pdfrender_PDFRenderCore_nativeDestroy(JNIEnv *env, jobject thiz)
{
	free(get_doc(env, thiz));
}
