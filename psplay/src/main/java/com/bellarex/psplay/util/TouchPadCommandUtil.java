/*
 * Builds one-shot TimerTasks that replay fixed, hard-coded integer sequences to a caller-supplied
 * consumer, one sequence per touchpad gesture key. The public entry point maps a GamepadMappingKey
 * to one of seven private factories and returns null for any other key. Each task's run method
 * hands its values to touchpadDataHandler in a fixed order, with a ThreadingUtil.wait call after
 * each value, and calls finishHandler last. The class keeps no state of its own; a returned task
 * captures only the two handlers it was given, so the caller decides when and on which thread the
 * task runs.
 */
package com.bellarex.psplay.util;

import com.bellarex.psplay.preference.enumeration.GamepadMappingKey;
import com.bellarex.remoteplay.util.ThreadingUtil;

import java.util.TimerTask;
import java.util.function.Consumer;

/**
 * Static-only holder with no fields, so tasks built by separate calls share nothing except
 * whatever state the caller's own handlers share.
 */
public final class TouchPadCommandUtil {

    /**
     * The private constructor keeps the class from being instantiated; all use goes through the
     * static factory.
     */
    private TouchPadCommandUtil() {

    }

    /**
     * Picks the sequence by key and returns a new TimerTask on every call, which matters because
     * java.util.Timer throws IllegalStateException if the same TimerTask is scheduled twice.
     * Neither handler is called here; both are called only when the task's run method executes. A
     * key outside the seven touchpad gestures yields null, so callers must check before
     * scheduling, and a null key makes the switch throw NullPointerException.
     */
    public static TimerTask getTouchPadCommandForGamepadMappingInput(GamepadMappingKey gamepadMappingInput, Consumer<Integer> touchpadDataHandler, Runnable finishHandler) {
        TimerTask timerTask;
        // An arrow-form switch runs exactly one branch, so timerTask is always assigned before the
        // return.
        switch (gamepadMappingInput) {
            case TOUCHPAD_TAP_CENTER -> timerTask = getClickCenterCommand(touchpadDataHandler, finishHandler);
            case TOUCHPAD_TAP_LEFT -> timerTask = getClickLeftCommand(touchpadDataHandler, finishHandler);
            case TOUCHPAD_TAP_RIGHT -> timerTask = getClickRightCommand(touchpadDataHandler, finishHandler);
            case TOUCHPAD_SWIPE_LEFT -> timerTask = getSwipeLeftCommand(touchpadDataHandler, finishHandler);
            case TOUCHPAD_SWIPE_RIGHT -> timerTask = getSwipeRightCommand(touchpadDataHandler, finishHandler);
            case TOUCHPAD_SWIPE_UP -> timerTask = getSwipeUpCommand(touchpadDataHandler, finishHandler);
            case TOUCHPAD_SWIPE_DOWN -> timerTask = getSwipeDownCommand(touchpadDataHandler, finishHandler);
            // Every non-touchpad mapping key lands here; null is how the caller learns that the
            // key has no touchpad sequence.
            default -> timerTask = null;
        }
        return timerTask;

    }


