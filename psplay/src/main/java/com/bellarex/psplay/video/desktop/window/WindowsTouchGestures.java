package com.bellarex.psplay.video.desktop.window;

import com.bellarex.psplay.Main;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.lwjgl.system.windows.TOUCHINPUT;
import org.lwjgl.system.windows.User32;
import org.lwjgl.system.windows.WindowProc;
import org.tinylog.Logger;

import oshi.PlatformEnum;

/**
 * Takes the stream window on Windows off the system touch path. A subclassed window
 * procedure refuses the system gestures through
 * {@code WM_TABLET_QUERY_SYSTEM_GESTURE_STATUS}, hands the contacts of
 * {@code WM_TOUCH} to a sink and swallows the mouse messages Windows makes from
 * touch.
 */
public final class WindowsTouchGestures
{
    private static final int WM_TABLET_QUERY_SYSTEM_GESTURE_STATUS = 0x02CC;

    /**
     * The system gestures refused for the stream window.
     */
    private static final int TABLET_DISABLE_PRESSANDHOLD = 0x00000001;
    private static final int TABLET_DISABLE_FLICKS = 0x00010000;
    private static final int TABLET_DISABLE_FLICKFALLBACKKEYS = 0x00100000;
    private static final int TABLET_DISABLE_SMOOTHSCROLLING = 0x00080000;

    /**
     * The value returned for WM_TABLET_QUERY_SYSTEM_GESTURE_STATUS, with the refused gestures ORed
     * together as flags.
     */
    private static final int REFUSED_GESTURES =
            TABLET_DISABLE_PRESSANDHOLD | TABLET_DISABLE_FLICKS
                    | TABLET_DISABLE_FLICKFALLBACKKEYS | TABLET_DISABLE_SMOOTHSCROLLING;

    /**
     * Most contacts read from one WM_TOUCH message.
     */
    private static final int MAX_CONTACTS = 10;

    /**
     * A mouse message synthesized from pen or touch carries this signature in its
     * extra info; the extra bit tells touch from the pen.
     */
    private static final long PEN_OR_TOUCH_SIGNATURE = 0xFF51_5700L;
    /**
     * The mask keeps the upper 24 bits of the extra info, so the low byte, which holds the touch
     * bit, does not take part in the signature compare.
     */
    private static final long PEN_OR_TOUCH_MASK = 0xFFFF_FF00L;
    private static final long TOUCH_RATHER_THAN_PEN = 0x80L;

    /**
     * Last message of the mouse block looked at (WM_MOUSEHWHEEL).
     */
    private static final int WM_MOUSE_LAST = 0x020E;

    /**
     * Keyed by window handle. At most one hook per window; a second install for the same handle
     * does nothing.
     */
    private static final Map<Long, InstalledHook> HOOKS = new ConcurrentHashMap<>();

    /**
     * Touch read failures logged per installed window, at most.
     */
    private static final int MAX_READ_FAILURES_REPORTED = 10;
    /**
     * Shared by all windows and reset on each successful install, so the limit restarts with every
     * new hook.
     */
    private static final AtomicInteger READ_FAILURES_REPORTED = new AtomicInteger();
    private static final AtomicBoolean FIRST_BUTTON_DESCRIBED = new AtomicBoolean();

    /**
     * Hooks and contact buffers taken out of service stay referenced here and are
     * never freed.
     */
    private static final List<WindowProc> RETIRED = new CopyOnWriteArrayList<>();
    private static final List<TOUCHINPUT.Buffer> RETIRED_CONTACTS = new CopyOnWriteArrayList<>();

    private record InstalledHook(WindowProc hook, long previousProcedure, TOUCHINPUT.Buffer contacts) {}

    /**
     * A finger moving on the stream surface, in window pixels.
     */
    public interface TouchContactSink
    {
        void onContact(int id, Phase phase, double x, double y);
    }

    public enum Phase
    {
        DOWN, MOVE, UP
    }

    private WindowsTouchGestures()
    {
    }

    public static void install(final long hwnd, final TouchContactSink contactSink)
    {
        // Outside Windows, or without a window or a sink, touch is left untouched.
        if (!PlatformEnum.WINDOWS.equals(Main.CURRENT_PLATFORM) || hwnd == 0L || contactSink == null)
            return;

        if (HOOKS.containsKey(hwnd))
            return;

        try
        {
            final long previous = User32.GetWindowLongPtr(null, hwnd, User32.GWL_WNDPROC);
            if (previous == 0L)
            {
                Logger.warn("[Touch]: the stream window has no window procedure to hook, leaving touch as it is");
                return;
            }

            // One buffer per window, reused for every WM_TOUCH message.
            final TOUCHINPUT.Buffer contacts = TOUCHINPUT.calloc(MAX_CONTACTS);

            // The hook lives in native memory. It is kept reachable through HOOKS or RETIRED so
            // that it is never collected.
            final WindowProc hook = WindowProc.create((wnd, msg, wParam, lParam) -> {
                if (msg == WM_TABLET_QUERY_SYSTEM_GESTURE_STATUS)
                    return REFUSED_GESTURES;

                // A WM_TOUCH message with nothing readable goes on to the previous procedure
                // below.
                if (msg == User32.WM_TOUCH && readContacts(contactSink, contacts, wParam, lParam))
                    return 0L;

                if (msg == User32.WM_LBUTTONDOWN)
                    describeFirstButton();

                // Mouse messages Windows made from touch are swallowed.
                if (msg >= User32.WM_MOUSEFIRST && msg <= WM_MOUSE_LAST && isMadeFromTouch())
                    return 0L;

                // Every message not handled above goes to the procedure that was in place before
                // the hook.
                return User32.nCallWindowProc(previous, wnd, msg, wParam, lParam);
            });

            // A zero return means the swap failed. The hook is still retired instead of freed,
            // while the unused buffer is freed.
            final long replaced = User32.SetWindowLongPtr(null, hwnd, User32.GWL_WNDPROC, hook.address());
            if (replaced == 0L)
            {
                RETIRED.add(hook);
                contacts.free();
                Logger.warn("[Touch]: the window procedure of the stream window could not be replaced, touch stays as it is");
                return;
            }

            HOOKS.put(hwnd, new InstalledHook(hook, previous, contacts));
            // These counters start again for every newly installed window.
            READ_FAILURES_REPORTED.set(0);
            FIRST_BUTTON_DESCRIBED.set(false);

            Logger.info("[Touch]: the system touch gestures were refused for the stream window, so a long press stays a long press");

            // Without registration, WM_TOUCH never arrives, but the refused gestures and the
            // swallowed touch mouse messages still take effect.
            if (User32.RegisterTouchWindow(null, hwnd, 0))
            {
                Logger.info("[Touch]: the stream window reads touch itself now, {} contacts at once on this digitizer",
                        User32.GetSystemMetrics(User32.SM_MAXIMUMTOUCHES));
            }
            else
            {
                Logger.warn("[Touch]: the stream window could not be registered for touch, so touch stays the one mouse Windows makes of it");
            }
        }
        catch (final Throwable throwable)
        {
            Logger.warn(throwable, "[Touch]: the stream window could not be taken off the system touch path");
        }
    }

