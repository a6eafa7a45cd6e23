package beldetia.license;

/**
 * A component whose use needs a license.
 */
public interface Licensable {

    /**
     * Sets the environment the component's license is checked for.
     *
     * @param env the license environment
     */
    void setLicenseEnvironment(String env);

    /**
     * @return true if a license covers the component in its environment
     */
    boolean isLicensed();
}
