/*
 * Rows for model, target, sharpness and split view, each stored as a float. Each row resolves a
 * value to a choice with a 0.0001 tolerance and falls back to its marked default.
 */
package com.bellarex.psplay.preference.enumeration;

import java.util.ArrayList;
import java.util.List;

public enum Dlss45Setting implements DlssSettingRow {
    MODEL("VIDEO_DLSS45_MODEL", "dlss45Model",
            List.of(Dlss5DeveloperSetting.Choice.named("dlss45ModelAutomatic", 0f).asDefault(),
                    Dlss5DeveloperSetting.Choice.named("dlss45ModelLatest", 1f),
                    Dlss5DeveloperSetting.Choice.named("dlss45ModelPrevious", 2f))),
    /**
     * The values 0 to 3 are indexes of the choices; 0 (Window) is the default.
     */
    TARGET("VIDEO_DLSS45_TARGET", "dlss45Target",
            List.of(Dlss5DeveloperSetting.Choice.named("dlss45TargetWindow", 0f).asDefault(),
                    Dlss5DeveloperSetting.Choice.named("dlss45TargetStream", 1f),
                    Dlss5DeveloperSetting.Choice.named("dlss45TargetMax1440", 2f),
                    Dlss5DeveloperSetting.Choice.named("dlss45TargetMax2160", 3f))),
    /**
     * Built by sharpness(): Off plus ten percentage steps.
     */
    SHARPNESS("VIDEO_DLSS45_SHARPNESS", "dlss45Sharpness", sharpness()),
    SPLIT_VIEW("VIDEO_DLSS45_SPLIT_VIEW", "dlss45SplitView",
            List.of(Dlss5DeveloperSetting.Choice.named("dlss5Off", 0f).asDefault(),
                    Dlss5DeveloperSetting.Choice.named("dlss5On", 1f)));

    private final String preferenceKey;
    private final String textKey;
    private final List<Dlss5DeveloperSetting.Choice> choices;

    Dlss45Setting(final String preferenceKey, final String textKey,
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
     * Produces Off at 0f, then 10% to 100% as 0.1f to 1.0f, which makes 11 choices. 20% (0.2f) is
     * marked as the default, so the default is not the first entry.
     */
    private static List<Dlss5DeveloperSetting.Choice> sharpness() {
        ArrayList<Dlss5DeveloperSetting.Choice> values = new ArrayList<>();
        values.add(Dlss5DeveloperSetting.Choice.named("dlss5Off", 0f));
        for (int value = 10; value <= 100; value += 10) {
            Dlss5DeveloperSetting.Choice choice = Dlss5DeveloperSetting.Choice.percent(value);
            values.add(value == 20 ? choice.asDefault() : choice);
        }
        return List.copyOf(values);
    }
}
