package com.beldetia.marvin.editor.sgroup.utils;

import beldetia.struc.Sgroup;
import beldetia.struc.SgroupType;

/**
 * Converts between the S-group type codes of the editor's dialogs ({@code Sgroup.ST_*}) and the
 * {@link SgroupType} values.
 */
public final class SgroupTypeExchanger {

    private SgroupTypeExchanger() {
    }

    /**
     * @param type a type code, {@code Sgroup.ST_SUPERATOM} ... {@code Sgroup.ST_AMINOACID}
     * @return the type, or null for a code out of that range (such as -1 of an R-group entry)
     */
    public static SgroupType getType(int type) {
        // The code is used as an index into SgroupType.values(), so the ST_ codes from 0 to
        // ST_AMINOACID must follow the declaration order of the enum.
        return type >= 0 && type <= Sgroup.ST_AMINOACID ? SgroupType.values()[type] : null;
    }

    /**
     * @return the type code of the type, or -1 for the types the S-group dialog does not edit
     * (data, multicenter and amino acid groups)
     */
    public static int getType(SgroupType type) {
        switch (type) {
            case DATA:
            case MULTICENTER:
            case AMINOACID:
                return -1;
            case COPOLYMER_ALT:
            case COPOLYMER_RAN:
            case COPOLYMER_BLK:
                return Sgroup.ST_COPOLYMER;
            default:
                // All other types map to their ordinal, which is the inverse of the index lookup
                // in getType(int).
                return type.ordinal();
        }
    }
}
