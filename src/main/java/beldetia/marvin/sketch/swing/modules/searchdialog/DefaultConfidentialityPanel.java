/*
 * Supplies the generic confidentiality text: the short message is the bold heading alone and the
 * long one appends the disclaimer after a space, while the one-argument base constructor keeps the
 * more/less link.
 */
package beldetia.marvin.sketch.swing.modules.searchdialog;

public class DefaultConfidentialityPanel extends AbstractConfidentialityPanel {

    private static final String TEXT_HEAD = "<strong>CONFIDENTIALITY ALERT!</strong> "
    + "Each structure will be sent out to a database server that may be publicly accessible.";
    private static final String TEXT_TAIL = "Please do not choose this option if any of your structures is confidential. "
    + "You are taking full responsibility, and BeldeTia shall assume no liability whatsoever if you proceed further.";

    public DefaultConfidentialityPanel(int width) {
        super(width);
    }

    @Override
    public final String getShortMessage() {
        return TEXT_HEAD;
    }

    @Override
    public final String getLongMessage() {
        return TEXT_HEAD + " " + TEXT_TAIL;
    }
}
