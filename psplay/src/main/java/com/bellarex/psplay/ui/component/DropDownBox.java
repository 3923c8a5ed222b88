/*
 * A drop-down picker built on the shared OverlayManager: the box shows the current value's text
 * beside an arrow, and a click or Enter toggles a menu of item rows in the UI overlay. Opening
 * sizes and places the menu below the box, or above it when space is short, and fills it with one
 * fixed-height row per element. More than eight elements go inside a 280-pixel ScrollPane. Picking
 * a row by click or Enter closes the menu and sets valueProperty, whose listener updates the label
 * and row focus. The menu VBox and the pause transition are static, so every instance shares one
 * menu node that is cleared and refilled on each open.
 */
package com.bellarex.psplay.ui.component;

import com.bellarex.psplay.ui.overlay.OverlayManager;
import com.bellarex.psplay.ui.overlay.OverlayType;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.css.PseudoClass;
import javafx.geometry.Bounds;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

public class DropDownBox<T> extends HBox {
    /**
     * Taken from OverlayManager.getInstance() in the constructor; every open and close goes
     * through its UI overlay.
     */
    private final OverlayManager overlayManager;

    private Label selectedLabel;
    private ObservableList<T> elements;
    private ObjectProperty<T> selectedElement;

    /**
     * The requested state, set just before each call to handleDropDownVisibility, which reads it
     * to choose between opening and closing.
     */
    private boolean isDropDownMenuOpened = false;
    /**
     * Records which layout the last open built, so getChildrenOfDropDown knows whether the rows
     * sit directly in the menu or in the ScrollPane's VBox.
     */
    private boolean useScrollViewForMenu = false;
    private Runnable onOpenAction = null;

    /**
     * Static, so shared by every DropDownBox: created lazily by getOrCreateDropDownMenu and
     * emptied each time it is reused.
     */
    private static VBox dropDownMenu;
    /**
     * Static 16 ms pause shared by all instances; each use sets its own onFinished handler before
     * play, replacing the previous one.
     */
    private static PauseTransition pauseTransition;

    private static final String STYLE_CLASS = "dropDownBox";
    private static final String STYLE_CLASS_DROP_DOWN_IMAGE = STYLE_CLASS + "Image";
    private static final String STYLE_CLASS_DROP_DOWN_MENU = "dropDownMenu";
    private static final String STYLE_CLASS_DROP_DOWN_MENU_ITEM = "dropDownMenuItem";
    private static final String STYLE_CLASS_DROP_DOWN_MENU_ITEM_FIRST = "first";
    private static final String STYLE_CLASS_DROP_DOWN_MENU_ITEM_LAST = "last";

    private static final PseudoClass PSEUDO_CLASS_DROP_DOWN_OPENED = PseudoClass.getPseudoClass("opened");

    /**
     * Pixel offset used when placing the menu: it is shifted right by this much and overlaps the
     * box's bottom edge by it.
     */
    private static final int BORDER_PADDING = 8;
    /**
     * Fixed height of every row; a menu without scrolling is elements × ITEM_HEIGHT tall, e.g. 5
     * elements give 175.
     */
    private static final int ITEM_HEIGHT = 35;

    public DropDownBox() {
        overlayManager = OverlayManager.getInstance();
        getStyleClass().add(STYLE_CLASS);
        setAlignment(Pos.CENTER_LEFT);

        // Order matters: initComponents creates selectedLabel and initElements creates the
        // property before initSelectedElement attaches the listener that writes to that label.
        initComponents();
        initElements();
        initSelectedElement();
        initDropDownClickListener();
    }

    public void setOnOpenAction(Runnable onOpenAction) {
        this.onOpenAction = onOpenAction;
    }

    public void setItems(ObservableList<T> data) {
        // setAll copies the given items into this box's own list, so later changes to data are not
        // followed and the current value is left as it is.
        elements.setAll(data);
    }

    public void setValue(T element) {
        // Goes through the property, so the listener updates the label; a null value leaves the
        // label as it was.
        selectedElement.setValue(element);
    }

    public ObjectProperty<T> valueProperty() {
        return selectedElement;
    }

    /**
     * -1 when nothing is selected or the value is not in the list; among equal elements indexOf
     * returns the first.
     */
    public int getSelectedIndex() {
        if (selectedElement == null || selectedElement.get() == null) {
            return -1;
        }

        return elements.indexOf(selectedElement.get());
    }

    public boolean isShowing() {
        // Both must hold, because other code can hide the UI overlay while isDropDownMenuOpened is
        // still true.
        return isDropDownMenuOpened && overlayManager.isOverlayVisible(OverlayType.UI);
    }

