/*
 * Immutable holder pairing an FFmpeg buffer reference with two int codes, a pixel format and a
 * device type, with value equality over all three. It never refs or unrefs the buffer, so the
 * buffer's lifetime is managed elsewhere.
 */
package com.bellarex.psplay.video.decoder;

import java.util.Objects;

import org.bytedeco.ffmpeg.avutil.AVBufferRef;

public final class AVHWContextInfo
{
    private final AVBufferRef hwContext;
    private final int pixelFormat;
    private final int deviceType;

    public AVHWContextInfo(AVBufferRef hwContext, int pixelFormat, int deviceType)
        {
        this.hwContext = hwContext;
        this.pixelFormat = pixelFormat;
        this.deviceType = deviceType;
        }

    public int getPixelFormat()
        {
        return pixelFormat;
        }

    public AVBufferRef getHwContext()
        {
        return hwContext;
        }

    public int getDeviceType()
        {
        return deviceType;
        }

    @Override
    public boolean equals(Object o)
        {
        if (this == o)
            {
            return true;
            }
        if (o == null || getClass() != o.getClass())
            {
            return false;
            }
        AVHWContextInfo that = (AVHWContextInfo) o;
        // Ints compare by value and hwContext through Objects.equals, which treats two nulls as
        // equal and otherwise uses the buffer's own equals.
        return pixelFormat == that.pixelFormat && deviceType == that.deviceType && Objects.equals(hwContext, that.hwContext);
        }

    @Override
    public int hashCode()
        {
        // Hashes exactly the fields equals compares, so equal holders hash alike.
        return Objects.hash(hwContext, pixelFormat, deviceType);
        }

    @Override
    public String toString()
        {
        return "AVHWContextInfo{" +
                "hwContext=" + hwContext +
                ", pixelFormat=" + pixelFormat +
                ", deviceType=" + deviceType +
                '}';
        }
}
