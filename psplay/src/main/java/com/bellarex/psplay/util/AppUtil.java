/*
 * Gathers static helpers shared across the app, so every method stands alone and the class holds
 * no mutable state. The helpers cover process shutdown, stage icons, matching discovered consoles
 * against saved registrations, turning console response codes and gamepad keys into localized
 * text, address and version checks, background fetches of update notices, and per-platform feature
 * switches. The two async readers run their network work off the UI thread and post results back
 * through Platform.runLater, so callbacks always run on the JavaFX thread. Several helpers branch
 * on Main.CURRENT_PLATFORM, and any platform that is neither Windows nor Linux is treated as macOS
 * in the URL builders.
 */
package com.bellarex.psplay.util;

import com.bellarex.psplay.Main;
import com.bellarex.psplay.integration.StreamSessionExport;
import com.bellarex.psplay.launch.LauncherExitCode;
import com.bellarex.psplay.localization.LocalizationManager;
import com.bellarex.psplay.preference.PreferenceManager;
import com.bellarex.psplay.preference.enumeration.GamepadMappingKey;
import com.bellarex.psplay.preference.enumeration.Resolution;
import com.bellarex.psplay.ui.focus.FocusParent;
import com.bellarex.psplay.ui.overlay.OverlayType;
import com.bellarex.remoteplay.data.DeviceType;
import com.bellarex.remoteplay.discovery.PSDiscoveryModel;
import com.bellarex.remoteplay.registration.PSRegistrationModel;
import com.bellarex.remoteplay.util.ThreadingUtil;
import com.bellarex.streamutils.env.EnvVariableManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Scanner;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.scene.image.Image;
import javafx.scene.layout.Region;
import javafx.stage.Stage;

import org.tinylog.Logger;

import oshi.PlatformEnum;
import oshi.SystemInfo;
import oshi.hardware.HardwareAbstractionLayer;

/**
 * Holds only static members; the private constructor blocks instances.
 */
public final class AppUtil {

    /**
     * Upper bound on the core count getCpuCount reports, whatever the hardware has.
     */
    private static final int MAX_SLICES = 4;
    /**
     * How long the exit thread waits for Main.awaitShutdown before forcing System.exit.
     */
    private static final int SHUTDOWN_TIMEOUT_IN_MS = 5_000;

    /**
     * Format template whose %s takes the short OS code ("win", "lin" or "mac") built in
     * readVersionContentAsync.
     */
    private static final String VERSION_CODE_URL = "https://updates.example/main/psplay/notification/version_psplay_%s";
    /**
     * Format template whose %s takes the codeFile passed to readFirmwareWarningAsync.
     */
    private static final String FIRMWARE_WARNING_URL = "https://updates.example/master/psplay/notification/%s";

    /**
     * Format template whose %s takes the long OS name chosen in getDownloadLink.
     */
    public static final String PSPLAY_DOWNLOAD_URL = "https://downloads.example/%s/psplay/download";

    private AppUtil() {
    }

    /**
     * Ends the app with the given code, and a null code becomes INTERNAL_LAUNCHER_ERROR. The exit
     * thread starts before the toolkit is told to stop, so System.exit still runs after at most
     * the shutdown timeout, even if Platform.exit throws or the shutdown hangs.
     */
    public static void exitProcess(final LauncherExitCode exitCode) {
        final LauncherExitCode code = exitCode == null ? LauncherExitCode.INTERNAL_LAUNCHER_ERROR : exitCode;
        Logger.info("Exiting with code {} ({})", code.getCode(), code);
        StreamSessionExport.endedWith(code);

        // A separate platform thread does the blocking wait, so the calling thread, which may be
        // the FX thread, is free to go on and run Platform.exit.
        Thread.ofPlatform()
                .name("app-exit")
                .start(() -> {
                    if (!Main.awaitShutdown(SHUTDOWN_TIMEOUT_IN_MS)) {
                        Logger.warn("Leaving before the shutdown was through");
                    }
                    System.exit(code.getCode());
                });

        try {
            // Implicit exit is switched on first so the toolkit is allowed to end once
            // Platform.exit closes its windows.
            Platform.setImplicitExit(true);
            Platform.exit();
        } catch (final Throwable t) {
            Logger.warn(t, "The toolkit could not be shut down cleanly");
        }
    }

