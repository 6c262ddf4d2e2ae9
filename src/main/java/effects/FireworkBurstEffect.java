/*
 * Fires a few rockets up a card and bursts each into glowing sparks. apply adds an unmanaged,
 * clipped overlay pane with additive blending to the root, so overlapping glows brighten, and
 * starts a timeline that launches one rocket per tick. While each rocket rises, a trail timeline
 * drops embers behind it; when the ascent ends, the rocket is replaced by a flash and a spray of
 * sparks. Every particle removes itself from the overlay when its own animation ends. The overlay
 * is removed once the latest possible explosion is over, or at once by stop.
 */
package effects;

import controllers.PlatformCardController;

import java.util.Random;

import javafx.animation.FadeTransition;
import javafx.animation.Interpolator;
import javafx.animation.KeyFrame;
import javafx.animation.ParallelTransition;
import javafx.animation.PauseTransition;
import javafx.animation.ScaleTransition;
import javafx.animation.Timeline;
import javafx.animation.TranslateTransition;
import javafx.scene.effect.BlendMode;
import javafx.scene.effect.DropShadow;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.paint.CycleMethod;
import javafx.scene.paint.RadialGradient;
import javafx.scene.paint.Stop;
import javafx.scene.shape.Circle;
import javafx.scene.shape.Rectangle;
import javafx.util.Duration;

public class FireworkBurstEffect implements CardEffect {
    private final Random rnd = new Random();
    private AnchorPane root;
    private Pane playfield;
    private Timeline spawner;

    // مدة التأثير الكلية
    private static final double TOTAL_SECONDS = 5.0;

    // مدة الصعود ومدة الانفجار (حد أدنى/أقصى)
    private static final double ASC_MIN = 0.65;
    /**
     * Ascent and explosion times in seconds are drawn uniformly between these bounds, and their
     * maxima also set how many rockets fit and when cleanup runs.
     */
    private static final double ASC_MAX = 1.05;
    private static final double EXP_MIN = 1.2;
    private static final double EXP_MAX = 1.6;

    // معدل الإطلاق
    private static final double TICK_SECONDS = 0.45;

    // إعدادات الرشقة
    private static final double ROCKET_RADIUS = 3.2;
    /**
     * Spark radius is SPARK_BASE_R plus up to SPARK_R_VAR, so 2.8 to 4.2 pixels.
     */
    private static final double SPARK_BASE_R  = 2.8;
    private static final double SPARK_R_VAR   = 1.4;

    // تأثيرات
    private static final double GLOW_RADIUS   = 18.0;  // سطوع الشعلة
    /**
     * The flash is scaled from 0.6 to 1.25 times this radius, about 15.6 to 32.5 pixels.
     */
    private static final double FLASH_RADIUS  = 26.0;  // دائرة الفلاش عند الانفجار

    @Override
    public String key() { return "firework"; }

    @Override
    public void apply(PlatformCardController ctrl) {
        root = ctrl.getRoot();
        if (root == null) return;

        // Bounds can be zero before layout, so the size is floored to 160 by 180; every launch
        // uses these captured values.
        double width  = Math.max(root.getBoundsInLocal().getWidth(),  160);
        double height = Math.max(root.getBoundsInLocal().getHeight(), 180);

        playfield = new Pane();
        playfield.setManaged(false);
        playfield.setMouseTransparent(true);
        playfield.setPrefSize(width, height);
        playfield.setClip(new Rectangle(width, height));
        playfield.setBlendMode(BlendMode.ADD);
        root.getChildren().add(playfield);

        // اعداد التوقيت: نطلق عدة رشقات خلال TOTAL_SECONDS
        double worstRocketLifetime = ASC_MAX + EXP_MAX; // صعود + انفجار
        double spawnWindow = Math.max(0.0, TOTAL_SECONDS - worstRocketLifetime);
        // A rocket can live 1.05 + 1.6 = 2.65 s, which leaves a 2.35 s launch window; floor(2.35 /
        // 0.45) gives 5 launches, at 0.45, 0.9, 1.35, 1.8 and 2.25 s, and Math.max keeps at least
        // one.
        int cycles = Math.max(1, (int)Math.floor(spawnWindow / TICK_SECONDS));

        spawner = new Timeline(new KeyFrame(Duration.seconds(TICK_SECONDS), e -> launchRocket(width, height)));
        spawner.setCycleCount(cycles);
        spawner.setOnFinished(e -> {
            // تنظيف بعد انتهاء آخر انفجار
            PauseTransition cleanup = new PauseTransition(Duration.seconds(worstRocketLifetime + 0.25));
            cleanup.setOnFinished(ev -> {
                if (root != null && playfield != null) {
                    root.getChildren().remove(playfield);
                }
            });
            cleanup.play();
        });
        spawner.play();
    }

