package beldetia.sss.screen.options;

/**
 * A type for the searches that used by this screen screen system.
 *
 */
public enum ScreenSearchType {

    /**
     * Same to substructure search of SSS.
     */
    SUBSTRUCTURE(2),
    /**
     * Same to full structure search of SSS.
     */
    FULL_STRUCTURE(4),
    /**
     * Same to full fragment search of SSS.
     */
    FULL_FRAGMENT(7),
    /**
     * The same as with <b>AbAs</b> option set to false in case of Substructure search.
     */
    NO_ABAS(1);
    /**
     * The SearchOptions search type constant. valueOf(int) relies on each id being unique.
     */
    private final int typeId;

    private ScreenSearchType(int typeId) {
        this.typeId = typeId;
    }

    /**
     * Returns the enum value of screen search type represented by the id.
     *
     * @param type the id for the search type.
     * @return the enum value of screen search type represented by the id.
     * @throws IllegalArgumentException if the id is not supported by the screen
     *                                  system.
     */
    public static ScreenSearchType valueOf(int type) throws IllegalArgumentException {
        // Linear lookup by id. This overload differs from the built-in valueOf(String), which
        // looks up by name.
        for (ScreenSearchType st : ScreenSearchType.values()) {
            if (st.typeId == type) {
                return st;
            }
        }
        throw new IllegalArgumentException("Search type " + type + " is not supported");
    }

    public int getSearchTypeConstant() {
        return typeId;
    }
}
