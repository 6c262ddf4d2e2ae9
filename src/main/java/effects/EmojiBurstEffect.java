/*
 * Scatters coloured emoji labels over the student's photo on a card for about five seconds. apply
 * maps the image view's bounds into the root's coordinates and adds a mouse-transparent group
 * holding a clipped pane of that size. It then builds one parallel transition in which every label
 * fades in, wanders through random points while growing and turning, and fades out. When that
 * transition ends, or when stop is called, the group is taken off its parent.
 */
package effects;

import controllers.PlatformCardController;

import java.util.Random;

import javafx.animation.FadeTransition;
import javafx.animation.Interpolator;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.ParallelTransition;
import javafx.animation.SequentialTransition;
import javafx.animation.Timeline;
import javafx.geometry.Bounds;
import javafx.geometry.Point2D;
import javafx.scene.Group;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.scene.text.Font;
import javafx.util.Duration;

public class EmojiBurstEffect implements CardEffect {
    private final Random rnd = new Random();
    private Group container;
    private ParallelTransition all;

    // إيموجي “أطفالي” ملوّنة
    private static final String[] EMOJI = {
            "🎉","✨","🌟","💖","🎈","🦄","🍭","🌈","🐱","🐶"
    };
    // ألوان قوية
    private static final Color[] KIDS_COLORS = {
            Color.web("#ff4757"), Color.web("#1e90ff"), Color.web("#ffa502"),
            Color.web("#2ed573"), Color.web("#e84393"), Color.web("#8e44ad"),
            Color.web("#f1c40f")
    };

    private static final double TOTAL_SECONDS = 5.0;

    @Override
    public String key() { return "emojis"; }

