/*
 * Adds a nitrate to a parent structure, using two template molecules parsed once at class load; a
 * parse failure stops class initialisation. If the parent has hydroxy atoms, a copy of the
 * connectable template is fused in and single-bonded to the first hydroxy. Otherwise a copy of the
 * separate template is fused in as its own fragment.
 */
package beldetia.naming.n2s.lexer.data;

import beldetia.formats.MolFormatException;
import beldetia.naming.n2s.util.Formats;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.List;

class Nitrate extends StructureToken
{
    private final static Molecule connectableNitrate;
    private final static Molecule separatedNitrate;
    static
    {
        try
        {
            connectableNitrate = Formats.importCxSmiles("[N+](=O)[O-]");
            separatedNitrate = Formats.importCxSmiles("[N+](=O)([O-])[O-]");
        }
        catch (MolFormatException e)
        {
            throw new RuntimeException(e);
        }
    }


    public Nitrate(String struc)
    {
        super("nitrate", struc);
    }

    @Override
    public boolean isEsterParent(boolean explicit)
    {
        return true;
    }

    @Override
    public boolean isPossiblySeparateFragment() { return true; }

    @Override
    public boolean isDetachedSubstituent() { return true; }

    @Override
    public void connectToParent(Str parent)
    {
        List<MolAtom> OHs = parent.getHydroxys();
        if (OHs.size() == 0)
        {
            addSeparated(parent);
            return;
        }

        // Each connection uses a fresh clone, so the shared template is never changed.
        Molecule nitrateM = connectableNitrate.clone();
        fuseCleared(parent.getParentMol(), nitrateM);
        // The first atom of the template is the one bonded to the hydroxy oxygen.
        MolAtom radical = nitrateM.getAtom(0);
        MolAtom OH = OHs.get(0);
        parent.addBond(OH, radical, 1, this);
    }

    private void addSeparated(Str parent)
    {
        Molecule nitrateM = separatedNitrate.clone();
        fuseCleared(parent.getParentMol(), nitrateM);
    }
}
