/*
 * Builds a keyboard-mapping settings page in JavaFX, where each text field shows which keyboard
 * key drives one gamepad input and lets the user capture a new key for it. The constructor loads
 * the FXML with this object as both root and code-behind, which injects the @FXML fields and runs
 * initialize. initialize sets the labels, wires arrow-key navigation between the fields, sets up
 * the reset button and registers the focusable nodes with FocusManager. Pressing Enter on a field
 * starts a capture: it shows a loading overlay, adds a one-shot key filter to the root view and
 * starts a five-second timeline. The first key that arrives ends the capture and is stored through
 * the view model. The capture steps share state through currentMappingTextField, eventFilter and
 * currentMappingTimeline.
 */
package com.bellarex.psplay.ui.view.setting.keyboard;

import com.bellarex.psplay.localization.LocalizationManager;
import com.bellarex.psplay.preference.KeyboardPreferenceModel;
import com.bellarex.psplay.preference.enumeration.KeyboardGamepadKey;
import com.bellarex.psplay.ui.focus.FocusManager;
import com.bellarex.psplay.ui.focus.FocusParent;
import com.bellarex.psplay.ui.overlay.OverlayManager;
import com.bellarex.psplay.ui.overlay.OverlayType;
import com.bellarex.psplay.ui.stage.StageManager;
import com.bellarex.psplay.ui.view.dialog.DialogDataTrampoline;
import com.bellarex.psplay.ui.view.loading.LoadingDataTrampoline;
import com.bellarex.psplay.ui.view.toast.ToastDataTrampoline;
import com.bellarex.psplay.util.ScrollPaneUtil;
import com.bellarex.psplay.util.SystemKeyboardUtil;

import de.saxsys.mvvmfx.FluentViewLoader;
import de.saxsys.mvvmfx.FxmlView;

import java.net.URL;
import java.util.Locale;
import java.util.Objects;
import java.util.ResourceBundle;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

import org.jetbrains.annotations.Nullable;

public class KeyboardSettingsView extends VBox implements FxmlView<KeyboardSettingsViewModel>, Initializable {

	/**
	 * Created once per view, and it is the only path used here to read and write mapping values,
	 * including the full reset.
	 */
	private final KeyboardSettingsViewModel keyboardSettingsViewModel;
	/**
	 * Target of left-arrow navigation from the left-hand fields and the reset button. The LEFT
	 * handler checks it by equality to decide whether to skip scrolling.
	 */
	private final Node parentSettingEntryNode;

	/**
	 * Scrolled back to the top by updateValues and scrolled to a section by every ScrollPaneUtil
	 * call. When it gains focus, its listener hands focus back to the last focused setting.
	 */
	@FXML
	ScrollPane settingsScrollPane;

	/**
	 * Besides showing the title, it is passed to every scrollToSettingSection call together with
	 * the node being scrolled to.
	 */
	@FXML
	Label headerLabel;
	@FXML
	Label mappingInfoLabel;
	@FXML
	Label circleLabel;
	@FXML
	Label triangleLabel;
	@FXML
	Label dPadRightLabel;
	@FXML
	Label dPadDownLabel;
	@FXML
	Label leftJoystickRightLabel;
	@FXML
	Label leftJoystickDownLabel;
	@FXML
	Label rightJoystickRightLabel;
	@FXML
	Label rightJoystickDownLabel;
	@FXML
	Label r1Label;
	@FXML
	Label r2Label;
	@FXML
	Label r3Label;
	@FXML
	Label shareLabel;
	@FXML
	Label psLabel;
	@FXML
	Label crossLabel;
	@FXML
	Label squareLabel;
	@FXML
	Label dPadLeftLabel;
	@FXML
	Label dPadUpLabel;
	@FXML
	Label leftJoystickLeftLabel;
	@FXML
	Label leftJoystickUpLabel;
	@FXML
	Label rightJoystickLeftLabel;
	@FXML
	Label rightJoystickUpLabel;
	@FXML
	Label l1Label;
	@FXML
	Label l2Label;
	@FXML
	Label l3Label;
	@FXML
	Label optionsLabel;
	@FXML
	Label touchpadLabel;
	@FXML
	Label touchpadSwipeUpLabel;
	@FXML
	Label touchpadSwipeRightLabel;
	@FXML
	Label touchpadSwipeDownLabel;
	@FXML
	Label touchpadSwipeLeftLabel;
	@FXML
	Label touchpadTapRightLabel;
	@FXML
	Label touchpadTapCenterLabel;
	@FXML
	Label touchpadTapLeftLabel;
	@FXML
	Label microphoneLabel;
	@FXML
	Label exitStreamLabel;
	@FXML
	Label aspectRatioLabel;

