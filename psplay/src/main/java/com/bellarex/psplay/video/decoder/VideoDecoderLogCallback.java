/*
 * Routes FFmpeg's log output into tinylog, mapping FFmpeg levels to error, warn, info or debug.
 */
package com.bellarex.psplay.video.decoder;

import org.bytedeco.ffmpeg.avutil.LogCallback;
import org.bytedeco.ffmpeg.global.avutil;
import org.bytedeco.javacpp.BytePointer;
import org.tinylog.Logger;

public class VideoDecoderLogCallback extends LogCallback {
    /**
     * A single shared instance; retainReference keeps JavaCPP from deallocating the native
     * callback while FFmpeg still holds its pointer.
     */
    static final VideoDecoderLogCallback instance = new VideoDecoderLogCallback().retainReference();

    public static VideoDecoderLogCallback getInstance() {
        return instance;
    }

    public static void set() {
        avutil.setLogCallback(getInstance());
    }

    public static void setLevel(int level) {
        avutil.av_log_set_level(level);
    }

    @Override
    public void call(int level, BytePointer msg) {
        switch (level) {
            case avutil.AV_LOG_PANIC:
            case avutil.AV_LOG_FATAL:
            case avutil.AV_LOG_ERROR:
                Logger.error(msg.getString());
                break;

            case avutil.AV_LOG_WARNING:
                Logger.warn(msg.getString());
                break;

            case avutil.AV_LOG_INFO:
                Logger.info(msg.getString());
                break;

            case avutil.AV_LOG_VERBOSE:
            case avutil.AV_LOG_DEBUG:
            case avutil.AV_LOG_TRACE:
                Logger.debug(msg.getString());
                break;

            // Any level outside these cases is dropped; with assertions enabled it raises an
            // AssertionError instead.
            default:
                assert false;
                break;
        }
    }
}
