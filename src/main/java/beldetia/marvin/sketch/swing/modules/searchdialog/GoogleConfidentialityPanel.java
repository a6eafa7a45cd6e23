/*
 * Supplies a Google Patents notice whose embedded policy link reaches openLink in the base panel,
 * since its description is neither more nor less.
 */
package beldetia.marvin.sketch.swing.modules.searchdialog;

public class GoogleConfidentialityPanel extends AbstractConfidentialityPanel {

    private static final String GOOGLE_SECURITY = "https://support.google.com/faqs/answer/6391039?hl=en&ref_topic=6390989";

    private final String TEXT_HEAD = "<span style='color: #ff0000'><strong>Notice</strong></span>: " +
        "Your structure search will be sent to Google Patents, which has a different " +
        "<a href='" + GOOGLE_SECURITY + "'>Privacy Policy and Terms of Service</a>.";
    private final String TEXT_TAIL = "Please ensure that these terms are acceptable for the structures being searched. " +
        "You are taking full responsibility, and BeldeTia shall assume no liability whatsoever if you proceed further.";

    public GoogleConfidentialityPanel(int width) {
        // Passing false hides the more/less link, so the short message already carries the full
        // text and the long message simply repeats it.
        super(width, false);
    }

    @Override
    public final String getShortMessage() {
        return TEXT_HEAD + " " + TEXT_TAIL;
    }

    @Override
    public final String getLongMessage() {
        return getShortMessage();
    }
}
