/*
 * Base Swing status bar that builds page navigation controls on first need: first, previous, a
 * page number field, next, last and a page count label. The buttons and the field run actions from
 * a PageActionProvider. update reads a document's page settings. When multipage is on, it creates
 * the controls, asks the subclass to relayout with pages shown if the panel is not yet inside the
 * bar, and refreshes the numbers. When multipage is off and the panel is inside, it asks for a
 * relayout without pages.
 */
package beldetia.marvin.common.swing;

import beldetia.struc.MDocument;
import beldetia.struc.PageSettings;

import java.awt.Dimension;
import java.awt.Font;
import java.net.URL;
import java.util.ResourceBundle;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public abstract class CommonStatusBar extends JPanel {

    private static final long serialVersionUID = -778109742485425815L;

    private JPanel pagesPanel;
    private JTextField selectedPageField;
    private JLabel allPagesLabel;
    private JButton previousPageButton;
    private JButton nextPageButton;
    private JButton firstPageButton;

    /**
     * The bundle is looked up by this class's name; getString throws MissingResourceException for
     * any absent key, so every label and tooltip key used below must exist in it.
     */
    private final ResourceBundle RESOURCES = ResourceBundle.getBundle(CommonStatusBar.class.getName());

    /**
     * Supplies the five navigation actions; it is first read when the controls are built, so it
     * must be non-null by then.
     */
    private PageActionProvider pageActions;

    /**
     * Interface for accesing actions which relate to pages. Used by StatusBar
     * for constructing navigation items.
     *
     */
    public interface PageActionProvider {

        public Action getNextPageAction();

        public Action getPreviousPageAction();

        public Action getFirstPageAction();

        public Action getLastPageAction();

        public Action getGoToPageAction();
    }

    public CommonStatusBar(PageActionProvider pgActions) {
        this.pageActions = pgActions;
    }

    /**
     * Unlike getPagesPanel, this does not build the controls, so it stays false until multipage
     * mode or getPagesPanel has triggered creation.
     */
    protected boolean hasPagesPanel() {
        return pagesPanel != null;
    }

    protected JPanel getPagesPanel() {
        ensureStatusBarPagesItemsExists();
        return pagesPanel;
    }

    private void ensureStatusBarPagesItemsExists() {
        // firstPageButton serves as the marker that every field below is already set, since all
        // are assigned together in one pass.
        if (firstPageButton != null) {
            return; // status bar pages items already created
        }

        firstPageButton = createFirstPageButton(pageActions);
        previousPageButton = createPreviousPageButton(pageActions);
        nextPageButton = createNextPageButton(pageActions);
        JButton lastPageButton = createLastPageButton(pageActions);

        selectedPageField = createPageField(pageActions);

        JLabel pagesLabel = new JLabel(this.RESOURCES.getString("page") + ":  ");
        Font defaultFont = pagesLabel.getFont();
        Font font = new Font(defaultFont.getName(), Font.PLAIN, defaultFont.getSize());
        pagesLabel.setFont(font);
        this.selectedPageField.setFont(font);

        pagesLabel.setSize(pagesLabel.getWidth(), this.nextPageButton.getHeight());

        this.allPagesLabel = new JLabel();
        this.allPagesLabel.setSize(this.allPagesLabel.getWidth(), this.nextPageButton.getHeight());
        this.allPagesLabel.setFont(font);

        this.pagesPanel = new JPanel();
        this.pagesPanel.setLayout(new BoxLayout(this.pagesPanel, BoxLayout.X_AXIS));
        this.pagesPanel.add(pagesLabel);
        this.pagesPanel.add(this.firstPageButton);
        this.pagesPanel.add(this.previousPageButton);
        this.pagesPanel.add(this.selectedPageField);
        this.pagesPanel.add(this.nextPageButton);
        this.pagesPanel.add(lastPageButton);
        this.pagesPanel.add(this.allPagesLabel);
        // Copies the bar's enabled state only at creation; later changes to the bar are not passed
        // on here.
        this.pagesPanel.setEnabled(isEnabled());

    }

    private JButton createNextPageButton(PageActionProvider pgActions) {
        return makeNavigationButton(RESOURCES.getString("forwardToolTipText"),
                RESOURCES.getString("next"), "next16.png",
                pgActions.getNextPageAction());
    }

    private JButton createLastPageButton(PageActionProvider pgActions) {
        return makeNavigationButton(RESOURCES.getString("lastToolTipText"),
                RESOURCES.getString("last"), "last16.png",
                pgActions.getLastPageAction());
    }

    private JButton createFirstPageButton(PageActionProvider pgActions) {
        return makeNavigationButton(RESOURCES.getString("firstToolTipText"),
                RESOURCES.getString("first"), "first16.png",
                pgActions.getFirstPageAction());
    }

    private JButton createPreviousPageButton(PageActionProvider pgActions) {
        return makeNavigationButton(RESOURCES.getString("backToolTipText"),
                RESOURCES.getString("back"), "previous16.png",
                pgActions.getPreviousPageAction());

    }

    private JTextField createPageField(PageActionProvider pgActions) {
        JTextField field = new JTextField(5);
        // A JTextField with an action fires it when Enter is pressed, so typing a number and
        // pressing Enter runs the go-to-page action.
        field.setAction(pgActions.getGoToPageAction());
        field.setText("     ");
        field.setColumns(5);
        field.setMaximumSize(new Dimension(50, 25));
        return field;
    }

    /**
     * Requires the controls to exist; update calls ensureStatusBarPagesItemsExists first. Pages
     * are stored zero-based and shown one-based: with 2 columns and 3 rows the label reads "of 6"
     * and the last index is 5. Selecting page 5 shows 6 and disables next, while page 0 shows 1
     * and disables previous.
     */
    private void updatePagesItems(PageSettings pageSettings) {
        this.selectedPageField.setText(Integer.toString(pageSettings.getSelectedPage() + 1));
        this.allPagesLabel.setText("   of " + pageSettings.getColumnCount() * pageSettings.getRowCount());
        this.previousPageButton.setEnabled(pageSettings.getSelectedPage() != 0);
        int lastPage = pageSettings.getRowCount() * pageSettings.getColumnCount() - 1;
        this.nextPageButton.setEnabled(pageSettings.getSelectedPage() != lastPage);

    }

    public JTextField getSelectedPageField() {
        return selectedPageField;
    }

    /**
     * Subclasses place or remove the pages panel; update passes true to show it and false to drop
     * it.
     */
    abstract public void relayout(boolean showPages);

    /**
     * A null document leaves the bar untouched. isAncestorOf returns false while pagesPanel is
     * still null, so a document without multipage never builds the controls or triggers a
     * relayout.
     */
    protected void update(MDocument doc) {
        if (doc != null) {
            PageSettings pageSettings = doc.getPageSettings();

            if (pageSettings.isMultiPageEnabled()) {
                ensureStatusBarPagesItemsExists();
                // Relayout happens only when the panel is not already in the bar, so repeated
                // updates just refresh the numbers.
                if (!isAncestorOf(pagesPanel)) {
                    relayout(true);
                }
                updatePagesItems(pageSettings);
            } else if (isAncestorOf(pagesPanel)) {
                relayout(false);
            }
        }
    }

    private JButton makeNavigationButton(String toolTipText, String altText,
            String imageName, Action action) {
        // Look for the image.
        String imgLocation = "/com/beldetia/icons/common/" + imageName;
        // Icons are resolved from the classpath under a fixed folder; a missing file falls back to
        // a text button.
        URL imageURL = CommonStatusBar.class.getResource(imgLocation);

        // Create and initialize the button.
        JButton button = new JButton(action);

        if (imageURL != null) { // image found
            ImageIcon imageIcon = new ImageIcon(imageURL, altText);
            button.setIcon(imageIcon);
            // Clears the name text the Action put on the button, leaving only the icon; altText
            // then serves as the icon description.
            button.setText(""); // an icon-only button
        } else { // no image found
            button.setText(altText);
        }
        button.setToolTipText(toolTipText);
        button.setBorder(BorderFactory.createRaisedBevelBorder());
        button.setRolloverEnabled(true);
        button.setMaximumSize(new Dimension(25, 20));
        return button;
    }

}
