/*
 * Wraps a bundled native library. It picks the binary that matches the JVM's operating system and
 * architecture, copies it from the classpath into a fresh temporary directory and loads it. A
 * bundled CA certificate file can be copied out the same way and used by its path. After
 * setupWithTemporaryFolder has loaded the library, each async method runs one native call on a new
 * daemon thread and passes the result to the given Consumer on that thread, while native code
 * reports errors through the ConsistencyErrorCallback.
 */
package com.bellarex.consistency;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.AccessDeniedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.NoSuchElementException;
import java.util.function.Consumer;

public class ConsistencyManager {
    /**
     * These bind by JNI naming to symbols in the library loaded by loadNative, and calling one
     * before that load throws UnsatisfiedLinkError. The cb object is handed to native code so it
     * can report messages during the call.
     */
    private native String cnActivate(String email, String licenseKey, String pem, String folderPath, String LibraryVersion, ConsistencyErrorCallback cb);
    /**
     * Differs from cnActivate only by the extra currentTime string, which is passed through
     * unchanged.
     */
    private native String cnActivateLinux(String email, String licenseKey, String pem, String folderPath, String LibraryVersion, String currentTime, ConsistencyErrorCallback cb);
    private native boolean cnVerify(String email, String licenseKey, String pem, String folderPath, ConsistencyErrorCallback cb);
    private native int cnVerifyDetailed(String email, String licenseKey, String pem, String folderPath, ConsistencyErrorCallback cb);
    private native boolean cnLocalVerify(String email, String licenseKey, String pem, String folderPath, ConsistencyErrorCallback cb);

    /**
     * Returns at once, and the native result reaches resultCallback on the new thread, so the
     * consumer must not assume it runs on the caller's thread.
     */
    public void asyncCnActivate(final String email, final String licenseKey, final String pem, final String folderPath, final String LibraryVersion, final ConsistencyErrorCallback cb, final Consumer<String> resultCallback) {
        Thread t = new Thread(() -> {
            String result = cnActivate(email, licenseKey, pem, folderPath, LibraryVersion, cb);
            resultCallback.accept(result);
        });
        // A daemon thread does not keep the JVM alive, so a call still running at exit is
        // abandoned and its callback never fires.
        t.setDaemon(true);
        t.start();
    }

    public void asyncCnActivateLinux(final String email, final String licenseKey, final String pem, final String folderPath, final String LibraryVersion, final String currentTime, final ConsistencyErrorCallback cb, final Consumer<String> resultCallback) {
        Thread t = new Thread(() -> {
            String result = cnActivateLinux(email, licenseKey, pem, folderPath, LibraryVersion, currentTime, cb);
            resultCallback.accept(result);
        });
        t.setDaemon(true);
        t.start();
    }

    public void asyncCnVerify(final String email, final String licenseKey, final String pem, final String folderPath, final ConsistencyErrorCallback cb, final Consumer<Boolean> resultCallback) {
        Thread t = new Thread(() -> {
            boolean result = cnVerify(email, licenseKey, pem, folderPath, cb);
            resultCallback.accept(result);
        });
        t.setDaemon(true);
        t.start();
    }

    public void asyncCnVerifyDetailed(final String email, final String licenseKey, final String pem, final String folderPath, final ConsistencyErrorCallback cb, final Consumer<VerificationOutcome> resultCallback) {
        Thread t = new Thread(() -> {
            VerificationOutcome result;
            try {
                int nativeResult = cnVerifyDetailed(email, licenseKey, pem, folderPath, cb);
                // Codes outside 0 to 3 map to UNAVAILABLE, so 7 yields UNAVAILABLE rather than an
                // exception.
                result = VerificationOutcome.fromNativeValue(nativeResult);
            } catch (UnsatisfiedLinkError e) {
                boolean verified = cnVerify(email, licenseKey, pem, folderPath, cb);
                // On this path true gives VERIFIED and false gives UNAVAILABLE, so REJECTED and
                // LOCAL_DATA_INVALID are never reported.
                result = verified ? VerificationOutcome.VERIFIED : VerificationOutcome.UNAVAILABLE;
            }

            resultCallback.accept(result);
        });
        t.setDaemon(true);
        t.start();
    }

    public void asyncCnLocalVerify(final String email, final String licenseKey, final String pem, final String folderPath, final ConsistencyErrorCallback cb, final Consumer<Boolean> resultCallback) {
        Thread t = new Thread(() -> {
            boolean result = cnLocalVerify(email, licenseKey, pem, folderPath, cb);
            resultCallback.accept(result);
        });
        t.setDaemon(true);
        t.start();
    }

    public static void setupWithTemporaryFolder() throws IOException {
        File temporaryDirectory = Files.createTempDirectory("consistency-jni").toFile();
        temporaryDirectory.deleteOnExit();
        // Only an UnsatisfiedLinkError from System.load triggers the retry. A missing binary
        // surfaces from the first attempt as IOException or NoSuchElementException, and a failing
        // retry propagates its own error.
        try {
            loadNative(temporaryDirectory);
        } catch (UnsatisfiedLinkError e) {
            // Retry without the ARM specific binary
            loadNative(temporaryDirectory, false);
        }
    }

