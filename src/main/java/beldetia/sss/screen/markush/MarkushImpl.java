/*
 * Wraps a molecule as a transformable Markush and caches views derived from it: an RgMolecule
 * wrapper, a supergraph, and the ambiguous aromatic systems found by MarkushAromata. Instances
 * come only from create or createWithoutCheck, and both return a MarkushRoot. Each transformed
 * variant is a TransformedMarkush that clones the root molecule and applies a transformer to the
 * clone. These variants are cached in the root's map, so each distinct transformer chain is
 * computed once per root. Every ambiguity getter calls calcAromProp first, which rebuilds the
 * aromatic data after cleanCachedRepresentations has cleared it.
 */
package beldetia.sss.screen.markush;

import beldetia.enumeration.homology.HomologyConversionUtil;
import beldetia.enumeration.homology.HomologyUtil;
import beldetia.enumeration.supergraph.MarkushAromata;
import beldetia.enumeration.supergraph.Supergraph;
import beldetia.enumeration.supergraph.SupergraphException;
import beldetia.markush.graph.UnsupportedMarkushException;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;

import java.util.BitSet;
import java.util.HashMap;
import java.util.Map;

/**
 * The constructor is private, so only the two nested classes below can extend this class.
 */
public abstract class MarkushImpl implements TransformableMarkush {

    private final Molecule markush;
    private Supergraph supergraph;
    private RgMolecule rgm;
    /**
     * Holds the atom indices of each ambiguous aromatic system, indexed by system id. A null value
     * means the aromatic data must be recomputed.
     */
    private int[][] ambigAtomsInASystem;
    /**
     * Holds the atom indices that belong to at least one ambiguous system.
     */
    private BitSet isAmbig;
    /**
     * Holds the system ids for each ambiguous atom, indexed by the atom's rank among ambiguous
     * atoms, not by its atom index.
     */
    private int[][] ambigSysForAtom;

    private MarkushImpl(Molecule markush) {
        this.markush = markush;
    }

    @Override
    public Molecule getMolecule() {
        return markush;
    }

    @Override
    public RgMolecule getRgMolecule() {
        // The wrapper is built once, and cleanCachedRepresentations does not clear it. An
        // RgMolecule input is reused as is; any other molecule becomes the root of a new
        // RgMolecule.
        if (rgm == null) {
            if( markush instanceof RgMolecule ){
                rgm = (RgMolecule)markush;
            } else {
                rgm = new RgMolecule();
                rgm.setRoot(markush);
            }
        }
        return rgm;
    }

    @Override
    public Supergraph getSupergraph() throws SupergraphException {
        if (supergraph == null) {
            // If the constructor throws, the field stays null and the next call tries again.
            supergraph = new Supergraph(markush);
        }
        return supergraph;
    }

    @Override
    public MoleculeGraph getGraphUnion() {
        return getRgMolecule().getGraphUnion();
    }
    
    @Override
    public void cleanCachedRepresentations(){
        // Clearing ambigAtomsInASystem is enough to make calcAromProp rebuild isAmbig and
        // ambigSysForAtom as well.
        this.supergraph = null;
        this.ambigAtomsInASystem = null;
    }

    // ambig. aromaticity stuffs

    /**
     * Calculates the ambiguous aromatic part of the molecule/markush
     */
    void calcAromProp() {
        // Runs only once per cache; the ambiguity getters below call it first, since
        // cleanCachedRepresentations may have cleared the cache.
        if (ambigAtomsInASystem == null) {
            ambigAtomsInASystem = new MarkushAromata().aromatize(markush);
            isAmbig = new BitSet();
            for (int i = 0; i < ambigAtomsInASystem.length; i++) {
                for (int j = 0; j < ambigAtomsInASystem[i].length; j++) {
                    isAmbig.set(ambigAtomsInASystem[i][j], true);
                }
            }
            // Slots are filled in ascending atom index order, so slot c belongs to the c-th
            // ambiguous atom. Example: systems {{2,5},{5,7}} give isAmbig {2,5,7}, and atom 5 gets
            // slot 1 holding {0,1}.
            ambigSysForAtom = new int[isAmbig.cardinality()][];
            if (isAmbig.cardinality() > 0) {
                int c = 0;
                for (int i = 0; i < this.getGraphUnion().getAtomCount(); i++) {
                    if (isAmbig.get(i)) {
                        // countsIn cannot return null here, because the atom is known to occur in
                        // some system.
                        ambigSysForAtom[c++] = countsIn(ambigAtomsInASystem, i);
                    }
                }
            }
        }
    }

    @Override
    public boolean isAmbigAromAtom(int i) {
        calcAromProp();
        return isAmbig.get(i);
    }

    @Override
    public int[] getAtomsInAmbigAromSystem(int systemId) {
        calcAromProp();
        return ambigAtomsInASystem[systemId];
    }

    @Override
    public int[] getAmbigAromSystemsForAtom(int atomId) {
        // atomId is the molecule atom index; it is mapped to the slot filled in calcAromProp,
        // which is the rank among ambiguous atoms. An atom in no system has none (null).
        calcAromProp();
        // Example: with ambiguous atoms {2,5,7}, atomId 5 has one set bit below it, so slot 1 is
        // read.
        return isAmbig.get(atomId) ? ambigSysForAtom[isAmbig.get(0, atomId).cardinality()] : null;
    }

    @Override
    public int getAmbigAromAtomCount() {
        calcAromProp();
        return isAmbig.cardinality();
    }

