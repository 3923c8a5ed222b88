/*
 * Callbacks for finger 1 and finger 2 down, up and move events plus a touchpad click, each
 * carrying that finger's data.
 */
package com.bellarex.psplay.ui.gamepad;

public interface TouchPadDataListener {

    void onFinger1Down(TouchPadData touchPadData);

    void onFinger2Down(TouchPadData touchPadData);

    void onFinger1Up(TouchPadData touchPadData);

    void onFinger2Up(TouchPadData touchPadData);

    void onFinger1Moved(TouchPadData touchPadData);

    void onFinger2Moved(TouchPadData touchPadData);

    void onTouchPadClick(TouchPadData touchPadData);
}
