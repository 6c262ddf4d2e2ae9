/*
 * Plays a lightning animation over the card. apply() lays a clipped, click-through, additively
 * blended pane on the controller's root and starts a repeating timeline that calls strikeOnce()
 * every 0.6 s. Each strike adds a brief white flash and a two-layer zig-zag bolt that runs from a
 * random point above the top edge to a point near the student image. Every flash and bolt removes
 * itself when its own animation ends. The overlay is removed either by the delayed cleanup after
 * the last cycle or at once by stop(); root, playfield and spawner are the state apply() leaves
 * for stop().
 */
package effects;

import controllers.PlatformCardController;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javafx.animation.FadeTransition;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.ParallelTransition;
import javafx.animation.PauseTransition;
import javafx.animation.SequentialTransition;
import javafx.animation.Timeline;
import javafx.geometry.Bounds;
import javafx.geometry.Point2D;
import javafx.scene.effect.BlendMode;
import javafx.scene.effect.DropShadow;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Polyline;
import javafx.scene.shape.Rectangle;
import javafx.util.Duration;

/**
 * Lightning strikes near the student for ~5s.
 * Each bolt:
 *  - origin anywhere along the top edge of the card field,
 *  - zig-zag downward to a point near the student,
 *  - white-hot core + yellow glow,
 *  - subtle all-over flash at strike time.
 */
public class LightningStrikeEffect implements CardEffect {

    /**
     * One generator shared by every strike; it picks the bolt's start x, its segment count and
     * each sideways step.
     */
    private final Random rnd = new Random();

    /**
     * Set by apply() and read by stop(); playfield and spawner stay null if apply() returned early
     * or was never called, which is why stop() checks them.
     */
    private AnchorPane root;       // positioning root
    private Pane playfield;        // overlay we add/remove
    private Timeline spawner;

    // timing
    private static final double TOTAL_SECONDS = 5.0;
    /**
     * With TOTAL_SECONDS this sets the strike count: floor(5.0 / 0.6) = 8 strikes, at 0.6, 1.2 …
     * 4.8 s.
     */
    private static final double STRIKE_INTERVAL = 0.60; // seconds between bolts

    // visuals
    private static final double FLASH_OPACITY = 0.35;

    @Override public String key() { return "lightning"; }

    @Override
    public void apply(PlatformCardController ctrl) {
        root = ctrl.getRoot();
        if (root == null) return;

        // The floors of 160 × 180 keep the overlay and the random ranges usable when the root
        // reports a zero size because it has not been laid out yet.
        final double W = Math.max(root.getBoundsInLocal().getWidth(), 160);
        final double H = Math.max(root.getBoundsInLocal().getHeight(), 180);

        // Overlay with additive blend and clip
        playfield = new Pane();
        // Unmanaged, so the AnchorPane's layout neither moves nor resizes it. The clip hides the
        // part of each bolt that starts above the top edge, and ADD blending brightens what lies
        // beneath instead of covering it.
        playfield.setManaged(false);
        playfield.setMouseTransparent(true);
        playfield.setPrefSize(W, H);
        playfield.setLayoutX(0);
        playfield.setLayoutY(0);
        playfield.setClip(new Rectangle(W, H));
        playfield.setBlendMode(BlendMode.ADD);
        root.getChildren().add(playfield);

        // Spawn strikes every STRIKE_INTERVAL seconds, repeated to fill TOTAL_SECONDS
        int cycles = Math.max(1, (int)Math.floor(TOTAL_SECONDS / STRIKE_INTERVAL));
        // The KeyFrame sits at the end of each cycle, so the first strike comes 0.6 s after
        // play(), not at once.
        spawner = new Timeline(new KeyFrame(Duration.seconds(STRIKE_INTERVAL), e -> strikeOnce(ctrl, W, H)));
        spawner.setCycleCount(cycles);
        // Runs only when all cycles complete, because stop() does not fire onFinished. Removes the
        // overlay 0.46s after the last strike is spawned, when that bolt has faded.
        spawner.setOnFinished(e -> {
            PauseTransition cleanup = new PauseTransition(Duration.seconds(0.46));
            cleanup.setOnFinished(ev -> {
                if (root != null && playfield != null) root.getChildren().remove(playfield);
            });
            cleanup.play();
        });
        spawner.play();
    }