    /**
     * macOS is skipped, and the stage keeps no per-window icons there. All six streams are opened
     * and wrapped before addAll runs, so if any one resource is missing, requireNonNull throws, no
     * icon at all is added and the error is only logged.
     */
    public static void setAppIconToStage(final Stage stage) {
        if (PlatformEnum.MACOS.equals(Main.CURRENT_PLATFORM)) {
            return;
        }
        try {
            stage.getIcons().addAll(
                    new Image(Objects.requireNonNull(Main.class.getResourceAsStream("image/icon_16.png"))),
                    new Image(Objects.requireNonNull(Main.class.getResourceAsStream("image/icon_32.png"))),
                    new Image(Objects.requireNonNull(Main.class.getResourceAsStream("image/icon_48.png"))),
                    new Image(Objects.requireNonNull(Main.class.getResourceAsStream("image/icon_64.png"))),
                    new Image(Objects.requireNonNull(Main.class.getResourceAsStream("image/icon_128.png"))),
                    new Image(Objects.requireNonNull(Main.class.getResourceAsStream("image/icon_256.png")))
            );
        } catch (final Exception e) {
            Logger.error(e, "Could not load app icons");
        }
    }

    /**
     * Asks OSHI for the physical core count and caps it at MAX_SLICES, so 8 cores give 4 and 2
     * cores give 2. Any failure in the hardware query leaves the fallback of 1.
     */
    public static int getCpuCount() {
        int physicalProcessorCount = 1;
        try {
            final SystemInfo systemInfo = new SystemInfo();
            final HardwareAbstractionLayer hardware = systemInfo.getHardware();
            final int processorCount = hardware.getProcessor().getPhysicalProcessorCount();
            physicalProcessorCount = Math.min(MAX_SLICES, processorCount);

        } catch (final Throwable e) {
            Logger.error(e, "Could not get CPU count using 1 core as fallback");
        }

        return physicalProcessorCount;
    }

    /**
     * Maps each overlay to the focus group of its view. Overlay types not listed give null, and a
     * null overlayType throws NullPointerException because Java cannot switch on null.
     */
    public static FocusParent getFocusParentForOverlayType(final OverlayType overlayType) {
        FocusParent focusParent;
        switch (overlayType) {
            case HOME:
                focusParent = FocusParent.HOME_VIEW;
                break;
            case REGISTER:
                focusParent = FocusParent.REGISTER_VIEW;
                break;
            case PORT_MAPPING:
                focusParent = FocusParent.PORT_MAPPING_VIEW;
                break;
            case ABOUT:
                focusParent = FocusParent.ABOUT_VIEW;
                break;
            case SETTING:
                focusParent = FocusParent.SETTING_VIEW;
                break;
            case UNLOCK:
                focusParent = FocusParent.UNLOCK_VIEW;
                break;
            case EDIT_PROFILES:
                focusParent = FocusParent.EDIT_PROFILES_VIEW;
                break;
            case MENU:
                focusParent = FocusParent.MENU_VIEW;
                break;
            default:
                focusParent = null;
        }
        return focusParent;
    }

    /**
     * Turns a console or session response string into localized text. Known codes map to fixed
     * message keys, and some of them fill in the device type as an upper-case argument. Any
     * unknown string comes back unchanged, so callers can show raw codes as they are. A null
     * string throws, as switching on a null String does.
     */
    public static String getTextForResponseCode(final String additionalInfo, final DeviceType deviceType) {
        switch (additionalInfo) {
            case "0xSTILL_CONNECTED":
                return LocalizationManager.getString("stillConnected");
            case "PlayStation NAT Type 3":
                return LocalizationManager.getString("psNatType3");

            case "0xGET_SESSION_IO_EXCEPTION":
                return LocalizationManager.getString("connectionErrorIoExceptionExplanation");

            case "80108b02":
                return LocalizationManager.getString("responseCodeWrongPSNAccountDetailsText");
            case "80108b09":
                return LocalizationManager.getString("responseCodeRegisterFailedText");
            case "80108b10":
                return LocalizationManager.getString("responseAnotherUserIsConnected", new String[]{DeviceType.getUpperCaseStringValue(deviceType)});
            case "80108b11":
                return LocalizationManager.getString("responseCodeMustUpdate", new String[]{DeviceType.getUpperCaseStringValue(deviceType)});
            case "80108b12":
                return LocalizationManager.getString("remotePlayDisabled");
            case "80108b13":
                return LocalizationManager.getString("notAllowedRemotePlayActivity", new String[]{DeviceType.getUpperCaseStringValue(deviceType)});
            case "80108b15":
                return LocalizationManager.getString("responseCodeCrashText", new String[]{DeviceType.getUpperCaseStringValue(deviceType)});
            case "80108bff":
                return LocalizationManager.getString("wrongPSRemotePlayCredentials", new String[]{DeviceType.getUpperCaseStringValue(deviceType)});
        }

        return additionalInfo;
    }

