/*
 * Base for one line of the R-logic grid: subclasses supply the line's four components, say whether
 * their input is valid, and write it back. The two add methods put those same four components into
 * layout groups, one method for a row and one for the columns.
 */
package beldetia.marvin.sketch.swing.modules.rlogic;

import beldetia.struc.RgMolecule;

import javax.swing.GroupLayout;
import javax.swing.JComponent;

public abstract class RlogicElement {
	
    protected final RgMolecule rgmol;
	protected JComponent rlable;
	protected JComponent range;
	protected JComponent restH;
	protected JComponent conditional;
	
	public RlogicElement(RgMolecule rmol) {
		super();
		rgmol = rmol;
	}
	
	protected abstract JComponent getRlabel();
	protected abstract JComponent getRange();
	protected abstract JComponent getRestH();
	protected abstract JComponent getConditional();

	protected abstract boolean isValid();
	public abstract boolean applyChanges();

    public void addComponentsToGroup(GroupLayout.Group group) {
        group.addComponent(getRlabel())
                 .addComponent(getRange())
                 .addComponent(getRestH())
                 .addComponent(getConditional());
    }

    /**
     * The argument order matters: first to fourth receive the label, range, rest H and condition
     * components, matching the column order.
     */
    public void addComponentsToGroups(GroupLayout.Group first, GroupLayout.Group second, GroupLayout.Group third, GroupLayout.Group fourth) {
        first.addComponent(getRlabel());
        second.addComponent(getRange());
        third.addComponent(getRestH());
        fourth.addComponent(getConditional());
    }
	

}
