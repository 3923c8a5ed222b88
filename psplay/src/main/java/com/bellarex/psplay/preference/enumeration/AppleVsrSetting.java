/*
 * Rows of discrete video-setting choices, each with a preference key and a text key. Title and
 * summary keys are built from the text key, and stored float values are mapped back to a choice
 * with a small tolerance. When a value matches nothing, it falls back to the row's marked default
 * choice.
 */
package com.bellarex.psplay.preference.enumeration;

import java.util.List;

public enum AppleVsrSetting implements DlssSettingRow {
    MODE("VIDEO_APPLE_VSR_MODE", "appleVsrMode",
            List.of(Dlss5DeveloperSetting.Choice.named("appleVsrModeLowLatency", 0f).asDefault(),
                    Dlss5DeveloperSetting.Choice.named("appleVsrModeHighQuality", 1f))),
    /**
     * The automatic choice has value 0 and is the default. Factor choices store the factor itself,
     * for example 1.5f.
     */
    SCALE("VIDEO_APPLE_VSR_SCALE", "appleVsrScale",
            List.of(Dlss5DeveloperSetting.Choice.named("appleVsrScaleAutomatic", 0f).asDefault(),
                    factor("1.5", 1.5f),
                    factor("2", 2f),
                    factor("3", 3f),
                    factor("4", 4f))),
    HDR("VIDEO_APPLE_VSR_HDR", "appleVsrHdr",
            List.of(Dlss5DeveloperSetting.Choice.named("dlss5Off", 0f).asDefault(),
                    Dlss5DeveloperSetting.Choice.named("dlss5On", 1f))),
    SPLIT_VIEW("VIDEO_APPLE_VSR_SPLIT_VIEW", "appleVsrSplitView",
            List.of(Dlss5DeveloperSetting.Choice.named("dlss5Off", 0f).asDefault(),
                    Dlss5DeveloperSetting.Choice.named("dlss5On", 1f))),
    /**
     * The default here is Medium (0.5f), not the first entry, so defaultChoice has to search for
     * the marked choice.
     */
    NOISE_FILTER_STRENGTH("VIDEO_APPLE_VSR_NOISE_FILTER_STRENGTH", "appleVsrNoiseFilterStrength",
            List.of(Dlss5DeveloperSetting.Choice.named("appleVsrNoiseFilterStrengthLight", 0.25f),
                    Dlss5DeveloperSetting.Choice.named("appleVsrNoiseFilterStrengthMedium", 0.5f).asDefault(),
                    Dlss5DeveloperSetting.Choice.named("appleVsrNoiseFilterStrengthStrong", 0.75f),
                    Dlss5DeveloperSetting.Choice.named("appleVsrNoiseFilterStrengthMaximum", 1f))),
    NOISE_FILTER_SPLIT_VIEW("VIDEO_APPLE_VSR_NOISE_FILTER_SPLIT_VIEW", "appleVsrNoiseFilterSplitView",
            List.of(Dlss5DeveloperSetting.Choice.named("dlss5Off", 0f).asDefault(),
                    Dlss5DeveloperSetting.Choice.named("dlss5On", 1f)));

    /**
     * Same value as the automatic choice in SCALE.
     */
    public static final float SCALE_AUTOMATIC = 0f;

    private final String preferenceKey;
    private final String textKey;
    private final List<Dlss5DeveloperSetting.Choice> choices;

    AppleVsrSetting(final String preferenceKey, final String textKey,
                    final List<Dlss5DeveloperSetting.Choice> choices) {
        this.preferenceKey = preferenceKey;
        this.textKey = textKey;
        this.choices = choices;
    }

    /**
     * True only for the two noise-filter rows.
     */
    public boolean forNoiseFilter() {
        return this == NOISE_FILTER_STRENGTH || this == NOISE_FILTER_SPLIT_VIEW;
    }

    @Override
    public String preferenceKey() {
        return preferenceKey;
    }

    @Override
    public String titleKey() {
        // For example, SCALE gives "appleVsrScaleTitle".
        return textKey + "Title";
    }

    @Override
    public String summaryKey() {
        return textKey + "Summary";
    }

    @Override
    public List<Dlss5DeveloperSetting.Choice> choices() {
        return choices;
    }

    @Override
    public float defaultValue() {
        return defaultChoice().value();
    }

    @Override
    public Dlss5DeveloperSetting.Choice choiceOf(final float value) {
        for (Dlss5DeveloperSetting.Choice choice : choices) {
            if (Math.abs(choice.value() - value) < 0.0001f) {
                return choice;
            }
        }
        return defaultChoice();
    }

    /**
     * Returns the first marked choice, or the first choice when none is marked.
     */
    private Dlss5DeveloperSetting.Choice defaultChoice() {
        for (Dlss5DeveloperSetting.Choice choice : choices) {
            if (choice.marked()) {
                return choice;
            }
        }
        return choices.get(0);
    }

    /**
     * All factor choices share one text key and differ only by their argument text. None is
     * marked.
     */
    private static Dlss5DeveloperSetting.Choice factor(final String text, final float value) {
        return new Dlss5DeveloperSetting.Choice("appleVsrScaleFactor", text, value, false);
    }
}
