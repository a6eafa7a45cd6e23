/*
 * Maps abbreviation group names to their left and right written forms, read from the bundled
 * default abbrevgroup resource, and fills in missing names on superatom S-groups after a molecule
 * is read. Both maps are built on the first lookup and published unmodifiable. Each resource entry
 * is stored in both directions, so a group is found by either form.
 */
package beldetia.marvin.io.util;

import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.SuperatomSgroup;
import beldetia.util.abbrevgroup.AbbrevGroupStorage;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class that helps MolImporters handle specific properties or
 * elements of the data file.
 * 
 */
public class ImportUtil {
    
    private static final Logger LOG = LoggerFactory.getLogger(ImportUtil.class);

    /**
     * leftNames maps a right-side form to its left form, and rightNames does the reverse; both
     * stay null until initMaps runs.
     */
    static Map<String,String> leftNames = null;
    static Map<String,String> rightNames = null;

    private static void initMaps() {
        Map<String, String> leftMap = new HashMap<String, String>();
        Map<String, String> rightMap = new HashMap<String, String>();

        InputStream input = AbbrevGroupStorage.class.getResourceAsStream(
                "/beldetia/util/abbrevgroup/default.abbrevgroup");
        BufferedReader br = new BufferedReader(new InputStreamReader(input));
        try {
            for (String line = br.readLine(); line != null;
                 line = br.readLine()) {
                String[] lineArray = line.split("\\s+");
                // Lines with fewer than four whitespace-separated fields are skipped; the fourth
                // field holds direction=otherName.
                if (lineArray.length > 3) {
                    String name1 = lineArray[0];
                    if (lineArray[3].contains("=")) {
                        String direction = lineArray[3].split("=")[0];
                        String name2 = lineArray[3].split("=")[1];
                        // For an entry whose first field is X and fourth is leftName=Y, X is the
                        // right form and Y the left form, so leftNames gets X to Y and rightNames
                        // gets Y to X.
                        if (direction.equals("leftName")) {
                            leftMap.put(name1, name2);
                            rightMap.put(name2, name1);
                        } else if (direction.equals("rightName")) {
                            leftMap.put(name2, name1);
                            rightMap.put(name1, name2);
                        }
                    }

                }
            }
        } catch (IOException e) {
            // A read error is only logged; entries read before it are still published.
            LOG.error("ImportUtil.initMaps", e);
        }

        leftNames =
                Collections.unmodifiableMap(leftMap);
        rightNames =
                Collections.unmodifiableMap(rightMap);
    }

    public static String getAbbrevGroupName(String abbrevGroup, boolean left) {
        if (leftNames == null)
            initMaps();

        String leftName = null;
        String rightName = null;
        // With X and Y as above, X gives left Y and right X; Y is found in rightNames and gives
        // the same pair; an unknown name gives null for both.
        if (leftNames.containsKey(abbrevGroup)){
            leftName = leftNames.get(abbrevGroup);
            rightName = abbrevGroup;
        }
        else if (rightNames.containsKey(abbrevGroup)){
            leftName = abbrevGroup;
            rightName = rightNames.get(abbrevGroup);
        }

        return left?leftName:rightName;
    }

    /**
     * Method that fixes abbreviation related error in the molecule after
     * reading it. Abbreviations may lose their left and right names, so this
     * function completes the abbreviations.
     *
     * @param mol Molecule to fix
     */
    public static void fixAbbreviation(Molecule mol) {
        for (Sgroup sg : mol.getSgroupArray()) {
            if (sg instanceof SuperatomSgroup) {
                SuperatomSgroup sasg = (SuperatomSgroup) sg;
                // Names are filled only when the left name is null, or when both names are null or
                // empty; an empty left name with a non-empty right name is left alone.
                if (sasg.getSuperAtom().getLeftName() == null ||
                    (sasg.getSuperAtom().getLeftName().isEmpty() &&
                     (sasg.getSuperAtom().getRightName() == null ||
                     sasg.getSuperAtom().getRightName().isEmpty()))) {
                    sasg.getSuperAtom().setLeftName(
                        getAbbrevGroupName(sasg.getSubscript(), true));
                    sasg.getSuperAtom().setRightName(
                        getAbbrevGroupName(sasg.getSubscript(), false));
                }
            }
        }
    }

}
