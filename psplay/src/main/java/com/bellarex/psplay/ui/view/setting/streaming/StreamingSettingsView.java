/*
 * Builds the streaming settings page, a JavaFX view whose layout comes from FXML loaded through
 * mvvmFX and whose values live in a StreamingSettingsViewModel. Each drop-down and check box
 * starts from the view model's stored value and writes every change back through a matching save
 * method. Keyboard navigation is wired by hand: each control's UP and DOWN handling moves focus to
 * a fixed neighbour and scrolls it into view. The manual bitrate, ambient background and Wi-Fi
 * lock entries are skipped when hidden or disabled, and LEFT returns to the parent settings entry.
 * A reset button asks for confirmation through the shared dialog overlay, then restores every
 * control to the view model's defaults.
 */
package com.bellarex.psplay.ui.view.setting.streaming;

import com.bellarex.psplay.Main;
import com.bellarex.psplay.localization.LocalizationManager;
import com.bellarex.psplay.system.WifiAccessPointLock;
import com.bellarex.psplay.ui.component.DropDownBox;
import com.bellarex.psplay.ui.focus.FocusManager;
import com.bellarex.psplay.ui.focus.FocusParent;
import com.bellarex.psplay.ui.overlay.OverlayManager;
import com.bellarex.psplay.ui.overlay.OverlayType;
import com.bellarex.psplay.ui.view.dialog.DialogDataTrampoline;
import com.bellarex.psplay.util.ComboBoxUtil;
import com.bellarex.psplay.util.ScrollPaneUtil;

import de.saxsys.mvvmfx.FluentViewLoader;
import de.saxsys.mvvmfx.FxmlView;

import java.net.URL;
import java.util.Locale;
import java.util.Objects;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.VBox;

import oshi.PlatformEnum;

/**
 * Acts as both the FXML root node and its controller, so the injected fields below belong to this
 * same instance.
 */
public class StreamingSettingsView extends VBox implements FxmlView<StreamingSettingsViewModel>, Initializable {

  /**
   * Created in the constructor before the FXML load, and used by every initializer, listener and
   * reset step in this view.
   */
  private final StreamingSettingsViewModel streamingSettingsViewModel;
  /**
   * Node that receives focus whenever the user leaves this page sideways, from any setting or the
   * reset button.
   */
  private final Node parentSettingEntryNode;

  @FXML ScrollPane settingsScrollPane;

  @FXML Label headerLabel;

  @FXML Label resolutionLabel;
  @FXML DropDownBox<String> comboBoxResolution;
  @FXML Label resolutionLabelSummary;
  @FXML Label fpsLabel;
  @FXML DropDownBox<String> comboBoxFps;
  @FXML Label fpsLabelSummary;
  @FXML Label bitrateLabel;
  @FXML DropDownBox<String> comboBoxBitrate;
  @FXML Label bitrateLabelSummary;
  @FXML Label bitrateManualLabel;
  /**
   * Shown or hidden together with its separator by the bitrate listener in initViewVisibility.
   */
  @FXML VBox bitrateManualSection;
  @FXML Separator bitrateManualSeparator;
  @FXML DropDownBox<String> comboBoxBitrateManual;
  @FXML Label bitrateManualLabelSummary;
  @FXML Label automaticRemoteConnectionLabel;
  @FXML CheckBox checkboxAutomaticRemoteConnection;
  @FXML Label automaticRemoteConnectionSummary;
  @FXML Label videoStreamFormatLabel;
  @FXML DropDownBox<String> comboBoxVideoStreamFormat;
  @FXML Label videoStreamFormatLabelSummary;
  /**
   * Disabled by updateValues when ambient background is unsupported; the two focus helpers check
   * this to decide whether navigation skips it.
   */
  @FXML VBox ambientBackgroundSection;
  @FXML Label ambientBackgroundLabel;
  @FXML DropDownBox<String> comboBoxAmbientBackground;
  @FXML Label ambientBackgroundLabelSummary;
  @FXML Label actionOnStreamTerminationLabel;
  @FXML DropDownBox<String> comboBoxActionOnStreamTermination;
  @FXML Label actionOnStreamTerminationLabelSummary;
  @FXML Label hotkeyCloseLabel;
  @FXML CheckBox checkboxHotkeyClose;
  @FXML Label hotkeyCloseSummary;
  @FXML Label disableKeyboardLabel;
  @FXML CheckBox checkboxDisableKeyboard;
  @FXML Label disableKeyboardSummary;
  @FXML Label enableGyroResetLabel;
  @FXML CheckBox checkboxEnableGyroReset;
  @FXML Label enableGyroResetSummary;
  @FXML Label operatingModeLabel;
  @FXML DropDownBox<String> comboBoxOperatingMode;
  @FXML Label operatingModeLabelSummary;
  @FXML Label streamPerformanceOverlayLabel;
  @FXML CheckBox checkboxStreamPerformanceOverlay;
  @FXML Label streamPerformanceOverlaySummary;
  /**
   * Hidden and unmanaged when the Wi-Fi lock is unsupported; its visibility then decides
   * navigation and whether the check box is wired at all.
   */
  @FXML VBox wifiAccessPointLockSettingWrapper;
  @FXML Label wifiAccessPointLockLabel;
  @FXML CheckBox checkboxWifiAccessPointLock;
  @FXML Label wifiAccessPointLockSummary;
  @FXML Label disableAudioProcessingLabel;
  @FXML CheckBox checkboxDisableAudioProcessing;
  @FXML Label disableAudioProcessingSummary;