    /**
     * Swipe up sends 24 distinct values, each followed by wait(10), then one closing value four
     * times with waits 10, 5, 5 and 5. The wait arguments therefore total 24 × 10 + 10 + 15 = 265
     * before finishHandler runs. Apart from the first value of each list, swipe down sends the
     * same 23 remaining values in reverse order, so changing one list usually means changing the
     * other to keep the pair mirrored.
     */
    private static TimerTask getSwipeUpCommand(Consumer<Integer> touchpadDataHandler, Runnable finishHandler) {
        return new TimerTask() {
            // Runs the whole gesture inside one call, so whichever thread executes the task, such
            // as a java.util.Timer thread, is occupied at least until finishHandler returns. Other
            // tasks on the same Timer queue up behind it.
            @Override
            public void run() {


                // This first value appears nowhere in the swipe-down list; the 23 values after it
                // appear there in reverse order.
                touchpadDataHandler.accept(-2084568158);
                ThreadingUtil.wait(10);
                touchpadDataHandler.accept(-2084568156);
                ThreadingUtil.wait(10);
                touchpadDataHandler.accept(-2084568157);
                ThreadingUtil.wait(10);
                touchpadDataHandler.accept(-2084568159);
                ThreadingUtil.wait(10);
                touchpadDataHandler.accept(-2084568161);
                ThreadingUtil.wait(10);
                touchpadDataHandler.accept(-2084568165);
                ThreadingUtil.wait(10);
                touchpadDataHandler.accept(-2084568172);
                ThreadingUtil.wait(10);
                touchpadDataHandler.accept(-2084568186);
                ThreadingUtil.wait(10);
                touchpadDataHandler.accept(-2084568207);
                ThreadingUtil.wait(10);
                touchpadDataHandler.accept(-2084568234);
                ThreadingUtil.wait(10);
                touchpadDataHandler.accept(-2084568262);
                ThreadingUtil.wait(10);
                touchpadDataHandler.accept(-2084568294);
                ThreadingUtil.wait(10);
                touchpadDataHandler.accept(-2084568328);
                ThreadingUtil.wait(10);
                touchpadDataHandler.accept(-2084568370);
                ThreadingUtil.wait(10);
                touchpadDataHandler.accept(-2084568417);
                ThreadingUtil.wait(10);
                touchpadDataHandler.accept(-2084568478);
                ThreadingUtil.wait(10);
                touchpadDataHandler.accept(-2084568547);
                ThreadingUtil.wait(10);
                touchpadDataHandler.accept(-2084568632);
                ThreadingUtil.wait(10);
                touchpadDataHandler.accept(-2084568767);
                ThreadingUtil.wait(10);
                touchpadDataHandler.accept(-2084568818);
                ThreadingUtil.wait(10);
                touchpadDataHandler.accept(-2084568934);
                ThreadingUtil.wait(10);
                touchpadDataHandler.accept(-2084568962);
                ThreadingUtil.wait(10);
                touchpadDataHandler.accept(-2084569026);
                ThreadingUtil.wait(10);
                touchpadDataHandler.accept(-2084569067);
                ThreadingUtil.wait(10);
                // The closing value differs from every value sent before it and goes out four
                // times in a row. The wait after the first copy is 10 and the waits after the next
                // three copies are 5.
                touchpadDataHandler.accept(62914565);
                ThreadingUtil.wait(10);

                touchpadDataHandler.accept(62914565);
                ThreadingUtil.wait(5);
                touchpadDataHandler.accept(62914565);
                ThreadingUtil.wait(5);
                touchpadDataHandler.accept(62914565);
                ThreadingUtil.wait(5);
                // finishHandler runs only after every value has been handed over. If the consumer
                // throws, the exception ends run early and finishHandler is never called, so any
                // cleanup it performs is skipped.
                finishHandler.run();
            }
        };
    }

