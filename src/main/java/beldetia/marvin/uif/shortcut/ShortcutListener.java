package beldetia.marvin.uif.shortcut;

import java.util.EventListener;

/**
 * Told when a shortcut is added to or removed from a {@link ShortcutScheme}.
 */
public interface ShortcutListener extends EventListener {

    public void shortcutChanged(ShortcutEvent event);
}
