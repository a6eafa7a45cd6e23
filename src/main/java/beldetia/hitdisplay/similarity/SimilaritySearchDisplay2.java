/*
 * Builds a display molecule for a similarity hit: it computes a Tanimoto dissimilarity from
 * fingerprints, finds an atom match between query and target, can rotate the query onto the
 * target, colors matched and unmatched parts, and can fuse a half-size query into the target's
 * document. Both inputs are cloned and, when their coordinates are degenerate, cleaned; matching
 * runs on standardized copies made by SimilarityStandardizer. Substructure search in both
 * directions is tried when the two score as identical, with maximum common substructure as the
 * fallback. The standardizer and tdoc fields carry state from getTargetWithQuery into the private
 * helpers.
 */
package beldetia.hitdisplay.similarity;

import beldetia.calculations.clean.Cleaner;
import beldetia.descriptors.DescriptorGenerator;
import beldetia.descriptors.MDGeneratorException;
import beldetia.descriptors.SimilarityCalculator;
import beldetia.descriptors.SimilarityCalculatorFactory;
import beldetia.descriptors.SimilarityException;
import beldetia.jchem.db.TableTypeConstants;
import beldetia.sss.search.SearchException;
import beldetia.standardizer.Standardizer;
import beldetia.struc.CTransform3D;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.util.HitColoringAndAlignmentOptions;
import beldetia.util.HitDisplayUtil;
import beldetia.util.MolHandler;

import java.awt.Color;
import java.text.ParseException;
import java.util.Arrays;

public final class SimilaritySearchDisplay2 {

    private static final double RATIO = 0.5;
    /**
     * Set numbers given to query atoms and bonds before fusion, so they stay apart from the
     * target's own sets 0 and 1: 4 marks hit parts, 3 non-hit parts.
     */
    static final int QUERY_HIT_BOND = 4;
    static final int QUERY_NON_HIT_BOND = 3;
    static final int QUERY_HIT_ATOM = QUERY_HIT_BOND;
    static final int QUERY_NON_HIT_ATOM = QUERY_NON_HIT_BOND;
    private Standardizer standardizer;
    /**
     * Assigned in getTargetWithQuery before displayValue runs; displayValue writes its text
     * through it, so that order has to hold.
     */
    private MolDocOperator tdoc;

    /**
     * A bond still in set 0 whose two atoms are not both in atom set 1 is moved to set 1, so a
     * bond reaching an unmatched atom is drawn as non-hit.
     */
    private void colorBonds(Molecule qcol) {
        MolBond[] bonds = qcol.getBondArray();
        int bondCount = bonds.length;
        for (int bondIndex = 0; bondIndex < bondCount; bondIndex++) {
            if (bonds[bondIndex].getSetSeq() == 0) {
                MolAtom atom1 = bonds[bondIndex].getAtom1();
                MolAtom atom2 = bonds[bondIndex].getAtom2();
                if (atom1.getSetSeq() != 1 || atom2.getSetSeq() != 1) {
                    bonds[bondIndex].setSetSeq(1);
                }
            }
        }
    }

    /**
     * Both fingerprints come from one generator with the same settings and the current
     * standardizer field, so they are comparable bit for bit.
     */
    private float getDissimilarityValue(Molecule q, Molecule t) throws MDGeneratorException, SimilarityException {
        DescriptorGenerator gen = new DescriptorGenerator("CF");
        // Length is in bits: 32 bits per int times the default number of ints.
        gen.setParameter("Length", Integer.toString(32 * TableTypeConstants.FP_DEFAULT_LENGTH_IN_INTS[0]));
        gen.setParameter("BondCount", Integer.toString(TableTypeConstants.FP_DEFAULT_PATTERN_LENGTH[0]));
        gen.setParameter("BitCount", Integer.toString(TableTypeConstants.FP_DEFAULT_BITS_PER_PATTERN[0]));
        gen.setStandardizer(standardizer);
        gen.generate(q);
        int[] fpQuery = gen.getAsIntArray();
        gen.generate(t);
        int[] fpTarget = gen.getAsIntArray();
        // The "Tanimoto" name is fixed, so a ParseException here is reported as an unchecked error
        // rather than passed to callers.
        try {
            SimilarityCalculator<int[]> calc = SimilarityCalculatorFactory.create("Tanimoto");
            calc.setQueryFingerprint(fpQuery);
            float dissimilarity = calc.getDissimilarity(fpTarget);
            return dissimilarity;
        } catch (ParseException e) {
            throw new RuntimeException("Invalid similarity metric!");
        }
    }

