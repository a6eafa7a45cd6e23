/*
 * Builds and runs the analysis box term editor, either as a dialog for the pointed box or as rows
 * inside a preferences panel. Rows list the visible terms first, checked, followed by every other
 * known term, unchecked. EditAnalysisBoxFormBuilder lays them out with up and down buttons, and
 * the ArrangeActionListener swaps rows in the shared list and rebuilds the whole layout into the
 * same container. On OK, getDialogResult turns the checked rows, in displayed order, back into
 * terms; these are set on the box and passed to an update command. Because the row list is shared
 * by the layout, the listener and the OK action, OK sees every reorder.
 */
package beldetia.marvin.sketch.swing.modules.analysisbox;

import beldetia.marvin.common.UserSettings;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.sketch.EditorContext;
import beldetia.marvin.sketch.command.analysis.AbstractAnalysisBoxCommand;
import beldetia.marvin.sketch.hit.PointedObject;
import beldetia.marvin.sketch.swing.CommandExcecutor;
import beldetia.struc.graphics.MAnalysisBox;
import beldetia.struc.graphics.analysis.DoubleFormatter;
import beldetia.struc.graphics.analysis.Formatter;
import beldetia.struc.graphics.analysis.MAnalysisBoxTerm;

import java.awt.Container;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;

/**
 * This class implements the Edit Analysis Box Terms dialog for BeldeTia Marvin Sketch.
 */
public class EditAnalysisBoxUI {

    /**
     * Stays null when the bundle fails to load; the static block logs the error to standard error
     * instead of failing class initialisation.
     */
    private static ResourceBundle RESOURCES;

    /**
     * An error message shown when the {@code Preferences.properties} file cannot be found. <br>
     * Value: "Preferences.properties not found"
     */
    private static final String RESOURCEBUNDLE_LOAD_ERROR = "Preferences.properties not found";

    static {
        ResourceBundle rc = null;
        try {
            // The bundle name is this class's fully qualified name, resolved through
            // MolPanel.getResourceBundle.
            rc =
                    MolPanel.getResourceBundle(EditAnalysisBoxUI.class.getName());
        } catch (MissingResourceException ex) {
            System.err.println(RESOURCEBUNDLE_LOAD_ERROR + "\n" + ex.getMessage());
        }
        RESOURCES = rc;
    }

    /**
     * Opens the "Edit Analysis Box" dialog for the pointed analysis box. If the "OK" button is
     * pressed, then the terms configured in the dialog are set on the box and its contents are
     * updated.
     * 
     * @param context the editor context holding the pointed analysis box
     * @param ce the executor running the update command
     * @param window the parent of the dialog
     */
    public void showDialog(EditorContext context, CommandExcecutor ce, Window window) {
        JDialog dialog = new JDialog(window, "Edit Analysis Box");
        MAnalysisBox box = getPointedAnalysisBox(context);
        List<MAnalysisBoxTerm> visibleTerms = box.getTerms();
        TermSource.rewriteTerms(visibleTerms);
        List<TermRow> rows = createTermRowList(visibleTerms);
        // The OK action holds the same row list given to the layout, so reorders made with the
        // arrow buttons are what it reads back.
        OkAction okAction = new OkAction(dialog, rows, ce, box);
        RestoreDefaultsAction restoreDefaultsAction = new RestoreDefaultsAction(box);
        CancelAction cancelAction = new CancelAction(dialog);
        JComponent list = createLayoutFrom(dialog, rows, okAction, cancelAction, restoreDefaultsAction);
        dialog.add(list);
        // pack sizes the dialog to the form before it is centred on the parent window and shown.
        dialog.pack();
        dialog.setLocationRelativeTo(window);
        dialog.setVisible(true);
    }

    /**
     * Method to generate appropriate UI form elements ({@code TermRow}s) based on the list of
     * visible terms, followed by the remaining available terms.
     * 
     * @param visibleTerms list of all of the descriptors/term displayed currently
     */
    List<TermRow> createTermRowList(List<MAnalysisBoxTerm> visibleTerms) {
        List<TermRow> rows = new ArrayList<TermRow>();

        // TermSource.getAll supplies the pool of all terms, and each visible term removes one
        // entry with the same title from it, so a shown term never appears a second time
        // unchecked. Example: visible [B, A] with pool [A, B, C] gives rows B on, A on, C off.
        List<MAnalysisBoxTerm> remaining = TermSource.getAll();
        for (MAnalysisBoxTerm t : visibleTerms) {
            TermRow termRow = createRow(t, true);
            rows.add(termRow);
            removeWithSameTitle(remaining, t);
        }
        for (MAnalysisBoxTerm t : remaining) {
            TermRow termRow = createRow(t, false);
            rows.add(termRow);
        }

        return rows;
    }

