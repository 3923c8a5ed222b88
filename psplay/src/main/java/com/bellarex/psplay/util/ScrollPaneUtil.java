package com.bellarex.psplay.util;

import javafx.event.EventDispatcher;
import javafx.event.EventTarget;
import javafx.geometry.Bounds;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.VBox;

public final class ScrollPaneUtil {
	private static final String SETTING_SECTION_STYLE_CLASS = "settingSection";
	private static final String SETTINGS_SECTION_STYLE_CLASS = "settingsSection";
	private static final String SCROLL_BAR_GRABBED_STYLE_CLASS = "scrollBarGrabbed";
	private static final String SCROLL_BAR_STYLE_CLASS = "scroll-bar";

	private ScrollPaneUtil() {
	}

	/**
	 * Marks the ScrollPane with a style class while one of its scrollbars is grabbed with the mouse,
	 * so that the scrollbars can be kept visible during the drag.
	 */
	public static void showScrollBarsWhileGrabbed(ScrollPane scrollPane) {
		// This is an event filter, so the press is seen before the scrollbar consumes it. The
		// contains check keeps the style class from being added twice.
		scrollPane.addEventFilter(MouseEvent.MOUSE_PRESSED, event -> {
			if (isInsideScrollBar(event.getTarget()) && !scrollPane.getStyleClass().contains(SCROLL_BAR_GRABBED_STYLE_CLASS)) {
				scrollPane.getStyleClass().add(SCROLL_BAR_GRABBED_STYLE_CLASS);
			}
		});
		// Every release removes the class, even one outside a scrollbar. Removing a class that is
		// absent changes nothing.
		scrollPane.addEventFilter(MouseEvent.MOUSE_RELEASED, event -> scrollPane.getStyleClass().remove(SCROLL_BAR_GRABBED_STYLE_CLASS));
	}

	/**
	 * Lets the arrow keys pass through a ScrollPane. Otherwise, the ScrollPane moves its content for them
	 * instead of handing the key to the control that is actually focused.
	 */
	public static void passArrowKeysThrough(ScrollPane scrollPane) {
		// The original dispatcher is captured before it is replaced, so other events keep the
		// default handling.
		EventDispatcher eventDispatcher = scrollPane.getEventDispatcher();

		scrollPane.setEventDispatcher((event, tail) -> {
			if ((event instanceof KeyEvent keyEvent) && isArrowKey(keyEvent.getCode())) {
				// Skip the ScrollPane's own dispatcher and only dispatch the event to the inner elements,
				// so that the arrow keys reach the focused control instead of scrolling the content.
				return tail.dispatchEvent(event);
			}

			// Pass the event to the default event dispatcher for any other events.
			// This keeps the ScrollPane behavior for Tab and other keys that it is able to handle by default.
			return eventDispatcher.dispatchEvent(event, tail);
		});
	}

	public static void scrollToSettingSection(ScrollPane settingsScrollPane, Node itemElement, Label headerLabel) {
		Node container = getContainer(itemElement);
		double headerLabelHeight = (headerLabel != null) ? headerLabel.getBoundsInLocal().getHeight() : 0d;
		double vValue = getVvalue(settingsScrollPane, container, headerLabelHeight);

		settingsScrollPane.setVvalue(vValue);
	}

	public static void scrollToSettingSection(ScrollPane settingsScrollPane, Node itemElement, double offsetHeight) {
		Node container = getContainer(itemElement);
		double vValue = getVvalue(settingsScrollPane, container, offsetHeight);

		settingsScrollPane.setVvalue(vValue);
	}

	/**
	 * Centers the section of the given element in the viewport, measuring its position relative to the ScrollPane's content.
	 */
	public static void scrollToSettingSectionInContent(ScrollPane settingsScrollPane, Node itemElement) {
		Node content = settingsScrollPane.getContent();
		Node container = getContainer(itemElement);
		double viewportHeight = settingsScrollPane.getViewportBounds().getHeight();
		// When the content fits into the viewport the division below would be by zero or a
		// negative value, so the position is reset to the top.
		double scrollableHeight = content.getBoundsInLocal().getHeight() - viewportHeight;
		if (scrollableHeight <= 0d) {
			settingsScrollPane.setVvalue(0d);
			return;
		}

		Bounds containerBounds = content.sceneToLocal(container.localToScene(container.getBoundsInLocal()));
		// Example: a section at y 800 with height 100 and a viewport of 400 gives 800 + 50 - 200 =
		// 650. With 1300 scrollable pixels that is a Vvalue of 0.5.
		double vValue = (containerBounds.getMinY() + 0.5d * containerBounds.getHeight() - 0.5d * viewportHeight) / scrollableHeight;
		settingsScrollPane.setVvalue(Math.max(0d, Math.min(vValue, 1d)));
	}

	public static void scrollToTop(ScrollPane settingsScrollPane) {
		settingsScrollPane.setVvalue(0);
	}

