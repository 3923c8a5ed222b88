/*
 * Holds a controller's state as a button bit mask, stick axes, trigger bytes, motion data and two
 * touch points with their touch IDs. The has...Changed methods compare against another instance
 * and the copy methods pull values from one, so a caller can keep a second instance and update it
 * group by group. Touch coordinates are stored as integer pixels, and normalised inputs are scaled
 * onto a 1920 by 943 surface. Both touch IDs come from one rolling counter, so a new ID differs
 * from the other touch's current ID.
 */
package com.bellarex.psplay.gamepad.data;

import com.bellarex.psplay.ui.gamepad.TouchPadData;
import com.studiohartman.jamepad.TouchState;

import java.util.Objects;

public class ControllerRemoteState {

    //button bit mask
    public long buttons = 0;

    //x and y of left joystick
    public int leftX = 0;
    public int leftY = 0;

    //x and y of right joystick
    public int rightX = 0;
    public int rightY = 0;

    public byte l2State = 0;
    public byte r2State = 0;

    public SensorData sensorData = new SensorData();

    /**
     * Touch IDs for the two touch points. Both start at 0, and once set by the increase methods
     * they stay in 0..127.
     */
    public byte touchMainCounter = 0;
    public byte touchSecondCounter = 0;

    public RemoteTouchState mainTouchState = new RemoteTouchState();
    public RemoteTouchState secondTouchState = new RemoteTouchState();

    /**
     * Last ID handed out to either touch point. Both increase methods advance it, so the two touch
     * points draw from one sequence.
     */
    private byte touchCounter = 0;

    /**
     * True if any of the four stick axes differs; buttons and triggers are not part of this check.
     */
    public boolean hasJoystickDataChanged(ControllerRemoteState controllerState) {
        return leftX != controllerState.leftX || leftY != controllerState.leftY || rightX != controllerState.rightX || rightY != controllerState.rightY;
    }

    public boolean hasL2StateChanged(ControllerRemoteState controllerState) {
        return l2State != controllerState.l2State;
    }

    public boolean hasR2StateChanged(ControllerRemoteState controllerState) {
        return r2State != controllerState.r2State;
    }

    public void copyJoystickState(ControllerRemoteState controllerState) {
        leftX = controllerState.leftX;
        leftY = controllerState.leftY;
        rightX = controllerState.rightX;
        rightY = controllerState.rightY;
    }

    public void copyL2State(ControllerRemoteState controllerState) {
        l2State = controllerState.l2State;
    }

    public void copyR2State(ControllerRemoteState controllerState) {
        r2State = controllerState.r2State;
    }

    /**
     * Copies component by component, so this instance keeps its own Velocity and Orientation
     * objects instead of sharing the source's.
     */
    public void copySensorData(ControllerRemoteState controllerState) {
        this.sensorData.getGyro().setX(controllerState.sensorData.getGyro().getX());
        this.sensorData.getGyro().setY(controllerState.sensorData.getGyro().getY());
        this.sensorData.getGyro().setZ(controllerState.sensorData.getGyro().getZ());
        this.sensorData.getAccel().setX(controllerState.sensorData.getAccel().getX());
        this.sensorData.getAccel().setY(controllerState.sensorData.getAccel().getY());
        this.sensorData.getAccel().setZ(controllerState.sensorData.getAccel().getZ());
        this.sensorData.getOrientation().setX(controllerState.sensorData.getOrientation().getX());
        this.sensorData.getOrientation().setY(controllerState.sensorData.getOrientation().getY());
        this.sensorData.getOrientation().setZ(controllerState.sensorData.getOrientation().getZ());
        this.sensorData.getOrientation().setW(controllerState.sensorData.getOrientation().getW());
    }

    public boolean hasMainTouchPadChanged(ControllerRemoteState controllerState){
        return !this.mainTouchState.equals(controllerState.mainTouchState);
    }

    public boolean hasSecondTouchPadChanged(ControllerRemoteState controllerState){
        return !this.secondTouchState.equals(controllerState.secondTouchState);
    }

    public void copyMainTouchPad(TouchState mainTouchState) {
        this.mainTouchState.update(mainTouchState);
    }

    public void copyMainTouchPad(RemoteTouchState mainTouchState) {
        this.mainTouchState.update(mainTouchState);
    }

