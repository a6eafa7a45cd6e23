package beldetia.common;

/**
 * System property that overrides the naming web service used by the naming back-end library.
 */
public interface SystemPropertyConstants {

    /**
     * Name of the system property that overrides the naming web service.
     */
    public static final String BELDETIA_NAMING_N2S_WEBSERVICE_PROPERTY = "beldetia.naming.n2s.webservice";
    
}