  @FXML Button resetButton;

  /**
   * The caller supplies the node that LEFT navigation returns to.
   */
  public StreamingSettingsView(Node parentSettingEntryNode) {
    this.parentSettingEntryNode = parentSettingEntryNode;
    // Must be assigned before load(), because load() runs initialize synchronously and every init
    // step reads this view model.
    streamingSettingsViewModel = new StreamingSettingsViewModel();
    // codeBehind(this) and root(this) make this object both the controller and the root, so the
    // @FXML fields are injected here and the loaded children are added to this VBox.
    FluentViewLoader.fxmlView(StreamingSettingsView.class)
        .viewModel(streamingSettingsViewModel)
        .codeBehind(this)
        .root(this)
        .resourceBundle(LocalizationManager.getResourceBundle())
        .load();
  }

  @Override
  public void initialize(URL location, ResourceBundle resources) {
    // Order matters: initViewVisibility hides the Wi-Fi wrapper before initCheckBoxes checks that
    // wrapper to decide whether to wire the Wi-Fi check box. It also adds the bitrate listener
    // before initComboBoxes, so any value set on the bitrate box there already updates the manual
    // section.
    initLocalization();
    initScrollPane();
    initViewVisibility();
    initComboBoxes();
    initCheckBoxes();
    initResetButton();
    initFocusManager();
  }

  private void initScrollPane() {
    // The scroll pane itself can take focus; this listener hands focus on to a setting instead of
    // leaving it on the pane.
    settingsScrollPane.focusedProperty().addListener((observable, oldValue, newValue) -> {
      if (newValue) {
        // Deferred with runLater so the redirect runs after the current focus change has finished,
        // not inside the listener that reports it.
        Platform.runLater(() -> {
          FocusManager focusManager = FocusManager.getInstance();
          focusManager.requestFocusForLastFocusedElementOfParent(FocusParent.SETTING_VIEW);
        });
      }
    });
  }

  /**
   * Refreshes the page from the view model: scrolls back to the top, re-reads all seven check
   * boxes and the resolution box, and enables or disables the ambient background section.
   */
  public void updateValues() {
    settingsScrollPane.setVvalue(0);
    checkboxAutomaticRemoteConnection.setSelected(streamingSettingsViewModel.getDefaultAutomaticRemoteConnection());
    checkboxHotkeyClose.setSelected(streamingSettingsViewModel.getDefaultEndStreamShortcut());
    checkboxDisableKeyboard.setSelected(streamingSettingsViewModel.getDefaultDisableAllKeyboardInputs());
    checkboxEnableGyroReset.setSelected(streamingSettingsViewModel.getDefaultGyroReset());
    checkboxStreamPerformanceOverlay.setSelected(streamingSettingsViewModel.getDefaultShowStreamPerformanceOverlay());
    checkboxWifiAccessPointLock.setSelected(streamingSettingsViewModel.getDefaultWifiAccessPointLock());
    checkboxDisableAudioProcessing.setSelected(streamingSettingsViewModel.getDefaultDisableAudioProcessing());
    comboBoxResolution.setValue(LocalizationManager.getString(streamingSettingsViewModel.getDefaultResolutionValue()));
    // Disabling this section changes the navigation targets of focusSettingAfterVideoStreamFormat
    // and focusSettingBeforeActionOnStreamTermination, which both check isDisabled.
    ambientBackgroundSection.setDisable(!streamingSettingsViewModel.isAmbientBackgroundSupported());
  }

  /**
   * Focuses the resolution box, the first entry in the UP/DOWN chain, and scrolls it into view
   * below the header.
   */
  public void initRightNavigation() {
    comboBoxResolution.requestFocus();
    ScrollPaneUtil.scrollToSettingSection(settingsScrollPane, comboBoxResolution, headerLabel);
  }

