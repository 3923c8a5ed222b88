/*
 * Stand-in for the H.264 bitstream parser of the streamutils native library: replacement written
 * for this build, not the original. It reads SPS and PPS from the stream header and, from the
 * slice headers of an Annex-B frame, the slice type and which earlier frame a P slice references
 * (the first reordering command of ref_pic_list_modification, frames back minus one; 0 when the
 * slice keeps the default order, 0xff when that cannot be told). setReferenceFrame rewrites that
 * command in place when the new value codes to the same number of bits. HEVC is not parsed: init
 * refuses it, and the caller then falls back to its plain video path.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

#define CODEC_H264 0
#define NO_REFERENCE 0xff
#define SLICE_UNKNOWN 0
#define SLICE_I 1
#define SLICE_P 2

typedef struct {
    int valid;
    int separate_colour_plane;
    int log2_max_frame_num;
    int frame_mbs_only;
    int poc_type;
    int log2_max_poc_lsb;
    int delta_pic_order_always_zero;
} h264_sps;

typedef struct {
    int valid;
    int sps_id;
    int bottom_field_pic_order_in_frame_present;
    int redundant_pic_cnt_present;
} h264_pps;

typedef struct {
    h264_sps sps[32];
    h264_pps pps[256];
} bitstream;

typedef struct {
    int type;
    int ref;
    /* Raw bit offset (from the byte after the NAL header) and length of abs_diff_pic_num_minus1. */
    int has_ref_field;
    size_t ref_bit;
    int ref_len;
} slice_info;

/* Reads the RBSP of one NAL unit, skipping emulation prevention bytes (00 00 03). */
typedef struct {
    const uint8_t *data;
    size_t size;
    size_t pos;
    int bit;
    int zeros;
    int error;
} reader;

static void reader_init(reader *r, const uint8_t *data, size_t size)
{
    r->data = data;
    r->size = size;
    r->pos = 0;
    r->bit = 7;
    r->zeros = 0;
    r->error = 0;
}

static size_t reader_raw_bit(const reader *r)
{
    return r->pos * 8 + (size_t) (7 - r->bit);
}

static uint32_t read_bit(reader *r)
{
    if (r->pos >= r->size) {
        r->error = 1;
        return 0;
    }
    uint32_t b = (r->data[r->pos] >> r->bit) & 1u;
    if (--r->bit < 0) {
        r->zeros = r->data[r->pos] == 0 ? r->zeros + 1 : 0;
        r->pos++;
        r->bit = 7;
        if (r->zeros >= 2 && r->pos < r->size && r->data[r->pos] == 3) {
            r->pos++;
            r->zeros = 0;
        }
    }
    return b;
}

static uint32_t read_bits(reader *r, int n)
{
    uint32_t v = 0;
    while (n-- > 0) {
        v = (v << 1) | read_bit(r);
    }
    return v;
}

/* Exp-Golomb ue(v): n leading zeros, a one, then n bits; value 2^n - 1 + those bits. */
static uint32_t read_ue(reader *r)
{
    int zeros = 0;
    while (read_bit(r) == 0) {
        if (r->error || ++zeros > 31) {
            r->error = 1;
            return 0;
        }
    }
    return ((1u << zeros) - 1) + read_bits(r, zeros);
}

static int32_t read_se(reader *r)
{
    uint32_t k = read_ue(r);
    return (k & 1) ? (int32_t) ((k + 1) / 2) : -(int32_t) (k / 2);
}

static void skip_scaling_list(reader *r, int size)
{
    int last = 8, next = 8;
    for (int j = 0; j < size && !r->error; j++) {
        if (next != 0) {
            next = (last + read_se(r) + 256) % 256;
        }
        last = next == 0 ? last : next;
    }
}

static int is_high_profile(uint32_t profile)
{
    static const uint32_t profiles[] = {100, 110, 122, 244, 44, 83, 86, 118, 128, 138, 139, 134, 135};
    for (size_t i = 0; i < sizeof profiles / sizeof profiles[0]; i++) {
        if (profiles[i] == profile) {
            return 1;
        }
    }
    return 0;
}

