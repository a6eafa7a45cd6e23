/*
 * Abstract contract for hit display. A caller sets a target, or a Markush source with a feature
 * id. It then fetches one hit, the next hit, or arrays of hits capped by maxhitcount, either for
 * the stored target or for molecules passed in. The class holds no state of its own.
 */
package beldetia.hitdisplay;

import beldetia.enumeration.supergraph.SupergraphException;
import beldetia.formats.MolFormatException;
import beldetia.sss.search.SearchException;
import beldetia.struc.Molecule;

import java.util.ServiceConfigurationError;

public abstract class HitDisplayIface {

    public abstract Molecule getHit(Molecule caggr) throws SearchException, SupergraphException;

    public abstract Molecule[] getHits(Molecule caggr, byte[] featureId,
            int maxhitcount) throws MolFormatException, SupergraphException, SearchException;

    public abstract Molecule[] getHits(Molecule query, Molecule hitstructure,
            int maxhitcount) throws SupergraphException, SearchException;

    public abstract void setTarget(Molecule caggr);

    public abstract void setMoleculeMarkushSourceTarget(Molecule mcTarget, byte[] featureId)
            throws MolFormatException, ServiceConfigurationError;

    public abstract Molecule[] getHits(int maxhitcount)
            throws SearchException, SupergraphException;

    public abstract Molecule getNextHit() throws SearchException, SupergraphException;

}
