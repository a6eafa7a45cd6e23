/*
 * Builds and drives the pKa result panel. setContent stores the result and keeps only species
 * whose distribution reaches a gate somewhere. It builds one descriptor per kept species and fills
 * the chart, the numeric table and the species strip from them. Picking a strip column shows that
 * species' molecule, marks its table column and adds its value labels and highlight to the chart;
 * a right-click resets to the input molecule. Selecting table rows shades the matching pH range on
 * the chart. Filtered positions index descriptors, strip columns and table columns, and
 * relevantMSIndexes maps them back to the result's species indexes.
 */
package beldetia.calculations.ui.pka.result;

import beldetia.calculations.ui.pka.PKACalculatorDisplay;
import beldetia.calculations.ui.pka.PKAPredictionSettings;
import beldetia.marvin.swing.moleculeview.MoleculeViewComponent;
import beldetia.marvin.util.ColorGenerator;
import beldetia.struc.Molecule;

import com.beldetia.chart.dataset.DataSet;
import com.beldetia.chart.dataset.DataSource;
import com.beldetia.chart.dataset.DataSourceFactory;
import com.beldetia.chart.dataset.Interval;
import com.beldetia.chart.gui.DefaultChartComponent;
import com.beldetia.chart.model.Chart;
import com.beldetia.chart.model.ChartEntry;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

/**
 * Displays pKa calculation results: the molecule with a table of the species distributions,
 * and the distribution chart with the relevant species listed above it.
 */
public class PKAResultView extends JComponent {

    private MoleculeViewComponent moleculeView;
    private JTable infoTable;
    private PKAChart pKaChart;
    private JSplitPane moleculePane;
    private JPanel chartPane;
    private JSplitPane mainPane;
    private JTable moleculeList;
    private MSDescriptorRenderer cellRenderer;
    /**
     * These renderers are swapped onto numeric-table columns to mark the picked species;
     * selectionRenderer copies the info table's selection background.
     */
    private final DefaultTableCellRenderer defaultRenderer;
    private final DefaultTableCellRenderer selectionRenderer;
    private JLabel chartTitle;

    /**
     * Filtered position of the species picked in the strip, or -1 for none; table column
     * selectedMSIndex + 1 is the one that carries selectionRenderer.
     */
    private int selectedMSIndex = -1;
    /**
     * Kept so that updateChart can remove the previous species' text entry before adding the next
     * one.
     */
    private ChartEntry infoEntry;
    private MSDescriptor[] descriptors;
    private final Color gridColor = new Color(220,220,220);
    /**
     * A species is shown only if its distribution reaches this value at one or more pH points.
     */
    private static final double RELEVANT_MS_GATE = 0.1;
    /**
     * Maps a filtered position to the species index used by the calculation result; rebuilt on
     * each setContent.
     */
    private List<Integer> relevantMSIndexes = null;


    /**
     * Set by setContent and null until then; both selection listeners read it.
     */
    private PKACalculatorDisplay.PKAResult calculationResult;
    private final PKAPredictionSettings settings;


    /**
     * settings must be assigned before getMainPane runs, because the lazy getters it triggers read
     * colors from it. Building the main pane also creates the info table, whose selection
     * background selectionRenderer copies.
     */
    public PKAResultView(PKAPredictionSettings settings) {
        this.settings = settings;
        setLayout(new BorderLayout());
        add(getMainPane(), BorderLayout.CENTER);

        selectionRenderer = new DefaultTableCellRenderer();
        selectionRenderer.setBackground(getInfoTable().getSelectionBackground());
        defaultRenderer = new DefaultTableCellRenderer();

    }


    private JSplitPane getMainPane() {
        if (mainPane == null) {
            // The molecule side goes on the left and receives 20% of any extra width when the pane
            // is resized.
            mainPane =
                    new JSplitPane(JSplitPane.HORIZONTAL_SPLIT,  true, getMoleculePane(), getChartPane());
            mainPane.setResizeWeight(0.2);
            mainPane.setDoubleBuffered(true);
            mainPane.setContinuousLayout(true);
        }
        return mainPane;
    }