    /**
     * Closing only resets the look and hides the overlay; opening runs onOpenAction first, then
     * sizes, places, fills and shows the menu.
     */
    private void handleDropDownVisibility() {
        if (!isDropDownMenuOpened) {
            pseudoClassStateChanged(PSEUDO_CLASS_DROP_DOWN_OPENED, false);
            overlayManager.hideOverlay(OverlayType.UI);
            return;
        }

        if (onOpenAction != null) {
            onOpenAction.run();
        }

        pseudoClassStateChanged(PSEUDO_CLASS_DROP_DOWN_OPENED, true);

        // Eight elements give 8 × 35 = 280, the same as the scrolling height, so the menu stops
        // growing at that point.
        boolean useScrollView = elements.size() > 8;
        double currentWidth = getWidth();
        double menuHeight = useScrollView ? 280 : elements.size() * ITEM_HEIGHT;
        // The local name refers to the shared static menu, whose old rows have just been cleared.
        VBox dropDownMenu = getOrCreateDropDownMenu();
        dropDownMenu.setPrefWidth(currentWidth);
        dropDownMenu.setMinWidth(currentWidth);
        dropDownMenu.setMaxWidth(currentWidth);
        dropDownMenu.setPrefHeight(menuHeight);
        dropDownMenu.setMinHeight(menuHeight);
        dropDownMenu.setMaxHeight(menuHeight);

        // Removed again in handleUiVisibilityChanged once the overlay is hidden.
        overlayManager.addUiViewVisibilityListener(changeListener);

        Bounds boundsInScene = localToScene(getBoundsInLocal());
        if (boundsInScene == null) {
            this.dropDownMenu.setManaged(true);
        } else {
            // Unmanaged, so the overlay's own layout leaves it where the coordinates below put it,
            // taken from the box's scene bounds.
            this.dropDownMenu.setManaged(false);

            // currentWidth equals getWidth(), so the centring term is zero and x is the box's left
            // edge plus BORDER_PADDING.
            double layoutX = boundsInScene.getMinX() + (getWidth() - currentWidth) / 2 + BORDER_PADDING;
            double layoutY = boundsInScene.getMaxY() - BORDER_PADDING;

            /* Open upwards when there is not enough room below. */
            double spaceBelow = getScene().getHeight() - boundsInScene.getMaxY();
            // Example: scene height 600, box bottom at 450 and ten elements give a 280 menu; 150
            // below is less than 280, so y becomes box top − 280 + 8.
            if (spaceBelow < menuHeight) {
                layoutY = boundsInScene.getMinY() - menuHeight + BORDER_PADDING;
            }

            dropDownMenu.setLayoutX(layoutX);
            dropDownMenu.setLayoutY(layoutY);
        }

        if (useScrollView) {
            useScrollViewForMenu = true;
            buildDropDownElementsInScrollPane(currentWidth, dropDownMenu);
        } else {
            useScrollViewForMenu = false;
            buildDropDownElement(currentWidth, dropDownMenu);
        }

        overlayManager.addElementToUiView(dropDownMenu);
        overlayManager.showOverlay(OverlayType.UI);
    }

    /**
     * Created on first use and then kept for every instance.
     */
    private PauseTransition getOrCreatePauseTransition() {
        if (pauseTransition == null) {
            pauseTransition = new PauseTransition(Duration.millis(16));
        }
        return pauseTransition;
    }

    private VBox getOrCreateDropDownMenu() {
        if (dropDownMenu != null) {
            dropDownMenu.getChildren().clear();
            return dropDownMenu;
        }

        dropDownMenu = new VBox();
        dropDownMenu.getStyleClass().add(STYLE_CLASS_DROP_DOWN_MENU);
        return dropDownMenu;
    }

    public VBox getDropDownMenu() {
        return dropDownMenu;
    }

    private void buildDropDownElement(double currentWidth, VBox dropDownMenu) {
        buildDropDownElementItems(currentWidth, dropDownMenu, null);
        // Deferred until the rows are in the menu and the overlay is shown, then focuses the
        // selected row and refreshes the label.
        Platform.runLater(() -> handleSelectedElement(selectedElement.get()));
    }

    private void buildDropDownElementsInScrollPane(double currentWidth, VBox dropDownMenu) {
        VBox scrollContainer = new VBox();
        ScrollPane scrollPane = buildMenuScrollPane(currentWidth, scrollContainer);
        buildDropDownElementItems(currentWidth, scrollContainer, scrollPane);
        dropDownMenu.getChildren().add(scrollPane);

        // The 16 ms pause plus runLater gives the new ScrollPane a chance to lay out before
        // scrollToView reads its viewport and content bounds.
        PauseTransition transition = getOrCreatePauseTransition();
        transition.setOnFinished(actionEvent -> Platform.runLater(() -> handleSelectedElement(selectedElement.get(), scrollPane)));
        transition.play();
    }

