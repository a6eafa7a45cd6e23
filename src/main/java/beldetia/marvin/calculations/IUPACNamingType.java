package beldetia.marvin.calculations;

/**
 * The supported IUPAC (International Union of Pure and Applied Chemistry) naming styles of compounds.
 */
enum IUPACNamingType {
    /**The traditional naming */
    TRADITIONAL("Traditional Name", "name:t,ascii"),

    /**The preferred naming*/
    PREFERRED("Preferred IUPAC Name", "name:i,ascii"),

    /**The Registry Number*/
    CAS("CAS Registry Number\u00AE", "name:cas#"),
    /**
     * The terminating semicolon allows constants to be added above it with trailing commas.
     */
    ;

    private final String label;
    private final String key;
    private final String queryCommand;

    private IUPACNamingType(String label, String queryCommand) {
        this.label = label;
        // The key is derived from the constant name, for example CAS gives "cas". Renaming a
        // constant changes the parameter keyword and the result property key.
        this.key = this.name().toLowerCase();
        this.queryCommand = queryCommand;
    }

    String getTypeKey() {
        return key;
    }

    /**
     * This is the format string passed to the "name" export module to select the naming style.
     */
    String getQueryCommand() {
        return queryCommand;
    }

    /**
     * The description of the enum.
     *
     * @return the description of the enum could be used for translation
     */
    String getLabel() {
        return label;
    }

}