    JComponent createLayoutFrom(final Container container,
            final List<TermRow> rows,
            Action okAction,
            Action cancelAction,
            Action restoreDefaultsAction) {

        // A new form builder is made on every call, so each reorder produces a fresh component.
        // The listener gets the same container, rows and actions, so later clicks rebuild the
        // layout the same way.
        EditAnalysisBoxFormBuilder editAnalisysBoxFormBuilder = new EditAnalysisBoxFormBuilder(RESOURCES);
        editAnalisysBoxFormBuilder.addRows(rows, new ArrangeActionListener(container, rows, okAction,
                                                                           cancelAction, restoreDefaultsAction));
        editAnalisysBoxFormBuilder.addButtonBar(okAction, cancelAction, restoreDefaultsAction);

        return editAnalisysBoxFormBuilder.build();
    }

    /**
     * Removes only the first entry whose title equals the term's title, then stops; the comparison
     * uses equals, so case matters.
     */
    private void removeWithSameTitle(List<MAnalysisBoxTerm> remaining, MAnalysisBoxTerm t) {
        Iterator<MAnalysisBoxTerm> it = remaining.iterator();
        while (it.hasNext()) {
            if (it.next().getTitle().equals(t.getTitle())) {
                it.remove();
                return;
            }
        }
    }

    private MAnalysisBox getPointedAnalysisBox(EditorContext context) {
        PointedObject po = context.getPointedObject();
        Object co = po.getContainedObject();
        // Returns null when the pointed object contains anything other than an analysis box.
        return co instanceof MAnalysisBox ? (MAnalysisBox)co : null;
    }

    private TermRow createRow(MAnalysisBoxTerm t, boolean isOn) {
        // -1 is passed when the term's formatter has no precision; isOn sets the row's initial
        // checked state.
        int precision =
                t.getFormatter().hasPrecision() ? t.getFormatter().getPrecision() : -1;
        return new TermRow(isOn, t.getTitle(), t.isNameShown(), precision);
    }

    private class ArrangeActionListener implements ActionListener {
        Container container;

        List<TermRow> rows;

        Action ok;

        Action cancel;

        Action rd;

        ArrangeActionListener(Container container, List<TermRow> rows, Action okAction,
                Action cancelAction, Action restoreDefaultsAction) {
            this.container = container;
            this.rows = rows;
            this.ok = okAction;
            this.cancel = cancelAction;
            this.rd = restoreDefaultsAction;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // Each arrow button carries the index of the row it was created for. Up swaps with the
            // row above and down with the row below; for example, up on index 2 swaps rows 1 and
            // 2. The form builder disables the first up and the last down button.
            if (e.getSource() instanceof EditAnalysisBoxFormBuilder.UpButton) {
                EditAnalysisBoxFormBuilder.UpButton b = (EditAnalysisBoxFormBuilder.UpButton)e.getSource();
                swap(b.getIndex() - 1, b.getIndex());
            } else if (e.getSource() instanceof EditAnalysisBoxFormBuilder.DownButton) {
                EditAnalysisBoxFormBuilder.DownButton b = (EditAnalysisBoxFormBuilder.DownButton)e.getSource();
                swap(b.getIndex(), b.getIndex() + 1);

            }
            // After any event the whole layout is rebuilt from the reordered list, which also
            // gives the new buttons their new indexes.
            JComponent layoutFrom = createLayoutFrom(this.container, this.rows,
                    this.ok, this.cancel, this.rd);
            refreshLayoutContainer(this.container, layoutFrom);
        }

        private void refreshLayoutContainer(Container layoutContainer,
                JComponent layoutFrom) {
            // A dialog has its content pane replaced and setVisible called again, while a panel is
            // revalidated and repainted. Any other container type is left unchanged.
            if (layoutContainer instanceof JDialog) {
                JDialog actualDialog = (JDialog)layoutContainer;
                actualDialog.getContentPane().removeAll();
                actualDialog.getContentPane().add(layoutFrom);
                actualDialog.setVisible(true);
            } else if (layoutContainer instanceof JPanel) {
                JPanel actualPanel = (JPanel)layoutContainer;
                actualPanel.removeAll();
                actualPanel.add(layoutFrom);
                actualPanel.revalidate();
                actualPanel.repaint();
            }
        }