    private JPanel getChartPane() {

        if (chartPane == null) {

            DefaultChartComponent chartComponent = getPkaChart();
            chartComponent.setPreferredSize(new Dimension(100, 100));
            JPanel chartPanel = new JPanel(new BorderLayout());
            JPanel titlePanel = new JPanel();
            titlePanel.setLayout(new BoxLayout(titlePanel, BoxLayout.X_AXIS));
            titlePanel.add(Box.createHorizontalGlue());
            titlePanel.add(getChartTitle());
            titlePanel.add(Box.createHorizontalGlue());
            chartPanel.add(titlePanel, BorderLayout.NORTH);
            chartPanel.add(chartComponent, BorderLayout.CENTER);
            titlePanel.setBackground(settings.getBackground());


            // The species strip sits above the chart, and the chart title is centered between two
            // horizontal glues.
            JScrollPane msPane = new JScrollPane(getMoleculeList());
            msPane.setSize(50,50);
            chartPane = new JPanel();
            chartPane.setLayout(new BorderLayout());
            chartPane.add(msPane, BorderLayout.NORTH);
            chartPane.add(chartPanel, BorderLayout.CENTER);
        }
        return chartPane;
    }


    private JTable getMoleculeList() {
        if (moleculeList == null) {
            moleculeList = new JTable();
            moleculeList.setGridColor(gridColor);
            cellRenderer = new MSDescriptorRenderer();
            moleculeList.setRowHeight(100);
            moleculeList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            moleculeList.setPreferredScrollableViewportSize(new Dimension(50,100));
            // A species is picked by column, not by row, because the strip has one row and one
            // column per species.
            moleculeList.setRowSelectionAllowed(false);
            moleculeList.setColumnSelectionAllowed(true);
            moleculeList.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
            moleculeList.getColumnModel().getSelectionModel().addListSelectionListener(new ListSelectionListener() {
                @Override
                public void valueChanged(ListSelectionEvent e) {
                    // Runs on each column-selection change; an emptied selection gives -1, which
                    // resets the view.
                    setSelectedMSpecies(moleculeList.getSelectedColumn());
                }
            });
            moleculeList.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    // A right-click (BUTTON3) clears both the picked species and the strip's
                    // column selection.
                    if (e.getButton() == MouseEvent.BUTTON3) {
                        setSelectedMSpecies(-1);
                        moleculeList.getColumnModel().getSelectionModel().clearSelection();
                    }
                }
            });
        }
        return moleculeList;
    }

    private PKAChart getPkaChart() {
        if (pKaChart == null) {
            pKaChart = new PKAChart();
            // This color shades the pH interval chosen in the info table.
            pKaChart.selectionColor = settings.getSelectionBackground();
            pKaChart.getOptions().setBackgroundColor(settings.getBackground());
            pKaChart.getOptions().setHighlightColor(settings.getForeground());
            pKaChart.getOptions().setGridlineColor(gridColor);

        }

        return pKaChart;

    }

    private JSplitPane getMoleculePane() {
        if (moleculePane == null) {
            moleculePane =
                    new JSplitPane(JSplitPane.VERTICAL_SPLIT,  true, getMoleculeViewer(), new JScrollPane(getInfoTable()));
            moleculePane.setResizeWeight(0.5);
            moleculePane.setDoubleBuffered(true);
            moleculePane.setContinuousLayout(true);
        }
        return moleculePane;
    }

    private JTable getInfoTable() {
        if (infoTable == null) {
            infoTable = new JTable();
            infoTable.setGridColor(gridColor);
            infoTable.setSelectionBackground(settings.getSelectionBackground());
            infoTable.setBackground(settings.getBackground());
            // Only one contiguous range of rows can be selected, and the listener turns it into
            // one pH interval.
            infoTable.setSelectionMode(ListSelectionModel.SINGLE_INTERVAL_SELECTION);
            infoTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
                @Override
                public void valueChanged(ListSelectionEvent e) {
                    int minIdx = infoTable.getSelectionModel().getMinSelectionIndex();
                    // -1 means the selection was cleared; the chart's shaded interval is left as
                    // it was.
                    if (minIdx < 0) {
                        return;
                    }
                    double start = calculationResult.getpHs()[minIdx];

                    int idx = infoTable.getSelectionModel().getMaxSelectionIndex();
                    // The interval ends at the pH of the row after the last selected row, so a
                    // single row still covers a range; at the last row it stops at that row's pH.
                    // Example with 10 rows: rows 2 to 4 give pHs[2] to pHs[5], and row 9 alone
                    // gives pHs[9] to pHs[9].
                    double end = calculationResult.getpHs()[idx + 1 < calculationResult.getpHs().length ? idx + 1 : idx];

                    setSelectedInterval(new Interval<Double>(start, end));
                }
            });
        }
        return infoTable;
    }



    private MoleculeViewComponent getMoleculeViewer() {
        if (moleculeView == null) {
            moleculeView = new MoleculeViewComponent();
            moleculeView.setRelativeScaleFactor(0.85);
        }
        return moleculeView;
    }

    /**
     * Must run before any species or table selection, because those listeners read
     * calculationResult; the new table model has rows only after fillTable.
     */
    public void setContent(PKACalculatorDisplay.PKAResult result) {
        this.calculationResult = result;

        getMoleculeViewer().setMolecule(result.getCalcMolecule());

        // Black, dark gray and the settings' background and selection colors are passed to the
        // generator as colors already in use.
        List<Color> used = new ArrayList<Color>();
        used.add(Color.black);
        used.add(Color.darkGray);
        used.add(settings.getBackground());
        used.add(settings.getSelectionBackground());
        used.add(settings.getSelectionForeground());

        // Colors are generated for every species in the result but taken by filtered position i.
        // fillChart reuses descriptors[i].getColor(), so a species' strip bar and its chart curve
        // share a color.
        List<Color> colors = ColorGenerator.generateColors(calculationResult.getMsCount(), used);
        relevantMSIndexes = relevantMSIndexes(RELEVANT_MS_GATE);
        // Reset because filtered positions from a previous result no longer match the new
        // descriptors.
        selectedMSIndex = -1;
        descriptors = new MSDescriptor[relevantMSIndexes.size()];
        for (int i = 0; i < relevantMSIndexes.size(); i++) {
            final Molecule msmol = calculationResult.getMsMolecule(relevantMSIndexes.get(i));
            // Prepares the species molecule for display: S-groups are ungrouped and extra labels
            // cleared, and it is dearomatized unless the input was aromatized.
            msmol.ungroupSgroups();
            msmol.clearExtraLabels();
            if (!calculationResult.isInputMoleculeAromatized()) {
                msmol.dearomatize();
            }

            // Display indices start at 1, and labels follow the original species index rather
            // than the filtered position i.
            descriptors[i] =
                    new MSDescriptor(i + 1,
                            msmol,
                            colors.get(i),
                            getLegendLabel(relevantMSIndexes.get(i)));
        }

        // fillChart reads the descriptor colors, so it must run after the loop above; fillTable
        // and fillMS also rely on relevantMSIndexes and descriptors.
        fillChart();
        fillTable();
        fillMS();
        // Overflow results are labeled as macrospecies, all others as microspecies.
        getChartTitle().setText(result.isOverflowCalculation() ? "Macrospecies distribution" : "Microspecies distribution");
    }

    private JLabel getChartTitle() {
        if (chartTitle == null) {
            chartTitle = new JLabel("Distribution");
            chartTitle.setFont(chartTitle.getFont().deriveFont(14f));

        }
        return chartTitle;
    }

    /**
     * setModel rebuilds the table's columns from the new model, so column widths and the species
     * renderer are applied again each time.
     */
    private void fillMS() {
        TableModel model = new MSDescriptorTableModel(descriptors);
        getMoleculeList().setModel(model);
        for (int i = 0; i < getMoleculeList().getColumnModel().getColumnCount(); i++) {
            getMoleculeList().getColumnModel().getColumn(i).setPreferredWidth(100);
            getMoleculeList().getColumnModel().getColumn(i).setCellRenderer(cellRenderer);
        }


    }

    /**
     * Column 0 holds the pH values and column i + 1 the values of the i-th kept species, all
     * formatted as text with DataSourceFactory.FORMATTER.
     */
    private void fillTable() {
        final double[][] distributions = calculationResult.getMsDistributions();
        String[] headers = new String[relevantMSIndexes.size() + 1];
        headers[0] ="pH";
        for (int i = 0; i < relevantMSIndexes.size(); i++) {
            headers[i + 1] = getLegendLabel(relevantMSIndexes.get(i));
        }

        // Creates one empty row per pH point; the loops below fill them.
        TableModel model = new DefaultTableModel(headers, calculationResult.getpHs().length);

        for (int i = 0; i < calculationResult.getpHs().length; i++) {
            model.setValueAt(DataSourceFactory.FORMATTER.format(calculationResult.getpHs()[i]), i, 0);
        }

        for (int i = 0; i < relevantMSIndexes.size(); i++) {
            for (int j = 0; j < distributions[relevantMSIndexes.get(i)].length; j++) {
                model.setValueAt(DataSourceFactory.FORMATTER.format(distributions[relevantMSIndexes.get(i)][j]), j, i + 1);
            }
        }

        getInfoTable().setModel(model);
        getInfoTable().revalidate();
        getInfoTable().repaint();

    }

    private void fillChart() {

        final Chart chart = new Chart();
        final double[][] distributions = calculationResult.getMsDistributions();

        chart.setAxisXName("pH");
        chart.setAxisYName("Distribution (%)");

        // Adds one line per kept species, plotted against the pH values, in the same order and
        // colors as the strip.
        for (int i = 0; i < relevantMSIndexes.size(); i++) {
            final DataSource<String> source =
                    DataSourceFactory.createSource(calculationResult.getpHs(),
                            distributions[relevantMSIndexes.get(i)],
                            DataSet.ValueType.LINE);
            chart.add(new
                    ChartEntry(source,
                    false,
                    descriptors[i].getColor()));
        }

        getPkaChart().setChart(chart);

    }


    private void setSelectedInterval(Interval<Double> interval) {
        getPkaChart().setSelectedInterval(interval);
    }

    /**
     * index is a filtered position. On -1 the input molecule is shown again, the previously marked
     * column gets the default renderer and the chart details are removed. A new index marks table
     * column index + 1, because column 0 is pH, and passes the result's species index to
     * updateChart. Picking the current species again does nothing. If nothing was picked before,
     * selectedMSIndex + 1 is 0, so the pH column is the one reset to the default renderer.
     */
    private void setSelectedMSpecies(int index) {
        if (index < 0) {
            getMoleculeViewer().setMolecule(calculationResult.getCalcMolecule());
            getMoleculeViewer().setRelativeScaleFactor(0.85);
            getInfoTable().getColumnModel().getColumn(selectedMSIndex + 1).setCellRenderer(defaultRenderer);
            selectedMSIndex = index;
            updateChart(index);
            revalidate();
            repaint();
        } else {
            if (index != selectedMSIndex) {

                getMoleculeViewer().setMolecule(calculationResult.getMsMolecule(relevantMSIndexes.get(index)));
                getMoleculeViewer().setRelativeScaleFactor(0.85);
                getInfoTable().getColumnModel().getColumn(index + 1).setCellRenderer(selectionRenderer);
                getInfoTable().getColumnModel().getColumn(selectedMSIndex + 1).setCellRenderer(defaultRenderer);
                selectedMSIndex = index;
                updateChart(relevantMSIndexes.get(index));
                revalidate();
                repaint();
            }
        }
    }

    /**
     * index is the result's species index, or negative for none. The previous text entry is
     * removed first so that an earlier species' labels do not remain. The same distribution is
     * also set as the chart's highlight line.
     */
    private void updateChart(int index) {
        getPkaChart().getChart().remove(infoEntry);
        if (index >= 0) {
            final DataSource<String> info = DataSourceFactory.createSource(calculationResult.getpHs(),
                    calculationResult.getMsDistributions()[index], DataSet.ValueType.TEXT);
            final DataSource<String> highlight = DataSourceFactory.createSource(calculationResult.getpHs(),
                    calculationResult.getMsDistributions()[index], DataSet.ValueType.LINE);
            infoEntry = new ChartEntry(info, false, Color.black);
            getPkaChart().getChart().add(infoEntry);
            getPkaChart().setHighlight(highlight, 0.0, 0.0);
        } else {
            infoEntry = null;
            getPkaChart().setHighlight(null, null);
        }
    }

    /**
     * Example with several species: index 2 gives "%-3" for a microspecies result, or "%(" plus
     * that macrospecies' charge plus ")" for an overflow result. A single species gives just "%".
     */
    public String getLegendLabel(int index) {
        StringBuffer label = new StringBuffer("%");
        if (calculationResult.getMsCount() > 1) {
            label.append(calculationResult.isOverflowCalculation() ?
                    "(" + calculationResult.getMacroSpeciesCharge(index) + ")" :
                    "-" + (index + 1));
        }
        return label.toString();
    }

    /**
     * Returns, in ascending order, the species indexes whose distribution reaches gateValue at one
     * or more pH points; the inner loop stops at the first such point. Example with gate 0.1: a
     * row [0.0, 0.05, 0.2] is kept and a row [0.0, 0.09] is dropped. If no species passes, the
     * list is empty and no species are shown.
     */
    public List<Integer> relevantMSIndexes(double gateValue) {
        List<Integer> result = new ArrayList<Integer>();
        double[][] distributions = calculationResult.getMsDistributions();
        for (int i = 0; i < calculationResult.getMsCount(); i++) {
            boolean valid = false;
            for (int j = 0; j < distributions[i].length; j++) {
                if (distributions[i][j] >= gateValue) {
                    valid = true;
                    break;
                }
            }
            if (valid) {
                result.add(i);
            }
        }
        return result;
    }

}
