/*
 * Relays dialog descriptions from code that wants a dialog to whichever listeners are registered,
 * through one shared instance created on first use. Callers publish a DialogData with text keys,
 * buttons, placeholders and height, and a DialogElementData with a node to embed and the elements
 * inside it that take focus. Each publish call invokes the matching callback on every registered
 * listener before it returns. Nothing is stored, so a listener registered after a publish never
 * receives that data. The nested records are value carriers, and forRemoteViewOnly derives copies
 * that differ only in that flag.
 */
package com.bellarex.psplay.ui.view.dialog;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.input.KeyEvent;

public class DialogDataTrampoline {

    /**
     * Created on the first getInstance call and reused after that.
     */
    private static DialogDataTrampoline instance;

    /**
     * Because this is a HashSet, registering the same listener twice keeps only one entry, and the
     * order in which listeners are called is not defined.
     */
    private final Set<DialogDataListener> listeners = new HashSet<>();

    private DialogDataTrampoline() {
    }

    /**
     * Creates the instance when it is still null and otherwise returns the existing one, so every
     * caller shares it.
     */
    public static DialogDataTrampoline getInstance() {
        if (instance == null) {
            instance = new DialogDataTrampoline();
        }
        return instance;
    }

    public void registerDialogDataListener(DialogDataListener listener) {
        listeners.add(listener);
    }

    public void unregisterDialogDataListener(DialogDataListener listener) {
        listeners.remove(listener);
    }

    /**
     * Delivery is synchronous: this returns once every listener's onNewDialogElementData has run.
     * With no listeners registered, the data is simply dropped.
     */
    public void publishElementData(DialogElementData dialogElementData) {
        notifyListeners(dialogElementData);
    }

    public void publishData(DialogData dialogData) {
        notifyListeners(dialogData);
    }

    /**
     * The two private overloads share a name, and the compiler picks one by argument type. Element
     * data goes to onNewDialogElementData and dialog data goes to onNewDialogData.
     */
    private void notifyListeners(DialogElementData dialogElementData) {
        for (DialogDataListener listener : listeners) {
            listener.onNewDialogElementData(dialogElementData);
        }
    }

    private void notifyListeners(DialogData dialogData) {
        for (DialogDataListener listener : listeners) {
            listener.onNewDialogData(dialogData);
        }
    }

    public interface DialogDataListener {
        void onNewDialogElementData(DialogElementData dialogElementData);
        void onNewDialogData(DialogData dialogData);
    }

    /**
     * Describes content embedded in a dialog: the node, how its parent aligns it, the nodes that
     * join focus navigation, and a flag marking it for the remote view only.
     */
    public record DialogElementData(Node element, Pos parentAlignment, List<FocusableElement> focusableElements, boolean remoteViewOnly) {

        /**
         * Defaults remoteViewOnly to false. AboutView uses this form with an empty focus list.
         */
        public DialogElementData(Node element, Pos parentAlignment, List<FocusableElement> focusableElements) {
            this(element, parentAlignment, focusableElements, false);
        }

        /**
         * Returns this when the flag already matches; otherwise it returns a copy that shares the
         * same node and list. For example, a record holding false gives a new record for value
         * true and the same object for value false.
         */
        public DialogElementData forRemoteViewOnly(boolean value) {
            if (remoteViewOnly == value) return this;
            return new DialogElementData(element, parentAlignment, focusableElements, value);
        }
    }

    /**
     * The shorter constructors default to no Enter handler, focus true and focusPositiveButton
     * false, and the longer forms let callers override each of these.
     */
    public record FocusableElement(Node node, EventHandler<? super KeyEvent> enterKeyEventHandler,
                                   boolean focus, boolean focusPositiveButton) {

        public FocusableElement(Node node) {
            this(node, null, true, false);
        }

        public FocusableElement(Node node, boolean focus) {
            this(node, null, focus, false);
        }
        public FocusableElement(Node node, boolean focus, boolean focusPositiveButton) {
            this(node, null, focus, focusPositiveButton);
        }

        public FocusableElement(Node node, EventHandler<? super KeyEvent> enterKeyEventHandler) {
            this(node, enterKeyEventHandler, true, false);
        }

        public FocusableElement(Node node, EventHandler<? super KeyEvent> enterKeyEventHandler, boolean focus) {
            this(node, enterKeyEventHandler, focus, false);
        }
    }

