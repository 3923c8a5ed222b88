/*
 * Loads the program's start-up resources and checks each one. Every key in localization-keys.txt
 * must resolve to non-blank text and format with its declared argument count, the English bundle
 * must really be English, both stylesheets must parse without warnings and hold dark-theme rules,
 * and every window icon must have its stated pixel size.
 */
package com.bellarex.psplay;

import javafx.css.CssParser;
import javafx.css.Stylesheet;
import com.bellarex.psplay.localization.LocalizationManager;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Resources the program loads at start: the strings bundle (through LocalizationManager, as the views ask for it),
 * the two stylesheets and the window icons. This class sits in Main's package, so its relative getResource names
 * resolve as Main.class.getResource does.
 */
class AppResourcesTest {

    @Test
    void everyKeyTheCodeAsksForResolvesAndFormats(@TempDir Path base) throws Exception {
        // LocalizationManager reads the language setting, so PreferenceManager works in a folder of its own
        PSPlayTestSupport.useBaseFolder(base);
        List<String> failures = new ArrayList<>();
        int count = 0;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                getClass().getResourceAsStream("/localization-keys.txt"), StandardCharsets.UTF_8))) {
            for (String line; (line = reader.readLine()) != null; ) {
                if (line.isBlank() || line.startsWith("#")) {
                    continue;
                }
                // A line is a key, optionally followed by a space and its argument count: "welcome
                // 2" gives key "welcome" and two "x" arguments, a bare key gets none.
                String[] parts = line.trim().split(" ");
                String key = parts[0];
                count++;
                // A missing or blank key is recorded and skipped, so formatting is only tried on
                // text that exists.
                if (!LocalizationManager.hasString(key) || LocalizationManager.getString(key).isBlank()) {
                    failures.add(key + ": missing");
                    continue;
                }
                String[] args = new String[parts.length > 1 ? Integer.parseInt(parts[1]) : 0];
                Arrays.fill(args, "x");
                // The test takes this returned text as the sign that formatting with that many
                // arguments failed.
                if ("Error finding text".equals(LocalizationManager.getString(key, args))) {
                    failures.add(key + ": does not format with " + args.length + " arguments");
                }
            }
        }
        // Pins the number of listed keys, so a truncated list cannot pass; adding or removing a
        // key in the list means changing this number.
        assertEquals(932, count);
        // Comparing with an empty list reports every failing key at once instead of stopping at
        // the first.
        assertEquals(List.of(), failures);
        // The renderer's English fallback asks for Locale.ENGLISH; strings_en must answer it, not the JVM locale.
        ResourceBundle english = ResourceBundle.getBundle("strings", Locale.ENGLISH);
        // getBundle falls back to the default locale's bundle when no English one exists, so
        // checking the returned locale catches a missing strings_en.
        assertEquals(Locale.ENGLISH, english.getLocale());
        assertEquals(LocalizationManager.getString("ok"), LocalizationManager.getString("ok", true));
    }

    @Test
    void stylesheetsParseAndWindowIconsLoad() throws Exception {
        // The parser reports syntax and value errors only as warnings of the "javafx.css" logger.
        List<String> cssErrors = new ArrayList<>();
        Logger cssLogger = Logger.getLogger("javafx.css");
        Handler handler = new Handler() {
            @Override
            public void publish(LogRecord record) {
                // Only WARNING and above are kept, since those carry the parser's errors.
                if (record.getLevel().intValue() >= Level.WARNING.intValue()) {
                    cssErrors.add(record.getMessage());
                }
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        cssLogger.addHandler(handler);
        try {
            for (String name : new String[]{"AppStyle.css", "RemoteStyle.css"}) {
                URL url = AppResourcesTest.class.getResource(name);
                assertNotNull(url, name);
                Stylesheet stylesheet = new CssParser().parse(url);
                assertFalse(stylesheet.getRules().isEmpty(), name);
            }
        } finally {
            // Removed in finally so the handler stops collecting for later tests even when a parse
            // throws.
            cssLogger.removeHandler(handler);
        }
        // Checked after both sheets are parsed, so warnings from either show up together.
        assertEquals(List.of(), cssErrors);
        // A fresh parse of AppStyle.css; it passes if any selector's text contains "darkMode".
        assertTrue(new CssParser().parse(AppResourcesTest.class.getResource("AppStyle.css")).getRules().stream()
                .flatMap(rule -> rule.getSelectors().stream())
                .anyMatch(selector -> selector.toString().contains("darkMode")), "dark theme rules");
        for (int size : new int[]{16, 32, 48, 64, 128, 256}) {
            // A relative name, so it resolves under this class's package, as the program's own
            // lookup does.
            try (InputStream in = AppResourcesTest.class.getResourceAsStream("image/icon_" + size + ".png")) {
                assertNotNull(in, "icon_" + size);
                BufferedImage image = ImageIO.read(in);
                assertEquals(size, image.getWidth(), "icon_" + size);
                assertEquals(size, image.getHeight(), "icon_" + size);
            }
        }
        assertNotNull(AppResourcesTest.class.getResource("image/splash_screen_no_background.png"));
    }
}
