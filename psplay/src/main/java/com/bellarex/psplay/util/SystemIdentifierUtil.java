/*
 * Uses the OSHI library to log hardware details, to build a hashed device identifier, and to
 * decide whether the device is approved for Vulkan while noting which handheld model it is.
 * probeDevice runs the platform, CPU and GPU checks and returns an Identification without touching
 * static state. apply copies a result into the volatile static fields that the getters read.
 * isVulkanApprovedDevice links the two: its first call probes and applies, and later calls reuse
 * the stored identification. Until apply runs, every getter returns false or UNKNOWN.
 */
package com.bellarex.psplay.util;

import com.bellarex.psplay.Main;
import com.bellarex.remoteplay.util.HexUtil;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import org.tinylog.Logger;

import oshi.PlatformEnum;
import oshi.SystemInfo;
import oshi.hardware.CentralProcessor;
import oshi.hardware.ComputerSystem;
import oshi.hardware.GraphicsCard;
import oshi.hardware.HardwareAbstractionLayer;
import oshi.hardware.NetworkIF;
import oshi.software.os.OperatingSystem;

public final class SystemIdentifierUtil
{
    /**
     * Only apply writes these fields, and the getters read them. Volatile makes each write visible
     * across threads, but each field is published on its own rather than as one unit.
     */
    private static volatile boolean isSteamDeck = false;
    private static volatile boolean isRogAlly = false;
    private static volatile boolean isLegionGo = false;
    private static volatile boolean isMsiClaw = false;
    private static volatile DeviceSubType deviceSubType = DeviceSubType.UNKNOWN;
    /**
     * Stays null until apply runs. isVulkanApprovedDevice treats null as "not probed yet".
     */
    private static volatile Identification identification;

    /**
     * Fallback that isVulkanApprovedDevice applies when a probe is unreliable. All flags are
     * false, so it means "not approved, no known handheld".
     */
    public static final Identification UNKNOWN = new Identification(false, false, false, false, false, DeviceSubType.UNKNOWN);

    public enum DeviceSubType
    {
        UNKNOWN,
        ROG_ALLY,
        ROG_ALLY_X
    }

    // Result of a device probe; published into the static state via apply(...).
    public record Identification(
        boolean vulkanApproved,
        boolean steamDeck,
        boolean rogAlly,
        boolean legionGo,
        boolean msiClaw,
        DeviceSubType subType
    ) {}

    private SystemIdentifierUtil()
    {

    }

    /**
     * Writes one info line describing the machine. Null model and manufacturer values become empty
     * strings. Any exception is logged and swallowed, so callers never see a failure.
     */
    public static void tryToLogSystemInfo()
    {
        try
        {
            SystemInfo systemInfo = new SystemInfo();

            HardwareAbstractionLayer hardwareAbstractionLayer = systemInfo.getHardware();
            OperatingSystem os = systemInfo.getOperatingSystem();

            CentralProcessor processor = hardwareAbstractionLayer.getProcessor();
            List<GraphicsCard> graphicsCards = hardwareAbstractionLayer.getGraphicsCards();

            String osInfo = os.toString();
            String cpuInfo = processor != null ? processor.toString() : "CPU unknown";
            ComputerSystem computerSystem = hardwareAbstractionLayer.getComputerSystem();
            String computerModelInfo = computerSystem.getModel();
            computerModelInfo = computerModelInfo == null ? "" : computerModelInfo;
            String manufacturerInfo = computerSystem.getManufacturer();
            manufacturerInfo = manufacturerInfo == null ? "" : manufacturerInfo;
            StringBuilder gpuInfo = new StringBuilder();
            for (GraphicsCard graphicsCard : graphicsCards)
            {
                // The separator goes only between entries, so several GPUs join as "gpu1\r\ngpu2"
                // with no leading line break.
                if (!gpuInfo.isEmpty())
                {
                    gpuInfo.append("\r\n");
                }

                gpuInfo.append(graphicsCard != null ? graphicsCard.toString() : "GPU unknown");
            }

            Logger.info("[SYSTEM INFO] OS: {}, CPU: {}, GPUs: {}, Model: {}, Manufacturer: {}", osInfo, cpuInfo, gpuInfo, computerModelInfo, manufacturerInfo);
        }
        catch (Exception ex)
        {
            Logger.error("Could not get system info", ex);
        }
    }
    /**
     * Joins the CPU identifier, its stepping, the OS manufacturer, family and bitness, and the
     * first MAC address as "cpu-stepping-os-mac", then returns the SHA-256 hex of that string. The
     * same hardware and interface order give the same identifier. Any Throwable produces the fixed
     * fallback string instead.
     */
    public static String tryToGetIdentifier()
    {
        try
        {
            SystemInfo systemInfo = new SystemInfo();
            HardwareAbstractionLayer hardwareAbstractionLayer = systemInfo.getHardware();
            OperatingSystem operatingSystem = systemInfo.getOperatingSystem();

            CentralProcessor centralProcessor = hardwareAbstractionLayer.getProcessor();

            String cpuInfo = Optional.ofNullable(centralProcessor.getProcessorIdentifier().getIdentifier()).orElse("UnknownProcessor");
            String processorSerialNumber = centralProcessor.getProcessorIdentifier().getStepping();

            String versionInfo = Optional.of(operatingSystem.getManufacturer() + operatingSystem.getFamily() + operatingSystem.getBitness()).orElse("UnknownOS");

            // Takes the first interface, in the order OSHI lists them, whose MAC is non-empty. If
            // none has one, the literal "NoMAC" is used, so the identifier can change when
            // adapters are added or reordered.
            String macInfo = hardwareAbstractionLayer.getNetworkIFs().stream()
                    .filter(networkIF -> networkIF.getMacaddr() != null && !networkIF.getMacaddr().isEmpty())
                    .findFirst()
                    .map(NetworkIF::getMacaddr)
                    .orElse("NoMAC");
            String combinedIdentifier = cpuInfo + "-" + processorSerialNumber + "-" + versionInfo + "-" + macInfo;
            return hashIdentifier(combinedIdentifier);
        }
        catch (Throwable ignored)
        {
        }

        // Reached only when something above threw.
        return "unknownDeviceIdBecauseOfException";
    }