	/**
	 * Each of these fields is bound to one KeyboardGamepadKey in initTextFields and resetSettings.
	 * Its text is the display form of that key's mapping, not text the user types.
	 */
	@FXML
	TextField textFieldCircle;
	@FXML
	TextField textFieldTriangle;
	@FXML
	TextField textFieldDPadRight;
	@FXML
	TextField textFieldDPadDown;
	@FXML
	TextField textFieldLeftJoystickRight;
	@FXML
	TextField textFieldLeftJoystickDown;
	@FXML
	TextField textFieldRightJoystickRight;
	@FXML
	TextField textFieldRightJoystickDown;
	@FXML
	TextField textFieldR1;
	@FXML
	TextField textFieldR2;
	@FXML
	TextField textFieldR3;
	@FXML
	TextField textFieldShare;
	@FXML
	TextField textFieldPs;
	@FXML
	TextField textFieldCross;
	@FXML
	TextField textFieldSquare;
	@FXML
	TextField textFieldDPadLeft;
	@FXML
	TextField textFieldDPadUp;
	@FXML
	TextField textFieldLeftJoystickLeft;
	@FXML
	TextField textFieldLeftJoystickUp;
	@FXML
	TextField textFieldRightJoystickLeft;
	@FXML
	TextField textFieldRightJoystickUp;
	@FXML
	TextField textFieldL1;
	@FXML
	TextField textFieldL2;
	@FXML
	TextField textFieldL3;
	@FXML
	TextField textFieldOptions;
	@FXML
	TextField textFieldTouchpad;
	@FXML
	TextField textFieldTouchpadSwipeUp;
	@FXML
	TextField textFieldTouchpadSwipeRight;
	@FXML
	TextField textFieldTouchpadSwipeDown;
	@FXML
	TextField textFieldTouchpadSwipeLeft;
	@FXML
	TextField textFieldTouchpadTapRight;
	@FXML
	TextField textFieldTouchpadTapCenter;
	@FXML
	TextField textFieldTouchpadTapLeft;
	@FXML
	TextField textFieldMicrophone;
	@FXML
	TextField textFieldExitStream;
	@FXML
	TextField textFieldAspectRatio;

	/**
	 * Opens the reset confirmation dialog on click or Enter. It is the down or right target of the
	 * last fields in the grid.
	 */
	@FXML
	Button resetButton;

	/**
	 * Field whose mapping is being captured. It is set when Enter is pressed and set back to null
	 * once the capture filter handles a key, whether that key is accepted or rejected.
	 */
	private TextField currentMappingTextField = null;
	/**
	 * Key filter added to the root view during a capture. The filter removes itself and sets this
	 * to null when a key arrives. The timeout handler uses a null value here to tell that the
	 * capture already finished.
	 */
	private EventHandler<KeyEvent> eventFilter = null;
	/**
	 * Five-second timeout of the current capture. The capture filter stops it and sets it to null
	 * when a key arrives first, and it sets itself to null when it fires.
	 */
	private Timeline currentMappingTimeline = null;

	public KeyboardSettingsView(Node parentSettingEntryNode) {
		this.parentSettingEntryNode = parentSettingEntryNode;
		this.keyboardSettingsViewModel = new KeyboardSettingsViewModel();

		FluentViewLoader.fxmlView(KeyboardSettingsView.class)
				.viewModel(keyboardSettingsViewModel)
				.codeBehind(this)
				.root(this)
				.resourceBundle(LocalizationManager.getResourceBundle())
				.load();
	}

	/**
	 * All of these steps need the injected fields. initFocusManager runs last, after the fields
	 * have their navigation filters, though no step here reads another step's result.
	 */
	@Override
	public void initialize(URL location, ResourceBundle resources) {
		initLocalization();
		initScrollPane();
		initTextFields();
		initResetButton();
		initFocusManager();
	}

	/**
	 * Only resets the scroll position to the top. The text fields keep the values set at
	 * initialization, after a reset, or after a capture.
	 */
	public void updateValues() {
		// reset scroll pane vertical scroll value
		settingsScrollPane.setVvalue(0.0);
	}

	/**
	 * Called when navigation enters this page from the right. It focuses the Circle field, which
	 * is the first entry in the grid, and scrolls the pane so that the field is shown relative to
	 * the header.
	 */
	public void initRightNavigation() {
		this.textFieldCircle.requestFocus();
		ScrollPaneUtil.scrollToSettingSection(this.settingsScrollPane, this.textFieldCircle, this.headerLabel);
	}

	/**
	 * The dialog data is published to the trampoline before the DIALOG overlay is shown. Both
	 * buttons restore focus to the last focused element under SETTING_VIEW, and only "yes" then
	 * resets the mappings.
	 */
	private void showResetConfirmationDialog() {
		DialogDataTrampoline.getInstance().publishData(
				new DialogDataTrampoline.DialogData(
						"resetSettings",
						"resetSettingsHint",
						false,
						new DialogDataTrampoline.DialogData.DialogButtonData(
								"no",
								() -> FocusManager.getInstance().requestFocusForLastFocusedElementOfParent(FocusParent.SETTING_VIEW)
						),
						new DialogDataTrampoline.DialogData.DialogButtonData(
								"yes",
								() -> {
									// Focus is restored before the reset, so the reset does not
									// depend on which node held focus while the dialog was open.
									FocusManager.getInstance().requestFocusForLastFocusedElementOfParent(FocusParent.SETTING_VIEW);
									this.resetSettings();
								}
						),
						DialogDataTrampoline.DialogData.DialogHeight.SMALL
				)
		);
		OverlayManager.getInstance().showOverlay(OverlayType.DIALOG);
	}