  /**
   * Publishes the dialog content before showing the dialog overlay. Both answers first return
   * focus to the last focused setting in the SETTING_VIEW group, and only "yes" then resets.
   */
  private void showResetConfirmationDialog() {
    DialogDataTrampoline.getInstance().publishData(new DialogDataTrampoline.DialogData(
        "resetSettings",
        "resetSettingsHint",
        false,
        new DialogDataTrampoline.DialogData.DialogButtonData("no", () -> {
          FocusManager.getInstance().requestFocusForLastFocusedElementOfParent(FocusParent.SETTING_VIEW);
        }),
        new DialogDataTrampoline.DialogData.DialogButtonData("yes", () -> {
          FocusManager.getInstance().requestFocusForLastFocusedElementOfParent(FocusParent.SETTING_VIEW);
          resetSettings();
        }),
        DialogDataTrampoline.DialogData.DialogHeight.SMALL
    ));
    // The overlay is shown after publishData, so the dialog already has its content and button
    // actions when it appears.
    OverlayManager.getInstance().showOverlay(OverlayType.DIALOG);
  }

  /**
   * Resets the stored values first, then pushes each default into its control so the page matches
   * the view model.
   */
  private void resetSettings() {
    streamingSettingsViewModel.resetSettings();
    // Combo box values are localized display strings, so each stored key is passed through
    // LocalizationManager.getString first.
    comboBoxResolution.setValue(LocalizationManager.getString(streamingSettingsViewModel.getDefaultResolutionValue()));
    comboBoxFps.setValue(LocalizationManager.getString(streamingSettingsViewModel.getDefaultFpsValue()));
    comboBoxBitrate.setValue(LocalizationManager.getString(streamingSettingsViewModel.getDefaultBitrateValue()));
    // The manual bitrate default is set as it is, with no localization lookup, matching its option
    // list from getManualBitrateStrings.
    comboBoxBitrateManual.setValue(streamingSettingsViewModel.getDefaultManualBitrateValue());
    // Setting a check box fires its selected listener from initCheckBoxes when the value actually
    // changes, which saves that default again through the view model.
    checkboxAutomaticRemoteConnection.setSelected(streamingSettingsViewModel.getDefaultAutomaticRemoteConnection());
    comboBoxVideoStreamFormat.setValue(LocalizationManager.getString(streamingSettingsViewModel.getDefaultAspectRatioValue()));
    comboBoxAmbientBackground.setValue(LocalizationManager.getString(streamingSettingsViewModel.getDefaultAmbientBackgroundValue()));
    comboBoxActionOnStreamTermination.setValue(LocalizationManager.getString(streamingSettingsViewModel.getDefaultActionOnStreamTerminationValue()));
    checkboxHotkeyClose.setSelected(streamingSettingsViewModel.getDefaultEndStreamShortcut());
    checkboxDisableKeyboard.setSelected(streamingSettingsViewModel.getDefaultDisableAllKeyboardInputs());
    checkboxEnableGyroReset.setSelected(streamingSettingsViewModel.getDefaultGyroReset());
    comboBoxOperatingMode.setValue(LocalizationManager.getString(streamingSettingsViewModel.getDefaultOperatingModeValue()));
    checkboxStreamPerformanceOverlay.setSelected(streamingSettingsViewModel.getDefaultShowStreamPerformanceOverlay());
    checkboxWifiAccessPointLock.setSelected(streamingSettingsViewModel.getDefaultWifiAccessPointLock());
    checkboxDisableAudioProcessing.setSelected(streamingSettingsViewModel.getDefaultDisableAudioProcessing());
  }

