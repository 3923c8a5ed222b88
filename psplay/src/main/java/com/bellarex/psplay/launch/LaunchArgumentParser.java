/*
 * Turns a command line into an ApplicationLaunchRequest, and builds the argument tokens that lead
 * back to one. collect first gathers every recognized option into Options. Options keeps the first
 * value of each name and marks the name as conflicting when a later value differs after
 * normalizing. parse then checks the integration API version, the extended options, the license
 * options and the launch mode in that order, and it returns at the first rejection, so the
 * earliest failing check sets the message. The normalize helpers serve both the final validation
 * and the duplicate comparison, and the token builders write the --name=value form that collect
 * reads back.
 */
package com.bellarex.psplay.launch;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Parses and builds the launch arguments of the direct stream mode. The arguments are plain {@code --name=value} text.
 * Matching is tolerant, names are matched case-insensitively, surrounding whitespace and separators inside a MAC are
 * forgiven. Whatever can not be understood yields a rejected {@link ApplicationLaunchRequest} carrying a
 * {@link LauncherExitCode}. No console is scanned and no stream is started here.
 */
public final class LaunchArgumentParser {

    /**
     * Names are kept in lowercase because collect lowercases each argument name before looking it
     * up, so --Console-ID and --console-id match the same constant.
     */
    static final String OPTION_LAUNCHER = "--launcher";
    static final String OPTION_LAUNCH_MODE = "--launch-mode";
    static final String OPTION_CONSOLE_ID = "--console-id";
    static final String OPTION_CONSOLE_IP = "--console-ip";
    static final String OPTION_INTEGRATION_API = "--integration-api";
    static final String OPTION_ON_STREAM_EXIT = "--on-stream-exit";
    static final String OPTION_WINDOW_MODE = "--window-mode";
    static final String OPTION_PANEL_WINDOW_MODE = "--panel-window-mode";
    static final String OPTION_TITLE_ID = "--title-id";
    static final String OPTION_ACTIVATE_LICENSE = "--activate-license";
    static final String OPTION_LICENSE_EMAIL = "--license-email";
    static final String OPTION_LICENSE_KEY = "--license-key";

    /**
     * The version of the integration contract this build speaks.
     */
    public static final int SUPPORTED_INTEGRATION_API = 1;

    /**
     * All arguments this parser recognizes, anything else is skipped.
     */
    private static final List<String> OPTIONS = List.of(OPTION_LAUNCHER, OPTION_LAUNCH_MODE, OPTION_CONSOLE_ID, OPTION_CONSOLE_IP,
            OPTION_INTEGRATION_API, OPTION_ON_STREAM_EXIT, OPTION_WINDOW_MODE, OPTION_PANEL_WINDOW_MODE, OPTION_TITLE_ID,
            OPTION_ACTIVATE_LICENSE, OPTION_LICENSE_EMAIL, OPTION_LICENSE_KEY);

    /**
     * All arguments that only mean something together with {@value #OPTION_INTEGRATION_API}, so a run without that promise
     * that still hands any of them is refused instead of run with it ignored.
     */
    private static final List<String> EXTENDED_OPTIONS = List.of(OPTION_ON_STREAM_EXIT, OPTION_WINDOW_MODE,
            OPTION_PANEL_WINDOW_MODE, OPTION_TITLE_ID, OPTION_ACTIVATE_LICENSE, OPTION_LICENSE_EMAIL, OPTION_LICENSE_KEY);

    /**
     * Count of hex digits in a MAC once the separators are dropped: six bytes of two digits each.
     */
    private static final int MAC_LENGTH = 12;

    /** The longest title id that is accepted. */
    private static final int MAX_TITLE_ID_LENGTH = 32;

    private LaunchArgumentParser() {
    }