    @Override
    public void apply(PlatformCardController ctrl) {
        AnchorPane root = ctrl.getRoot();
        if (root == null) return;

        ImageView iv = ctrl.getStudentImageView();
        if (iv == null) return;

        // مدى الصورة بإحداثيات الـ root
        Bounds b = iv.localToScene(iv.getBoundsInLocal());
        // Going through scene coordinates gives the photo's rectangle in root space however deeply
        // the image is nested, as an axis-aligned box.
        Point2D tl = root.sceneToLocal(b.getMinX(), b.getMinY());
        Point2D br = root.sceneToLocal(b.getMaxX(), b.getMaxY());
        double x = tl.getX(), y = tl.getY();
        double w = Math.max(0, br.getX() - tl.getX());
        double h = Math.max(0, br.getY() - tl.getY());
        // A photo that is not yet laid out has zero width or height, and the effect returns before
        // adding anything.
        if (w <= 0 || h <= 0) return;

        // حاوية داخل الصورة
        container = new Group();
        container.setMouseTransparent(true);
        root.getChildren().add(container);

        Pane pane = new Pane();
        pane.setLayoutX(x);
        pane.setLayoutY(y);
        pane.setPrefSize(w, h);
        // The clip is in the pane's own coordinates, so labels are cut at the photo's edges.
        pane.setClip(new Rectangle(w, h));
        container.getChildren().add(pane);

        // تشكيلة الحركة
        all = new ParallelTransition();

        final int count   = 16;                // عدد الإيموجيات
        final int hops    = 5;                 // عدد tween خطوات
        // With 5 hops over 5.0 seconds, each hop lasts 1.0 s, giving key frames at 1, 2, 3, 4 and
        // 5 s.
        final double stepS = TOTAL_SECONDS / hops;

        for (int i = 0; i < count; i++) {
            Label lb = new Label(EMOJI[rnd.nextInt(EMOJI.length)]);
            lb.setFont(Font.font(26 + rnd.nextInt(10)));
            lb.setTextFill(KIDS_COLORS[rnd.nextInt(KIDS_COLORS.length)]);

            // ابدأ من مركز الصورة
            double startX = w / 2, startY = h / 2;
            // Layout position is the label's top-left corner, so each label begins with that
            // corner at the photo's centre; font sizes run from 26 to 35.
            lb.setLayoutX(startX);
            lb.setLayoutY(startY);
            pane.getChildren().add(lb);

            // مسار متعرّج داخل الإطار + لف + تكبير
            Timeline move = new Timeline();
            double rotFrom = 0, rotTo = -90 + rnd.nextDouble() * 180;   // دوران خفيف
            // Rotation ends between -90 and 90 degrees, and scale ends between 1.6 and 2.1.
            double scFrom = 1.0, scTo = 1.6 + rnd.nextDouble() * 0.5;   // تكبير بسيط

            for (int k = 1; k <= hops; k++) {
                double t = k * stepS;
                // نقطة عشوائية داخل الإطار مع هامش صغير
                double pad = 3;
                // Targets stay 3 pixels inside the pane, and Math.max keeps the range positive on
                // tiny photos. Because a label is placed by its corner, it can still spill past
                // the right or bottom edge, where the clip cuts it.
                double nx = pad + rnd.nextDouble() * Math.max(1, w - pad * 2);
                double ny = pad + rnd.nextDouble() * Math.max(1, h - pad * 2);

                // إضافة KeyValues
                double mix = k / (double) hops;
                // Scale and rotation rise linearly over the hops while position jumps to a new
                // random point each hop; with scTo 1.8, hop 1 reaches 1.16 and hop 5 reaches 1.8.
                double sc = scFrom + (scTo - scFrom) * mix;
                double ro = rotFrom + (rotTo - rotFrom) * mix;

                KeyFrame kf = new KeyFrame(Duration.seconds(t),
                        new KeyValue(lb.layoutXProperty(), nx, Interpolator.EASE_BOTH),
                        new KeyValue(lb.layoutYProperty(), ny, Interpolator.EASE_BOTH),
                        new KeyValue(lb.scaleXProperty(), sc, Interpolator.EASE_BOTH),
                        new KeyValue(lb.scaleYProperty(), sc, Interpolator.EASE_BOTH),
                        new KeyValue(lb.rotateProperty(), ro, Interpolator.EASE_BOTH)
                );
                move.getKeyFrames().add(kf);
            }

            // ظهور/اختفاء
            FadeTransition fadeIn = new FadeTransition(Duration.millis(120), lb);
            fadeIn.setFromValue(0); fadeIn.setToValue(1);

            FadeTransition fadeOut = new FadeTransition(Duration.seconds(1.0), lb);
            fadeOut.setFromValue(1); fadeOut.setToValue(0);
            // The fade-out waits 4 s and lasts 1 s, so it ends together with the last key frame at
            // 5 s.
            fadeOut.setDelay(Duration.seconds(Math.max(0, TOTAL_SECONDS - 1.0)));
            fadeOut.setInterpolator(Interpolator.EASE_IN);

            // Wandering starts only after the 120 ms fade-in, and each sequence also waits a
            // random 0 to 249 ms, so a label runs about 5.12 to 5.37 s.
            SequentialTransition seq = new SequentialTransition(
                    fadeIn,
                    new ParallelTransition(move, fadeOut) // يركض + يختفي في نفس الوقت
            );
            // تنويع زمني بسيط بين العناصر
            seq.setDelay(Duration.millis(rnd.nextInt(250)));
            all.getChildren().add(seq);
        }

        all.setOnFinished(e -> {
            // instanceof is false once the group has no parent, so whichever of finishing and stop
            // comes second removes nothing.
            if (container != null && container.getParent() instanceof AnchorPane) {
                ((AnchorPane) container.getParent()).getChildren().remove(container);
            }
        });
        all.play();
    }

    @Override
    public void stop() {
        if (all != null) all.stop();
        if (container != null && container.getParent() instanceof AnchorPane) {
            ((AnchorPane) container.getParent()).getChildren().remove(container);
        }
    }
}