        /**
         * Swaps in place in the shared list, so holders of that list, such as the OK action, see
         * the new order.
         */
        private void swap(int i, int j) {
            TermRow tmp = this.rows.get(i);
            this.rows.set(i, this.rows.get(j));
            this.rows.set(j, tmp);
        }

    }

    /**
     * Updates the given settings on the basis of the terms configured in the given rows.
     * 
     * @param settings the settings to update
     * @param rows the rows of the dialog
     */
    public void handlePreferencesOkAction(final UserSettings settings, final List<TermRow> rows) {
        // Joins the toString form of each checked term with no separator, the same string format
        // the preferences page stores.
        List<MAnalysisBoxTerm> dialogResult = getDialogResult(rows);
        StringBuilder sb = new StringBuilder();
        for (MAnalysisBoxTerm term : dialogResult) {
            sb.append(term.toString());
        }
        settings.setAnalysisBoxTerms(sb.toString());
    }

    /**
     * Reads collection of UI row elements ({@link TermRow} instances) and collect results
     * corresponding to current states of form.
     * 
     * @param rows collection of {@link TermRow} instances
     */
    List<MAnalysisBoxTerm> getDialogResult(List<TermRow> rows) {
        // Only checked rows become terms and they keep the row order, so the displayed order
        // becomes the term order.
        List<MAnalysisBoxTerm> newTerms = new ArrayList<MAnalysisBoxTerm>();
        for (TermRow row : rows) {
            if (row.getCalculateCheckBox().isSelected()) {
                MAnalysisBoxTerm term = getTerm(row);
                newTerms.add(term);
            }
        }
        return newTerms;
    }

    private MAnalysisBoxTerm getTerm(TermRow row) {
        // The checkbox text is used as the title for looking up the term's definition in
        // TermSource.
        MAnalysisBoxTerm t = TermSource.getTermByTitle(row.getCalculateCheckBox().getText());
        Formatter formatter;
        // Precision is read from the row's text field only when the source formatter has one; the
        // trimmed text must parse as an int, or Integer.parseInt throws NumberFormatException.
        if (t.getFormatter().hasPrecision()) {
            formatter = new DoubleFormatter(Integer.parseInt(row.getPrecisionField().getText().trim()));
        } else {
            formatter = t.getFormatter();
        }
        // The new term copies the title and term from the source and takes the show-name flag from
        // the row.
        return new MAnalysisBoxTerm(t.getTitle(), t.getTerm(), formatter,
                               row.getShowNameCheckBox().isSelected());
    }

    private class RestoreDefaultsAction extends AbstractAction {
        private final MAnalysisBox box;

        RestoreDefaultsAction(MAnalysisBox box) {
            super("Restore defaults");
            this.box = box;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // Sets the default terms on the box directly; the rows and layout are not rebuilt, and
            // no update command runs here.
            this.box.setTerms(TermSource.getDefaults());
        }
    }

    private class CancelAction extends AbstractAction {
        JDialog frame;

        CancelAction(JDialog frame) {
            super("Cancel");
            this.frame = frame;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // Hides and disposes the dialog without touching the box, so changes made in the rows
            // are dropped.
            this.frame.setVisible(false);
            this.frame.dispose();
        }
    }

    private class OkAction extends AbstractAction {
        JDialog frame;

        List<TermRow> rows;

        CommandExcecutor ce;

        private MAnalysisBox box;

        OkAction(JDialog frame, List<TermRow> rows, CommandExcecutor ce, MAnalysisBox box) {
            super("OK");
            this.frame = frame;
            this.rows = rows;
            this.ce = ce;
            this.box = box;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            List<MAnalysisBoxTerm> terms = getDialogResult(this.rows);
            // The box gets the new terms before the update command is run through the executor,
            // and only then is the dialog closed.
            this.box.setTerms(terms);
            this.ce.execute(new UpdateBoxCommand(terms, this.box));
            this.frame.setVisible(false);
            this.frame.dispose();
        }
    }

    private class UpdateBoxCommand extends AbstractAnalysisBoxCommand {
        private MAnalysisBox box;

        UpdateBoxCommand(List<MAnalysisBoxTerm> terms, MAnalysisBox box) {
            super(terms);
            this.box = box;
        }

        @Override
        public void execute(EditorContext context) {
            // Ignores the given context and updates the box it was created with through
            // MAnalysisBoxUpdater.
            MAnalysisBoxUpdater updater = new MAnalysisBoxUpdater(this.box);
            updater.updateContents();
        }

    }
}