  private void initLocalization() {
    // Locale.UK fixes the upper-casing rules, so the header does not change with the default
    // locale, such as the Turkish dotted and dotless i.
    headerLabel.setText(LocalizationManager.getString("remoteSettingsTitle").toUpperCase(Locale.UK));
    resolutionLabel.setText(LocalizationManager.getString("resolutionTitle"));
    resolutionLabelSummary.setText(LocalizationManager.getString("resolutionSummary"));
    fpsLabel.setText(LocalizationManager.getString("fpsTitle"));
    fpsLabelSummary.setText(LocalizationManager.getString("fpsSummary"));
    bitrateLabel.setText(LocalizationManager.getString("bitrateTitle"));
    bitrateLabelSummary.setText(LocalizationManager.getString("bitrateSummary"));
    bitrateManualLabel.setText(LocalizationManager.getString("bitrateValueTitle"));
    bitrateManualLabelSummary.setText(LocalizationManager.getString("bitrateValueSummary"));
    automaticRemoteConnectionLabel.setText(LocalizationManager.getString("automaticRemoteConnection"));
    automaticRemoteConnectionSummary.setText(LocalizationManager.getString("remoteConnectionSummary"));
    videoStreamFormatLabel.setText(LocalizationManager.getString("videoFormatTitle"));
    videoStreamFormatLabelSummary.setText(LocalizationManager.getString("videoFormatSummary"));
    ambientBackgroundLabel.setText(LocalizationManager.getString("ambientBackgroundTitle"));
    ambientBackgroundLabelSummary.setText(LocalizationManager.getString("ambientBackgroundSummary"));
    actionOnStreamTerminationLabel.setText(LocalizationManager.getString("actionOnStreamTerminationTitle"));
    actionOnStreamTerminationLabelSummary.setText(LocalizationManager.getString("actionOnStreamTerminationSummary"));
    hotkeyCloseLabel.setText(LocalizationManager.getString("hotkeyCloseTitle"));
    hotkeyCloseSummary.setText(LocalizationManager.getString("hotkeyCloseSummary"));
    disableKeyboardLabel.setText(LocalizationManager.getString("disableKeyboardInputsTitle"));
    disableKeyboardSummary.setText(LocalizationManager.getString("disableKeyboardInputsSummary"));
    enableGyroResetLabel.setText(LocalizationManager.getString("enableGyroResetTitle"));
    enableGyroResetSummary.setText(LocalizationManager.getString("enableGyroResetSummary"));
    operatingModeLabel.setText(LocalizationManager.getString("operatingMode"));
    operatingModeLabelSummary.setText(LocalizationManager.getString("operatingModeSummary"));
    streamPerformanceOverlayLabel.setText(LocalizationManager.getString("streamPerformanceOverlayTitle"));
    streamPerformanceOverlaySummary.setText(LocalizationManager.getString("streamPerformanceOverlaySummary"));
    // On Windows the Wi-Fi lock entry uses separate title and summary keys; every other platform
    // uses the plain keys.
    boolean windowsWifiLock = PlatformEnum.WINDOWS.equals(Main.CURRENT_PLATFORM);
    wifiAccessPointLockLabel.setText(LocalizationManager.getString(windowsWifiLock ? "wifiAccessPointLockTitleWindows" : "wifiAccessPointLockTitle"));
    wifiAccessPointLockSummary.setText(LocalizationManager.getString(windowsWifiLock ? "wifiAccessPointLockSummaryWindows" : "wifiAccessPointLockSummary"));
    disableAudioProcessingLabel.setText(LocalizationManager.getString("disableAudioProcessingTitle"));
    disableAudioProcessingSummary.setText(LocalizationManager.getString("disableAudioProcessingSummary"));
    resetButton.setText(LocalizationManager.getString("resetTitle"));
  }

  private void initViewVisibility() {
    // Setting visible false and managed false together hides the row and also removes its space
    // from the layout. Later code treats the wrapper's visibility as the "supported" flag.
    if (!WifiAccessPointLock.isSupported()) {
      wifiAccessPointLockSettingWrapper.setVisible(false);
      wifiAccessPointLockSettingWrapper.setManaged(false);
    }
    // The manual bitrate section is only shown when the bitrate is not automatic
    comboBoxBitrate.valueProperty().addListener((observable, oldValue, newValue) -> {
      // Matches the displayed bitrate text against "auto" ignoring case under UK rules, so the
      // manual section hides only when the shown auto option reads "auto" in some letter case. A
      // null newValue would throw here.
      if (Objects.equals(newValue.toLowerCase(Locale.UK), "auto")) {
        bitrateManualSection.setVisible(false);
        bitrateManualSection.setManaged(false);
        bitrateManualSeparator.setVisible(false);
        bitrateManualSeparator.setManaged(false);
        // Switching to auto also resets the manual bitrate box to a fixed value. That box has a
        // save callback, so this value may be persisted as well.
        comboBoxBitrateManual.setValue("15000");
      } else {
        bitrateManualSection.setVisible(true);
        bitrateManualSection.setManaged(true);
        bitrateManualSeparator.setVisible(true);
        bitrateManualSeparator.setManaged(true);
      }
    });
  }