    /**
     * Swipe down starts with a value found nowhere in swipe up, then sends swipe up's remaining 23
     * values in reverse order, each followed by wait(10). It ends with its own closing value sent
     * four times, so its wait arguments also add up to 265.
     */
    private static TimerTask getSwipeDownCommand(Consumer<Integer> touchpadDataHandler, Runnable finishHandler) {
        return new TimerTask() {
            @Override
            public void run() {
                // This is the only value in the list that swipe up never sends; the next one,
                // -2084569067, is the last regular value swipe up sends.
                touchpadDataHandler.accept(-2084569041);
                ThreadingUtil.wait(10);
                touchpadDataHandler.accept(-2084569067);
                ThreadingUtil.wait(10);
                touchpadDataHandler.accept(-2084569026);
                ThreadingUtil.wait(10);
                touchpadDataHandler.accept(-2084568962);
                ThreadingUtil.wait(10);
                touchpadDataHandler.accept(-2084568934);
                ThreadingUtil.wait(10);
                touchpadDataHandler.accept(-2084568818);
                ThreadingUtil.wait(10);
                touchpadDataHandler.accept(-2084568767);
                ThreadingUtil.wait(10);
                touchpadDataHandler.accept(-2084568632);
                ThreadingUtil.wait(10);
                touchpadDataHandler.accept(-2084568547);
                ThreadingUtil.wait(10);
                touchpadDataHandler.accept(-2084568478);
                ThreadingUtil.wait(10);
                touchpadDataHandler.accept(-2084568417);
                ThreadingUtil.wait(10);
                touchpadDataHandler.accept(-2084568370);
                ThreadingUtil.wait(10);
                touchpadDataHandler.accept(-2084568328);
                ThreadingUtil.wait(10);
                touchpadDataHandler.accept(-2084568294);
                ThreadingUtil.wait(10);
                touchpadDataHandler.accept(-2084568262);
                ThreadingUtil.wait(10);
                touchpadDataHandler.accept(-2084568234);
                ThreadingUtil.wait(10);
                touchpadDataHandler.accept(-2084568207);
                ThreadingUtil.wait(10);
                touchpadDataHandler.accept(-2084568186);
                ThreadingUtil.wait(10);
                touchpadDataHandler.accept(-2084568172);
                ThreadingUtil.wait(10);
                touchpadDataHandler.accept(-2084568165);
                ThreadingUtil.wait(10);
                touchpadDataHandler.accept(-2084568161);
                ThreadingUtil.wait(10);
                touchpadDataHandler.accept(-2084568159);
                ThreadingUtil.wait(10);

                touchpadDataHandler.accept(-2084568157);
                ThreadingUtil.wait(10);
                touchpadDataHandler.accept(-2084568156);
                ThreadingUtil.wait(10);
                // The closing value differs from swipe up's and is sent four times with waits 10,
                // 5, 5 and 5, the same tail timing every swipe uses.
                touchpadDataHandler.accept(62915489);
                ThreadingUtil.wait(10);
                touchpadDataHandler.accept(62915489);
                ThreadingUtil.wait(5);
                touchpadDataHandler.accept(62915489);
                ThreadingUtil.wait(5);
                touchpadDataHandler.accept(62915489);
                ThreadingUtil.wait(5);

                // Called last, after the final wait, so the handler runs only once the whole
                // sequence has been delivered.
                finishHandler.run();
            }
        };
    }