static int parse_sps(bitstream *bs, reader *r)
{
    h264_sps s = {0};
    uint32_t profile = read_bits(r, 8);
    read_bits(r, 16); /* constraint flags, reserved bits, level_idc */
    uint32_t id = read_ue(r);
    if (id >= 32) {
        return 0;
    }
    if (is_high_profile(profile)) {
        uint32_t chroma_format_idc = read_ue(r);
        if (chroma_format_idc == 3) {
            s.separate_colour_plane = (int) read_bit(r);
        }
        read_ue(r); /* bit_depth_luma_minus8 */
        read_ue(r); /* bit_depth_chroma_minus8 */
        read_bit(r); /* qpprime_y_zero_transform_bypass_flag */
        if (read_bit(r)) {
            int lists = chroma_format_idc != 3 ? 8 : 12;
            for (int i = 0; i < lists; i++) {
                if (read_bit(r)) {
                    skip_scaling_list(r, i < 6 ? 16 : 64);
                }
            }
        }
    }
    uint32_t log2_max_frame_num_minus4 = read_ue(r);
    if (log2_max_frame_num_minus4 > 12) {
        return 0;
    }
    s.log2_max_frame_num = (int) log2_max_frame_num_minus4 + 4;
    s.poc_type = (int) read_ue(r);
    if (s.poc_type == 0) {
        uint32_t log2_max_poc_lsb_minus4 = read_ue(r);
        if (log2_max_poc_lsb_minus4 > 12) {
            return 0;
        }
        s.log2_max_poc_lsb = (int) log2_max_poc_lsb_minus4 + 4;
    } else if (s.poc_type == 1) {
        s.delta_pic_order_always_zero = (int) read_bit(r);
        read_se(r); /* offset_for_non_ref_pic */
        read_se(r); /* offset_for_top_to_bottom_field */
        uint32_t cycle = read_ue(r);
        if (cycle > 255) {
            return 0;
        }
        for (uint32_t i = 0; i < cycle; i++) {
            read_se(r);
        }
    } else if (s.poc_type != 2) {
        return 0;
    }
    read_ue(r); /* max_num_ref_frames */
    read_bit(r); /* gaps_in_frame_num_value_allowed_flag */
    read_ue(r); /* pic_width_in_mbs_minus1 */
    read_ue(r); /* pic_height_in_map_units_minus1 */
    s.frame_mbs_only = (int) read_bit(r);
    if (r->error) {
        return 0;
    }
    s.valid = 1;
    bs->sps[id] = s;
    return 1;
}

/* Reads the PPS fields up to redundant_pic_cnt_present_flag; slice groups (FMO) are refused. */
static int parse_pps(bitstream *bs, reader *r)
{
    h264_pps p = {0};
    uint32_t id = read_ue(r);
    uint32_t sps_id = read_ue(r);
    if (id >= 256 || sps_id >= 32) {
        return 0;
    }
    p.sps_id = (int) sps_id;
    read_bit(r); /* entropy_coding_mode_flag */
    p.bottom_field_pic_order_in_frame_present = (int) read_bit(r);
    if (read_ue(r) != 0) {
        return 0;
    }
    read_ue(r); /* num_ref_idx_l0_default_active_minus1 */
    read_ue(r); /* num_ref_idx_l1_default_active_minus1 */
    read_bit(r); /* weighted_pred_flag */
    read_bits(r, 2); /* weighted_bipred_idc */
    read_se(r); /* pic_init_qp_minus26 */
    read_se(r); /* pic_init_qs_minus26 */
    read_se(r); /* chroma_qp_index_offset */
    read_bit(r); /* deblocking_filter_control_present_flag */
    read_bit(r); /* constrained_intra_pred_flag */
    p.redundant_pic_cnt_present = (int) read_bit(r);
    if (r->error) {
        return 0;
    }
    p.valid = 1;
    bs->pps[id] = p;
    return 1;
}

/* Finds the next Annex-B NAL unit from *pos on; returns it (header byte first) and its length. */
static uint8_t *next_nal(uint8_t *data, size_t size, size_t *pos, size_t *length)
{
    size_t i = *pos;
    while (i + 3 <= size && !(data[i] == 0 && data[i + 1] == 0 && data[i + 2] == 1)) {
        i++;
    }
    if (i + 3 > size) {
        return NULL;
    }
    size_t start = i + 3;
    size_t j = start;
    while (j + 3 <= size && !(data[j] == 0 && data[j + 1] == 0 && data[j + 2] == 1)) {
        j++;
    }
    size_t end = j + 3 <= size ? j : size;
    *pos = end;
    while (end > start && data[end - 1] == 0) {
        end--;
    }
    *length = end - start;
    return data + start;
}

