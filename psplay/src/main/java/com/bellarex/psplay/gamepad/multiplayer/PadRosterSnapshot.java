package com.bellarex.psplay.gamepad.multiplayer;

import java.util.List;

/**
 * Immutable view of the pads for the overlay.
 *
 * {@code seatsUsed} is reported as given and is the tiles' capacity source; the masks
 * carry one bit per pad index.
 */
public record PadRosterSnapshot(List<PadRosterSnapshot.PadPresence> pads, int seatsUsed) {
    private static final int MIN_PADS_FOR_OVERLAY = 1;

    public PadRosterSnapshot {
        // Copies the list so later changes to the caller's list cannot reach the snapshot; a null
        // list or null element throws here.
        pads = List.copyOf(pads);
    }

    public int joinedCount() {
        int count = 0;
        for (PadPresence pad : pads) {
            if (pad.state() == PadJoinState.JOINED) count++;
        }
        return count;
    }

    public int connectedCount() {
        int count = 0;
        for (PadPresence pad : pads) {
            if (pad.controllerBound()) count++;
        }
        return count;
    }

    /** Whether the overlay should show at all: at least one bound pad. */
    public boolean showPadOverlay() {
        // With the minimum at 1, one bound controller is enough to show the overlay; pads still
        // joining count as soon as they are bound.
        return connectedCount() >= MIN_PADS_FOR_OVERLAY;
    }

    /** Seats the tiles draw; zero while the overlay is hidden. */
    public int seatsToShow() {
        // seatsUsed is passed through unchecked, so it can differ from the number of pads or
        // joined pads.
        return showPadOverlay() ? seatsUsed : 0;
    }

    /** Bit per pad index whose controller is bound. */
    public int connectedMask() {
        int mask = 0;
        for (PadPresence pad : pads) {
            if (pad.controllerBound()) {
                // Assumes padIndex stays within 0..31; a larger index wraps to a lower bit, so two
                // pads could share one bit.
                mask |= 1 << pad.padIndex();
            }
        }
        return mask;
    }

    /** Bit per pad index holding a profile. */
    public int joinedMask() {
        int mask = 0;
        for (PadPresence pad : pads) {
            if (pad.state() == PadJoinState.JOINED) {
                mask |= 1 << pad.padIndex();
            }
        }
        return mask;
    }

    /** One pad's identity and whereabouts in the lifecycle. */
    public record PadPresence(int padIndex, boolean controllerBound, PadJoinState state, String deviceName) {}
}