    private void launchRocket(double width, double height) {
        // بداية عند أسفل البطاقة، نهاية عند رقعة علوية عشوائية
        double startX = 20 + rnd.nextDouble() * Math.max(40, width - 40);
        double startY = height + 8;

        Circle rocket = new Circle(ROCKET_RADIUS, Color.WHITE);
        rocket.setManaged(false);
        // Position is held in translate with layout at zero, so setToY aims at an absolute point
        // in the overlay and the trail can read the rocket's current point.
        rocket.setTranslateX(startX);
        rocket.setTranslateY(startY);
        rocket.setEffect(new DropShadow(16, Color.color(1,1,1,0.85))); // توهج قوي
        playfield.getChildren().add(rocket);

        // مقصد الانفجار (أعلى مع تفاوت)
        double apexY = 20 + rnd.nextDouble() * Math.max(40, height * 0.35);

        // The apex, 20 to 83 pixels from the top at height 180, is reached in 0.65 to 1.05 s; only
        // y changes, so the rocket rises straight up and slows near the top.
        double ascDur = ASC_MIN + rnd.nextDouble() * (ASC_MAX - ASC_MIN);
        TranslateTransition up = new TranslateTransition(Duration.seconds(ascDur), rocket);
        up.setToY(apexY);
        up.setInterpolator(Interpolator.EASE_OUT);

        // أثر على الصاروخ أثناء الصعود (شرارات دافئة صغيرة)
        Timeline trail = new Timeline(
                new KeyFrame(Duration.millis(60), e -> spawnRocketTrail(
                        rocket.getTranslateX(), rocket.getTranslateY()))
        );
        // The trail fires every 60 ms and has no end of its own; the ascent's finish handler stops
        // it.
        trail.setCycleCount(Timeline.INDEFINITE);
        trail.play();

        up.setOnFinished(e -> {
            trail.stop();
            // فلاش مركّز لحظة الانفجار
            double cx = rocket.getTranslateX();
            double cy = rocket.getTranslateY();
            playfield.getChildren().remove(rocket);

            flashAt(cx, cy);
            // توليد الشظايا مع تدرّج لوني
            explode(cx, cy);
        });

        up.play();
    }

    private void spawnRocketTrail(double x, double y) {
        Color[] warm = { Color.web("#ffd166"), Color.web("#ff9f1c"), Color.web("#ff6b6b") };
        // Each ember appears 4 to 6 pixels below the rocket with up to one pixel of sideways
        // jitter, then sinks 6 to 12 pixels while fading from 0.9 over 0.35 to 0.55 s.
        Circle t = new Circle(1.8 + rnd.nextDouble() * 1.2, warm[rnd.nextInt(warm.length)]);
        t.setManaged(false);
        t.setTranslateX(x + rnd.nextDouble() * 2 - 1);
        t.setTranslateY(y + 4 + rnd.nextDouble() * 2);
        // The cast holds because the fill was just set from the warm colour array.
        t.setEffect(new DropShadow(10, (Color) t.getFill()));
        playfield.getChildren().add(t);

        // يهبط بسرعة ويختفي
        TranslateTransition drop = new TranslateTransition(Duration.seconds(0.35 + rnd.nextDouble()*0.2), t);
        drop.setByY(6 + rnd.nextDouble() * 6);

        FadeTransition fade = new FadeTransition(Duration.seconds(0.35 + rnd.nextDouble()*0.2), t);
        fade.setFromValue(0.9); fade.setToValue(0.0);

        ParallelTransition pt = new ParallelTransition(t, drop, fade);
        pt.setOnFinished(e -> playfield.getChildren().remove(t));
        pt.play();
    }

