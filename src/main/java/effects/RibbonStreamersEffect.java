/*
 * Adds a clipped, additive, click-through overlay pane to the card's root and fills it with
 * falling, swaying, colored Bezier ribbons. apply sizes the overlay and starts a repeating
 * timeline, and each tick calls spawnOne. Each ribbon runs its own parallel animation and removes
 * itself from the overlay when that ends. When the spawner's cycles run out, a pause detaches the
 * overlay; stop ends spawning and detaches it at once. The root and playfield fields are shared by
 * apply, the callbacks and stop.
 */
package effects;

import controllers.PlatformCardController;

import java.util.Random;

import javafx.animation.FadeTransition;
import javafx.animation.Interpolator;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.ParallelTransition;
import javafx.animation.PauseTransition;
import javafx.animation.Timeline;
import javafx.animation.TranslateTransition;
import javafx.scene.effect.BlendMode;
import javafx.scene.effect.DropShadow;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.shape.CubicCurve;
import javafx.scene.shape.Rectangle;
import javafx.util.Duration;

/**
 * Ribbon streamers: for 5 s, multi-colored curvy ribbons start above the card and fall, swaying
 * as they slide downward, with a gentle glow (ADD blend). The spawner stops after its cycles; old
 * ribbons keep falling until they fade, then the playfield is removed.
 */
public class RibbonStreamersEffect implements CardEffect {

    private final Random rnd = new Random();
    private AnchorPane root;
    private Pane playfield;
    private Timeline spawner;

    /**
     * TOTAL_SECONDS minus FALL_MAX sets the spawn window: 5.0 - 2.6 = 2.4 s, or about eight 0.30 s
     * ticks of two ribbons each.
     */
    private static final double TOTAL_SECONDS  = 5.0;
    private static final double TICK_SECONDS   = 0.30;   // spawn cadence
    private static final int    RIBBONS_PER_TICK = 2;

    /**
     * Each ribbon's fall time is drawn uniformly in this range; FALL_MAX also sizes the spawn
     * window and the cleanup pause.
     */
    private static final double FALL_MIN = 1.8; // seconds
    private static final double FALL_MAX = 2.6; // seconds

    @Override public String key() { return "ribbons"; }

    @Override
    public void apply(PlatformCardController ctrl) {
        root = ctrl.getRoot();
        if (root == null) return;

        // Card size
        double w0 = root.getBoundsInLocal().getWidth() > 0 ? root.getBoundsInLocal().getWidth() : root.getWidth();
        double h0 = root.getBoundsInLocal().getHeight() > 0 ? root.getBoundsInLocal().getHeight() : root.getHeight();
        // Prefers the root's local bounds, then its layout size, then fixed 160 by 180 defaults,
        // so a card not yet laid out still gets a nonzero playfield.
        final double width  = w0 > 0 ? w0 : 160.0;
        final double height = h0 > 0 ? h0 : 180.0;

        // Playfield
        playfield = new Pane();
        // Unmanaged, so adding it does not disturb the AnchorPane's layout; mouse-transparent, so
        // the card beneath stays clickable.
        playfield.setManaged(false);
        playfield.setMouseTransparent(true);
        playfield.setPrefSize(width, height);
        var clip = new Rectangle(width, height);
        // The clip hides ribbons while they start above the card and wherever they drift past its
        // edges.
        playfield.setClip(clip);
        playfield.setBlendMode(BlendMode.ADD);
        root.getChildren().add(playfield);

        // Spawn window so that ribbons finish close to TOTAL_SECONDS
        final double worstRibbonLifetime = FALL_MAX;
        final double spawnWindow = Math.max(0.0, TOTAL_SECONDS - worstRibbonLifetime);
        // Floors to whole ticks but keeps at least one cycle, so even a zero spawn window fires
        // one batch.
        int cycles = Math.max(1, (int)Math.floor(spawnWindow / TICK_SECONDS));

        // The only key frame sits at TICK_SECONDS, so each cycle spawns at its end: the first
        // batch appears at 0.30 s, not at time zero.
        spawner = new Timeline(new KeyFrame(Duration.seconds(TICK_SECONDS), e -> {
            for (int i = 0; i < RIBBONS_PER_TICK; i++) spawnOne(width, height);
        }));
        spawner.setCycleCount(cycles);
        spawner.setOnFinished(ev -> {
            // Let any just-spawned ribbons complete, then remove the layer
            var cleanup = new PauseTransition(Duration.seconds(worstRibbonLifetime + 0.25));
            cleanup.setOnFinished(e2 -> {
                if (root != null && playfield != null) root.getChildren().remove(playfield);
            });
            cleanup.play();
        });
        spawner.play();
    }

