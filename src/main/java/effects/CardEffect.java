/*
 * Contract for a timed visual effect drawn onto a card controller's root.
 */
package effects;

import controllers.PlatformCardController;

public interface CardEffect {
    String key();
    void    apply(PlatformCardController ctrl);
    void    stop();               // إيقاف الحلقات/الأنيميشن
}
