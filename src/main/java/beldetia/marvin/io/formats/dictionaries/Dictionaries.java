package beldetia.marvin.io.formats.dictionaries;

import beldetia.common.util.BasicEnvironment;
import beldetia.formats.MolFormatException;
import beldetia.marvin.io.formats.smiles.SmilesImport;
import beldetia.struc.BondType;
import beldetia.struc.DefaultDictionary;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.sgroup.AminoAcidSgroup;

import beldetia.struc.sgroup.SuperatomSgroup;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The residue dictionaries (amino acids, DNA and RNA nucleotides): residue names mapped to
 * superatom S-groups whose attachment points carry the leaving groups of the free residue. The
 * residues are read from residues.txt beside this class.
 */
public final class Dictionaries {

    /** Residue types of the table. */
    public static final String AMINO_ACID = "AA";
    public static final String DNA = "DNA";
    public static final String RNA = "RNA";

    /**
     * A line of the residue table.
     */
    public static final class Residue {
        private final String type;
        private final String name;
        private final String oneLetterName;
        private final String fullName;
        private final String smiles;

        /**
         * Needs at least five tab-separated fields, or this throws ArrayIndexOutOfBoundsException.
         * String.split drops trailing empty fields, so an empty last field also falls short.
         */
        Residue(String[] fields) {
            type = fields[0];
            name = fields[1];
            oneLetterName = fields[2];
            fullName = fields[3];
            smiles = fields[4];
        }

        public String getType() {
            return type;
        }

        /** The three-letter name of an amino acid, the letter of a nucleotide. */
        public String getName() {
            return name;
        }

        public String getOneLetterName() {
            return oneLetterName;
        }

        public String getFullName() {
            return fullName;
        }

        /**
         * The SMILES of the free residue; the atoms with map number n are the leaving group of
         * attachment point n.
         */
        public String getSmiles() {
            return smiles;
        }

        /**
         * The SMILES of the residue in a chain: leaving groups dropped (when in the chain at that
         * end) or kept without map numbers (at a free end). The string begins with the atom of
         * attachment point 1 and ends (out of branches) at the atom of attachment point 2.
         */
        public String getChainSmiles(boolean first, boolean last) {
            // The first bracket atom is taken as the leaving group of point 1 and the last bracket
            // atom as that of point 2. For "[H:1]NCC(=O)[OH:2]" with first=true, last=false this
            // gives "NCC(=O)". With last=true it gives "NCC(=O)[OH]".
            String s = smiles;
            for (int order = 1; order <= 2; ++order) {
                boolean free = order == 1 ? first : last;
                String lg = order == 1 ? s.substring(0, s.indexOf(']') + 1) : s.substring(s.lastIndexOf('['));
                String rest = order == 1 ? s.substring(lg.length()) : s.substring(0, s.length() - lg.length());
                // a hydrogen leaving group becomes implicit
                String kept = (!free || lg.startsWith("[H:")) ? "" : lg.replaceAll(":\\d+\\]", "]");
                s = order == 1 ? kept + rest : rest + kept;
            }
            return s;
        }
    }

    /**
     * Read once and never reloaded. Every static accessor is synchronized on the class, which
     * guards these lazy fields.
     */
    private static List<Residue> residues;
    private static AminoAcidDictionary aminoAcids1;
    private static AminoAcidDictionary aminoAcids3;
    private static DefaultDictionary dna;
    private static DefaultDictionary rna;

    private Dictionaries() {
    }

    /**
     * The residues of a type ({@link #AMINO_ACID}, {@link #DNA}, {@link #RNA}) in table order.
     */
    public static synchronized List<Residue> getResidues(String type) {
        // If reading fails, residues stays null and the next call tries again.
        if (residues == null) {
            List<Residue> l = new ArrayList<Residue>();
            try (InputStream is = BasicEnvironment.getResourceAsStream(Dictionaries.class, "residues.txt")) {
                BufferedReader r = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
                String line;
                while ((line = r.readLine()) != null) {
                    // Lines starting with '#' and blank lines are skipped. Fields are separated by
                    // tabs.
                    if (!line.startsWith("#") && line.trim().length() != 0) {
                        l.add(new Residue(line.split("\t")));
                    }
                }
            } catch (IOException e) {
                throw new IllegalStateException("Cannot read the residue table", e);
            }
            residues = Collections.unmodifiableList(l);
        }
        // A new list on each call. An unknown type gives an empty list.
        List<Residue> l = new ArrayList<Residue>();
        for (Residue r : residues) {
            if (r.getType().equals(type)) {
                l.add(r);
            }
        }
        return l;
    }