    private void spawnOne(double width, double height) {
        // Start along the top area, above the visible bounds
        double startX = 15 + rnd.nextDouble() * (width - 30);
        // Starts 20 to 60 px above the top edge, hidden by the clip until it drifts down.
        double startY = -20 - rnd.nextDouble() * 40;

        // Ribbon shape (Bezier) — fixed random control/end during construction
        CubicCurve ribbon = new CubicCurve();
        ribbon.setManaged(false);
        ribbon.setStartX(startX);
        ribbon.setStartY(startY);

        // The first control point bends right and the second bends left, giving an S-shaped curve;
        // the end lands 140 to 200 px below the start.
        ribbon.setControlX1(startX + 10 + rnd.nextDouble() * 30);
        ribbon.setControlY1(startY + 40 + rnd.nextDouble() * 40);

        ribbon.setControlX2(startX - 10 - rnd.nextDouble() * 30);
        ribbon.setControlY2(startY + 90 + rnd.nextDouble() * 60);

        ribbon.setEndX(startX + (-20 + rnd.nextDouble() * 40));
        ribbon.setEndY(startY + 140 + rnd.nextDouble() * 60);

        // Color & look
        Color hue = Color.hsb(rnd.nextInt(360), 0.95, 1.0);
        ribbon.setStroke(hue);
        ribbon.setStrokeWidth(3.6);
        ribbon.setFill(Color.TRANSPARENT);
        ribbon.setEffect(new DropShadow(12, hue));

        playfield.getChildren().add(ribbon);

        // Motion timeline
        final double fall = FALL_MIN + rnd.nextDouble() * (FALL_MAX - FALL_MIN);

        // Downward drift relative to playfield height
        TranslateTransition drift = new TranslateTransition(Duration.seconds(fall), ribbon);
        // Moves down by 55% to 80% of the card height, e.g. 99 to 144 px for a 180 px card.
        drift.setByY(height * (0.55 + rnd.nextDouble() * 0.25));
        drift.setInterpolator(Interpolator.EASE_OUT);

        // Sway on X with a gentle ease; return to center at the end
        final double amp = 14 + rnd.nextDouble() * 14;
        // Swings right, left, right and back to zero over the same fall time, so the sway ends
        // together with the drift.
        Timeline sway = new Timeline(
                new KeyFrame(Duration.seconds(0),    new KeyValue(ribbon.translateXProperty(), 0.0, Interpolator.EASE_BOTH)),
                new KeyFrame(Duration.seconds(fall*0.25), new KeyValue(ribbon.translateXProperty(), +amp, Interpolator.EASE_BOTH)),
                new KeyFrame(Duration.seconds(fall*0.5),  new KeyValue(ribbon.translateXProperty(), -amp, Interpolator.EASE_BOTH)),
                new KeyFrame(Duration.seconds(fall*0.75), new KeyValue(ribbon.translateXProperty(), +amp, Interpolator.EASE_BOTH)),
                new KeyFrame(Duration.seconds(fall),      new KeyValue(ribbon.translateXProperty(), 0.0, Interpolator.EASE_BOTH))
        );

        // Fade near the end
        FadeTransition fade = new FadeTransition(Duration.seconds(Math.max(0.6, fall * 0.35)), ribbon);
        fade.setFromValue(1.0);
        fade.setToValue(0.0);
        fade.setDelay(Duration.seconds(Math.max(0.9, fall * 0.65)));

        ParallelTransition run = new ParallelTransition(ribbon, drift, sway, fade);
        // Removing each ribbon when it finishes keeps the overlay from piling up invisible curves
        // while spawning continues.
        run.setOnFinished(e -> playfield.getChildren().remove(ribbon));
        run.play();
    }

    @Override
    public void stop() {
        // Detaches at once; a cleanup pause still pending later removes the overlay again, which
        // just returns false on a list that no longer holds it.
        if (spawner != null) spawner.stop();
        if (root != null && playfield != null) root.getChildren().remove(playfield);
    }
}
