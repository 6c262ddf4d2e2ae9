/*
 * Emits expanding gold-and-white rings from the student image's center. apply() fixes that center
 * once in root coordinates, adds a clipped, click-through, additively blended overlay and starts a
 * timeline that calls spawnPulse() every 0.5 s. Each ring is two circles that grow and fade over
 * 1.2 s and then remove themselves. The overlay goes away 1.4 s after the last spawn, or at once
 * when stop() is called.
 */
package effects;

import controllers.PlatformCardController;

import javafx.animation.Interpolator;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.ParallelTransition;
import javafx.animation.PauseTransition;
import javafx.animation.Timeline;
import javafx.geometry.Bounds;
import javafx.geometry.Point2D;
import javafx.scene.effect.BlendMode;
import javafx.scene.effect.DropShadow;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.scene.shape.Rectangle;
import javafx.util.Duration;

/**
 * Pulse Rings: soft glowing circles expand from the student's body for ~5s.
 */
public class PulseRingsEffect implements CardEffect {

    /**
     * Shared by apply() and stop(); stop() checks them for null because apply() may return before
     * playfield and spawner are assigned.
     */
    private AnchorPane root;
    private Pane playfield;
    private Timeline spawner;

    // Tunables
    private static final double TOTAL_SECONDS   = 5.0;   // total effect length
    /**
     * Gives ten rings, at 0.5, 1.0 … 5.0 s, since floor(5.0 / 0.5) = 10 and each KeyFrame fires at
     * the end of its cycle.
     */
    private static final double RING_INTERVAL   = 0.50;  // seconds between new rings
    private static final double RING_DURATION   = 1.20;  // seconds each ring travels
    private static final double MARGIN          = 6.0;   // keep rings inside card

    @Override public String key() { return "rings"; }

    @Override
    public void apply(PlatformCardController ctrl) {
        root = ctrl.getRoot();
        // The student image is required as well as the root, because the ring center comes from
        // the image.
        if (root == null || ctrl.getStudentImageView() == null) return;

        // world center (student image center)
        Bounds b = ctrl.getStudentImageView().localToScene(ctrl.getStudentImageView().getBoundsInLocal());
        // The center is computed once, so rings keep spawning from here even if the image moves
        // later.
        Point2D center = root.sceneToLocal((b.getMinX() + b.getMaxX()) / 2.0,
                (b.getMinY() + b.getMaxY()) / 2.0);

        // overlay
        final double W = Math.max(root.getBoundsInLocal().getWidth(), 160);
        final double H = Math.max(root.getBoundsInLocal().getHeight(), 180);
        playfield = new Pane();
        playfield.setManaged(false);
        playfield.setMouseTransparent(true);
        playfield.setPrefSize(W, H);
        playfield.setClip(new Rectangle(W, H));
        playfield.setBlendMode(BlendMode.ADD);
        root.getChildren().add(playfield);

        int totalPulses = Math.max(1, (int)Math.floor(TOTAL_SECONDS / RING_INTERVAL));

        spawner = new Timeline(new KeyFrame(Duration.seconds(RING_INTERVAL), e -> spawnPulse(center.getX(), center.getY(), W, H)));
        spawner.setCycleCount(totalPulses);
        spawner.setOnFinished(e -> {
            // RING_DURATION + 0.2 gives the last ring, spawned as the timeline ends, time to
            // finish its 1.2 s before the overlay is removed.
            PauseTransition cleanup = new PauseTransition(Duration.seconds(RING_DURATION + 0.2));
            cleanup.setOnFinished(ev -> {
                if (root != null && playfield != null) root.getChildren().remove(playfield);
            });
            cleanup.play();
        });
        spawner.play();
    }

    private void spawnPulse(double cx, double cy, double W, double H) {
        // compute radius so the ring stays within the card bounds
        double maxR = Math.min(Math.min(cx - 0, W - cx), Math.min(cy - 0, H - cy)) - MARGIN;
        // A center within 14 px of an edge, or outside the overlay, would give a tiny or negative
        // radius. The floor of 8 equals startR, so such a ring fades in place without growing.
        if (maxR <= 8) maxR = 8;

        // start near the student, expand to maxR with glow that fades as it grows
        final double startR = 8.0;

        // halo (bright glow)
        Circle halo = new Circle(cx, cy, startR);
        halo.setManaged(false);
        halo.setFill(Color.TRANSPARENT);
        Color glowColor = Color.web("#ffd54f"); // warm gold
        halo.setStroke(glowColor);
        halo.setStrokeWidth(6);
        halo.setOpacity(0.85);
        halo.setEffect(new DropShadow(24, Color.web("#ffe082"))); // soft bloom

        // inner bright line
        Circle line = new Circle(cx, cy, startR);
        line.setManaged(false);
        line.setFill(Color.TRANSPARENT);
        line.setStroke(Color.WHITE);
        line.setStrokeWidth(2.4);
        line.setOpacity(0.95);
        line.setEffect(new DropShadow(10, Color.WHITE));

        playfield.getChildren().addAll(halo, line);

        // Interpolators on the end KeyValues govern the run into them. Radii ease out, growing
        // fast then slowing, while opacity eases in, so each ring stays bright early and fades
        // late; the white line stops at 0.98 of maxR so it sits just inside the halo.
        Timeline tl = new Timeline(
                new KeyFrame(Duration.ZERO,
                        new KeyValue(halo.radiusProperty(), startR, Interpolator.EASE_OUT),
                        new KeyValue(halo.opacityProperty(), 0.85, Interpolator.EASE_OUT),
                        new KeyValue(halo.strokeWidthProperty(), 6.0, Interpolator.LINEAR),
                        new KeyValue(line.radiusProperty(), startR, Interpolator.EASE_OUT),
                        new KeyValue(line.opacityProperty(), 0.95, Interpolator.EASE_OUT)
                ),
                new KeyFrame(Duration.seconds(RING_DURATION),
                        new KeyValue(halo.radiusProperty(), maxR, Interpolator.EASE_OUT),
                        new KeyValue(halo.opacityProperty(), 0.00, Interpolator.EASE_IN),
                        new KeyValue(halo.strokeWidthProperty(), 1.2, Interpolator.EASE_IN),
                        new KeyValue(line.radiusProperty(), maxR * 0.98, Interpolator.EASE_OUT),
                        new KeyValue(line.opacityProperty(), 0.00, Interpolator.EASE_IN)
                )
        );

        ParallelTransition pt = new ParallelTransition(tl);
        // Each ring removes its own two circles, so the overlay holds only the rings still
        // animating.
        pt.setOnFinished(e -> playfield.getChildren().removeAll(halo, line));
        pt.play();
    }

    @Override
    public void stop() {
        // Timeline.stop() skips onFinished, so the cleanup pause never starts; the overlay is
        // removed here instead.
        if (spawner != null) spawner.stop();
        if (root != null && playfield != null) root.getChildren().remove(playfield);
    }
}
