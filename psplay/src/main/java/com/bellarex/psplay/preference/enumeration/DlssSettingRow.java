/*
 * Shared shape of a setting row: its keys, its choices, its default value and the lookup from a
 * value to a choice.
 */
package com.bellarex.psplay.preference.enumeration;

import java.util.List;

public interface DlssSettingRow {
    String preferenceKey();

    String titleKey();

    String summaryKey();

    List<Dlss5DeveloperSetting.Choice> choices();

    float defaultValue();

    Dlss5DeveloperSetting.Choice choiceOf(float value);
}
