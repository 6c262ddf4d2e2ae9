/*
 * Overlays the card with a clipped, additive, click-through pane and repeatedly bursts colored
 * stars from the portrait's centre. apply measures the card and maps the portrait centre into root
 * coordinates through scene space. It then runs a spawner timeline whose ticks call spawnOne
 * several times. Each star gets its shape from starPolygon and runs its own parallel animation,
 * which removes the star when done. A pause sized to the longest star life detaches the layer
 * after the last tick, and stop does both at once.
 */
package effects;

import controllers.PlatformCardController;

import java.util.Random;

import javafx.animation.FadeTransition;
import javafx.animation.Interpolator;
import javafx.animation.KeyFrame;
import javafx.animation.ParallelTransition;
import javafx.animation.PauseTransition;
import javafx.animation.RotateTransition;
import javafx.animation.ScaleTransition;
import javafx.animation.Timeline;
import javafx.animation.TranslateTransition;
import javafx.geometry.Point2D;
import javafx.scene.effect.BlendMode;
import javafx.scene.effect.DropShadow;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Polygon;
import javafx.scene.shape.Rectangle;
import javafx.util.Duration;

/**
 * Star burst: for about 5 s, colorful five-point stars explode outward from the student portrait's
 * center (not the whole card's center), spin while travelling, then fade out. Each star's drift
 * distance is clamped so it never leaves the playfield, which is clipped to the card bounds. After
 * the spawner finishes, the layer is detached once the last star has finished animating.
 */
public class StarBurstEffect implements CardEffect {

    private final Random rnd = new Random();
    private AnchorPane root;
    private Pane playfield;
    private Timeline spawner;

    private static final double TOTAL_SECONDS = 5.0;
    private static final double TICK_SECONDS  = 0.45;
    private static final int    STARS_PER_TICK = 5;
    /**
     * Star lifetimes are drawn uniformly in this range; STAR_MAX also sets the spawn window and
     * the cleanup wait.
     */
    private static final double STAR_MIN = 1.2, STAR_MAX = 1.7; // sec
    /**
     * Distance in px that a star's travel keeps from each playfield edge, measured at the star's
     * centre before it scales up.
     */
    private static final double MARGIN = 8.0; // keep away from edges

    @Override public String key() { return "stars"; }

    @Override
    public void apply(PlatformCardController ctrl) {
        root = ctrl.getRoot();
        // Without a root or a portrait, no layer is added and nothing is scheduled.
        if (root == null || ctrl.getStudentImageView() == null) return;

        // Card size
        double w0 = root.getBoundsInLocal().getWidth();
        double h0 = root.getBoundsInLocal().getHeight();
        // Uses the bounds first, then the larger of the layout size and a 160 by 180 floor.
        final double width  = w0 > 0 ? w0 : Math.max(root.getWidth(), 160);
        final double height = h0 > 0 ? h0 : Math.max(root.getHeight(), 180);

        // Center of portrait expressed in root-local coords
        var b = ctrl.getStudentImageView().localToScene(ctrl.getStudentImageView().getBoundsInLocal());
        Point2D centerInRoot = root.sceneToLocal(
                (b.getMinX() + b.getMaxX()) / 2.0,
                (b.getMinY() + b.getMaxY()) / 2.0
        );

        // Playfield
        playfield = new Pane();
        playfield.setManaged(false);
        playfield.setMouseTransparent(true);
        playfield.setPrefSize(width, height);
        playfield.setClip(new Rectangle(width, height));
        playfield.setBlendMode(BlendMode.ADD);
        root.getChildren().add(playfield);

        // Spawn window so stars end around ~5.0s total
        final double worstLifetime = STAR_MAX;
        final double spawnWindow = Math.max(0.0, TOTAL_SECONDS - worstLifetime);
        // The window is 5.0 - 1.7 = 3.3 s; floor(3.3 / 0.45) = 7, plus one gives 8 ticks, so 40
        // stars, with the last batch at 3.6 s.
        int cycles = Math.max(1, (int)Math.floor(spawnWindow / TICK_SECONDS) + 1);

        spawner = new Timeline(new KeyFrame(Duration.seconds(TICK_SECONDS), e -> {
            for (int i = 0; i < STARS_PER_TICK; i++) {
                spawnOne(centerInRoot.getX(), centerInRoot.getY(), width, height);
            }
        }));
        spawner.setCycleCount(cycles);
        spawner.setOnFinished(ev -> {
            // The last batch may live up to STAR_MAX, so waiting 1.7 + 0.25 s lets every star
            // finish before the layer is detached.
            var cleanup = new PauseTransition(Duration.seconds(worstLifetime + 0.25));
            cleanup.setOnFinished(e -> {
                if (root != null && playfield != null) root.getChildren().remove(playfield);
            });
            cleanup.play();
        });
        spawner.play();
    }