static int parse_slice_header(const bitstream *bs, const uint8_t *nal, size_t length, slice_info *out)
{
    reader rd, *r = &rd;
    int idr = (nal[0] & 0x1f) == 5;
    reader_init(r, nal + 1, length - 1);
    memset(out, 0, sizeof *out);
    out->ref = NO_REFERENCE;

    read_ue(r); /* first_mb_in_slice */
    uint32_t slice_type = read_ue(r);
    uint32_t pps_id = read_ue(r);
    if (r->error || slice_type > 9 || pps_id >= 256 || !bs->pps[pps_id].valid) {
        return 0;
    }
    const h264_pps *pps = &bs->pps[pps_id];
    const h264_sps *sps = &bs->sps[pps->sps_id];
    if (!sps->valid) {
        return 0;
    }
    if (sps->separate_colour_plane) {
        read_bits(r, 2); /* colour_plane_id */
    }
    read_bits(r, sps->log2_max_frame_num); /* frame_num */
    int field_pic = 0;
    if (!sps->frame_mbs_only) {
        field_pic = (int) read_bit(r);
        if (field_pic) {
            read_bit(r); /* bottom_field_flag */
        }
    }
    if (idr) {
        read_ue(r); /* idr_pic_id */
    }
    if (sps->poc_type == 0) {
        read_bits(r, sps->log2_max_poc_lsb);
        if (pps->bottom_field_pic_order_in_frame_present && !field_pic) {
            read_se(r);
        }
    } else if (sps->poc_type == 1 && !sps->delta_pic_order_always_zero) {
        read_se(r);
        if (pps->bottom_field_pic_order_in_frame_present && !field_pic) {
            read_se(r);
        }
    }
    if (pps->redundant_pic_cnt_present) {
        read_ue(r);
    }

    /* slice_type % 5: 0 P, 1 B, 2 I, 3 SP, 4 SI */
    uint32_t kind = slice_type % 5;
    if (kind == 2 || kind == 4) {
        out->type = SLICE_I;
        return !r->error;
    }
    if (kind == 1) {
        out->type = SLICE_UNKNOWN;
        return !r->error;
    }
    out->type = SLICE_P;
    if (read_bit(r)) { /* num_ref_idx_active_override_flag */
        read_ue(r);
    }
    if (!read_bit(r)) { /* ref_pic_list_modification_flag_l0 */
        out->ref = 0;
        return !r->error;
    }
    if (read_ue(r) == 0) { /* modification_of_pic_nums_idc 0: subtract from the current picture number */
        size_t start = reader_raw_bit(r);
        uint32_t abs_diff_pic_num_minus1 = read_ue(r);
        out->has_ref_field = 1;
        out->ref_bit = start;
        out->ref_len = (int) (reader_raw_bit(r) - start);
        out->ref = abs_diff_pic_num_minus1 < NO_REFERENCE ? (int) abs_diff_pic_num_minus1 : NO_REFERENCE;
    }
    return !r->error;
}

static int ue_length(uint32_t value)
{
    int bits = 0;
    while ((value + 1) >> (bits + 1)) {
        bits++;
    }
    return 2 * bits + 1;
}

static int has_start_code_emulation(const uint8_t *data, size_t from, size_t to)
{
    for (size_t i = from; i + 2 < to; i++) {
        if (data[i] == 0 && data[i + 1] == 0 && data[i + 2] <= 3) {
            return 1;
        }
    }
    return 0;
}

/*
 * Writes value as ue(v) over the field found by parse_slice_header. Refused when the field has
 * another length, or when emulation prevention bytes lie near it before or after the write.
 */
