package com.bellarex.psplay.ui.component;

import javafx.beans.binding.Bindings;
import javafx.beans.value.ObservableDoubleValue;
import javafx.geometry.Insets;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.CornerRadii;
import javafx.scene.layout.Region;
import javafx.scene.paint.Color;
import javafx.scene.paint.CycleMethod;
import javafx.scene.paint.LinearGradient;
import javafx.scene.paint.Stop;

/**
 * Draws a light-bar accent: a translucent vertical gradient tinted with the light-bar color that fades out
 * downward.
 */
public final class LightBarStripe extends Region {

    /**
     * Worked example: a 1000 px viewport gives 35, inside 14..56; 200 px gives 7, raised to 14; 50
     * px gives 14, capped to 10.
     */
    private static final double HEIGHT_FRACTION = 0.035;
    private static final double MIN_HEIGHT = 14;
    private static final double MAX_HEIGHT = 56;
    // Never more than this share of the viewport
    private static final double MAX_HEIGHT_SHARE = 0.20;
    /**
     * This alpha is used at the top edge; the gradient fades to zero alpha at the bottom.
     */
    private static final double EDGE_ALPHA = 0.32941176470588235;

    private int lightBarArgb = 0;

    /**
     * The stripe starts hidden and unmanaged, so it takes no layout space until a visible color is
     * set.
     */
    public LightBarStripe() {
        setMouseTransparent(true);
        setVisible(false);
        setManaged(false);
    }

    /**
     * The stripe height for the given viewport height: a fixed fraction of the viewport, clamped to a range
     * and capped to a share of the viewport, then floored to whole pixels.
     */
    public static double stripeHeight(double viewHeight) {
        double height = viewHeight * HEIGHT_FRACTION;
        double cap = viewHeight * MAX_HEIGHT_SHARE;
        if (height < MIN_HEIGHT) {
            height = MIN_HEIGHT;
        }
        if (height > MAX_HEIGHT) {
            height = MAX_HEIGHT;
        }
        if (height > cap) {
            height = cap;
        }
        // Casting to int truncates toward zero, so 13.7 becomes 13; the cap is applied last, so
        // small viewports can fall below MIN_HEIGHT.
        return (int) height;
    }

    /** Binds the stripe's height to the viewport height so it scales with the window. */
    public void bindHeightTo(ObservableDoubleValue viewHeight) {
        prefHeightProperty().bind(Bindings.createDoubleBinding(() -> stripeHeight(viewHeight.get()), viewHeight));
    }

    /** Shows and colors the stripe for the given light-bar color, or hides it when the color's alpha is zero. */
    public void setColor(int lightBarArgb) {
        // Repeating the same color does nothing, which also skips the work when both are the
        // initial 0.
        if (this.lightBarArgb == lightBarArgb) {
            return;
        }
        this.lightBarArgb = lightBarArgb;
        // The top byte is the alpha; when it is zero the stripe is hidden and takes no layout
        // space.
        if ((lightBarArgb >>> 24) == 0) {
            setVisible(false);
            setManaged(false);
            setBackground(null);
            return;
        }
        Color edge = Color.rgb((lightBarArgb >> 16) & 0xFF, (lightBarArgb >> 8) & 0xFF, lightBarArgb & 0xFF, EDGE_ALPHA);
        Color faded = Color.color(edge.getRed(), edge.getGreen(), edge.getBlue(), 0);
        setBackground(new Background(new BackgroundFill(
                new LinearGradient(0, 0, 0, 1, true, CycleMethod.NO_CYCLE, new Stop(0, edge), new Stop(1, faded)),
                CornerRadii.EMPTY, Insets.EMPTY)));
        setVisible(true);
        setManaged(true);
    }
}