	/**
	 * Scrolls vertically by the given amount of pixels (relative to the current scroll position).
	 *
	 * @param deltaY The scroll amount in pixels. A positive value scrolls up. A negative one scrolls down.
	 * @return {@code true} if the scroll position could be changed. Or {@code false} if the content does not overflow the viewport.
	 */
	public static boolean scrollVerticallyBy(ScrollPane scrollPane, double deltaY) {
		if ((scrollPane == null) || (scrollPane.getContent() == null) || (deltaY == 0d)) {
			return false;
		}

		double scrollableHeight = scrollPane.getContent().getBoundsInLocal().getHeight() - scrollPane.getViewportBounds().getHeight();
		if (scrollableHeight <= 0d) {
			return false;
		}

		// A positive delta moves towards the top, which decreases the Vvalue. So the delta is inverted here.
		double vvalue = scrollPane.getVvalue() - deltaY / scrollableHeight;
		scrollPane.setVvalue(Math.max(scrollPane.getVmin(), Math.min(scrollPane.getVmax(), vvalue)));

		return true;
	}

	/**
	 * Scrolls as little as needed for the given node to be fully visible within the viewport.
	 *
	 * @param margin A margin of pixels that are additionally scrolled in each direction so that the node is not right at the border.
	 */
	public static void scrollNodeIntoView(ScrollPane scrollPane, Node node, double margin) {
		Node content = scrollPane.getContent();
		if ((content == null) || (node.getScene() == null)) {
			return;
		}

		double scrollableHeight = content.getBoundsInLocal().getHeight() - scrollPane.getViewportBounds().getHeight();
		if (scrollableHeight <= 0d) {
			// Everything fits into the viewport. There is nothing to scroll.
			return;
		}

		Bounds nodeBounds = content.sceneToLocal(node.localToScene(node.getBoundsInLocal()));
		double viewportHeight = scrollPane.getViewportBounds().getHeight();
		// A Vvalue between 0 and 1 is mapped linearly to the pixel offset of the viewport top
		// within the content.
		double viewportTop = scrollPane.getVvalue() * scrollableHeight;
		double targetTop = viewportTop;
		// When the node is taller than the viewport, its top edge takes priority.
		if (nodeBounds.getMinY() - margin < viewportTop) {
			// The node is above the visible region.
			targetTop = nodeBounds.getMinY() - margin;
		} else if (nodeBounds.getMaxY() + margin > viewportTop + viewportHeight) {
			// The node is below the visible region.
			targetTop = nodeBounds.getMaxY() + margin - viewportHeight;
		}

		if (targetTop != viewportTop) {
			scrollPane.setVvalue(Math.max(0d, Math.min(1d, (targetTop / scrollableHeight))));
		}
	}

	private static boolean isArrowKey(KeyCode keyCode) {
		return (keyCode == KeyCode.LEFT)
				|| (keyCode == KeyCode.RIGHT)
				|| (keyCode == KeyCode.UP)
				|| (keyCode == KeyCode.DOWN);
	}

	private static boolean isInsideScrollBar(EventTarget target) {
		// Walks up from the event target, so a click on the thumb or the track of a bar also
		// counts.
		Node node = (target instanceof Node) ? (Node)target : null;
		while (node != null) {
			if (node.getStyleClass().contains(SCROLL_BAR_STYLE_CLASS)) {
				return true;
			}
			node = node.getParent();
		}

		return false;
	}

	private static Node getContainer(Node itemElement) {
		Node container = itemElement;
		while (((container.getParent() != null) && !container.getStyleClass().contains(SETTING_SECTION_STYLE_CLASS))) {
			container = container.getParent();
		}
		// When no ancestor carries the section class, the element itself serves as the container
		// instead of the scene root.
		if (!container.getStyleClass().contains(SETTING_SECTION_STYLE_CLASS)) {
			container = itemElement;
		}
		return container;
	}

	private static Node getSettingsSectionContainer(Node container) {
		Node settingsSectionContainer = container;
		while ((settingsSectionContainer.getParent() != null) && !settingsSectionContainer.getStyleClass().contains(SETTINGS_SECTION_STYLE_CLASS)) {
			settingsSectionContainer = settingsSectionContainer.getParent();
		}
		return settingsSectionContainer;
	}

	private static double getVvalue(ScrollPane settingsScrollPane, Node container, double offsetHeight) {
		// This requires the content to be a VBox. Any other content type fails with a
		// ClassCastException.
		Insets padding = ((VBox)settingsScrollPane.getContent()).getPadding();
		double verticalPadding = (padding != null) ? (padding.getTop() + padding.getBottom()) : 0d;
		double viewportHeight = settingsScrollPane.getViewportBounds().getHeight();
		double contentHeight = settingsScrollPane.getContent().getBoundsInLocal().getHeight();

		double yOffset = getOffset(container, settingsScrollPane.getContent());
		// The parent offsets are summed up to the settings section or the content, and the padding
		// is added on top, to get a position within the content.
		double containerMinY = container.getBoundsInParent().getMinY() + yOffset + verticalPadding;
		double containerHeight = container.getBoundsInLocal().getHeight();

		// offsetHeight shifts the target downwards, so a header above the section can stay in
		// view. Content no taller than the viewport gives a zero or negative divisor here.
		double vValue = (containerMinY + 0.5d * containerHeight - 0.5d * viewportHeight + offsetHeight) / (contentHeight - viewportHeight);
		vValue = Math.max(0d, Math.min(vValue, 1d));
		return vValue;
	}

	private static double getOffset(Node container, Node content) {
		double offset = 0d;

		Node parent = container.getParent();
		// Walking stops at the content or at the settings section, so only the offsets in between
		// are summed up.
		while ((parent != null) && (parent != content) && !parent.getStyleClass().contains(SETTINGS_SECTION_STYLE_CLASS)) {
			offset += parent.getBoundsInParent().getMinY();
			parent = parent.getParent();
		}

		return offset;
	}
}