static int rewrite_ref_field(uint8_t *payload, size_t size, const slice_info *slice, uint32_t value, int apply)
{
    if (!slice->has_ref_field || ue_length(value) != slice->ref_len) {
        return 0;
    }
    size_t first = slice->ref_bit / 8;
    size_t last = (slice->ref_bit + (size_t) slice->ref_len - 1) / 8;
    size_t from = first >= 2 ? first - 2 : 0;
    size_t to = last + 3 < size ? last + 3 : size;
    uint8_t window[16];
    if (to - from > sizeof window || has_start_code_emulation(payload, from, to)) {
        return 0;
    }
    memcpy(window, payload + from, to - from);
    uint32_t code = value + 1;
    int len = slice->ref_len;
    int prefix = len / 2;
    for (int i = 0; i < len; i++) {
        size_t bit = slice->ref_bit + (size_t) i - from * 8;
        int set = i < prefix ? 0 : (int) ((code >> (len - 1 - i)) & 1u);
        uint8_t mask = (uint8_t) (0x80u >> (bit % 8));
        window[bit / 8] = set ? (uint8_t) (window[bit / 8] | mask) : (uint8_t) (window[bit / 8] & ~mask);
    }
    if (has_start_code_emulation(window, 0, to - from)) {
        return 0;
    }
    if (apply) {
        memcpy(payload + from, window, to - from);
    }
    return 1;
}

static int parse_header(bitstream *bs, uint8_t *data, size_t size)
{
    size_t pos = 0, length;
    uint8_t *nal;
    int sps = 0, pps = 0;
    while ((nal = next_nal(data, size, &pos, &length)) != NULL) {
        if (length < 2) {
            continue;
        }
        reader r;
        reader_init(&r, nal + 1, length - 1);
        int type = nal[0] & 0x1f;
        if (type == 7) {
            if (!parse_sps(bs, &r)) {
                return 0;
            }
            sps++;
        } else if (type == 8) {
            if (!parse_pps(bs, &r)) {
                return 0;
            }
            pps++;
        }
    }
    return sps > 0 && pps > 0;
}

/* Parses the first slice of the frame. */
static int parse_slice(const bitstream *bs, uint8_t *data, size_t size, slice_info *out)
{
    size_t pos = 0, length;
    uint8_t *nal;
    while ((nal = next_nal(data, size, &pos, &length)) != NULL) {
        int type = nal[0] & 0x1f;
        if (length >= 2 && (type == 1 || type == 5)) {
            return parse_slice_header(bs, nal, length, out);
        }
    }
    return 0;
}

/* Points every P slice of the frame at ref_id; all slices are checked before any is changed. */
static int set_reference_frame(const bitstream *bs, uint8_t *data, size_t size, int ref_id)
{
    if (ref_id < 0) {
        return 0;
    }
    for (int apply = 0; apply <= 1; apply++) {
        size_t pos = 0, length;
        uint8_t *nal;
        int rewritten = 0;
        while ((nal = next_nal(data, size, &pos, &length)) != NULL) {
            slice_info slice;
            if (length < 2 || (nal[0] & 0x1f) != 1 || !parse_slice_header(bs, nal, length, &slice)) {
                continue;
            }
            if (slice.type != SLICE_P) {
                continue;
            }
            if (!rewrite_ref_field(nal + 1, length - 1, &slice, (uint32_t) ref_id, apply)) {
                return 0;
            }
            rewritten++;
        }
        if (rewritten == 0) {
            return 0;
        }
    }
    return 1;
}

static jfieldID handle_field(JNIEnv *env, jobject self)
{
    return (*env)->GetFieldID(env, (*env)->GetObjectClass(env, self), "bitstreamHandle", "J");
}

/* Writes value at index with ByteBuffer.putInt(int, int), so the buffer's byte order is kept. */
static int put_int(JNIEnv *env, jobject buffer, jint index, jint value)
{
    jclass cls = (*env)->FindClass(env, "java/nio/ByteBuffer");
    jmethodID put = (*env)->GetMethodID(env, cls, "putInt", "(II)Ljava/nio/ByteBuffer;");
    (*env)->CallObjectMethod(env, buffer, put, index, value);
    return !(*env)->ExceptionCheck(env);
}

/* Buffer.position() or Buffer.limit(), or -1 if the call threw. */
static jint buffer_int(JNIEnv *env, jobject buffer, const char *method)
{
    jclass cls = (*env)->FindClass(env, "java/nio/Buffer");
    jint value = (*env)->CallIntMethod(env, buffer, (*env)->GetMethodID(env, cls, method, "()I"));
    return (*env)->ExceptionCheck(env) ? -1 : value;
}