    /**
     * Returns the path of the certificate copied into a new temporary directory, or throws
     * IOException if the bundled resource is absent or cannot be written.
     */
    public static String setupCertWithTemporaryFolder() throws Exception {
        File temporaryDirectory = Files.createTempDirectory("consistency-cert").toFile();
        temporaryDirectory.deleteOnExit();
        return storeCert(temporaryDirectory);
    }

    private static String storeCert(File baseDirectory) throws IOException{
        String certNameName = "curl-ca-bundle.crt";
        InputStream certStream = ConsistencyManager.class.getResourceAsStream("/cert/" + certNameName);
        if (certStream == null) {
            throw new IOException("Could not find cert " + certNameName);
        }

        Path targetCertPath = baseDirectory.toPath().resolve(certNameName);
        try {
            // REPLACE_EXISTING lets a repeated copy into the same directory overwrite the earlier
            // file, and an AccessDeniedException is rethrown as an IOException naming the file.
            Files.copy(certStream, targetCertPath, StandardCopyOption.REPLACE_EXISTING);
        } catch(AccessDeniedException e) {
            throw new IOException("Could not copy cert " + certNameName);
        }

        return targetCertPath.toString();
    }

    private static void loadNative(File baseDirectory) throws IOException {
        loadNative(baseDirectory, true);
    }

    /**
     * Unpacks the native library into the given directory and loads it from there.
     */
    private static void loadNative(File baseDirectory, boolean allowArm) throws IOException{
        String nativeLibraryName = getNativeLibraryName(allowArm);
        InputStream libraryStream = ConsistencyManager.class.getResourceAsStream("/native-binaries/" + nativeLibraryName);
        if (libraryStream == null) {
            throw new IOException("Could not find native library " + nativeLibraryName);
        }
        Path libraryTargetPath = baseDirectory.toPath().resolve(nativeLibraryName);
        try {
            Files.copy(libraryStream, libraryTargetPath, StandardCopyOption.REPLACE_EXISTING);
        } catch(AccessDeniedException e) {
            // An existing copy that cannot be replaced is loaded as it is
        }

        File libraryFile = new File(baseDirectory, nativeLibraryName);
        // System.load requires an absolute path, and this file is the same one written to
        // libraryTargetPath.
        System.load(libraryFile.getAbsolutePath());
    }

    /**
     * Tries an architecture-specific name first, then the bit neutral one, and returns the first
     * that exists under /native-binaries/. On 64-bit ARM Linux, os.arch aarch64 gives arch arm and
     * is64bit true, so libconsistency-native-arm64.so is tried, then libconsistency-native.so.
     * With allowArm false the first try becomes libconsistency-native-64.so.
     */
    private static String getNativeLibraryName(boolean allowArm) {
        String bitnessArch = System.getProperty("os.arch").toLowerCase();
        String bitnessDataModel = System.getProperty("sun.arch.data.model", null);
        // 64 bit if either the architecture or the data model of the jvm says so
        boolean is64bit = bitnessArch.contains("64") || (bitnessDataModel != null && bitnessDataModel.contains("64"));
        // ARM binaries are only used on aarch architectures and only when allowed
        String arch = bitnessArch.startsWith("aarch") && allowArm ? "arm" : "";

        if (is64bit) {
            String libraryName = processLibraryName("libconsistency-native-" + arch + "64");
            if (hasResource("/native-binaries/" + libraryName)) {
                return libraryName;
            }
        } else {
            String libraryName = processLibraryName("libconsistency-native-" + arch + "32");
            if (hasResource("/native-binaries/" + libraryName)) {
                return libraryName;
            }
        }

        // Bit neutral fallback binary
        String libraryName = processLibraryName("libconsistency-native");
        if (hasResource("/native-binaries/" + libraryName)) {
            return libraryName;
        }

        throw new NoSuchElementException("No binary for the current system found, even after trying bit neutral names");
    }

    private static String processLibraryName(String libraryName) {
        // os.name Linux lowers to linux and gets .so, Mac OS X gets .dylib and Windows 10 gets
        // .dll. A JVM without os.name falls to the default value and throws, and that exception
        // propagates out of getNativeLibraryName.
        String systemArch = System.getProperty("os.name", "bare-metal?").toLowerCase();
        if (systemArch.contains("nux") || systemArch.contains("nix")) {
            return libraryName + ".so";
        } else if (systemArch.contains("mac")) {
            return libraryName + ".dylib";
        } else if (systemArch.contains("windows")) {
            return libraryName + ".dll";
        } else {
            throw new NoSuchElementException("No native library for system " + systemArch);
        }
    }

    private static boolean hasResource(String resourceName) {
        // The leading slash in callers' names resolves from the classpath root, not from this
        // class's package.
        return ConsistencyManager.class.getResource(resourceName) != null;
    }
}
