/*
 * Remembers, for each FocusParent key, the node that last gained focus under it, so focus can be
 * handed back to that node later. It also installs keyboard and mouse handlers that move focus or
 * run callbacks on arrow, Enter and click input. One shared instance is created lazily by
 * getInstance. Its map holds weak references, so the tracked nodes can still be garbage collected.
 * Entries are written by the listeners from addFocusListener and by replaceLastFocusedElement, and
 * requestFocusForLastFocusedElementOfParent reads them back. Each key-binding method sets the
 * node's single onKeyPressed handler, so calling a second one on the same node replaces the first.
 */
package com.bellarex.psplay.ui.focus;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javafx.beans.value.ChangeListener;
import javafx.event.EventHandler;
import javafx.event.EventTarget;
import javafx.scene.Node;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Region;

public class FocusManager {

    /**
     * Set on the first getInstance call and reused by every later call.
     */
    private static FocusManager focusManager;
    /**
     * Holds the last focused node per parent. A value may be a cleared reference, or null after
     * tryToRemoveFocusListener, and every reader checks both cases.
     */
    private final Map<FocusParent, WeakReference<Node>> focusParentElement;
    /**
     * Weakly held container whose first visible child gets focus on request. It stays null until
     * setConsoleContainerView is called.
     */
    private WeakReference<Region> consoleContainerView;

    private FocusManager() {
        focusParentElement = new HashMap<>();
    }

    public static FocusManager getInstance() {
        if (focusManager == null) {
            focusManager = new FocusManager();
        }
        return focusManager;
    }

    /**
     * Does nothing when no node was recorded for the parent, when the entry was nulled, or when
     * the node has been garbage collected.
     */
    public void requestFocusForLastFocusedElementOfParent(FocusParent focusParent) {
        final WeakReference<Node> nodeWeakReference = focusParentElement.getOrDefault(focusParent, null);
        if (nodeWeakReference == null) {
            return;
        }
        final Node node = nodeWeakReference.get();
        if (node == null) {
            return;
        }

        node.requestFocus();
    }

    public void addFocusListener(FocusParent focusParent, Node node) {
        addFocusListener(
                focusParent,
                node,
                null
        );
    }

    /**
     * Only focus gains are recorded, so a node that loses focus stays the remembered one. The
     * optional listener is told about every change, both gains and losses. The lambda is not kept
     * anywhere, so the remove methods below only clear map entries and never detach it.
     */
    public void addFocusListener(FocusParent focusParent, Node node, ChangeListener<? super Boolean> listener) {
        node.focusedProperty().addListener(((observable, oldValue, newValue) -> {
            if (newValue) {
                focusParentElement.put(focusParent, new WeakReference<>(node));
            }
            if (listener == null) {
                return;
            }
            listener.changed(observable, oldValue, newValue);

        }));
    }

    /**
     * Clears the entry only when the remembered node is this node, so tearing down one child does
     * not wipe another child's record. The entry is set to null rather than removed, and later
     * lookups treat that the same as absent.
     */
    public void tryToRemoveFocusListener(FocusParent focusParent, Node node) {
        final WeakReference<Node> weakReferenceNode = focusParentElement.getOrDefault(focusParent, null);
        if (weakReferenceNode == null) {
            return;
        }
        final Node currentNode = weakReferenceNode.get();
        if (currentNode == null) {
            return;
        }

        if (!currentNode.equals(node)) {
            return;
        }

        focusParentElement.put(focusParent, null);
    }

    /**
     * Moves the record to the new node only if the stored node is identical to oldNodeToReplace. A
     * collected reference matches only when oldNodeToReplace is null.
     */
    public void replaceLastFocusedElement(FocusParent focusParent, Node oldNodeToReplace, Node newNodeToReplaceOldNode) {
        final WeakReference<Node> weakReferenceNode = focusParentElement.getOrDefault(focusParent, null);
        if (weakReferenceNode == null || weakReferenceNode.get() != oldNodeToReplace) {
            return;
        }

        focusParentElement.put(focusParent, new WeakReference<>(newNodeToReplaceOldNode));
    }