    /**
     * Reads the request from the given arguments. When none of the launch arguments is given, PXPlay is started like always.
     */
    public static ApplicationLaunchRequest parse(final String[] commandLineArgs) {
        // collect never returns null, even for a null array, so every lookup below runs on an
        // Options object.
        Options options = collect(commandLineArgs);
        // The launcher is resolved before any check, so every rejection below can still carry it.
        LauncherSource launcher = LauncherSource.fromToken(options.value(OPTION_LAUNCHER));
        int integrationApi = 0;
        if (options.contains(OPTION_INTEGRATION_API)) {
            // Repeating the same text is accepted, but 1 followed by 2, or even 1 followed by 01,
            // marks a conflict, because only case is folded for this option.
            if (options.conflictsOn(OPTION_INTEGRATION_API)) {
                return ApplicationLaunchRequest
                        .rejected(launcher, 0, LauncherExitCode.INVALID_LAUNCH_ARGUMENTS,
                                OPTION_INTEGRATION_API + " was given twice with different versions");
            }
            // value returns the first given value, or null when it was given empty.
            String integrationApiValue = options.value(OPTION_INTEGRATION_API);
            if (!isSupportedIntegrationApi(integrationApiValue)) {
                return ApplicationLaunchRequest
                        .rejected(launcher, 0, LauncherExitCode.INVALID_LAUNCH_ARGUMENTS,
                                OPTION_INTEGRATION_API + " asks for version " + integrationApiValue
                                        + " of the integration contract, this build speaks " + SUPPORTED_INTEGRATION_API);
            }
            // From here on integrationApi is either 0, when it was not asked for, or the supported
            // version, and it is passed into every result.
            integrationApi = SUPPORTED_INTEGRATION_API;
        } else {
            // Without the version promise, any extended option refuses the run. When several are
            // given, the first in EXTENDED_OPTIONS order is named, so --window-mode and --title-id
            // together report --window-mode.
            String extendedOption = firstExtendedOption(options);
            if (extendedOption != null) {
                return ApplicationLaunchRequest
                        .rejected(launcher, 0, LauncherExitCode.INVALID_LAUNCH_ARGUMENTS,
                                extendedOption + " needs " + OPTION_INTEGRATION_API + "=" + SUPPORTED_INTEGRATION_API
                                        + ", which was not asked for");
            }
        }
        // Each optional setting below stays null when absent. When present it must map to a known
        // token and must not conflict, otherwise the run is rejected. A present but empty value
        // such as --on-stream-exit= reads as null and is rejected as well.
        StreamExitAction onStreamExit = null;
        if (options.contains(OPTION_ON_STREAM_EXIT)) {
            onStreamExit = StreamExitAction.fromToken(options.value(OPTION_ON_STREAM_EXIT));
            if (onStreamExit == null || options.conflictsOn(OPTION_ON_STREAM_EXIT)) {
                return ApplicationLaunchRequest
                        .rejected(launcher, integrationApi, LauncherExitCode.INVALID_LAUNCH_ARGUMENTS,
                                OPTION_ON_STREAM_EXIT + " is not one thing this version can do when a stream ends: "
                                        + options.value(OPTION_ON_STREAM_EXIT));
            }
        }
        LaunchWindowMode windowMode = null;
        if (options.contains(OPTION_WINDOW_MODE)) {
            windowMode = LaunchWindowMode.fromToken(options.value(OPTION_WINDOW_MODE));
            if (windowMode == null || options.conflictsOn(OPTION_WINDOW_MODE)) {
                return ApplicationLaunchRequest
                        .rejected(launcher, integrationApi, LauncherExitCode.INVALID_LAUNCH_ARGUMENTS,
                                OPTION_WINDOW_MODE + " is not a window this version can open a stream in: "
                                        + options.value(OPTION_WINDOW_MODE));
            }
        }
        LaunchPanelMode panelMode = null;
        if (options.contains(OPTION_PANEL_WINDOW_MODE)) {
            panelMode = LaunchPanelMode.fromToken(options.value(OPTION_PANEL_WINDOW_MODE));
            if (panelMode == null || options.conflictsOn(OPTION_PANEL_WINDOW_MODE)) {
                return ApplicationLaunchRequest
                        .rejected(launcher, integrationApi, LauncherExitCode.INVALID_LAUNCH_ARGUMENTS,
                                OPTION_PANEL_WINDOW_MODE + " is not a window this version can show a loading panel in: "
                                        + options.value(OPTION_PANEL_WINDOW_MODE));
            }
        }
        String titleId = null;
        if (options.contains(OPTION_TITLE_ID)) {
            // The title id is kept in its normalized uppercase form, so the request carries the
            // same text that a duplicate was compared with.
            titleId = normalizeTitleId(options.value(OPTION_TITLE_ID));
            if (titleId == null || options.conflictsOn(OPTION_TITLE_ID)) {
                return ApplicationLaunchRequest
                        .rejected(launcher, integrationApi, LauncherExitCode.INVALID_LAUNCH_ARGUMENTS,
                                OPTION_TITLE_ID + " is not a title this version could ask a console for: "
                                        + options.value(OPTION_TITLE_ID));
            }
        }
        // Activation can be asked for in two ways: the --activate-license flag, with or without a
        // value, or --launch-mode=activate-license. The mode is read here before its conflicts are
        // checked, so only the first given mode counts at this point.
        boolean explicitActivation = options.contains(OPTION_ACTIVATE_LICENSE)
                || LaunchMode.ACTIVATE_LICENSE.equals(LaunchMode.fromToken(options.value(OPTION_LAUNCH_MODE)));
        String strayLicenseOption = firstLicenseOption(options);
        // An email or key given without either form of activation is refused rather than silently
        // ignored.
        if (!explicitActivation && strayLicenseOption != null) {
            return ApplicationLaunchRequest
                    .rejected(launcher, integrationApi, LauncherExitCode.INVALID_LAUNCH_ARGUMENTS,
                            strayLicenseOption + " only means something together with " + OPTION_ACTIVATE_LICENSE);
        }
        // Without a launch mode the console options are never looked at, so --console-id alone
        // still starts a normal run.
        if (!options.contains(OPTION_LAUNCH_MODE)) {
            if (explicitActivation) {
                return licenseActivation(launcher, integrationApi, options);
            }
            return ApplicationLaunchRequest.normal(launcher, integrationApi);
        }
        if (options.conflictsOn(OPTION_LAUNCH_MODE)) {
            return ApplicationLaunchRequest.rejected(launcher, integrationApi, LauncherExitCode.INVALID_LAUNCH_ARGUMENTS,
                    OPTION_LAUNCH_MODE + " was given more than once with different values");
        }
        String launchModeValue = options.value(OPTION_LAUNCH_MODE);
        LaunchMode launchMode = LaunchMode.fromToken(launchModeValue);
        if (launchMode == null) {
            return ApplicationLaunchRequest.rejected(launcher, integrationApi, LauncherExitCode.INVALID_LAUNCH_ARGUMENTS,
                    "The launch mode " + launchModeValue + " is not a mode this version knows");
        }
        if (LaunchMode.ACTIVATE_LICENSE.equals(launchMode)) {
            // Activation through the mode needs the version promise. The --activate-license flag
            // alone never reaches this point, because it is already refused above as an extended
            // option.
            if (integrationApi == 0) {
                return ApplicationLaunchRequest.rejected(launcher, 0, LauncherExitCode.INVALID_LAUNCH_ARGUMENTS,
                        "Activating a license needs " + OPTION_INTEGRATION_API + "=" + SUPPORTED_INTEGRATION_API
                                + ", which was not asked for");
            }
            return licenseActivation(launcher, integrationApi, options);
        }
        // The mode is now normal or direct stream, so explicitActivation can only come from the
        // flag, which clashes with either mode.
        if (explicitActivation) {
            return ApplicationLaunchRequest.rejected(launcher, integrationApi, LauncherExitCode.INVALID_LAUNCH_ARGUMENTS,
                    OPTION_ACTIVATE_LICENSE + " cannot be combined with " + OPTION_LAUNCH_MODE + "=" + launchModeValue);
        }
        if (LaunchMode.NORMAL.equals(launchMode)) {
            return ApplicationLaunchRequest.normal(launcher, integrationApi);
        }
        // Only DIRECT_STREAM is left. Two different consoles refuse the run, but AA:BB:CC:DD:EE:FF
        // and aabbccddeeff count as the same console, since duplicates are compared after
        // normalizing.
        if (options.conflictsOn(OPTION_CONSOLE_ID) || options.conflictsOn(OPTION_CONSOLE_IP)) {
            return ApplicationLaunchRequest.rejected(launcher, integrationApi, LauncherExitCode.INVALID_LAUNCH_ARGUMENTS,
                    "A direct stream was asked for with more than one console");
        }
        // The console id is required. An absent or empty --console-id gives null here and so a
        // rejection.
        String consoleId = normalizeMac(options.value(OPTION_CONSOLE_ID));
        if (consoleId == null) {
            return ApplicationLaunchRequest.rejected(launcher, integrationApi, LauncherExitCode.INVALID_LAUNCH_ARGUMENTS,
                    "A direct stream needs " + OPTION_CONSOLE_ID + " with the MAC of a registered console, got "
                            + options.value(OPTION_CONSOLE_ID));
        }
        String rawConsoleIp = options.value(OPTION_CONSOLE_IP);
        String consoleIp = normalizeIpv4(rawConsoleIp);
        // The address is optional: when absent, consoleIp stays null and passes. When given, even
        // as empty text, it must normalize.
        if (options.contains(OPTION_CONSOLE_IP) && consoleIp == null) {
            return ApplicationLaunchRequest.rejected(launcher, integrationApi, LauncherExitCode.INVALID_LAUNCH_ARGUMENTS,
                    OPTION_CONSOLE_IP + " is not an IPv4 address: " + rawConsoleIp);
        }
        return ApplicationLaunchRequest.directStream(launcher, consoleId, consoleIp, integrationApi, onStreamExit, windowMode,
                panelMode, titleId);
    }

