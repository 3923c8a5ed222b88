/*
 * Keeps the state of two fingers in reusable TouchPadData objects and reports each down, move and
 * up to a listener. When finger 1 lifts near the point where it went down, a click is also
 * reported. The listener is held only weakly, so once nothing else keeps it alive, notifications
 * are dropped without error. The same two data objects are passed on every call and changed again
 * by later updates.
 */
package com.bellarex.psplay.ui.gamepad;

import de.saxsys.mvvmfx.ViewModel;

import java.lang.ref.WeakReference;
import java.util.function.Consumer;

public class TouchPadViewModel implements ViewModel {

    final TouchPadData touchpadFinger1 = new TouchPadData();
    final TouchPadData touchpadFinger2 = new TouchPadData();

    WeakReference<TouchPadDataListener> listener;

    /**
     * Squared distance limit for a click, about 18.7 units in scaled coordinates. A press at (100,
     * 100) and a release at (110, 115) give 100 + 225 = 325, which counts as a click.
     */
    public static final double MIN_DISTANCE_RADIUS_SQUARED = 350;

    public TouchPadViewModel(TouchPadDataListener listener) {
        this.listener = new WeakReference<>(listener);
    }

    void updateFinger1Down(double x, double y) {
        touchpadFinger1.setFingerDown(true);

        touchpadFinger1.setInitialX(x);
        touchpadFinger1.setInitialY(y);

        touchpadFinger1.setX(x);
        touchpadFinger1.setY(y);

        notifyListener(touchPadDataListener -> touchPadDataListener.onFinger1Down(touchpadFinger1));
    }

    void updateFinger1Up(double x, double y) {
        // Cleared before the click check, which needs finger 1 to be up; the initial point is
        // reset only after the distance has been measured.
        touchpadFinger1.setFingerDown(false);

        boolean shouldTriggerClickEvent = shouldTriggerClickEvent(x, y);

        touchpadFinger1.setInitialX(0);
        touchpadFinger1.setInitialY(0);

        touchpadFinger1.setX(x);
        touchpadFinger1.setY(y);

        notifyListener(touchPadDataListener -> {
            // The click is reported before the finger-up event.
            if (shouldTriggerClickEvent)
                touchPadDataListener.onTouchPadClick(touchpadFinger1);

            touchPadDataListener.onFinger1Up(touchpadFinger1);
        });
    }

    void updateFinger1Moved(double x, double y) {
        touchpadFinger1.setX(x);
        touchpadFinger1.setY(y);
        touchpadFinger1.setFingerDown(true);

        notifyListener(touchPadDataListener -> touchPadDataListener.onFinger1Moved(touchpadFinger1));
    }

    /**
     * Unlike finger 1, no initial position is recorded, so only finger 1 can produce a click.
     */
    void updateFinger2Down(double x, double y) {
        touchpadFinger2.setFingerDown(true);

        touchpadFinger2.setX(x);
        touchpadFinger2.setY(y);

        notifyListener(touchPadDataListener -> touchPadDataListener.onFinger2Down(touchpadFinger2));
    }

    void updateFinger2Up(double x, double y) {
        touchpadFinger2.setFingerDown(false);

        touchpadFinger2.setX(x);
        touchpadFinger2.setY(y);

        notifyListener(touchPadDataListener -> touchPadDataListener.onFinger2Up(touchpadFinger2));
    }

    void updateFinger2Moved(double x, double y) {
        touchpadFinger2.setX(x);
        touchpadFinger2.setY(y);
        touchpadFinger2.setFingerDown(true);

        notifyListener(touchPadDataListener -> touchPadDataListener.onFinger2Moved(touchpadFinger2));
    }

    private void notifyListener(Consumer<TouchPadDataListener> data) {
        if (listener == null)
            return;

        TouchPadDataListener touchPadDataListener = listener.get();
        if (touchPadDataListener == null)
            return;

        data.accept(touchPadDataListener);
    }

    private boolean shouldTriggerClickEvent(double x, double y) {
        // Both fingers must be up, so lifting finger 1 while finger 2 still touches produces no
        // click.
        return calculateDistanceSquared(x, y) <= MIN_DISTANCE_RADIUS_SQUARED
                && !touchpadFinger1.isFingerDown()
                && !touchpadFinger2.isFingerDown();
    }

    private double calculateDistanceSquared(double x, double y) {
        return  (touchpadFinger1.getInitialX() - x) * (touchpadFinger1.getInitialX() - x)
                + (touchpadFinger1.getInitialY() - y) * (touchpadFinger1.getInitialY() - y);
    }
}
