package effects;

import controllers.PlatformCardController;

import javafx.animation.Interpolator;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.ParallelTransition;
import javafx.animation.PauseTransition;
import javafx.animation.Timeline;
import javafx.geometry.Point2D;
import javafx.scene.effect.BlendMode;
import javafx.scene.effect.DropShadow;
import javafx.scene.effect.GaussianBlur;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.scene.shape.Rectangle;
import javafx.util.Duration;

/**
 * Shockwave ring: for about 5 s, a ring every 0.45 s, two expanding circles (golden halo and
 * bright core) that grow from the student portrait and fade out, with an additive glow; purely
 * visual. Growth is limited by the portrait centre's distance to the card edges. The spawner stops
 * and the playfield is detached after the last ring finishes its animation, plus a small buffer.
 */
public class ShockwaveRingEffect implements CardEffect {

    private AnchorPane root;
    private Pane playfield;
    private Timeline spawner;

    private static final double TOTAL_SECONDS   = 5.0;
    private static final double RING_INTERVAL   = 0.45;
    private static final double RING_DURATION   = 1.2;
    private static final double MARGIN          = 6.0; // min free space from edges

    @Override public String key() { return "shockwave"; }

    @Override
    public void apply(PlatformCardController ctrl) {
        root = ctrl.getRoot();
        // Needs both the card root and the portrait; otherwise no layer is added.
        if (root == null || ctrl.getStudentImageView() == null) return;

        // Ring origin derived from the portrait bounds, in root-local coords
        var b = ctrl.getStudentImageView().localToScene(ctrl.getStudentImageView().getBoundsInLocal());
        // Portrait bounds go to the scene and back, so the origin, the portrait's centre, is in
        // the playfield's space and fixed for the run.
        Point2D centerInRoot = root.sceneToLocal(
                (b.getMinX() + b.getMaxX()) / 2.0,
                (b.getMinY() + b.getMaxY()) / 2.0
        );

        double w0 = root.getBoundsInLocal().getWidth();
        double h0 = root.getBoundsInLocal().getHeight();
        // Layout size is used only when the bounds are empty, with a floor of 160×180.
        final double width  = w0 > 0 ? w0 : Math.max(root.getWidth(), 160);
        final double height = h0 > 0 ? h0 : Math.max(root.getHeight(), 180);

        playfield = new Pane();
        playfield.setManaged(false);
        playfield.setMouseTransparent(true);
        playfield.setPrefSize(width, height);
        playfield.setClip(new Rectangle(width, height));
        playfield.setBlendMode(BlendMode.ADD);
        root.getChildren().add(playfield);

        // Timeline that spawns rings on a steady cadence
        int cycles = Math.max(1, (int)Math.floor(Math.max(0.0, TOTAL_SECONDS - RING_DURATION) / RING_INTERVAL) + 1);
        spawner = new Timeline(new KeyFrame(Duration.seconds(RING_INTERVAL), e -> {
            spawnRing(centerInRoot.getX(), centerInRoot.getY(), width, height);
        }));
        spawner.setCycleCount(cycles);

        // After the last spawn, wait for animations to end then clean up the layer
        spawner.setOnFinished(ev -> {
            // Waits 1.4 s after the last tick, 0.2 s past the last ring's end, before detaching
            // the layer.
            var cleanup = new PauseTransition(Duration.seconds(RING_DURATION + 0.2));
            cleanup.setOnFinished(e -> {
                if (root != null && playfield != null) root.getChildren().remove(playfield);
            });
            cleanup.play();
        });

        spawner.play();
    }

    private void spawnRing(double cx, double cy, double width, double height) {
        // Maximum radius so the ring stays inside bounds
        double maxRadius = Math.min(Math.min(cx, width - cx), Math.min(cy, height - cy)) - MARGIN;
        // Floored at the start radius so the ring never shrinks. Near an edge it may then cross
        // that edge, where the clip cuts it.
        if (maxRadius < 8) maxRadius = 8;

        // Start small, expand to maxRadius while fading out
        double startR = 8;

        // Gold halo (glow)
        Circle halo = new Circle(cx, cy, startR);
        halo.setManaged(false); // positioned via radius; we anchor at cx,cy
        halo.setFill(Color.TRANSPARENT);
        halo.setStroke(Color.web("#ffd54f"));
        halo.setStrokeWidth(6);
        halo.setOpacity(0.85);
        halo.setEffect(new DropShadow(22, Color.web("#ffe082")));

        // Bright core (sharper)
        Circle core = new Circle(cx, cy, startR);
        core.setManaged(false);
        core.setFill(Color.TRANSPARENT);
        core.setStroke(Color.WHITE);
        core.setStrokeWidth(2.6);
        core.setOpacity(0.95);
        GaussianBlur gb = new GaussianBlur(2.0);
        core.setEffect(gb);

        // The halo is added first, so the core draws above it.
        playfield.getChildren().addAll(halo, core);

        // (1) Halo animation
        Timeline haloTl = new Timeline(
                new KeyFrame(Duration.ZERO,
                        new KeyValue(halo.radiusProperty(), startR, Interpolator.EASE_OUT),
                        new KeyValue(halo.opacityProperty(), 0.85, Interpolator.EASE_OUT),
                        new KeyValue(halo.strokeWidthProperty(), 6.0, Interpolator.LINEAR)
                ),
                new KeyFrame(Duration.seconds(RING_DURATION),
                        new KeyValue(halo.radiusProperty(), maxRadius, Interpolator.EASE_OUT),
                        new KeyValue(halo.opacityProperty(), 0.0, Interpolator.EASE_IN),
                        new KeyValue(halo.strokeWidthProperty(), 1.2, Interpolator.EASE_IN)
                )
        );

        // (2) Core animation (ends slightly inside the halo radius)
        Timeline coreTl = new Timeline(
                new KeyFrame(Duration.ZERO,
                        new KeyValue(core.radiusProperty(), startR, Interpolator.EASE_OUT),
                        new KeyValue(core.opacityProperty(), 0.95, Interpolator.EASE_OUT),
                        new KeyValue(gb.radiusProperty(), 2.0, Interpolator.LINEAR)
                ),
                new KeyFrame(Duration.seconds(RING_DURATION),
                        new KeyValue(core.radiusProperty(), maxRadius * 0.98, Interpolator.EASE_OUT),
                        new KeyValue(core.opacityProperty(), 0.0, Interpolator.EASE_IN),
                        new KeyValue(gb.radiusProperty(), 8.0, Interpolator.LINEAR)
                )
        );

        // Both timelines last RING_DURATION, so halo and core are removed together.
        ParallelTransition pt = new ParallelTransition(haloTl, coreTl);
        pt.setOnFinished(e -> playfield.getChildren().removeAll(halo, core));
        pt.play();
    }

    @Override
    public void stop() {
        if (spawner != null) spawner.stop();
        // Removal is immediate; rings still animating go with the layer.
        if (root != null && playfield != null) root.getChildren().remove(playfield);
    }
}