    /**
     * Trims and uppercases the value, then allows 1 to 32 characters of A-Z, 0-9, underscore and
     * dash. For example, " ab-12_x " becomes "AB-12_X", while "ab.12" or an empty value gives
     * null. Options.canonical also uses it to compare repeated title ids.
     */
    static String normalizeTitleId(final String value) {
        if (value == null) {
            return null;
        }
        String titleId = value.trim().toUpperCase(Locale.ROOT);
        if (titleId.isEmpty() || titleId.length() > MAX_TITLE_ID_LENGTH) {
            return null;
        }
        for (int i = 0; i < titleId.length(); i++) {
            char c = titleId.charAt(i);
            boolean ok = (c >= '0' && c <= '9') || (c >= 'A' && c <= 'Z') || c == '_' || c == '-';
            if (!ok) {
                return null;
            }
        }
        return titleId;
    }

    /**
     * Email and key are optional here and are passed on as given: null when absent or empty. Only
     * two differing values for one of them refuse the activation.
     */
    private static ApplicationLaunchRequest licenseActivation(final LauncherSource launcher, final int integrationApi, final Options options) {
        if (options.conflictsOn(OPTION_LICENSE_EMAIL) || options.conflictsOn(OPTION_LICENSE_KEY)) {
            return ApplicationLaunchRequest.rejected(launcher, integrationApi, LauncherExitCode.INVALID_LAUNCH_ARGUMENTS,
                    "An activation was asked for with more than one license");
        }
        return ApplicationLaunchRequest.licenseActivation(launcher, integrationApi, options.value(OPTION_LICENSE_EMAIL),
                options.value(OPTION_LICENSE_KEY));
    }

