/*
 * Shows HBDA results in a Swing view. Without mscalc it uses the inherited display; with mscalc it
 * builds one ResultView for a single result molecule, with the molecule and its property text on
 * top and, when the MChart module loads, a chart and a table of acceptor and donor counts against
 * pH. The plugin's result types decide which series are charted.
 */
package beldetia.marvin.calculations;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.marvin.plugin.CalculatorPluginDisplay;
import beldetia.marvin.plugin.PluginException;
import beldetia.marvin.plugin.gui.ResultView;
import beldetia.marvin.util.MarvinModule;
import beldetia.struc.Molecule;

import java.awt.Color;
import java.awt.Component;

public class HBDAPluginDisplay extends CalculatorPluginDisplay {

  public HBDAPluginDisplay() {
  }

  public synchronized void setPlugin( CalculatorPlugin plugin) {
    super.setPlugin( plugin);
  }

  /**
   * Several molecules can be shown only for plain results; the pH series view handles just one
   * molecule.
   */
  public boolean isMultipleDisplay() {
    return !((HBDAPlugin)getPlugin()).isMsCalc();
  }


  public Component getResultComponent() throws PluginException {

    HBDAPlugin plugin = (HBDAPlugin)getPlugin();

    if (!plugin.isMsCalc()) {
      return super.getResultComponent();
    }
    // No result molecule yields null, and more than one is rejected, since the plugin holds a
    // single set of series arrays.
    if (resultMolList==null || resultMolList.isEmpty()) {
			return null;
    }
    if (resultMolList.size() > 1) {
			throw new PluginException("HBDA cannot display microspecies data for more molecules.");
    }

		MolPanel mpan = null;
        			
    // The view receives the parent when it is a MolPanel, and null otherwise.
    if (parent instanceof MolPanel ) {
      mpan = (MolPanel)parent;
    }

    ResultView view = createResultView(
      "H Bond Donor/Acceptor",
			mpan
		);

    Molecule mol = (Molecule)resultMolList.get( 0);

    String text = appendpHText( getPropertyText(mol) );

    view.setTopMolViewer( mol, text );

		view.setMenu();
    MarvinModule chart = (MarvinModule)MarvinModule.load("MChart", null);
		if(chart!=null){

      // Bit 1 means acceptors are shown and bit 2 means donors are shown. The list is checked for
      // the "msacc" and "msdon" types, and for "acc" and "don", which the scan covers as well.
      int mstypes = 0;
      Object[] types = plugin.getResultTypes();
      boolean isMSCalc = plugin.isMsCalc();

      // Matching is on exact names, so count types such as accsitecount set no bit.
      for(int i=0; i<types.length && isMSCalc; i++){
        if ("msacc".equalsIgnoreCase(types[i].toString()) || "acc".equalsIgnoreCase(types[i].toString())) {
          mstypes |= 1;
        }
        else if("msdon".equalsIgnoreCase(types[i].toString()) || "don".equalsIgnoreCase(types[i].toString())){
          mstypes |= 2;
        }
      }

      // Sample labels come from the plugin's pH points, and each row of values lines up with them.
      String[] labels = getLabels( plugin.getpHs());
      double[][] values = null;

      String[] legendlabels = null;
      Color[] colors = null;
      String header = null;

      switch (mstypes) {
        case 1:
          values = new double[1][];
          values[0] = plugin.getMsAcceptorCounts();
          colors = new Color[] {Color.red};
          legendlabels = new String[] {"Acc"};
          header = "| pH| Acc";
          break;
        case 2:
			    values = new double[1][];
          values[0] = plugin.getMsDonorCounts();
          colors = new Color[] {Color.blue};
          legendlabels = new String[] {"Don"};
          header = "| pH| Don";
          break;
        // With both series, donors come first, so values, colors, legend labels and table header
        // all list Don before Acc in the same order.
        case 3:
			    values = new double[2][];
          values[0] = plugin.getMsDonorCounts();
          values[1] = plugin.getMsAcceptorCounts();
          colors = new Color[] {Color.blue,Color.red};
          legendlabels = new String[] {"Don","Acc"};
          header = "| pH| Don| Acc";
          break;
        default:
          break;
      }

			chart.modfunc(new Object[] {"setSeriesColors", colors});
			chart.modfunc(new Object[] {"setTitle", "H bond donor/acceptor sites"});
			chart.modfunc(new Object[] {"setSampleLabels", labels});
			chart.modfunc(new Object[] {"setSampleValues", values });
			chart.modfunc(new Object[] {"setRange",new double[] {0.0, Double.NEGATIVE_INFINITY}});
			chart.modfunc(new Object[] {"setLegendLabels", legendlabels});
			chart.modfunc(new Object[] {"setSampleHighlightOn", new Boolean(true)});
			view.setChart(chart);
      view.setBottomTextArea(getTableText(header,labels,values));
		}
		else{
			// Without the chart module only the molecule view is built.
			System.err.println("Could not load chart.jar.");
    }
    view.build();
    return view;
  }
}
