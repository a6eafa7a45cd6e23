package beldetia.marvin.sketch.swing.actions.help;

/**
 * Enumeration that contains the names of the Help actions
 */
public enum HelpActions {
    /**
     * Each constant pairs an action command with a resource key for its label; the two strings
     * differ, so lookups must use the right getter.
     */
    HELP("help","helpContents"),
    LICENCES("licenses","licenses"),
    /**
     * The command of ABOUT is "aboutJVM" while its label key is "about".
     */
    ABOUT("aboutJVM","about");

    private final String command;
    private final String labelKey;

    /**
     * Constructs the enum constants.
     *
     * @param command action command
     * @param labelKey resource key of the action's identifier
     */
    private HelpActions(String command, String labelKey){
        this.command = command;
        this.labelKey = labelKey;
    }

    /**
     * Gets the resource key of the action's identifier.
     *
     * @return the resource key of the action's identifier
     */
    public String getLabelKey(){
        return labelKey;
    }

    /**
     * Gets the command used for the action.
     *
     * @return the command used for the action
     */
    public String getCommand(){
        return command;
    }

}