    /**
     * The probe cost is paid once. After the first call, identification is never null again,
     * because UNKNOWN is applied on failure. So a failed probe is not retried and later calls
     * return false.
     */
    public static boolean isVulkanApprovedDevice()
    {
        // Uses an already applied identification; otherwise probes the device and applies the result.
        Identification established = identification;
        if (established != null)
        {
            return established.vulkanApproved();
        }

        Identification probeResult = probeDevice();
        Identification resolvedIdentification = probeResult != null ? probeResult : UNKNOWN;
        apply(resolvedIdentification);
        return probeResult != null && probeResult.vulkanApproved();
    }

    // Performs all platform/GPU queries and returns the result without mutating the static
    // capability state. Returns null if the result is not reliable.
    public static Identification probeDevice()
    {
        boolean vulkanApproved = false;

        // These locals shadow the static fields of the same names. Assignments below change only
        // the returned record, never the published state.
        boolean isSteamDeck = false;
        boolean isRogAlly = false;
        boolean isLegionGo = false;
        boolean isMsiClaw = false;
        DeviceSubType deviceSubType = DeviceSubType.UNKNOWN;
        // Set to false when a model or manufacturer query throws. The method then returns null
        // instead of a partial result.
        boolean isReliable = true;

        try
        {
            // On macOS the method returns before any OSHI query, with every handheld flag false.
            // The finally block still logs.
            if (PlatformEnum.MACOS.equals(Main.CURRENT_PLATFORM))
            {
                // Always approved on macOS
                vulkanApproved = true;
                return new Identification(vulkanApproved, isSteamDeck, isRogAlly, isLegionGo, isMsiClaw, deviceSubType);
            }

            SystemInfo systemInfo = new SystemInfo();

            OperatingSystem operatingSystem = systemInfo.getOperatingSystem();
            HardwareAbstractionLayer hardwareAbstractionLayer = systemInfo.getHardware();

            if (isVerifiedHandheld(operatingSystem, hardwareAbstractionLayer))
            {
                // Linux recognises only the Steam Deck, by a manufacturer containing "valve".
                // Every other platform that reaches here takes the Windows branch, since macOS
                // already returned.
                if (PlatformEnum.LINUX.equals(Main.CURRENT_PLATFORM))
                {
                    try
                    {
                        // Linux specific
                        ComputerSystem computerSystem = hardwareAbstractionLayer.getComputerSystem();
                        String manufacturerInfo = computerSystem.getManufacturer();
                        manufacturerInfo = manufacturerInfo == null ? "" : manufacturerInfo.toLowerCase(Locale.ROOT);
                        isSteamDeck = manufacturerInfo.contains("valve");
                        Logger.info("[SYSTEM INFO] Linux Handheld Info: manufacturer: {}", manufacturerInfo);
                    }
                    catch (Throwable tt)
                    {
                        isReliable = false;
                    }
                }
                else {
                    try
                    {
                        // Windows specific
                        ComputerSystem computerSystem = hardwareAbstractionLayer.getComputerSystem();
                        String computerModelInfo = computerSystem.getModel();
                        computerModelInfo = computerModelInfo == null ? "" : computerModelInfo.toLowerCase(Locale.ROOT);
                        String manufacturerInfo = computerSystem.getManufacturer();
                        manufacturerInfo = manufacturerInfo == null ? "" : manufacturerInfo.toLowerCase(Locale.ROOT);
                        // Values are lowercased first, so matching ignores case. For example,
                        // model "ROG Ally RC71L" gives rogAlly with ROG_ALLY, while "ROG Ally X
                        // RC72LA" also contains "rog ally x" and gives ROG_ALLY_X.
                        isRogAlly = computerModelInfo.contains("rog ally") || computerModelInfo.contains("rog xbox ally");
                        // Legion Go is decided by the manufacturer alone, so any Lenovo machine
                        // that passed isVerifiedHandheld counts.
                        isLegionGo = manufacturerInfo.contains("lenovo");
                        isMsiClaw = computerModelInfo.contains("claw");
                        if(isRogAlly)
                        {
                            if (computerModelInfo.contains("rog ally x") || computerModelInfo.contains("rog xbox ally")) // ROG Xbox Ally counts as ROG Ally X
                            {
                                deviceSubType = DeviceSubType.ROG_ALLY_X;
                            }
                            else {
                                deviceSubType = DeviceSubType.ROG_ALLY;
                            }
                        }
                        Logger.info("[SYSTEM INFO] Windows Handheld Info: model: {}, manufacturer: {}, device subtype", computerModelInfo, manufacturerInfo, deviceSubType);
                    }
                    catch (Throwable tt)
                    {
                        isReliable = false;
                    }
                }
                // Every verified handheld is approved, whether or not a specific model was
                // recognised, unless a query failed and null is returned below.
                vulkanApproved = true;
            }
            else
            {
                // Not a verified handheld: approval depends on the GPU
                vulkanApproved = hasVerifiedGpu(hardwareAbstractionLayer);
            }

            // Returns null only when one of the handheld model queries threw.
            return isReliable ? new Identification(vulkanApproved, isSteamDeck, isRogAlly, isLegionGo, isMsiClaw, deviceSubType) : null;
        }
        catch (Throwable ex)
        {
            isReliable = false;
            return null;
        }
        finally
        {
            // Runs on every exit path, including the macOS early return and exceptions, and logs
            // the local values rather than the static state.
            Logger.info("System identifier information, isSteamDeck: {}, isRogAlly: {}, isLegionGo: {}, isMsiClaw: {}, vulkanApproved: {}, reliable: {}",
                isSteamDeck, isRogAlly, isLegionGo, isMsiClaw, vulkanApproved, isReliable);
        }
    }