  /**
   * Each call passes, in order: the box, its stored value, an action that focuses the previous
   * setting, an action that focuses the next one, an action that returns to the parent entry, the
   * save callback and the option keys. Each navigation action also scrolls its target into view
   * below the header.
   */
  private void initComboBoxes() {
    ComboBoxUtil.configureSettingsComboBox(
        comboBoxResolution,
        streamingSettingsViewModel.getDefaultResolutionValue(),
        () -> {},
        () -> {
          comboBoxFps.requestFocus();
          ScrollPaneUtil.scrollToSettingSection(settingsScrollPane, comboBoxFps, headerLabel);
        },
        parentSettingEntryNode::requestFocus,
        streamingSettingsViewModel::saveResolution,
        StreamingSettingsViewModel.getResolutionKeyStrings()
    );
    ComboBoxUtil.configureSettingsComboBox(
        comboBoxFps,
        streamingSettingsViewModel.getDefaultFpsValue(),
        () -> {
          comboBoxResolution.requestFocus();
          ScrollPaneUtil.scrollToSettingSection(settingsScrollPane, comboBoxResolution, headerLabel);
        },
        () -> {
          comboBoxBitrate.requestFocus();
          ScrollPaneUtil.scrollToSettingSection(settingsScrollPane, comboBoxBitrate, headerLabel);
        },
        parentSettingEntryNode::requestFocus,
        streamingSettingsViewModel::saveFps,
        StreamingSettingsViewModel.getFpsKeyStrings()
    );
    // The next target depends on the manual bitrate section. For example, with bitrate set to auto
    // the section is hidden, so focus jumps from bitrate straight to the automatic remote
    // connection check box.
    ComboBoxUtil.configureSettingsComboBox(
        comboBoxBitrate,
        streamingSettingsViewModel.getDefaultBitrateValue(),
        () -> {
          comboBoxFps.requestFocus();
          ScrollPaneUtil.scrollToSettingSection(settingsScrollPane, comboBoxFps, headerLabel);
        },
        () -> {
          if (bitrateManualSection.isVisible()) {
            comboBoxBitrateManual.requestFocus();
            ScrollPaneUtil.scrollToSettingSection(settingsScrollPane, comboBoxBitrateManual, headerLabel);
          } else {
            checkboxAutomaticRemoteConnection.requestFocus();
            ScrollPaneUtil.scrollToSettingSection(settingsScrollPane, checkboxAutomaticRemoteConnection, headerLabel);
          }
        },
        parentSettingEntryNode::requestFocus,
        streamingSettingsViewModel::saveBitrate,
        StreamingSettingsViewModel.getBitrateKeyStrings()
    );
    ComboBoxUtil.configureSettingsComboBox(
        comboBoxBitrateManual,
        streamingSettingsViewModel.getDefaultManualBitrateValue(),
        () -> {
          comboBoxBitrate.requestFocus();
          ScrollPaneUtil.scrollToSettingSection(settingsScrollPane, comboBoxBitrate, headerLabel);
        },
        () -> {
          checkboxAutomaticRemoteConnection.requestFocus();
          ScrollPaneUtil.scrollToSettingSection(settingsScrollPane, checkboxAutomaticRemoteConnection, headerLabel);
        },
        parentSettingEntryNode::requestFocus,
        streamingSettingsViewModel::saveManualBitrate,
        StreamingSettingsViewModel.getManualBitrateStrings()
    );
    // Moving up from the video format goes to the automatic remote connection check box, the
    // setting just above it in the chain.
    ComboBoxUtil.configureSettingsComboBox(
        comboBoxVideoStreamFormat,
        streamingSettingsViewModel.getDefaultAspectRatioValue(),
        () -> {
          checkboxAutomaticRemoteConnection.requestFocus();
          ScrollPaneUtil.scrollToSettingSection(settingsScrollPane, checkboxAutomaticRemoteConnection, headerLabel);
        },
        this::focusSettingAfterVideoStreamFormat,
        parentSettingEntryNode::requestFocus,
        streamingSettingsViewModel::saveAspectRatio,
        StreamingSettingsViewModel.getAspectRatioKeyStrings()
    );
    ComboBoxUtil.configureSettingsComboBox(
        comboBoxAmbientBackground,
        streamingSettingsViewModel.getDefaultAmbientBackgroundValue(),
        () -> {
          comboBoxVideoStreamFormat.requestFocus();
          ScrollPaneUtil.scrollToSettingSection(settingsScrollPane, comboBoxVideoStreamFormat, headerLabel);
        },
        () -> {
          comboBoxActionOnStreamTermination.requestFocus();
          ScrollPaneUtil.scrollToSettingSection(settingsScrollPane, comboBoxActionOnStreamTermination, headerLabel);
        },
        parentSettingEntryNode::requestFocus,
        streamingSettingsViewModel::saveAmbientBackground,
        StreamingSettingsViewModel.getAmbientBackgroundKeyStrings()
    );
    // Moving up here goes through focusSettingBeforeActionOnStreamTermination, so the ambient
    // background box is skipped while its section is disabled.
    ComboBoxUtil.configureSettingsComboBox(
        comboBoxActionOnStreamTermination,
        streamingSettingsViewModel.getDefaultActionOnStreamTerminationValue(),
        this::focusSettingBeforeActionOnStreamTermination,
        () -> {
          checkboxHotkeyClose.requestFocus();
          ScrollPaneUtil.scrollToSettingSection(settingsScrollPane, checkboxHotkeyClose, headerLabel);
        },
        parentSettingEntryNode::requestFocus,
        streamingSettingsViewModel::saveActionOnStreamTermination,
        StreamingSettingsViewModel.getActionOnStreamTerminationStrings()
    );
    // Operating mode sits between the gyro reset and performance overlay check boxes, so both of
    // its neighbours are check boxes.
    ComboBoxUtil.configureSettingsComboBox(
        comboBoxOperatingMode,
        streamingSettingsViewModel.getDefaultOperatingModeValue(),
        () -> {
          checkboxEnableGyroReset.requestFocus();
          ScrollPaneUtil.scrollToSettingSection(settingsScrollPane, checkboxEnableGyroReset, headerLabel);
        },
        () -> {
          checkboxStreamPerformanceOverlay.requestFocus();
          ScrollPaneUtil.scrollToSettingSection(settingsScrollPane, checkboxStreamPerformanceOverlay, headerLabel);
        },
        parentSettingEntryNode::requestFocus,
        streamingSettingsViewModel::saveOperatingMode,
        StreamingSettingsViewModel.getOperatingModeStrings()
    );
  }

