/*
 * Turns a chemical name into a molecule: it rewrites the name, lexes it into tokens, parses the
 * tokens, reads the structure from the parse root and then vets that structure. Vetting may report
 * element names that were not converted. It also runs a valence check that tries small repairs on
 * faulty atoms before giving up. Any runtime failure in parsing or checking is rethrown as a name
 * format exception that carries the token list. Options and the result flag are shared through
 * NameToStructure's static options and state.
 */
package beldetia.naming.n2s;

import beldetia.checkers.result.StructureCheckerResult;
import beldetia.naming.Bridge;
import beldetia.naming.NameConverter;
import beldetia.naming.NameFormatException;
import beldetia.naming.NamePrefixException;
import beldetia.naming.n2s.lexer.NameLexer;
import beldetia.naming.n2s.lexer.data.Str;
import beldetia.naming.n2s.lexer.data.Token;
import beldetia.naming.n2s.parser.RevolutionParser;
import beldetia.naming.s2n.Chem;
import beldetia.struc.AtomProperty;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.List;

/**
 * For the given name tries to generate molecule structure, by
 * the exact conversion of the systematic part.
 */
class SystematicConverter implements NameConverter {

    @Override
    public Molecule convert(String name, boolean prefixMode) throws NameFormatException {
        // Blacklisted names give null without being lexed or parsed.
        if (blackListed(name)) {
            return null;
        }

        name = LanguageRewriter.rewrite(name);

        // OCR correction is always on in prefix mode; otherwise it follows the global option.
        ArrayList<Token> tokens = NameLexer.parse(name, prefixMode ||
                NameToStructure.getOptions().ocrCorrection);

        try {
            Str root = new RevolutionParser().parse(tokens, prefixMode);
            Molecule mol = root.getCompleteStructureClear();
            // check runs inside the try, so a failed valence check's RuntimeException is caught
            // below and wrapped as a NameFormatException.
            check(mol, name);
            // The systematic flag is set only after the structure has passed every check.
            NameToStructure.getState().systematic = true;
            return mol;
        } catch (RuntimeException e) {
            N2SOptions options = NameToStructure.getOptions();

            final NameFormatException nfe;

            // In data-mining mode every runtime failure becomes a prefix exception on the name,
            // and the original cause is not attached.
            if (options.dataMining) {
                nfe = new NamePrefixException(name);
            } else {
                // An exception without a message gets one built from its type and first stack
                // frame, so the failure point stays visible.
                if (e.getMessage() == null && e.getStackTrace().length > 0) {
                    nfe = new NameFormatException(e.toString() + "::" +
                            e.getStackTrace()[0].toString(), e);
                } else {
                    nfe = new NameFormatException(e);
                }
            }

            // Tokens are attached before throwing so the caller receives the lexer output together
            // with the error.
            Bridge.setTokens(nfe, tokens);
            throw nfe;
        }
    }

    static void check(Molecule mol, String name) throws NameFormatException.FilteredCase {
        // Element reporting runs unless element conversion is explicitly On, so both Off and the
        // default trigger it.
        if (NameToStructure.getOptions().convertElements != N2SOptions.OnOffDefault.On) {
            ElementConverter.reportNonConversionIfElement(mol, name);
        }

        checkValence(mol);
    }

    private static void checkValence(Molecule mol) {
        if (!NameToStructure.getOptions().valenceCheck) {
            return;
        }

        // There are two passes: first the atoms the general checker flags, then those
        // Util.findValenceErrors flags. Each list must be fully repairable or a RuntimeException
        // is thrown, and a null list means there is nothing to fix.
        N2SValenceErrorChecker checker = new N2SValenceErrorChecker();
        StructureCheckerResult result = checker.check(mol);
        if (result != null && !valenceFixes(result.getAtoms())) {
            throw new RuntimeException("Valence error");
        }

        // Special check for specific fixes
        List<MolAtom> valenceErrors = Util.findValenceErrors(mol);
        if (valenceErrors != null && !valenceFixes(valenceErrors)) {
            throw new RuntimeException("Valence error (special check)");
        }
    }

    /**
     * Returns true if all valence errors can be fixed.
     */
    private static boolean valenceFixes(List<MolAtom> errors) {
        for (MolAtom a : errors) {
            if (!fixValence(a)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns true if the valence error was fixed.
     */
    private static boolean fixValence(MolAtom a) {
        // The graph-invariant change counter is read first, and comparing it at the end tells
        // whether any edit was made. Resetting a custom valence below also bumps the counter, so
        // an atom whose only change is that reset still reaches the final valence check.
        long grinv = a.getParent().getGrinvCC();

        // reset a custom valence property before trying the fixes
        if (a.getValenceProp() != -1) {
            a.setValenceProp(-1);
            a.getParent().incGrinvCCOnly();
        }

        int val = a.getValence();
        int h = a.getImplicitHcount();
        int charge = a.getCharge();
        AtomProperty.Radical radical = a.getRadicalValue();

        switch (a.getAtno()) {
            case 16: // S
                // Example: a neutral S single-bonded to two carbons and to an O- has valence 3.
                // The O- is neutralised and its bond made double, raising S to valence 4. Without
                // such an O-, one implicit hydrogen is added instead.
                if (val == 3 && h == 0 && charge == 0 && radical == AtomProperty.Radical.NO_RADICAL) {
                    MolAtom Ominus = getNeighbour(a, 1, 8, -1);

                    if (Ominus != null) {
                        Ominus.setCharge(0);
                        a.getBondTo(Ominus).setType(2);
                    } else {
                        a.setImplicitHcount(1);
                    }
                }
                break;
            case 7: // N
                // Each halogen ligand of a pentavalent N+ is unbonded and made a -1 ion; an N+
                // with a Cl ligand ends as a four-bonded N+ beside a free Cl-.
                if (val == 5 && charge == 1) {
                    for (MolAtom n : a.getLigands()) {
                        if (Chem.isHalogen(n)) {
                            a.getParent().removeBond(a.getBondTo(n));
                            n.setCharge(-1);
                            n.valenceCheck();
                        }
                    }
                }
                break;
        }

        // An unchanged counter is read as no fix having been made.
        if (a.getParent().getGrinvCC() == grinv) { // no fix for that valence error was done
            return false;
        }

        // The valence state is recomputed so that hasValenceError reflects the edits.
        a.valenceCheck();
        return !a.hasValenceError();
    }

    /**
     * Returns the first ligand matching element, charge and bond order, or null if none does;
     * getNeighbour(a, 1, 8, -1) finds a single-bonded O-.
     */
    private static MolAtom getNeighbour(MolAtom a, int bondType, int atno, int charge) {
        for (MolAtom b : a.getLigands()) {
            if (b.getAtno() == atno && b.getCharge() == charge) {
                MolBond bond = a.getBondTo(b);
                if (bond.getType() == bondType) {
                    return b;
                }
            }
        }
        return null;
    }

    /**
     * Returns true if the name should not be recognized as systematic name.
     */
    private static boolean blackListed(String name) {
        // Matching is case-insensitive because the name is lowercased before comparison.
        name = name.toLowerCase();

        if (name.endsWith(" but")) {
            return true;
        }

        if (name.equals("tell") || name.equals("formal")
                || name.equals("germ") || name.equals("voltage")) {
            return true;
        }

        return false;
    }
}
