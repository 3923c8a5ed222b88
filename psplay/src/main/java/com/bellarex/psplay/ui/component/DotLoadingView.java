package com.bellarex.psplay.ui.component;

import java.util.ArrayList;
import java.util.List;

import javafx.animation.Interpolator;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.geometry.Pos;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.util.Duration;

/**
 * Loading hero: a pulse travels back and forth along a dotted link between a console glyph and a
 * screen glyph, lighting and swelling the dots it passes. It runs until {@link #stop()} is called.
 */
public class DotLoadingView extends HBox {

    /** One crossing of the link; the pulse then reverses and comes back. */
    private static final Duration CROSSING = Duration.millis(1300);
    /** Time for the link to settle back to rest once stopped. */
    private static final Duration SETTLE = Duration.millis(260);

    /** Dots along the link, evenly spaced between both ends. */
    private static final int DOT_COUNT = 7;
    /** Where the first and last dot sit, measured in from each end of the link. */
    private static final double DOT_INSET = 18;

    /** Opacity of an unlit dot. */
    private static final double DOT_REST_OPACITY = 0.28;
    /** How far the brightest dot swells beyond its resting size. */
    private static final double DOT_GROWTH = 0.85;

    /** How far behind the pulse the trail of lit dots reaches, and how far out in front. */
    private static final double REACH_BEHIND = 46;
    private static final double REACH_AHEAD = 20;

    /** Switches for lighting up the device glyphs; both off. */
    private static final boolean LIGHT_UP_DEVICES = false;
    private static final boolean DEVICE_GLOW = false;
    /** Distance within which {@link #ringLight(double)} is above zero. */
    private static final double RING_RANGE = 0.22;

    /**
     * Pulse position along the link, animated from 0 at the console end to 1 at the screen end;
     * auto-reverse then brings it back to 0.
     */
    private final DoubleProperty position = new SimpleDoubleProperty(0);
    /** One ring per device. */
    private final Region consoleRing = ring();
    private final Region screenRing = ring();

    private final Link link = new Link();

    private Timeline pulse;

    /** Set once {@link #stop()} has run. */
    private boolean isStopped = false;

    public DotLoadingView() {
        super();
        init();
    }

    public DotLoadingView(double spacing) {
        super(spacing);
        init();
    }

    /**
     * Stops the pulse and settles the link to rest. Idempotent: later calls do nothing.
     */
    public void stop() {
        if (isStopped) {
            return;
        }
        isStopped = true;

        // The pulse must stop before the settle starts, or its next frame would overwrite the
        // settle animation.
        pulse.stop();
        settle();
    }

    public boolean isRunning() {
        return !isStopped;
    }

    /**
     * A ring for a device glyph, hidden to start with.
     */
    private static Region ring() {
        Region ring = new Region();
        ring.getStyleClass().add("loadingDeviceRing");
        ring.setOpacity(0);
        return ring;
    }

    /** A device: its icon stacked over its ring. */
    private static StackPane device(Region ring, String style, String icon) {
        Region glyph = new Region();
        glyph.getStyleClass().add(icon);

        StackPane disc = new StackPane(ring, glyph);
        disc.getStyleClass().addAll("loadingDevice", style);

        return disc;
    }

    /**
     * 1 at distance 0, falling to 0 at {@link #RING_RANGE} and beyond. Cubic in the Hermite
     * (smoothstep) form so the falloff has no kink.
     */
    private static double ringLight(double distance) {
        if (distance >= RING_RANGE) {
            return 0;
        }

        // Negative distances clamp to full light. For example, distance 0.11 gives t = 0.5 and
        // light 0.5 * 0.5 * (3 - 1) = 0.5.
        double t = 1 - Math.max(0, distance) / RING_RANGE;

        return t * t * (3 - 2 * t);
    }

    private void show(double pulseAt) {
        // Layout passes still call this after stop; returning here keeps them from undoing the
        // settle animation.
        if (isStopped) {
            return;
        }

        link.show(pulseAt);
    }

    /** Fades the glow and rings out and eases the dots back to their resting look. */
    private void settle() {
        Interpolator ease = Interpolator.EASE_OUT;

        List<KeyValue> rest = new ArrayList<>();
        rest.add(new KeyValue(link.glow.opacityProperty(), 0, ease));
        rest.add(new KeyValue(consoleRing.opacityProperty(), 0, ease));
        rest.add(new KeyValue(screenRing.opacityProperty(), 0, ease));

        for (Region dot : link.dots) {
            rest.add(new KeyValue(dot.opacityProperty(), DOT_REST_OPACITY, ease));
            rest.add(new KeyValue(dot.scaleXProperty(), 1, ease));
            rest.add(new KeyValue(dot.scaleYProperty(), 1, ease));
        }

        // Each key value animates from the property's current value, so dots ease down from
        // wherever the pulse left them.
        new Timeline(new KeyFrame(SETTLE, rest.toArray(KeyValue[]::new))).play();
    }

