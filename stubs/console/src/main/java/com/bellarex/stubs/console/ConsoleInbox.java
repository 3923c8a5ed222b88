// Stand-in console (stubs/console): replacement written for this build, not the original. What the console keeps
// of the input a session sends up (it plays and records nothing); a line per kind is printed so a run can be read.
package com.bellarex.stubs.console;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Pad states, held buttons, microphone packets and player requests received from the library.
 */
public final class ConsoleInbox {
    private final Set<String> printedKinds = ConcurrentHashMap.newKeySet();
    /** Latest stick values per pad: left x, left y, right x, right y. */
    public final int[][] sticks = new int[4][4];
    /** Buttons (event ids, pressed form) currently held, per pad. */
    public final List<Set<Integer>> heldButtons = List.of(ConcurrentHashMap.newKeySet(), ConcurrentHashMap.newKeySet(),
            ConcurrentHashMap.newKeySet(), ConcurrentHashMap.newKeySet());
    /** Opus frames of the microphone, in arrival order. */
    public final List<byte[]> microphoneFrames = new CopyOnWriteArrayList<>();
    /** Player requests in arrival order, e.g. "join 1", "leave 1", "user 1 4242", "controller". */
    public final List<String> requests = new CopyOnWriteArrayList<>();

    /** Prints the first message of a kind, and every one of the rarer kinds. */
    void print(String kind, String line, boolean always) {
        if (printedKinds.add(kind) || always) {
            System.out.println("[console] " + line);
        }
    }
}
