/*
 * Shows a rotating starburst centered on the student image for 5 s. apply() adds a clipped,
 * click-through, additively blended overlay, builds 20 spokes inside one Group translated to the
 * image center, and plays a rotation, a scale pulse and an opacity envelope in parallel on that
 * group. Because all motion is applied to the group, the spoke polygons are built once and never
 * changed. The overlay is removed when the parallel transition finishes, or at once by stop(),
 * which shares root, playfield and fx with apply().
 */
package effects;

import controllers.PlatformCardController;

import javafx.animation.Interpolator;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.ParallelTransition;
import javafx.animation.RotateTransition;
import javafx.animation.Timeline;
import javafx.geometry.Bounds;
import javafx.geometry.Point2D;
import javafx.scene.Group;
import javafx.scene.effect.BlendMode;
import javafx.scene.effect.DropShadow;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Polygon;
import javafx.scene.shape.Rectangle;
import javafx.util.Duration;

/**
 * Radiant Rays: a brief starburst centered on the student.
 * - Spokes radiate out and slowly rotate for ~5s with a gentle breathing scale.
 */
public class RadiantRaysEffect implements CardEffect {

    private AnchorPane root;
    private Pane playfield;
    /**
     * Kept so that stop() can halt all three animations at once.
     */
    private ParallelTransition fx;

    // Tunables
    private static final double TOTAL_SECONDS = 5.0;   // exactly 5s
    private static final int    RAYS_COUNT    = 20;    // number of spokes (each a pair of wedges)
    private static final double INNER_R      = 18.0;  // starting radius at body
    /**
     * For W = 300 and H = 400 this gives an outer radius of 0.45 × 300 = 135 px.
     */
    private static final double OUTER_R_FRACT = 0.45;  // outer radius as fraction of min(W,H)

    @Override public String key() { return "rays"; }

