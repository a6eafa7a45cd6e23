/*
 * A source of addons to which extra jar URLs can be added at runtime.
 */
package beldetia.marvin.spi.addon;

import java.net.URL;
import java.util.List;

public interface AddonRegistry {
    void registerJarUrl(URL... jarUrls);
    List<MarvinAddon> getAddons();
}