    /**
     * Accepts surrounding whitespace and any text Integer.parseInt reads as 1, so "01" and "+1"
     * pass. Null, non-numeric text and other numbers return false.
     */
    private static boolean isSupportedIntegrationApi(final String value) {
        if (value == null) {
            return false;
        }
        try {
            return Integer.parseInt(value.trim()) == SUPPORTED_INTEGRATION_API;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Walks EXTENDED_OPTIONS in declaration order, so the reported name does not depend on the
     * order of the command line.
     */
    private static String firstExtendedOption(final Options options) {
        for (String name : EXTENDED_OPTIONS) {
            if (options.contains(name)) {
                return name;
            }
        }
        return null;
    }

    /**
     * The email is reported before the key when both are given.
     */
    private static String firstLicenseOption(final Options options) {
        if (options.contains(OPTION_LICENSE_EMAIL)) {
            return OPTION_LICENSE_EMAIL;
        }
        return options.contains(OPTION_LICENSE_KEY) ? OPTION_LICENSE_KEY : null;
    }

    /**
     * Composes the launcher, the direct stream mode and the console id arguments, separated by spaces. The given MAC must
     * already be a normalized MAC.
     */
    public static String buildDirectStreamArguments(final LauncherSource launcherSource, final String normalizedMac) {
        // The handoff splits this text on single spaces, so none of the three tokens may contain a
        // space if each is to come back as its own argument.
        return launcherToken(launcherSource) + " " + directStreamModeToken() + " " + consoleIdToken(normalizedMac);
    }

    /**
     * Each builder below writes the --name=value form, which collect reads back through its '='
     * branch without consuming the next argument.
     */
    public static String directStreamModeToken() {
        return OPTION_LAUNCH_MODE + "=" + LaunchMode.DIRECT_STREAM.getToken();
    }

    public static String launcherToken(final LauncherSource launcherSource) {
        return OPTION_LAUNCHER + "=" + launcherSource.getToken();
    }

    public static String consoleIdToken(final String normalizedMac) {
        return OPTION_CONSOLE_ID + "=" + normalizedMac;
    }

    public static String consoleIpToken(final String normalizedIp) {
        return OPTION_CONSOLE_IP + "=" + normalizedIp;
    }

    /**
     * Always announces the version this build speaks, not a version taken from a request.
     */
    public static String integrationApiToken() {
        return OPTION_INTEGRATION_API + "=" + SUPPORTED_INTEGRATION_API;
    }

    public static String onStreamExitToken(final StreamExitAction onStreamExit) {
        return OPTION_ON_STREAM_EXIT + "=" + onStreamExit.getToken();
    }

    public static String windowModeToken(final LaunchWindowMode windowMode) {
        return OPTION_WINDOW_MODE + "=" + windowMode.getToken();
    }

    public static String panelWindowModeToken(final LaunchPanelMode panelMode) {
        return OPTION_PANEL_WINDOW_MODE + "=" + panelMode.getToken();
    }

    public static String titleIdToken(final String normalizedTitleId) {
        return OPTION_TITLE_ID + "=" + normalizedTitleId;
    }

    /**
     * Reduces a MAC with or without dots, dashes, colons or spaces to 12 lowercase hex characters, or null when the value
     * is no MAC at all.
     */
    public static String normalizeMac(final String value) {
        if (value == null) {
            return null;
        }
        StringBuilder mac = new StringBuilder(MAC_LENGTH);
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            // Separators may appear anywhere and in any number, so "AA:BB-cc.dd ee11" reduces to
            // "aabbccddee11".
            if (c == ':' || c == '-' || c == '.' || Character.isWhitespace(c)) {
                continue;
            }
            // A non-hex character such as 'g' rejects the value at once. A thirteenth hex digit
            // rejects it before the loop finishes.
            if (!isHexDigit(c) || mac.length() >= MAC_LENGTH) {
                return null;
            }
            mac.append(Character.toLowerCase(c));
        }
        // Fewer than 12 digits gives null. This includes empty input and input made only of
        // separators.
        return mac.length() == MAC_LENGTH ? mac.toString() : null;
    }

    private static boolean isHexDigit(final char c) {
        return (c >= '0' && c <= '9') || (c >= 'a' && c <= 'f') || (c >= 'A' && c <= 'F');
    }

    /**
     * Normalizes a handed over console address to canonical IPv4 text, or null when the value is no accepted address.
     * The all-zero address, leading zeros and octets above 255 yield null.
     */
    public static String normalizeIpv4(final String value) {
        if (value == null) {
            return null;
        }
        String trimmed = value.trim();
        // The limit -1 keeps empty trailing parts, so "1.2.3.4." splits into five parts and is
        // rejected instead of passing as four.
        String[] parts = trimmed.split("\\.", -1);
        if (parts.length != 4) {
            return null;
        }
        StringBuilder ip = new StringBuilder(15);
        for (int i = 0; i < parts.length; i++) {
            String part = parts[i];
            // Each part needs one to three characters, so "1..2.3" fails on the empty part and
            // "1000.1.1.1" fails on length.
            if (part.isEmpty() || part.length() > 3) {
                return null;
            }
            // "010" is refused rather than read as 10, which keeps one canonical text for each
            // address.
            if (part.length() > 1 && part.charAt(0) == '0') {
                return null;
            }
            for (int j = 0; j < part.length(); j++) {
                if (!Character.isDigit(part.charAt(j))) {
                    return null;
                }
            }
            // At most three digits, so the parse cannot overflow. Values from 256 to 999 are
            // caught just below.
            int octet = Integer.parseInt(part);
            if (octet > 255) {
                return null;
            }
            if (i > 0) {
                ip.append('.');
            }
            ip.append(octet);
        }
        String normalized = ip.toString();
        return "0.0.0.0".equals(normalized) ? null : normalized;
    }

    /**
     * Collects all known arguments, tolerant against the form {@code --name value}, {@code --name=value} and against
     * surrounding whitespace. Unknown arguments are skipped.
     */
    private static Options collect(final String[] commandLineArgs) {
        Options options = new Options();
        // A null array yields empty Options, which parse turns into a normal request.
        if (commandLineArgs == null) {
            return options;
        }
        for (int i = 0; i < commandLineArgs.length; i++) {
            // A null entry becomes empty text, which matches no option and is skipped.
            String argument = commandLineArgs[i] == null ? "" : commandLineArgs[i].trim();
            int equals = argument.indexOf('=');
            // Only the name is lowercased; the value keeps its case until a normalizer or
            // canonical looks at it.
            String name = (equals < 0 ? argument : argument.substring(0, equals)).toLowerCase(Locale.ROOT);
            if (!OPTIONS.contains(name)) {
                continue;
            }
            if (equals >= 0) {
                // "--title-id= ab " stores "ab". "--title-id=" stores empty text, which value
                // later reports as null.
                options.put(name, argument.substring(equals + 1).trim());
                continue;
            }
            // In the space-separated form, the next argument is taken as the value unless it
            // starts with "--". A taken value is consumed by i++, so it is not read as an option
            // itself.
            String nextArgument = i + 1 < commandLineArgs.length && commandLineArgs[i + 1] != null ? commandLineArgs[i + 1].trim() : null;
            if (nextArgument != null && !nextArgument.startsWith("--")) {
                options.put(name, nextArgument);
                i++;
            } else {
                // An option given last, or just before another option, is recorded with empty
                // text. contains is then true while value gives null, which the --activate-license
                // flag relies on.
                options.put(name, "");
            }
        }
        return options;
    }

    /**
     * Ordered store of names and values, filled by collect. keys and values are parallel lists
     * indexed together, and conflicts holds each name that was given with differing values.
     */
    private static final class Options {

        private final List<String> keys = new ArrayList<>();
        private final List<String> values = new ArrayList<>();
        private final List<String> conflicts = new ArrayList<>();

        private void put(final String name, final String newValue) {
            int i = keys.indexOf(name);
            if (i < 0) {
                keys.add(name);
                values.add(newValue);
                return;
            }
            // Comparing canonical forms means that "--console-id=AA-BB-CC-DD-EE-FF
            // --console-id=aabbccddeeff" is no conflict, while "--window-mode=a --window-mode=b"
            // is one. The stored first value is never replaced.
            String oldCanonical = canonical(name, values.get(i));
            String newCanonical = canonical(name, newValue);
            // A name enters conflicts at most once, however many differing values follow.
            if (!oldCanonical.equals(newCanonical) && !conflicts.contains(name)) {
                conflicts.add(name);
            }
        }

        private static String canonical(final String name, final String value) {
            if (OPTION_CONSOLE_ID.equals(name)) {
                String mac = normalizeMac(value);
                if (mac != null) {
                    return mac;
                }
            } else if (OPTION_CONSOLE_IP.equals(name)) {
                String ip = normalizeIpv4(value);
                if (ip != null) {
                    return ip;
                }
            } else if (OPTION_TITLE_ID.equals(name)) {
                String titleId = normalizeTitleId(value);
                if (titleId != null) {
                    return titleId;
                }
            }
            // Other options, and values that fail to normalize, are compared as plain text without
            // regard to case.
            return value.toLowerCase(Locale.ROOT);
        }

        private boolean contains(final String name) {
            return keys.contains(name);
        }

        private String value(final String name) {
            int i = keys.indexOf(name);
            if (i < 0) {
                return null;
            }
            String value = values.get(i);
            // Empty text is reported as null, so value cannot tell an option given without a value
            // from an absent one; contains makes that distinction.
            return value.isEmpty() ? null : value;
        }

        private boolean conflictsOn(final String name) {
            return conflicts.contains(name);
        }

    }

}