  /**
   * Picks the setting below video format: action on stream termination if the ambient background
   * section is disabled, ambient background otherwise.
   */
  private void focusSettingAfterVideoStreamFormat() {
    if (ambientBackgroundSection.isDisabled()) {
      comboBoxActionOnStreamTermination.requestFocus();
      ScrollPaneUtil.scrollToSettingSection(settingsScrollPane, comboBoxActionOnStreamTermination, headerLabel);
    } else {
      comboBoxAmbientBackground.requestFocus();
      ScrollPaneUtil.scrollToSettingSection(settingsScrollPane, comboBoxAmbientBackground, headerLabel);
    }
  }

  /**
   * The upward version of focusSettingAfterVideoStreamFormat: it goes to video format if ambient
   * background is disabled, ambient background otherwise.
   */
  private void focusSettingBeforeActionOnStreamTermination() {
    if (ambientBackgroundSection.isDisabled()) {
      comboBoxVideoStreamFormat.requestFocus();
      ScrollPaneUtil.scrollToSettingSection(settingsScrollPane, comboBoxVideoStreamFormat, headerLabel);
    } else {
      comboBoxAmbientBackground.requestFocus();
      ScrollPaneUtil.scrollToSettingSection(settingsScrollPane, comboBoxAmbientBackground, headerLabel);
    }
  }

