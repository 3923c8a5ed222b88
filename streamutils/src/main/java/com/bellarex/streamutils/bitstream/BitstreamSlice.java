/*
 * Holds a slice's type and reference frame number; the decoder fills a caller-owned instance
 * through the package-private setSliceType, which maps integer codes.
 */
package com.bellarex.streamutils.bitstream;

public class BitstreamSlice {
	public static enum SliceType {UNKNOWN, I, P}
	
	private SliceType sliceType;
	private int referenceFrame;
	
	public BitstreamSlice(SliceType sliceType, int referenceFrame) {
		this.sliceType = sliceType;
		this.referenceFrame = referenceFrame;
	}
	
	public SliceType getSliceType() {
		return sliceType;
	}
    
	void setSliceType(int sliceType) {
		// Code 0 gives UNKNOWN, 1 gives I, and any other value, such as 2 or -1, gives P.
		if(sliceType == 0)
			this.sliceType = SliceType.UNKNOWN;
		else if(sliceType == 1)
			this.sliceType = SliceType.I;
		else
			this.sliceType = SliceType.P;
	}
	
	public int getReferenceFrame() {
		return referenceFrame;
	}
	
	public void setReferenceFrame(int referenceFrame) {
		this.referenceFrame = referenceFrame;
	}
	
	@Override
	public String toString() {
		return "BitstreamSlice{" + "sliceType=" + sliceType + ", referenceFrame=" + referenceFrame + '}';
	}
}
