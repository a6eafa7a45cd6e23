/*
 * Maps the three search types to the integer constants 2, 4 and 7 and back. getValue checks those
 * constants first, then accepts 1 as SUBSTRUCTURE, and throws IllegalArgumentException for any
 * other number, such as 3.
 */
package beldetia.sss.screen;

public enum MarkushScreenSearchType {
    SUBSTRUCTURE(2),
    FULL_STRUCTURE(4),
    FULL_FRAGMENT(7);

    private final int typeId;

    MarkushScreenSearchType(int type) {
        this.typeId = type;
    }

    public static MarkushScreenSearchType getValue(int type)  throws IllegalArgumentException{
        for(MarkushScreenSearchType st : MarkushScreenSearchType.values()) {
            if(st.typeId == type) {
                return st;
            }
        }
        if (type == 1) {
            // value 1 is also accepted as substructure search
            return SUBSTRUCTURE;
        }
        throw new IllegalArgumentException("Search type " + type + " is not supported");
    }

    public int getSearchTypeConstant() {
        return typeId;
    }
}