  /**
   * Each check box is set from the view model before its listener is added, so loading the stored
   * value does not trigger a save. Each key filter runs before the control's own handling and
   * consumes UP, DOWN and LEFT, so default focus traversal does not move focus a second time.
   */
  private void initCheckBoxes() {
    checkboxAutomaticRemoteConnection.setSelected(streamingSettingsViewModel.getDefaultAutomaticRemoteConnection());
    checkboxAutomaticRemoteConnection.selectedProperty().addListener((observable, oldValue, newValue) -> {
      streamingSettingsViewModel.saveAutomaticRemoteConnection(newValue);
    });
    checkboxAutomaticRemoteConnection.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
      if (event.getCode() == KeyCode.UP) {
        // Mirrors the bitrate box's DOWN logic: UP lands on the manual bitrate box only while its
        // section is visible.
        if (bitrateManualSection.isVisible()) {
          comboBoxBitrateManual.requestFocus();
          ScrollPaneUtil.scrollToSettingSection(settingsScrollPane, comboBoxBitrateManual, headerLabel);
        } else {
          comboBoxBitrate.requestFocus();
          ScrollPaneUtil.scrollToSettingSection(settingsScrollPane, comboBoxBitrate, headerLabel);
        }
        event.consume();
      } else if (event.getCode().equals(KeyCode.DOWN)) {
        comboBoxVideoStreamFormat.requestFocus();
        ScrollPaneUtil.scrollToSettingSection(settingsScrollPane, comboBoxVideoStreamFormat, headerLabel);
        event.consume();
      } else if (event.getCode() == KeyCode.LEFT) {
        parentSettingEntryNode.requestFocus();
        event.consume();
      } else if (PlatformEnum.MACOS.equals(Main.CURRENT_PLATFORM) && event.getCode() == KeyCode.ENTER) {
        checkboxAutomaticRemoteConnection.setSelected(!checkboxAutomaticRemoteConnection.isSelected());
      }
    });
    checkboxHotkeyClose.setSelected(streamingSettingsViewModel.getDefaultEndStreamShortcut());
    checkboxHotkeyClose.selectedProperty().addListener((observable, oldValue, newValue) -> {
      streamingSettingsViewModel.saveEndStreamShortcut(newValue);
    });
    checkboxHotkeyClose.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
      if (event.getCode() == KeyCode.UP) {
        comboBoxActionOnStreamTermination.requestFocus();
        ScrollPaneUtil.scrollToSettingSection(settingsScrollPane, comboBoxActionOnStreamTermination, headerLabel);
        event.consume();
      } else if (event.getCode().equals(KeyCode.DOWN)) {
        checkboxDisableKeyboard.requestFocus();
        ScrollPaneUtil.scrollToSettingSection(settingsScrollPane, checkboxDisableKeyboard, headerLabel);
        event.consume();
      } else if (event.getCode() == KeyCode.LEFT) {
        parentSettingEntryNode.requestFocus();
        event.consume();
      } else if (PlatformEnum.MACOS.equals(Main.CURRENT_PLATFORM) && event.getCode() == KeyCode.ENTER) {
        checkboxHotkeyClose.setSelected(!checkboxHotkeyClose.isSelected());
      }
    });
    checkboxDisableKeyboard.setSelected(streamingSettingsViewModel.getDefaultDisableAllKeyboardInputs());
    checkboxDisableKeyboard.selectedProperty().addListener((observable, oldValue, newValue) -> {
      streamingSettingsViewModel.saveDisableAllKeyboardInputs(newValue);
    });
    checkboxDisableKeyboard.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
      if (event.getCode() == KeyCode.UP) {
        checkboxHotkeyClose.requestFocus();
        ScrollPaneUtil.scrollToSettingSection(settingsScrollPane, checkboxHotkeyClose, headerLabel);
        event.consume();
      } else if (event.getCode().equals(KeyCode.DOWN)) {
        checkboxEnableGyroReset.requestFocus();
        ScrollPaneUtil.scrollToSettingSection(settingsScrollPane, checkboxEnableGyroReset, headerLabel);
        event.consume();
      } else if (event.getCode() == KeyCode.LEFT) {
        parentSettingEntryNode.requestFocus();
        event.consume();
      } else if (PlatformEnum.MACOS.equals(Main.CURRENT_PLATFORM) && event.getCode() == KeyCode.ENTER) {
        checkboxDisableKeyboard.setSelected(!checkboxDisableKeyboard.isSelected());
      }
    });
    checkboxEnableGyroReset.setSelected(streamingSettingsViewModel.getDefaultGyroReset());
    checkboxEnableGyroReset.selectedProperty().addListener((observable, oldValue, newValue) -> {
      streamingSettingsViewModel.saveEnableGyroReset(newValue);
    });
    checkboxEnableGyroReset.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
      if (event.getCode() == KeyCode.UP) {
        checkboxDisableKeyboard.requestFocus();
        ScrollPaneUtil.scrollToSettingSection(settingsScrollPane, checkboxDisableKeyboard, headerLabel);
        event.consume();
      } else if (event.getCode().equals(KeyCode.DOWN)) {
        comboBoxOperatingMode.requestFocus();
        ScrollPaneUtil.scrollToSettingSection(settingsScrollPane, comboBoxOperatingMode, headerLabel);
        event.consume();
      } else if (event.getCode() == KeyCode.LEFT) {
        parentSettingEntryNode.requestFocus();
        event.consume();
      } else if (PlatformEnum.MACOS.equals(Main.CURRENT_PLATFORM) && event.getCode() == KeyCode.ENTER) {
        checkboxEnableGyroReset.setSelected(!checkboxEnableGyroReset.isSelected());
      }
    });
    checkboxStreamPerformanceOverlay.setSelected(streamingSettingsViewModel.getDefaultShowStreamPerformanceOverlay());
    checkboxStreamPerformanceOverlay.selectedProperty().addListener((observable, oldValue, newValue) -> {
      streamingSettingsViewModel.saveShowStreamPerformanceOverlay(newValue);
    });
    checkboxStreamPerformanceOverlay.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
      if (event.getCode() == KeyCode.UP) {
        comboBoxOperatingMode.requestFocus();
        ScrollPaneUtil.scrollToSettingSection(settingsScrollPane, comboBoxOperatingMode, headerLabel);
        event.consume();
      } else if (event.getCode().equals(KeyCode.DOWN)) {
        // DOWN skips the Wi-Fi lock when its wrapper is hidden, so focus goes to the
        // disable-audio-processing check box instead.
        Node next = wifiAccessPointLockSettingWrapper.isVisible() ? checkboxWifiAccessPointLock : checkboxDisableAudioProcessing;
        next.requestFocus();
        ScrollPaneUtil.scrollToSettingSection(settingsScrollPane, next, headerLabel);
        event.consume();
      } else if (event.getCode() == KeyCode.LEFT) {
        parentSettingEntryNode.requestFocus();
        event.consume();
      } else if (PlatformEnum.MACOS.equals(Main.CURRENT_PLATFORM) && event.getCode() == KeyCode.ENTER) {
        checkboxStreamPerformanceOverlay.setSelected(!checkboxStreamPerformanceOverlay.isSelected());
      }
    });
    // Must run after initViewVisibility, because the Wi-Fi initializer returns early when the
    // wrapper is hidden.
    initWifiAccessPointLockCheckBox();
    initDisableAudioProcessingCheckBox();
  }

  private void initDisableAudioProcessingCheckBox() {
    checkboxDisableAudioProcessing.setSelected(streamingSettingsViewModel.getDefaultDisableAudioProcessing());
    checkboxDisableAudioProcessing.selectedProperty().addListener((observable, oldValue, newValue) -> {
      streamingSettingsViewModel.saveDisableAudioProcessing(newValue);
    });
    checkboxDisableAudioProcessing.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
      if (event.getCode() == KeyCode.UP) {
        // UP skips the Wi-Fi lock the same way: with its wrapper hidden, focus goes back to the
        // performance overlay check box.
        Node previous = wifiAccessPointLockSettingWrapper.isVisible() ? checkboxWifiAccessPointLock : checkboxStreamPerformanceOverlay;
        previous.requestFocus();
        ScrollPaneUtil.scrollToSettingSection(settingsScrollPane, previous, headerLabel);
        event.consume();
      } else if (event.getCode().equals(KeyCode.DOWN)) {
        // DOWN from the last check box ends the chain at the reset button.
        resetButton.requestFocus();
        ScrollPaneUtil.scrollToSettingSection(settingsScrollPane, resetButton, headerLabel);
        event.consume();
      } else if (event.getCode() == KeyCode.LEFT) {
        parentSettingEntryNode.requestFocus();
        event.consume();
      } else if (PlatformEnum.MACOS.equals(Main.CURRENT_PLATFORM) && event.getCode() == KeyCode.ENTER) {
        checkboxDisableAudioProcessing.setSelected(!checkboxDisableAudioProcessing.isSelected());
      }
    });
  }

  /**
   * When the wrapper is hidden, the check box gets no stored value, no save listener and no key
   * filter, so it never writes to the view model.
   */
  private void initWifiAccessPointLockCheckBox() {
    if (!wifiAccessPointLockSettingWrapper.isVisible()) {
      return;
    }

    checkboxWifiAccessPointLock.setSelected(streamingSettingsViewModel.getDefaultWifiAccessPointLock());
    checkboxWifiAccessPointLock.selectedProperty().addListener((observable, oldValue, newValue) -> {
      streamingSettingsViewModel.saveWifiAccessPointLock(newValue);
    });
    // This filter handles only UP, DOWN and LEFT; it has no macOS ENTER branch like the other
    // check boxes.
    checkboxWifiAccessPointLock.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
      if (event.getCode() == KeyCode.UP) {
        checkboxStreamPerformanceOverlay.requestFocus();
        ScrollPaneUtil.scrollToSettingSection(settingsScrollPane, checkboxStreamPerformanceOverlay, headerLabel);
        event.consume();
      } else if (event.getCode().equals(KeyCode.DOWN)) {
        checkboxDisableAudioProcessing.requestFocus();
        ScrollPaneUtil.scrollToSettingSection(settingsScrollPane, checkboxDisableAudioProcessing, headerLabel);
        event.consume();
      } else if (event.getCode() == KeyCode.LEFT) {
        parentSettingEntryNode.requestFocus();
        event.consume();
      }
    });
  }

  private void initResetButton() {
    FocusManager focusManager = FocusManager.getInstance();
    // Click and ENTER both open the reset confirmation dialog, so resetting always goes through
    // the yes/no prompt.
    focusManager.setOnClickAndEnterListener(resetButton,
        event -> {
          showResetConfirmationDialog();
        }, event -> {
          showResetConfirmationDialog();
        }
    );
    // Only LEFT is handled here, sending focus back to the parent entry.
    resetButton.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
      if (event.getCode() == KeyCode.LEFT) {
        parentSettingEntryNode.requestFocus();
        event.consume();
      }
    });
  }

  /**
   * Registers every navigable control, the Wi-Fi check box and reset button included, under
   * SETTING_VIEW. This is the group the scroll pane and dialog handlers ask FocusManager to
   * restore focus within.
   */
  private void initFocusManager() {
    FocusManager focusManager = FocusManager.getInstance();
    focusManager.addFocusListener(FocusParent.SETTING_VIEW, comboBoxResolution);
    focusManager.addFocusListener(FocusParent.SETTING_VIEW, comboBoxFps);
    focusManager.addFocusListener(FocusParent.SETTING_VIEW, comboBoxBitrate);
    focusManager.addFocusListener(FocusParent.SETTING_VIEW, comboBoxBitrateManual);
    focusManager.addFocusListener(FocusParent.SETTING_VIEW, checkboxAutomaticRemoteConnection);
    focusManager.addFocusListener(FocusParent.SETTING_VIEW, comboBoxVideoStreamFormat);
    focusManager.addFocusListener(FocusParent.SETTING_VIEW, comboBoxAmbientBackground);
    focusManager.addFocusListener(FocusParent.SETTING_VIEW, comboBoxActionOnStreamTermination);
    focusManager.addFocusListener(FocusParent.SETTING_VIEW, checkboxHotkeyClose);
    focusManager.addFocusListener(FocusParent.SETTING_VIEW, checkboxDisableKeyboard);
    focusManager.addFocusListener(FocusParent.SETTING_VIEW, checkboxEnableGyroReset);
    focusManager.addFocusListener(FocusParent.SETTING_VIEW, comboBoxOperatingMode);
    focusManager.addFocusListener(FocusParent.SETTING_VIEW, checkboxStreamPerformanceOverlay);
    focusManager.addFocusListener(FocusParent.SETTING_VIEW, checkboxWifiAccessPointLock);
    focusManager.addFocusListener(FocusParent.SETTING_VIEW, checkboxDisableAudioProcessing);
    focusManager.addFocusListener(FocusParent.SETTING_VIEW, resetButton);
  }
}
