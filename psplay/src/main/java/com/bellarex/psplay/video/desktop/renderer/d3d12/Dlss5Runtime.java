package com.bellarex.psplay.video.desktop.renderer.d3d12;

import com.bellarex.psplay.util.AppPathUtil;
import com.bellarex.streamutils.d3d12.D3D12Renderer;

import java.io.IOException;
import java.nio.file.FileSystemException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Locale;

/**
 * Where the DLSS 5 neural render model is installed.
 */
public final class Dlss5Runtime {
    public static final String FILE_NAME = "nvngx_dlssnr.dll";

    private Dlss5Runtime() {
    }

    /** Where the model has to be installed. */
    public static Path directory() {
        return AppPathUtil.getDlss5Dir().resolve("Runtime");
    }

    public static boolean isProvided() {
        return isProvided(directory());
    }

    static boolean isProvided(Path directory) {
        return Files.isRegularFile(directory.resolve(FILE_NAME));
    }

    /** Whether a path names the model file, so a picker can refuse an unrelated DLL. */
    public static boolean isRuntimeFile(Path file) {
        Path name = file == null ? null : file.getFileName();
        // The name is compared case-insensitively, so "NVNGX_DLSSNR.DLL" is accepted.
        return name != null && name.toString().toLowerCase(Locale.ROOT).equals(FILE_NAME);
    }

    /**
     * The install failed because the model in place could not be replaced while it is loaded.
     */
    public static final class InUseException extends IOException {
        /**
         * Package-private, so only this class reports the loaded case.
         */
        InUseException(IOException cause) {
            super("the current " + FILE_NAME + " is still loaded", cause);
        }
    }

    /**
     * Installs the model by copying it in.
     *
     * @return true if the model was installed, false if these exact bytes were there already
     * @throws InUseException if the model in place could not be replaced because it is loaded
     * @throws IOException if the file is not the model
     */
    public static boolean install(Path chosen) throws IOException {
        return install(chosen, directory());
    }

    static boolean install(Path chosen, Path directory) throws IOException {
        // Only the file name is checked here, not the content.
        if (!isRuntimeFile(chosen)) {
            throw new IOException(chosen + " is not " + FILE_NAME);
        }

        // The same bytes already in place are left alone.
        Files.createDirectories(directory);
        Path target = directory.resolve(FILE_NAME);
        // mismatch returns -1 only when the bytes are identical, which skips the copy and reports
        // false.
        if (Files.isRegularFile(target) && Files.mismatch(chosen, target) == -1) {
            return false;
        }

        // The temporary file sits in the target directory so the move stays on one file system and
        // can be atomic.
        Path part = Files.createTempFile(directory, FILE_NAME.replace(".dll", ""), ".part");
        try {
            Files.copy(chosen, part, StandardCopyOption.REPLACE_EXISTING);

            try {
                Files.move(part, target, StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE);
            } catch (FileSystemException e) {
                // A failed move with the target present is read as the old model being loaded;
                // without a target, the original error is rethrown.
                if (Files.exists(target)) {
                    throw new InUseException(e);
                }
                throw e;
            }
        } finally {
            // Removes the temporary copy whenever the move did not consume it.
            Files.deleteIfExists(part);
        }
        return true;
    }

    /** Checks the installed model. */
    public static String check() {
        return D3D12Renderer.checkNeuralRuntime(directory().toString());
    }
}