    // Publishes a probe result into the static capability state.
    public static void apply(Identification resolvedIdentification)
    {
        // A null result leaves the current state and identification untouched.
        if (resolvedIdentification == null)
        {
            return;
        }

        isSteamDeck = resolvedIdentification.steamDeck();
        isRogAlly = resolvedIdentification.rogAlly();
        isLegionGo = resolvedIdentification.legionGo();
        isMsiClaw = resolvedIdentification.msiClaw();
        // A null subtype becomes UNKNOWN in the field, but identification keeps the record exactly
        // as given.
        deviceSubType = resolvedIdentification.subType() == null ? DeviceSubType.UNKNOWN : resolvedIdentification.subType();
        identification = resolvedIdentification;
    }

    public static boolean isSteamDeck()
    {
        return isSteamDeck;
    }

    public static boolean isRogAlly()
    {
        return isRogAlly;
    }

    public static boolean isLegionGo()
    {
        return isLegionGo;
    }

    public static boolean isIsMsiClaw()
    {
        return isMsiClaw;
    }

    /**
     * True when any model flag from the last applied result is set. This is independent of Vulkan
     * approval.
     */
    public static boolean isApprovedHandheld()
    {

        return isSteamDeck || isRogAlly || isLegionGo || isMsiClaw;
    }