    /**
     * Drops the entry without checking which node it holds. The node's focus listener stays
     * attached, so the node's next focus gain records it again.
     */
    public void removeFocusListener(FocusParent focusParent) {
        focusParentElement.remove(focusParent);
    }

    public void setConsoleContainerView(Region consoleContainerView) {
        this.consoleContainerView = new WeakReference<>(consoleContainerView);
    }

    /**
     * Walks the children in order and focuses the first one whose visible flag is set, then
     * returns true. For example, with children hidden, visible, visible, the second child gets
     * focus. It returns false when no container was set, when it was collected, or when all
     * children are hidden.
     */
    public boolean requestFocusOnFirstElementInConsoleContainer() {
        if (this.consoleContainerView == null) {
            return false;
        }
        final Region consoleContainerView = this.consoleContainerView.get();
        if (consoleContainerView == null) {
            return false;
        }

        for (Node consoleWidget : consoleContainerView.getChildrenUnmodifiable()) {
            if (!consoleWidget.isVisible()) {
                continue;
            }
            consoleWidget.requestFocus();
            return true;
        }
        return false;
    }

    /**
     * Wraps the fixed nodes in constant suppliers. A null node leaves that arrow key unconsumed.
     */
    public void setFocusElementsForKeyUpAndDown(Node node, Node nodeForKeyUp, Node nodeForKeyDown, KeyEventHandler keyEventHandler) {
        setFocusElementSuppliersForKeyUpAndDown(
                node,
                () -> nodeForKeyUp,
                () -> nodeForKeyDown,
                keyEventHandler
        );
    }

    /**
     * UP and DOWN focus whatever the supplier returns when the key is pressed, so the targets can
     * change after setup. Any other key reaches keyEventHandler only if it matches its keyCode;
     * for example, a handler set for ENTER ignores LEFT.
     */
    public void setFocusElementSuppliersForKeyUpAndDown(Node node, Supplier<Node> nodeForKeyUp, Supplier<Node> nodeForKeyDown, KeyEventHandler keyEventHandler) {
        node.setOnKeyPressed(event -> {
            if (event.getCode().equals(KeyCode.UP)) {
                requestFocusOnAnswerOf(nodeForKeyUp, event);
            } else if (event.getCode().equals(KeyCode.DOWN)) {
                requestFocusOnAnswerOf(nodeForKeyDown, event);
            } else {
                if (keyEventHandler == null || keyEventHandler.eventHandler() == null) {
                    return;
                }
                if (!event.getCode().equals(keyEventHandler.keyCode)) {
                    return;
                }
                keyEventHandler.eventHandler().handle(event);
            }
        });
    }

    /**
     * UP and DOWN run their callbacks and are consumed. Other keys pass through untouched.
     */
    public void setFocusEventForElementForKeyUpAndDown(Node node, Consumer<KeyEvent> eventForKeyUp, Consumer<KeyEvent> eventForKeyDown) {
        node.setOnKeyPressed(event -> {
            if (event.getCode().equals(KeyCode.UP)) {
                eventForKeyUp.accept(event);
                event.consume();
            } else if (event.getCode().equals(KeyCode.DOWN)) {
                eventForKeyDown.accept(event);
                event.consume();
            }
        });
    }

    /**
     * Builds a mouse handler that forwards the event only when its target is clickArea or a node
     * nested inside it.
     */
    public static EventHandler<MouseEvent> clicksOn(Node clickArea, EventHandler<MouseEvent> mouseEventHandler) {
        return event -> {
            if (!isWithin(event.getTarget(), clickArea)) {
                return;
            }
            mouseEventHandler.handle(event);
        };
    }