    /**
     * Swipe right sends 42 values, each followed by wait(10), then a closing value four times. Its
     * wait arguments total 42 × 10 + 10 + 15 = 445, compared with 265 for the vertical swipes,
     * because the list is 42 entries long instead of 24.
     */
    private static TimerTask getSwipeRightCommand(Consumer<Integer> touchpadDataHandler, Runnable finishHandler) {
        return new TimerTask() {
            @Override
            public void run() {
                // Swipe left sends the 41 values after this one in reverse order, behind a first
                // value of its own.
                touchpadDataHandler.accept(-2135227945);
                ThreadingUtil.wait(10);
                // The same value is the one the left tap sends three times, and it is the last
                // regular value of swipe left.
                touchpadDataHandler.accept(-2136342057);
                ThreadingUtil.wait(10);
                touchpadDataHandler.accept(-2136210985);
                ThreadingUtil.wait(10);
                touchpadDataHandler.accept(-2135490089);
                ThreadingUtil.wait(10);
                touchpadDataHandler.accept(-2134769193);
                ThreadingUtil.wait(10);
                touchpadDataHandler.accept(-2134048297);
                ThreadingUtil.wait(10);
                touchpadDataHandler.accept(-2133327401);
                ThreadingUtil.wait(10);
                touchpadDataHandler.accept(-2132672041);
                ThreadingUtil.wait(10);
                touchpadDataHandler.accept(-2131885609);
                ThreadingUtil.wait(10);
                touchpadDataHandler.accept(-2131033641);
                ThreadingUtil.wait(10);
                touchpadDataHandler.accept(-2129985065);
                ThreadingUtil.wait(10);
                touchpadDataHandler.accept(-2128739881);
                ThreadingUtil.wait(10);
                touchpadDataHandler.accept(-2127101481);
                ThreadingUtil.wait(10);
                touchpadDataHandler.accept(-2124873257);
                ThreadingUtil.wait(10);
                touchpadDataHandler.accept(-2122055209);
                ThreadingUtil.wait(10);
                touchpadDataHandler.accept(-2118516265);
                ThreadingUtil.wait(10);
                touchpadDataHandler.accept(-2113994281);
                ThreadingUtil.wait(10);
                touchpadDataHandler.accept(-2109144617);
                ThreadingUtil.wait(10);
                touchpadDataHandler.accept(-2103901737);
                ThreadingUtil.wait(10);
                touchpadDataHandler.accept(-2098134569);
                ThreadingUtil.wait(10);
                touchpadDataHandler.accept(-2091908649);
                ThreadingUtil.wait(10);
                touchpadDataHandler.accept(-2085158441);
                ThreadingUtil.wait(10);
                touchpadDataHandler.accept(-2074476073);
                ThreadingUtil.wait(10);
                touchpadDataHandler.accept(-2071068201);
                ThreadingUtil.wait(10);
                touchpadDataHandler.accept(-2061237801);
                ThreadingUtil.wait(10);
                touchpadDataHandler.accept(-2058092073);
                ThreadingUtil.wait(10);
                touchpadDataHandler.accept(-2052914729);
                ThreadingUtil.wait(10);
                touchpadDataHandler.accept(-2049113641);
                ThreadingUtil.wait(10);
                touchpadDataHandler.accept(-2044788265);
                ThreadingUtil.wait(10);
                touchpadDataHandler.accept(-2043739689);
                ThreadingUtil.wait(10);
                touchpadDataHandler.accept(-2041773609);
                ThreadingUtil.wait(10);
                touchpadDataHandler.accept(-2038169129);
                ThreadingUtil.wait(10);
                touchpadDataHandler.accept(-2032926249);
                ThreadingUtil.wait(10);
                touchpadDataHandler.accept(-2032139817);
                ThreadingUtil.wait(10);
                touchpadDataHandler.accept(-2030042665);
                ThreadingUtil.wait(10);
                touchpadDataHandler.accept(-2029256233);
                ThreadingUtil.wait(10);
                touchpadDataHandler.accept(-2027093545);
                ThreadingUtil.wait(10);
                touchpadDataHandler.accept(-2026569257);
                ThreadingUtil.wait(10);
                touchpadDataHandler.accept(-2024603177);
                ThreadingUtil.wait(10);
                touchpadDataHandler.accept(-2024013353);
                ThreadingUtil.wait(10);
                touchpadDataHandler.accept(-2022637097);
                ThreadingUtil.wait(10);
                touchpadDataHandler.accept(-2022243881);
                ThreadingUtil.wait(10);
                // Sent four times with waits 10, 5, 5 and 5; it differs from swipe left's closing
                // value even though the two lists mirror each other.
                touchpadDataHandler.accept(125698519);
                ThreadingUtil.wait(10);
                touchpadDataHandler.accept(125698519);
                ThreadingUtil.wait(5);
                touchpadDataHandler.accept(125698519);
                ThreadingUtil.wait(5);
                touchpadDataHandler.accept(125698519);
                ThreadingUtil.wait(5);

                // Reached only if every accept call above returned normally.
                finishHandler.run();
            }
        };
    }