/* Start and length of the bytes between position and limit of a direct buffer, or NULL. */
static uint8_t *direct_span(JNIEnv *env, jobject buffer, size_t *size)
{
    uint8_t *address = buffer == NULL ? NULL : (*env)->GetDirectBufferAddress(env, buffer);
    if (address == NULL) {
        return NULL;
    }
    jint position = buffer_int(env, buffer, "position");
    jint limit = position < 0 ? -1 : buffer_int(env, buffer, "limit");
    if (limit < position) {
        return NULL;
    }
    *size = (size_t) (limit - position);
    return address + position;
}

JNIEXPORT jboolean JNICALL Java_com_bellarex_streamutils_bitstream_BitstreamDecoder_init(JNIEnv *env, jobject self, jint codec)
{
    jfieldID field = handle_field(env, self);
    free((bitstream *) (intptr_t) (*env)->GetLongField(env, self, field));
    bitstream *bs = codec == CODEC_H264 ? calloc(1, sizeof(bitstream)) : NULL;
    (*env)->SetLongField(env, self, field, (jlong) (intptr_t) bs);
    return bs != NULL;
}

JNIEXPORT void JNICALL Java_com_bellarex_streamutils_bitstream_BitstreamDecoder_destroy(JNIEnv *env, jobject self, jlong handle)
{
    free((bitstream *) (intptr_t) handle);
}

JNIEXPORT jboolean JNICALL Java_com_bellarex_streamutils_bitstream_BitstreamDecoder_parseHeader(JNIEnv *env, jobject self, jbyteArray data, jlong handle)
{
    bitstream *bs = (bitstream *) (intptr_t) handle;
    if (bs == NULL || data == NULL) {
        return JNI_FALSE;
    }
    jsize size = (*env)->GetArrayLength(env, data);
    jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
    if (bytes == NULL) {
        return JNI_FALSE;
    }
    int ok = parse_header(bs, (uint8_t *) bytes, (size_t) size);
    (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
    return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_bellarex_streamutils_bitstream_BitstreamDecoder_parseSlice(JNIEnv *env, jobject self, jobject buffer, jlong handle, jobject result_slice_type, jobject result_ref_pic_id)
{
    bitstream *bs = (bitstream *) (intptr_t) handle;
    size_t size;
    uint8_t *data = direct_span(env, buffer, &size);
    slice_info slice;
    if (bs == NULL || data == NULL || !parse_slice(bs, data, size, &slice)) {
        return JNI_FALSE;
    }
    jint type_index = buffer_int(env, result_slice_type, "position");
    jint ref_index = type_index < 0 ? -1 : buffer_int(env, result_ref_pic_id, "position");
    return ref_index >= 0 && put_int(env, result_slice_type, type_index, slice.type)
            && put_int(env, result_ref_pic_id, ref_index, slice.ref);
}

JNIEXPORT jboolean JNICALL Java_com_bellarex_streamutils_bitstream_BitstreamDecoder_parseSliceFast(JNIEnv *env, jobject self, jlong address, jint length, jlong handle, jobject result)
{
    bitstream *bs = (bitstream *) (intptr_t) handle;
    slice_info slice;
    if (bs == NULL || address == 0 || length <= 0 || result == NULL
            || !parse_slice(bs, (uint8_t *) (intptr_t) address, (size_t) length, &slice)) {
        return JNI_FALSE;
    }
    return put_int(env, result, 0, slice.type) && put_int(env, result, 4, slice.ref);
}

JNIEXPORT jboolean JNICALL Java_com_bellarex_streamutils_bitstream_BitstreamDecoder_setReferenceFrame(JNIEnv *env, jobject self, jobject buffer, jlong handle, jint ref_id)
{
    bitstream *bs = (bitstream *) (intptr_t) handle;
    size_t size;
    uint8_t *data = direct_span(env, buffer, &size);
    return bs != NULL && data != NULL && set_reference_frame(bs, data, size, ref_id);
}

JNIEXPORT jboolean JNICALL Java_com_bellarex_streamutils_bitstream_BitstreamDecoder_setReferenceFrameFast(JNIEnv *env, jobject self, jlong address, jint length, jlong handle, jint ref_id)
{
    bitstream *bs = (bitstream *) (intptr_t) handle;
    return bs != NULL && address != 0 && length > 0
            && set_reference_frame(bs, (uint8_t *) (intptr_t) address, (size_t) length, ref_id);
}
