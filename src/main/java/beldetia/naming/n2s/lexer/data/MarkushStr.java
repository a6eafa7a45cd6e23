/*
 * A structure token for a generic group. It marks the shared name-to-structure state as generic
 * when created. A root group gets an R-group attachment atom bonded to its radical, or to its
 * first atom if it has none. A carbon-count range is written as a text note on the first atom.
 * When a non-"yl" group is attached to a "yl" Markush parent, its range moves to that parent.
 */
package beldetia.naming.n2s.lexer.data;

import beldetia.naming.n2s.NameToStructure;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;

public class MarkushStr extends StructureToken
{
    CarbonCountRange range;

    public static final String TEXTNOTES = "TEXTNOTES";

    public MarkushStr(String name, String struc)
    {
        super(name, struc);
        NameToStructure.getState().generic = true;
    }

    @Override
    public boolean isMarkush()
    {
        return true;
    }

    public void setRange(CarbonCountRange range)
    {
        this.range = range;
    }

    @Override
    protected void addExplicitRadical() {}

    @Override
    public void setParent(Str parent)
    {
        super.setParent(parent);
        // The range moves to the parent and is cleared here, so only the parent prints or notes
        // it.
        if (range != null && !name.endsWith("yl") && parent instanceof MarkushStr && parent.name.endsWith("yl"))
        {
            ((MarkushStr)parent).range = range;
            range = null;
        }
    }

    @Override
    public void generate()
    {
        super.generate();
        MolAtom firstAtom = getMol().getAtom(0);
        if (!hasParent())
        {
            MolAtom rad = getRadical();
            if (rad == null)
                rad = firstAtom;
            // atomic number 138: R-group attachment point
            MolAtom attachmentPoint = new MolAtom(138);
            attachmentPoint.setRgroupAttachmentPointOrder(1);
            getMol().add(attachmentPoint);
            getMol().add(new MolBond(rad, attachmentPoint));
        }
        // For example, a range from 1 to 4 stores "C1-4".
        if (range != null)
            firstAtom.putProperty(TEXTNOTES, "C" + range.getLowerCount() + "-" + range.getHigherCount());
    }

    @Override
    public String toString()
    {
        if (range != null)
            return "[" + range + "]" + super.toString();
        return super.toString();
    }
}