    @Override
    public int getAmbigAromSystemCount() {
        calcAromProp();
        return ambigAtomsInASystem.length;
    }

    @Override
    public boolean hasAmbigAromaticity() {
        calcAromProp();
        return isAmbig.cardinality() > 0;
    }

    /**
     * Returns the ids of the systems that list atomId, in ascending order, or null if none do. The
     * first pass sizes the array and the second fills it.
     */
    private int[] countsIn(int[][] systems, int atomId) {
        int c = 0;
        for (int i = 0; i < systems.length; i++) {
            for (int j = 0; j < systems[i].length; j++) {
                if (systems[i][j] == atomId) {
                    c++;
                }
            }
        }
        if (c == 0) {
            return null;
        }

        int[] ret = new int[c];
        c = 0;
        for (int i = 0; i < systems.length; i++) {
            for (int j = 0; j < systems[i].length; j++) {
                if (systems[i][j] == atomId) {
                    ret[c++] = i;
                }
            }
        }
        
        // sanity check: the system ids of an atom must be distinct
        if(ret.length > 1 ){
            // Equal ids can appear only if one system lists the same atom twice.
            for( int i=0; i < ret.length-1; i++ )
                for( int j=i+1; j < ret.length; j++ )
                    if( ret[i] == ret[j] ) throw new IllegalStateException("An atom has two equal ring system ids.");
        }
        
        return ret;
    }

    private static class MarkushRoot extends MarkushImpl {

        /**
         * Caches every transformer chain derived from this root, including chains requested
         * through TransformedMarkush. Keys are compared with MarkushTransformer.equals, which
         * compares hash codes only.
         */
        private final Map<MarkushTransformer, TransformableMarkush> transformed = new HashMap<MarkushTransformer, TransformableMarkush>();

        MarkushRoot(Molecule markush) {
            super(markush);
            // The root computes its aromatic data eagerly, at construction.
            calcAromProp();
        }

        @Override
        public TransformableMarkush getTransformedMarkush(MarkushTransformer transformer) {
            TransformableMarkush tm = transformed.get(transformer);
            if (tm == null) {
                tm = new TransformedMarkush(this, transformer);
                transformed.put(transformer, tm);
            }
            return tm;
        }

        /**
         * These helpers are private but reachable from TransformedMarkush, since both classes are
         * nested in the same class. This lets derived instances share the root's cache.
         */
        private TransformableMarkush get(MarkushTransformer transformer) {
            return transformed.get(transformer);
        }

        private void put(MarkushTransformer transformer, TransformableMarkush tm) {
            transformed.put(transformer, tm);
        }
    }

    private static class TransformedMarkush extends MarkushImpl {

        private final MarkushRoot rootMarkush;
        private final MarkushTransformer myTransformation;

        TransformedMarkush(MarkushRoot root, MarkushTransformer myTransformation) {
            // Works on a clone, so the transformation never changes the root's molecule.
            super(root.getMolecule().clone());
            this.myTransformation = myTransformation;
            this.rootMarkush = root;
            // The returned Markush is ignored, so only changes made to this instance take effect.
            // Aromaticity is computed after the transform so that it reflects the transformed
            // molecule.
            myTransformation.transform(this);
            calcAromProp();
        }

        @Override
        public TransformableMarkush getTransformedMarkush(MarkushTransformer transformer) {
            // create concatenatedTransformers from the transformer and own transformer, 
            // try to retrieve it from hash and apply the transformation if not found
            ConcatenatedMarkushTransformer c = null;
            if( this.myTransformation instanceof ConcatenatedMarkushTransformer){
                c = (ConcatenatedMarkushTransformer)this.myTransformation;
            }
            else{
                c = new ConcatenatedMarkushTransformer(this.myTransformation);
            }
            // The whole chain is applied to a fresh clone of the root, not to this instance. So
            // asking the root for A and then that result for B reaches the same cached entry as
            // the concatenated A+B chain.
            ConcatenatedMarkushTransformer cnew = c.append(transformer);
            
            TransformableMarkush tm = rootMarkush.get(cnew);
            if(tm == null){
                tm = new TransformedMarkush(rootMarkush, cnew);
                rootMarkush.put(cnew, tm);
            }
            return tm;
        }
    }

    /**
     * Creates a Markush instance from the given Molecule.
     *
     * @param m the molecule to create the Markush from.
     *
     */
    public static TransformableMarkush create(Molecule m) throws UnsupportedMarkushException {
        MarkushChecker.checkMarkush(m);
        return createWithoutCheck(m);
    }

    /**
     * Creates a Markush instance from the given Molecule without checking supportability.
     *
     * @param m the molecule to create the Markush from.
     *
     */
    public static TransformableMarkush createWithoutCheck(Molecule m) {
        if (hasConvertibleHomology(m)) {
            HomologyConversionUtil hcu = new HomologyConversionUtil(m);
            Molecule convertedMol = hcu.getConvertedMol();
            // The root holds the converted molecule, so getMolecule returns it rather than m.
            return new MarkushRoot(convertedMol);
        }
        return new MarkushRoot(m);
    }
    
    private static boolean hasConvertibleHomology(Molecule mol) {
        // Stops at the first homology atom whose alias is a convertible homology group.
        for( int i = 0; i < mol.getGraphUnion().getAtomCount(); i++ ){
            MolAtom atom = mol.getAtom(i);
            // 136: homology atom
            if( atom.getAtno() == 136 &&
                HomologyUtil.isConvertibleHomology(atom.getAliasstr())){ 
                return true;
            }
        }
        return false;
    }
}
