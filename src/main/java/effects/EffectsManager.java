package effects;

import controllers.PlatformCardController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.animation.PauseTransition;
import javafx.util.Duration;

public class EffectsManager {

    /**
     * Running effects per student id; a student can have several at once.
     */
    private final Map<Integer, List<CardEffect>> active = new HashMap<>();

    /** تطبيق إيموشن مؤقّت لطالب على بطاقة معيّنة */
    public void applyTimed(int studentId, CardEffect effect, PlatformCardController ctrl, double seconds) {
        effect.apply(ctrl);
        active.computeIfAbsent(studentId, k -> new ArrayList<>()).add(effect);
        PauseTransition pt = new PauseTransition(Duration.seconds(seconds));
        // This timer stops only this effect, so a newer one on the same student runs its full time.
        pt.setOnFinished(e -> {
            List<CardEffect> list = active.get(studentId);
            if (list != null && list.remove(effect)) effect.stop();
        });
        pt.play();
    }

    /** إيقاف/إزالة كل التأثيرات لطالب */
    public void stopAllForStudent(int studentId) {
        List<CardEffect> list = active.remove(studentId);
        if (list != null) {
            for (CardEffect ef : list) {
                // One failing stop() must not keep the others from stopping.
                try { ef.stop(); } catch (Exception ignored) {}
            }
        }
    }
}