    /**
     * Only 400 has a message, with the device type filled in upper case; every other code gives an
     * empty string, which callers can check to mean no text.
     */
    public static String getTextForErrorCode(final int errorCode, final DeviceType deviceType) {
        String result = "";

        if (errorCode == 400) {
            result = LocalizationManager.getString("illegalArgumentException", new String[]{DeviceType.getUpperCaseStringValue(deviceType)});
        }

        return result;
    }

    /**
     * Finds the first discovered console whose host id equals the registration's MAC, ignoring
     * case. Null inputs, or a MAC that is null or blank after trimming, give null without
     * scanning. Only the MAC is trimmed, so a host id with stray spaces will not match.
     */
    public static PSDiscoveryModel findDiscoveryModelByMac(final List<PSDiscoveryModel> psDiscoveryModels, final PSRegistrationModel registrationModel) {
        if (psDiscoveryModels == null || registrationModel == null) {
            return null;
        }

        final String mac = registrationModel.getMac() == null ? "" : registrationModel.getMac().trim();
        if (mac.isEmpty()) {
            return null;
        }

        for (final PSDiscoveryModel psDiscoveryModel : psDiscoveryModels) {
            final String hostId = psDiscoveryModel.getHostId() == null ? "" : psDiscoveryModel.getHostId();
            if (hostId.equalsIgnoreCase(mac)) {
                return psDiscoveryModel;
            }
        }

        return null;
    }

    /**
     * Narrows discovery results for one registration in three stages. First only consoles matching
     * any saved registration are kept, then those whose host name equals the registration
     * nickname. If no name matches, consoles of the same generation (PS5 or PS4) are kept instead.
     * For example, with saved consoles named "Den" and "Lab" and a PS5 registration nicknamed
     * "Old", the name stage finds nothing and every PS5 in the list is returned. The result can be
     * empty when neither stage matches.
     */
    public static List<PSDiscoveryModel> getFilteredDiscoveryModules(final List<PSDiscoveryModel> psDiscoveryModels, final PSRegistrationModel registrationModel) {
        final List<PSDiscoveryModel> filteredDiscoveryModels = getFilteredDiscoveryModules(psDiscoveryModels);

        // The filter never returns null, and this returns a fresh list rather than the filter's
        // empty one.
        if (filteredDiscoveryModels.isEmpty()) {
            return new ArrayList<>();
        }

        // Without a registration there is nothing to narrow by, so the registered-console filter
        // alone decides.
        if (registrationModel == null) {
            return filteredDiscoveryModels;
        } else {
            List<PSDiscoveryModel> result = filteredDiscoveryModels
                    .stream()
                    .filter(psDiscoveryModel ->
                            Objects.equals(psDiscoveryModel.getHostName(), registrationModel.getNickname()))
                    .toList();

            if (result.isEmpty()) {
                result = filteredDiscoveryModels
                        .stream()
                        .filter(psDiscoveryModel ->
                                Objects.equals(psDiscoveryModel.getDeviceType(), registrationModel.isPS5() ? DeviceType.PS5 : DeviceType.PS4))
                        .toList();
            }

            return result;
        }
    }

