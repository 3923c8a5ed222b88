/*
 * Keys under which FocusManager remembers each view's last focused node.
 */
package com.bellarex.psplay.ui.focus;

public enum FocusParent {

    HOME_VIEW, REGISTER_VIEW, PORT_MAPPING_VIEW, ABOUT_VIEW, SETTING_VIEW,
    UNLOCK_VIEW, EDIT_PROFILES_VIEW, MENU_VIEW, DIALOG_VIEW, REMOTE_DIALOG_VIEW
}
