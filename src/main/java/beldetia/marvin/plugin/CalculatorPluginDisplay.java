package beldetia.marvin.plugin;

import beldetia.common.util.MProgressMonitor;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.plugin.gui.ResultView;
import beldetia.marvin.view.swing.ViewPanel;
import beldetia.marvin.view.swing.modules.MolsView;
import beldetia.struc.Molecule;

import java.awt.Component;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Shows the results of a calculator plugin in the editor and the viewer: the result molecules
 * (atom results as atom labels, molecule results as text under the molecule) in a viewer panel.
 * <p>
 * The {@link PluginManager} sets the plugin, the parameters and the parent panel, calls
 * {@link #store()} after each calculation and shows {@link #getResultComponent()} in a window.
 * Stored results pile up while the window is open if {@link #isMultipleDisplay()}; {@link #pop()}
 * drops the last one again. A plugin class X may have its own display class XDisplay.
 * </p>
 */
public class CalculatorPluginDisplay {

    /**
     * Cell size of the default view.
     */
    private static final int CELL_SIZE = 250;

    /**
     * Cell layout of the views made here: the molecule with a text area (HTML) under it.
     */
    private static final String TEXT_LAYOUT = ":2:1:M:0:0:1:1:c:b:1:1:T:1:0:1:1:c:b:0:1";

    /**
     * The stored results, one entry per calculation (a result molecule by default).
     */
    protected List resultMolList = null;

    /**
     * The panel the plugin was started from (set by the PluginManager).
     */
    protected Component parent = null;

    /**
     * The title of the result window (set by the PluginManager).
     */
    String title = null;

    private CalculatorPlugin plugin = null;

    public synchronized void setPlugin(CalculatorPlugin plugin) {
        this.plugin = plugin;
    }

    public CalculatorPlugin getPlugin() {
        return plugin;
    }

    /**
     * Reads the display's own parameters; the plugin gets the same parameters.
     */
    public void setParameters(Properties params) {
    }

    public String getTitle() {
        return title;
    }

    /**
     * The progress monitor of the calculation, null for none.
     */
    public MProgressMonitor getProgressMonitor(Component parent) {
        return null;
    }

    /**
     * True if results of several calculations can be shown together.
     */
    public boolean isMultipleDisplay() {
        return true;
    }

    /**
     * Stores the result of the last calculation.
     */
    public void store() throws PluginException {
        // A calculation without a result molecule stores nothing.
        Molecule mol = plugin.getResultMolecule();
        if (mol != null) {
            // The list is created on the first stored result, so clear() and pop() must accept
            // null.
            if (resultMolList == null) {
                resultMolList = new ArrayList();
            }
            resultMolList.add(mol);
        }
    }

    /**
     * Drops the last stored result.
     */
    public void pop() {
        // Does nothing when nothing is stored.
        if (resultMolList != null && !resultMolList.isEmpty()) {
            resultMolList.remove(resultMolList.size() - 1);
        }
    }

    /**
     * Drops all stored results.
     */
    public void clear() {
        if (resultMolList != null) {
            resultMolList.clear();
        }
    }

    /**
     * The stored result molecules in a viewer, with their result texts; null if there is none.
     */
    public Component getResultComponent() throws PluginException {
        if (resultMolList == null || resultMolList.isEmpty()) {
            return null;
        }
        Molecule[] mols = new Molecule[resultMolList.size()];
        resultMolList.toArray(mols);
        // Two columns, two visible rows; the dimension of the first molecule is used for all of
        // them.
        ViewPanel vp = createViewPanel(mols, 2, 2, CELL_SIZE, mols[0].getDim());
        // A null viewer is returned as null, which the caller treats as no result.
        for (int i = 0; vp != null && i < mols.length; i++) {
            // Each cell's text is its result properties followed by the pH, e.g. "charge: 0.1, pH:
            // 7.4".
            vp.setT(i, appendpHText(getPropertyText(mols[i])));
        }
        return vp;
    }

    /**
     * Creates a viewer (by {@link MolsView}) of the molecules, each in a cell of the given size with
     * a text area under it.
     * @param cols the number of columns
     * @param visibleRows the number of rows shown at once
     * @param dim the dimension of the view (2 or 3)
     */
    protected ViewPanel createViewPanel(Molecule[] mols, int cols, int visibleRows, int size, int dim) {
        return createViewPanel(mols, cols, visibleRows, new Dimension(size, size), dim);
    }

    protected ViewPanel createViewPanel(Molecule[] mols, int cols, int visibleRows, Dimension size, int dim) {
        MolsView mv = new MolsView();
        mv.setMols(mols);
        mv.setDim(dim);
        mv.setCols(cols);
        mv.setVisibleRows(visibleRows);
        mv.setSize(size.width);
        ViewPanel vp = mv.createViewPanel();
        if (vp == null) {
            return null;
        }
        // MolsView's cells have a one-line label and leave the loading to a table; here each result
        // gets a text area and every molecule a cell of its own.
        int c = Math.min(mols.length, cols);
        Properties props = new Properties();
        props.put("rows", String.valueOf((mols.length + c - 1) / c));
        props.put("layout", TEXT_LAYOUT);
        // The molecule cell gets the given width and height.
        props.put("param", ":M:" + size.width + ":" + size.height + ":T:12:0:r");
        vp.setProperties(props);
        // Molecules are set after the properties, once the layout defining the cells is in place.
        for (int i = 0; i < mols.length; i++) {
            vp.setM(i, mols[i]);
        }
        return vp;
    }

    /**
     * A window content with a molecule viewer, a chart and a table text.
     */
    protected ResultView createResultView(String title, MolPanel mpan) {
        return new ResultView(title, mpan);
    }

    /**
     * The results stored as molecule properties: "type: value" for each, separated by commas.
     */
    protected String getPropertyText(Molecule mol) {
        StringBuilder s = new StringBuilder();
        Molecule input = plugin.getOriginalMolecule();
        for (String key : mol.properties().getKeys()) {
            // The result molecule is a copy of the input, so it also carries the input's own
            // properties; only the results are shown.
            if (input != null && input.properties().get(key) != null) {
                // A result stored under a key the input already had is hidden as well.
                continue;
            }
            String value = mol.getProperty(key);
            // Keys are shown by the plugin's type string; an empty or null value leaves only that
            // name.
            s.append(s.length() > 0 ? ", " : "").append(plugin.getTypeString(key));
            if (value != null && value.length() > 0) {
                s.append(": ").append(value);
            }
        }
        return s.toString();
    }

    /**
     * Appends the pH of the calculation, if it has one, to the text.
     */
    protected String appendpHText(String text) {
        double pH = plugin.getpH();
        // NaN means the calculation has no pH; the text is then returned unchanged, even if null.
        if (Double.isNaN(pH)) {
            return text;
        }
        String s = "pH: " + plugin.format(pH);
        // An empty or null text gives "pH: 7.4" alone; otherwise it is appended as ", pH: 7.4".
        return (text == null || text.length() == 0) ? s : text + ", " + s;
    }

    /**
     * The values formatted with the plugin's precision, e.g. the pH values of a chart.
     */
    protected String[] getLabels(double[] values) {
        String[] labels = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            labels[i] = plugin.format(values[i]);
        }
        return labels;
    }

    /**
     * A table as text: the header, then a row for each label with the values of each series
     * (values[series][row]), columns separated by "|".
     */
    protected String getTableText(String header, String[] labels, double[][] values) {
        StringBuilder s = new StringBuilder();
        if (header != null) {
            s.append(header).append('\n');
        }
        // Null values give the header alone. Each series must hold at least labels.length values:
        // labels {"1", "2"} with two series give "| 1| a| b" and "| 2| c| d".
        for (int i = 0; values != null && i < labels.length; i++) {
            s.append("| ").append(labels[i]);
            for (int j = 0; j < values.length; j++) {
                s.append("| ").append(plugin.format(values[j][i]));
            }
            s.append('\n');
        }
        return s.toString();
    }
}
