/*
 * Lists the print targets with their display names; targets() returns the names in declaration
 * order, so a position in that array maps back to its constant through valueByIndex.
 */
package beldetia.marvin.view.swing;

enum PrintTarget {
    
    PRINTER("Print"), PDF("Print to PDF"), PREVIEW("Print Preview");
    private final String targetName;

    private PrintTarget(String targetName) {
        this.targetName = targetName;
    }

    public static String[] targets() {
        PrintTarget[] values = values();
        String[] names = new String[values.length];

        for (int i = 0; i < values.length; i++) {
            names[i] = values[i].getTargetName();
        }

        return names;
    }

    /**
     * No range check here: an index outside 0 to 2 throws ArrayIndexOutOfBoundsException.
     */
    public static PrintTarget valueByIndex(int index) {
        PrintTarget[] values = values();

        return values[index];
    }

    public static String getDefaultTargetName() {
        return PRINTER.getTargetName();
    }

    public String getTargetName() {
        return targetName;
    }
}