    /**
     * The dropDownMenu parameter is whichever VBox holds the rows, the menu or the scroll
     * container, so the UP and DOWN lookups index the right list by each element's indexOf
     * position.
     */
    private void buildDropDownElementItems(double currentWidth, VBox dropDownMenu, ScrollPane scrollPane) {
        for (T element : elements) {
            VBox itemElement = new VBox();
            itemElement.setFocusTraversable(true);

            String value = element.toString();
            int currentIndex = elements.indexOf(element);
            boolean isFirstItem = currentIndex == 0;
            boolean isLastItem = currentIndex == (elements.size() - 1);

            if (isFirstItem) {
                itemElement.getStyleClass().add(STYLE_CLASS_DROP_DOWN_MENU_ITEM_FIRST);
            }
            if (isLastItem) {
                itemElement.getStyleClass().add(STYLE_CLASS_DROP_DOWN_MENU_ITEM_LAST);
            }

            itemElement.setPrefWidth(currentWidth);
            itemElement.setMinWidth(currentWidth);
            itemElement.setMaxWidth(currentWidth);
            itemElement.setPrefHeight(ITEM_HEIGHT);
            itemElement.setMinHeight(ITEM_HEIGHT);
            itemElement.setMaxHeight(ITEM_HEIGHT);
            itemElement.setAlignment(Pos.CENTER_LEFT);
            itemElement.getStyleClass().add(STYLE_CLASS_DROP_DOWN_MENU_ITEM);
            itemElement.setOnMousePressed(mouseEvent -> {
                itemElement.requestFocus();
            });

            // Enter on a row closes the menu, then sets the value; the value listener then writes
            // its text to the label.
            itemElement.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
                if (event.getCode() == KeyCode.ENTER) {
                    isDropDownMenuOpened = false;
                    handleDropDownVisibility();
                    selectedElement.setValue(element);
                }
            });
            itemElement.setOnMouseClicked(mouseEvent -> {
                isDropDownMenuOpened = false;
                handleDropDownVisibility();
                selectedElement.setValue(element);
            });

