/*
 * Produces a name string for a molecule. generateName checks the license and then hands the work
 * to S2NTask. getName tries the reaction namer first; otherwise it installs a fresh State for the
 * call and runs getNameCore. getNameCore picks a dictionary, CAS or EC lookup by option, or else
 * canonicalizes the molecule, checks support, analyses its topology into parts and names the
 * resulting Compound. analyse must run before the stereo helpers, because isAllRelativeStereo and
 * isAllRacemicStereo scan the global molecule it stores in State, and the marker helpers keep
 * their group-to-marker maps in that same State.
 */
package beldetia.naming.s2n;

import beldetia.license.LicenseException;
import beldetia.license.LicenseHandler;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.util.LoggingUtil;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class StructureToName {

    /**
     * The license is checked before any work starts, so an unlicensed call fails without naming
     * anything. LicenseException passes through unchanged, while any other RuntimeException from
     * S2NTask is wrapped in NameExportException with its cause kept.
     */
    public static String generateName(Molecule m, S2NOptions options, String licenseEnvironment) throws NameExportException {
        checkLicense(licenseEnvironment);
        try {
            return S2NTask.generateName(m, options);
        } catch (LicenseException e) {
            throw e;
        } catch (RuntimeException e) {
            throw new NameExportException("Runtime exception while computing name", e);
        }
    }

    /**
     * Same as the three-argument form, called with an empty license environment string.
     */
    public static String generateName(Molecule m, S2NOptions options) throws NameExportException {
        return generateName(m, options, "");
    }

    static void checkLicense(String licenseEnvironment) throws LicenseException {
        LicenseHandler.getInstance().checkLicense("Structure to Name", licenseEnvironment);
    }

    /**
     * Scans the global molecule stored by analyse and skips atoms whose chirality is 0. It returns
     * true only if every remaining atom has stereo group type 2 and all of them share one group
     * number. A molecule with no chiral atoms yields true. Another group type, or a second group
     * number, yields false at the first such atom.
     */
    static boolean isAllRelativeStereo() {
        var globalMolecule = SubmoleculeBuilder.globalMolecule();
        Integer stereoGroupNumber = null;
        var i = globalMolecule.getAtomCount();
        while (--i >= 0) {
            var a = globalMolecule.getAtom(i);
            if (Chem.getChirality(a) == 0) {
                continue;
            }
            if (a.getStereoGroupType() != 2) {
                return false;
            }
            if (stereoGroupNumber == null) {
                stereoGroupNumber = a.getStereoGroupNumber();
            } else if (stereoGroupNumber != a.getStereoGroupNumber()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Same scan as isAllRelativeStereo, but it requires stereo group type 3.
     */
    static boolean isAllRacemicStereo() {
        var globalMolecule = SubmoleculeBuilder.globalMolecule();
        Integer stereoGroupNumber = null;
        var i = globalMolecule.getAtomCount();
        while (--i >= 0) {
            var a = globalMolecule.getAtom(i);
            if (Chem.getChirality(a) == 0) {
                continue;
            }
            if (a.getStereoGroupType() != 3) {
                return false;
            }
            if (stereoGroupNumber == null) {
                stereoGroupNumber = a.getStereoGroupNumber();
            } else if (stereoGroupNumber != a.getStereoGroupNumber()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Builds the descriptor for an atom in the given stereo group, and group 0 gets an empty
     * string. Each new group gets one more star than the number of groups seen so far. If the
     * first atom met in a group has an S or s letter, the stored marker carries a -swap tag, so
     * every atom of that group has its letter flipped. Example: group 5 met first with S stores
     * "*-swap" and returns "R*"; a later R atom in group 5 returns "S*"; group 8 met next with R
     * returns "R**".
     */
    static String getRelativeStereoMarker(int stereoGroupNumber, int stereo) {
        if (stereoGroupNumber == 0) {
            return "";
        }
        var state = State.getState();
        if (state.relativeStereoMarkers == null) {
            state.relativeStereoMarkers = new HashMap<>();
        }
        var res = state.relativeStereoMarkers.get(stereoGroupNumber);
        var stereoChar = Chem.stereoDescriptorString(stereo).charAt(0);
        if (res == null) {
            var stars = state.relativeStereoMarkers.size() + 1;
            res = "";
            for (var i = 0; i < stars; ++i) {
                res += "*";
            }
            if (stereoChar == 'S' || stereoChar == 's') {
                res += "-swap";
            }
            state.relativeStereoMarkers.put(stereoGroupNumber, res);
        }
        if (res.endsWith("-swap")) {
            res = res.substring(0, res.length() - 5);
            stereoChar = swapStereoLetter(stereoChar);
        }
        // When all chiral atoms share one relative group, only the letter is returned, and
        // getNameCore then puts rel- in front of the whole name.
        if (isAllRelativeStereo()) {
            return String.valueOf(stereoChar);
        } else {
            res = stereoChar + res;
            return res;
        }
    }

    /**
     * Racemic counterpart of getRelativeStereoMarker. The first group gets no ampersands, the
     * second gets one, and so on, and the result shows the letter followed by its swap. Example:
     * the first group met with S stores "-swap", flips to R and returns "RS"; a second group met
     * with R returns "RS&".
     */
    static String getRacemicStereoMarker(int stereoGroupNumber, int stereo) {
        if (stereoGroupNumber == 0) {
            return "";
        }
        var state = State.getState();
        if (state.racemicStereoMarkers == null) {
            state.racemicStereoMarkers = new HashMap<>();
        }
        var res = state.racemicStereoMarkers.get(stereoGroupNumber);
        var stereoChar = Chem.stereoDescriptorString(stereo).charAt(0);
        if (res == null) {
            var extra = state.racemicStereoMarkers.size();
            res = "";
            for (var i = 0; i < extra; ++i) {
                res += "&";
            }
            if (stereoChar == 'S' || stereoChar == 's') {
                res += "-swap";
            }
            state.racemicStereoMarkers.put(stereoGroupNumber, res);
        }
        if (res.endsWith("-swap")) {
            res = res.substring(0, res.length() - 5);
            stereoChar = swapStereoLetter(stereoChar);
        }
        // With a single racemic group only the letter is returned, and getNameCore adds rac- to
        // the whole name.
        if (isAllRacemicStereo()) {
            return String.valueOf(stereoChar);
        } else {
            res = stereoChar + "" + StructureToName.swapStereoLetter(stereoChar) + res;
            return res;
        }
    }

    /**
     * Flips R and S, keeping case, and any other character throws. The marker methods therefore
     * succeed only when Chem.stereoDescriptorString starts with one of these four letters.
     */
    private static char swapStereoLetter(char stereo) {
        switch (stereo) {
            case 'R':
                return 'S';
            case 'S':
                return 'R';
            case 'r':
                return 's';
            case 's':
                return 'r';
            default:
                throw new RuntimeException("Unexpected stereo descriptor: " + stereo);
        }
    }

    /**
     * A non-null reaction name is returned before any State is created. Otherwise a new State is
     * installed for this call, because getNameCore and everything it calls read options and stereo
     * maps from State. A Japanese name is translated from the finished English name.
     */
    static String getName(Molecule m, S2NOptions options) throws NameExportException {
        var reactionName = ReactionNamer.getName(m, options);
        if (reactionName != null) {
            return reactionName;
        }
        var state = new State(options);
        State.setState(state);
        var name = getNameCore(m);
        if (options.language == S2NOptions.Language.Japanese) {
            name = En2Ja.translate(name, false);
        }
        return name;
    }

    /**
     * The option checks run in a fixed order: common, then singleCasNumber, then casNumber, then
     * ECNumber. A dictionary miss for common falls through to the later checks, and an empty
     * molecule yields an empty name.
     */
    private static String getNameCore(Molecule m) throws NameExportException {
        var options = State.getOptions();
        if (options.common) {
            String commonName = TraditionalDictionaryFromStructure.getTraditionalName(m);
            if (commonName != null) {
                return commonName;
            }
        }
        if (options.singleCasNumber) {
            return CASNumberFromStructure.get(m, true);
        }
        if (options.casNumber) {
            return CASNumberFromStructure.get(m, false);
        }
        if (options.ECNumber) {
            return ECNumberFromStructure.get(m);
        }
        if (m.getAtomCount() == 0) {
            return "";
        }
        try {
            // Once prepareForS2N returns, the later steps, the dictionary fallback and the error
            // message all use the prepared molecule instead of the input.
            m = Canonicalizer.prepareForS2N(m);

            checkSupport(m);

            // analyse stores the molecule as the global molecule in State. Naming the Compound can
            // then fill relativeStereoMarkers or racemicStereoMarkers through the marker helpers.
            var compound = new Compound(analyse(m));
            String res = compound.getName();
            // A prefix is added only if some marker was requested during naming and the whole
            // molecule is in one group of that kind. Relative is tested before racemic.
            if (State.getState().relativeStereoMarkers != null && isAllRelativeStereo()) {
                res = "rel-" + res;
            } else if (State.getState().racemicStereoMarkers != null && isAllRacemicStereo()) {
                res = "rac-" + res;
            }
            return res;
        } catch (RuntimeException e) {
            if (!options.noDict) {
                String name = StructureToName.nameFromSmiles(m);
                if (name != null) {
                    return name;
                }
            }
            throw new NameExportException(e);
        } catch (Error e) {
            // rethrow as the same Error type, with the structure added to the message
            try {
                // Rebuilds the Error through its (String, Throwable) constructor so the message
                // carries the dictionary SMILES. If that reflection fails, the original Error is
                // rethrown.
                throw e.getClass()
                    .getConstructor(String.class, Throwable.class)
                    .newInstance("java.lang.Error thrown while generating name for " + Util.getDictionarySmiles(m) ,e);
            } catch (InstantiationException | IllegalAccessException | InvocationTargetException | NoSuchMethodException ex) {
                throw e;
            }
        }
    }

    /**
     * Clears the extra labels on m itself before building the SMILES, so the caller's molecule
     * loses them. Returns null when the dictionary has no entry.
     */
    static String nameFromSmiles(Molecule m) {
        m.clearExtraLabels();
        String smiles = Util.getDictionarySmiles(m);
        String name = TraditionalDictionary.getTraditionalName(smiles);
        if (logger.isLoggable(Level.FINEST)) {
            logger.finest(smiles + " -> " + name);
        }
        return name;
    }

    /** Throw UnsupportedStructureException for anything that is less than expected */
    private static void checkSupport(Molecule m) {

        // multiple radicals

        boolean foundRadical = false;
        int i = m.getAtomCount();
        while (--i >= 0) {
            var a = m.getAtom(i);

            // Radicals and attachment points share one allowance, so the second atom with either
            // one throws. One radical plus one attachment point is therefore also rejected.
            if (a.getRadicalCount() > 0 || a.getAtno() == 138 /* attachment point */) {
                if (foundRadical) {
                    throw new S2NRuntimeException.UnsupportedStructureException("Multiple radicals and attachment points are not supported");
                }
                foundRadical = true;
            }

            // link nodes

            if (a.isLinkNode()) {
                throw new S2NRuntimeException.UnsupportedStructureException("Link nodes are not supported");
            }

        }
    }

    /**
     * Installs a State with default options first, because analyse reads and writes State.
     */
    static Part[] analyseForUnitTesting(Molecule m) {
        State.setStateWithOptions(new S2NOptions());
        return analyse(m);
    }

    /**
     * Stores m and a new TopologyAnalyser in the current State, so State must already be set.
     * globalMolecule and the stereo scans depend on this step.
     */
    static Part[] analyse(Molecule m) {
        var state = State.getState();
        state.globalMolecule = m;
        state.topologyAnalyser = new TopologyAnalyser(m);
        return state.topologyAnalyser.analyse();
    }

    /**
     * The replacements run in list order, which matters where one pattern contains another.
     * Methanoic acid is replaced before ethanoic acid; otherwise methanoic acid would become "m"
     * followed by acetic acid. Traditional group names apply only when traditionalGroups is set,
     * and a RetainedFullName match then replaces the rewritten text entirely.
     */
    static String rewrite(String name, boolean entireName) {
        name = name.replace("methanoic acid", "formic acid");
        name = name.replace("ethanoic acid", "acetic acid");
        name = name.replace("methanoate", "formate");
        name = name.replace("ethanoate", "acetate");
        name = name.replace("methanamid", "formamid");
        name = name.replace("ethanamid", "acetamid");
        name = name.replace("methanenitrile", "formonitrile");
        name = name.replace("ethanenitrile", "acetonitrile");
        name = name.replace("methanehydrazid", "formohydrazid");
        name = name.replace("ethanehydrazid", "acetohydrazid");
        name = name.replace("methanal", "formaldehyde");
        name = name.replace("ethanal", "acetaldehyde");
        name = name.replace("phenylcarbonyl", "benzoyl");
        name = name.replace("benzenecarbonyl", "benzoyl");
        name = name.replace("benzene-1-carbonyl", "benzoyl");
        name = name.replace("-1,4-oxazine", "-oxazine");
        name = name.replace("2\u03bb\u2075-triaz-1-en-2-yn-1-ide", "azide");
        if (State.getOptions().traditionalGroups) {
            name = rewriteTraditional(name);
        }
        var traditionalName = RetainedFullName.get(name, entireName);
        return traditionalName != null ? traditionalName : name;
    }

    /**
     * Called by rewrite only when the traditionalGroups option is set.
     */
    static String rewriteTraditional(String name) {
        name = name.replace("benzene-1,2-dicarboxylate", "phthalate");
        name = name.replace("butanediamide", "succinamide");
        return name;
    }

    private static final Logger logger = LoggingUtil.getLogger(StructureToName.class);

}