    /**
     * An empty molecule is rejected outright.
     */
    private void cleanIfNeeded(Molecule m, int dim) {
        if (m.getAtomCount() < 1) {
            throw new IllegalArgumentException("The molecule should contain at least one atom");
        } else {
            BoundingBox2 box = new BoundingBox2(m);
            // Cleaning runs when a 3D layout is degenerate in 3D, or when the layout is degenerate
            // in 2D whatever the dimension.
            if (dim == 3 && box.isDegenerateIn3D() || box.isDegenerateIn2D()) {
                Cleaner.clean(m, dim, "");
                box = new BoundingBox2(m);
            }
        }
    }

    /**
     * Mode 1 shows no score, mode 3 shows similarity, mode 2 dissimilarity, and any other mode
     * throws. For example, a dissimilarity of 0.25 is shown as similarity 0.75 in mode 3.
     */
    private void displayValue(HitColoringAndAlignmentOptions options, float dissim) {
        if (options.getSimilarityScoreDisplay() == 1) {
            return;
        }
        float value = Float.NaN;
        String type = "SIMILARITY";
        if (options.getSimilarityScoreDisplay() == 3) {
            value = 1.0F - dissim;
        } else {
            if (options.getSimilarityScoreDisplay() != 2) {
                throw new IllegalArgumentException("Type should be either similarity or dissimilarity");
            }
            value = dissim;
            type = "DISSIMILARITY";
        }
        tdoc.attachValueAsText(options.isQueryDisplay(), options.isDisplayLabelsAndBoxes(), value, type);
    }

    /**
     * Bond set 0 (hit) becomes 4 and set 1 (non-hit) becomes 3; any other value throws, so this
     * must run after colorBonds has left only 0 or 1.
     */
    private void renumberBondSets(Molecule m) {
        for (int i = 0; i < m.getBondCount(); i++) {
            MolBond bond = m.getBond(i);
            int seq = bond.getSetSeq();
            int newSeq = -1;
            if (seq == 0) {
                newSeq = 4;
            } else {
                if (seq != 1) {
                    throw new RuntimeException("Unexpected bond set value!");
                }
                newSeq = 3;
            }
            bond.setSetSeq(newSeq);
        }
    }

    /**
     * The atom mapping runs the other way from bonds: atom set 1 (hit) becomes 4 and 0 (non-hit)
     * becomes 3; any other value throws.
     */
    private void renumberAtomSets(Molecule m) {
        for (int i = 0; i < m.getAtomCount(); i++) {
            MolAtom atom = m.getAtom(i);
            int seq = atom.getSetSeq();
            int newSeq = -1;
            if (seq == 1) {
                newSeq = 4;
            } else {
                if (seq != 0) {
                    throw new RuntimeException("Unexpected atom set value!");
                }
                newSeq = 3;
            }
            atom.setSetSeq(newSeq);
        }
    }

    /**
     * Computes the dissimilarity from the molecules as given and hands it to the overload that
     * does the work.
     */
    public Molecule getTargetWithQuery(Molecule q, Molecule t, HitColoringAndAlignmentOptions opts, Standardizer standardizerToUse) throws MDGeneratorException, SearchException, SimilarityException {
        this.standardizer = standardizerToUse;
        float dissim = getDissimilarityValue(q, t);
        return this.getTargetWithQuery(q, t, opts, standardizerToUse, dissim);
    }

