package beldetia.license;

/**
 * Thrown when a product or plugin is used without a license covering it. It is unchecked, so
 * accessors that check the license on every call need not declare it.
 */
public class LicenseException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * Null when the message-only constructor was used.
     */
    private String product;

    /**
     * @param message the text shown to the user
     */
    public LicenseException(String message) {
        super(message);
    }

    /**
     * The message tells what went wrong, for which product, where the licenses were read from and
     * whom to contact.
     *
     * @param product the product or plugin that has no license
     * @param env     the environment the product was checked for
     */
    public LicenseException(String product, String env) {
        // The shared exception handler builds the user text from the product name. The super call
        // must come first, so the product is stored after it.
        super(LicenseExceptionHandler.getInstance().generateMessage(product));
        this.product = product;
    }

    /**
     * @return the product that has no license, or null when only a message was given
     */
    public String getProduct() {
        return product;
    }
}
