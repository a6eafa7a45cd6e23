package beldetia.license;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * Test helper: puts products into the licence handler's in-memory table of valid licences, for the
 * running test only. Nothing in the main code does this; tries of the editor and the viewer begin
 * behind the "Marvin Beans" check this way.
 */
public final class TestLicenses {

    private TestLicenses() {
    }

    @SuppressWarnings("unchecked")
    public static void grant(String... products) {
        LicenseHandler handler = LicenseHandler.getInstance();
        // products[0] is read here, so a call with no products fails with an index exception.
        handler.isLicensed(products[0]);
        try {
            Field field = LicenseHandler.class.getDeclaredField("validLicenses");
            field.setAccessible(true);
            Map<String, Long> valid = (Map<String, Long>) field.get(handler);
            for (String product : products) {
                // Long.MAX_VALUE as the expiration time means the grant never runs out until
                // removeAllReadLicenses clears it.
                valid.put(product, Long.MAX_VALUE);
            }
        } catch (ReflectiveOperationException e) {
            // A missing or renamed field surfaces as an unchecked exception in the test that asked
            // for the grant.
            throw new IllegalStateException(e);
        }
    }
}
