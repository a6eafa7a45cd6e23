/*
 * Top line of the R-logic grid, holding four bold column titles. It has no molecule, never reports
 * a change and is always valid, so it never alters the results the component combines.
 */
package beldetia.marvin.sketch.swing.modules.rlogic;

import javax.swing.JLabel;

public class RlogicHeader extends RlogicElement {
	
    private final JLabel rlabel = new JLabel("<html><b>R-group</b></html>");
    private final JLabel occurrence = new JLabel("<html><b>Occurrence range</b></html>");
    private final JLabel restH = new JLabel("<html><b>Rest H</b></html>");
    private final JLabel conditional = new JLabel("<html><b>If ... then ...</b></html>");

	public RlogicHeader() {
		// null is passed because the header never reads the molecule.
		super(null);
	}
	
	@Override
	protected JLabel getRlabel() {
		return rlabel;
	}

	@Override
	protected JLabel getRange() {
		return occurrence;
	}
	
	@Override
	protected JLabel getRestH() {
		return restH;
	}
	
	@Override
	protected JLabel getConditional() {
		return conditional;
	}

	@Override
	public boolean applyChanges() {
		return false;
	}

	@Override
	protected boolean isValid() {
		return true;
	}
	
	

}