    public void copyMainTouchPad(boolean state, float normalisedX, float normalisedY) {
        this.mainTouchState.updateNormalised(state, normalisedX, normalisedY);
    }

    public void copySecondTouchPad(TouchState secondTouchState) {
        this.secondTouchState.update(secondTouchState);
    }

    public void copySecondTouchPad(RemoteTouchState secondTouchState) {
        this.secondTouchState.update(secondTouchState);
    }

    public void copySecondTouchPad(boolean state, float normalisedX, float normalisedY) {
        this.secondTouchState.updateNormalised(state, normalisedX, normalisedY);
    }

    /**
     * Advances the shared counter and steps once more if the result equals the second touch's ID,
     * so the new main ID never matches the current second ID. Example: with counter 4 and second
     * ID 5 the step gives 5, which collides, so the main ID becomes 6.
     */
    public void increaseMainTouchCounter() {
        this.touchCounter = nextTouchId(this.touchCounter);
        this.touchCounter = this.touchCounter == this.touchSecondCounter ? nextTouchId(this.touchCounter) : this.touchCounter;
        this.touchMainCounter = this.touchCounter;
    }

    public void increaseSecondTouchCounter() {
        this.touchCounter = nextTouchId(this.touchCounter);
        this.touchCounter = this.touchCounter == this.touchMainCounter ? nextTouchId(this.touchCounter) : this.touchCounter;
        this.touchSecondCounter = this.touchCounter;
    }

    /**
     * Wraps within 0..127 by masking off the top bit: 126 gives 127, and 127 gives 128 & 0x7f = 0.
     */
    private static byte nextTouchId(byte id) {
        return (byte) ((id + 1) & 0x7f);
    }

    /**
     * A touch point stored as a pressed flag plus integer pixel coordinates. Equality and hashing
     * use all three fields, and the has...TouchPadChanged methods rely on that equality.
     */
    public static class RemoteTouchState {
        private boolean state;
        private int x;
        private int y;

        /**
         * Pixel size of the surface that normalised coordinates are scaled onto.
         */
        private static final int TOUCH_SURFACE_WIDTH = 1920;
        private static final int TOUCH_SURFACE_HEIGHT = 943;

        public RemoteTouchState() {
            state = false;
            x = 0;
            y = 0;
        }

        public RemoteTouchState(boolean state, int x, int y) {
            this.state = state;
            this.x = x;
            this.y = y;
        }

        public boolean getState() {
            return state;
        }

        public int getX() {
            return x;
        }

        public int getY() {
            return y;
        }

        /**
         * Private, but still reachable from the enclosing class through the copy methods. It
         * treats the TouchState's values as normalised coordinates.
         */
        private void update(TouchState touchState) {
            this.updateNormalised(touchState.getState(), touchState.getX(), touchState.getY());
        }

        /**
         * Multiplies and truncates toward zero, with no clamping: (0.5, 0.5) gives (960, 471),
         * since 0.5 * 943 = 471.5. Inputs outside 0..1 give coordinates outside the surface.
         */
        public void updateNormalised(boolean state, float normalisedX, float normalisedY) {
            this.state = state;
            this.x = (int) (normalisedX * TOUCH_SURFACE_WIDTH);
            this.y = (int) (normalisedY * TOUCH_SURFACE_HEIGHT);
        }

        public void update(RemoteTouchState touchState) {
            this.state = touchState.getState();
            this.x = touchState.getX();
            this.y = touchState.getY();
        }

        public void update(boolean state, int x, int y) {
            this.state = state;
            this.x = x;
            this.y = y;
        }

        /**
         * Unlike updateNormalised, this treats the coordinates as already in pixels and only casts
         * them to int.
         */
        public void update(TouchPadData touchPadData){
            this.state = touchPadData.isFingerDown();
            this.x = (int) touchPadData.getX();
            this.y = (int) touchPadData.getY();
        }

        @Override
        public String toString() {
            return "RemoteTouchState{" +
                    "state=" + state +
                    ", x=" + x +
                    ", y=" + y +
                    '}';
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            // Compares exact classes, so a subclass instance never equals a plain
            // RemoteTouchState.
            if (o == null || getClass() != o.getClass()) return false;
            RemoteTouchState that = (RemoteTouchState) o;
            return state == that.state && x == that.x && y == that.y;
        }

        @Override
        public int hashCode() {
            return Objects.hash(state, x, y);
        }
    }
}