    /**
     * Keeps discovered consoles whose host id matches the MAC of any registration saved in
     * preferences, ignoring case. If there are no saved registrations or none match, the input
     * list itself is returned rather than a copy, so callers fall back to showing every discovered
     * console.
     */
    public static List<PSDiscoveryModel> getFilteredDiscoveryModules(final List<PSDiscoveryModel> psDiscoveryModels) {
        if (psDiscoveryModels == null) {
            return new ArrayList<>();
        }

        final List<PSDiscoveryModel> result = new ArrayList<>();

        final List<PSRegistrationModel> psRegistrationModels = PreferenceManager.getInstance().getPsRegistrationModels();
        if (!psRegistrationModels.isEmpty()) {
            for (final PSDiscoveryModel psDiscoveryModel : psDiscoveryModels) {
                for (final PSRegistrationModel psRegistrationModel : psRegistrationModels) {
                    final String hostId = psDiscoveryModel.getHostId() == null ? "" : psDiscoveryModel.getHostId();
                    final String mac = psRegistrationModel.getMac() == null ? "" : psRegistrationModel.getMac();

                    if (hostId.equalsIgnoreCase(mac)) {
                        result.add(psDiscoveryModel);
                        // Stops at the first matching registration so a console is added at most
                        // once, even if two registrations share its MAC.
                        break;

                    }
                }
            }
        }

        return result.isEmpty() ? psDiscoveryModels : result;
    }

    /**
     * Reports whether the string resolves to an IPv4 address. InetAddress.getByName parses numeric
     * literals directly but may do a name lookup for host names, so this call can block.
     */
    public static boolean isIPv4(final String ip) {
        boolean result = true;
        try {
            final InetAddress inetAddress = InetAddress.getByName(ip);
            result = inetAddress instanceof Inet4Address;
        } catch (final UnknownHostException ignored) {
        }

        return result;
    }


    /**
     * Reads a classpath resource into one string. The "\A" delimiter makes the Scanner return the
     * whole stream as a single token. A missing resource leaves the result empty. An empty
     * resource makes next() throw, which is swallowed, so that also gives an empty string.
     */
    public static String readTextFromResourceFile(final String fileName) {
        String result = "";

        try (final InputStream source = AppUtil.class.getClassLoader().getResourceAsStream(fileName)) {
            if (source != null) {
                result = new Scanner(source, StandardCharsets.UTF_8).useDelimiter("\\A").next();
            }

        } catch (final Exception ignored) {
        }

        return result;
    }

    /**
     * Accepts any string that parses as an int of zero or more, so "0" is accepted while "-1",
     * "1.5", an out-of-range number or null are not.
     */
    public static boolean isPositiveInteger(final String value) {
        try {
            final int number = Integer.parseInt(value);
            return number >= 0;
        } catch (final NumberFormatException e) {
            return false;
        }
    }

    public static boolean isLocalOrBroadcast(final String ipAddress) {
        try {
            if (ipAddress.equals("255.255.255.255")) {
                return true;
            }

            final InetAddress address = InetAddress.getByName(ipAddress);
            final byte[] bytes = address.getAddress();

            long ip = 0;
            for (final byte b : bytes) {
                // Masking with 0xFF undoes Java's sign extension, so a byte of 192 adds 192 rather
                // than -64.
                ip = (ip << 8) | (b & 0xFF);
            }

            if (ip >= 0x0A000000L && ip <= 0x0AFFFFFFL) {
                return true;
            } else if (ip >= 0xAC100000L && ip <= 0xAC1FFFFFL) {
                return true;
            } else if (ip >= 0xC0A80000L && ip <= 0xC0A8FFFFL) {
                return true;
            } else {
                return false;
            }
        } catch (final Exception e) {
            return false;
        }
    }

    /**
     * Same fetch with no extra delay before a successful result is delivered.
     */
    public static void readVersionContentAsync(final Consumer<String> callback) {
        readVersionContentAsync(callback, 0);
    }

    /**
     * Downloads the version notice for the current OS on the common pool and joins the lines with
     * newlines, trimming the ends. On any failure the callback gets null on the FX thread. In that
     * case the stage returns null, so the thenAccept step skips it and the callback runs only
     * once.
     */
    public static void readVersionContentAsync(final Consumer<String> callback, final int successDelayInMs) {
        CompletableFuture.supplyAsync(() -> {
            try {
                final String os;
                if (PlatformEnum.WINDOWS.equals(Main.CURRENT_PLATFORM)) {
                    os = "win";
                } else if (PlatformEnum.LINUX.equals(Main.CURRENT_PLATFORM)) {
                    os = "lin";
                } else {
                    os = "mac";
                }
                final String urlAddress = String.format(VERSION_CODE_URL, os);
                final URL url = new URI(urlAddress).toURL();
                // The reader uses the platform default charset because no charset is given.
                try (final BufferedReader reader = new BufferedReader(new InputStreamReader(url.openStream()))) {
                    final StringBuilder stringBuilder = new StringBuilder();

                    String line;
                    while ((line = reader.readLine()) != null) {
                        stringBuilder.append(line).append("\n");
                    }

                    return stringBuilder.toString().trim();
                }
            } catch (final Exception e) {
                Platform.runLater(() -> callback.accept(null));
                return null;
            }
        }).thenAccept(result -> {
            if (result != null) {
                // The delay sleeps on the background thread, before the result is posted, so the
                // UI stays responsive.
                if (successDelayInMs > 0) {
                    ThreadingUtil.wait(successDelayInMs);
                }
                Platform.runLater(() -> callback.accept(result));
            }
        });
    }

