/*
 * Defines the rows of developer video settings and the Choice record that every DlssSettingRow
 * implementation uses. A Choice pairs a text key and optional argument text with the float that is
 * stored. Here defaultValue and the fallback in choiceOf always use the first choice, and the
 * marked flag is not read.
 */
package com.bellarex.psplay.preference.enumeration;

import java.util.ArrayList;
import java.util.List;

public enum Dlss5DeveloperSetting implements DlssSettingRow {
    SPLIT_VIEW("VIDEO_NEURAL_SPLIT_VIEW", "dlss5SplitView", List.of(Choice.named("dlss5Off", 0f).asDefault(),
            Choice.named("dlss5On", 1f))),
    /**
     * Nothing is marked here. The default is the first entry, -1f.
     */
    STYLE("VIDEO_NEURAL_STYLE", "dlss5Style", List.of(Choice.named("dlss5Default", -1f),
            Choice.named("dlss5StyleNatural", 1f),
            Choice.named("dlss5StyleCinematic", 2f))),
    /**
     * strengths(100) gives -1f followed by 0, 0.25, 0.5, 0.75 and 1.0.
     */
    INTENSITY("VIDEO_NEURAL_INTENSITY", "dlss5Intensity", strengths(100)),
    STRUCTURE("VIDEO_NEURAL_STRUCTURE", "dlss5Structure", strengths(200)),
    TONE("VIDEO_NEURAL_TONE", "dlss5Tone", strengths(200)),
    MODEL("VIDEO_NEURAL_MODEL", "dlss5Model", List.of(Choice.named("dlss5RuntimeDefault", -1f),
            Choice.preset(0),
            Choice.preset(1),
            Choice.preset(2),
            Choice.preset(3))),
    SKIN("VIDEO_NEURAL_SKIN", "dlss5Skin", List.of(Choice.named("dlss5SkinFollowStructure", -1f).asDefault(),
            Choice.percent(0),
            Choice.percent(25),
            Choice.percent(50),
            Choice.percent(75),
            Choice.percent(100))),
    AUTO_MASK("VIDEO_NEURAL_AUTO_MASK", "dlss5AutoMask", List.of(Choice.named("dlss5On", 1f).asDefault(),
            Choice.named("dlss5Off", 0f))),
    NIS("VIDEO_NEURAL_NIS", "dlss5Nis", List.of(Choice.named("dlss5Off", 0f).asDefault(),
            Choice.percent(10),
            Choice.percent(20),
            Choice.percent(30),
            Choice.percent(40),
            Choice.percent(50),
            Choice.percent(60),
            Choice.percent(70),
            Choice.percent(80),
            Choice.percent(90),
            Choice.percent(100))),
    /**
     * The stored values are the sizes themselves, 4f, 2f and 1f, with 4 first and therefore the
     * default.
     */
    OPTICAL_FLOW_GRID("VIDEO_NEURAL_FLOW_GRID", "dlss5FlowGrid", List.of(Choice.gridSize(4).asDefault(),
            Choice.gridSize(2),
            Choice.gridSize(1))),
    OPTICAL_FLOW_QUALITY("VIDEO_NEURAL_FLOW_QUALITY", "dlss5FlowQuality", List.of(Choice.named("dlss5FlowFast", 0f).asDefault(),
            Choice.named("dlss5FlowMedium", 1f),
            Choice.named("dlss5FlowSlow", 2f))),
    /**
     * No choice is marked, and Off is stored as 3f here rather than 0f.
     */
    SCENE_CUTS("VIDEO_NEURAL_SCENE_CUTS", "dlss5SceneCuts", List.of(Choice.named("dlss5Default", 0f),
            Choice.named("dlss5SceneCutsMore", 1f),
            Choice.named("dlss5SceneCutsLess", 2f),
            Choice.named("dlss5Off", 3f))),
    GOVERNOR("VIDEO_NEURAL_GOVERNOR", "dlss5Governor", List.of(Choice.named("dlss5Off", 0f).asDefault(),
            Choice.named("dlss5On", 1f)));

    private final String preferenceKey;
    private final String textKey;
    private final List<Choice> choices;

    Dlss5DeveloperSetting(final String preferenceKey, final String textKey, final List<Choice> choices) {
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
    public List<Choice> choices() {
        return choices;
    }

    @Override
    public float defaultValue() {
        return choices.get(0).value();
    }

    @Override
    public Choice choiceOf(final float value) {
        for (Choice choice : choices) {
            if (Math.abs(choice.value() - value) < 0.0001f) {
                return choice;
            }
        }
        return choices.get(0);
    }

    /**
     * Starts with the runtime default at -1f, then adds 0% upward in steps of 25. For example,
     * maxPercent 200 gives 0, 0.25 and so on up to 2.0, which makes 10 choices in all.
     */
    private static List<Choice> strengths(final int maxPercent) {
        ArrayList<Choice> values = new ArrayList<>(List.of(
                Choice.named("dlss5RuntimeDefault", -1f)));
        for (int value = 0; value <= maxPercent; value += 25) {
            values.add(Choice.percent(value));
        }
        return List.copyOf(values);
    }

    /**
     * key is the text key, argument is optional text inserted into it, value is the number that is
     * stored, and marked flags the default choice.
     */
    public record Choice(String key, String argument, float value, boolean marked) {
        static Choice named(final String key, final float value) {
            return new Choice(key, null, value, false);
        }

        static Choice preset(final int preset) {
            return new Choice("dlss5ModelPreset", String.valueOf(preset), preset, false);
        }

        static Choice gridSize(final int size) {
            return new Choice("dlss5FlowGridSize", String.valueOf(size), size, false);
        }

        /**
         * For example, percent(25) gives the argument "25" and the value 0.25f.
         */
        static Choice percent(final int value) {
            return new Choice("dlss5Percent", String.valueOf(value), value / 100f, false);
        }

        /**
         * Returns a new record identical to this one except that marked is true.
         */
        Choice asDefault() {
            return new Choice(key, argument, value, true);
        }
    }
}
