/*
 * Contract for an embedded sign-in web view: default focus, disposal, its JavaFX node and a
 * navigation-focus callback.
 */
package com.bellarex.psplay.ui.view.web;

import javafx.scene.Node;

public interface PsnWebView {

    void focusDefaultElement();

    void dispose();

    Node getView();

    void setUpNavigationFocusHandler(Runnable callback);
}
