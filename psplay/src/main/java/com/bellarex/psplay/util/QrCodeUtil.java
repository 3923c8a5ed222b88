package com.bellarex.psplay.util;

import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.google.zxing.qrcode.encoder.ByteMatrix;
import com.google.zxing.qrcode.encoder.Encoder;
import com.google.zxing.qrcode.encoder.QRCode;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import javafx.scene.image.Image;
import javafx.scene.image.PixelFormat;
import javafx.scene.image.WritableImage;

import org.tinylog.Logger;

/**
 * Turns the phone sign-in link into a QR code, either as a module matrix for the native renderers
 * or as an image for the JavaFX views.
 */
public final class QrCodeUtil
{
    /**
     * Light border around the code, in modules; scanners need at least four.
     */
    private static final int QUIET_ZONE_MODULES = 4;
    /**
     * Used only by toImage. For example, a 25-module code becomes (25 + 2 * 4) * 8 = 264 pixels
     * square.
     */
    private static final int DEFAULT_MODULE_SIZE_IN_PIXELS = 8;
    private static final int DARK = 0xFF000000;
    private static final int LIGHT = 0xFFFFFFFF;

    /**
     * The square module matrix of a code without its quiet zone: moduleCount rows of moduleCount
     * bytes, row after row, 1 for a dark module and 0 for a light one.
     */
    public record QrModules(int moduleCount, byte[] modules)
    {
    }

    private QrCodeUtil()
    {

    }

    /**
     * Null when the text cannot be encoded, e.g. when it is too long for a QR code.
     */
    public static QrModules createQrModules(String text)
    {
        try
        {
            // The CHARACTER_SET hint makes the encoder write the text as UTF-8 bytes, so non-ASCII
            // characters in the link keep their value.
            QRCode code = Encoder.encode(text, ErrorCorrectionLevel.M,
                    Map.of(EncodeHintType.CHARACTER_SET, StandardCharsets.UTF_8.name()));
            ByteMatrix matrix = code.getMatrix();
            int count = matrix.getWidth();
            byte[] modules = new byte[count * count];
            for (int y = 0; y < count; y++)
            {
                for (int x = 0; x < count; x++)
                {
                    // ByteMatrix.get takes the column first and the row second, while the flat
                    // array is filled row by row. Any value other than 1 is stored as light.
                    modules[y * count + x] = (byte) (matrix.get(x, y) == 1 ? 1 : 0);
                }
            }
            return new QrModules(count, modules);
        }
        catch (WriterException ex)
        {
            Logger.error(ex, "Could not encode a QR code");
            return null;
        }
    }

    /**
     * A square image of sizePx pixels with the code centred in its quiet zone, or null when the
     * text cannot be encoded.
     */
    public static Image createQrCode(String text, int sizePx)
    {
        QrModules modules = createQrModules(text);
        return modules == null ? null : render(modules, sizePx);
    }

    /**
     * Draws each module as a square of a fixed pixel size; null stays null.
     */
    public static Image toImage(QrModules modules)
    {
        if (modules == null)
        {
            return null;
        }
        // The image size is chosen so the module size works out to exactly
        // DEFAULT_MODULE_SIZE_IN_PIXELS.
        return render(modules, (modules.moduleCount() + 2 * QUIET_ZONE_MODULES) * DEFAULT_MODULE_SIZE_IN_PIXELS);
    }

    /**
     * Modules are whole pixels so the edges stay sharp; what is left of sizePx goes to the
     * border.
     */
    private static Image render(QrModules modules, int sizePx)
    {
        int count = modules.moduleCount();
        byte[] matrix = modules.modules();
        // Example: with 25 modules and sizePx 200, moduleSize is 200 / 33 = 6 and size stays 200.
        // The offset is (200 - 150) / 2 = 25, so each border is 25 pixels. If sizePx is below
        // count + 8, moduleSize is held at 1 and the image grows past sizePx: sizePx 20 with 25
        // modules gives 33.
        int moduleSize = Math.max(1, sizePx / (count + 2 * QUIET_ZONE_MODULES));
        int size = Math.max(sizePx, (count + 2 * QUIET_ZONE_MODULES) * moduleSize);
        int offset = (size - count * moduleSize) / 2;
        int[] pixels = new int[size * size];
        for (int py = 0; py < size; py++)
        {
            for (int px = 0; px < size; px++)
            {
                // floorDiv is used so that pixels before the offset get negative module indices
                // and fall in the border. Plain division would round -1 / 6 to 0 and paint those
                // pixels with module 0.
                int mx = Math.floorDiv(px - offset, moduleSize);
                int my = Math.floorDiv(py - offset, moduleSize);
                boolean dark = mx >= 0 && my >= 0 && mx < count && my < count && matrix[my * count + mx] != 0;
                pixels[py * size + px] = dark ? DARK : LIGHT;
            }
        }
        WritableImage image = new WritableImage(size, size);
        // The pixels are packed ARGB ints with a row stride of size.
        image.getPixelWriter().setPixels(0, 0, size, size, PixelFormat.getIntArgbInstance(), pixels, 0, size);
        return image;
    }
}
