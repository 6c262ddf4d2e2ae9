/*
 * Rains coloured confetti over a card. apply adds an overlay pane to the card's root, and a
 * repeating timeline drops a small burst of circles into that pane on every tick until the effect
 * time runs out. Each circle falls, drifts sideways and fades, then removes itself from the
 * overlay. The overlay is removed after a short pause once spawning ends, or at once by stop,
 * which is why the root and the overlay are kept in fields.
 */
package effects;

import controllers.PlatformCardController;

import java.util.Random;

import javafx.animation.FadeTransition;
import javafx.animation.KeyFrame;
import javafx.animation.ParallelTransition;
import javafx.animation.PauseTransition;
import javafx.animation.Timeline;
import javafx.animation.TranslateTransition;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.scene.shape.Rectangle;
import javafx.util.Duration;

public class ConfettiBurstEffect implements CardEffect {
    private final Random rand = new Random();
    private AnchorPane root;
    private Pane playfield;
    private Timeline  spawner;

    private static final double EFFECT_SECONDS  = 5.0; // مدة التأثير
    private static final double TICK_SECONDS    = 0.20; // كل 0.2 ثانية زخة
    private static final int    PER_BURST_PARTICLES = 6;

    @Override public String key() { return "confetti"; }

    @Override
    public void apply(PlatformCardController ctrl) {
        root = ctrl.getRoot();
        if (root == null) return;

        // Bounds can be zero before the card is laid out, so the size is floored at 160 by 180;
        // the spawner lambda captures these values, and they stay fixed for the whole effect.
        double width  = Math.max(root.getBoundsInLocal().getWidth(),  160);
        double height = Math.max(root.getBoundsInLocal().getHeight(), 180);

        playfield = new Pane();
        // Unmanaged so the anchor pane's layout neither moves nor resizes the overlay, and mouse
        // transparency lets clicks reach the card beneath.
        playfield.setManaged(false);
        playfield.setMouseTransparent(true);
        playfield.setPickOnBounds(false);
        playfield.setPrefSize(width, height);
        // The clip hides pieces that start above the top edge or fall past the bottom.
        playfield.setClip(new Rectangle(width, height));
        root.getChildren().add(playfield);

        spawner = new Timeline(new KeyFrame(Duration.seconds(TICK_SECONDS), e -> spawnBurst(width, height)));
        // 5.0 / 0.2 gives 25 ticks of 6 particles each, so 150 pieces in all.
        spawner.setCycleCount((int)Math.ceil(EFFECT_SECONDS / TICK_SECONDS));
        spawner.setOnFinished(e -> {
            // تأخير صغير + حذف العنصر
            PauseTransition cleanupDelay = new PauseTransition(Duration.seconds(1.8));
            cleanupDelay.setOnFinished(ev -> {
                if (root != null) root.getChildren().remove(playfield);
            });
            cleanupDelay.play();
        });
        spawner.play();
    }

    private void spawnBurst(double width, double height) {
        // توليد دفعة من الجزيئات
        for (int i = 0; i < PER_BURST_PARTICLES; i++) {
            double r = 3 + rand.nextDouble() * 2.5;
            Circle c = new Circle(r, Color.hsb(rand.nextInt(360), 1, 1));
            c.setManaged(false);
            // Start x spans 10 to width - 10 (10 to 150 on a 160-wide card), and start y sits 25
            // to 50 pixels above the top, so pieces fall in from outside.
            c.setLayoutX(10 + rand.nextDouble() * Math.max(1, width - 20));
            c.setLayoutY(-25 - rand.nextDouble() * 25);
            playfield.getChildren().add(c);

            // Each piece falls 65% to 90% of the height, which is 117 to 162 pixels at height 180,
            // and drifts up to 30 pixels either way.
            double fall  = height * (0.65 + rand.nextDouble() * 0.25);
            double drift = -30 + rand.nextDouble() * 60;

            TranslateTransition move = new TranslateTransition(Duration.seconds(1.0 + rand.nextDouble() * 0.7), c);
            move.setByY(fall);
            move.setByX(drift);

            FadeTransition fade = new FadeTransition(Duration.seconds(0.6 + rand.nextDouble() * 0.4), c);
            fade.setFromValue(1.0);
            fade.setToValue(0.0);
            // A piece moves for 1.0 to 1.7 s and starts fading after 0.9 s, so it lives 1.5 to 1.9
            // s before removing itself.
            fade.setDelay(Duration.seconds(0.9));

            ParallelTransition one = new ParallelTransition(c, move, fade);
            one.setOnFinished(ev -> playfield.getChildren().remove(c));
            one.play();
        }
    }

    @Override
    public void stop() {
        if (spawner != null) spawner.stop();
        if (root != null && playfield != null) root.getChildren().remove(playfield);
    }
}
