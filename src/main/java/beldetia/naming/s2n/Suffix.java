/*
 * Names a suffix group, identified by a radical atom, together with the substituents attached to
 * it. computePrefixName builds the prefix form: it gives each substituent a locant and adds the
 * stereo bonds of the original molecule. It then prints the stereo descriptors, the substituents
 * and finally the suffix text. getName reuses that form for a radical; otherwise it prints the
 * substituents before a parent word such as methanone.
 */
package beldetia.naming.s2n;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

/**
 * Suffix which is substitutable
 */
class Suffix extends SubstituablePart {

    String suffix;

    Suffix(Molecule m, MolAtom radical, String suffix) {
        super(m);
        this.suffix = suffix;
        this.radical = radical;
    }

    @Override
    String computePrefixName() {
        if (substituents == null) {
            return suffix;
        }
        var res = new StringBuffer();
        var mod = new Modifiers(this);
        int i = substituents.length;
        while (--i >= 0) {
            var substituent = substituents[i];
            int root;

            // A substituent on the radical atom itself gets locant 0, and if it needs no locants
            // its SimplePart ending is cleared; the cast requires such substituents to be
            // SimpleParts. Every other substituent gets the N locant.
            if (SubmoleculeBuilder.originalAtom(substituent.root) == SubmoleculeBuilder.originalAtom(radical)) {
                root = 0;
                if (!substituent.needsLocants()) {
                    var simplePart = (SimplePart) substituent;
                    simplePart.modifiers.setEnding(-1, null);
                }

            } else {
                root = Util.groupLocant("N");
            }

            // Substituents whose root is not nitrogen (atomic number 7) are glued to the suffix.
            if (substituent.root.getAtno() != 7) {
                substituent.glueToSuffix();
            }

            mod.addSubstituent(root, substituent);
        }
        // Only bonds with a non-zero Canonicalizer stereo value are added, using atom indexes in
        // the original molecule.
        int bondIndex = originalMolecule.getBondCount();
        while (--bondIndex >= 0) {
            MolBond b = originalMolecule.getBond(bondIndex);
            var a1 = b.getAtom1();
            var a2 = b.getAtom2();
            if (Canonicalizer.getStereo(a1, a2) != 0) {
                mod.addBond(b.getType(), originalMolecule.indexOf(a1), originalMolecule.indexOf(a2));
            }
        }
        mod.printStereoDescriptors(null, null, res);
        mod.printSubstituents(null, null, null, res);
        res.append(suffix);
        return res.toString();
    }

    @Override
    String getName() {
        if (Chem.isRadical(radical)) {
            return getPrefixName();
        }
        String suffix;
        // Only these five suffixes map to a parent name, and any other throws; for example,
        // carbonyl becomes methanone.
        if ("carbonyl".equals(this.suffix)) {
            suffix = "methanone";
        } else if ("carbothioyl".equals(this.suffix)) {
            suffix = "methanethione";
        } else if ("carboselenoyl".equals(this.suffix)) {
            suffix = "methaneselone";
        } else if ("carbotelluroyl".equals(this.suffix)) {
            suffix = "methanetellone";
        } else if ("carboximidoyl".equals(this.suffix)) {
            suffix = "methanimine";
        } else {
            throw new S2NRuntimeException.UnexpectedFailure("unhandled case: " + this.suffix);
        }
        return printSubstituted(substituents, suffix, this);
    }

    /**
     * Places every substituent at locant 0 and joins the suffix name through appendRemovingVowel.
     */
    static String printSubstituted(Part[] substituents, String suffixName, Part suffix) {
        var res = new StringBuffer();
        var m = new Modifiers(suffix);
        if (substituents != null) {
            var i = substituents.length;
            while (--i >= 0) {
                m.addSubstituent(0, substituents[i]);
            }
        }
        m.printStereoDescriptors(null, null, res);
        m.printSubstituents(null, null, null, res);
        Util.appendRemovingVowel(suffixName, res);
        return res.toString();
    }

    @Override
    Part getRealParent(MolAtom atom) {
        // Compares against the radical's original atom, so the atom passed in is expected to be a
        // global atom.
        if (atom == SubmoleculeBuilder.originalAtom(radical)) {
            return this;
        } else {
            return super.getRealParent(atom);
        }
    }

}