	/**
	 * The view model reset happens first, because each configureTextFieldTextMappingValue call
	 * below reads the value back from the view model. If a key has no mapping after the reset, its
	 * field keeps its old text.
	 */
	private void resetSettings() {
		this.keyboardSettingsViewModel.resetSettings();

		// reset text field values
		configureTextFieldTextMappingValue(textFieldCircle, KeyboardGamepadKey.CIRCLE);
		// These calls use the same display rule as the initial setup, so a field shows either the
		// uppercased key text or the key code's name.
		configureTextFieldTextMappingValue(textFieldCross, KeyboardGamepadKey.CROSS);
		configureTextFieldTextMappingValue(textFieldTriangle, KeyboardGamepadKey.TRIANGLE);
		configureTextFieldTextMappingValue(textFieldSquare, KeyboardGamepadKey.SQUARE);
		configureTextFieldTextMappingValue(textFieldDPadRight, KeyboardGamepadKey.D_PAD_RIGHT);
		configureTextFieldTextMappingValue(textFieldDPadLeft, KeyboardGamepadKey.D_PAD_LEFT);
		configureTextFieldTextMappingValue(textFieldDPadDown, KeyboardGamepadKey.D_PAD_DOWN);
		configureTextFieldTextMappingValue(textFieldDPadUp, KeyboardGamepadKey.D_PAD_UP);
		configureTextFieldTextMappingValue(textFieldLeftJoystickRight, KeyboardGamepadKey.LEFT_JOYSTICK_RIGHT);
		configureTextFieldTextMappingValue(textFieldLeftJoystickLeft, KeyboardGamepadKey.LEFT_JOYSTICK_LEFT);
		configureTextFieldTextMappingValue(textFieldLeftJoystickDown, KeyboardGamepadKey.LEFT_JOYSTICK_DOWN);
		configureTextFieldTextMappingValue(textFieldLeftJoystickUp, KeyboardGamepadKey.LEFT_JOYSTICK_UP);
		configureTextFieldTextMappingValue(textFieldRightJoystickRight, KeyboardGamepadKey.RIGHT_JOYSTICK_RIGHT);
		configureTextFieldTextMappingValue(textFieldRightJoystickLeft, KeyboardGamepadKey.RIGHT_JOYSTICK_LEFT);
		configureTextFieldTextMappingValue(textFieldRightJoystickDown, KeyboardGamepadKey.RIGHT_JOYSTICK_DOWN);
		configureTextFieldTextMappingValue(textFieldRightJoystickUp, KeyboardGamepadKey.RIGHT_JOYSTICK_UP);
		configureTextFieldTextMappingValue(textFieldR1, KeyboardGamepadKey.R1);
		configureTextFieldTextMappingValue(textFieldL1, KeyboardGamepadKey.L1);
		configureTextFieldTextMappingValue(textFieldR2, KeyboardGamepadKey.R2);
		configureTextFieldTextMappingValue(textFieldL2, KeyboardGamepadKey.L2);
		configureTextFieldTextMappingValue(textFieldR3, KeyboardGamepadKey.R3);
		configureTextFieldTextMappingValue(textFieldL3, KeyboardGamepadKey.L3);
		configureTextFieldTextMappingValue(textFieldShare, KeyboardGamepadKey.SHARE);
		configureTextFieldTextMappingValue(textFieldOptions, KeyboardGamepadKey.OPTIONS);
		configureTextFieldTextMappingValue(textFieldPs, KeyboardGamepadKey.PS);
		configureTextFieldTextMappingValue(textFieldTouchpad, KeyboardGamepadKey.TOUCHPAD);
		configureTextFieldTextMappingValue(textFieldTouchpadSwipeUp, KeyboardGamepadKey.TOUCHPAD_SWIPE_UP);
		configureTextFieldTextMappingValue(textFieldTouchpadSwipeRight, KeyboardGamepadKey.TOUCHPAD_SWIPE_RIGHT);
		configureTextFieldTextMappingValue(textFieldTouchpadSwipeDown, KeyboardGamepadKey.TOUCHPAD_SWIPE_DOWN);
		configureTextFieldTextMappingValue(textFieldTouchpadSwipeLeft, KeyboardGamepadKey.TOUCHPAD_SWIPE_LEFT);
		configureTextFieldTextMappingValue(textFieldTouchpadTapRight, KeyboardGamepadKey.TOUCHPAD_TAP_RIGHT);
		configureTextFieldTextMappingValue(textFieldTouchpadTapCenter, KeyboardGamepadKey.TOUCHPAD_TAP_CENTER);
		configureTextFieldTextMappingValue(textFieldTouchpadTapLeft, KeyboardGamepadKey.TOUCHPAD_TAP_LEFT);
		configureTextFieldTextMappingValue(textFieldMicrophone, KeyboardGamepadKey.MICROPHONE);
		configureTextFieldTextMappingValue(textFieldExitStream, KeyboardGamepadKey.EXIT_STREAM);
		configureTextFieldTextMappingValue(textFieldAspectRatio, KeyboardGamepadKey.ASPECT_RATIO);

		// clear the text fields of the additional mappings
		removeTextFieldTextMappingValue(textFieldTouchpadSwipeUp);
		// These ten fields are set from the view model just above and then emptied, so after a
		// reset they show no text, whatever mapping the view model holds for them.
		removeTextFieldTextMappingValue(textFieldTouchpadSwipeRight);
		removeTextFieldTextMappingValue(textFieldTouchpadSwipeDown);
		removeTextFieldTextMappingValue(textFieldTouchpadSwipeLeft);
		removeTextFieldTextMappingValue(textFieldTouchpadTapRight);
		removeTextFieldTextMappingValue(textFieldTouchpadTapCenter);
		removeTextFieldTextMappingValue(textFieldTouchpadTapLeft);
		removeTextFieldTextMappingValue(textFieldMicrophone);
		removeTextFieldTextMappingValue(textFieldExitStream);
		removeTextFieldTextMappingValue(textFieldAspectRatio);
	}