    @Override
    public void apply(PlatformCardController ctrl) {
        root = ctrl.getRoot();
        // Without the student image there is no center, so nothing is shown.
        if (root == null || ctrl.getStudentImageView() == null) return;

        final double W = Math.max(root.getBoundsInLocal().getWidth(), 160);
        final double H = Math.max(root.getBoundsInLocal().getHeight(), 180);

        // Compute student center
        Bounds b = ctrl.getStudentImageView().localToScene(ctrl.getStudentImageView().getBoundsInLocal());
        // The center is read once, so the burst does not follow the image if it moves later.
        Point2D center = root.sceneToLocal((b.getMinX() + b.getMaxX()) / 2.0,
                (b.getMinY() + b.getMaxY()) / 2.0);

        // Overlay
        playfield = new Pane();
        playfield.setManaged(false);
        playfield.setMouseTransparent(true);
        playfield.setPrefSize(W, H);
        playfield.setClip(new Rectangle(W, H));
        playfield.setBlendMode(BlendMode.ADD);
        root.getChildren().add(playfield);

        // Build rays under a single group so we can rotate/scale/fade them together
        Group raysG = new Group();
        raysG.setManaged(false);
        // Translating the group puts its local origin on the student center, so the spokes are
        // built around (0, 0). The 20 spokes are point-symmetric, so the group's bounds center,
        // which JavaFX uses as the pivot for rotate and scale, stays at that origin.
        raysG.setTranslateX(center.getX());
        raysG.setTranslateY(center.getY());
        playfield.getChildren().add(raysG);

        // The 28 px floor keeps the spokes longer than INNER_R even on a very small card.
        final double outerR = Math.max(28, Math.min(W, H) * OUTER_R_FRACT);

        // Create spokes (each spoke uses two triangles for a nicer look)
        for (int i = 0; i < RAYS_COUNT; i++) {
            // Spokes are 18° apart. The gold wedge's base spans ±5° around each axis, wider than
            // the ±2.2° white core.
            double a = Math.toRadians(i * (360.0 / RAYS_COUNT));
            double a1 = a - Math.toRadians(5);   // slight angular spread for wedge effect
            double a2 = a + Math.toRadians(5);

            // outer triangle (soft gold)
            Polygon wedgeOuter = new Polygon(
                    polarX(INNER_R, a),  polarY(INNER_R, a),
                    polarX(outerR,  a1), polarY(outerR,  a1),
                    polarX(outerR,  a2), polarY(outerR,  a2)
            );
            wedgeOuter.setFill(Color.web("#ffd54f"));
            wedgeOuter.setOpacity(0.85);
            wedgeOuter.setEffect(new DropShadow(18, Color.web("#ffe082")));

            // inner core (white)
            Polygon wedgeCore = new Polygon(
                    polarX(INNER_R, a),  polarY(INNER_R, a),
                    polarX(outerR*0.96,  a - Math.toRadians(2.2)), polarY(outerR*0.96,  a - Math.toRadians(2.2)),
                    polarX(outerR*0.96,  a + Math.toRadians(2.2)), polarY(outerR*0.96,  a + Math.toRadians(2.2))
            );
            wedgeCore.setFill(Color.WHITE);
            wedgeCore.setOpacity(0.90);
            wedgeCore.setEffect(new DropShadow(10, Color.WHITE));

            // The core is added after the outer wedge, so white draws over gold.
            raysG.getChildren().addAll(wedgeOuter, wedgeCore);
        }

        // Rotate the rays over TOTAL_SECONDS
        RotateTransition rot = new RotateTransition(Duration.seconds(TOTAL_SECONDS), raysG);
        // One full turn in 5 s; EASE_BOTH starts and ends the spin slowly.
        rot.setByAngle(360.0);
        rot.setInterpolator(Interpolator.EASE_BOTH);

        // Breathing scale & opacity through the duration
        Timeline breathe = new Timeline(
                new KeyFrame(Duration.seconds(0.0),
                        new KeyValue(raysG.scaleXProperty(), 1.0, Interpolator.EASE_BOTH),
                        new KeyValue(raysG.scaleYProperty(), 1.0, Interpolator.EASE_BOTH)),
                new KeyFrame(Duration.seconds(0.6),
                        new KeyValue(raysG.scaleXProperty(), 1.12, Interpolator.EASE_BOTH),
                        new KeyValue(raysG.scaleYProperty(), 1.12, Interpolator.EASE_BOTH)),
                new KeyFrame(Duration.seconds(1.2),
                        new KeyValue(raysG.scaleXProperty(), 1.0, Interpolator.EASE_BOTH),
                        new KeyValue(raysG.scaleYProperty(), 1.0, Interpolator.EASE_BOTH)),
                new KeyFrame(Duration.seconds(1.8),
                        new KeyValue(raysG.scaleXProperty(), 1.12, Interpolator.EASE_BOTH),
                        new KeyValue(raysG.scaleYProperty(), 1.12, Interpolator.EASE_BOTH)),
                new KeyFrame(Duration.seconds(2.4),
                        new KeyValue(raysG.scaleXProperty(), 1.0, Interpolator.EASE_BOTH),
                        new KeyValue(raysG.scaleYProperty(), 1.0, Interpolator.EASE_BOTH)),
                new KeyFrame(Duration.seconds(3.0),
                        new KeyValue(raysG.scaleXProperty(), 1.12, Interpolator.EASE_BOTH),
                        new KeyValue(raysG.scaleYProperty(), 1.12, Interpolator.EASE_BOTH)),
                new KeyFrame(Duration.seconds(3.6),
                        new KeyValue(raysG.scaleXProperty(), 1.0, Interpolator.EASE_BOTH),
                        new KeyValue(raysG.scaleYProperty(), 1.0, Interpolator.EASE_BOTH)),
                new KeyFrame(Duration.seconds(4.2),
                        new KeyValue(raysG.scaleXProperty(), 1.12, Interpolator.EASE_BOTH),
                        new KeyValue(raysG.scaleYProperty(), 1.12, Interpolator.EASE_BOTH)),
                new KeyFrame(Duration.seconds(4.8),
                        new KeyValue(raysG.scaleXProperty(), 1.0, Interpolator.EASE_BOTH),
                        new KeyValue(raysG.scaleYProperty(), 1.0, Interpolator.EASE_BOTH))
        );

        // Opacity rises to 1 in 0.12 s, holds until 4.4 s and falls to 0 at 5 s.
        Timeline fadeIn = new Timeline(
                new KeyFrame(Duration.seconds(0.0), new KeyValue(raysG.opacityProperty(), 0.0)),
                new KeyFrame(Duration.seconds(0.12), new KeyValue(raysG.opacityProperty(), 1.0)),
                new KeyFrame(Duration.seconds(TOTAL_SECONDS - 0.6), new KeyValue(raysG.opacityProperty(), 1.0)),
                new KeyFrame(Duration.seconds(TOTAL_SECONDS), new KeyValue(raysG.opacityProperty(), 0.0))
        );

        // The parallel transition lasts as long as its longest child, 5 s, so onFinished removes
        // the overlay right after the rays have faded.
        fx = new ParallelTransition(rot, breathe, fadeIn);
        fx.setOnFinished(e -> {
            if (root != null && playfield != null) root.getChildren().remove(playfield);
        });
        fx.play();
    }

    /**
     * Converts a radius and an angle in radians into coordinates around the group origin; with y
     * pointing down, growing angles turn clockwise on screen.
     */
    private static double polarX(double r, double a) { return r * Math.cos(a); }
    private static double polarY(double r, double a) { return r * Math.sin(a); }

    @Override
    public void stop() {
        // Stopping does not run onFinished, so the overlay is removed here directly.
        if (fx != null) fx.stop();
        if (root != null && playfield != null) root.getChildren().remove(playfield);
    }
}
