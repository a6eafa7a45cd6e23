/*
 * Source of remote licenses, per product or all available.
 */
package beldetia.license;

import java.util.List;
import java.util.Optional;

public interface RemoteLicenseReader {


    Optional<License> read(String product);

    List<License> getAvailableLicenses();

}