    /**
     * Draws one flash and one bolt. W and H are the overlay size fixed by apply(), and playfield
     * must already be attached.
     */
    private void strikeOnce(PlatformCardController ctrl, double W, double H) {
        // subtle white flash
        Rectangle flash = new Rectangle(W, H, Color.WHITE);
        flash.setManaged(false);
        flash.setOpacity(0);
        playfield.getChildren().add(flash);
        FadeTransition ft = new FadeTransition(Duration.millis(90), flash);
        // Auto-reverse with two cycles takes the flash up to 0.35 and back to 0 over 180 ms, after
        // which it is removed.
        ft.setFromValue(0); ft.setToValue(FLASH_OPACITY); ft.setAutoReverse(true); ft.setCycleCount(2);
        ft.setOnFinished(e -> playfield.getChildren().remove(flash));
        ft.play();

        // target near student (upper third of the image) – fallback to center-ish
        double targetX = W * 0.5;
        double targetY = H * 0.35;
        // The target is the horizontal middle of the student image at a third of its height,
        // mapped from scene to root coordinates and kept 10 px inside the overlay. Without an
        // image view it stays at the fixed fallback point.
        if (ctrl.getStudentImageView() != null) {
            Bounds b = ctrl.getStudentImageView().localToScene(ctrl.getStudentImageView().getBoundsInLocal());
            Point2D lp = root.sceneToLocal((b.getMinX() + b.getMaxX()) / 2.0, b.getMinY() + b.getHeight() / 3.0);
            targetX = clamp(lp.getX(), 10, W - 10);
            targetY = clamp(lp.getY(), 10, H - 10);
        }

        // zig-zag path
        int segments = 11 + rnd.nextInt(5); // 11..15
        // The start lies anywhere between 10 and W − 10 and 20 px above the visible area, so the
        // bolt enters from outside the clip.
        double startX = 10 + rnd.nextDouble() * (W - 20);
        double startY = -20;

        List<Double> pts = new ArrayList<>();
        pts.add(startX); pts.add(startY);

        // Each step moves x by a uniform amount in [−dx, dx], clamped to 6 px from the sides; for
        // W = 400, dx = 16.
        double dx = Math.max(8, W * 0.04); // jitter
        // Spreading targetY + 30 over the segments puts the last zig-zag point 10 px below the
        // target. With targetY = 110 and 12 segments, vy ≈ 11.67 and the walk ends at y = 120,
        // before the final point pulls it back up to 110.
        double vy = (targetY + 30) / segments;

        double cx = startX, cy = startY;
        for (int i = 0; i < segments; i++) {
            cx = clamp(cx + (-dx + rnd.nextDouble() * (2 * dx)), 6, W - 6);
            cy += vy;
            pts.add(cx); pts.add(cy);
        }
        // final snap onto target
        pts.add(targetX); pts.add(targetY);

        // bolt (core + glow)
        Polyline glow = new Polyline();
        glow.getPoints().addAll(pts);
        glow.setStroke(Color.web("#fff59d")); // warm glow
        glow.setStrokeWidth(7.0);
        glow.setOpacity(0.9);
        glow.setEffect(new DropShadow(24, Color.web("#fff9c4")));

        Polyline core = new Polyline();
        core.getPoints().addAll(pts);
        core.setStroke(Color.WHITE);
        core.setStrokeWidth(3.2);
        core.setOpacity(1.0);
        core.setEffect(new DropShadow(12, Color.WHITE));
        glow.setManaged(false);
        core.setManaged(false);
        // Adding the glow first draws the thin white core on top of the wide yellow stroke; both
        // follow the same x,y list, so they overlap exactly.
        playfield.getChildren().addAll(glow, core);

        // flicker + fade
        Timeline flicker = new Timeline(
                new KeyFrame(Duration.millis(0),
                        new KeyValue(glow.opacityProperty(), 0.95),
                        new KeyValue(core.opacityProperty(), 1.0)),
                new KeyFrame(Duration.millis(60),
                        new KeyValue(glow.opacityProperty(), 0.50),
                        new KeyValue(core.opacityProperty(), 0.60)),
                new KeyFrame(Duration.millis(120),
                        new KeyValue(glow.opacityProperty(), 0.95),
                        new KeyValue(core.opacityProperty(), 1.0)),
                new KeyFrame(Duration.millis(180),
                        new KeyValue(glow.opacityProperty(), 0.55),
                        new KeyValue(core.opacityProperty(), 0.65)),
                new KeyFrame(Duration.millis(240),
                        new KeyValue(glow.opacityProperty(), 0.95),
                        new KeyValue(core.opacityProperty(), 1.0))
        );

        FadeTransition fadeGlow = new FadeTransition(Duration.millis(220), glow);
        fadeGlow.setFromValue(glow.getOpacity());
        fadeGlow.setToValue(0);

        FadeTransition fadeCore = new FadeTransition(Duration.millis(220), core);
        fadeCore.setFromValue(core.getOpacity());
        fadeCore.setToValue(0);

        // The bolt flickers for 240 ms, then both layers fade together for 220 ms, and only after
        // that are they removed from the overlay.
        SequentialTransition seq = new SequentialTransition(flicker, new ParallelTransition(fadeGlow, fadeCore));
        seq.setOnFinished(e -> playfield.getChildren().removeAll(glow, core));
        seq.play();
    }

    /**
     * Returns v limited to [lo, hi]; if lo exceeds hi the result is lo.
     */
    private static double clamp(double v, double lo, double hi) { return Math.max(lo, Math.min(hi, v)); }

    @Override
    public void stop() {
        // Timeline.stop() does not run onFinished, so the delayed cleanup is never scheduled and
        // the overlay is removed here directly. Flashes and bolts still animating finish on the
        // detached pane.
        if (spawner != null) spawner.stop();
        if (root != null && playfield != null) root.getChildren().remove(playfield);
    }
}
