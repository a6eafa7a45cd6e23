/*
 * Displays isoelectric point results. store appends each run's result molecule and charge
 * distribution to two parallel lists, and pop and clear keep the charge list in step with that.
 * getResultComponent hands non-charge modes to the superclass view. For charge calculations it
 * builds a view with the first molecule, a table of charge per pH for every stored run and, when
 * the chart module loads, a chart of the same values.
 */
package beldetia.marvin.calculations;

import beldetia.common.util.MProgressMonitor;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.plugin.CalculatorPluginDisplay;
import beldetia.marvin.plugin.PluginException;
import beldetia.marvin.plugin.gui.ResultView;
import beldetia.marvin.swing.MDialogProgressMonitor;
import beldetia.marvin.util.MarvinModule;
import beldetia.struc.Molecule;

import java.awt.Component;
import java.util.ArrayList;

public class IsoelectricPointPluginDisplay extends CalculatorPluginDisplay
{
	/**
	 * Holds one charge distribution per stored result molecule, at the same position as that
	 * molecule in resultMolList, and is created on the first store.
	 */
	private ArrayList chargeList = null;
	
	public MProgressMonitor getProgressMonitor(Component parent)
	{
		return new MDialogProgressMonitor(parent,"Isoelectric point");
	}
	
    public void pop()
    {
        super.pop();
        // The null and size checks let pop run before any store or after clear without error.
        if(chargeList!=null && chargeList.size()>0)
        {
            chargeList.remove(chargeList.size()-1);
        }
    }

    public void clear()
    {
        super.clear();
        if(chargeList!=null)
        	chargeList.clear();
    }

    public void store() throws PluginException {
        IsoelectricPointPlugin plugin = (IsoelectricPointPlugin)getPlugin();
        Molecule mol = plugin.getResultMolecule();
        // A run without a result molecule adds to neither list, which keeps the two lists the same
        // length.
        if(mol!=null)
        {
            if(resultMolList==null)
                resultMolList = new ArrayList();
            resultMolList.add(mol);

            if(chargeList==null)
            	chargeList = new ArrayList();
            chargeList.add(plugin.getChargeDistribution());
        }
    }

    public Component getResultComponent() throws PluginException
    {
        IsoelectricPointPlugin plugin = (IsoelectricPointPlugin)getPlugin();

        // Atom index calculation or pka distribution:
        if(! plugin.isChargeCalc()) return super.getResultComponent();

        // Charge calculation
        if(resultMolList==null || resultMolList.isEmpty()) return null;
        
        MolPanel mpan =  (parent instanceof MolPanel) ? (MolPanel)parent : null;
        ResultView view = createResultView("Isoelectric Point",mpan);

        int count = resultMolList.size();

        // define header
        String header = "| pH";
        // One run gives the columns "| pH| chg", and three runs give "| pH|chg1|chg2|chg3".
        if(count==1)
        {
            header += "| chg";
        }
        else
        {
            for(int i=1; i<=count; i++)
                header += "|chg"+i;
        }
        
        // toArray fills this array only if every stored distribution is a double[]; rows follow
        // store order, one per run.
        double[][] charges = new double[chargeList.size()][];
		chargeList.toArray(charges);
		
        double[] pHs = plugin.getpHs();
        // default result title and text:
		String[] pHlabels = getLabels(pHs);
				
        Molecule mol = (Molecule)resultMolList.get(0);
        String text = getPropertyText(mol);
		
        // mol viewer
        view.setTopMolViewer(mol,text);

        // text area
        view.setBottomTextArea(getTableText(header, pHlabels, charges));
        
		// menu
		view.setMenu();		
		
		// default chart
		MarvinModule chart = (MarvinModule)MarvinModule.load("MChart",null);
		// If the chart fails to load, the view is still built with the molecule and the table,
		// just without a chart.
		if(chart!=null)
		{
			chart.modfunc(new Object[]{"setTitle","Charge"});
			chart.modfunc(new Object[]{"setSampleLabels",pHlabels});
			chart.modfunc(new Object[]{"setSampleValues",charges});
			chart.modfunc(new Object[]{"setRange",
			new double[]{Double.POSITIVE_INFINITY,Double.NEGATIVE_INFINITY}});


			// Legends only serve to tell several runs apart, and the first legend text reuses the
			// property text already built for the top viewer.
			if(count>1)
			{
				Molecule[] legendmols = new Molecule[count];
				resultMolList.toArray(legendmols);
				chart.modfunc(new Object[]{"setLegendImages",legendmols});

				String[] legendtexts = new String[count];
				legendtexts[0] = text;
				for(int i=1; i<count; i++)
					legendtexts[i] = getPropertyText(legendmols[i]);
				chart.modfunc(new Object[]{"setLegendTexts",legendtexts});
			
				// don't show colored sample info by default:
				chart.modfunc(new Object[]{"setSampleHighlightOn",new Boolean(false)});
			}

			view.setChart(chart);
		}
		else System.err.println("Could not load chart.jar.");

        view.build();
        return view;
    }
}
