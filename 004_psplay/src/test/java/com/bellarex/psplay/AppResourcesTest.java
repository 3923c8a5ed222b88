package com.bellarex.psplay;

import javafx.css.CssParser;
import javafx.css.Stylesheet;
import org.junit.jupiter.api.Test;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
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
 * Resources the program loads at start: the strings bundle, the two stylesheets and the window icons.
 * LocalizationManager cannot be built yet (it needs PreferenceManager), so the bundle is read the way it reads
 * it: ResourceBundle.getBundle("strings", locale), then String.format with the caller's arguments. This class
 * sits in Main's package, so its relative getResource names resolve as Main.class.getResource does (Main itself
 * does not compile yet).
 */
class AppResourcesTest {

    @Test
    void everyKeyTheCodeAsksForResolvesAndFormats() throws Exception {
        ResourceBundle bundle = ResourceBundle.getBundle("strings", Locale.ROOT);
        List<String> failures = new ArrayList<>();
        int count = 0;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                getClass().getResourceAsStream("/localization-keys.txt"), StandardCharsets.UTF_8))) {
            for (String line; (line = reader.readLine()) != null; ) {
                if (line.isBlank() || line.startsWith("#")) {
                    continue;
                }
                String[] parts = line.trim().split(" ");
                String key = parts[0];
                count++;
                if (!bundle.containsKey(key) || bundle.getString(key).isBlank()) {
                    failures.add(key + ": missing");
                    continue;
                }
                Object[] args = new Object[parts.length > 1 ? Integer.parseInt(parts[1]) : 0];
                Arrays.fill(args, "x");
                try {
                    String.format(bundle.getString(key), args);
                } catch (RuntimeException e) {
                    failures.add(key + ": " + e);
                }
            }
        }
        assertEquals(932, count);
        assertEquals(List.of(), failures);
        // The renderer's English fallback asks for Locale.ENGLISH; strings_en must answer it, not the JVM locale.
        ResourceBundle english = ResourceBundle.getBundle("strings", Locale.ENGLISH);
        assertEquals(Locale.ENGLISH, english.getLocale());
        assertEquals(bundle.getString("ok"), english.getString("ok"));
    }

    @Test
    void stylesheetsParseAndWindowIconsLoad() throws Exception {
        // The parser reports syntax and value errors only as warnings of the "javafx.css" logger.
        List<String> cssErrors = new ArrayList<>();
        Logger cssLogger = Logger.getLogger("javafx.css");
        Handler handler = new Handler() {
            @Override
            public void publish(LogRecord record) {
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
            cssLogger.removeHandler(handler);
        }
        assertEquals(List.of(), cssErrors);
        assertTrue(new CssParser().parse(AppResourcesTest.class.getResource("AppStyle.css")).getRules().stream()
                .flatMap(rule -> rule.getSelectors().stream())
                .anyMatch(selector -> selector.toString().contains("darkMode")), "dark theme rules");
        for (int size : new int[]{16, 32, 48, 64, 128, 256}) {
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