    /**
     * The amino acid dictionary keyed by three-letter (true) or one-letter (false) names.
     */
    public static synchronized AminoAcidDictionary getAminoAcidDictionary(boolean threeLetter) {
        // Both dictionaries are built together, so checking one suffices. createResidue is called
        // once for each, so they share no S-group.
        if (aminoAcids3 == null) {
            aminoAcids1 = new AminoAcidDictionary();
            aminoAcids3 = new AminoAcidDictionary();
            for (Residue r : getResidues(AMINO_ACID)) {
                aminoAcids3.put(r.getName(), createResidue(r));
                aminoAcids1.put(r.getOneLetterName(), createResidue(r));
            }
        }
        return threeLetter ? aminoAcids3 : aminoAcids1;
    }

    /**
     * The DNA nucleotides keyed by their FASTA letters.
     */
    public static synchronized DefaultDictionary getFastaDNADictionary() {
        if (dna == null) {
            dna = createDictionary(DNA);
        }
        return dna;
    }

    /**
     * The RNA nucleotides keyed by their FASTA letters.
     */
    public static synchronized DefaultDictionary getFastaRNADictionary() {
        if (rna == null) {
            rna = createDictionary(RNA);
        }
        return rna;
    }

    private static DefaultDictionary createDictionary(String type) {
        DefaultDictionary d = new DefaultDictionary();
        for (Residue r : getResidues(type)) {
            d.put(r.getName(), createResidue(r));
        }
        return d;
    }

    /**
     * Builds the contracted S-group of a residue in a molecule of its own: the mapped atoms of
     * the SMILES become the leaving groups of the attachment points.
     */
    static SuperatomSgroup createResidue(Residue r) {
        Molecule mol = new Molecule();
        try {
            new SmilesImport().readMol(r.getSmiles(), mol);
        } catch (MolFormatException e) {
            throw new IllegalStateException("Bad residue " + r.getName() + ": " + r.getSmiles(), e);
        }
        mol.setName(r.getName());
        SuperatomSgroup sg;
        if (AMINO_ACID.equals(r.getType())) {
            sg = new AminoAcidSgroup(mol, r.getOneLetterName(), r.getName());
        } else {
            sg = new SuperatomSgroup(mol);
            sg.setSubscript(r.getName());
        }
        // Indexed directly by map number 1 or 2; slot 0 stays unused. A map number above 2 throws
        // ArrayIndexOutOfBoundsException.
        MolAtom[] leaving = new MolAtom[3];
        MolAtom[] attach = new MolAtom[3];
        int[] bondTypes = new int[3];
        for (MolAtom a : mol.getAtomArray()) {
            int order = a.getAtomMap();
            if (order > 0) {
                // The mapped atom is taken to be bound by its first bond to the attachment atom.
                MolBond b = a.getBond(0);
                leaving[order] = a;
                attach[order] = b.getOtherAtom(a);
                bondTypes[order] = b.getType();
                // The leaving atoms go before the S-group is filled, so all atoms left in the
                // molecule belong to it.
                mol.removeAtom(a);
            }
        }
        for (MolAtom a : mol.getAtomArray()) {
            sg.add(a);
        }
        mol.addSgroup(sg, true);
        for (int order = 1; order < 3; ++order) {
            if (attach[order] != null) {
                sg.addAttachmentPoint(attach[order], order);
                // Checked again because the attachment atom has lost its bond to the leaving atom.
                attach[order].valenceCheck();
            }
        }
        // Contracted only after the attachment points exist.
        sg.contract(2);
        for (int order = 1; order < 3; ++order) {
            if (leaving[order] != null) {
                // The leaving group is kept only as its atomic number and the type of the removed
                // bond; the atom is no longer in the molecule.
                sg.setLeavingGroup(order, leaving[order].getAtno(), null, BondType.createBondType(bondTypes[order]));
            }
        }
        return sg;
    }
}