    private void init() {
        initChildren();
        initPulse();
    }

    private void initChildren() {
        getStyleClass().add("loadingHero");
        setAlignment(Pos.CENTER);

        /* Draw the link above the device glyphs. */
        link.setViewOrder(-1);

        getChildren().addAll(
            device(consoleRing, "loadingConsole", "loadingConsoleIcon"), link,
            device(screenRing, "loadingScreen", "loadingScreenIcon"));
    }

    private void initPulse() {
        /* Track the travel direction so the lit trail falls behind the pulse. */
        position.addListener((observableValue, oldPosition, newPosition) -> {
            // Equal old and new values count as backwards, which only affects which reach the next
            // frame uses.
            link.direction = newPosition.doubleValue() > oldPosition.doubleValue() ? 1 : -1;

            show(newPosition.doubleValue());
        });

        /* Ease in and out, with zero speed at both ends of a crossing. */
        Interpolator travel = Interpolator.SPLINE(0.50, 0, 0.50, 1);

        pulse = new Timeline(
            new KeyFrame(Duration.ZERO, new KeyValue(position, 0)),
            new KeyFrame(CROSSING, new KeyValue(position, 1, travel)));

        // Each cycle is one 1300 ms crossing, and auto-reverse makes the next cycle run backwards.
        // A full round trip is therefore 2600 ms.
        pulse.setCycleCount(Timeline.INDEFINITE);
        pulse.setAutoReverse(true);

        /* Light the first frame before the timeline starts. */
        show(0);

        pulse.play();
    }

    private final class Link extends Pane {

        private final Region glow = new Region();
        private final Region[] dots = new Region[DOT_COUNT];
        /**
         * Measured once per layout and read per frame.
         */
        private final double[] dotCenters = new double[DOT_COUNT];

        /**
         * The direction the pulse is travelling: 1 forward, -1 back. Set by the position listener.
         */
        private double direction = 1;

        private Link() {
            getStyleClass().add("loadingLink");

            glow.getStyleClass().add("loadingLinkGlow");
            getChildren().add(glow);

            for (int i = 0; i < dots.length; i++) {
                Region dot = new Region();
                dot.getStyleClass().add("loadingLinkDot");
                dot.setOpacity(DOT_REST_OPACITY);

                dots[i] = dot;
                getChildren().add(dot);
            }
        }

        @Override
        protected void layoutChildren() {
            double mid = getHeight() / 2;
            double usable = span();

            for (int i = 0; i < dots.length; i++) {
                Region dot = dots[i];
                double size = dot.prefWidth(-1);

                // With a width of 200, span is 164 and the gap is 164 / 6 ≈ 27.3, so centres run
                // 18, 45.3 … 182. DOT_COUNT must stay above 1, or this divides by zero.
                dotCenters[i] = DOT_INSET + usable * i / (DOT_COUNT - 1);
                dot.resizeRelocate(snapPositionX(dotCenters[i] - size / 2), snapPositionY(mid - size / 2), size, size);
            }

            double glowSize = glow.prefWidth(-1);
            // The glow's centre sits at x = 0, so translating it by head in show puts its centre
            // on the pulse.
            glow.resizeRelocate(-glowSize / 2, snapPositionY(mid - glowSize / 2), glowSize, glowSize);

            // Dot centres and span have just changed but position has not, so the listener will
            // not fire; re-light the dots here.
            DotLoadingView.this.show(position.get());
        }

        private double span() {
            // A link narrower than twice the inset yields a span of 0, and every dot and the head
            // then sit at DOT_INSET.
            return Math.max(0, getWidth() - 2 * DOT_INSET);
        }

        private void show(double pulseAt) {
            // Head uses the same coordinates as dotCenters: pulseAt 0 lands on the first dot and 1
            // on the last.
            double head = DOT_INSET + pulseAt * span();
            glow.setTranslateX(head);

            for (int i = 0; i < dots.length; i++) {
                double distance = dotCenters[i] - head;

                /* Dots behind the pulse stay lit farther out than dots ahead of it. */
                double reach = distance * direction < 0 ? REACH_BEHIND : REACH_AHEAD;

                /* Gaussian falloff: 1 under the pulse, near 0 a couple of reaches away. */
                double glow = Math.exp(-(distance / reach) * (distance / reach));

                Region dot = dots[i];
                dot.setOpacity(DOT_REST_OPACITY + (1 - DOT_REST_OPACITY) * glow);
                dot.setScaleX(1 + DOT_GROWTH * glow);
                dot.setScaleY(1 + DOT_GROWTH * glow);
            }
        }
    }
}
