/*
 * Drives a native bitstream parser addressed by bitstreamHandle, which each public call passes to
 * its native counterpart. Slices and reference frames can be given either as ByteBuffers or as a
 * raw address plus length. After a successful slice parse, Java reads the slice type and reference
 * id as ints and stores them in a caller-owned BitstreamSlice. No Java code here sets the handle
 * to a nonzero value, and destroy resets it to 0.
 */
package com.bellarex.streamutils.bitstream;

import java.nio.ByteBuffer;

public class BitstreamDecoder {
    public static final int CODEC_H264 = 0;
    public static final int CODEC_H265 = 1;
    public static final int CODEC_H265_HDR = 2;

    private long bitstreamHandle;

    public BitstreamDecoder() {	    	
    }

    public native boolean init(int codec);

    private native void destroy(long bitstreamHandle);   

    private native boolean parseHeader(byte[] data, long bitstreamHandle);
    
    private native boolean parseSlice(ByteBuffer buffer, long bitstreamHandle, ByteBuffer resultSliceType, ByteBuffer resultRefPicId);

    private native boolean parseSliceFast(long dataAddress, int length, long bitstreamHandle, ByteBuffer result);

    private native boolean setReferenceFrame(ByteBuffer data, long bitstreamHandle, int refId);

    private native boolean setReferenceFrameFast(long dataAddress, int length, long bitstreamHandle, int refId);

    public void destroy() {
        destroy(this.bitstreamHandle);
        this.bitstreamHandle = 0;
    }
    
    public boolean parseHeader(byte[] data) {
    	return parseHeader(data, this.bitstreamHandle);
    }

    public boolean parseSlice(ByteBuffer buffer, ByteBuffer resultSliceType, ByteBuffer resultRefPicId, BitstreamSlice resultBitstreamSlice) {
        boolean success = parseSlice(buffer, this.bitstreamHandle, resultSliceType, resultRefPicId);
        
        if(!success)
            return false;
        
        // getInt reads four bytes at each buffer's current position and advances it; this overload
        // does not rewind, so callers must position both buffers first.
        int sliceType = resultSliceType.getInt();
        int refPicId = resultRefPicId.getInt();
        
        resultBitstreamSlice.setSliceType(sliceType);
        resultBitstreamSlice.setReferenceFrame(refPicId);

        return true;
    }

    public boolean parseSlice(long dataAddress, int length, ByteBuffer result, BitstreamSlice resultBitstreamSlice) {
        // Rewinding lets the two getInt calls below read bytes 0-3 as the slice type and bytes 4-7
        // as the reference id, so result needs at least 8 bytes.
        result.rewind();

        boolean success = parseSliceFast(dataAddress, length, this.bitstreamHandle, result);

        if(!success) {
            return false;
        }
        int sliceType = result.getInt();
        int refPicId = result.getInt();

        resultBitstreamSlice.setSliceType(sliceType);
        resultBitstreamSlice.setReferenceFrame(refPicId);
        return true;
    }

    public boolean setReferenceFrame(ByteBuffer buffer, int refPicId) {
        return setReferenceFrame(buffer, this.bitstreamHandle, refPicId);
    }

    public boolean setReferenceFrame(long dataAddress, int length, int refPicId) {
        return setReferenceFrameFast(dataAddress, length, this.bitstreamHandle, refPicId);
    }
}
