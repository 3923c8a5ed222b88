package com.bellarex.psplay.video.decoder;

public final class FrameIdentity
    {

    /**
     * Marks a frame that carries no sequence.
     */
    public static final long NONE = Long.MIN_VALUE;

    /**
     * Bit 62 flags a frame after recovery; the bits below hold the sequence.
     */
    private static final long AFTER_RECOVERY = 1L << 62;
    private static final long SEQUENCE_MASK = AFTER_RECOVERY - 1;
    /**
     * Frame ids count in 16 bits, so they wrap after 65535.
     */
    private static final int FRAME_ID_RANGE = 1 << 16;

    /**
     * A negative value marks that no frame has been seen yet.
     */
    private long unwrapped = -1;
    private int lastFrameId;

    /**
     * The sequence of a frame, from the id the frame carries.
     *
     * @param afterRecovery whether the frame follows a recovery, stored as a
     * flag bit in the returned value
     */
    long next(int frameId, boolean afterRecovery)
        {
        if (unwrapped < 0)
            {
            // The first frame always gets sequence 1, whatever id it carries.
            unwrapped = 1;
            }
        else
            {
            /*
             * Frame ids wrap at 0x10000, so the distance to the previous frame
             * is read modulo that; more than half the range counts as a step back.
             */
            int distance = Math.floorMod(frameId - lastFrameId, FRAME_ID_RANGE);
            if (distance > FRAME_ID_RANGE / 2)
                {
                // Example: last id 65535, new id 1 gives distance 2; last 1, new 65535 gives -2.
                distance -= FRAME_ID_RANGE;
                }
            // Never drops below 1, so a long step back cannot make the sequence zero or negative.
            unwrapped = Math.max(1, unwrapped + distance);
            }
        lastFrameId = frameId;
        return (unwrapped & SEQUENCE_MASK) | (afterRecovery ? AFTER_RECOVERY : 0);
        }

    /**
     * Whether the value carries a sequence.
     */
    public static boolean hasSequence(long pts)
        {
        // The NONE check is implied by pts > 0.
        return pts != NONE && pts > 0;
        }

    /**
     * The sequence number with the recovery flag stripped.
     */
    public static long sequence(long pts)
        {
        return pts & SEQUENCE_MASK;
        }

    /**
     * Whether the value carries a sequence with the recovery flag set.
     */
    public static boolean afterRecovery(long pts)
        {
        return hasSequence(pts) && (pts & AFTER_RECOVERY) != 0;
        }
    }
