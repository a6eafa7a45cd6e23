package beldetia.marvin.plugin.gui;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.swing.ActionMenuItem;
import beldetia.marvin.swing.BasicActions;
import beldetia.marvin.util.MarvinModule;
import beldetia.marvin.util.SwingUtil;
import beldetia.marvin.view.swing.ViewPanel;
import beldetia.marvin.view.swing.modules.MolsView;
import beldetia.struc.Molecule;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * Window content of a plugin result over a pH range: the molecule with its results on top, the
 * chart beside it, the values as a table text at the bottom. The parts are set first, then
 * {@link #build()} lays them out.
 */
public class ResultView extends JPanel {

    /**
     * Pixel size of the molecule cell; the bottom text area is twice as wide.
     */
    private static final int MOL_SIZE = 250;

    private final String title;
    private final MolPanel parent;
    private Component molViewer = null;
    private MarvinModule chart = null;
    private JTextArea textArea = null;
    /**
     * Each part stays null until its setter is called, and build leaves out the parts that are
     * null.
     */
    private JMenuBar menuBar = null;

    /**
     * @param parent the panel the plugin was started from, null if none
     */
    public ResultView(String title, MolPanel parent) {
        super(new BorderLayout());
        this.title = title;
        this.parent = parent;
    }

    /**
     * The molecule (by {@link MolsView}) with the text above it.
     */
    public void setTopMolViewer(Molecule mol, String text) {
        // A one-cell view: one column and one visible row for the single molecule.
        MolsView mv = new MolsView();
        mv.setMols(new Molecule[] {mol});
        mv.setCols(1);
        mv.setVisibleRows(1);
        mv.setSize(MOL_SIZE);
        ViewPanel vp = mv.createViewPanel();
        vp.setM(0, mol);
        vp.setL(0, text);
        molViewer = vp;
    }

    /**
     * A chart module (MChart); its "getComponent" function gives the chart component.
     */
    public void setChart(MarvinModule chart) {
        this.chart = chart;
    }

    public void setBottomTextArea(String text) {
        textArea = new JTextArea(text);
        // Monospaced, so that the columns of the table text line up.
        textArea.setFont(new Font("Monospaced", Font.PLAIN, 12));
        textArea.setEditable(false);
    }

    /**
     * The menu bar: File, Close (closes the window).
     */
    public void setMenu() {
        Action close = new AbstractAction() {
            public void actionPerformed(ActionEvent ev) {
                Window w = SwingUtilities.getWindowAncestor(ResultView.this);
                // With a parent panel the window is unregistered through it; without one it is
                // disposed here.
                if (w != null && parent != null) {
                    parent.unregWindow(w);
                } else if (w != null) {
                    w.dispose();
                }
            }
        };
        SwingUtil.initAction(close, BasicActions.RESOURCES, "close", null);
        JMenu file = BasicActions.createFileMenu();
        file.add(new ActionMenuItem(close));
        menuBar = new JMenuBar();
        menuBar.add(file);
    }

    /**
     * Lays out the parts that were set.
     */
    public void build() {
        // Clearing first lets build run again after parts change without adding them twice.
        removeAll();
        if (menuBar != null) {
            add(menuBar, BorderLayout.NORTH);
        }
        // One row with any number of columns, so the molecule and the chart share the width
        // equally.
        JPanel top = new JPanel(new GridLayout(1, 0));
        top.setBorder(BorderFactory.createTitledBorder(title));
        if (molViewer != null) {
            top.add(molViewer);
        }
        // The chart is asked for its component by name; a result that is not a Component leaves
        // the chart out.
        Object c = (chart != null) ? chart.modfunc(new Object[] {"getComponent", null}) : null;
        if (c instanceof Component) {
            top.add((Component) c);
        }
        add(top, BorderLayout.CENTER);
        if (textArea != null) {
            JScrollPane sp = new JScrollPane(textArea);
            // 500 by 150 pixels: as wide as two molecule cells.
            sp.setPreferredSize(new Dimension(2 * MOL_SIZE, 150));
            add(sp, BorderLayout.SOUTH);
        }
    }
}
