/*
 * Two on/off rows, each stored as 0f or 1f. Both default to off through the marked choice.
 */
package com.bellarex.psplay.preference.enumeration;

import java.util.List;

public enum AppleVsrSwitchSetting implements DlssSettingRow {
    APPLE_VSR("VIDEO_APPLE_VSR_SWITCH", "appleVsrSwitch",
            List.of(Dlss5DeveloperSetting.Choice.named("dlss5Off", 0f).asDefault(),
                    Dlss5DeveloperSetting.Choice.named("dlss5On", 1f))),
    NOISE_FILTER("VIDEO_APPLE_VSR_NOISE_FILTER", "appleVsrNoiseFilter",
            List.of(Dlss5DeveloperSetting.Choice.named("dlss5Off", 0f).asDefault(),
                    Dlss5DeveloperSetting.Choice.named("dlss5On", 1f)));

    private final String preferenceKey;
    private final String textKey;
    private final List<Dlss5DeveloperSetting.Choice> choices;

    AppleVsrSwitchSetting(final String preferenceKey, final String textKey,
                          final List<Dlss5DeveloperSetting.Choice> choices) {
        this.preferenceKey = preferenceKey;
        this.textKey = textKey;
        this.choices = choices;
    }

    @Override
    public String preferenceKey() {
        return preferenceKey;
    }

    @Override
    public String titleKey() {
        // For example, APPLE_VSR gives "appleVsrSwitchTitle".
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
}