            // All four arrow keys are consumed so they do not reach the ScrollPane or the box; UP
            // and DOWN move focus to the neighbouring row and stop at the first and last.
            itemElement.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
                if (event.getCode() == KeyCode.UP) {
                    event.consume();

                    if (isFirstItem) {
                        return;
                    }

                    Node node = dropDownMenu.getChildren().get(currentIndex - 1);
                    node.requestFocus();
                    if (scrollPane != null) {
                        scrollToView(scrollPane, node);
                    }
                } else if (event.getCode().equals(KeyCode.DOWN)) {
                    event.consume();

                    if (isLastItem) {
                        return;
                    }

                    Node node = dropDownMenu.getChildren().get(currentIndex + 1);
                    node.requestFocus();
                    if (scrollPane != null) {
                        scrollToView(scrollPane, node);
                    }
                } else if (event.getCode().equals(KeyCode.LEFT)) {
                    event.consume();
                } else if (event.getCode().equals(KeyCode.RIGHT)) {
                    event.consume();
                }
            });

            // Asks for focus while the row is still being built; handleSelectedElement asks again
            // once the menu is shown.
            if (Objects.equals(selectedElement.get(), element)) {
                itemElement.requestFocus();
            }

            itemElement.getChildren().add(new Label(value));
            dropDownMenu.getChildren().add(itemElement);
        }
    }

    private ScrollPane buildMenuScrollPane(double currentWidth, VBox scrollContainer) {
        ScrollPane scrollPane = new ScrollPane(scrollContainer);
        scrollPane.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        scrollPane.setVbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
        scrollPane.setFitToWidth(true);
        scrollPane.setMinWidth(currentWidth);
        scrollPane.setPrefWidth(currentWidth);
        scrollPane.setMaxWidth(currentWidth);
        scrollPane.setPrefHeight(280);
        scrollPane.setMinHeight(280);
        scrollPane.setMaxHeight(280);
        // Whenever the ScrollPane gains or loses focus, focus is handed back to the selected row.
        scrollPane.focusedProperty().addListener((observable, oldValue, newValue) -> Platform.runLater(() -> handleSelectedElement(selectedElement.get())));
        return scrollPane;
    }

    private void handleSelectedElement(T value) {
        handleSelectedElement(value, null);
    }

    /**
     * Always updates the label for a non-null value; it then returns early if the menu was never
     * built or the value's index has no matching row, otherwise it focuses that row and, given a
     * ScrollPane, scrolls to it.
     */
    private void handleSelectedElement(T value, ScrollPane scrollPane) {
        if (value == null) {
            return;
        }

        selectedLabel.setText(value.toString());

        VBox dropDownMenu = getDropDownMenu();
        if (dropDownMenu == null) {
            return;
        }

        int index = elements.indexOf(value);
        List<Node> children = getChildrenOfDropDown(dropDownMenu);
        if (children.isEmpty() || index < 0 || index >= children.size()) {
            return;
        }

        Node node = children.get(index);
        node.requestFocus();

        if (scrollPane != null) {
            scrollToView(scrollPane, node);
        }
    }

    /**
     * Returns a copy of the row list, or an empty list when the menu is empty or not shaped as
     * ScrollPane holding a VBox.
     */
    private List<Node> getChildrenOfDropDown(VBox dropDownMenu) {
        List<Node> children = new ArrayList<>();
        if (dropDownMenu.getChildren().isEmpty()) {
            return children;
        }

        if (useScrollViewForMenu) {
            if (dropDownMenu.getChildren().isEmpty() || !(dropDownMenu.getChildren().getFirst() instanceof ScrollPane scrollPane)) {
                return children;
            }

            if (scrollPane.getContent() == null || !(scrollPane.getContent() instanceof VBox scrollContainer)) {
                return children;
            }

            children.addAll(scrollContainer.getChildren());
        } else {
            children.addAll(dropDownMenu.getChildren());
        }

        return children;
    }

    /** Scrolls so that the given item sits in the middle of the viewport where possible. */
    private void scrollToView(ScrollPane scrollPane, Node itemElement) {
        double viewportHeight = scrollPane.getViewportBounds().getHeight();
        double contentHeight = scrollPane.getContent().getBoundsInLocal().getHeight();

        double itemMinY = itemElement.getBoundsInParent().getMinY();
        double itemHeight = itemElement.getBoundsInLocal().getHeight();

        // Example: twelve rows make content 420, viewport 280; row 6 at y 210, height 35, gives
        // (210 + 17.5 − 140) / 140 = 0.625.
        double vValue = (itemMinY + 0.5 * itemHeight - 0.5 * viewportHeight) / (contentHeight - viewportHeight);
        vValue = Math.max(0, Math.min(vValue, 1.0));

        scrollPane.setVvalue(vValue);
    }

    private void initComponents() {
        HBox labelContainer = new HBox();
        labelContainer.setAlignment(Pos.CENTER_LEFT);

        // Placeholder text shown until a value is set; the container grows so the arrow stays at
        // the right edge.
        selectedLabel = new Label("Template Text");
        labelContainer.getChildren().add(selectedLabel);
        HBox.setHgrow(labelContainer, Priority.ALWAYS);

        Pane downArrow = new Pane();
        downArrow.getStyleClass().add(STYLE_CLASS_DROP_DOWN_IMAGE);

        getChildren().add(labelContainer);
        getChildren().add(downArrow);
        setFocusTraversable(true);
    }

    private void initElements() {
        elements = FXCollections.observableArrayList();
        selectedElement = new SimpleObjectProperty<>();
    }

    private void initSelectedElement() {
        selectedElement.addListener((observableValue, oldValue, newValue) -> {
            handleSelectedElement(newValue);
        });
    }

    private void initDropDownClickListener() {
        // Both Enter and click toggle from the overlay's current visibility, not from
        // isDropDownMenuOpened, so a menu hidden by other code opens again on the next press.
        addEventFilter(KeyEvent.KEY_PRESSED, event -> {
            if (event.getCode() == KeyCode.ENTER) {
                isDropDownMenuOpened = !overlayManager.isOverlayVisible(OverlayType.UI);
                handleDropDownVisibility();
            }
        });
        setOnMouseClicked(mouseEvent -> {
            requestFocus();
            // The click path takes focus at once but toggles only after the 16 ms pause and a
            // runLater.
            PauseTransition transition = getOrCreatePauseTransition();
            transition.setOnFinished(actionEvent -> Platform.runLater(() -> {
                isDropDownMenuOpened = !overlayManager.isOverlayVisible(OverlayType.UI);
                handleDropDownVisibility();
            }));
            transition.play();
        });
    }

    /**
     * Kept in a field so the same instance can be passed to both addUiViewVisibilityListener and
     * removeUiViewVisibilityListener.
     */
    private final ChangeListener<Boolean> changeListener = (observable, oldValue, newValue) -> handleUiVisibilityChanged(observable, oldValue, newValue);

    /** Clears the opened state once the UI overlay has been hidden, then stops listening. */
    private void handleUiVisibilityChanged(ObservableValue observableValue, Boolean oldValue, Boolean newValue) {
        // Becoming visible needs no action; only the hide is handled.
        if (newValue) {
            return;
        }

        pseudoClassStateChanged(PSEUDO_CLASS_DROP_DOWN_OPENED, false);
        // Removal is deferred with runLater so the listener is not removed during the change
        // notification that is calling it.
        Platform.runLater(() -> overlayManager.removeUiViewVisibilityListener(changeListener));
    }
}
