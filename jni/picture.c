/*
 * The native library "picture" of LiveLiveWallpaper: it turns a camera preview frame in NV21
 * (width x height luma bytes, then V,U pairs at half resolution) into opaque ARGB_8888 ints.
 *
 * initTable(width, height, y_add, cr_dev, cb_dev) prepares the conversion for one frame size:
 *   y_add          is added to every luma value (a brightness offset; 0 leaves it as it is);
 *   cr_dev, cb_dev divide Cr and Cb by 2^dev before the table lookup, so each chroma table holds
 *                  256 >> dev steps of 2^dev values (0 keeps every value).
 * convertYUV2RGB8888(data, img_buf, offset) writes width*height pixels row after row into
 * img_buf from offset and returns how many it wrote: 0 before initTable, or when the frame or
 * the buffer is too small for that size.
 */
#include <jni.h>

#define FIX(v) ((int)((v) * 65536.0 + 0.5))

static int g_width = 0;
static int g_height = 0;
static int g_y_add = 0;
static int g_cr_dev = 0;
static int g_cb_dev = 0;
/* contributions of one chroma step to R, G and B, in 16.16 fixed point */
static int g_cr_r[256], g_cr_g[256], g_cb_g[256], g_cb_b[256];

static void fill_table(int *first, int *second, int dev, int k_first, int k_second)
{
	int steps = 256 >> dev;
	int i;
	for (i = 0; i < steps; i++) {
		int c = (i << dev) - 128;
		first[i] = k_first * c;
		second[i] = k_second * c;
	}
}

static int clamp(int v)
{
	return v < 0 ? 0 : (v > 255 ? 255 : v);
}

static int shift_of(int dev)
{
	return dev < 0 ? 0 : (dev > 7 ? 7 : dev);
}

JNIEXPORT void JNICALL
Java_com_sollaza_android_livelivewallpaper_LiveLiveWallpaper_initTable(JNIEnv *env, jobject thiz,
		jint width, jint height, jint y_add, jint cr_dev, jint cb_dev)
{
	g_width = width > 0 ? width : 0;
	g_height = height > 0 ? height : 0;
	g_y_add = y_add;
	g_cr_dev = shift_of(cr_dev);
	g_cb_dev = shift_of(cb_dev);
	/* full-range BT.601, as camera frames are */
	fill_table(g_cr_r, g_cr_g, g_cr_dev, FIX(1.402), -FIX(0.714136));
	fill_table(g_cb_b, g_cb_g, g_cb_dev, FIX(1.772), -FIX(0.344136));
}

JNIEXPORT jint JNICALL
Java_com_sollaza_android_livelivewallpaper_LiveLiveWallpaper_convertYUV2RGB8888(JNIEnv *env,
		jobject thiz, jbyteArray data, jintArray img_buf, jint offset)
{
	int w = g_width;
	int h = g_height;
	int frame = w * h;
	jbyte *yuv;
	jint *out;
	int x, y;

	if (frame == 0 || data == NULL || img_buf == NULL || offset < 0) {
		return 0;
	}
	if ((*env)->GetArrayLength(env, data) < frame + 2 * ((h + 1) / 2) * ((w + 1) / 2)
			|| (*env)->GetArrayLength(env, img_buf) - offset < frame) {
		return 0;
	}
	yuv = (*env)->GetPrimitiveArrayCritical(env, data, NULL);
	out = (*env)->GetPrimitiveArrayCritical(env, img_buf, NULL);
	if (yuv == NULL || out == NULL) {
		if (out != NULL) (*env)->ReleasePrimitiveArrayCritical(env, img_buf, out, JNI_ABORT);
		if (yuv != NULL) (*env)->ReleasePrimitiveArrayCritical(env, data, yuv, JNI_ABORT);
		return 0;
	}
	for (y = 0; y < h; y++) {
		const unsigned char *row = (const unsigned char *)yuv + y * w;
		const unsigned char *vu = (const unsigned char *)yuv + frame + (y >> 1) * 2 * ((w + 1) / 2);
		jint *dst = out + offset + y * w;
		for (x = 0; x < w; x++) {
			int lum = (row[x] + g_y_add) << 16;
			int cr = vu[(x >> 1) * 2] >> g_cr_dev;
			int cb = vu[(x >> 1) * 2 + 1] >> g_cb_dev;
			int r = clamp((lum + g_cr_r[cr] + 32768) >> 16);
			int g = clamp((lum + g_cr_g[cr] + g_cb_g[cb] + 32768) >> 16);
			int b = clamp((lum + g_cb_b[cb] + 32768) >> 16);
			dst[x] = (jint)(0xFF000000u | (r << 16) | (g << 8) | b);
		}
	}
	(*env)->ReleasePrimitiveArrayCritical(env, img_buf, out, 0);
	(*env)->ReleasePrimitiveArrayCritical(env, data, yuv, JNI_ABORT);
	return frame;
}