	/**
	 * Sets one field's initial text and adds a KEY_PRESSED filter for arrow navigation and for
	 * Enter to start a capture. A null neighbour leaves that arrow key unconsumed, so the key
	 * reaches the field's normal handling. Each call adds another filter to the field, so each
	 * field must be configured only once.
	 */
	private void configureTextField(TextField textField, @Nullable Node upFocus, @Nullable Node downFocus, @Nullable Node leftFocus, @Nullable Node nextFocus, KeyboardGamepadKey keyboardGamepadKey) {
		SystemKeyboardUtil.suppressSystemKeyboard(textField);

		// show current mapping value
		configureTextFieldTextMappingValue(textField, keyboardGamepadKey);

		// An event filter runs before the TextField's own key handling, so a consumed arrow key
		// moves focus without moving the caret.
		textField.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
			if (event.getCode() == KeyCode.UP) {
				if (upFocus != null) {
					upFocus.requestFocus();
					ScrollPaneUtil.scrollToSettingSection(this.settingsScrollPane, upFocus, this.headerLabel);
					event.consume();
				} else {
					// Returning here skips the LEFT, RIGHT and ENTER checks below and leaves the
					// event unconsumed. Those checks could not match an UP key anyway.
					return;
				}
			} else if (event.getCode().equals(KeyCode.DOWN)) {
				if (downFocus != null) {
					downFocus.requestFocus();
					ScrollPaneUtil.scrollToSettingSection(this.settingsScrollPane, downFocus, this.headerLabel);
					event.consume();
				} else {
					return;
				}
			}

			if (event.getCode() == KeyCode.LEFT) {
				if (leftFocus != null) {
					leftFocus.requestFocus();
					// Example: LEFT on Circle has parentSettingEntryNode as its target, so focus
					// moves there without scrolling. LEFT on Cross moves to Circle and scrolls to
					// it.
					if (!Objects.equals(this.parentSettingEntryNode, leftFocus)) {
						ScrollPaneUtil.scrollToSettingSection(this.settingsScrollPane, leftFocus, this.headerLabel);
					}

					event.consume();
				} else {
					return;
				}
			}

			// With a null nextFocus, RIGHT is left unconsumed. Every call in initTextFields passes
			// a non-null nextFocus.
			if (event.getCode() == KeyCode.RIGHT) {
				if (nextFocus != null) {
					nextFocus.requestFocus();
					ScrollPaneUtil.scrollToSettingSection(this.settingsScrollPane, nextFocus, this.headerLabel);
					event.consume();
				}
			} else if (event.getCode().equals(KeyCode.ENTER)) {
				// configure listening for custom key presses to map them
				this.currentMappingTextField = textField;
				// Example: Enter on the Circle field starts a capture for CIRCLE with Cross as the
				// next field, so a successful capture moves focus to Cross. The Enter event itself
				// is not consumed.
				this.configureListeningForMapping(keyboardGamepadKey, nextFocus);
			}
		});
	}

	/**
	 * Display rule: when the stored key text is not empty, it is shown uppercased with the ROOT
	 * locale, so the text "w" shows as "W". When the text is empty, the KeyCode name is shown, so
	 * F5 shows as "F5". A null mapping leaves the field's current text unchanged.
	 */
	private void configureTextFieldTextMappingValue(TextField textField, KeyboardGamepadKey keyboardGamepadKey) {
		KeyboardPreferenceModel.MappingValue mappingValue = keyboardSettingsViewModel.getMappingValueForKeyboardGamepadKey(keyboardGamepadKey);

		if (mappingValue != null) {
			String textFieldValue = mappingValue.getKeyEventText().isEmpty() ? mappingValue.getKeyCode().getName() : mappingValue.getKeyEventText().toUpperCase(Locale.ROOT);
			textField.setText(textFieldValue);
		}
	}

	/**
	 * Empties the field's text only. The view model's mapping is not changed.
	 */
	private void removeTextFieldTextMappingValue(TextField textField) {
		textField.clear();
	}

	/**
	 * Precondition: currentMappingTextField must be set, or nothing happens. The capture sends the
	 * next key pressed anywhere under the root view to this mapping, or it ends after five seconds
	 * with no mapping change.
	 */
	private void configureListeningForMapping(KeyboardGamepadKey keyboardGamepadKey, @Nullable Node nextFocusElement) {
		if (this.currentMappingTextField == null) {
			return;
		}

		OverlayManager overlayManager = OverlayManager.getInstance();
		// The loading message is published before the LOADING overlay is shown, and any visible
		// toast is hidden first so that the two overlays do not stack.
		LoadingDataTrampoline.getInstance().publishData("waitingForKeyboardInput");
		overlayManager.hideOverlay(OverlayType.TOAST);
		overlayManager.showOverlay(OverlayType.LOADING);

		StageManager stageManager = StageManager.getInstance();
		// The filter is one-shot. Every key that reaches it ends the capture: it stops the
		// timeout, hides the loading overlay and removes itself before it accepts or rejects the
		// key.
		this.eventFilter = event -> {
			if (this.currentMappingTimeline != null) {
				// stop mapping-timeline-timer if it's running
				this.currentMappingTimeline.stop();
				this.currentMappingTimeline = null;
			}

			// Handle key press event
			KeyCode code = event.getCode();
			// A null event text counts as empty, and surrounding whitespace is trimmed. The space
			// key therefore counts as having no text and is shown by its KeyCode name "Space".
			boolean isKeyCodeUndefined = code == KeyCode.UNDEFINED;
			String keyEventText = event.getText() == null ? "" : event.getText().trim();

			// hide loading View
			overlayManager.hideOverlay(OverlayType.LOADING);

			// remove eventFilter instantly
			stageManager.removeKeyPressedEventFilterToRootView(this.eventFilter);
			this.eventFilter = null;

			// reject undefined keys without text as well as F11, F12 and escape
			if ((isKeyCodeUndefined && keyEventText.isEmpty()) || code == KeyCode.F11 || code == KeyCode.F12 || code == KeyCode.ESCAPE) {
				// ignore key-pressed-event and show a toast that the key is not supported
				this.currentMappingTextField = null;
				// The toast is published and shown in a later pulse through runLater, after this
				// filter has hidden the loading overlay and removed itself.
				Platform.runLater(() -> {
					ToastDataTrampoline.getInstance().publishData(new ToastDataTrampoline.ToastData("keyboardKeyNotSupported"));
					overlayManager.showOverlay(OverlayType.TOAST);
				});
				// Consuming the rejected key keeps it, Escape included, from also reaching the
				// handlers under the root view.
				event.consume();
				return;
			}

			// Show the pressed key in the corresponding textfield and map the pressed key to the corresponding keyboard-gamepad-mapping
			this.currentMappingTextField.setText(keyEventText.isEmpty() ? code.getName() : keyEventText.toUpperCase(Locale.ROOT));
			this.currentMappingTextField = null;
			KeyboardPreferenceModel.MappingValue mappingValue = new KeyboardPreferenceModel.MappingValue(code, keyEventText);
			// The view model receives the new mapping only on this accepted path. The rejected and
			// timed-out paths leave the stored mapping unchanged.
			this.keyboardSettingsViewModel.updateMappingValue(keyboardGamepadKey, mappingValue);
			// Focus then moves along the same "next" chain that the RIGHT key uses, so the user
			// can map fields one after another with Enter and a key.
			if (nextFocusElement != null) {
				nextFocusElement.requestFocus();
				ScrollPaneUtil.scrollToSettingSection(this.settingsScrollPane, nextFocusElement, this.headerLabel);
			}
			// Consuming the captured key keeps it from also triggering navigation or Enter
			// handling in the field that gains focus.
			event.consume();
		};

		// Add the event filter to the root view
		stageManager.addKeyPressedEventFilterToRootView(this.eventFilter);

		// hide loading view if action times out (user does not react within 5 seconds)
		this.currentMappingTimeline = new Timeline(new KeyFrame(Duration.millis(5000), event -> {
			// Hide the loading view if it's still visible
			overlayManager.hideOverlay(OverlayType.TOAST);
			overlayManager.hideOverlay(OverlayType.LOADING);
			// reset mapping-timeline-timer
			this.currentMappingTimeline = null;

			// remove eventFilter if timeline is reached
			if (this.eventFilter == null) {
				// A null filter means the capture filter already handled a key and removed itself,
				// so there is nothing left to remove.
				return;
			}
			stageManager.removeKeyPressedEventFilterToRootView(this.eventFilter);
		}));
		this.currentMappingTimeline.play();
	}

	/**
	 * Each label gets the string for its fixed key from LocalizationManager. The text fields get
	 * no text here, since their values come from the mappings.
	 */
	private void initLocalization() {
		this.headerLabel.setText(LocalizationManager.getString("keyboardSettingsTitle"));
		this.mappingInfoLabel.setText(LocalizationManager.getString("mappingAreaWrapperTitle"));
		this.circleLabel.setText(LocalizationManager.getString("circleText"));
		this.crossLabel.setText(LocalizationManager.getString("crossText"));
		this.triangleLabel.setText(LocalizationManager.getString("triangleText"));
		this.squareLabel.setText(LocalizationManager.getString("squareText"));
		this.dPadRightLabel.setText(LocalizationManager.getString("dPadRightText"));
		this.dPadLeftLabel.setText(LocalizationManager.getString("dPadLeftText"));
		this.dPadDownLabel.setText(LocalizationManager.getString("dPadDownText"));
		this.dPadUpLabel.setText(LocalizationManager.getString("dPadUpText"));
		this.leftJoystickRightLabel.setText(LocalizationManager.getString("leftJoystickRightText"));
		this.leftJoystickLeftLabel.setText(LocalizationManager.getString("leftJoystickLeftText"));
		this.leftJoystickDownLabel.setText(LocalizationManager.getString("leftJoystickDownText"));
		this.leftJoystickUpLabel.setText(LocalizationManager.getString("leftJoystickUpText"));
		this.rightJoystickRightLabel.setText(LocalizationManager.getString("rightJoystickRightText"));
		this.rightJoystickLeftLabel.setText(LocalizationManager.getString("rightJoystickLeftText"));
		this.rightJoystickDownLabel.setText(LocalizationManager.getString("rightJoystickDownText"));
		this.rightJoystickUpLabel.setText(LocalizationManager.getString("rightJoystickUpText"));
		this.r1Label.setText(LocalizationManager.getString("r1Text"));
		this.l1Label.setText(LocalizationManager.getString("l1Text"));
		this.r2Label.setText(LocalizationManager.getString("r2Text"));
		this.l2Label.setText(LocalizationManager.getString("l2Text"));
		this.r3Label.setText(LocalizationManager.getString("r3Text"));
		this.l3Label.setText(LocalizationManager.getString("l3Text"));
		this.shareLabel.setText(LocalizationManager.getString("shareText"));
		this.optionsLabel.setText(LocalizationManager.getString("optionsText"));
		this.psLabel.setText(LocalizationManager.getString("psText"));
		this.touchpadLabel.setText(LocalizationManager.getString("touchpadText"));
		this.touchpadSwipeUpLabel.setText(LocalizationManager.getString("touchpadSwipeUpText"));
		this.touchpadSwipeRightLabel.setText(LocalizationManager.getString("touchpadSwipeRightText"));
		this.touchpadSwipeDownLabel.setText(LocalizationManager.getString("touchpadSwipeDownText"));
		this.touchpadSwipeLeftLabel.setText(LocalizationManager.getString("touchpadSwipeLeftText"));
		this.touchpadTapRightLabel.setText(LocalizationManager.getString("touchpadTapRightText"));
		this.touchpadTapCenterLabel.setText(LocalizationManager.getString("touchpadTapCenterText"));
		this.touchpadTapLeftLabel.setText(LocalizationManager.getString("touchpadTapLeftText"));
		this.microphoneLabel.setText(LocalizationManager.getString("microphoneMappingText"));
		this.exitStreamLabel.setText(LocalizationManager.getString("exitStreamMappingText"));
		this.aspectRatioLabel.setText(LocalizationManager.getString("aspectRatioMappingText"));
		this.resetButton.setText(LocalizationManager.getString("resetTitle"));
	}

	/**
	 * Focus on the scroll pane itself is passed back to the last focused setting, so a focus
	 * change to the pane lands on a field or the button instead.
	 */
	private void initScrollPane() {
		// restore focus to the last focused setting when the ScrollPane gains focus
		this.settingsScrollPane.focusedProperty().addListener((observable, oldValue, newValue) -> {
			if (newValue) {
				// The focus request is deferred with runLater, so it runs after the current focus
				// change has finished and not from inside the focused-property listener.
				javafx.application.Platform.runLater(() -> {
					FocusManager focusManager = FocusManager.getInstance();
					focusManager.requestFocusForLastFocusedElementOfParent(FocusParent.SETTING_VIEW);
				});
			}
		});
	}

	/**
	 * Lays out the navigation grid as pairs in two columns, for example Circle with Cross,
	 * Triangle with Square and R1 with L1. Left-column fields go LEFT to parentSettingEntryNode.
	 * Right-column fields go LEFT to their partner. RIGHT goes to the partner or to the next row's
	 * left field, for example Cross to Triangle. UP and DOWN move within a column, and the top row
	 * has null UP.
	 */
	private void initTextFields() {
		// configure all text fields and their navigation behaviour
		configureTextField(this.textFieldCircle, null, this.textFieldTriangle, this.parentSettingEntryNode, this.textFieldCross, KeyboardGamepadKey.CIRCLE);
		configureTextField(this.textFieldCross, null, this.textFieldSquare, this.textFieldCircle, this.textFieldTriangle, KeyboardGamepadKey.CROSS);
		configureTextField(this.textFieldTriangle, this.textFieldCircle, this.textFieldDPadRight, this.parentSettingEntryNode, this.textFieldSquare, KeyboardGamepadKey.TRIANGLE);
		configureTextField(this.textFieldSquare, this.textFieldCross, this.textFieldDPadLeft, this.textFieldTriangle, this.textFieldDPadRight, KeyboardGamepadKey.SQUARE);
		configureTextField(this.textFieldDPadRight, this.textFieldTriangle, this.textFieldDPadDown, this.parentSettingEntryNode, this.textFieldDPadLeft, KeyboardGamepadKey.D_PAD_RIGHT);
		configureTextField(this.textFieldDPadLeft, this.textFieldSquare, this.textFieldDPadUp, this.textFieldDPadRight, this.textFieldDPadDown, KeyboardGamepadKey.D_PAD_LEFT);
		configureTextField(this.textFieldDPadDown, this.textFieldDPadRight, this.textFieldLeftJoystickRight, this.parentSettingEntryNode, this.textFieldDPadUp, KeyboardGamepadKey.D_PAD_DOWN);
		configureTextField(this.textFieldDPadUp, this.textFieldDPadLeft, this.textFieldLeftJoystickLeft, this.textFieldDPadDown, this.textFieldLeftJoystickRight, KeyboardGamepadKey.D_PAD_UP);
		configureTextField(this.textFieldLeftJoystickRight, this.textFieldDPadDown, this.textFieldLeftJoystickDown, this.parentSettingEntryNode, this.textFieldLeftJoystickLeft, KeyboardGamepadKey.LEFT_JOYSTICK_RIGHT);
		configureTextField(this.textFieldLeftJoystickLeft, this.textFieldDPadUp, this.textFieldLeftJoystickUp, this.textFieldLeftJoystickRight, this.textFieldLeftJoystickDown, KeyboardGamepadKey.LEFT_JOYSTICK_LEFT);
		configureTextField(this.textFieldLeftJoystickDown, this.textFieldLeftJoystickRight, this.textFieldRightJoystickRight, this.parentSettingEntryNode, this.textFieldLeftJoystickUp, KeyboardGamepadKey.LEFT_JOYSTICK_DOWN);
		configureTextField(this.textFieldLeftJoystickUp, this.textFieldLeftJoystickLeft, this.textFieldRightJoystickLeft, this.textFieldLeftJoystickDown, this.textFieldRightJoystickRight, KeyboardGamepadKey.LEFT_JOYSTICK_UP);
		configureTextField(this.textFieldRightJoystickRight, this.textFieldLeftJoystickDown, this.textFieldRightJoystickDown, this.parentSettingEntryNode, this.textFieldRightJoystickLeft, KeyboardGamepadKey.RIGHT_JOYSTICK_RIGHT);
		configureTextField(this.textFieldRightJoystickLeft, this.textFieldLeftJoystickUp, this.textFieldRightJoystickUp, this.textFieldRightJoystickRight, this.textFieldRightJoystickDown, KeyboardGamepadKey.RIGHT_JOYSTICK_LEFT);
		configureTextField(this.textFieldRightJoystickDown, this.textFieldRightJoystickRight, this.textFieldR1, this.parentSettingEntryNode, this.textFieldRightJoystickUp, KeyboardGamepadKey.RIGHT_JOYSTICK_DOWN);
		configureTextField(this.textFieldRightJoystickUp, this.textFieldRightJoystickLeft, this.textFieldL1, this.textFieldRightJoystickDown, this.textFieldR1, KeyboardGamepadKey.RIGHT_JOYSTICK_UP);
		configureTextField(this.textFieldR1, this.textFieldRightJoystickDown, this.textFieldR2, this.parentSettingEntryNode, this.textFieldL1, KeyboardGamepadKey.R1);
		configureTextField(this.textFieldL1, this.textFieldRightJoystickUp, this.textFieldL2, this.textFieldR1, this.textFieldR2, KeyboardGamepadKey.L1);
		configureTextField(this.textFieldR2, this.textFieldR1, this.textFieldR3, this.parentSettingEntryNode, this.textFieldL2, KeyboardGamepadKey.R2);
		configureTextField(this.textFieldL2, this.textFieldL1, this.textFieldL3, this.textFieldR2, this.textFieldR3, KeyboardGamepadKey.L2);
		configureTextField(this.textFieldR3, this.textFieldR2, this.textFieldShare, this.parentSettingEntryNode, this.textFieldL3, KeyboardGamepadKey.R3);
		configureTextField(this.textFieldL3, this.textFieldL2, this.textFieldOptions, this.textFieldR3, this.textFieldShare, KeyboardGamepadKey.L3);

		configureTextField(this.textFieldShare, this.textFieldR3, this.textFieldPs, this.parentSettingEntryNode, this.textFieldOptions, KeyboardGamepadKey.SHARE);
		configureTextField(this.textFieldOptions, this.textFieldL3, this.textFieldTouchpad, this.textFieldShare, this.textFieldPs, KeyboardGamepadKey.OPTIONS);
		configureTextField(this.textFieldPs, this.textFieldShare, this.textFieldTouchpadSwipeUp, this.parentSettingEntryNode, this.textFieldTouchpad, KeyboardGamepadKey.PS);
		configureTextField(this.textFieldTouchpad, this.textFieldOptions, this.textFieldTouchpadSwipeLeft, this.textFieldPs, this.textFieldTouchpadSwipeUp, KeyboardGamepadKey.TOUCHPAD);
		configureTextField(this.textFieldTouchpadSwipeUp, this.textFieldPs, this.textFieldTouchpadSwipeDown, this.parentSettingEntryNode, this.textFieldTouchpadSwipeLeft, KeyboardGamepadKey.TOUCHPAD_SWIPE_UP);
		configureTextField(this.textFieldTouchpadSwipeLeft, this.textFieldTouchpad, this.textFieldTouchpadSwipeRight, this.textFieldTouchpadSwipeUp, this.textFieldTouchpadSwipeDown, KeyboardGamepadKey.TOUCHPAD_SWIPE_LEFT);
		configureTextField(this.textFieldTouchpadSwipeDown, this.textFieldTouchpadSwipeUp, this.textFieldTouchpadTapRight, this.parentSettingEntryNode, this.textFieldTouchpadSwipeRight, KeyboardGamepadKey.TOUCHPAD_SWIPE_DOWN);
		configureTextField(this.textFieldTouchpadSwipeRight, this.textFieldTouchpadSwipeLeft, this.textFieldTouchpadTapCenter, this.textFieldTouchpadSwipeDown, this.textFieldTouchpadTapRight, KeyboardGamepadKey.TOUCHPAD_SWIPE_RIGHT);
		configureTextField(this.textFieldTouchpadTapRight, this.textFieldTouchpadSwipeDown, this.textFieldTouchpadTapLeft, this.parentSettingEntryNode, this.textFieldTouchpadTapCenter, KeyboardGamepadKey.TOUCHPAD_TAP_RIGHT);
		configureTextField(this.textFieldTouchpadTapCenter, this.textFieldTouchpadSwipeRight, this.textFieldExitStream, this.textFieldTouchpadTapRight, this.textFieldTouchpadTapLeft, KeyboardGamepadKey.TOUCHPAD_TAP_CENTER);
		// The touchpad-tap-left field has no right-column partner, so both DOWN and RIGHT lead to
		// the microphone field.
		configureTextField(this.textFieldTouchpadTapLeft, this.textFieldTouchpadTapRight, this.textFieldMicrophone, this.parentSettingEntryNode, this.textFieldMicrophone, KeyboardGamepadKey.TOUCHPAD_TAP_LEFT);
		configureTextField(this.textFieldMicrophone, this.textFieldTouchpadTapLeft, this.textFieldAspectRatio, this.parentSettingEntryNode, this.textFieldExitStream, KeyboardGamepadKey.MICROPHONE);
		configureTextField(this.textFieldExitStream, this.textFieldTouchpadTapCenter, this.resetButton, this.textFieldMicrophone, this.textFieldAspectRatio, KeyboardGamepadKey.EXIT_STREAM);
		// The aspect-ratio field is the last entry, so both DOWN and RIGHT lead to the reset
		// button. From the button, only LEFT is handled, in initResetButton.
		configureTextField(this.textFieldAspectRatio, this.textFieldMicrophone, this.resetButton, this.parentSettingEntryNode, this.resetButton, KeyboardGamepadKey.ASPECT_RATIO);
	}

	/**
	 * Click and Enter both open the confirmation dialog rather than resetting at once. LEFT
	 * returns to parentSettingEntryNode without scrolling. Other keys on the button are left
	 * unconsumed.
	 */
	private void initResetButton() {
		FocusManager focusManager = FocusManager.getInstance();
		focusManager.setOnClickAndEnterListener(this.resetButton, event -> this.showResetConfirmationDialog(), event -> this.showResetConfirmationDialog());

		this.resetButton.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
			if (event.getCode() == KeyCode.LEFT) {
				this.parentSettingEntryNode.requestFocus();
				event.consume();
			}
		});
	}

	/**
	 * Every text field and the reset button are registered with FocusManager under SETTING_VIEW.
	 * This is the parent that the dialog buttons and the scroll-pane listener use when they
	 * restore the last focused element.
	 */
	private void initFocusManager() {
		FocusManager focusManager = FocusManager.getInstance();

		focusManager.addFocusListener(FocusParent.SETTING_VIEW, this.textFieldCircle);
		focusManager.addFocusListener(FocusParent.SETTING_VIEW, this.textFieldTriangle);
		focusManager.addFocusListener(FocusParent.SETTING_VIEW, this.textFieldDPadRight);
		focusManager.addFocusListener(FocusParent.SETTING_VIEW, this.textFieldDPadDown);
		focusManager.addFocusListener(FocusParent.SETTING_VIEW, this.textFieldLeftJoystickRight);
		focusManager.addFocusListener(FocusParent.SETTING_VIEW, this.textFieldLeftJoystickDown);
		focusManager.addFocusListener(FocusParent.SETTING_VIEW, this.textFieldRightJoystickRight);
		focusManager.addFocusListener(FocusParent.SETTING_VIEW, this.textFieldRightJoystickDown);
		focusManager.addFocusListener(FocusParent.SETTING_VIEW, this.textFieldR1);
		focusManager.addFocusListener(FocusParent.SETTING_VIEW, this.textFieldR2);
		focusManager.addFocusListener(FocusParent.SETTING_VIEW, this.textFieldR3);
		focusManager.addFocusListener(FocusParent.SETTING_VIEW, this.textFieldShare);
		focusManager.addFocusListener(FocusParent.SETTING_VIEW, this.textFieldPs);
		focusManager.addFocusListener(FocusParent.SETTING_VIEW, this.textFieldCross);
		focusManager.addFocusListener(FocusParent.SETTING_VIEW, this.textFieldSquare);
		focusManager.addFocusListener(FocusParent.SETTING_VIEW, this.textFieldDPadLeft);
		focusManager.addFocusListener(FocusParent.SETTING_VIEW, this.textFieldDPadUp);
		focusManager.addFocusListener(FocusParent.SETTING_VIEW, this.textFieldLeftJoystickLeft);
		focusManager.addFocusListener(FocusParent.SETTING_VIEW, this.textFieldLeftJoystickUp);
		focusManager.addFocusListener(FocusParent.SETTING_VIEW, this.textFieldRightJoystickLeft);
		focusManager.addFocusListener(FocusParent.SETTING_VIEW, this.textFieldRightJoystickUp);
		focusManager.addFocusListener(FocusParent.SETTING_VIEW, this.textFieldL1);
		focusManager.addFocusListener(FocusParent.SETTING_VIEW, this.textFieldL2);
		focusManager.addFocusListener(FocusParent.SETTING_VIEW, this.textFieldL3);
		focusManager.addFocusListener(FocusParent.SETTING_VIEW, this.textFieldOptions);
		focusManager.addFocusListener(FocusParent.SETTING_VIEW, this.textFieldTouchpad);
		focusManager.addFocusListener(FocusParent.SETTING_VIEW, this.textFieldTouchpadSwipeUp);
		focusManager.addFocusListener(FocusParent.SETTING_VIEW, this.textFieldTouchpadSwipeRight);
		focusManager.addFocusListener(FocusParent.SETTING_VIEW, this.textFieldTouchpadSwipeDown);
		focusManager.addFocusListener(FocusParent.SETTING_VIEW, this.textFieldTouchpadSwipeLeft);
		focusManager.addFocusListener(FocusParent.SETTING_VIEW, this.textFieldTouchpadTapRight);
		focusManager.addFocusListener(FocusParent.SETTING_VIEW, this.textFieldTouchpadTapCenter);
		focusManager.addFocusListener(FocusParent.SETTING_VIEW, this.textFieldTouchpadTapLeft);
		focusManager.addFocusListener(FocusParent.SETTING_VIEW, this.textFieldMicrophone);
		focusManager.addFocusListener(FocusParent.SETTING_VIEW, this.textFieldExitStream);
		focusManager.addFocusListener(FocusParent.SETTING_VIEW, this.textFieldAspectRatio);
		focusManager.addFocusListener(FocusParent.SETTING_VIEW, this.resetButton);
	}

}
