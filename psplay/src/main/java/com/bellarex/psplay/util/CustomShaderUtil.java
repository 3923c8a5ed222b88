package com.bellarex.psplay.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.tinylog.Logger;

/**
 * Discovers and resolves user supplied custom-shader files.
 * <p>
 * Shader files live in the directory returned by {@link AppPathUtil#getCustomShaderDir()}
 * and are read only on demand.
 */
public final class CustomShaderUtil {
    private static final String[] SHADER_EXTENSIONS = {".glsl", ".hook"};

    /**
     * 4 MiB, the size limit used both when importing and when reading.
     */
    private static final long MAX_SHADER_SIZE_BYTES = 4 * 1024 * 1024;

    private CustomShaderUtil() {}

    public static Path getShaderDirectory() {
        return AppPathUtil.getCustomShaderDir();
    }

    /**
     * Creates the shader directory so users have a stable location to place files into.
     *
     * @return true if the directory exists and is usable
     */
    public static boolean ensureShaderDirectory() {
        // createDirectories succeeds without error if the directory already exists.
        Path directory = getShaderDirectory();
        try {
            Files.createDirectories(directory);
            return true;
        } catch (IOException e) {
            Logger.warn(e, "Could not create the shader directory {}", directory);
            return false;
        }
    }

    /**
     * @return the names of all shader files currently present, sorted case-insensitively
     */
    public static List<String> listShaderFileNames() {
        Path directory = getShaderDirectory();
        // A missing directory gives an empty list, not an error.
        if(!Files.isDirectory(directory)) return new ArrayList<>();

        // try-with-resources closes the directory stream that Files.list keeps open.
        try(Stream<Path> entries = Files.list(directory)) {
            return entries.filter(Files::isRegularFile)
                    .map(path -> path.getFileName().toString())
                    .filter(CustomShaderUtil::hasShaderExtension)
                    .sorted(String.CASE_INSENSITIVE_ORDER)
                    .collect(Collectors.toCollection(ArrayList::new));
        } catch (IOException e) {
            Logger.warn(e, "Could not list the shader directory {}", directory);
            return new ArrayList<>();
        }
    }

    /**
     * Reads a shader file as UTF-8 text.
     *
     * @param fileName the shader file name, must not contain path traversal
     * @return the shader source, or null if it could not be read safely
     */
    public static String readShaderText(String fileName) {
        if(fileName == null || fileName.isBlank()) return null;

        Path directory = getShaderDirectory();
        // Normalizing removes segments such as "..", so a name like "../x.glsl" ends up outside
        // the directory and fails the startsWith check.
        Path shader = directory.resolve(fileName).normalize();
        if(!shader.startsWith(directory)) {
            Logger.warn("Ignoring the shader {} as it resolves outside the shader directory", fileName);
            return null;
        }
        if(!Files.isRegularFile(shader)) {
            Logger.warn("The configured shader {} no longer exists", shader);
            return null;
        }

        try {
            long size = Files.size(shader);
            // The size is checked before reading so an oversized file is never loaded into memory.
            if(size > MAX_SHADER_SIZE_BYTES) {
                Logger.warn("Ignoring the shader {} as it is {} bytes", shader, size);
                return null;
            }
            return Files.readString(shader, StandardCharsets.UTF_8);
        } catch (IOException e) {
            Logger.warn(e, "Could not read the shader {}", shader);
            return null;
        }
    }

    /**
     * @return file chooser extension patterns covering all supported shader formats
     */
    public static List<String> getShaderExtensionPatterns() {
        List<String> patterns = new ArrayList<>();
        for(String extension : SHADER_EXTENSIONS) {
            patterns.add("*" + extension);
        }
        return patterns;
    }

    /**
     * Imports a picked shader file into the shader directory, creating the directory if needed.
     * Re-importing a file with the same name simply overwrites its earlier version.
     *
     * @param source the selected shader file
     * @return the imported file's name, or null if the file was rejected or could not be copied
     */
    public static String importShader(Path source) {
        if(source == null) return null;

        // Only the file name is kept, so the copy always lands directly inside the shader
        // directory.
        String fileName = source.getFileName().toString();
        if(!hasShaderExtension(fileName)) {
            Logger.warn("Refusing to import {} as it is not a shader file", source);
            return null;
        }
        if(!Files.isRegularFile(source)) {
            Logger.warn("Refusing to import {} as it is not a readable file", source);
            return null;
        }

        try {
            long size = Files.size(source);
            if(size > MAX_SHADER_SIZE_BYTES) {
                Logger.warn("Refusing to import {} as it is {} bytes", source, size);
                return null;
            }

            if(!ensureShaderDirectory()) return null;

            Path target = getShaderDirectory().resolve(fileName);
            // When the picked file already is the stored copy, copying it onto itself is skipped.
            if(Files.exists(target) && Files.isSameFile(source, target)) {
                return fileName;
            }

            // An existing file of the same name is replaced.
            Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING);
            Logger.info("Imported the shader {}", target);
            return fileName;
        } catch (IOException e) {
            Logger.warn(e, "Could not import the shader {}", source);
            return null;
        }
    }

    /**
     * @return a directory a shader picker should start in: ~/Downloads, then the home directory,
     * or null if neither could be determined
     */
    public static File getImportStartDirectory() {
        String home = System.getProperty("user.home");
        if(home == null || home.isBlank()) return null;

        // The Downloads path is just home plus "Downloads"; if it is not a directory, home itself
        // is tried.
        Path downloads = Path.of(home).resolve("Downloads");
        if(Files.isDirectory(downloads)) return downloads.toFile();

        Path homePath = Path.of(home);
        return Files.isDirectory(homePath) ? homePath.toFile() : null;
    }

    private static boolean hasShaderExtension(String fileName) {
        // Lower-casing makes ".GLSL" and ".Hook" match as well.
        String lowerCaseName = fileName.toLowerCase();
        for(String extension : SHADER_EXTENSIONS) {
            if(lowerCaseName.endsWith(extension)) return true;
        }
        return false;
    }
}
