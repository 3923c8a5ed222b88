package com.bellarex.streamutils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.AccessDeniedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.NoSuchElementException;

/**
 * Loads the native library behind the {@code native} methods of this module; it has to be loaded
 * before any of them is called.
 */
public final class StreamUtilsManager {

    private StreamUtilsManager() {
    }

    /**
     * Loads the native library from a fresh temporary directory; on link failure it loads again
     * with ARM binaries disallowed.
     */
    public static void setupWithTemporaryFolder() throws IOException {
        // A new folder on every call, so processes running side by side never overwrite each
        // other's copy.
        File temporaryDirectory = Files.createTempDirectory("streamutils-jni").toFile();
        // Deletion on exit only succeeds if the directory is empty by then.
        temporaryDirectory.deleteOnExit();
        try {
            loadNative(temporaryDirectory, true);
        } catch (UnsatisfiedLinkError e) {
            // Retry without the ARM specific binary
            loadNative(temporaryDirectory, false);
        }
    }

    /**
     * Unpacks the native library into the given directory and loads it from there.
     */
    private static void loadNative(File baseDirectory, boolean allowArm) throws IOException {
        String nativeLibraryName = getNativeLibraryName(allowArm);
        Path libraryTargetPath = baseDirectory.toPath().resolve(nativeLibraryName);
        // The leading slash makes the resource path absolute, starting from the root of the
        // classpath.
        try (InputStream libraryStream = StreamUtilsManager.class.getResourceAsStream("/native-binaries/" + nativeLibraryName)) {
            if (libraryStream == null) {
                throw new IOException("Could not find native library " + nativeLibraryName);
            }
            // System.load takes an absolute file path, not a classpath resource.
            Files.copy(libraryStream, libraryTargetPath, StandardCopyOption.REPLACE_EXISTING);
        } catch (AccessDeniedException e) {
            // An existing copy that cannot be replaced is loaded as it is
        }
        // A link failure here is an UnsatisfiedLinkError; the first attempt's is caught for the
        // retry, the retry's reaches the caller.
        System.load(libraryTargetPath.toAbsolutePath().toString());
    }

    /**
     * Example: os.arch "aarch64" on Linux with ARM allowed gives "libstreamutils-native-arm64.so";
     * "amd64" on Windows gives "libstreamutils-native-64.dll".
     */
    private static String getNativeLibraryName(boolean allowArm) {
        String bitnessArch = System.getProperty("os.arch").toLowerCase();
        String bitnessDataModel = System.getProperty("sun.arch.data.model", null);
        // Either property can mark 64 bit; both missing "64" gives the 32 bit name.
        boolean is64bit = bitnessArch.contains("64") || (bitnessDataModel != null && bitnessDataModel.contains("64"));
        // "aarch64" with ARM allowed gives "arm"; with ARM disallowed, or for "arm" itself, the
        // part is empty and only the bitness remains.
        String arch = bitnessArch.startsWith("aarch") && allowArm ? "arm" : "";

        // A missing bit-specific binary falls through to the bit neutral name instead of failing.
        String libraryName = processLibraryName("libstreamutils-native-" + arch + (is64bit ? "64" : "32"));
        // Each name is checked against the classpath before it is used.
        if (hasResource("/native-binaries/" + libraryName)) {
            return libraryName;
        }
        libraryName = processLibraryName("libstreamutils-native");
        if (hasResource("/native-binaries/" + libraryName)) {
            return libraryName;
        }
        throw new NoSuchElementException("No binary for the current system found, even after trying bit neutral names");
    }

    /**
     * Appends the platform suffix; "nux" matches Linux, and any other OS name throws.
     */
    private static String processLibraryName(String libraryName) {
        // Without os.name the default matches no branch and the method throws.
        String systemName = System.getProperty("os.name", "bare-metal?").toLowerCase();
        // "nix" catches Unix names that do not contain "nux".
        if (systemName.contains("nux") || systemName.contains("nix")) {
            return libraryName + ".so";
        } else if (systemName.contains("mac")) {
            return libraryName + ".dylib";
        } else if (systemName.contains("windows")) {
            return libraryName + ".dll";
        } else {
            throw new NoSuchElementException("No native library for system " + systemName);
        }
    }

    private static boolean hasResource(String resourceName) {
        // getResource returns null when the resource is absent.
        return StreamUtilsManager.class.getResource(resourceName) != null;
    }
}
