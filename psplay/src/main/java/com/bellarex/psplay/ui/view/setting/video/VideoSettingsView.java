/*
 * Builds the video settings screen and keeps it in step with the stored settings. It is a JavaFX
 * VBox whose FXML controls are loaded through mvvmFX in the constructor, after which initialize
 * wires the dropdowns and checkboxes to save through VideoSettingsViewModel. Changing a value can
 * re-run the check* methods, which show, hide or disable other sections depending on the saved
 * rendering type and the platform. Key filters and focus callbacks move UP, DOWN and LEFT through
 * the visible rows in screen order. The neural rendering, RTX video switch and AppleVsr rows are
 * built in code from enums, and slow checks run on background threads that hand their results back
 * with Platform.runLater.
 */
package com.bellarex.psplay.ui.view.setting.video;

import com.bellarex.psplay.Main;
import com.bellarex.psplay.localization.LocalizationManager;
import com.bellarex.psplay.preference.enumeration.AppleVsrSetting;
import com.bellarex.psplay.preference.enumeration.AppleVsrSwitchSetting;
import com.bellarex.psplay.preference.enumeration.Dlss45Setting;
import com.bellarex.psplay.preference.enumeration.Dlss5DeveloperSetting;
import com.bellarex.psplay.preference.enumeration.DlssSettingRow;
import com.bellarex.psplay.preference.enumeration.FrameGeneration;
import com.bellarex.psplay.preference.enumeration.FramePacingMode;
import com.bellarex.psplay.preference.enumeration.FsrUpscaling;
import com.bellarex.psplay.preference.enumeration.NeuralRendering;
import com.bellarex.psplay.preference.enumeration.RtxVideoSetting;
import com.bellarex.psplay.preference.enumeration.RtxVideoSwitchSetting;
import com.bellarex.psplay.ui.component.DropDownBox;
import com.bellarex.psplay.ui.focus.FocusManager;
import com.bellarex.psplay.ui.focus.FocusParent;
import com.bellarex.psplay.ui.overlay.OverlayManager;
import com.bellarex.psplay.ui.overlay.OverlayType;
import com.bellarex.psplay.ui.view.dialog.DialogDataTrampoline;
import com.bellarex.psplay.util.AppUtil;
import com.bellarex.psplay.util.ComboBoxUtil;
import com.bellarex.psplay.util.CustomShaderUtil;
import com.bellarex.psplay.util.ScrollPaneUtil;
import com.bellarex.psplay.video.decoder.VideoRenderingType;
import com.bellarex.psplay.video.desktop.renderer.d3d12.Dlss5Runtime;
import com.bellarex.psplay.video.desktop.renderer.metal.AppleVsrSupport;
import com.bellarex.streamutils.metal.MetalRenderer;

import de.saxsys.mvvmfx.FluentViewLoader;
import de.saxsys.mvvmfx.FxmlView;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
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
import javafx.stage.FileChooser;
import javafx.util.Duration;

import oshi.PlatformEnum;

public class VideoSettingsView extends VBox implements FxmlView<VideoSettingsViewModel>, Initializable {

    /**
     * Created in the constructor and handed to the loader, so the same instance backs all
     * controls. Stored values, defaults, choice lists and saves are read and written through it,
     * never kept separately in the view.
     */
    private final VideoSettingsViewModel videoSettingsViewModel;
    /**
     * Target of the LEFT key and of the left callback passed to each dropdown. Focus moves back
     * out of this view to the settings entry that opened it.
     */
    private final Node parentSettingEntryNode;

    @FXML
    VBox videoDecoderSettings;
    @FXML
    ScrollPane settingsScrollPane;
    @FXML
    Label headerLabel;
    @FXML
    Label videoDecoderLabel;
    @FXML
    DropDownBox<String> comboBoxVideoDecoder;
    @FXML
    Label videoDecoderLabelSummary;
    @FXML
    Label hevcLabel;
    @FXML
    CheckBox checkboxHevc;
    @FXML
    Label hevcLabelSummary;
    @FXML
    Label hdrLabel;
    @FXML
    CheckBox checkboxHdr;
    @FXML
    Label hdrLabelSummary;
    @FXML
    Label videoRenderingLabel;
    @FXML
    DropDownBox<String> comboBoxVideoRendering;
    @FXML
    Label videoRenderingLabelSummary;
    @FXML
    Label superResolutionLabel;
    @FXML
    DropDownBox<String> comboBoxSuperResolution;
    @FXML
    Label superResolutionLabelSummary;
    @FXML
    VBox vsyncSettings;
    @FXML
    Label vsyncLabel;
    @FXML
    CheckBox checkboxVsync;
    @FXML
    Label vsyncLabelSummary;
    @FXML
    VBox renderingPresetContainer;
    @FXML
    Label renderingPresetLabel;
    @FXML
    DropDownBox<String> comboBoxRenderingPreset;
    @FXML
    Label renderingPresetLabelSummary;
    @FXML
    Label fsrUpscalingLabel;
    @FXML
    DropDownBox<String> comboBoxFsrUpscaling;
    @FXML
    Label fsrUpscalingLabelSummary;
    @FXML
    Label fsrSharpeningLabel;
    @FXML
    DropDownBox<String> comboBoxFsrSharpening;
    @FXML
    Label fsrSharpeningLabelSummary;
    @FXML
    Label customShaderLabel;
    @FXML
    VBox customShaderContainer;
    @FXML
    DropDownBox<String> comboBoxCustomShader;
    @FXML
    Label customShaderLabelSummary;
    @FXML
    VBox importShaderContainer;
    @FXML
    Label importShaderLabel;
    @FXML
    Button importShaderButton;
    @FXML
    Label importShaderLabelSummary;
    @FXML
    VBox framePacingSettings;
    @FXML
    Label framePacingLabel;
    @FXML
    DropDownBox<String> comboBoxFramePacing;
    @FXML
    Label framePacingLabelSummary;
    @FXML
    VBox frameGenerationSettings;
    @FXML
    Label frameGenerationLabel;
    @FXML
    DropDownBox<String> comboBoxFrameGeneration;
    @FXML
    Label frameGenerationLabelSummary;
    @FXML
    VBox neuralRenderingSettings;
    @FXML
    Label neuralRenderingLabel;
    @FXML
    DropDownBox<String> comboBoxNeuralRendering;
    @FXML
    Label neuralRenderingLabelSummary;
    @FXML
    Label neuralRuntimeLabel;
    @FXML
    Button neuralRuntimeButton;
    @FXML
    Label neuralRuntimeStatus;
    @FXML
    Label neuralRuntimeLabelSummary;
    @FXML
    VBox neuralDeveloperRows;
    @FXML
    VBox dlss5Settings;
    @FXML
    VBox dlss45Rows;
    @FXML
    VBox rtxVideoRows;
    @FXML
    VBox rtxVideoSwitchSettings;
    @FXML
    VBox rtxVideoSwitchRows;
    @FXML
    VBox rtxVideoSwitchOptionRows;
    @FXML
    VBox appleVsrSettings;
    @FXML
    VBox appleVsrSwitchRows;
    @FXML
    VBox appleVsrOptionRows;
    @FXML
    VBox appleVsrModeRows;
    @FXML
    VBox appleVsrModelSettings;
    @FXML
    Label appleVsrModelLabel;
    @FXML
    Button appleVsrModelButton;
    @FXML
    Label appleVsrModelStatus;
    @FXML
    Label appleVsrModelLabelSummary;
    @FXML
    VBox appleVsrMoreRows;
    @FXML
    VBox appleVsrNoiseFilterRows;
    @FXML
    VBox appleNoiseFilterSwitchRows;
    @FXML
    VBox appleNoiseFilterOptionRows;
    /**
     * Holds the dropdown that addSettingRow built for each Dlss5DeveloperSetting constant. As an
     * EnumMap it iterates in enum declaration order, so resetSettings and initFocusManager visit
     * the boxes in the same order as the rows on screen.
     */
    private final Map<Dlss5DeveloperSetting, DropDownBox<String>> neuralDeveloperBoxes =
            new EnumMap<>(Dlss5DeveloperSetting.class);
    private final Map<Dlss45Setting, DropDownBox<String>> dlss45Boxes =
            new EnumMap<>(Dlss45Setting.class);
    private final Map<RtxVideoSetting, DropDownBox<String>> rtxVideoBoxes =
            new EnumMap<>(RtxVideoSetting.class);
    private DropDownBox<String> rtxVideoSwitch;
    /**
     * A second set of boxes for the same RtxVideoSetting keys as rtxVideoBoxes, placed under the
     * RTX video switch instead of inside the neural rendering section.
     * checkRtxVideoSwitchViewBehaviour picks the set in use.
     */
    private final Map<RtxVideoSetting, DropDownBox<String>> rtxVideoSwitchBoxes =
            new EnumMap<>(RtxVideoSetting.class);
    /**
     * Modes offered in comboBoxNeuralRendering, in item order. selectedDlssMode maps the selected
     * index back through this list. The list holds only OFF until initNeuralRenderingSettings
     * loads the real list from the view model.
     */
    private List<NeuralRendering> dlssModes = List.of(NeuralRendering.OFF);
    private DropDownBox<String> appleVsrSwitch;
    /**
     * Created here rather than in FXML. initAppleVsrSettings appends it under the AppleVsr switch,
     * refreshAppleVsrStates shows it only while the switch is on and usable, and
     * refreshAppleVsrStatus writes the text.
     */
    private final Label appleVsrStatus = new Label();
    private final Map<AppleVsrSetting, DropDownBox<String>> appleVsrBoxes =
            new EnumMap<>(AppleVsrSetting.class);
    /**
     * Keeps the ObservableList each AppleVsr box was configured with. refreshAppleVsrChoices can
     * then compare it with freshly computed labels and replace the choices through that same list.
     */
    private final Map<AppleVsrSetting, ObservableList<String>> appleVsrItems =
            new EnumMap<>(AppleVsrSetting.class);
    private DropDownBox<String> appleNoiseFilterSwitch;
    private Label appleVsrSwitchNote;
    private Label appleVsrModeNote;
    private Label appleVsrHdrNote;
    private Label appleNoiseFilterNote;
    /**
     * One-shot 500 ms delay. Its finish handler calls refreshAppleVsrStatus, which restarts the
     * delay while the view model reports pending. The status is therefore re-read every half
     * second until preparation is no longer pending or the section stops qualifying.
     */
    private final PauseTransition appleVsrPoll = new PauseTransition(Duration.millis(500));
    /**
     * Set only when prepareAppleVsr actually starts work. Until then updateValues calls
     * prepareAppleVsr each time the view is refreshed on macOS.
     */
    private boolean appleVsrPrepared = false;
    /**
     * Raised while refreshAppleVsrChoices rewrites items and values. onAppleVsrSettingPicked then
     * ignores those programmatic changes instead of saving them back and triggering further
     * refreshes.
     */
    private boolean appleVsrRefreshing = false;
    /**
     * Records that the last model passed to showAppleVsrModel had a status other than 2. A later
     * report with status 2 then prepares AppleVsr exactly once.
     */
    private boolean appleVsrModelMissing = false;

    @FXML
    Label errorConcealmentLabel;
    @FXML
    CheckBox checkboxErrorConcealment;
    @FXML
    Label errorConcealmentLabelSummary;
    @FXML
    Label bitstreamParsingLabel;
    @FXML
    CheckBox checkboxBitstreamParsing;
    @FXML
    Label bitstreamParsingLabelSummary;
    @FXML
    Label softwareDecoderFallbackLabel;
    @FXML
    CheckBox checkboxSoftwareDecoderFallback;
    @FXML
    Label softwareDecoderFallbackSummary;
    @FXML
    Button resetButton;

    @FXML
    VBox advancedRenderingSettings;
    @FXML
    VBox vulkanRenderingSettings;
    @FXML
    VBox fsrUpscalingAdvancedSettings;
    @FXML
    VBox metalRenderingSettings;

    /**
     * Platform permission from AppUtil, fixed once in initFramePacingSettings. On Linux,
     * checkFramePacingViewBehaviour can still hide the section for a rendering type without
     * support, so the key handlers that read only this flag and those that read
     * framePacingSettings.isVisible() can differ there.
     */
    private boolean isFramePacingSettingVisible;
    private boolean isFrameGenerationSettingSupported;
    /**
     * Localized label of the no-shader choice. buildCustomShaderValues always puts it first, and
     * the save handler turns it into an empty string, so it is never stored as a file name.
     */
    private String customShaderOffValue;
    private final ObservableList<String> customShaderItems = FXCollections.observableArrayList();
    /**
     * videoDecoderItems holds the localized labels and videoDecoderKeys the keys they were built
     * from, in the same order. refreshVideoDecoderItems compares a new key list against the stored
     * keys before rebuilding both.
     */
    private final ObservableList<String> videoDecoderItems = FXCollections.observableArrayList();
    private final List<String> videoDecoderKeys = new ArrayList<>();

    /**
     * FXML loading happens inside the constructor, so initialize and all row building finish
     * before it returns. The view model has to exist first because the loader injects it together
     * with this code-behind.
     */
    public VideoSettingsView(Node parentSettingEntryNode) {
        this.parentSettingEntryNode = parentSettingEntryNode;
        this.videoSettingsViewModel = new VideoSettingsViewModel();
        FluentViewLoader.fxmlView(VideoSettingsView.class)
                .viewModel(videoSettingsViewModel)
                .codeBehind(this)
                .root(this)
                .resourceBundle(LocalizationManager.getResourceBundle())
                .load();
    }

