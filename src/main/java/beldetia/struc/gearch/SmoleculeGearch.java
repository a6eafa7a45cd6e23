/*
 * Answers fragment and ring queries for an Smolecule. Fragment partitions are cached per option
 * value in connComps and built on first use by regenFragIds. The SSSR module is built eagerly and
 * rebuilt by resetGrinv. The static findFrags turns any Gearch's fragment assignment into separate
 * WSmolecule objects, one per fragment.
 */
package beldetia.struc.gearch;

import beldetia.core.calculations.SSSR;
import beldetia.struc.Gearch;
import beldetia.struc.Smolecule;
import beldetia.struc.WSmolecule;

public class SmoleculeGearch implements Gearch
{
    private Smolecule smolecule;

    /**
     * Indexed directly by the opts argument, so opts must be 0, 1 or 2. A null slot means that
     * partition has not been computed yet.
     */
    protected ConnectedComponents[] connComps = new ConnectedComponents[3];
    protected SSSR sssrModule;

    public SmoleculeGearch(Smolecule m)
    {
        this.smolecule = m;
        sssrModule = new SSSR(m);
    }

    /**
     * Each cached partition is rebuilt through the ConnectedComponents copy constructor, and empty
     * slots stay null. With hasxbond set, ring data is computed from m afresh; otherwise the new
     * SSSR is built from m together with other's module.
     */
    public SmoleculeGearch(SmoleculeGearch other, Smolecule m, boolean hasxbond)
    {
        smolecule = m;
        for (int i = 0; i < connComps.length; i++) {
            ConnectedComponents cc = other.connComps[i];
            connComps[i] = (cc != null ? new ConnectedComponents(cc) : null);
        }
        if (hasxbond) {
            sssrModule = new SSSR(m);
        } else {
            sssrModule = new SSSR(m, other.sssrModule);
        }
    }

    private void initConnComps(int opts)
    {
        if (connComps[opts] == null) {
            regenFragIds(opts);
        }
    }

    public final int fragCount(int opts)
    {
        initConnComps(opts);
        return connComps[opts].count();
    }

    public final int fragId(int opts, int k)
    {
        initConnComps(opts);
        return connComps[opts].getCC(k);
    }

    public int fragSize(int opts, int id)
    {
        initConnComps(opts);
        return connComps[opts].getSize(id);
    }

    /**
     * Option 0 keeps the plain connected components. Other options let mergeFrags join components,
     * which is skipped when there is only one.
     */
    protected void regenFragIds(int opts)
    {
        connComps[opts] = new ConnectedComponents(getSmolecule());
        if ((opts != 0) && (connComps[opts].count() > 1)) {
            mergeFrags(opts);
        }
    }

    public void mergeFrags(int fragmentationType)
    {

    }

    public int getGrinv(int[] gi, int opts)
    {
    	throw new UnsupportedOperationException("getGrinv is not implemented");
    }

    public final int[] getFragIds(int opts)
    {
        if (connComps[opts] == null) {
            regenFragIds(opts);
        }
        return connComps[opts].getCCArray();
    }

    public final Smolecule[] findFrags(int opts, WSmolecule proto, int aflags)
    {
        return findFrags(this, getSmolecule(), opts, proto, aflags);
    }

    /**
     * Each fragment is created with room from fragSize. amap holds each atom's index inside its
     * own fragment: if atoms 0, 2 and 4 share fragment 1, they become its atoms 0, 1 and 2. Bonds
     * are copied only from the higher-index end (neighbor < atom), so each bond is added once and
     * the neighbor's amap entry is already set.
     */
    static Smolecule[] findFrags(Gearch gearch, Smolecule smolecule, int opts,
                                    WSmolecule proto, int aflags)
    {
        final int na = smolecule.getAtomCount();
        //count frag+sizes
        final WSmolecule[] frags = new WSmolecule[gearch.fragCount(opts)];
        for (int i = 0; i < frags.length; i++) {
            final int nfa = gearch.fragSize(opts, i);
            frags[i] = proto.newInstance(nfa, nfa, aflags);
        }
        final int[] amap = new int[na];
        for (int atom = 0; atom < na; atom++) {
            final int fragId = gearch.fragId(opts, atom);
            final WSmolecule frag = frags[fragId];
            final int fragatom = frag.getAtomCount();
            amap[atom] = fragatom;
            frag.addAtom(smolecule, atom);
            // bit 1: copy the bonds too
            if ((aflags & 1) != 0) {
                final int nb = smolecule.getNeighborCount(atom);
                for (int i = 0; i < nb; i++) {
                    final int neighbor = smolecule.getNeighbor(atom, i);
                    if ((neighbor < atom) && (gearch.fragId(opts, neighbor) == fragId)) {
                        final int bondType = smolecule.getBondType(atom, neighbor);
                        frag.addBond(amap[atom], amap[neighbor], bondType);
                    }
                }
            }
        }
        return frags;
    }

    public final int getSSSRCount()
    {
        return sssrModule.getSSSRCount();
    }

    /**
     * The ring array is fetched from the SSSR module on each call. ring and i are plain array
     * indices, so out-of-range values throw.
     */
    public final int getSSSRAtomCount(int ring)
    {
        return sssrModule.getSSSR()[ring].length;
    }

    public final int getSSSRAtom(int ring, int i)
    {
        return sssrModule.getSSSR()[ring][i];
    }


	public void resetGrinv() {
		sssrModule = new SSSR(smolecule);
	}

    private Smolecule getSmolecule()
    {
        return smolecule;
    }

}