    /**
     * This nine-component canonical form is the one every shorter constructor delegates to, each
     * passing remoteViewOnly false.
     */
    public record DialogData(String dialogTitleKey, String dialogTextKey, boolean isCancelable,
                             DialogData.DialogButtonData positiveButtonData, DialogData.DialogButtonData negativeButtonData,
                             String[] dialogTitlePlaceHolders, String[] dialogTextPlaceHolders,
                             DialogData.DialogHeight dialogHeight, boolean remoteViewOnly) {

        public DialogData(String dialogTitleKey, String dialogTextKey, boolean isCancelable,
                          DialogButtonData positiveButtonData, DialogButtonData negativeButtonData,
                          String[] dialogTitlePlaceHolders, String[] dialogTextPlaceHolders, DialogHeight dialogHeight) {
            this(dialogTitleKey, dialogTextKey, isCancelable, positiveButtonData, negativeButtonData, dialogTitlePlaceHolders, dialogTextPlaceHolders, dialogHeight, false);
        }

        public DialogData(String dialogTitleKey, String dialogTextKey, boolean isCancelable,
                          DialogButtonData positiveButtonData, DialogButtonData negativeButtonData) {
            this(dialogTitleKey, dialogTextKey, isCancelable, positiveButtonData, negativeButtonData, null, null, DialogHeight.STANDARD, false);
        }

        public DialogData(String dialogTitleKey, String dialogTextKey, boolean isCancelable,
                          DialogButtonData positiveButtonData, DialogButtonData negativeButtonData,
                          DialogHeight dialogHeight) {
            this(dialogTitleKey, dialogTextKey, isCancelable, positiveButtonData, negativeButtonData, null, null, dialogHeight, false);
        }

        /**
         * A lone String[] after the buttons fills the text placeholders. For example, (t, x,
         * false, ok, null, new String[]{"a"}) sets dialogTextPlaceHolders to that array and leaves
         * title placeholders null and height STANDARD.
         */
        public DialogData(String dialogTitleKey, String dialogTextKey, boolean isCancelable,
                          DialogButtonData positiveButtonData, DialogButtonData negativeButtonData,
                          String[] dialogTextPlaceHolders) {
            this(dialogTitleKey, dialogTextKey, isCancelable, positiveButtonData, negativeButtonData, null, dialogTextPlaceHolders, DialogHeight.STANDARD, false);
        }

        public DialogData(String dialogTitleKey, String dialogTextKey, boolean isCancelable,
                          DialogButtonData positiveButtonData, DialogButtonData negativeButtonData,
                          String[] dialogTextPlaceHolders, DialogHeight dialogHeight) {
            this(dialogTitleKey, dialogTextKey, isCancelable, positiveButtonData, negativeButtonData, null, dialogTextPlaceHolders, dialogHeight, false);
        }

        /**
         * Putting the String[] before isCancelable selects title placeholders instead; the
         * position of the array is what separates this overload from the text-placeholder one.
         */
        public DialogData(String dialogTitleKey, String dialogTextKey, String[] dialogTitlePlaceHolders,
                          boolean isCancelable, DialogButtonData positiveButtonData, DialogButtonData negativeButtonData) {
            this(dialogTitleKey, dialogTextKey, isCancelable, positiveButtonData, negativeButtonData, dialogTitlePlaceHolders, null, DialogHeight.STANDARD, false);
        }

        public DialogData(String dialogTitleKey, String dialogTextKey, String[] dialogTitlePlaceHolders,
                          boolean isCancelable, DialogButtonData positiveButtonData, DialogButtonData negativeButtonData,
                          DialogHeight dialogHeight) {
            this(dialogTitleKey, dialogTextKey, isCancelable, positiveButtonData, negativeButtonData, dialogTitlePlaceHolders, null, dialogHeight, false);
        }

        public DialogData(String dialogTitleKey, String dialogTextKey, boolean isCancelable,
                          DialogButtonData positiveButtonData, DialogButtonData negativeButtonData,
                          String[] dialogTitlePlaceHolders, String[] dialogTextPlaceHolders) {
            this(dialogTitleKey, dialogTextKey, isCancelable, positiveButtonData, negativeButtonData, dialogTitlePlaceHolders, dialogTextPlaceHolders, DialogHeight.STANDARD, false);
        }

        /**
         * Returns this when the flag is unchanged; otherwise it returns a full copy with only
         * remoteViewOnly replaced.
         */
        public DialogData forRemoteViewOnly(boolean value) {
            if (remoteViewOnly == value) return this;
            return new DialogData(dialogTitleKey, dialogTextKey, isCancelable, positiveButtonData, negativeButtonData, dialogTitlePlaceHolders, dialogTextPlaceHolders, dialogHeight, value);
        }

        /**
         * Equality compares the title and text keys, the cancelable flag and both button data,
         * plus the text placeholders by content. Title placeholders, height and remoteViewOnly are
         * not compared, so records that differ only in those count as equal.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            DialogData that = (DialogData) o;
            return isCancelable == that.isCancelable && Objects.equals(dialogTitleKey, that.dialogTitleKey) && Objects.equals(dialogTextKey, that.dialogTextKey) && Objects.equals(positiveButtonData, that.positiveButtonData) && Objects.equals(negativeButtonData, that.negativeButtonData) && Arrays.equals(dialogTextPlaceHolders, that.dialogTextPlaceHolders);
        }

        /**
         * Hashes exactly the fields that equals compares, with the text placeholder array hashed
         * by content, so equal records get equal hash codes.
         */
        @Override
        public int hashCode() {
            int result = Objects.hash(dialogTitleKey, dialogTextKey, isCancelable, positiveButtonData, negativeButtonData);
            result = 31 * result + Arrays.hashCode(dialogTextPlaceHolders);
            return result;
        }

        public enum DialogHeight {
            SMALL,
            STANDARD,
            LARGE
        }

        /**
         * Pairs a button label key with the action run when the button is pressed.
         */
        public record DialogButtonData(String buttonTextKey, Runnable eventHandler) {
            /**
             * Actions are compared through the Runnable's own equals, which lambdas do not
             * override. Equality therefore depends on both records holding the same action object,
             * not just the same key.
             */
            @Override
            public boolean equals(Object o) {
                if (this == o) return true;
                if (o == null || getClass() != o.getClass()) return false;
                DialogButtonData that = (DialogButtonData) o;
                return Objects.equals(buttonTextKey, that.buttonTextKey) && Objects.equals(eventHandler, that.eventHandler);
            }

            @Override
            public int hashCode() {
                return Objects.hash(buttonTextKey, eventHandler);
            }
        }
    }
}
