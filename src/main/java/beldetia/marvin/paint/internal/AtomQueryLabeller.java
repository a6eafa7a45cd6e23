/*
 * Appends an atom's query label followed by a semicolon, removing valence terms when common is set
 * and valence properties are hidden.
 */
package beldetia.marvin.paint.internal;

import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;

public class AtomQueryLabeller extends AtomLabelProp {
    MolPainterCommon common;
    @Override
    public boolean isVisible(MolAtom atom)
    {
	return !atom.getQueryLabel().isEmpty();
    }
    @Override
    public void setMol(MoleculeGraph molecule) {}
    @Override
    public void appendLabel(StringBuilder sb, MolAtom atom, int idx)
    {
        String qlab = atom.getQueryLabel();
        if(common!=null)
        {
            if(!common.isValencePropertyVisible())
            {
                // Drops each v-number term and then tidies the leftovers: (X;v2) becomes (X;) and
                // then (X), while (v2) becomes () and is removed.
                qlab = qlab.replaceAll("v[0-9]{1,2};{0,1}", "");
                qlab = qlab.replaceAll("\\(;", "\\(");
                qlab = qlab.replaceAll(";\\)", "\\)");
                qlab = qlab.replaceAll("\\(\\);{0,1}", "");
            }
        }
	sb.append(qlab);
	sb.append(';');
    }
    public void setCommon(MolPainterCommon common)
    {
        this.common = common;
    }
}