    public static void release(final long hwnd)
    {
        // Removing the hook first makes a second release, or a release without install, return at
        // once.
        final InstalledHook gone = HOOKS.remove(hwnd);
        if (gone == null)
            return;

        RETIRED.add(gone.hook());
        RETIRED_CONTACTS.add(gone.contacts());

        try
        {
            // The previous procedure is put back after touch registration ends; any failure is
            // only logged.
            User32.UnregisterTouchWindow(null, hwnd);
            User32.SetWindowLongPtr(null, hwnd, User32.GWL_WNDPROC, gone.previousProcedure());
        }
        catch (final Throwable throwable)
        {
            Logger.warn(throwable, "[Touch]: the window procedure of the stream window could not be put back");
        }
    }

    /**
     * Logs the extra info of the first left press on the stream window once per
     * installed hook.
     */
    private static void describeFirstButton()
    {
        // compareAndSet makes sure only one caller logs, even with concurrent messages.
        if (!FIRST_BUTTON_DESCRIBED.compareAndSet(false, true))
            return;

        Logger.info("[Touch]: the first press on the stream window carries 0x{}, read as coming from touch: {}",
                Long.toHexString(User32.GetMessageExtraInfo()),
                isMadeFromTouch());
    }

    private static boolean isMadeFromTouch()
    {
        final long extra = User32.GetMessageExtraInfo();
        // Touch needs both the signature in the upper bits and the touch bit. A pen message
        // matches the signature but lacks the 0x80 bit.
        return (extra & PEN_OR_TOUCH_MASK) == PEN_OR_TOUCH_SIGNATURE && (extra & TOUCH_RATHER_THAN_PEN) != 0;
    }

    /**
     * Reads the contacts of one WM_TOUCH message into the sink. Returns false when
     * nothing could be read, so the message goes on to the previous procedure;
     * otherwise the touch input handle is closed here.
     */
    private static boolean readContacts(
            final TouchContactSink sink,
            final TOUCHINPUT.Buffer contacts,
            final long wParam,
            final long lParam)
    {
        // The low word of wParam holds the number of contacts.
        final int count = (int) (wParam & 0xFFFF);
        if (count <= 0)
            return false;
        // At most MAX_CONTACTS contacts are read, so with 12 fingers only the first 10 reach the
        // sink.
        final int readable = Math.min(count, MAX_CONTACTS);

        // The read uses the buffer's capacity of MAX_CONTACTS entries.
        if (!User32.GetTouchInputInfo(null, lParam, contacts, TOUCHINPUT.SIZEOF))
            return false;

        try
        {
            for (int index = 0; index < readable; index++)
            {
                final TOUCHINPUT contact = contacts.get(index);

                final int flags = contact.dwFlags();

                final Phase phase;
                if ((flags & User32.TOUCHEVENTF_DOWN) != 0)
                    phase = Phase.DOWN;
                else if ((flags & User32.TOUCHEVENTF_UP) != 0)
                    phase = Phase.UP;
                else if ((flags & User32.TOUCHEVENTF_MOVE) != 0)
                    phase = Phase.MOVE;
                else
                    continue;

                // Positions come in hundredths of a pixel.
                sink.onContact(contact.dwID(), phase, contact.x() / 100.0, contact.y() / 100.0);
            }
        }
        catch (final Throwable throwable)
        {
            // A failure in the sink still counts the message as handled, and the handle is closed
            // in finally.
            reportReadFailure(throwable);
        }
        finally
        {
            // The handle is closed only on the paths past a successful read; a false return leaves
            // it to the previous procedure.
            User32.CloseTouchInputHandle(null, lParam);
        }

        return true;
    }

    private static void reportReadFailure(final Throwable throwable)
    {
        // The check and the increment are separate steps, so concurrent failures can push the
        // count slightly past the limit.
        if (READ_FAILURES_REPORTED.get() >= MAX_READ_FAILURES_REPORTED)
            return;

        Logger.warn(throwable, "[Touch]: a touch message could not be read, {} of at most {} reported for this window",
                READ_FAILURES_REPORTED.incrementAndGet(), MAX_READ_FAILURES_REPORTED);
    }
}
