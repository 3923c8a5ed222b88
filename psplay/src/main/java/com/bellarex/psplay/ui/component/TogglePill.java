/*
 * A selectable pill control built on a horizontal box: a check mark, an optional icon and a text
 * label, laid out in that order. The selected property is the single source of state, and a
 * listener keeps the "selected" style class and the check-mark visibility in step with it. Mouse
 * clicks and the Enter key both run the activation handler, which by default flips the selection.
 * Arrow keys are handed to optional navigation callbacks. configureAsAction turns the pill into a
 * plain button whose check mark takes no layout space.
 */
package com.bellarex.psplay.ui.component;

import java.util.List;
import java.util.function.Consumer;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;

public class TogglePill extends HBox {

	private static final String PILL_STYLE = "togglePill";
	private static final String SELECTED_STYLE = "selected";

	private static final String CHECK_STYLE = "togglePillCheck";
	private static final String ICON_STYLE = "togglePillIcon";
	private static final String LABEL_STYLE = "togglePillLabel";

	private final BooleanProperty selected = new SimpleBooleanProperty();
	private final Pane checkMark = new Pane();
	private final Label label = new Label();
	/**
	 * Defaults to toggling, so a pill with no handler set works as a checkbox; replacing it means
	 * clicks and Enter no longer change the selection unless the new handler does so.
	 */
	private Runnable activationHandler = this::toggle;

	private Consumer<KeyEvent> upEventHandler;
	private Consumer<KeyEvent> downEventHandler;
	private Consumer<KeyEvent> leftEventHandler;
	private Consumer<KeyEvent> rightEventHandler;

	public TogglePill() {
		this(null, null);
	}

	/**
	 * Child order depends on the call order: the check mark is added first, then the icon
	 * (appended because the label is not a child yet), then the label. Either argument may be
	 * null: a null icon adds nothing and a null text shows an empty label.
	 */
	public TogglePill(String text, String iconStyleClass) {
		getStyleClass().add(PILL_STYLE);
		setAlignment(javafx.geometry.Pos.CENTER);
		setFillHeight(false);
		setMaxWidth(Region.USE_PREF_SIZE);
		setFocusTraversable(true);

		initCheckMark();
		addIcon(iconStyleClass);
		initLabel(text);
		initSelectionState();
		initEventHandlers();
	}

	public BooleanProperty selectedProperty() {
		return selected;
	}

	public boolean isSelected() {
		return selected.get();
	}

	public void setSelected(boolean selected) {
		this.selected.set(selected);
	}

	public void setText(String text) {
		label.setText(text == null ? "" : text);
	}

	public String getText() {
		return label.getText();
	}

	public void setActivationHandler(Runnable activationHandler) {
		this.activationHandler = activationHandler;
	}

	/**
	 * Unmanaging the check mark removes it from layout and from computeContentWidth, so the pill
	 * sizes to icon and label only. The icon is inserted in front of the label.
	 */
	public void configureAsAction(String text, String iconStyleClass, Runnable action) {
		setText(text);
		addIcon(iconStyleClass);
		checkMark.setManaged(false);
		setActivationHandler(action);
	}

	public void setNavigationHandlers(Consumer<KeyEvent> upEventHandler, Consumer<KeyEvent> downEventHandler, Consumer<KeyEvent> leftEventHandler, Consumer<KeyEvent> rightEventHandler) {
		this.upEventHandler = upEventHandler;
		this.downEventHandler = downEventHandler;
		this.leftEventHandler = leftEventHandler;
		this.rightEventHandler = rightEventHandler;
	}

	public void setNavigationHandlers(Consumer<KeyEvent> upEventHandler, Consumer<KeyEvent> downEventHandler) {
		setNavigationHandlers(upEventHandler, downEventHandler, null, null);
	}

	/**
	 * Sums the left and right insets, one spacing gap between each pair of managed children, and
	 * each child's preferred width. For example, insets of 8 and 8, spacing 6 and children of 20
	 * and 50 give 16 + 6 + 70 = 92. With no managed children the gap term is clamped to zero.
	 */
	public double computeContentWidth() {
		Insets insets = getInsets();
		List<Node> children = getManagedChildren();
		double width = insets.getLeft() + insets.getRight() + getSpacing() * Math.max(0, children.size() - 1);
		for (Node child : children) {
			width += child.prefWidth(-1);
		}
		return width;
	}

	private void toggle() {
		selected.set(!selected.get());
	}

	private void updateSelectionState() {
		boolean isSelected = selected.get();
		// The style class list allows duplicates, so the class is only added when it is absent; a
		// single remove is then enough to clear it.
		if (isSelected && !getStyleClass().contains(SELECTED_STYLE)) {
			getStyleClass().add(SELECTED_STYLE);
		} else if (!isSelected) {
			getStyleClass().remove(SELECTED_STYLE);
		}
		checkMark.setVisible(isSelected);
	}

	private static void notifyHandler(Consumer<KeyEvent> handler, KeyEvent event) {
		if (handler == null) {
			return;
		}
		handler.accept(event);
	}

	private void addIcon(String iconStyleClass) {
		if (iconStyleClass == null) {
			return;
		}
		Pane icon = new Pane();
		icon.getStyleClass().addAll(ICON_STYLE, iconStyleClass);
		// Inserting at the label's index places the icon just before the label; when the label is
		// not yet a child (index -1), the icon is appended instead.
		int labelIndex = getChildren().indexOf(label);
		getChildren().add(labelIndex < 0 ? getChildren().size() : labelIndex, icon);
	}

	private void initCheckMark() {
		checkMark.getStyleClass().add(CHECK_STYLE);
		checkMark.setVisible(false);
		getChildren().add(checkMark);
	}

	private void initLabel(String text) {
		label.getStyleClass().add(LABEL_STYLE);
		label.setText(text == null ? "" : text);
		getChildren().add(label);
	}

	private void initSelectionState() {
		selected.addListener((observable, oldValue, newValue) -> updateSelectionState());
		// Applied once right away because the listener only reacts to later changes; this hides
		// the check mark for the initial false value.
		updateSelectionState();
	}

	private void initEventHandlers() {
		setOnMouseClicked(event -> {
			// Focus is taken before activating, so keyboard handling continues from the clicked
			// pill.
			requestFocus();
			activationHandler.run();
		});

		setOnKeyPressed(event -> {
			KeyCode keyCode = event.getCode();
			if (KeyCode.ENTER.equals(keyCode)) {
				activationHandler.run();
			} else if (KeyCode.LEFT.equals(keyCode)) {
				notifyHandler(leftEventHandler, event);
			} else if (KeyCode.RIGHT.equals(keyCode)) {
				notifyHandler(rightEventHandler, event);
			} else if (KeyCode.UP.equals(keyCode)) {
				notifyHandler(upEventHandler, event);
			} else if (KeyCode.DOWN.equals(keyCode)) {
				notifyHandler(downEventHandler, event);
			} else {
				// Keys not handled here are left unconsumed so they can reach parent handlers;
				// Enter and the four arrows are always consumed, even when no navigation callback
				// is set.
				return;
			}
			event.consume();
		});
	}
}
