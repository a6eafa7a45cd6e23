/*
 * Builds amino acid parent structures and adjusts them for greek-locant names. consume accepts an
 * alpha locant, or a beta locant on a phenylalan name, with no change to the structure; any other
 * beta or gamma locant is recorded instead. createParentMolecule then moves the first nitrogen
 * onto the atom tagged with that greek letter or its number, and carries the chirality over. Beta
 * proline is handled instead by exchanging two atoms. getConnectionPoints sends an unlocanted
 * amino acid or carbonyl radical substituent to the N locant, making a peptide-style link.
 */
package beldetia.naming.n2s.lexer.data;

import beldetia.naming.n2s.N2SRuntimeException;
import beldetia.naming.n2s.Util;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

public class AminoAcidStr extends StructureToken {

    AminoAcidStr(String name, String struc) {
        super(name, struc);
        defaultStereo = 3;
    }

    @Override
    public boolean consume(LocantList locants, int mul) {
        if (mul != -1) {
            return false;
        } else if (locants.isAlpha()) {
            return true;
        } else if (locants.isBeta() && getName().startsWith("phenylalan")) {
            return true;
        } else if (locants.isBeta() || locants.isGamma()) {
            aminePosition = locants.getLocant(0);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Stays null unless consume recorded a beta or gamma locant; only then does
     * createParentMolecule move the amine.
     */
    private Locant aminePosition = null;

    @Override
    public Molecule createParentMolecule() {
        Molecule res = super.createParentMolecule();
        if (aminePosition != null) {
            MolAtom amine = getAmine(res);
            int bondCount = amine.getBondCount();
            MolAtom connectionPoint = getGreekAtom(aminePosition, res);
            // A nitrogen with one bond is detached from its current neighbour and bonded to the
            // greek atom. The chirality code read from the old neighbour is written onto the new
            // one, so the stereo is kept.
            if (bondCount == 1) {
                // Move the amine to the greek position, keeping the chirality
                MolBond formerAmineBond = amine.getBond(0);
                MolAtom formerConnectionPoint = amine.getLigand(0);
                int chirality = res.getChirality(res.indexOf(formerConnectionPoint));
                res.removeBond(formerAmineBond);
                assert(res.contains(connectionPoint));
                res.add(new MolBond(amine, connectionPoint));
                res.setChirality(res.indexOf(connectionPoint), chirality);
            } else if (bondCount == 2 && name.equals("proline") && aminePosition.equals(SimpleLocant.Beta)) {
                handleBetaProline(amine, connectionPoint);
            } else {
                throw new N2SRuntimeException(
                    "Unknown amino acid: " + aminePosition.getBasicLocantString() + "-" + name);
            }
        }
        return res;
    }

    private void handleBetaProline(MolAtom amine, MolAtom connectionPoint) {
        // Swap the amine with the ring neighbour that is not the alpha atom
        MolAtom connectionPoint1 = connectionPoint.getLigand(0);
        MolAtom connectionPoint2 = connectionPoint.getLigand(1);
        MolAtom target = Str.hasKeyword(connectionPoint1, SimpleLocant.Alpha.toString()) ? connectionPoint2 : connectionPoint1;
        MolAtom tmp = amine.clone();
        amine.set(target);
        target.set(tmp);
    }

    private MolAtom getAmine(Molecule res) {
        // Returns the first atom with atomic number 7 in atom order, or null. The amino nitrogen
        // must therefore be the first nitrogen for the move to reach it.
        for (MolAtom a: res.atoms()) {
            if (a.getAtno() == 7) {
                return a;
            }
        }
        return null;
    }

    private MolAtom getGreekAtom(Locant aminePosition, Molecule res) {
        // Matches an atom tagged with either the greek text or its numeric equivalent: beta maps
        // to "3" and gamma to "4", so gamma finds an atom tagged "4". Other locants throw.
        String key1 = aminePosition.toString();
        String key2;
        if (aminePosition.equals(SimpleLocant.Beta)) {
            key2 = "3";
        } else if (aminePosition.equals(SimpleLocant.Gamma)) {
            key2 = "4";
        } else {
            throw new RuntimeException("Unsupport amine modification on amino acid");
        }
        for (MolAtom a : res.atoms()) {
            if (hasKeyword(a, key1) || hasKeyword(a, key2)) {
                return a;
            }
        }
        return null;
    }

    @Override
    public boolean needsLocant() {
        return false;
    }

    @Override
    public MolAtom[] getConnectionPoints(Str substituent) {
        // Only a substituent without its own locant that is an amino acid or a carbonyl radical is
        // bonded to the amine locant N (N' for glycinamide), and only if that atom can take a
        // substituent. Otherwise the default connection points apply.
        if (!substituent.hasLocant() && connectsWithPeptideBond(substituent)) {
            Locant amineLocant = AtomLocant.N;
            if (is("glycinamide")) {
                amineLocant = AtomLocant.N_prime;
            }
            MolAtom amine = getAtom(amineLocant);
            if (canSubstitute(amine, true, true)) {
                return new MolAtom[] { amine };
            }
        }
        return super.getConnectionPoints(substituent);
    }

    private boolean isCarboxy(Str substituent) {
        // True when the radical atom is carbon with a double bond to oxygen or an oxygen analog,
        // as in an acyl radical; a missing radical gives false.
        MolAtom radical = substituent.getRadical();
        if (radical == null || radical.getAtno() != 6) {
            return false;
        }
        for (int i = radical.getBondCount(); --i >= 0;) {
            MolBond b = radical.getBond(i);
            if (b.getType() == 2 && Util.isOxygenOrAnalog(b.getOtherAtom(radical))) {
                return true;
            }
        }
        return false;
    }
    
    private boolean connectsWithPeptideBond(Str substituent) {
        if (substituent instanceof AminoAcidStr) {
            return true;
        } else if (isCarboxy(substituent)) {
            return true;
        } else return false;
    }

    @Override
    public boolean isEsterParent(boolean explicitEsterOnly) {
        // Outside explicit-ester mode, an "ester" entry in the locant map is enough to make this
        // an ester parent.
        if (!explicitEsterOnly && getLocantMap().get("ester") != null) {
            return true;
        }
        return super.isEsterParent(explicitEsterOnly);
    }

    @Override
    public boolean isAcid(boolean explicitEsterOnly) {
        // It counts as an acid only outside explicit-ester mode, and never for names ending in
        // "yl".
        if (explicitEsterOnly) {
            return false;
        }
        if (name.endsWith("yl")) {
            return false;
        }
        return true;
    }
}
