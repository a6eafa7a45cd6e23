package beldetia.marvin.io.formats.mdl;

import com.beldetia.common.annotations.PublicAPI;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Various utility constants and static methods concerning the Molfile format.
 */
@PublicAPI
public class MolfileUtil {
    public static final String[] SGROUP_TYPENAMES;
    private static final Map<String,Integer> SGROUP_TYPES; // name-to-index map for commonly known group types
    private static final Set<String> SPEC_BEILSTEIN_GENERICS;

    static {
        // The array index is the type code, so the null at 14 keeps "GRA" at 15. Reordering the
        // entries changes every code.
        SGROUP_TYPENAMES = new String[]{"SUP", "MUL", "SRU", "MON", "MER", "COP",
                        "CRO", "MOD", "MIX", "FOR", "DAT", "ANY", "GEN",
                        "COM", null, "GRA"};
        SGROUP_TYPES = new TreeMap<String,Integer>();
        // The null slot is left out, so getSgroupType returns null both for it and for unknown
        // names.
        for (int i = 0; i < SGROUP_TYPENAMES.length; ++i) {
            if (SGROUP_TYPENAMES[i] != null) {
                SGROUP_TYPES.put(SGROUP_TYPENAMES[i], new Integer(i));
            } // of if(non-null S type)
        } // of for(list of S types)

        SPEC_BEILSTEIN_GENERICS = new TreeSet<String>();
        // Tokens are split on whitespace and matched exactly, including case and the '*' suffix.
        StringTokenizer st = new StringTokenizer("M AH QH XH MH G G* GH GH* ACY ACH"
                                                 + " ABC ABH AYL AYH ALK ALH AEL AEH"
                                                 + " AHC AHH AOX AOH CYC CYH CBC CBH"
                                                 + " ARY ARH CAL CAH CEL CEH CHC CHH"
                                                 + " HAR HAH CXX CXH");
        while (st.hasMoreElements()) {
            String s = st.nextToken();
            SPEC_BEILSTEIN_GENERICS.add(s);
        }
    } // of static initializer

    private static final int H_ISOTOPE_OFFSET = 9;


    public static Integer getSgroupType(String name) {
        return SGROUP_TYPES.get(name);
    }

    public static boolean isSpecBeilsteinGeneric(String s) {
        return SPEC_BEILSTEIN_GENERICS.contains(s);
    }

    /**
     * Decodes atoms' isotope mass codes in the "stereo care box" (bits 9-10).
     *   Possible mass values: 0 (no isotope), 1 (D), 2 (T) and 3 (reserved)
     *
     * @param code    the code from the mol/mrv file (field 4 of the atom block)
     * @see #codeHIsotopeMass
     */
    public static int decodeHIsotopeMass(int code) {
        // For code 1024, (1024 >> 9) & 3 = 2, which is tritium.
        return (code >> H_ISOTOPE_OFFSET) & 3;
    }

    /**
     * Encodes atoms' isotope mass codes in the "stereo care box" (bits 9-10).
     *   Possible mass values: 0 (no isotope), 1 (D), 2 (T) and 3 (reserved)
     *
     * @param originalCode the original code from the mol/mrv file (field 4 of the atom block)
     * @param massNo       the code for the isotope: 1=deuterium (D), 2=tritium (T);
     *                     0=none (convert D or T into H)
     *
     * @see #decodeHIsotopeMass
     */
    public static int codeHIsotopeMass(int originalCode, int massNo) {
        // codeHIsotopeMass(0, 2) = 1024, which decodeHIsotopeMass maps back to 2.
        return (originalCode & ~(3 << H_ISOTOPE_OFFSET)) | (massNo << H_ISOTOPE_OFFSET);
    }

    /**
     * Each input line is one length byte followed by that many bytes. The byte 0-255 always fits
     * the 256-byte buffer. Bytes 3,'a','b','c' become "abc\n".
     */
    public static final byte[] MDLCT2MDL(byte[] data) throws IOException {
        byte[] buffer = new byte[256];
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        InputStream is = new ByteArrayInputStream(data);
        int len;
        while ((len = is.read()) != -1) {
            is.read(buffer, 0, len); // read line
            os.write(buffer, 0, len); // copy line
            os.write('\n'); // append newline
        }
        return os.toByteArray();
    }
}