    /**
     * Swipe left sends one value of its own, then swipe right's remaining 41 values in reverse
     * order, then its own closing value four times. That gives the same 445 total of wait
     * arguments as swipe right.
     */
    private static TimerTask getSwipeLeftCommand(Consumer<Integer> touchpadDataHandler, Runnable finishHandler) {
        return new TimerTask() {
            @Override
            public void run() {
                // This opening value is the only entry not shared with swipe right; every later
                // regular value matches an entry there in reverse order.
                touchpadDataHandler.accept(-2021785129);
                ThreadingUtil.wait(10);
                touchpadDataHandler.accept(-2022243881);
                ThreadingUtil.wait(10);
                touchpadDataHandler.accept(-2022637097);
                ThreadingUtil.wait(10);
                touchpadDataHandler.accept(-2024013353);
                ThreadingUtil.wait(10);
                touchpadDataHandler.accept(-2024603177);
                ThreadingUtil.wait(10);
                touchpadDataHandler.accept(-2026569257);
                ThreadingUtil.wait(10);
                touchpadDataHandler.accept(-2027093545);
                ThreadingUtil.wait(10);
                touchpadDataHandler.accept(-2029256233);
                ThreadingUtil.wait(10);
                touchpadDataHandler.accept(-2030042665);
                ThreadingUtil.wait(10);
                touchpadDataHandler.accept(-2032139817);
                ThreadingUtil.wait(10);
                touchpadDataHandler.accept(-2032926249);
                ThreadingUtil.wait(10);
                touchpadDataHandler.accept(-2038169129);
                ThreadingUtil.wait(10);
                touchpadDataHandler.accept(-2041773609);
                ThreadingUtil.wait(10);
                touchpadDataHandler.accept(-2043739689);
                ThreadingUtil.wait(10);
                touchpadDataHandler.accept(-2044788265);
                ThreadingUtil.wait(10);
                touchpadDataHandler.accept(-2049113641);
                ThreadingUtil.wait(10);
                touchpadDataHandler.accept(-2052914729);
                ThreadingUtil.wait(10);
                touchpadDataHandler.accept(-2058092073);
                ThreadingUtil.wait(10);
                touchpadDataHandler.accept(-2061237801);
                ThreadingUtil.wait(10);
                touchpadDataHandler.accept(-2071068201);
                ThreadingUtil.wait(10);
                touchpadDataHandler.accept(-2074476073);
                ThreadingUtil.wait(10);
                touchpadDataHandler.accept(-2085158441);
                ThreadingUtil.wait(10);
                touchpadDataHandler.accept(-2091908649);
                ThreadingUtil.wait(10);
                touchpadDataHandler.accept(-2098134569);
                ThreadingUtil.wait(10);
                touchpadDataHandler.accept(-2103901737);
                ThreadingUtil.wait(10);
                touchpadDataHandler.accept(-2109144617);
                ThreadingUtil.wait(10);
                touchpadDataHandler.accept(-2113994281);
                ThreadingUtil.wait(10);
                touchpadDataHandler.accept(-2118516265);
                ThreadingUtil.wait(10);
                touchpadDataHandler.accept(-2122055209);
                ThreadingUtil.wait(10);
                touchpadDataHandler.accept(-2124873257);
                ThreadingUtil.wait(10);
                touchpadDataHandler.accept(-2127101481);
                ThreadingUtil.wait(10);
                touchpadDataHandler.accept(-2128739881);
                ThreadingUtil.wait(10);
                touchpadDataHandler.accept(-2129985065);
                ThreadingUtil.wait(10);
                touchpadDataHandler.accept(-2131033641);
                ThreadingUtil.wait(10);
                touchpadDataHandler.accept(-2131885609);
                ThreadingUtil.wait(10);
                touchpadDataHandler.accept(-2132672041);
                ThreadingUtil.wait(10);
                touchpadDataHandler.accept(-2133327401);
                ThreadingUtil.wait(10);
                touchpadDataHandler.accept(-2134048297);
                ThreadingUtil.wait(10);
                touchpadDataHandler.accept(-2134769193);
                ThreadingUtil.wait(10);
                touchpadDataHandler.accept(-2135490089);
                ThreadingUtil.wait(10);
                touchpadDataHandler.accept(-2136210985);
                ThreadingUtil.wait(10);
                touchpadDataHandler.accept(-2136342057);
                ThreadingUtil.wait(10);
                // Closing value, sent four times with waits 10, 5, 5 and 5, like the tails of the
                // other swipes.
                touchpadDataHandler.accept(12255703);
                ThreadingUtil.wait(10);
                touchpadDataHandler.accept(12255703);
                ThreadingUtil.wait(5);
                touchpadDataHandler.accept(12255703);
                ThreadingUtil.wait(5);
                touchpadDataHandler.accept(12255703);
                ThreadingUtil.wait(5);
                // Runs after the last wait(5), so any follow-up the caller does in finishHandler
                // happens after the full gesture.
                finishHandler.run();
            }
        };
    }