    public Molecule getTargetWithQuery(Molecule q, Molecule t, HitColoringAndAlignmentOptions opts, Standardizer standardizerToUse, float dissim) throws SearchException, SimilarityException, MDGeneratorException {
        // Later changes to the options are made on this clone rather than on the object passed in.
        opts = (HitColoringAndAlignmentOptions)opts.clone();
        // With coloring off, every color is set to black and coloring is switched on, so the
        // coloring step below still runs and the picture comes out all black.
        if (!opts.isColoringEnabled()) {
            opts.setHitColor(Color.BLACK);
            opts.setHitHomologyColor(Color.BLACK);
            opts.setNonHitColor(Color.BLACK);
            opts.setNonHitColor3D(Color.BLACK);
            opts.setColoringEnabled(true);
        }

        this.standardizer = standardizerToUse;
        Molecule qcol = q.cloneMoleculeWithDocument();
        Molecule tcol = t.cloneMoleculeWithDocument();
        int dim = 2;
        // If either molecule is 3D, both are cleaned and handled as 3D.
        if (qcol.getDim() == 3 || tcol.getDim() == 3) {
            dim = 3;
        }

        this.cleanIfNeeded(qcol, dim);
        this.cleanIfNeeded(tcol, dim);

        SimilarityStandardizer standardQ = new SimilarityStandardizer(qcol, standardizer);
        SimilarityStandardizer standardT = new SimilarityStandardizer(tcol, standardizer);
        Match match = null;
        SimilarityMatchCalculator mapper = null;
        
        // identical structures: try substructure matching in both directions before falling back to MCS
        boolean isQueryAndTargetSwitchedInMatch = false;
        // An exact match is tried only when the given score is zero or the standardized molecules
        // score zero against each other. Searching for the target inside the query comes first; a
        // hit sets the switched flag, since the match's query side is then the target.
        if (dissim == 0F || this.getDissimilarityValue(standardT.getStandardMol(), standardQ.getStandardMol()) == 0F) {
            mapper = new SSSMatchCalculator(standardT, standardQ);
            match = mapper.run();
            if (match != null) {
                isQueryAndTargetSwitchedInMatch = true;
            } else {
                mapper = new SSSMatchCalculator(standardQ, standardT);
                match = mapper.run();
            }
        }

        // Used when the structures are not identical or neither substructure search found a match.
        if (match == null) {
            mapper = new McsMatchCalculator(standardQ, standardT);
            match = mapper.run();
        }

        if (opts.getAlignmentMode() == HitColoringAndAlignmentOptions.ALIGNMENT_ROTATE) {
            int[] queryToTarget = match.getQueryToTargetMap();
            if (isQueryAndTargetSwitchedInMatch) {
                // The switched match maps target atoms to query atoms, so the map is inverted.
                queryToTarget = new int[qcol.getAtomCount()];
                Arrays.fill(queryToTarget, -1);
                int[] targetToQuery = match.getQueryToTargetMap();
                // Example: a switched map [2, -1, 0] gives queryToTarget [2, -1, 0] built as index
                // 2 → 0 and index 0 → 2, with the unmatched atom left at -1.
                for (int i = 0; i < targetToQuery.length; i++) {
                    if (targetToQuery[i] >= 0) {
                        queryToTarget[targetToQuery[i]] = i;
                    }
                }
            }
            (new MolHandler(qcol)).align(tcol, queryToTarget);
        }

        if (opts.isColoringEnabled()) {
            Molecule coloredQuerySide = HitDisplayUtil.colorHit(match.getSubstructureQuery(), match.getQuery(), match.getMatchingToQueryMap(), opts);
            Molecule coloredTargetSide = HitDisplayUtil.colorHit(match.getSubstructureTarget(), match.getTarget(), match.getMatchingToTargetMap(), opts);
            // When switched, the match's query side is the target, so the colored results are
            // swapped back into their own roles.
            qcol = !isQueryAndTargetSwitchedInMatch ? coloredQuerySide : coloredTargetSide;
            tcol = !isQueryAndTargetSwitchedInMatch ? coloredTargetSide : coloredQuerySide;
            this.colorBonds(qcol);
            this.colorBonds(tcol);
        }

        this.tdoc = new MolDocOperator(tcol);
        if (opts.isDisplayLabelsAndBoxes()) {
            this.tdoc.drawLabelAndBox("Target");
        }

        this.displayValue(opts, dissim);
        // Runs after displayValue so the score text is on the target document before the query is
        // fused in.
        if (opts.isQueryDisplay()) {
            // shrink the query and place it next to the target in the same document
            CTransform3D transform = new CTransform3D();
            transform.setScale(0.5);
            qcol.transform(transform);
            MolDocOperator qdoc = new MolDocOperator(qcol);
            if (opts.isDisplayLabelsAndBoxes()) {
                qdoc.drawLabelAndBox("Query");
            }

            MolDocOperator.alignMolecule(qdoc, this.tdoc);
            // Renumbering must come before fusion so the query's atoms and bonds keep sets 3 and
            // 4, apart from the target's.
            this.renumberAtomSets(qcol);
            this.renumberBondSets(qcol);
            this.fuseMolecules(tcol, qcol);
            tdoc.setColors( opts.getHitColor().getRGB(), opts.getNonHitColor().getRGB());
            this.tdoc.resizeSmallQueryFonts(0.5);
        }

        return tcol;
    }

    private void fuseMolecules(Molecule tcol, Molecule qcol) {
        MDocument tdoc = tcol.getDocument();
        MDocument qdoc = qcol.getDocument();

        // Copies the query document's objects in reverse order and leaves out the object at index
        // 0.
        for (int docIndex = qdoc.getObjectCount() - 1; docIndex > 0; docIndex--) {
            tdoc.addObject(qdoc.getObject(docIndex));
        }

        tcol.fuse(qcol);
    }
}