    /**
     * Fetches the first line of the named firmware notice in the background and delivers it on the
     * FX thread. Any error while connecting or reading is turned into "0" by the inner catch, so
     * callers get "0" instead of null when the network fails.
     */
    public static void readFirmwareWarningAsync(final String codeFile, final Consumer<String> callback) {
        CompletableFuture.supplyAsync(() -> {
            try {
                BufferedReader in = null;
                String warningHintMessage;
                try {
                    final String urlAddress = String.format(FIRMWARE_WARNING_URL, codeFile);
                    final URL site = new URI(urlAddress).toURL();
                    final URLConnection conn = site.openConnection();
                    in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    warningHintMessage = in.readLine();
                } catch (final Exception e) {
                    warningHintMessage = "0";
                } finally {
                    // The reader is closed by hand in finally because it is opened inside the try,
                    // and a failure on close is ignored.
                    if (in != null) {
                        try {
                            in.close();
                        } catch (final IOException ignored) {
                        }
                    }
                }

                return warningHintMessage;
            } catch (final Exception e) {
                Platform.runLater(() -> callback.accept(null));
                return null;
            }
        }).thenAccept(result -> {
            // A null result is not posted again here, so the outer catch's null callback is not
            // repeated.
            if (result != null) {
                Platform.runLater(() -> callback.accept(result));
            }
        });
    }

