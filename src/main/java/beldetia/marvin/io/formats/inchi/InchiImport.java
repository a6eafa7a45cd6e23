package beldetia.marvin.io.formats.inchi;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;
import beldetia.marvin.io.MolImportModule;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;
import beldetia.struc.StereoConstants;

import io.github.dan2097.jnainchi.InchiAtom;
import io.github.dan2097.jnainchi.InchiBond;
import io.github.dan2097.jnainchi.InchiBondType;
import io.github.dan2097.jnainchi.InchiInput;
import io.github.dan2097.jnainchi.InchiInputFromInchiOutput;
import io.github.dan2097.jnainchi.InchiStatus;
import io.github.dan2097.jnainchi.InchiStereo;
import io.github.dan2097.jnainchi.InchiStereoParity;
import io.github.dan2097.jnainchi.InchiStereoType;
import io.github.dan2097.jnainchi.JnaInchi;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads InChI strings, one a line (AuxInfo lines are passed), through the InChI library
 * (jna-inchi): atoms with charges, isotopes and hydrogens, bonds, and the tetrahedral and
 * double bond stereo of the /t, /m and /b layers as 0D parities.
 */
public class InchiImport extends MolImportModule {

    private MolInputStream istream;

    @Override
    public void initMolImport(MolInputStream is) throws MolFormatException, IOException {
        super.initMolImport(is);
        istream = is;
    }

    @Override
    public boolean readMol(Molecule mol) throws MolFormatException, IOException {
        String line;
        do {
            line = istream.readLine();
            if (line == null) {
                return false;
            }
            line = line.trim();
        } while (line.length() == 0 || line.startsWith("AuxInfo="));
        readMol(line, mol);
        return true;
    }

    /**
     * Reads an InChI (text after white space is the name) into mol.
     */
    public static void readMol(String line, Molecule mol) throws MolFormatException {
        String[] w = line.split("\\s+", 2);
        InchiInputFromInchiOutput out;
        try {
            out = JnaInchi.getInchiInputFromInchi(w[0]);
        } catch (RuntimeException | LinkageError e) {
            throw new MolFormatException("InChI library error: " + e.getMessage(), e);
        }
        if (out.getStatus() == InchiStatus.ERROR || !w[0].startsWith("InChI=")) {
            throw new MolFormatException("Invalid InChI \"" + w[0] + "\": " + out.getMessage());
        }
        mol.clearForImport("inchi");
        InchiInput in = out.getInchiInput();
        Map<InchiAtom, MolAtom> atoms = new HashMap<InchiAtom, MolAtom>();
        for (InchiAtom ia : in.getAtoms()) {
            MolAtom a = new MolAtom(MolAtom.numOf(ia.getElName()));
            a.setCharge(ia.getCharge());
            if (ia.getIsotopicMass() > 0) {
                a.setMassno(ia.getIsotopicMass() < 10000 ? ia.getIsotopicMass()
                        : PeriodicSystem.getMostFrequentNaturalIsotope(a.getAtno()) + ia.getIsotopicMass() - 10000);
            }
            atoms.put(ia, a);
            mol.add(a);
        }
        for (InchiBond ib : in.getBonds()) {
            InchiBondType t = ib.getType();
            int type = t == InchiBondType.DOUBLE ? 2 : t == InchiBondType.TRIPLE ? 3 : t == InchiBondType.ALTERN ? MolBond.AROMATIC : 1;
            mol.add(new MolBond(atoms.get(ib.getStart()), atoms.get(ib.getEnd()), type));
        }
        for (InchiAtom ia : in.getAtoms()) {
            MolAtom a = atoms.get(ia);
            a.setImplicitHcount(ia.getImplicitHydrogen());
        }
        mol.setDim(0);
        for (InchiStereo st : in.getStereos()) {
            InchiStereoParity p = st.getParity();
            if (p != InchiStereoParity.EVEN && p != InchiStereoParity.ODD) {
                continue;
            }
            InchiAtom[] nb = st.getAtoms();
            if (st.getType() == InchiStereoType.Tetrahedral) {
                MolAtom c = atoms.get(st.getCentralAtom());
                int[] keys = new int[4];
                for (int k = 0; k < 4; ++k) {
                    MolAtom a = atoms.get(nb[k]);
                    keys[k] = a == null || a == c ? Integer.MAX_VALUE - k : mol.indexOf(a);
                }
                int sign = MolAtom.paritySign(keys[0], keys[1], keys[2], keys[3]);
                int s = p == InchiStereoParity.EVEN ? sign : -sign;
                mol.setParity(mol.indexOf(c), s > 0 ? StereoConstants.PARITY_ODD : StereoConstants.PARITY_EVEN);
            } else if (st.getType() == InchiStereoType.DoubleBond) {
                MolBond b = atoms.get(nb[1]).getBondTo(atoms.get(nb[2]));
                if (b != null) {
                    MolAtom a1 = atoms.get(nb[b.getAtom1() == atoms.get(nb[1]) ? 0 : 3]);
                    MolAtom a2 = atoms.get(nb[b.getAtom1() == atoms.get(nb[1]) ? 3 : 0]);
                    b.setStereo2Flags(a1, a2, p == InchiStereoParity.EVEN ? StereoConstants.TRANS : StereoConstants.CIS);
                }
            }
        }
        if (w.length > 1) {
            mol.setName(w[1].trim());
        }
    }
}
