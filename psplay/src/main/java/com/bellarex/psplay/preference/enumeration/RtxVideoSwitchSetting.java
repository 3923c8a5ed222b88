/*
 * Defines a single on/off row stored under one preference key, with the same lookup rules as the
 * four enhancement rows. choiceOf maps a stored float back to off or on within a 0.0001 tolerance,
 * and any other value falls back to the default choice that defaultValue also reports.
 */
package com.bellarex.psplay.preference.enumeration;

import java.util.List;

/** The RTX Video (Video Super Resolution) enable switch. */
public enum RtxVideoSwitchSetting implements DlssSettingRow {

    /**
     * Off is stored as 0 and on as 1; these floats are what choiceOf and defaultValue resolve
     * against.
     */
    RTX_VIDEO(
            "VIDEO_RTX_VIDEO_SWITCH",
            "rtxVideoSwitch",
            List.of(
                    Dlss5DeveloperSetting.Choice.named("dlss5Off", 0f).asDefault(),
                    Dlss5DeveloperSetting.Choice.named("dlss5On", 1f))
    );

    private final String preferenceKey;
    /** Prefix of the {@code <textKey>Title} / {@code <textKey>Summary} pair shown on the row. */
    private final String textKey;
    private final List<Dlss5DeveloperSetting.Choice> choices;

    RtxVideoSwitchSetting(final String preferenceKey, final String textKey,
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
        for (final Dlss5DeveloperSetting.Choice choice : this.choices) {
            if (Math.abs(choice.value() - value) < 0.0001f) {
                return choice;
            }
        }
        return this.defaultChoice();
    }

    /**
     * Picks the first choice whose marked() is true and otherwise the first listed choice, so the
     * lookup never returns null for this two-entry list.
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