    /**
     * Order matters. initAppleVsrSettings must run before initCheckBoxes, because the last
     * setHdrBehaviour call there can clear HDR and fire a listener that calls
     * refreshAppleVsrStates. initFramePacingSettings must precede initVideoSettingsUiBehaviour,
     * whose frame pacing check reads the platform flag. initFocusManager must come after every row
     * builder, since it registers the switches and the map contents. initComboBoxes also sets
     * customShaderOffValue before anything reads it.
     */
    @Override
    public void initialize(URL location, ResourceBundle resources) {
        initLocalization();
        initScrollPane();
        initShaderImport();
        initComboBoxes();
        initNeuralRenderingSettings();
        initRtxVideoSwitchSettings();
        initAppleVsrSettings();
        initCheckBoxes();
        initResetButton();
        initFramePacingSettings();
        initVideoSettingsUiBehaviour();
        initFocusManager();
        initMetalFXSupport();
    }

    private void initScrollPane() {
        // When the scroll pane itself takes focus, for example by traversal, focus is handed on to
        // the last focused setting control. runLater defers the request until the current focus
        // change has finished.
        settingsScrollPane.focusedProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue) {
                Platform.runLater(() -> {
                    FocusManager focusManager = FocusManager.getInstance();
                    focusManager.requestFocusForLastFocusedElementOfParent(FocusParent.SETTING_VIEW);
                });
            }
        });
    }

    /**
     * Public refresh for when the view is shown again. The scroll position goes back to the top,
     * and on macOS the super resolution dropdown is reset to its stored value and the AppleVsr
     * section is re-evaluated, starting preparation if it has not yet run. The custom shader list
     * is then re-read so newly added files appear.
     */
    public void updateValues() {
        settingsScrollPane.setVvalue(0);

        if (PlatformEnum.MACOS.equals(Main.CURRENT_PLATFORM)) {
            comboBoxSuperResolution.setValue(LocalizationManager.getString(videoSettingsViewModel.getDefaultSuperResolutionValue()));
            checkAppleVsrViewBehaviour();

            if (!appleVsrPrepared) {
                prepareAppleVsr();
            }
        }
        refreshCustomShaderItems();
    }

    /**
     * Entry from the settings list on the right side. The rendering engine dropdown is the top
     * row, since its up callback does nothing, so focus lands there and the row is scrolled into
     * view.
     */
    public void initRightNavigation() {
        comboBoxVideoRendering.requestFocus();
        ScrollPaneUtil.scrollToSettingSection(settingsScrollPane, comboBoxVideoRendering, headerLabel);
    }

    /**
     * Builds the dialog data with both buttons, publishes it and only then shows the dialog
     * overlay. Both answers first return focus to the remembered setting; only yes then calls
     * resetSettings.
     */
    private void showResetConfirmationDialog() {
        DialogDataTrampoline.getInstance().publishData(new DialogDataTrampoline.DialogData("resetSettings", "resetSettingsHint", false,
                new DialogDataTrampoline.DialogData.DialogButtonData("no", () -> FocusManager.getInstance().requestFocusForLastFocusedElementOfParent(FocusParent.SETTING_VIEW)),
                new DialogDataTrampoline.DialogData.DialogButtonData("yes", () -> {
                    FocusManager.getInstance().requestFocusForLastFocusedElementOfParent(FocusParent.SETTING_VIEW);
                    resetSettings();
                }), DialogDataTrampoline.DialogData.DialogHeight.SMALL));
        OverlayManager.getInstance().showOverlay(OverlayType.DIALOG);
    }

    /**
     * The view model resets the stored values first. Each control is then pushed back to the value
     * the view model now reports, so what is shown matches storage. Controls that are built from
     * enums are refreshed through their maps.
     */
    private void resetSettings() {
        videoSettingsViewModel.resetSettings();

        comboBoxVideoDecoder.setValue(LocalizationManager.getString(videoSettingsViewModel.getDefaultVideoDecoderValue()));

        checkboxHevc.setSelected(videoSettingsViewModel.getDefaultHevcDecoder());
        checkboxHdr.setSelected(videoSettingsViewModel.getDefaultHdr());
        checkboxVsync.setSelected(videoSettingsViewModel.getDefaultVsync());
        comboBoxVideoRendering.setValue(LocalizationManager.getString(videoSettingsViewModel.getDefaultVideoRenderingValue()));
        comboBoxSuperResolution.setValue(LocalizationManager.getString(videoSettingsViewModel.getDefaultSuperResolutionValue()));
        comboBoxRenderingPreset.setValue(LocalizationManager.getString(videoSettingsViewModel.getDefaultVideoRenderingPresetValue()));
        comboBoxFsrUpscaling.setValue(LocalizationManager.getString(videoSettingsViewModel.getDefaultFsrUpscalingValue()));
        comboBoxFsrSharpening.setValue(videoSettingsViewModel.getDefaultFsrSharpeningValue());
        // Off is the reset state of the custom shader, matching the empty string the save handler
        // stores for it.
        comboBoxCustomShader.setValue(customShaderOffValue);

        comboBoxFramePacing.setValue(LocalizationManager.getString(videoSettingsViewModel.getDefaultVideoFramePacingValue()));
        comboBoxFrameGeneration.setValue(LocalizationManager.getString(videoSettingsViewModel.getDefaultFrameGenerationValue()));

        checkboxErrorConcealment.setSelected(videoSettingsViewModel.getDefaultErrorConcealment());

        checkboxBitstreamParsing.setSelected(videoSettingsViewModel.getDefaultBitstreamParsing());

        checkboxSoftwareDecoderFallback.setSelected(videoSettingsViewModel.getDefaultSoftwareDecoderFallback());

        // The neural rendering dropdown and every row map are set from the view model even while
        // their sections are hidden, so the values are already correct when a section appears
        // later.
        comboBoxNeuralRendering.setValue(videoSettingsViewModel.getDefaultNeuralRenderingValue());
        neuralDeveloperBoxes.forEach((setting, box) -> box.setValue(videoSettingsViewModel.getDlssSettingValue(setting)));
        dlss45Boxes.forEach((setting, box) -> box.setValue(videoSettingsViewModel.getDlssSettingValue(setting)));
        rtxVideoBoxes.forEach((setting, box) -> box.setValue(videoSettingsViewModel.getDlssSettingValue(setting)));
        // The visible neural group is re-derived from the reset dropdown's selected index.
        showSettingsOfSelectedMode();

        // The RTX video switch and its option boxes are reset the same way, and then the option
        // rows are shown or hidden from the reset switch state.
        rtxVideoSwitch.setValue(videoSettingsViewModel.getDlssSettingValue(RtxVideoSwitchSetting.RTX_VIDEO));
        rtxVideoSwitchBoxes.forEach((setting, box) -> box.setValue(videoSettingsViewModel.getDlssSettingValue(setting)));
        showRtxVideoSwitchOptionRows();

        // The AppleVsr controls are built on every platform, but they are only reset on macOS, and
        // checkAppleVsrViewBehaviour then refreshes their choices and states.
        if (PlatformEnum.MACOS.equals(Main.CURRENT_PLATFORM)) {
            appleVsrSwitch.setValue(videoSettingsViewModel.getDlssSettingValue(AppleVsrSwitchSetting.APPLE_VSR));
            appleNoiseFilterSwitch.setValue(videoSettingsViewModel.getDlssSettingValue(AppleVsrSwitchSetting.NOISE_FILTER));
            checkAppleVsrViewBehaviour();
        }

        // Decoder choices are re-read last, as in the rendering dropdown's change handler, and
        // rebuilt only if the key list changed.
        refreshVideoDecoderItems();
    }

    /**
     * HDR stays usable only while HEVC is on and the saved rendering type supports HDR. Otherwise
     * it is unchecked as well as disabled; if it was checked, its listener saves false. Example:
     * HEVC on with a null rendering type still disables HDR, because mustDisableHdr treats null as
     * no support.
     */
    private void setHdrBehaviour(boolean isHevcEnabled) {
        if (isHevcEnabled && !mustDisableHdr()) {
            checkboxHdr.setDisable(false);
        } else {
            checkboxHdr.setSelected(false);
            checkboxHdr.setDisable(true);
        }
    }

    private boolean mustDisableHdr() {
        VideoRenderingType videoRenderingType = videoSettingsViewModel.getCurrentVideoRenderingType();
        return videoRenderingType == null || !videoRenderingType.supportsHdr();
    }

    private void checkVideoDecoderViewBehaviour() {
        if (!PlatformEnum.MACOS.equals(Main.CURRENT_PLATFORM)) {
            return;
        }

        // The video decoder setting is hidden on macOS
        videoDecoderSettings.setVisible(false);
        // setManaged(false) also removes the row from layout, so no empty gap remains. The other
        // section toggles here change visibility and managed state together in the same way.
        videoDecoderSettings.setManaged(false);
    }

    /**
     * Each of the four sections is decided on its own from the saved rendering type, and a null
     * type hides all four. The advanced block needs upscaling support and excludes METAL, which
     * has its own section. Example: a VULKAN type with upscaling support shows both the advanced
     * block and the Vulkan block.
     */
    private void checkVideoRenderingViewBehaviour() {
        VideoRenderingType videoRenderingType = videoSettingsViewModel.getCurrentVideoRenderingType();

        if (videoRenderingType != null && videoRenderingType.supportsUpscaling() && (videoRenderingType != VideoRenderingType.METAL)) {
            advancedRenderingSettings.setVisible(true);
            advancedRenderingSettings.setManaged(true);
        } else {
            advancedRenderingSettings.setVisible(false);
            advancedRenderingSettings.setManaged(false);
        }

        if (videoRenderingType != null && videoRenderingType.supportsVsyncSetting()) {
            vsyncSettings.setVisible(true);
            vsyncSettings.setManaged(true);
        } else {
            vsyncSettings.setVisible(false);
            vsyncSettings.setManaged(false);
        }

        if (Objects.equals(VideoRenderingType.VULKAN, videoRenderingType) || Objects.equals(videoRenderingType, VideoRenderingType.VULKAN_COMPATIBILITY)) {
            vulkanRenderingSettings.setVisible(true);
            vulkanRenderingSettings.setManaged(true);
        } else {
            vulkanRenderingSettings.setVisible(false);
            vulkanRenderingSettings.setManaged(false);
        }

        if (Objects.equals(VideoRenderingType.METAL, videoRenderingType)) {
            metalRenderingSettings.setVisible(true);
            metalRenderingSettings.setManaged(true);
        } else {
            metalRenderingSettings.setVisible(false);
            metalRenderingSettings.setManaged(false);
        }
    }

    /**
     * The sharpening rows appear only for ENABLED_ADVANCED; any other value, including null, hides
     * them.
     */
    private void checkFsrUpscalingBehaviour() {
        FsrUpscaling currentFsrUpscalingType = videoSettingsViewModel.getCurrentFsrUpscalingType();
        if (Objects.equals(FsrUpscaling.ENABLED_ADVANCED, currentFsrUpscalingType)) {
            fsrUpscalingAdvancedSettings.setVisible(true);
            fsrUpscalingAdvancedSettings.setManaged(true);
        } else {
            fsrUpscalingAdvancedSettings.setVisible(false);
            fsrUpscalingAdvancedSettings.setManaged(false);
        }
    }

    /**
     * On other platforms the section's visibility comes only from initFramePacingSettings. On
     * Linux, whenever the section is hidden the view model also saves OFF, so a hidden pacing mode
     * does not stay active.
     */
    private void checkFramePacingViewBehaviour() {
        // Only adjusted on Linux, depending on the rendering engine
        if (!PlatformEnum.LINUX.equals(Main.CURRENT_PLATFORM)) {
            return;
        }

        VideoRenderingType videoRenderingType = videoSettingsViewModel.getCurrentVideoRenderingType();
        if (isFramePacingSettingVisible && (videoRenderingType != null && videoRenderingType.supportsFramePacingSetting())) {
            framePacingSettings.setVisible(true);
            framePacingSettings.setManaged(true);
        } else {
            framePacingSettings.setVisible(false);
            framePacingSettings.setManaged(false);
            videoSettingsViewModel.saveFramePacing(FramePacingMode.OFF.toString());
        }
    }

    /**
     * Frame generation needs both the platform flag and rendering type support. Unlike frame
     * pacing, hiding it does not change the saved value.
     */
    private void checkFrameGenerationViewBehaviour() {
        VideoRenderingType renderingType = videoSettingsViewModel.getCurrentVideoRenderingType();
        boolean visible = isFrameGenerationSettingSupported && renderingType != null && renderingType.supportsFrameGeneration();
        frameGenerationSettings.setVisible(visible);
        frameGenerationSettings.setManaged(visible);
    }

    /**
     * Called when frame generation is enabled. If pacing is offered on this platform and currently
     * OFF, the pacing dropdown is moved to the lowest-latency value, because generation is meant
     * to run with pacing.
     */
    private void enableFramePacingForFrameGeneration() {
        if (!isFramePacingSettingVisible) {
            return;
        }

        if (Objects.equals(FramePacingMode.OFF, videoSettingsViewModel.getCurrentFramePacingMode())) {
            comboBoxFramePacing.setValue(LocalizationManager.getString(videoSettingsViewModel.getVideoFramePacingLowestLatencyValue()));
        }
    }

    /**
     * Counterpart of enableFramePacingForFrameGeneration. When pacing has become OFF and
     * generation is still ENABLED, generation is set to the first entry of
     * getFrameGenerationStrings(). Nothing happens where pacing is not offered.
     */
    private void disableFrameGenerationWithoutFramePacing() {
        if (!isFramePacingSettingVisible) {
            return;
        }

        if (Objects.equals(FrameGeneration.ENABLED, videoSettingsViewModel.getCurrentFrameGeneration())) {
            comboBoxFrameGeneration.setValue(LocalizationManager.getString(videoSettingsViewModel.getFrameGenerationStrings()[0]));
        }
    }

    /**
     * Most texts are fixed keys, but the HDR summary has separate texts for macOS, Windows and all
     * other platforms. The rendering engine summary is set only for Windows, Linux and macOS.
     */
    private void initLocalization() {
        headerLabel.setText(LocalizationManager.getString("videoSettingsTitle"));

        // Video decoder
        videoDecoderLabel.setText(LocalizationManager.getString("videoDecoder"));
        videoDecoderLabelSummary.setText(LocalizationManager.getString("videoDecoderSummary"));

        // Hevc decoder
        hevcLabel.setText(LocalizationManager.getString("hevc"));
        hevcLabelSummary.setText(LocalizationManager.getString("hevcSummary"));

        // HDR
        hdrLabel.setText(LocalizationManager.getString("hdr"));
        if (PlatformEnum.MACOS.equals(Main.CURRENT_PLATFORM)) {
            hdrLabelSummary.setText(LocalizationManager.getString("hdrSummaryMac"));
        } else if (PlatformEnum.WINDOWS.equals(Main.CURRENT_PLATFORM)) {
            hdrLabelSummary.setText(LocalizationManager.getString("hdrSummaryWindows"));
        } else {
            hdrLabelSummary.setText(LocalizationManager.getString("hdrSummary"));
        }

        // Rendering Engine
        videoRenderingLabel.setText(LocalizationManager.getString("videoRenderingEngine"));

        if (PlatformEnum.WINDOWS.equals(Main.CURRENT_PLATFORM)) {
            videoRenderingLabelSummary.setText(LocalizationManager.getString("videoRenderingEngineSummary"));
        } else if (PlatformEnum.LINUX.equals(Main.CURRENT_PLATFORM)) {
            videoRenderingLabelSummary.setText(LocalizationManager.getString("videoRenderingEngineSummaryLinux"));
        } else if (PlatformEnum.MACOS.equals(Main.CURRENT_PLATFORM)) {
            videoRenderingLabelSummary.setText(LocalizationManager.getString("videoRenderingEngineSummaryMacOS"));
        }

        superResolutionLabel.setText(LocalizationManager.getString("upscalingSuperResolution"));
        superResolutionLabelSummary.setText(LocalizationManager.getString("upscalingSuperResolutionSummary"));

        // Vsync
        vsyncLabel.setText(LocalizationManager.getString("vsync"));
        vsyncLabelSummary.setText(LocalizationManager.getString("vsyncSummary"));

        // Rendering preset
        renderingPresetLabel.setText(LocalizationManager.getString("renderingPreset"));
        renderingPresetLabelSummary.setText(LocalizationManager.getString("renderingPresetSummary"));

        // FSR Upscaling
        fsrUpscalingLabel.setText(LocalizationManager.getString("fsrUpscaling"));
        fsrUpscalingLabelSummary.setText(LocalizationManager.getString("fsrUpscalingSummary"));

        // FSR Sharpening
        fsrSharpeningLabel.setText(LocalizationManager.getString("fsrSharpening"));
        fsrSharpeningLabelSummary.setText(LocalizationManager.getString("fsrSharpeningSummary"));

        customShaderLabel.setText(LocalizationManager.getString("customShader"));
        customShaderLabelSummary.setText(LocalizationManager.getString("customShaderSummary"));

        importShaderLabel.setText(LocalizationManager.getString("importShader"));
        importShaderButton.setText(LocalizationManager.getString("importShaderButton"));
        importShaderLabelSummary.setText(LocalizationManager.getString("importShaderSummary"));

        // Frame Pacing
        framePacingLabel.setText(LocalizationManager.getString("framePacingTitle"));
        framePacingLabelSummary.setText(LocalizationManager.getString("framePacingSummary"));

        // Frame Generation
        frameGenerationLabel.setText(LocalizationManager.getString("frameGenerationTitle"));
        frameGenerationLabelSummary.setText(LocalizationManager.getString("frameGenerationSummary"));

        // Error Concealment
        errorConcealmentLabel.setText(LocalizationManager.getString("errorConcealmentTitle"));
        errorConcealmentLabelSummary.setText(LocalizationManager.getString("errorConcealmentSummary"));

        // Bitstream Parsing
        bitstreamParsingLabel.setText(LocalizationManager.getString("bitstreamParsingTitle"));
        bitstreamParsingLabelSummary.setText(LocalizationManager.getString("bitstreamParsingSummary"));

        // Software Decoder Fallback
        softwareDecoderFallbackLabel.setText(LocalizationManager.getString("useSoftwareDecoderFallbackTitle"));
        softwareDecoderFallbackSummary.setText(LocalizationManager.getString("useSoftwareDecoderFallbackSummary"));

        // Reset Button
        resetButton.setText(LocalizationManager.getString("resetTitle"));
    }

    /**
     * Each main dropdown gets its stored value, three focus callbacks (previous row, next row,
     * left), a change handler that saves through the view model, and its choices. Screen order is
     * encoded in these callbacks and in the checkbox key filters, so adding or moving a row means
     * updating its neighbours in both places.
     */
    private void initComboBoxes() {
        // Video Rendering
        ComboBoxUtil.configureSettingsComboBox(comboBoxVideoRendering,
                videoSettingsViewModel.getDefaultVideoRenderingValue(),
                () -> {
                },
                () -> {
                    // On macOS the decoder row is hidden, so DOWN goes to super resolution while
                    // the Metal section is visible and not disabled, and otherwise to HEVC. On
                    // other platforms it goes to the decoder dropdown.
                    if (PlatformEnum.MACOS.equals(Main.CURRENT_PLATFORM)) {
                        if (metalRenderingSettings.isVisible() && !metalRenderingSettings.isDisable()) {
                            if (metalRenderingSettings.isVisible()) {
                                comboBoxSuperResolution.requestFocus();
                                ScrollPaneUtil.scrollToSettingSection(settingsScrollPane, metalRenderingSettings, headerLabel);
                            } else {
                                checkboxHevc.requestFocus();
                                ScrollPaneUtil.scrollToSettingSection(settingsScrollPane, checkboxHevc, headerLabel);
                            }
                        } else {
                            checkboxHevc.requestFocus();
                            ScrollPaneUtil.scrollToSettingSection(settingsScrollPane, checkboxHevc, headerLabel);
                        }
                    } else {
                        comboBoxVideoDecoder.requestFocus();
                        ScrollPaneUtil.scrollToSettingSection(settingsScrollPane, comboBoxVideoDecoder, headerLabel);
                    }
                }, () -> {
                    parentSettingEntryNode.requestFocus();
                }, value -> {
                    // The engine is saved first, so every later step reads the new type. The
                    // decoder list is refreshed, the HDR rule is re-applied, and then each section
                    // check runs.
                    videoSettingsViewModel.saveVideoRendering(value);

                    refreshVideoDecoderItems();
                    setHdrBehaviour(checkboxHevc.isSelected());
                    checkVideoRenderingViewBehaviour();
                    checkFramePacingViewBehaviour();
                    checkFrameGenerationViewBehaviour();
                    checkNeuralRenderingViewBehaviour();
                    checkRtxVideoSwitchViewBehaviour();
                    checkAppleVsrViewBehaviour();
                }, videoSettingsViewModel.getVideoRenderingKeyString());

        // Video Decoder
        videoDecoderKeys.addAll(List.of(videoSettingsViewModel.getVideoDecoderKeyString()));
        videoDecoderItems.setAll(ComboBoxUtil.buildComboBoxList(videoDecoderKeys.toArray(String[]::new)));
        ComboBoxUtil.configureSettingsComboBox(comboBoxVideoDecoder,
                LocalizationManager.getString(videoSettingsViewModel.getDefaultVideoDecoderValue()),
                () -> {
                    comboBoxVideoRendering.requestFocus();
                    ScrollPaneUtil.scrollToSettingSection(settingsScrollPane, comboBoxVideoRendering, headerLabel);
                },
                () -> {
                    // Same rule as the rendering dropdown's DOWN on macOS: super resolution only
                    // while the Metal section is visible and enabled, otherwise HEVC.
                    if (metalRenderingSettings.isVisible() && !metalRenderingSettings.isDisable()) {
                        comboBoxSuperResolution.requestFocus();
                        ScrollPaneUtil.scrollToSettingSection(settingsScrollPane, comboBoxSuperResolution, headerLabel);
                    } else {
                        checkboxHevc.requestFocus();
                        ScrollPaneUtil.scrollToSettingSection(settingsScrollPane, checkboxHevc, headerLabel);
                    }
                }, () -> {
                    parentSettingEntryNode.requestFocus();
                }, videoSettingsViewModel::saveVideoDecoder, videoDecoderItems, videoDecoderKeys);

        // Super Resolution
        ComboBoxUtil.configureSettingsComboBox(comboBoxSuperResolution,
                videoSettingsViewModel.getDefaultSuperResolutionValue(),
                () -> {
                    comboBoxVideoRendering.requestFocus();
                    ScrollPaneUtil.scrollToSettingSection(settingsScrollPane, comboBoxVideoRendering, headerLabel);
                }, () -> {
                    checkboxHevc.requestFocus();
                    ScrollPaneUtil.scrollToSettingSection(settingsScrollPane, checkboxHevc, headerLabel);
                }, () -> {
                    parentSettingEntryNode.requestFocus();
                }, videoSettingsViewModel::saveSuperResolution, videoSettingsViewModel.getSuperResolutionKeyString());

        // Rendering Preset
        ComboBoxUtil.configureSettingsComboBox(comboBoxRenderingPreset,
                videoSettingsViewModel.getDefaultVideoRenderingPresetValue(),
                () -> {
                    // A disabled checkbox cannot take focus, so UP skips HDR and goes to HEVC when
                    // HDR is disabled.
                    if (checkboxHdr.isDisable()) {
                        checkboxHevc.requestFocus();
                        ScrollPaneUtil.scrollToSettingSection(settingsScrollPane, checkboxHevc, headerLabel);
                    } else {
                        checkboxHdr.requestFocus();
                        ScrollPaneUtil.scrollToSettingSection(settingsScrollPane, checkboxHdr, headerLabel);
                    }
                }, () -> {
                    comboBoxCustomShader.requestFocus();
                    ScrollPaneUtil.scrollToSettingSection(settingsScrollPane, customShaderContainer, headerLabel);
                }, () -> {
                    parentSettingEntryNode.requestFocus();
                }, videoSettingsViewModel::saveVideoRenderingPreset, videoSettingsViewModel.getVideoRenderingPresetKeyString());

        // Custom shaders
        customShaderOffValue = LocalizationManager.getString("customShaderOff");
        List<String> customShaderFileNames = videoSettingsViewModel.getCustomShaderFileNames();
        customShaderItems.setAll(buildCustomShaderValues(customShaderFileNames));

        // An empty configured file name is shown as Off. The configured name is looked up against
        // the file names just listed.
        String configuredCustomShader = videoSettingsViewModel.getConfiguredCustomShaderFile(customShaderFileNames);
        // refreshCustomShaderItems is registered as the dropdown's open action, so the list is
        // re-read when the dropdown is opened.
        comboBoxCustomShader.setOnOpenAction(this::refreshCustomShaderItems);
        ComboBoxUtil.configureSettingsComboBox(comboBoxCustomShader,
                configuredCustomShader.isEmpty() ? customShaderOffValue : configuredCustomShader,
                () -> {
                    comboBoxRenderingPreset.requestFocus();
                    ScrollPaneUtil.scrollToSettingSection(settingsScrollPane, comboBoxRenderingPreset, headerLabel);
                }, () -> {
                    importShaderButton.requestFocus();
                    ScrollPaneUtil.scrollToSettingSection(settingsScrollPane, importShaderContainer, headerLabel);
                }, () -> {
                    parentSettingEntryNode.requestFocus();
                }, value -> videoSettingsViewModel.saveCustomShaderFile(Objects.equals(customShaderOffValue, value) ? "" : value),
                customShaderItems);

        // Fsr
        ComboBoxUtil.configureSettingsComboBox(comboBoxFsrUpscaling,
                videoSettingsViewModel.getDefaultFsrUpscalingValue(),
                () -> {
                    // UP goes to the shader import row when the Vulkan block is shown, otherwise
                    // to HDR, or to HEVC if HDR is disabled.
                    if (vulkanRenderingSettings.isVisible()) {
                        importShaderButton.requestFocus();
                        ScrollPaneUtil.scrollToSettingSection(settingsScrollPane, importShaderContainer, headerLabel);
                    } else {
                        if (checkboxHdr.isDisable()) {
                            checkboxHevc.requestFocus();
                            ScrollPaneUtil.scrollToSettingSection(settingsScrollPane, checkboxHevc, headerLabel);
                        } else {
                            checkboxHdr.requestFocus();
                            ScrollPaneUtil.scrollToSettingSection(settingsScrollPane, checkboxHdr, headerLabel);
                        }
                    }
                }, () -> {
                    // DOWN goes to the first shown of sharpening, vsync and frame pacing, and
                    // falls through to error concealment.
                    if (fsrUpscalingAdvancedSettings.isVisible()) {
                        comboBoxFsrSharpening.requestFocus();
                        ScrollPaneUtil.scrollToSettingSection(settingsScrollPane, fsrUpscalingAdvancedSettings, headerLabel);
                    } else if (vsyncSettings.isVisible()) {
                        checkboxVsync.requestFocus();
                        ScrollPaneUtil.scrollToSettingSection(settingsScrollPane, checkboxVsync, headerLabel);
                    } else if (framePacingSettings.isVisible()) {
                        comboBoxFramePacing.requestFocus();
                        ScrollPaneUtil.scrollToSettingSection(settingsScrollPane, framePacingSettings, headerLabel);
                    } else {
                        checkboxErrorConcealment.requestFocus();
                        ScrollPaneUtil.scrollToSettingSection(settingsScrollPane, checkboxErrorConcealment, headerLabel);
                    }
                }, () -> {
                    parentSettingEntryNode.requestFocus();
                }, (String value) -> {
                    // The new value may be ENABLED_ADVANCED or may leave it, so the sharpening
                    // rows are re-checked right after saving.
                    videoSettingsViewModel.saveFsrUpscaling(value);
                    checkFsrUpscalingBehaviour();
                }, videoSettingsViewModel.getFsrUpscalingStrings());

        // Fsr Sharpening
        ComboBoxUtil.configureSettingsComboBox(comboBoxFsrSharpening,
                videoSettingsViewModel.getDefaultFsrSharpeningValue(),
                () -> {
                    comboBoxFsrUpscaling.requestFocus();
                    ScrollPaneUtil.scrollToSettingSection(settingsScrollPane, comboBoxFsrUpscaling, headerLabel);
                }, () -> {
                    if (vsyncSettings.isVisible()) {
                        checkboxVsync.requestFocus();
                        ScrollPaneUtil.scrollToSettingSection(settingsScrollPane, checkboxVsync, headerLabel);
                    } else if (framePacingSettings.isVisible()) {
                        comboBoxFramePacing.requestFocus();
                        ScrollPaneUtil.scrollToSettingSection(settingsScrollPane, framePacingSettings, headerLabel);
                    } else {
                        checkboxErrorConcealment.requestFocus();
                        ScrollPaneUtil.scrollToSettingSection(settingsScrollPane, checkboxErrorConcealment, headerLabel);
                    }
                }, () -> {
                    parentSettingEntryNode.requestFocus();
                }, videoSettingsViewModel::saveFsrSharpening, VideoSettingsViewModel.getFsrSharpeningStrings());

        // Frame Pacing
        ComboBoxUtil.configureSettingsComboBox(comboBoxFramePacing,
                videoSettingsViewModel.getDefaultVideoFramePacingValue(),
                () -> {
                    if (vsyncSettings.isVisible()) {
                        checkboxVsync.requestFocus();
                        ScrollPaneUtil.scrollToSettingSection(settingsScrollPane, checkboxVsync, headerLabel);
                    } else if (advancedRenderingSettings.isVisible()) {
                        if (fsrUpscalingAdvancedSettings.isVisible()) {
                            comboBoxFsrSharpening.requestFocus();
                            ScrollPaneUtil.scrollToSettingSection(settingsScrollPane, fsrUpscalingAdvancedSettings, headerLabel);
                        } else {
                            comboBoxFsrUpscaling.requestFocus();
                            ScrollPaneUtil.scrollToSettingSection(settingsScrollPane, comboBoxFsrUpscaling, headerLabel);
                        }
                    } else {
                        if (checkboxHdr.isDisable()) {
                            checkboxHevc.requestFocus();
                            ScrollPaneUtil.scrollToSettingSection(settingsScrollPane, checkboxHevc, headerLabel);
                        } else {
                            checkboxHdr.requestFocus();
                            ScrollPaneUtil.scrollToSettingSection(settingsScrollPane, checkboxHdr, headerLabel);
                        }
                    }
                }, () -> {
                    if (frameGenerationSettings.isVisible()) {
                        comboBoxFrameGeneration.requestFocus();
                        ScrollPaneUtil.scrollToSettingSection(settingsScrollPane, frameGenerationSettings, headerLabel);
                    } else {
                        checkboxErrorConcealment.requestFocus();
                        ScrollPaneUtil.scrollToSettingSection(settingsScrollPane, checkboxErrorConcealment, headerLabel);
                    }
                }, () -> {
                    parentSettingEntryNode.requestFocus();
                }, pacing -> {
                    // The saved mode, not the label, decides the follow-up. Turning pacing OFF may
                    // also force frame generation back through
                    // disableFrameGenerationWithoutFramePacing.
                    videoSettingsViewModel.saveFramePacing(pacing);
                    if (Objects.equals(FramePacingMode.OFF, videoSettingsViewModel.getCurrentFramePacingMode())) {
                        disableFrameGenerationWithoutFramePacing();
                    }
                }, videoSettingsViewModel.getVideoFramePacingStrings());

        // Frame Generation
        ComboBoxUtil.configureSettingsComboBox(comboBoxFrameGeneration,
                videoSettingsViewModel.getDefaultFrameGenerationValue(),
                () -> {
                    comboBoxFramePacing.requestFocus();
                    ScrollPaneUtil.scrollToSettingSection(settingsScrollPane, framePacingSettings, headerLabel);
                }, () -> {
                    checkboxErrorConcealment.requestFocus();
                    ScrollPaneUtil.scrollToSettingSection(settingsScrollPane, checkboxErrorConcealment, headerLabel);
                }, () -> {
                    parentSettingEntryNode.requestFocus();
                }, generation -> {
                    // Turning generation on may also move pacing off OFF through
                    // enableFramePacingForFrameGeneration, which keeps the two settings consistent
                    // from either side.
                    videoSettingsViewModel.saveFrameGeneration(generation);
                    if (Objects.equals(FrameGeneration.ENABLED, videoSettingsViewModel.getCurrentFrameGeneration())) {
                        enableFramePacingForFrameGeneration();
                    }
                }, videoSettingsViewModel.getFrameGenerationStrings());
    }

    /**
     * Each checkbox is set from its stored value before its listener is added, so loading does not
     * write the value back. Event filters run before the checkbox's own key handling, and
     * consuming UP, DOWN or LEFT replaces the default traversal. On macOS, ENTER toggles the box
     * explicitly and is not consumed.
     */
    private void initCheckBoxes() {
        // Hevc checkbox
        checkboxHevc.setSelected(videoSettingsViewModel.getDefaultHevcDecoder());
        checkboxHevc.selectedProperty().addListener((observable, oldValue, newValue) -> {
            videoSettingsViewModel.saveHevcDecoder(newValue);
            setHdrBehaviour(newValue);
        });
        checkboxHevc.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
            if (event.getCode() == KeyCode.UP) {
                // UP prefers super resolution while the Metal section is visible and enabled, then
                // the decoder row if it is shown, and otherwise the rendering dropdown.
                if (metalRenderingSettings.isVisible() && !metalRenderingSettings.isDisable()) {
                    comboBoxSuperResolution.requestFocus();
                    ScrollPaneUtil.scrollToSettingSection(settingsScrollPane, comboBoxSuperResolution, headerLabel);
                } else {
                    if (videoDecoderSettings.isVisible()) {
                        comboBoxVideoDecoder.requestFocus();
                        ScrollPaneUtil.scrollToSettingSection(settingsScrollPane, comboBoxVideoDecoder, headerLabel);
                    } else {
                        comboBoxVideoRendering.requestFocus();
                        ScrollPaneUtil.scrollToSettingSection(settingsScrollPane, comboBoxVideoRendering, headerLabel);
                    }
                }

                event.consume();
            } else if (event.getCode().equals(KeyCode.DOWN)) {
                // With HDR disabled, DOWN skips it: the rendering preset if the Vulkan block is
                // shown, otherwise FSR upscaling inside the advanced block, then vsync, then frame
                // pacing if the platform offers it, then error concealment.
                if (checkboxHdr.isDisable()) {
                    if (advancedRenderingSettings.isVisible()) {
                        if (vulkanRenderingSettings.isVisible()) {
                            comboBoxRenderingPreset.requestFocus();
                            ScrollPaneUtil.scrollToSettingSection(settingsScrollPane, renderingPresetContainer, headerLabel);
                        } else {
                            comboBoxFsrUpscaling.requestFocus();
                            ScrollPaneUtil.scrollToSettingSection(settingsScrollPane, comboBoxFsrUpscaling, headerLabel);
                        }
                    } else if (vsyncSettings.isVisible()) {
                        checkboxVsync.requestFocus();
                        ScrollPaneUtil.scrollToSettingSection(settingsScrollPane, checkboxVsync, headerLabel);
                    } else if (isFramePacingSettingVisible) {
                        comboBoxFramePacing.requestFocus();
                        ScrollPaneUtil.scrollToSettingSection(settingsScrollPane, comboBoxFramePacing, headerLabel);
                    } else {
                        checkboxErrorConcealment.requestFocus();
                        ScrollPaneUtil.scrollToSettingSection(settingsScrollPane, checkboxErrorConcealment, headerLabel);
                    }
                } else {
                    checkboxHdr.requestFocus();
                    ScrollPaneUtil.scrollToSettingSection(settingsScrollPane, checkboxHdr, headerLabel);
                }
                event.consume();
            } else if (event.getCode() == KeyCode.LEFT) {
                parentSettingEntryNode.requestFocus();
                event.consume();
            } else if (PlatformEnum.MACOS.equals(Main.CURRENT_PLATFORM) && event.getCode() == KeyCode.ENTER) {
                checkboxHevc.setSelected(!checkboxHevc.isSelected());
            }
        });

        // HDR checkbox
        checkboxHdr.setSelected(videoSettingsViewModel.getDefaultHdr());
        checkboxHdr.selectedProperty().addListener((observable, oldValue, newValue) -> {
            videoSettingsViewModel.savHdr(newValue);
            // The HDR value can change what the AppleVsr rows allow, so their states and notes are
            // refreshed while that section is shown.
            if (appleVsrSettings.isVisible()) {
                refreshAppleVsrStates();
            }
        });
        checkboxHdr.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
            if (event.getCode() == KeyCode.UP) {
                checkboxHevc.requestFocus();
                ScrollPaneUtil.scrollToSettingSection(settingsScrollPane, checkboxHevc, headerLabel);

                event.consume();
            } else if (event.getCode().equals(KeyCode.DOWN)) {
                if (advancedRenderingSettings.isVisible()) {
                    if (vulkanRenderingSettings.isVisible()) {
                        comboBoxRenderingPreset.requestFocus();
                        ScrollPaneUtil.scrollToSettingSection(settingsScrollPane, renderingPresetContainer, headerLabel);
                    } else {
                        comboBoxFsrUpscaling.requestFocus();
                        ScrollPaneUtil.scrollToSettingSection(settingsScrollPane, comboBoxFsrUpscaling, headerLabel);
                    }
                } else if (vsyncSettings.isVisible()) {
                    checkboxVsync.requestFocus();
                    ScrollPaneUtil.scrollToSettingSection(settingsScrollPane, checkboxVsync, headerLabel);
                } else if (isFramePacingSettingVisible) {
                    comboBoxFramePacing.requestFocus();
                    ScrollPaneUtil.scrollToSettingSection(settingsScrollPane, comboBoxFramePacing, headerLabel);
                } else {
                    checkboxErrorConcealment.requestFocus();
                    ScrollPaneUtil.scrollToSettingSection(settingsScrollPane, checkboxErrorConcealment, headerLabel);
                }

                event.consume();
            } else if (event.getCode() == KeyCode.LEFT) {
                parentSettingEntryNode.requestFocus();
                event.consume();
            } else if (PlatformEnum.MACOS.equals(Main.CURRENT_PLATFORM) && event.getCode() == KeyCode.ENTER) {
                checkboxHdr.setSelected(!checkboxHdr.isSelected());
            }
        });

        // Vsync checkbox
        checkboxVsync.setSelected(videoSettingsViewModel.getDefaultVsync());
        checkboxVsync.selectedProperty().addListener((observable, oldValue, newValue) -> {
            videoSettingsViewModel.savVsync(newValue);
        });
        checkboxVsync.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
            if (event.getCode() == KeyCode.UP) {
                if (advancedRenderingSettings.isVisible()) {
                    if (fsrUpscalingAdvancedSettings.isVisible()) {
                        comboBoxFsrSharpening.requestFocus();
                        ScrollPaneUtil.scrollToSettingSection(settingsScrollPane, fsrUpscalingAdvancedSettings, headerLabel);
                    } else {
                        comboBoxFsrUpscaling.requestFocus();
                        ScrollPaneUtil.scrollToSettingSection(settingsScrollPane, comboBoxFsrUpscaling, headerLabel);
                    }
                } else {
                    if (checkboxHdr.isDisable()) {
                        checkboxHevc.requestFocus();
                        ScrollPaneUtil.scrollToSettingSection(settingsScrollPane, checkboxHevc, headerLabel);
                    } else {
                        checkboxHdr.requestFocus();
                        ScrollPaneUtil.scrollToSettingSection(settingsScrollPane, checkboxHdr, headerLabel);
                    }
                }

                event.consume();
            } else if (event.getCode().equals(KeyCode.DOWN)) {
                if (isFramePacingSettingVisible) {
                    comboBoxFramePacing.requestFocus();
                    ScrollPaneUtil.scrollToSettingSection(settingsScrollPane, comboBoxFramePacing, headerLabel);
                } else {
                    checkboxErrorConcealment.requestFocus();
                    ScrollPaneUtil.scrollToSettingSection(settingsScrollPane, checkboxErrorConcealment, headerLabel);
                }

                event.consume();
            } else if (event.getCode() == KeyCode.LEFT) {
                parentSettingEntryNode.requestFocus();
                event.consume();
            } else if (PlatformEnum.MACOS.equals(Main.CURRENT_PLATFORM) && event.getCode() == KeyCode.ENTER) {
                checkboxVsync.setSelected(!checkboxVsync.isSelected());
            }
        });

        // Error concealment checkbox
        checkboxErrorConcealment.setSelected(videoSettingsViewModel.getDefaultErrorConcealment());
        checkboxErrorConcealment.selectedProperty().addListener((observable, oldValue, newValue) -> {
            videoSettingsViewModel.saveErrorConcealment(newValue);
        });
        checkboxErrorConcealment.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
            if (event.getCode() == KeyCode.UP) {
                // On Linux, UP checks the pacing section's real visibility, because
                // checkFramePacingViewBehaviour can hide it there for the rendering type.
                // Elsewhere only the platform flag can hide it. Both branches otherwise try frame
                // generation, pacing, vsync and the advanced block in that order.
                if (PlatformEnum.LINUX.equals(Main.CURRENT_PLATFORM)) {
                    if (frameGenerationSettings.isVisible()) {
                        comboBoxFrameGeneration.requestFocus();
                        ScrollPaneUtil.scrollToSettingSection(settingsScrollPane, comboBoxFrameGeneration, headerLabel);
                    } else if (framePacingSettings.isVisible()) {
                        comboBoxFramePacing.requestFocus();
                        ScrollPaneUtil.scrollToSettingSection(settingsScrollPane, comboBoxFramePacing, headerLabel);
                    } else if (vsyncSettings.isVisible()) {
                        checkboxVsync.requestFocus();
                        ScrollPaneUtil.scrollToSettingSection(settingsScrollPane, checkboxVsync, headerLabel);
                    } else if (advancedRenderingSettings.isVisible()) {
                        if (fsrUpscalingAdvancedSettings.isVisible()) {
                            comboBoxFsrSharpening.requestFocus();
                            ScrollPaneUtil.scrollToSettingSection(settingsScrollPane, fsrUpscalingAdvancedSettings, headerLabel);
                        } else {
                            comboBoxFsrUpscaling.requestFocus();
                            ScrollPaneUtil.scrollToSettingSection(settingsScrollPane, comboBoxFsrUpscaling, headerLabel);
                        }
                    } else {
                        if (checkboxHdr.isDisable()) {
                            checkboxHevc.requestFocus();
                            ScrollPaneUtil.scrollToSettingSection(settingsScrollPane, checkboxHevc, headerLabel);
                        } else {
                            checkboxHdr.requestFocus();
                            ScrollPaneUtil.scrollToSettingSection(settingsScrollPane, checkboxHdr, headerLabel);
                        }
                    }
                } else {
                    if (frameGenerationSettings.isVisible()) {
                        comboBoxFrameGeneration.requestFocus();
                        ScrollPaneUtil.scrollToSettingSection(settingsScrollPane, comboBoxFrameGeneration, headerLabel);
                    } else if (isFramePacingSettingVisible) {
                        comboBoxFramePacing.requestFocus();
                        ScrollPaneUtil.scrollToSettingSection(settingsScrollPane, comboBoxFramePacing, headerLabel);
                    } else if (vsyncSettings.isVisible()) {
                        checkboxVsync.requestFocus();
                        ScrollPaneUtil.scrollToSettingSection(settingsScrollPane, checkboxVsync, headerLabel);
                    } else if (advancedRenderingSettings.isVisible()) {
                        if (fsrUpscalingAdvancedSettings.isVisible()) {
                            comboBoxFsrSharpening.requestFocus();
                            ScrollPaneUtil.scrollToSettingSection(settingsScrollPane, fsrUpscalingAdvancedSettings, headerLabel);
                        } else {
                            comboBoxFsrUpscaling.requestFocus();
                            ScrollPaneUtil.scrollToSettingSection(settingsScrollPane, comboBoxFsrUpscaling, headerLabel);
                        }
                    } else {
                        checkboxHevc.requestFocus();
                        ScrollPaneUtil.scrollToSettingSection(settingsScrollPane, checkboxHevc, headerLabel);
                    }
                }

                event.consume();
            } else if (event.getCode().equals(KeyCode.DOWN)) {
                checkboxBitstreamParsing.requestFocus();
                ScrollPaneUtil.scrollToSettingSection(settingsScrollPane, checkboxBitstreamParsing, headerLabel);
                event.consume();
            } else if (event.getCode() == KeyCode.LEFT) {
                parentSettingEntryNode.requestFocus();
                event.consume();
            } else if (PlatformEnum.MACOS.equals(Main.CURRENT_PLATFORM) && event.getCode() == KeyCode.ENTER) {
                checkboxErrorConcealment.setSelected(!checkboxErrorConcealment.isSelected());
            }
        });

        // Bitstream Parsing checkbox
        checkboxBitstreamParsing.setSelected(videoSettingsViewModel.getDefaultBitstreamParsing());
        checkboxBitstreamParsing.selectedProperty().addListener((observable, oldValue, newValue) -> {
            videoSettingsViewModel.saveBitrateParsing(newValue);
        });
        checkboxBitstreamParsing.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
            if (event.getCode() == KeyCode.UP) {
                checkboxErrorConcealment.requestFocus();
                ScrollPaneUtil.scrollToSettingSection(settingsScrollPane, checkboxErrorConcealment, headerLabel);

                event.consume();
            } else if (event.getCode().equals(KeyCode.DOWN)) {
                checkboxSoftwareDecoderFallback.requestFocus();
                ScrollPaneUtil.scrollToSettingSection(settingsScrollPane, checkboxSoftwareDecoderFallback, headerLabel);

                event.consume();
            } else if (event.getCode() == KeyCode.LEFT) {
                parentSettingEntryNode.requestFocus();
                event.consume();
            } else if (PlatformEnum.MACOS.equals(Main.CURRENT_PLATFORM) && event.getCode() == KeyCode.ENTER) {
                checkboxBitstreamParsing.setSelected(!checkboxBitstreamParsing.isSelected());
            }
        });

        // Software decoder Fallback checkbox
        checkboxSoftwareDecoderFallback.setSelected(videoSettingsViewModel.getDefaultSoftwareDecoderFallback());
        checkboxSoftwareDecoderFallback.selectedProperty().addListener((observable, oldValue, newValue) -> {
            videoSettingsViewModel.saveSoftwareDecoderFallback(newValue);
        });
        checkboxSoftwareDecoderFallback.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
            if (event.getCode() == KeyCode.UP) {
                checkboxBitstreamParsing.requestFocus();
                ScrollPaneUtil.scrollToSettingSection(settingsScrollPane, checkboxBitstreamParsing, headerLabel);

                event.consume();
            } else if (event.getCode().equals(KeyCode.DOWN)) {
                // DOWN enters the first optional block that is shown. That is the neural mode
                // dropdown if it is enabled, else the RTX video switch, else the first focusable
                // AppleVsr row, else the reset button.
                if (neuralRenderingSettings.isVisible() && !comboBoxNeuralRendering.isDisabled()) {
                    comboBoxNeuralRendering.requestFocus();
                    ScrollPaneUtil.scrollToSettingSection(settingsScrollPane, comboBoxNeuralRendering, headerLabel);
                } else if (rtxVideoSwitchSettings.isVisible()) {
                    focusSetting(rtxVideoSwitch);
                } else if (appleVsrSettings.isVisible()) {
                    focusSetting(firstAppleVsrNode());
                } else {
                    resetButton.requestFocus();
                    ScrollPaneUtil.scrollToSettingSection(settingsScrollPane, resetButton, headerLabel);
                }

                event.consume();
            } else if (event.getCode() == KeyCode.LEFT) {
                parentSettingEntryNode.requestFocus();
                event.consume();
            } else {
                if (PlatformEnum.MACOS.equals(Main.CURRENT_PLATFORM) && event.getCode() == KeyCode.ENTER) {
                    checkboxSoftwareDecoderFallback.setSelected(!checkboxSoftwareDecoderFallback.isSelected());
                }
            }
        });

        // Applies the HDR rule once for the loaded HEVC value, now that the HDR listener exists. A
        // stored HDR value that is not allowed is therefore cleared and saved.
        setHdrBehaviour(checkboxHevc.isSelected());
    }

    private void initResetButton() {
        FocusManager focusManager = FocusManager.getInstance();
        // Click and ENTER both open the confirmation dialog; nothing is reset until yes is chosen
        // there.
        focusManager.setOnClickAndEnterListener(resetButton, event -> {
            showResetConfirmationDialog();
        }, event -> {
            showResetConfirmationDialog();
        });
        // UP goes to the last row of the lowest block that is shown. AppleVsr is checked first,
        // then neural rendering, then the RTX video switch. If none of them is shown the event is
        // not consumed and default handling applies.
        resetButton.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
            if (event.getCode() == KeyCode.LEFT) {
                parentSettingEntryNode.requestFocus();
                event.consume();
            } else if (event.getCode() == KeyCode.UP && appleVsrSettings.isVisible()) {
                focusSetting(lastAppleVsrNode());
                event.consume();
            } else if (event.getCode() == KeyCode.UP && neuralRenderingSettings.isVisible()) {
                focusSetting(lastAboveResetButton());
                event.consume();
            } else if (event.getCode() == KeyCode.UP && rtxVideoSwitchSettings.isVisible()) {
                RtxVideoSetting[] rtxVideo = RtxVideoSetting.values();
                // With the option rows shown, the box of the last RtxVideoSetting constant is the
                // row just above reset; otherwise it is the switch itself.
                focusSetting(rtxVideoSwitchOptionRows.isVisible()
                        ? rtxVideoSwitchBoxes.get(rtxVideo[rtxVideo.length - 1]) : rtxVideoSwitch);
                event.consume();
            }
        });
    }

    // A switch row whose option rows are shown only while it is on.
    private void initRtxVideoSwitchSettings() {
        RtxVideoSwitchSetting toggle = RtxVideoSwitchSetting.RTX_VIDEO;
        // The switch gets its own container, separate from the option rows, so the options can be
        // shown or hidden as one group.
        rtxVideoSwitch = addSettingRow(rtxVideoSwitchRows, toggle);

        RtxVideoSetting[] rtxVideo = RtxVideoSetting.values();
        for (RtxVideoSetting setting : rtxVideo) {
            rtxVideoSwitchBoxes.put(setting, addSettingRow(rtxVideoSwitchOptionRows, setting));
        }

        ComboBoxUtil.configureSettingsComboBox(rtxVideoSwitch,
                videoSettingsViewModel.getDlssSettingValue(toggle),
                () -> focusSetting(checkboxSoftwareDecoderFallback),
                () -> focusSetting(rtxVideoSwitchOptionRows.isVisible()
                        ? rtxVideoSwitchBoxes.get(rtxVideo[0]) : resetButton),
                () -> parentSettingEntryNode.requestFocus(),
                label -> {
                    // Saving can change isRtxVideoSwitchOn, so the option rows' visibility is
                    // recomputed right after.
                    videoSettingsViewModel.saveDlssSettingValue(toggle, label);
                    showRtxVideoSwitchOptionRows();
                }, videoSettingsViewModel.getDlssSettingChoices(toggle));

        // The option rows lead back up to the switch.
        chainSettingRows(rtxVideo, rtxVideoSwitchBoxes, rtxVideoSwitch);
        // Applies the stored switch state once at setup. Later changes come from the change
        // handler and from resetSettings.
        showRtxVideoSwitchOptionRows();
    }

    private void showRtxVideoSwitchOptionRows() {
        // The view model's switch state decides visibility, not the dropdown's label.
        boolean on = videoSettingsViewModel.isRtxVideoSwitchOn();
        rtxVideoSwitchOptionRows.setVisible(on);
        rtxVideoSwitchOptionRows.setManaged(on);
    }

    /**
     * Shows the RTX Video switch when it is offered and refreshes the option boxes that are
     * currently in use from the view model.
     */
    private void checkRtxVideoSwitchViewBehaviour() {
        boolean visible = videoSettingsViewModel.isRtxVideoSwitchOffered();
        rtxVideoSwitchSettings.setVisible(visible);
        rtxVideoSwitchSettings.setManaged(visible);
        // The same RtxVideoSetting keys have two sets of boxes. The switch's option boxes are used
        // while the switch is offered, and the boxes inside the neural rendering section
        // otherwise. Only the set in use is refreshed.
        Map<RtxVideoSetting, DropDownBox<String>> shown = visible ? rtxVideoSwitchBoxes : rtxVideoBoxes;
        shown.forEach((setting, box) -> box.setValue(videoSettingsViewModel.getDlssSettingValue(setting)));
    }

    // Apple VSR switch with its option rows, the model download row and the noise filter rows.
    private void initAppleVsrSettings() {
        // Rows are built into separate FXML containers (switch, mode, further options, noise
        // filter switch and its options), so each group can be shown or disabled on its own.
        AppleVsrSwitchSetting toggle = AppleVsrSwitchSetting.APPLE_VSR;
        appleVsrSwitch = addSettingRow(appleVsrSwitchRows, toggle);
        // addNote and the status label cast the box's parent to VBox. That holds because
        // addSettingRow places every box inside a VBox container. Each note is appended after the
        // row's summary, then the status label.
        appleVsrSwitchNote = addNote(appleVsrSwitch);
        // Live status line below the switch
        appleVsrStatus.getStyleClass().add("settingsAdditionalInfo");
        appleVsrStatus.setWrapText(true);
        ((VBox) appleVsrSwitch.getParent()).getChildren().add(appleVsrStatus);

        appleVsrBoxes.put(AppleVsrSetting.MODE, addSettingRow(appleVsrModeRows, AppleVsrSetting.MODE));
        appleVsrModeNote = addNote(appleVsrBoxes.get(AppleVsrSetting.MODE));
        // SCALE, HDR and SPLIT_VIEW are built in this order, which is also their order in
        // appleVsrNodes and so their focus order.
        for (AppleVsrSetting setting : List.of(AppleVsrSetting.SCALE, AppleVsrSetting.HDR, AppleVsrSetting.SPLIT_VIEW)) {
            appleVsrBoxes.put(setting, addSettingRow(appleVsrMoreRows, setting));
        }
        appleVsrHdrNote = addNote(appleVsrBoxes.get(AppleVsrSetting.HDR));

        AppleVsrSwitchSetting noiseFilter = AppleVsrSwitchSetting.NOISE_FILTER;
        appleNoiseFilterSwitch = addSettingRow(appleNoiseFilterSwitchRows, noiseFilter);
        appleNoiseFilterNote = addNote(appleNoiseFilterSwitch);
        for (AppleVsrSetting setting : List.of(AppleVsrSetting.NOISE_FILTER_STRENGTH, AppleVsrSetting.NOISE_FILTER_SPLIT_VIEW)) {
            appleVsrBoxes.put(setting, addSettingRow(appleNoiseFilterOptionRows, setting));
        }

        // Both switches and every option box navigate through focusAppleVsrNeighbour, so UP and
        // DOWN skip hidden or disabled rows instead of using fixed neighbours.
        ComboBoxUtil.configureSettingsComboBox(appleVsrSwitch,
                videoSettingsViewModel.getDlssSettingValue(toggle),
                () -> focusAppleVsrNeighbour(appleVsrSwitch, -1),
                () -> focusAppleVsrNeighbour(appleVsrSwitch, 1),
                () -> parentSettingEntryNode.requestFocus(),
                label -> {
                    // After saving and refreshing, prepareAppleVsr starts preparation if the
                    // section is now visible, on and usable. When switched off, it returns at
                    // once.
                    videoSettingsViewModel.saveDlssSettingValue(toggle, label);
                    refreshAppleVsrStates();
                    prepareAppleVsr();
                }, videoSettingsViewModel.getDlssSettingChoices(toggle));

        ComboBoxUtil.configureSettingsComboBox(appleNoiseFilterSwitch,
                videoSettingsViewModel.getDlssSettingValue(noiseFilter),
                () -> focusAppleVsrNeighbour(appleNoiseFilterSwitch, -1),
                () -> focusAppleVsrNeighbour(appleNoiseFilterSwitch, 1),
                () -> parentSettingEntryNode.requestFocus(),
                label -> {
                    videoSettingsViewModel.saveDlssSettingValue(noiseFilter, label);
                    refreshAppleVsrStates();
                }, videoSettingsViewModel.getDlssSettingChoices(noiseFilter));

        // The loop relies on the loops above having given each AppleVsrSetting constant a box.
        // Each items list is stored in appleVsrItems so that refreshAppleVsrChoices can later
        // update it in place.
        for (AppleVsrSetting setting : AppleVsrSetting.values()) {
            DropDownBox<String> box = appleVsrBoxes.get(setting);
            ObservableList<String> items = videoSettingsViewModel.getDlssSettingChoices(setting);
            appleVsrItems.put(setting, items);
            ComboBoxUtil.configureSettingsComboBox(box,
                    videoSettingsViewModel.getStoredAppleVsrSettingValue(setting),
                    () -> focusAppleVsrNeighbour(box, -1), () -> focusAppleVsrNeighbour(box, 1),
                    () -> parentSettingEntryNode.requestFocus(),
                    label -> onAppleVsrSettingPicked(setting, label), items);
        }

        appleVsrModelLabel.setText(LocalizationManager.getString("appleVsrModelTitle"));
        appleVsrModelLabelSummary.setText(LocalizationManager.getString("appleVsrModelSummary"));
        appleVsrModelButton.setText(LocalizationManager.getString("appleVsrModelDownload"));
        // Click and ENTER both start the model download; downloadAppleVsrModel ignores them while
        // the button is hidden.
        FocusManager.getInstance().setOnClickAndEnterListener(appleVsrModelButton,
                event -> downloadAppleVsrModel(), event -> downloadAppleVsrModel());
        // The model button sits between MODE and SCALE in appleVsrNodes and uses the same
        // neighbour search as the dropdowns.
        appleVsrModelButton.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
            if (event.getCode() == KeyCode.UP) {
                focusAppleVsrNeighbour(appleVsrModelButton, -1);
                event.consume();
            } else if (event.getCode() == KeyCode.DOWN) {
                focusAppleVsrNeighbour(appleVsrModelButton, 1);
                event.consume();
            } else if (event.getCode() == KeyCode.LEFT) {
                parentSettingEntryNode.requestFocus();
                event.consume();
            }
        });

        // Each time the poll delay ends, the status is fetched again. refreshAppleVsrStatus
        // decides whether to restart the delay.
        appleVsrPoll.setOnFinished(event -> refreshAppleVsrStatus());
    }

    /**
     * Picks made while refreshAppleVsrChoices is rewriting values are ignored. A MODE change can
     * change other settings' choices and which rows apply, so both choices and states are
     * refreshed. MODE and SCALE changes also restart preparation.
     */
    private void onAppleVsrSettingPicked(AppleVsrSetting setting, String label) {
        if (appleVsrRefreshing) {
            return;
        }
        videoSettingsViewModel.saveAppleVsrSettingValue(setting, label);
        if (setting == AppleVsrSetting.MODE) {
            refreshAppleVsrChoices();
            refreshAppleVsrStates();
        }
        if (setting == AppleVsrSetting.MODE || setting == AppleVsrSetting.SCALE) {
            prepareAppleVsr();
        }
    }

    /**
     * Does nothing unless the view model says the section is shown. This view only ever shows the
     * section; nothing here hides it again.
     */
    private void checkAppleVsrViewBehaviour() {
        if (!videoSettingsViewModel.isAppleVsrSectionShown()) {
            return;
        }

        setShown(appleVsrSettings, true);

        refreshAppleVsrChoices();
        refreshAppleVsrStates();
    }

    // Updates the choices and values of the option boxes without saving them again.
    private void refreshAppleVsrChoices() {
        // The flag is cleared in finally, so an exception during the update cannot leave later
        // user picks ignored.
        appleVsrRefreshing = true;
        try {
            for (AppleVsrSetting setting : AppleVsrSetting.values()) {
                DropDownBox<String> box = appleVsrBoxes.get(setting);
                ObservableList<String> items = appleVsrItems.get(setting);
                List<String> labels = videoSettingsViewModel.getAppleVsrSettingChoices(setting);
                String value = videoSettingsViewModel.getAppleVsrSettingValue(setting);

                // The item list is replaced only when the labels differ; otherwise only a
                // different value is set. Example: if MODE still offers the same labels but the
                // stored value changed, just setValue runs.
                if (!labels.equals(items)) {
                    ComboBoxUtil.updateSettingsComboBoxValues(box, items, labels, value);
                } else if (!Objects.equals(value, box.valueProperty().get())) {
                    box.setValue(value);
                }
            }
        } finally {
            appleVsrRefreshing = false;
        }
    }

    /**
     * Derives the enable and visibility states from the view model. A non-null unavailable text
     * makes AppleVsr unusable: the switch is disabled and the text is shown as its note. The
     * option rows follow the switch even when unusable, but are then disabled. The status line
     * needs the switch on and usable, and the model row additionally needs getAppleVsrMode() to
     * return 1. Focus is then moved off any row that became unusable, and the status is refreshed.
     */
    private void refreshAppleVsrStates() {
        String unavailable = videoSettingsViewModel.getAppleVsrUnavailableText();
        boolean usable = unavailable == null;
        boolean on = videoSettingsViewModel.isAppleVsrOn();

        appleVsrSwitch.setDisable(!usable);
        showNote(appleVsrSwitchNote, unavailable);
        setShown(appleVsrStatus, on && usable);
        setShown(appleVsrOptionRows, on);
        appleVsrOptionRows.setDisable(!usable);
        int mode = videoSettingsViewModel.getAppleVsrMode();
        setShown(appleVsrModelSettings, on && usable && mode == 1);
        showNote(appleVsrModeNote, usable ? videoSettingsViewModel.getAppleVsrModeNote() : null);

        boolean hdr = videoSettingsViewModel.isAppleVsrHdrAvailable();
        appleVsrBoxes.get(AppleVsrSetting.HDR).setDisable(!hdr);
        // The HDR note is shown only while AppleVsr is usable and HDR is not available, so an
        // unusable section shows just the switch's note.
        showNote(appleVsrHdrNote, usable && !hdr ? videoSettingsViewModel.getAppleVsrHdrNote() : null);

        String noiseFilterUnavailable = videoSettingsViewModel.getAppleNoiseFilterUnavailableText();
        appleNoiseFilterSwitch.setDisable(noiseFilterUnavailable != null);
        // When the noise filter is available, its own note is passed instead; showNote hides it if
        // that text is null or blank.
        showNote(appleNoiseFilterNote, noiseFilterUnavailable != null
                ? noiseFilterUnavailable : videoSettingsViewModel.getAppleNoiseFilterNote());
        setShown(appleNoiseFilterOptionRows, videoSettingsViewModel.isAppleNoiseFilterOn());
        appleNoiseFilterOptionRows.setDisable(noiseFilterUnavailable != null);

        keepAppleVsrFocusable();
        refreshAppleVsrStatus();
    }

    /**
     * A new note starts hidden and is appended to the box's parent VBox, which places it below the
     * row's summary. The returned label is later filled through showNote.
     */
    private static Label addNote(DropDownBox<String> box) {
        Label note = new Label();
        note.getStyleClass().addAll("settingsAdditionalInfo", "settingsNote");
        note.setWrapText(true);
        setShown(note, false);
        ((VBox) box.getParent()).getChildren().add(note);
        return note;
    }

    /**
     * Null or blank text clears and hides the note; any other text is shown.
     */
    private static void showNote(Label note, String text) {
        boolean shown = text != null && !text.isBlank();
        note.setText(shown ? text : "");
        setShown(note, shown);
    }

    /**
     * Runs only when isAppleVsrChecked holds. The view model's preparation runs on a virtual
     * thread, off the JavaFX thread, and the status refresh is posted back with runLater once it
     * returns.
     */
    private void prepareAppleVsr() {
        if (!isAppleVsrChecked()) {
            return;
        }

        appleVsrPrepared = true;
        Thread.startVirtualThread(() -> {
            videoSettingsViewModel.prepareAppleVsr();
            Platform.runLater(this::refreshAppleVsrStatus);
        });
    }

    /**
     * The shared precondition for preparation and status polling: the section is visible, the
     * switch is on and no unavailable text is reported.
     */
    private boolean isAppleVsrChecked() {
        return appleVsrSettings.isVisible()
                && videoSettingsViewModel.isAppleVsrOn()
                && videoSettingsViewModel.getAppleVsrUnavailableText() == null;
    }

    // Polls the status while the preparation is pending.
    private void refreshAppleVsrStatus() {
        // Stopping the delay here ends the poll cycle once the section is hidden, switched off or
        // unusable.
        if (!isAppleVsrChecked()) {
            appleVsrPoll.stop();
            return;
        }

        // Node visibility is read on the JavaFX thread before the worker starts. It decides
        // whether the model is fetched too, so the model row is only updated while it is shown.
        boolean components = appleVsrModelSettings.isVisible();
        Thread.startVirtualThread(() -> {
            String status = videoSettingsViewModel.getAppleVsrStatus();
            AppleVsrSupport.Model model = components ? videoSettingsViewModel.getAppleVsrModel() : null;
            boolean pending = videoSettingsViewModel.isAppleVsrPending();
            // Results are applied on the JavaFX thread. A pending result restarts the 500 ms
            // delay, whose end calls this method again.
            Platform.runLater(() -> {
                appleVsrStatus.setText(status);
                if (model != null) {
                    showAppleVsrModel(model);
                }
                if (pending) {
                    appleVsrPoll.playFromStart();
                }
            });
        });
    }

    /**
     * The status text always comes from the view model. The button shows only for model status 0
     * and reads Retry instead of Download when the model carries a non-blank error.
     */
    private void showAppleVsrModel(AppleVsrSupport.Model model) {
        appleVsrModelStatus.setText(videoSettingsViewModel.getAppleVsrModelText(model));
        boolean offer = model.status() == 0;
        appleVsrModelButton.setText(LocalizationManager.getString(
                model.error() != null && !model.error().isBlank() ? "appleVsrModelRetry" : "appleVsrModelDownload"));
        setShown(appleVsrModelButton, offer);
        // Focus must not stay on the button once it is hidden.
        keepAppleVsrFocusable();

        // Once the model is ready after having been missing, prepare Apple VSR again.
        if (model.status() == 2 && appleVsrModelMissing) {
            // Any status other than 2 sets the flag, and the next status 2 clears it and prepares
            // once. Repeated status 2 reports therefore do not restart preparation.
            appleVsrModelMissing = false;
            prepareAppleVsr();
        } else if (model.status() != 2) {
            appleVsrModelMissing = true;
        }
    }

    /**
     * A hidden button means no download is on offer, so a stray click or ENTER does nothing.
     */
    private void downloadAppleVsrModel() {
        if (!appleVsrModelButton.isVisible()) {
            return;
        }

        appleVsrModelStatus.setText(LocalizationManager.getString("appleVsrModelChecking"));
        // The download runs on a virtual thread. The following status refresh also updates the
        // model row and the button.
        Thread.startVirtualThread(() -> {
            videoSettingsViewModel.downloadAppleVsrModel();
            Platform.runLater(this::refreshAppleVsrStatus);
        });
    }

    /**
     * Screen order of the focusable AppleVsr controls, used by every neighbour search. It must
     * stay in step with the order in which the rows are added to their containers.
     */
    private List<Node> appleVsrNodes() {
        return List.of(
                appleVsrSwitch,
                appleVsrBoxes.get(AppleVsrSetting.MODE),
                appleVsrModelButton,
                appleVsrBoxes.get(AppleVsrSetting.SCALE),
                appleVsrBoxes.get(AppleVsrSetting.HDR),
                appleVsrBoxes.get(AppleVsrSetting.SPLIT_VIEW),
                appleNoiseFilterSwitch,
                appleVsrBoxes.get(AppleVsrSetting.NOISE_FILTER_STRENGTH),
                appleVsrBoxes.get(AppleVsrSetting.NOISE_FILTER_SPLIT_VIEW)
        );
    }

    /**
     * Disabled nodes fail at once, and isDisabled also covers a disabled ancestor such as the
     * option container. The walk up the parents fails on the first invisible node and stops at
     * appleVsrSettings, so containers above the section are not consulted.
     */
    private boolean isAppleVsrFocusable(Node node) {
        if (node.isDisabled()) {
            return false;
        }
        for (Node shown = node; shown != null; shown = shown.getParent()) {
            if (!shown.isVisible()) {
                return false;
            }
            if (shown == appleVsrSettings) {
                return true;
            }
        }
        return true;
    }

    /**
     * Starts next to from in the direction of step (1 or -1) and returns the first focusable node,
     * or null past either end. A null or unlisted from starts at the first item for step 1, or the
     * last for step -1. Example: from MODE (index 1) with step 1 and the model button hidden,
     * index 2 is skipped and SCALE at index 3 is returned if it is focusable.
     */
    private Node nextAppleVsrNode(Node from, int step) {
        List<Node> nodes = appleVsrNodes();
        int index = from == null ? -1 : nodes.indexOf(from);

        for (int i = index >= 0 ? index + step : (step > 0 ? 0 : nodes.size() - 1);
             i >= 0 && i < nodes.size(); i += step) {
            if (isAppleVsrFocusable(nodes.get(i))) {
                return nodes.get(i);
            }
        }
        return null;
    }

    /**
     * Falls back to reset when no AppleVsr row can take focus.
     */
    private Node firstAppleVsrNode() {
        Node first = nextAppleVsrNode(null, 1);
        return first != null ? first : resetButton;
    }

    /**
     * Falls back to the last row of the block above the section when no AppleVsr row can take
     * focus.
     */
    private Node lastAppleVsrNode() {
        Node last = nextAppleVsrNode(null, -1);
        return last != null ? last : aboveAppleVsrSettings();
    }

    /**
     * Leaving the section upward goes to the block above it, and leaving it downward goes to
     * reset.
     */
    private void focusAppleVsrNeighbour(Node from, int step) {
        Node next = nextAppleVsrNode(from, step);

        if (next != null) {
            focusSetting(next);
        } else {
            focusSetting(step < 0 ? aboveAppleVsrSettings() : resetButton);
        }
    }

    // Moves focus off rows that got hidden or disabled and updates FocusManager's remembered
    // element accordingly.
    private void keepAppleVsrFocusable() {
        FocusManager focusManager = FocusManager.getInstance();
        for (Node node : appleVsrNodes()) {
            if (isAppleVsrFocusable(node)) {
                continue;
            }
            // The replacement is the nearest usable row above, then the nearest below, then the
            // block above the section.
            Node replacement = nextAppleVsrNode(node, -1);
            if (replacement == null) {
                replacement = nextAppleVsrNode(node, 1);
            }
            if (replacement == null) {
                replacement = aboveAppleVsrSettings();
            }
            // Focus is moved only if this node holds it. FocusManager is asked to replace the node
            // for SETTING_VIEW either way, so a later focus restore does not aim at the unusable
            // row.
            if (node.isFocused()) {
                focusSetting(replacement);
            }
            focusManager.replaceLastFocusedElement(FocusParent.SETTING_VIEW, node, replacement);
        }
    }

    /**
     * Returns the last row of the block directly above AppleVsr: the RTX option rows or switch
     * when shown, else the neural section's last row, else software decoder fallback.
     */
    private Node aboveAppleVsrSettings() {
        if (rtxVideoSwitchSettings.isVisible()) {
            RtxVideoSetting[] rtxVideo = RtxVideoSetting.values();
            return rtxVideoSwitchOptionRows.isVisible()
                    ? rtxVideoSwitchBoxes.get(rtxVideo[rtxVideo.length - 1]) : rtxVideoSwitch;
        }
        return neuralRenderingSettings.isVisible() ? lastAboveResetButton() : checkboxSoftwareDecoderFallback;
    }

    /**
     * Visibility and layout participation always change together here, so a hidden node takes no
     * space.
     */
    private static void setShown(Node node, boolean shown) {
        node.setVisible(shown);
        node.setManaged(shown);
    }

    /**
     * Rows for all three modes are built up front, and only the group of the selected mode is
     * shown. The modes list is read once and decides both the dropdown's items and whether it is
     * enabled.
     */
    private void initNeuralRenderingSettings() {
        neuralRenderingLabel.setText(LocalizationManager.getString("dlssModeTitle"));

        Dlss5DeveloperSetting[] settings = Dlss5DeveloperSetting.values();
        for (Dlss5DeveloperSetting setting : settings) {
            neuralDeveloperBoxes.put(setting, addSettingRow(neuralDeveloperRows, setting));
        }
        Dlss45Setting[] dlss45 = Dlss45Setting.values();
        for (Dlss45Setting setting : dlss45) {
            dlss45Boxes.put(setting, addSettingRow(dlss45Rows, setting));
        }
        RtxVideoSetting[] rtxVideo = RtxVideoSetting.values();
        for (RtxVideoSetting setting : rtxVideo) {
            rtxVideoBoxes.put(setting, addSettingRow(rtxVideoRows, setting));
        }

        dlssModes = videoSettingsViewModel.getDlssModes();
        // A list of size 1 or less counts as no real mode. Example: only OFF offered gives size 1,
        // the unsupported summary and a disabled dropdown.
        boolean anyMode = dlssModes.size() > 1;
        neuralRenderingLabelSummary.setText(LocalizationManager.getString(
                anyMode ? "dlssModeSummary" : "dlssModeUnsupported"));
        ComboBoxUtil.configureSettingsComboBox(comboBoxNeuralRendering,
                videoSettingsViewModel.getDefaultNeuralRenderingValue(),
                () -> focusSetting(checkboxSoftwareDecoderFallback),
                () -> focusSetting(firstBelowDlssMode()),
                () -> parentSettingEntryNode.requestFocus(),
                videoSettingsViewModel::saveNeuralRendering,
                videoSettingsViewModel.getNeuralRenderingValues(dlssModes),
                videoSettingsViewModel.getNeuralRenderingNames(dlssModes));
        // Disabled when no mode besides Off is available.
        comboBoxNeuralRendering.setDisable(!anyMode);

        // Keeps the visible group in step with every value change, including resets and
        // programmatic sets.
        comboBoxNeuralRendering.valueProperty().addListener((observable, oldValue, newValue) -> {
            showSettingsOfSelectedMode();
        });

        // The runtime button sits between the mode dropdown and the developer rows. Its DOWN goes
        // to the first developer box, and that box's UP returns to the button through
        // chainSettingRows.
        initNeuralRuntime(neuralDeveloperBoxes.get(settings[0]));
        chainSettingRows(settings, neuralDeveloperBoxes, neuralRuntimeButton);
        // The Dlss45Setting and RtxVideoSetting rows sit directly under the mode dropdown, so
        // their first row leads back up to it.
        chainSettingRows(dlss45, dlss45Boxes, comboBoxNeuralRendering);
        chainSettingRows(rtxVideo, rtxVideoBoxes, comboBoxNeuralRendering);
        showSettingsOfSelectedMode();
    }

    // Builds a row like the main setting rows (title, dropdown, summary inside one
    // `settingElementContainer`) followed by a Separator.
    private DropDownBox<String> addSettingRow(VBox rows, DlssSettingRow setting) {
        // Title and summary come from the setting's own localization keys. Only the box is
        // returned; callers keep it in their map and configure it later.
        Label label = new Label(LocalizationManager.getString(setting.titleKey()));
        label.getStyleClass().add("settingsSubHeader");
        DropDownBox<String> box = new DropDownBox<>();
        Label summary = new Label(LocalizationManager.getString(setting.summaryKey()));
        summary.getStyleClass().add("settingsAdditionalInfo");
        summary.setWrapText(true);
        VBox container = new VBox(label, box, summary);
        container.getStyleClass().add("settingElementContainer");
        VBox section = new VBox(container);
        section.getStyleClass().add("settingSection");
        rows.getChildren().addAll(section, new Separator());
        return box;
    }

    /**
     * Gives each box its focus neighbours from array order. The first row's UP target is
     * aboveFirst, and the last row's DOWN target is resetButton. Example: for settings A, B and C,
     * B goes up to A and down to C, and C goes down to reset. The value, choices and save handler
     * also come from the setting itself.
     */
    private <S extends DlssSettingRow> void chainSettingRows(S[] settings,
                                                             Map<S, DropDownBox<String>> boxes,
                                                             Node aboveFirst) {
        for (int i = 0; i < settings.length; i++) {
            S setting = settings[i];
            Node above = i == 0 ? aboveFirst : boxes.get(settings[i - 1]);
            Node below = i == settings.length - 1 ? resetButton : boxes.get(settings[i + 1]);
            ComboBoxUtil.configureSettingsComboBox(boxes.get(setting),
                    videoSettingsViewModel.getDlssSettingValue(setting),
                    () -> focusSetting(above), () -> focusSetting(below),
                    () -> parentSettingEntryNode.requestFocus(),
                    label -> videoSettingsViewModel.saveDlssSettingValue(setting, label),
                    videoSettingsViewModel.getDlssSettingChoices(setting));
        }
    }

    private NeuralRendering selectedDlssMode() {
        int index = comboBoxNeuralRendering.getSelectedIndex();
        // Relies on the items having been built from dlssModes in the same order. No selection
        // (-1) or an index outside the list counts as OFF.
        return index >= 0 && index < dlssModes.size() ? dlssModes.get(index) : NeuralRendering.OFF;
    }

    private void showSettingsOfSelectedMode() {
        NeuralRendering mode = selectedDlssMode();
        // At most one group is shown: DLSS5_EXPERIMENTAL shows dlss5Settings, DLSS4_5 shows
        // dlss45Rows and RTX_VIDEO shows rtxVideoRows, while OFF hides all three.
        boolean dlss5 = mode == NeuralRendering.DLSS5_EXPERIMENTAL;
        boolean dlss45 = mode == NeuralRendering.DLSS4_5;
        boolean rtxVideo = mode == NeuralRendering.RTX_VIDEO;
        dlss5Settings.setVisible(dlss5);
        dlss5Settings.setManaged(dlss5);
        dlss45Rows.setVisible(dlss45);
        dlss45Rows.setManaged(dlss45);
        rtxVideoRows.setVisible(rtxVideo);
        rtxVideoRows.setManaged(rtxVideo);
    }

    private Node firstBelowDlssMode() {
        // A switch expression over the enum without a default must cover every constant, so a new
        // NeuralRendering constant needs a case here and in lastAboveResetButton.
        return switch (selectedDlssMode()) {
            case OFF -> resetButton;
            case RTX_VIDEO -> rtxVideoBoxes.get(RtxVideoSetting.values()[0]);
            case DLSS4_5 -> dlss45Boxes.get(Dlss45Setting.values()[0]);
            case DLSS5_EXPERIMENTAL -> neuralRuntimeButton;
        };
    }

    // The last row of the section shown for the selected mode, directly above the Reset button.
    private Node lastAboveResetButton() {
        Dlss5DeveloperSetting[] settings = Dlss5DeveloperSetting.values();
        Dlss45Setting[] dlss45 = Dlss45Setting.values();
        RtxVideoSetting[] rtxVideo = RtxVideoSetting.values();
        return switch (selectedDlssMode()) {
            // With OFF the mode dropdown itself is the last row, unless it is disabled, in which
            // case focus goes further up to software decoder fallback.
            case OFF -> comboBoxNeuralRendering.isDisabled() ? checkboxSoftwareDecoderFallback : comboBoxNeuralRendering;
            case RTX_VIDEO -> rtxVideoBoxes.get(rtxVideo[rtxVideo.length - 1]);
            case DLSS4_5 -> dlss45Boxes.get(dlss45[dlss45.length - 1]);
            case DLSS5_EXPERIMENTAL -> neuralDeveloperBoxes.get(settings[settings.length - 1]);
        };
    }

    // Focuses the node and scrolls its section into view.
    private void focusSetting(Node node) {
        node.requestFocus();
        ScrollPaneUtil.scrollToSettingSection(settingsScrollPane, node, headerLabel);
    }

    /**
     * UP and DOWN are fixed, to the mode dropdown and to the given node below. The runtime status
     * is checked once at setup, and chooseNeuralRuntime updates it afterwards.
     */
    private void initNeuralRuntime(Node below) {
        neuralRuntimeLabel.setText(LocalizationManager.getString("dlss5RuntimeTitle"));
        neuralRuntimeLabelSummary.setText(LocalizationManager.getString("dlss5RuntimeSummary"));
        neuralRuntimeButton.setText(LocalizationManager.getString("dlss5RuntimeChoose"));
        FocusManager.getInstance().setOnClickAndEnterListener(neuralRuntimeButton,
                event -> chooseNeuralRuntime(), event -> chooseNeuralRuntime());
        neuralRuntimeButton.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
            if (event.getCode() == KeyCode.UP) {
                focusSetting(comboBoxNeuralRendering);
                event.consume();
            } else if (event.getCode() == KeyCode.DOWN) {
                focusSetting(below);
                event.consume();
            } else if (event.getCode() == KeyCode.LEFT) {
                parentSettingEntryNode.requestFocus();
                event.consume();
            }
        });
        refreshNeuralRuntimeStatus();
    }

    // Installing and checking the runtime runs on a worker thread.
    private void chooseNeuralRuntime() {
        javafx.stage.FileChooser fileChooser = new javafx.stage.FileChooser();
        fileChooser.setTitle(LocalizationManager.getString("dlss5RuntimeChoose"));
        fileChooser.getExtensionFilters().add(
                new javafx.stage.FileChooser.ExtensionFilter("nvngx_dlssnr.dll",
                        "nvngx_dlssnr.dll"));
        // The dialog is owned by the window when the view is in a scene. Focus returns to the
        // button after it closes, whether or not a file was chosen.
        File selectedFile = fileChooser.showOpenDialog(getScene() == null ? null : getScene().getWindow());
        neuralRuntimeButton.requestFocus();
        if (selectedFile == null) {
            return;
        }
        // The chosen file is validated before anything is copied; a wrong file only changes the
        // status text.
        if (!Dlss5Runtime.isRuntimeFile(selectedFile.toPath())) {
            neuralRuntimeStatus.setText(LocalizationManager.getString("dlss5RuntimeWrongFile"));
            return;
        }

        // The button stays disabled until the worker posts its final result, so a second install
        // cannot start meanwhile.
        neuralRuntimeButton.setDisable(true);
        neuralRuntimeStatus.setText(LocalizationManager.getString("dlss5RuntimeCopying"));
        // The worker installs and then checks the runtime. An install error text skips the check
        // and is shown instead. Each UI update is posted to the JavaFX thread with runLater.
        Thread copy = new Thread(() -> {
            String failed = videoSettingsViewModel.installNeuralRuntime(selectedFile.toPath());
            if (failed == null) {
                Platform.runLater(() -> neuralRuntimeStatus.setText(
                        LocalizationManager.getString("dlss5RuntimeChecking")));
            }
            String status = failed != null ? failed : videoSettingsViewModel.getNeuralRuntimeStatus();
            Platform.runLater(() -> {
                neuralRuntimeButton.setDisable(false);
                neuralRuntimeStatus.setText(status);
            });
        }, "dlss5-runtime-copy");
        // A daemon thread does not keep the JVM running at exit if it is still working.
        copy.setDaemon(true);
        copy.start();
    }

    // Only checked when DLSS 5 is offered; the check runs on a worker thread.
    private void refreshNeuralRuntimeStatus() {
        if (!videoSettingsViewModel.isDlss5Offered()) {
            return;
        }
        // The checking text is shown at once, and the worker replaces it with the result.
        neuralRuntimeStatus.setText(LocalizationManager.getString("dlss5RuntimeChecking"));
        Thread check = new Thread(() -> {
            String status = videoSettingsViewModel.getNeuralRuntimeStatus();
            Platform.runLater(() -> neuralRuntimeStatus.setText(status));
        }, "dlss5-runtime-check");
        check.setDaemon(true);
        check.start();
    }

    private void checkNeuralRenderingViewBehaviour() {
        // Shown only for the D3D12 rendering type and only when the view model offers the section.
        boolean visible = Objects.equals(VideoRenderingType.D3D12, videoSettingsViewModel.getCurrentVideoRenderingType())
                && videoSettingsViewModel.isDlssSectionOffered();
        neuralRenderingSettings.setVisible(visible);
        neuralRenderingSettings.setManaged(visible);
    }

    private void initFramePacingSettings() {
        // Platform permissions are read once. On non-Linux platforms this is the only place the
        // frame pacing section's visibility is set.
        isFramePacingSettingVisible = AppUtil.doesPlatformAllowFramePacing();
        if (isFramePacingSettingVisible) {
            framePacingSettings.setVisible(true);
            framePacingSettings.setManaged(true);
        } else {
            framePacingSettings.setVisible(false);
            framePacingSettings.setManaged(false);
        }
        isFrameGenerationSettingSupported = AppUtil.doesPlatformAllowFrameGeneration();
    }

    /**
     * Shows or hides setting sections depending on the platform and the current settings.
     */
    private void initVideoSettingsUiBehaviour() {
        // Video decoder options
        checkVideoDecoderViewBehaviour();

        // Video Rendering options
        checkVideoRenderingViewBehaviour();

        // FSR options
        checkFsrUpscalingBehaviour();

        // Frame pacing options
        checkFramePacingViewBehaviour();

        // Frame generation options
        checkFrameGenerationViewBehaviour();

        // Neural rendering options
        checkNeuralRenderingViewBehaviour();

        // RTX Video switch options
        checkRtxVideoSwitchViewBehaviour();
    }

    private void initShaderImport() {
        // The shader directory is created here, before initComboBoxes lists shader files and
        // before any import.
        CustomShaderUtil.ensureShaderDirectory();
        FocusManager focusManager = FocusManager.getInstance();
        focusManager.setOnClickAndEnterListener(importShaderButton, event -> importShader(), event -> importShader());
        importShaderButton.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
            if (event.getCode() == KeyCode.UP) {
                comboBoxCustomShader.requestFocus();
                ScrollPaneUtil.scrollToSettingSection(settingsScrollPane, customShaderContainer, headerLabel);
                event.consume();
            } else if (event.getCode() == KeyCode.DOWN) {
                // DOWN always goes to FSR upscaling, the next row below the import row.
                comboBoxFsrUpscaling.requestFocus();
                ScrollPaneUtil.scrollToSettingSection(settingsScrollPane, comboBoxFsrUpscaling, headerLabel);
                event.consume();
            } else if (event.getCode() == KeyCode.LEFT) {
                parentSettingEntryNode.requestFocus();
                event.consume();
            }
        });
    }

    /**
     * Cancelling the chooser, or a null result from CustomShaderUtil.importShader, ends without
     * changes. Otherwise the list is refreshed first, so the imported name is an item before it is
     * selected.
     */
    private void importShader() {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle(LocalizationManager.getString("importShaderTitle"));
        fileChooser.setInitialDirectory(CustomShaderUtil.getImportStartDirectory());
        fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter(LocalizationManager.getString("importShaderFileType"), CustomShaderUtil.getShaderExtensionPatterns()));
        File selectedFile = fileChooser.showOpenDialog(getScene() == null ? null : getScene().getWindow());
        importShaderButton.requestFocus();
        if (selectedFile == null) {
            return;
        }

        String importedFileName = CustomShaderUtil.importShader(selectedFile.toPath());
        if (importedFileName == null) {
            return;
        }

        refreshCustomShaderItems();
        comboBoxCustomShader.setValue(importedFileName);
    }

    /**
     * Off always comes first, followed by the file names in the order given.
     */
    private List<String> buildCustomShaderValues(List<String> shaderFileNames) {
        List<String> values = new ArrayList<>();
        values.add(customShaderOffValue);
        values.addAll(shaderFileNames);
        return values;
    }

    /**
     * An unchanged list returns early and keeps the current selection. Otherwise the items are
     * replaced and the configured file is selected again, falling back to Off when none is
     * configured.
     */
    private void refreshCustomShaderItems() {
        List<String> shaderFileNames = videoSettingsViewModel.getCustomShaderFileNames();
        List<String> values = buildCustomShaderValues(shaderFileNames);
        if (values.equals(customShaderItems)) {
            return;
        }

        String configuredCustomShader = videoSettingsViewModel.getConfiguredCustomShaderFile(shaderFileNames);
        ComboBoxUtil.updateSettingsComboBoxValues(comboBoxCustomShader, customShaderItems, values,
                configuredCustomShader.isEmpty() ? customShaderOffValue : configuredCustomShader);
    }

    /**
     * Only rebuilds when the key list differs from the stored keys. The stored decoder value
     * becomes the selection after the rebuild, and both lists are updated together.
     */
    private void refreshVideoDecoderItems() {
        List<String> keys = List.of(videoSettingsViewModel.getVideoDecoderKeyString());
        if (keys.equals(videoDecoderKeys)) {
            return;
        }

        String selectedValue = LocalizationManager.getString(videoSettingsViewModel.getDefaultVideoDecoderValue());
        videoDecoderKeys.clear();
        videoDecoderKeys.addAll(keys);
        ComboBoxUtil.updateSettingsComboBoxValues(comboBoxVideoDecoder, videoDecoderItems,
                ComboBoxUtil.buildComboBoxList(keys.toArray(String[]::new)), selectedValue);
    }

    /**
     * Registers the controls under SETTING_VIEW so FocusManager can restore the last one used, as
     * the scroll pane and the dialog buttons do. Boxes built in code are registered from their
     * maps, so every row builder must have run first.
     */
    private void initFocusManager() {
        // remember last position
        FocusManager focusManager = FocusManager.getInstance();
        focusManager.addFocusListener(FocusParent.SETTING_VIEW, comboBoxVideoDecoder);
        focusManager.addFocusListener(FocusParent.SETTING_VIEW, checkboxHevc);
        focusManager.addFocusListener(FocusParent.SETTING_VIEW, checkboxHdr);
        focusManager.addFocusListener(FocusParent.SETTING_VIEW, checkboxVsync);
        focusManager.addFocusListener(FocusParent.SETTING_VIEW, comboBoxFramePacing);
        focusManager.addFocusListener(FocusParent.SETTING_VIEW, comboBoxFrameGeneration);
        focusManager.addFocusListener(FocusParent.SETTING_VIEW, checkboxErrorConcealment);
        focusManager.addFocusListener(FocusParent.SETTING_VIEW, checkboxBitstreamParsing);
        focusManager.addFocusListener(FocusParent.SETTING_VIEW, checkboxSoftwareDecoderFallback);
        focusManager.addFocusListener(FocusParent.SETTING_VIEW, comboBoxNeuralRendering);
        focusManager.addFocusListener(FocusParent.SETTING_VIEW, neuralRuntimeButton);
        neuralDeveloperBoxes.values().forEach(box -> focusManager.addFocusListener(FocusParent.SETTING_VIEW, box));
        dlss45Boxes.values().forEach(box -> focusManager.addFocusListener(FocusParent.SETTING_VIEW, box));
        rtxVideoBoxes.values().forEach(box -> focusManager.addFocusListener(FocusParent.SETTING_VIEW, box));
        focusManager.addFocusListener(FocusParent.SETTING_VIEW, rtxVideoSwitch);
        rtxVideoSwitchBoxes.values().forEach(box -> focusManager.addFocusListener(FocusParent.SETTING_VIEW, box));
        focusManager.addFocusListener(FocusParent.SETTING_VIEW, appleVsrSwitch);
        appleVsrBoxes.values().forEach(box -> focusManager.addFocusListener(FocusParent.SETTING_VIEW, box));
        focusManager.addFocusListener(FocusParent.SETTING_VIEW, appleVsrModelButton);
        focusManager.addFocusListener(FocusParent.SETTING_VIEW, appleNoiseFilterSwitch);
        focusManager.addFocusListener(FocusParent.SETTING_VIEW, comboBoxVideoRendering);
        focusManager.addFocusListener(FocusParent.SETTING_VIEW, comboBoxSuperResolution);
        focusManager.addFocusListener(FocusParent.SETTING_VIEW, comboBoxRenderingPreset);
        focusManager.addFocusListener(FocusParent.SETTING_VIEW, comboBoxFsrUpscaling);
        focusManager.addFocusListener(FocusParent.SETTING_VIEW, comboBoxFsrSharpening);
        focusManager.addFocusListener(FocusParent.SETTING_VIEW, comboBoxCustomShader);
        focusManager.addFocusListener(FocusParent.SETTING_VIEW, importShaderButton);
        focusManager.addFocusListener(FocusParent.SETTING_VIEW, resetButton);
    }

    /**
     * Only on macOS. The native support check runs on a virtual thread, started through runLater
     * after initialization. If support is missing, the Metal section is disabled on the JavaFX
     * thread, and the navigation code then skips super resolution.
     */
    private void initMetalFXSupport() {
        if (!PlatformEnum.MACOS.equals(Main.CURRENT_PLATFORM)) {
            return;
        }

        Platform.runLater(() -> Thread.startVirtualThread(() -> {
            // Check if MetalFX is supported
            boolean isMetalFXSupported = MetalRenderer.nativeIsMetalFXSupported();
            if (!isMetalFXSupported) {
                Platform.runLater(() -> metalRenderingSettings.setDisable(true));
            }
        }));
    }
}