    private void flashAt(double cx, double cy) {
        // دائرة بيضاء بتدرج سريع (فلاش)
        RadialGradient rg = new RadialGradient(
                0, 0, 0.5, 0.5, 0.5, true, CycleMethod.NO_CYCLE,
                new Stop(0.0, Color.WHITE),
                new Stop(0.6, Color.web("#fff2b3")),
                new Stop(1.0, Color.TRANSPARENT)
        );
        Circle flash = new Circle(FLASH_RADIUS, rg);
        flash.setManaged(false);
        flash.setTranslateX(cx);
        flash.setTranslateY(cy);
        flash.setEffect(new DropShadow(30, Color.web("#fff7cc")));
        playfield.getChildren().add(flash);

        // تكبير سريع + اختفاء
        ScaleTransition puff = new ScaleTransition(Duration.seconds(0.18), flash);
        puff.setFromX(0.6); puff.setFromY(0.6);
        puff.setToX(1.25);  puff.setToY(1.25);

        FadeTransition fade = new FadeTransition(Duration.seconds(0.22), flash);
        fade.setFromValue(1.0); fade.setToValue(0.0);

        ParallelTransition fx = new ParallelTransition(flash, puff, fade);
        fx.setOnFinished(e -> playfield.getChildren().remove(flash));
        fx.play();
    }

    private void explode(double cx, double cy) {
        // Each explosion makes 34 to 43 sparks, all started together by one parallel transition.
        int sparks = 34 + rnd.nextInt(10); // عدد الشظايا لكل انفجار
        ParallelTransition burst = new ParallelTransition();

        for (int i = 0; i < sparks; i++) {
            // لون شعلة وديع: من أبيض → ملوّن → شفاف
            Color hue = Color.hsb(rnd.nextInt(360), 1, 1);
            // Proportional stops give a white centre, the full hue by 35 percent of the 0.6
            // radius, and the hue at quarter alpha at the rim.
            RadialGradient fill = new RadialGradient(
                    0, 0, 0.5, 0.5, 0.6, true, CycleMethod.NO_CYCLE,
                    new Stop(0.0, Color.WHITE),
                    new Stop(0.35, hue),
                    new Stop(1.0, Color.color(hue.getRed(), hue.getGreen(), hue.getBlue(), 0.25))
            );

            double r = SPARK_BASE_R + rnd.nextDouble() * SPARK_R_VAR;
            Circle s = new Circle(r, fill);
            s.setManaged(false);
            s.setTranslateX(cx);
            s.setTranslateY(cy);
            s.setEffect(new DropShadow(GLOW_RADIUS, hue)); // توهّج لكل شظية
            playfield.getChildren().add(s);

            // مسار طيران نحو زاوية عشوائية
            double angle = Math.toRadians(rnd.nextDouble() * 360.0);
            // Each spark is pushed 80 to 200 pixels at a random angle, and dx and dy split that
            // distance: 100 px at 90 degrees gives dx about 0 and dy 100, which points down on
            // screen.
            double dist  = 80 + rnd.nextDouble() * 120; // مسافة انتشار
            double dx = dist * Math.cos(angle);
            double dy = dist * Math.sin(angle);

            double expDur = EXP_MIN + rnd.nextDouble() * (EXP_MAX - EXP_MIN);

            TranslateTransition move = new TranslateTransition(Duration.seconds(expDur), s);
            move.setByX(dx);
            move.setByY(dy);
            move.setInterpolator(Interpolator.EASE_OUT);

            // اضمحلال ناعم
            FadeTransition fade = new FadeTransition(Duration.seconds(Math.max(1.0, expDur * 0.75)), s);
            fade.setFromValue(1.0); fade.setToValue(0.0);

            ParallelTransition one = new ParallelTransition(s, move, fade);
            one.setOnFinished(ev -> playfield.getChildren().remove(s));
            burst.getChildren().add(one);
        }

        burst.play();
    }

    @Override
    public void stop() {
        if (spawner != null) spawner.stop();
        if (root != null && playfield != null) root.getChildren().remove(playfield);
    }
}
