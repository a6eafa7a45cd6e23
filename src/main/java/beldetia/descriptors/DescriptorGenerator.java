package beldetia.descriptors;

import beldetia.sss.screen.ScreenMol;
import beldetia.standardizer.Standardizer;
import beldetia.struc.Molecule;

/**
 * Generates molecular descriptors. The "CF" (chemical fingerprint) descriptor is the hashed path
 * fingerprint of {@link ScreenMol}, with the parameters "Length" (bits), "BondCount" (largest
 * path) and "BitCount" (bits per pattern).
 */
public class DescriptorGenerator {

    private int lengthBits = 1024;
    private int bondCount = 7;
    private int bitCount = 3;
    private Standardizer standardizer;
    private byte[] fingerprint;

    /**
     * @param type the descriptor type, "CF"
     * @throws IllegalArgumentException for another type
     */
    public DescriptorGenerator(String type) {
        if (!"CF".equalsIgnoreCase(type)) {
            throw new IllegalArgumentException("Unsupported descriptor: " + type);
        }
    }

    /**
     * @param name "Length", "BondCount" or "BitCount"
     * @param value its number
     */
    public void setParameter(String name, String value) {
        // The value is parsed before the name is checked, so a non-number throws
        // NumberFormatException even for an unknown name.
        int v = Integer.parseInt(value.trim());
        if ("Length".equalsIgnoreCase(name)) {
            lengthBits = v;
        } else if ("BondCount".equalsIgnoreCase(name)) {
            bondCount = v;
        } else if ("BitCount".equalsIgnoreCase(name)) {
            bitCount = v;
        } else {
            throw new IllegalArgumentException("Unknown parameter: " + name);
        }
    }

    /** @param standardizer applied to a copy of each molecule before generation, or null */
    public void setStandardizer(Standardizer standardizer) {
        this.standardizer = standardizer;
    }

    /**
     * @param mol the molecule
     * @throws MDGeneratorException if the molecule is empty or the length is not whole ints
     */
    public void generate(Molecule mol) throws MDGeneratorException {
        // The length is checked here, not in setParameter. ScreenMol takes bytes and getAsIntArray
        // reads whole ints: 1024 bits give 128 bytes and 32 ints.
        if (lengthBits <= 0 || lengthBits % 32 != 0) {
            throw new MDGeneratorException("Fingerprint length must be a positive multiple of 32: " + lengthBits);
        }
        // Standardizing a clone leaves the caller's molecule unchanged.
        Molecule m = mol.cloneMolecule();
        if (standardizer != null) {
            standardizer.standardize(m);
        }
        fingerprint = ScreenMol.fingerprint(m, lengthBits / 8, bondCount, bitCount, -1, standardizer == null);
    }

    /** @return the last generated fingerprint as ints, the first byte most significant */
    public int[] getAsIntArray() {
        // generate must run first; the fingerprint is null until then.
        int[] r = new int[fingerprint.length / 4];
        for (int i = 0; i < r.length; i++) {
            for (int k = 0; k < 4; k++) {
                // Bytes 0x01, 0x02, 0x03, 0x04 give 0x01020304; the mask keeps a negative byte
                // from filling the high bits with ones.
                r[i] = (r[i] << 8) | (fingerprint[4 * i + k] & 0xff);
            }
        }
        return r;
    }
}