    /**
     * Climbs the parent chain from the target. A target that is not a Node, such as a Scene,
     * yields false. For example, a click on a label inside clickArea goes from the label up
     * through its parents until it reaches clickArea.
     */
    private static boolean isWithin(EventTarget eventTarget, Node clickArea) {
        Node targetNode = eventTarget instanceof Node tmp ? tmp : null;
        while (targetNode != null) {
            if (clickArea.equals(targetNode)) {
                return true;
            }
            targetNode = targetNode.getParent();
        }
        return false;
    }

    /**
     * Replaces both the click handler and the key-pressed handler. Enter events are not consumed.
     */
    public void setOnClickAndEnterListener(Node node, EventHandler<MouseEvent> eventForMouse, EventHandler<KeyEvent> eventForEnter) {
        node.setOnMouseClicked(eventForMouse);

        node.setOnKeyPressed(event -> {
            if (event.getCode().equals(KeyCode.ENTER)) {
                eventForEnter.handle(event);
            }
        });
    }

    /**
     * Puts the up/down and Enter bindings in one key handler, because a node holds only one
     * onKeyPressed handler. Arrow keys are consumed; Enter and all other keys are not.
     */
    public void setFocusEventElementForKeyUpAndDownAndOnClickAndEnterListener(Node node,
                                                                              Consumer<KeyEvent> eventForKeyUp,
                                                                              Consumer<KeyEvent> eventForKeyDown,
                                                                              EventHandler<MouseEvent> eventForMouse,
                                                                              EventHandler<KeyEvent> eventForEnter) {
        node.setOnMouseClicked(eventForMouse);

        node.setOnKeyPressed(event -> {
            if (event.getCode().equals(KeyCode.UP)) {
                eventForKeyUp.accept(event);
                event.consume();
            } else if (event.getCode().equals(KeyCode.DOWN)) {
                eventForKeyDown.accept(event);
                event.consume();
            } else if (event.getCode().equals(KeyCode.ENTER)) {
                eventForEnter.handle(event);
            }
        });
    }

    /**
     * Unlike the up/down variant, this consumes every key except Enter, including unhandled ones.
     * No other key pressed here reaches handlers further along the event chain.
     */
    public void setFocusEventElementForKeyUpDownLeftRightAndOnClickAndEnterListener(Node node,
                                                                              Consumer<KeyEvent> eventForKeyUp,
                                                                              Consumer<KeyEvent> eventForKeyDown,
                                                                              Consumer<KeyEvent> eventForKeyLeft,
                                                                              Consumer<KeyEvent> eventForKeyRight,
                                                                              EventHandler<MouseEvent> eventForMouse,
                                                                              EventHandler<KeyEvent> eventForEnter) {
        node.setOnMouseClicked(eventForMouse);

        node.setOnKeyPressed(event -> {
            if (event.getCode().equals(KeyCode.UP)) {
                eventForKeyUp.accept(event);
                event.consume();
            } else if (event.getCode().equals(KeyCode.LEFT)) {
                eventForKeyLeft.accept(event);
                event.consume();
            } else if (event.getCode().equals(KeyCode.DOWN)) {
                eventForKeyDown.accept(event);
                event.consume();
            } else if (event.getCode().equals(KeyCode.RIGHT)) {
                eventForKeyRight.accept(event);
                event.consume();
            } else if (event.getCode().equals(KeyCode.ENTER)) {
                eventForEnter.handle(event);
            } else {
                event.consume();
            }
        });
    }

    /**
     * Leaves the event unconsumed when there is no supplier or it returns null, so the key can
     * still reach other handlers.
     */
    private static void requestFocusOnAnswerOf(Supplier<Node> nodeSupplier, KeyEvent event) {
        final Node node = nodeSupplier == null ? null : nodeSupplier.get();
        if (node == null) {
            return;
        }
        node.requestFocus();
        event.consume();
    }

    /**
     * Pairs one extra key with its handler. UP and DOWN are checked first, so a handler bound to
     * either of them never runs.
     */
    public record KeyEventHandler(KeyCode keyCode, EventHandler<? super KeyEvent> eventHandler) {
    }
}