    /**
     * Compares dot-separated numeric versions part by part, treating missing parts as 0. So "1.2"
     * against "1.10" is true, because 10 > 2 at the second part, while "1.2" against "1.2.0" is
     * false because every part ties. A null argument or a non-numeric part gives false.
     */
    public static boolean isNewAppVersionAvailable(final String currentVersion, final String newVersion) {
        try {
            final String[] currentVersionParts = currentVersion.split("\\.");
            final String[] newVersionParts = newVersion.split("\\.");
            final int length = Math.max(currentVersionParts.length, newVersionParts.length);

            for (int i = 0; i < length; i++) {
                final int currentPart = i < currentVersionParts.length
                        ? Integer.parseInt(currentVersionParts[i])
                        : 0;
                final int newPart = i < newVersionParts.length
                        ? Integer.parseInt(newVersionParts[i])
                        : 0;

                if (newPart > currentPart) {
                    return true;
                }
                if (newPart < currentPart) {
                    return false;
                }
            }

            return false;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Approximates 1/sqrt(x) for positive floats. The float bits are reinterpreted as an int,
     * shifted and subtracted from a fixed constant to get a first estimate, and one Newton-Raphson
     * step then refines it. For x = 4 the result is close to, but not exactly, 0.5.
     */
    public static float fastInverseSqrt(float x) {
        float xhalf = 0.5f * x;
        int i = Float.floatToIntBits(x);
        i = 0x5f3759df - (i >> 1);
        x = Float.intBitsToFloat(i);
        x *= (1.5f - xhalf * x * x);
        return x;
    }

    /**
     * Fills the download template with the long OS name, and any platform other than Windows or
     * Linux gets the macOS link.
     */
    public static String getDownloadLink() {
        final String osName;
        if (PlatformEnum.WINDOWS.equals(Main.CURRENT_PLATFORM)) {
            osName = "windows";
        } else if (PlatformEnum.LINUX.equals(Main.CURRENT_PLATFORM)) {
            osName = "linux";
        } else {
            osName = "macos";
        }
        return String.format(PSPLAY_DOWNLOAD_URL, osName);
    }

    /**
     * Windows and macOS allow frame pacing, while Linux and any other platform do not.
     */
    public static boolean doesPlatformAllowFramePacing() {
        boolean result = false;
        try {
            if (PlatformEnum.WINDOWS.equals(Main.CURRENT_PLATFORM)) {
                result = true;

            } else if (PlatformEnum.LINUX.equals(Main.CURRENT_PLATFORM)) {
                result = false;

            } else if (PlatformEnum.MACOS.equals(Main.CURRENT_PLATFORM)) {
                result = true;
            }
        } catch (Throwable t) {
            Logger.error(t, "Could not determine if platform supports frame pacing");
        }

        return result;
    }

    /**
     * Linux always allows frame generation, and Windows and macOS defer to the frame-pacing rule,
     * which is currently true for both.
     */
    public static boolean doesPlatformAllowFrameGeneration() {
        if (PlatformEnum.LINUX.equals(Main.CURRENT_PLATFORM)) {
            return true;
        } else if (PlatformEnum.WINDOWS.equals(Main.CURRENT_PLATFORM) || PlatformEnum.MACOS.equals(Main.CURRENT_PLATFORM)) {
            return doesPlatformAllowFramePacing();
        } else {
            return false;
        }
    }

    /**
     * Picks the Linux display server from the environment in priority order. XDG_SESSION_TYPE is
     * returned verbatim when set, then a set WAYLAND_DISPLAY means "wayland" and a set DISPLAY
     * means "x11". An empty value counts as unset, and if all three are unset the result is
     * "unknown".
     */
    private static String getWindowingSystem() {
        final String sessionType = EnvVariableManager.getEnv("XDG_SESSION_TYPE");
        final String waylandDisplay = EnvVariableManager.getEnv("WAYLAND_DISPLAY");
        final String x11Display = EnvVariableManager.getEnv("DISPLAY");
        Logger.info("Linux windowing system info: sessionType {}, waylandDisplay {}, x11Display {}", sessionType, waylandDisplay, x11Display);

        if (sessionType != null && !sessionType.isEmpty()) {
            return sessionType;
        } else if (waylandDisplay != null && !waylandDisplay.isEmpty()) {
            return "wayland";
        } else if (x11Display != null && !x11Display.isEmpty()) {
            return "x11";
        } else {
            return "unknown";
        }
    }

    /**
     * Builds a button label from a localized name plus an optional glyph, for example the cross
     * key gives its localized name, a space and "×". Null or unlisted keys give an empty string.
     */
    public static String getTextForGamepadMappingKey(final GamepadMappingKey gamepadMappingKey) {
        if (gamepadMappingKey == null) {
            return "";
        }

        return switch (gamepadMappingKey) {
            case CROSS -> getLocalizedWithSymbol("mapping.cross", "×");
            case CIRCLE -> getLocalizedWithSymbol("mapping.circle", "◯");
            case TRIANGLE -> getLocalizedWithSymbol("mapping.triangle", "△");
            case SQUARE -> getLocalizedWithSymbol("mapping.square", "□");
            case D_PAD_UP -> getLocalizedWithSymbol("mapping.dpad_up", "↑");
            case D_PAD_DOWN -> getLocalizedWithSymbol("mapping.dpad_down", "↓");
            case D_PAD_LEFT -> getLocalizedWithSymbol("mapping.dpad_left", "←");
            case D_PAD_RIGHT -> getLocalizedWithSymbol("mapping.dpad_right", "→");
            case LEFT_JOYSTICK_UP -> getLocalizedWithSymbol("mapping.left_stick_up", "↑");
            case LEFT_JOYSTICK_RIGHT -> getLocalizedWithSymbol("mapping.left_stick_right", "→");
            case RIGHT_JOYSTICK_UP -> getLocalizedWithSymbol("mapping.right_stick_up", "↑");
            case RIGHT_JOYSTICK_RIGHT -> getLocalizedWithSymbol("mapping.right_stick_right", "→");
            case L1 -> getLocalizedWithSymbol("mapping.l1", null);
            case L2 -> getLocalizedWithSymbol("mapping.l2", null);
            case L3 -> getLocalizedWithSymbol("mapping.l3", null);
            case R1 -> getLocalizedWithSymbol("mapping.r1", null);
            case R2 -> getLocalizedWithSymbol("mapping.r2", null);
            case R3 -> getLocalizedWithSymbol("mapping.r3", null);
            case SHARE -> getLocalizedWithSymbol("mapping.share", "\uD83D\uDDE4");
            case OPTIONS -> getLocalizedWithSymbol("mapping.options", "☰");
            case PS -> getLocalizedWithSymbol("mapping.ps", null);
            case TOUCHPAD -> getLocalizedWithSymbol("mapping.touchpad", null);
            case TOUCHPAD_SWIPE_UP -> getLocalizedWithSymbol("mapping.touchpad_swipe_up", "↑");
            case TOUCHPAD_SWIPE_DOWN -> getLocalizedWithSymbol("mapping.touchpad_swipe_down", "↓");
            case TOUCHPAD_SWIPE_LEFT -> getLocalizedWithSymbol("mapping.touchpad_swipe_left", "←");
            case TOUCHPAD_SWIPE_RIGHT -> getLocalizedWithSymbol("mapping.touchpad_swipe_right", "→");
            case TOUCHPAD_TAP_LEFT -> getLocalizedWithSymbol("mapping.touchpad_tap_left", null);
            case TOUCHPAD_TAP_CENTER -> getLocalizedWithSymbol("mapping.touchpad_tap_center", null);
            case TOUCHPAD_TAP_RIGHT -> getLocalizedWithSymbol("mapping.touchpad_tap_right", null);
            case MICROPHONE -> getLocalizedWithSymbol("mapping.microphone", null);
            case EXIT_STREAM -> getLocalizedWithSymbol("mapping.exit_stream", null);
            case ASPECT_RATIO -> getLocalizedWithSymbol("mapping.aspect_ratio", null);
            default -> "";
        };
    }

    /**
     * Appends a space and the symbol only when one is given, so keys without a glyph show the bare
     * localized text.
     */
    private static String getLocalizedWithSymbol(final String key, final String symbol) {
        return LocalizationManager.getString(key) + (symbol != null ? (" " + symbol) : "");
    }

    /**
     * Matches exact language tags, so "ja" turns on the lighter style but "ja-JP" or "zh-HK" would
     * not.
     */
    public static boolean useNotBoldUiStyle() {
        final String languageTag = LocalizationManager.getCurrentLocaleLanguageTag();
        return languageTag.equals("zh-CN") || languageTag.equals("zh-TW") || languageTag.equals("ja") || languageTag.equals("ko");
    }

    /**
     * Adds to the existing top inset and keeps the other three sides, so a top of 8 plus 12
     * becomes 20. A new Insets object is set because Insets cannot be changed in place.
     */
    public static void addTopPaddingToRegion(final Region region, final double topPadding) {
        final Insets current = region.getPadding();
        region.setPadding(new Insets(current.getTop() + topPadding, current.getRight(), current.getBottom(), current.getLeft()));
    }

    /**
     * Replaces only the top inset and keeps the right, bottom and left insets.
     */
    public static void setTopPaddingToRegion(final Region region, final double topPadding) {
        final Insets current = region.getPadding();
        region.setPadding(new Insets(topPadding, current.getRight(), current.getBottom(), current.getLeft()));
    }

    /**
     * Joins nickname, MAC, online id and account id with underscores. Missing fields become empty
     * but keep their separators, so a model with only nickname "Den" and MAC "aabb" gives
     * "Den_aabb__". An account id counts only when AccountIdUtil.isSet accepts it.
     */
    public static String getConsoleId(final PSRegistrationModel model) {
        if (model == null) {
            return "";
        }

        final String nickname = model.getNickname() != null ? model.getNickname() : "";
        final String mac = model.getMac() != null ? model.getMac() : "";
        final String onlineId = model.getOnlineId() != null ? model.getOnlineId() : "";
        final String accountId = AccountIdUtil.isSet(model.getAccountId()) ? Long.toString(model.getAccountId()) : "";

        return nickname + "_" + mac + "_" + onlineId + "_" + accountId;
    }

    /**
     * BEST, HIGH and LOW map to 1920, 1280 and 640, and every other value falls back to 960. A
     * null resolution throws.
     */
    public static int getWidthForResolution(final Resolution resolution) {
        return switch (resolution) {
            case BEST -> 1920;
            case HIGH -> 1280;
            case LOW -> 640;
            default -> 960;
        };
    }

    /**
     * Heights pair with the widths above at 16:9: 1080, 720, 360, and 540 for any other value.
     */
    public static int getHeightForResolution(final Resolution resolution) {
        return switch (resolution) {
            case BEST -> 1080;
            case HIGH -> 720;
            case LOW -> 360;
            default -> 540;
        };
    }
}