    private void spawnOne(double cx, double cy, double width, double height) {
        // Star geometry
        final double rOuter = 7.0 + rnd.nextDouble() * 5.0;
        final double rInner = rOuter * 0.5;

        // Build 5-point star polygon around (0,0)
        Polygon s = starPolygon(rOuter, rInner, 5);
        s.setManaged(false);
        // The star sits at the centre through layout and moves only through translate, so travel
        // offsets are measured from the portrait centre.
        s.setLayoutX(cx);
        s.setLayoutY(cy);

        Color hue = Color.hsb(rnd.nextInt(360), 0.95, 1.0);
        s.setFill(hue);
        s.setStroke(Color.color(1,1,1,0.75));
        s.setStrokeWidth(1.0);
        s.setEffect(new DropShadow(16, hue));

        playfield.getChildren().add(s);

        // Random direction; clamp travel so the star stays inside bounds
        final double angDeg = rnd.nextDouble() * 360.0;
        final double angRad = Math.toRadians(angDeg);
        final double dirX = Math.cos(angRad);
        final double dirY = Math.sin(angRad);

        // Distance limited by each axis to keep within [MARGIN .. size-MARGIN]
        double maxByX = (Math.abs(dirX) < 1e-6) ? Double.POSITIVE_INFINITY
                : (dirX > 0 ? (width  - cx - MARGIN) / dirX : (cx - MARGIN) / -dirX);
        double maxByY = (Math.abs(dirY) < 1e-6) ? Double.POSITIVE_INFINITY
                : (dirY > 0 ? (height - cy - MARGIN) / dirY : (cy - MARGIN) / -dirY);
        // A centre already within MARGIN of an edge gives a negative bound toward that edge, which
        // is clamped here to zero, so such a star only spins and fades in place.
        double maxDist = Math.max(0, Math.min(maxByX, maxByY));

        double desired = 90 + rnd.nextDouble() * 70; // 90..160 px
        // Cuts the random 90..160 px travel to 95% of the bound when it is too long; in the
        // example above, 72 × 0.95 = 68.4 px.
        double dist = Math.min(desired, maxDist * 0.95);
        double dx = dist * dirX;
        double dy = dist * dirY;

        final double life = STAR_MIN + rnd.nextDouble() * (STAR_MAX - STAR_MIN);

        TranslateTransition move = new TranslateTransition(Duration.seconds(life), s);
        move.setByX(dx);
        move.setByY(dy);
        move.setInterpolator(Interpolator.EASE_OUT);

        RotateTransition rot = new RotateTransition(Duration.seconds(life), s);
        // Spins 240 degrees either way, chosen per star.
        rot.setByAngle(rnd.nextBoolean() ? 240 : -240);

        ScaleTransition scale = new ScaleTransition(Duration.seconds(life), s);
        scale.setToX(1.45);
        scale.setToY(1.45);

        // With life in 1.2..1.7 s the max() floors never apply: the fade waits 30% of the life and
        // lasts 70%, ending with it, e.g. 0.45 s then 1.05 s for a life of 1.5 s.
        FadeTransition fade = new FadeTransition(Duration.seconds(Math.max(0.8, life * 0.7)), s);
        fade.setFromValue(1.0);
        fade.setToValue(0.0);
        fade.setDelay(Duration.seconds(Math.max(0.2, life * 0.3)));

        ParallelTransition one = new ParallelTransition(s, move, rot, scale, fade);
        // Each star removes itself, so the pane holds only stars that are still animating.
        one.setOnFinished(e -> playfield.getChildren().remove(s));
        one.play();
    }

    // Build a star polygon centered at (0,0) with N points
    private Polygon starPolygon(double rOuter, double rInner, int points) {
        Polygon poly = new Polygon();
        // Vertices alternate between the outer and inner radius, 2 × points of them, each π /
        // points apart, which is 36° for five points.
        double step = Math.PI / points;
        for (int i = 0; i < points * 2; i++) {
            double r = (i % 2 == 0) ? rOuter : rInner;
            // An angle of -π/2 points up because scene y grows downward, so the first outer tip is
            // at the top.
            double a = -Math.PI / 2 + i * step; // start at the top
            poly.getPoints().addAll(r * Math.cos(a), r * Math.sin(a));
        }
        return poly;
    }

    @Override
    public void stop() {
        // Detaches at once; any pending cleanup later finds the layer gone, and its removal does
        // nothing.
        if (spawner != null) spawner.stop();
        if (root != null && playfield != null) root.getChildren().remove(playfield);
    }
}
