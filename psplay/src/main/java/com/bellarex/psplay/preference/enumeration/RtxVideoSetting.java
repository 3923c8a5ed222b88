/*
 * Describes four enhancement rows, each pairing a stored preference key, a text-key prefix and a
 * fixed list of numbered choices, exposed through the DlssSettingRow methods. A stored float is
 * mapped back to a choice by choiceOf, which falls back to the same default choice that
 * defaultValue reports.
 */
package com.bellarex.psplay.preference.enumeration;

import java.util.List;

/**
 * The four RTX Video (Video Super Resolution) enhancement settings — quality,
 * render target, HDR and split view. The RTX Video on/off toggle lives in
 * {@link RtxVideoSwitchSetting}.
 *
 * <p>Backed directly by {@link Dlss5DeveloperSetting.Choice} so the value/label
 * list is declared once.
 */
public enum RtxVideoSetting implements DlssSettingRow {

    /**
     * Choice values are the floats stored under the preference key; choiceOf and defaultValue read
     * them back, so changing a value changes what saved settings resolve to.
     */
    QUALITY(
            "VIDEO_RTX_VIDEO_QUALITY",
            "rtxVideoQuality",
            List.of(
                    Dlss5DeveloperSetting.Choice.named("rtxVideoQualityAutomatic", 0f).asDefault(),
                    Dlss5DeveloperSetting.Choice.named("rtxVideoQualityLow", 1f),
                    Dlss5DeveloperSetting.Choice.named("rtxVideoQualityMedium", 2f),
                    Dlss5DeveloperSetting.Choice.named("rtxVideoQualityHigh", 3f),
                    Dlss5DeveloperSetting.Choice.named("rtxVideoQualityUltra", 4f))
    ),
    TARGET(
            "VIDEO_RTX_VIDEO_TARGET",
            "rtxVideoTarget",
            List.of(
                    Dlss5DeveloperSetting.Choice.named("rtxVideoTargetWindow", 0f).asDefault(),
                    Dlss5DeveloperSetting.Choice.named("rtxVideoTargetStream", 1f))
    ),
    HDR(
            "VIDEO_RTX_VIDEO_HDR",
            "rtxVideoHdr",
            List.of(
                    Dlss5DeveloperSetting.Choice.named("dlss5Off", 0f),
                    Dlss5DeveloperSetting.Choice.named("dlss5On", 1f).asDefault())
    ),
    SPLIT_VIEW(
            "VIDEO_RTX_VIDEO_SPLIT_VIEW",
            "rtxVideoSplitView",
            List.of(
                    Dlss5DeveloperSetting.Choice.named("dlss5Off", 0f).asDefault(),
                    Dlss5DeveloperSetting.Choice.named("dlss5On", 1f))
    );

    private final String preferenceKey;
    /** Prefix of the {@code <textKey>Title} / {@code <textKey>Summary} pair shown on the row. */
    private final String textKey;
    private final List<Dlss5DeveloperSetting.Choice> choices;

    RtxVideoSetting(final String preferenceKey, final String textKey,
                    final List<Dlss5DeveloperSetting.Choice> choices) {
        this.preferenceKey = preferenceKey;
        this.textKey = textKey;
        this.choices = choices;
    }

    @Override
    public String preferenceKey() {
        return this.preferenceKey;
    }

    @Override
    public String titleKey() {
        // Appends a suffix to the prefix, so QUALITY yields rtxVideoQualityTitle; summaryKey does
        // the same with Summary.
        return this.textKey + "Title";
    }

    @Override
    public String summaryKey() {
        return this.textKey + "Summary";
    }

    @Override
    public List<Dlss5DeveloperSetting.Choice> choices() {
        return this.choices;
    }

    @Override
    public float defaultValue() {
        return this.defaultChoice().value();
    }

    @Override
    public Dlss5DeveloperSetting.Choice choiceOf(float value) {
        // Compares within a 0.0001 tolerance instead of using ==, so 2.00005 still resolves to the
        // Medium choice of QUALITY. The first match in list order wins, and a value such as 7 that
        // matches nothing returns the default choice rather than null.
        for (final Dlss5DeveloperSetting.Choice choice : this.choices) {
            if (Math.abs(choice.value() - value) < 0.0001f) {
                return choice;
            }
        }
        return this.defaultChoice();
    }

    /**
     * Returns the first choice whose marked() is true, else the first in the list; get(0) would
     * throw on an empty list, which no constant here declares.
     */
    private Dlss5DeveloperSetting.Choice defaultChoice() {
        for (final Dlss5DeveloperSetting.Choice choice : this.choices) {
            if (choice.marked()) {
                return choice;
            }
        }
        return this.choices.get(0);
    }
}
