/*
 * Supplies the analysis box preferences page. It reads the stored term string from UserSettings,
 * or stores the default terms when none is stored. It then turns the terms into rows with
 * EditAnalysisBoxUI and lays them out inside one reused panel. OK writes the checked rows back to
 * the settings. Cancel rebuilds the rows from the stored settings, and Restore Defaults rebuilds
 * them from the defaults; both then redraw the panel. createAndInitializeComponent must run first,
 * because it sets the settings and UI that every handler uses.
 */
package beldetia.marvin.sketch.swing.modules.analysisbox;

import beldetia.marvin.common.UserSettings;
import beldetia.marvin.spi.ui.AbstractConfigurationPanel;
import beldetia.marvin.swing.DelegatingAction;
import beldetia.struc.graphics.MAnalysisBox;
import beldetia.struc.graphics.analysis.MAnalysisBoxTerm;

import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * This class implements the Analysis Box Term Set preferences dialog for BeldeTia Marvin Sketch.
 */
public class AnalysisBoxPreferencesDialogProvider extends AbstractConfigurationPanel {
    private EditAnalysisBoxUI ui = null;

    private UserSettings settings = null;

    private List<TermRow> actualRows = null;

    private JComponent layout = null;

    private JPanel panel = new JPanel();

    @Override
    public JComponent createAndInitializeComponent(final UserSettings settings,
            Map<Integer, DelegatingAction> uiActions) {
        this.settings = settings;
        registerActionHandlers(uiActions);
        if (this.ui == null) this.ui = new EditAnalysisBoxUI();
        this.actualRows = this.ui.createTermRowList(getActualTermsSettings());
        this.layout = this.ui.createLayoutFrom(this.panel, this.actualRows, null, null, null);
        this.panel.add(this.layout);
        return this.panel;
    }

    private List<MAnalysisBoxTerm> getActualTermsSettings() {
        List<MAnalysisBoxTerm> ret;
        String analysisBoxSettings = this.settings.getAnalysisBoxTerms();
        // An absent or empty stored string falls back to the default terms and saves them at once,
        // so later reads find a non-empty value.
        if (analysisBoxSettings == null || "".equals(analysisBoxSettings)) {
            ret = TermSource.getDefaults();
            this.settings.setAnalysisBoxTerms(getSettingsFromTerms(ret));
        } else {
            ret = MAnalysisBox.getTermsFromString(analysisBoxSettings);
            // Parsed terms go through TermSource.rewriteTerms before they become rows, as the edit
            // dialog does with a box's terms.
            TermSource.rewriteTerms(ret);
        }
        return ret;
    }

    @Override
    protected void handleOkAction() {
        super.handleOkAction();
        List<MAnalysisBoxTerm> dialogResult = this.ui.getDialogResult(this.actualRows);
        String termSettings = getSettingsFromTerms(dialogResult);
        this.settings.setAnalysisBoxTerms(termSettings);
    }

    private String getSettingsFromTerms(List<MAnalysisBoxTerm> dialogResult) {
        StringBuilder sb = new StringBuilder();
        for (MAnalysisBoxTerm term : dialogResult) {
            sb.append(term.toString());
        }
        return sb.toString();
    }

    @Override
    protected void handleCancelAction() {
        super.handleCancelAction();
        // Discards unsaved edits by rebuilding the rows from the stored string, which only OK
        // updates.
        this.actualRows = this.ui.createTermRowList(getActualTermsSettings());
        refreshPanel();
    }

    @Override
    protected void handleHelpAction() {
        super.handleHelpAction();
    }

    @Override
    protected void handleRestoreDefaultsAction() {
        super.handleRestoreDefaultsAction();
        this.actualRows = this.ui.createTermRowList(TermSource.getDefaults());
        refreshPanel();
    }

    private void refreshPanel() {
        this.layout = this.ui.createLayoutFrom(this.panel, this.actualRows, null, null, null);
        // The old layout is removed before the new one is added so the panel holds a single
        // layout; revalidate and repaint make Swing show the change.
        this.panel.removeAll();
        this.panel.add(this.layout);
        this.panel.revalidate();
        this.panel.repaint();
    }

    @Override
    public String getName() {
        return "Analysis Box"; // $NON-NLS-1$
    }

    @Override
    public int getOrder() {
        return 10;
    }
}