    public static DeviceSubType getDeviceSubType()
    {
        return deviceSubType;
    }


    /**
     * Three gates must all pass. The OS text must mention "windows 11" or "steamos". The CPU text
     * must contain one of the listed handheld names. At least one GPU's text must contain "amd",
     * or both "intel" and "arc". For example, Windows 11 with an "AMD Ryzen Z1 Extreme" CPU and an
     * AMD Radeon GPU gives true.
     */
    private static boolean isVerifiedHandheld(OperatingSystem operatingSystem, HardwareAbstractionLayer hardwareAbstractionLayer)
    {
        String osInfo = operatingSystem.toString();
        if (osInfo != null && (osInfo.toLowerCase(Locale.ROOT).contains("windows 11") || osInfo.toLowerCase(Locale.ROOT).contains("steamos")))
        {
            CentralProcessor processor = hardwareAbstractionLayer.getProcessor();
            // Without a processor the CPU gate cannot pass, so the device is not treated as a
            // handheld.
            if (processor == null)
            {
                return false;
            }

            String cpuInfo = processor.toString();
            if (cpuInfo != null && (
                    cpuInfo.toLowerCase(Locale.ROOT).contains("amd ryzen z1") ||
                            cpuInfo.toLowerCase(Locale.ROOT).contains("amd custom") ||
                            cpuInfo.toLowerCase(Locale.ROOT).contains("amd ryzen ai z2") ||
                            cpuInfo.toLowerCase(Locale.ROOT).contains("amd ryzen z2") ||
                            cpuInfo.toLowerCase(Locale.ROOT).contains("ultra 7")

            ))
            {
                List<GraphicsCard> graphicsCards = hardwareAbstractionLayer.getGraphicsCards();
                if (graphicsCards == null)
                {
                    return false;
                }

                boolean gpuTest = false;
                // Null cards are skipped, and the first matching card ends the loop.
                for (GraphicsCard graphicsCard : graphicsCards)
                {
                    if (graphicsCard != null && graphicsCard.toString().toLowerCase(Locale.ROOT).contains("amd"))
                    {
                        gpuTest = true;
                        break;
                    }
                    else
                    {
                        // Intel Arc graphics
                        if (graphicsCard != null && (graphicsCard.toString().toLowerCase(Locale.ROOT).contains("intel") && graphicsCard.toString().toLowerCase(Locale.ROOT).contains("arc"))) {
                            gpuTest = true;
                            break;
                        }
                    }
                }

                return gpuTest;
            }

            return false;
        }

        return false;
    }

    /**
     * Used only for devices that are not verified handhelds. An empty or null card list means not
     * approved.
     */
    private static boolean hasVerifiedGpu(HardwareAbstractionLayer hardwareAbstractionLayer)
    {
        List<GraphicsCard> graphicsCards = hardwareAbstractionLayer.getGraphicsCards();
        if (graphicsCards == null || graphicsCards.isEmpty())
        {
            return false;
        }

        String nvidiaPattern = "(?i).*GeForce RTX (20|30|40|50|60)\\d\\d.*"; // Matches 20xx, 30xx, 40xx, 50xx, 60xx
        String amdGpuPattern = "(?i).*Radeon RX (5|6|7|8|9)\\d\\d.*"; // Matches model numbers starting with 5 to 9

        // (?i) makes each pattern ignore case, and the surrounding .* lets the model appear
        // anywhere in the name. For example, "NVIDIA GeForce RTX 3080" matches through "30"
        // followed by "80", while "GeForce GTX 1080" does not. The first matching card returns
        // true.
        for (GraphicsCard graphicsCard : graphicsCards)
        {
            if (graphicsCard != null)
            {
                String gpuName = graphicsCard.getName();

                // Check if it matches any of the approved patterns
                if (gpuName.matches(nvidiaPattern) || gpuName.matches(amdGpuPattern))
                {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Hashes the UTF-8 bytes, so the same input gives the same digest whatever the platform
     * charset, then hex-encodes the SHA-256 digest with HexUtil. If SHA-256 is unavailable, a
     * fixed fallback string is returned.
     */
    private static String hashIdentifier(String combinedIdentifier)
    {
        try
        {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] encodedhash = digest.digest(combinedIdentifier.getBytes(StandardCharsets.UTF_8));
            return HexUtil.hexlify(encodedhash);
        }
        catch (NoSuchAlgorithmException ignored)
        {
        }

        return "unknownDeviceIdBecauseOfHashing";
    }

}