    /**
     * The right tap sends one value three times with waits 30, 30 and 10, then a second value four
     * times with waits 5, 5, 5 and 30. That gives a wait total of 70 + 45 = 115 before
     * finishHandler. The left and center taps use exactly this shape and timing with other values,
     * so a timing change here normally belongs in all three.
     */
    private static TimerTask getClickRightCommand(Consumer<Integer> touchpadDataHandler, Runnable finishHandler) {
        return new TimerTask() {
            @Override
            public void run() {
                // The three copies must stay identical; only the waits between them differ, at 30,
                // 30 and then 10.
                touchpadDataHandler.accept(-2032795177);
                ThreadingUtil.wait(30);
                touchpadDataHandler.accept(-2032795177);
                ThreadingUtil.wait(30);
                touchpadDataHandler.accept(-2032795177);
                ThreadingUtil.wait(10);
                // The second value is sent four times. The last copy is followed by wait(30)
                // instead of 5, so finishHandler fires only after that longer pause.
                touchpadDataHandler.accept(114688471);
                ThreadingUtil.wait(5);
                touchpadDataHandler.accept(114688471);
                ThreadingUtil.wait(5);
                touchpadDataHandler.accept(114688471);
                ThreadingUtil.wait(5);
                touchpadDataHandler.accept(114688471);
                ThreadingUtil.wait(30);
                // Called after the trailing wait(30), once all seven values have been sent.
                finishHandler.run();
            }
        };
    }


    /**
     * The left tap has the same three-then-four shape and the same 115 wait total as the right
     * tap. Its repeated value also appears in both horizontal swipe lists, second in swipe right
     * and last before the closing value in swipe left.
     */
    private static TimerTask getClickLeftCommand(Consumer<Integer> touchpadDataHandler, Runnable finishHandler) {
        return new TimerTask() {
            @Override
            public void run() {
                // Sent three times, spaced by waits of 30, 30 and 10, before the second value
                // takes over.
                touchpadDataHandler.accept(-2136342057);
                ThreadingUtil.wait(30);
                touchpadDataHandler.accept(-2136342057);
                ThreadingUtil.wait(30);
                touchpadDataHandler.accept(-2136342057);
                ThreadingUtil.wait(10);
                // Second value, sent four times with waits of 5, 5, 5 and 30.
                touchpadDataHandler.accept(11141591);
                ThreadingUtil.wait(5);
                touchpadDataHandler.accept(11141591);
                ThreadingUtil.wait(5);
                touchpadDataHandler.accept(11141591);
                ThreadingUtil.wait(5);
                touchpadDataHandler.accept(11141591);
                ThreadingUtil.wait(30);
                finishHandler.run();
            }
        };
    }


    /**
     * The center tap follows the same seven-send pattern as the other taps: one value three times,
     * then a second value four times, with 115 in wait arguments overall.
     */
    private static TimerTask getClickCenterCommand(Consumer<Integer> touchpadDataHandler, Runnable finishHandler) {
        return new TimerTask() {
            @Override
            public void run() {
                // Three identical sends spaced by waits of 30, 30 and 10, matching the other taps
                // so all three share the same timing.
                touchpadDataHandler.accept(-2084568617);
                ThreadingUtil.wait(30);
                touchpadDataHandler.accept(-2084568617);
                ThreadingUtil.wait(30);
                touchpadDataHandler.accept(-2084568617);
                ThreadingUtil.wait(10);
                // The second value is sent four times; only the wait after the last copy is 30,
                // the others are 5.
                touchpadDataHandler.accept(62915031);
                ThreadingUtil.wait(5);
                touchpadDataHandler.accept(62915031);
                ThreadingUtil.wait(5);
                touchpadDataHandler.accept(62915031);
                ThreadingUtil.wait(5);
                touchpadDataHandler.accept(62915031);
                ThreadingUtil.wait(30);
                // Runs last, so the caller can rely on every value having reached the consumer
                // before it is notified.
                finishHandler.run();
            }
        };
    }
}
