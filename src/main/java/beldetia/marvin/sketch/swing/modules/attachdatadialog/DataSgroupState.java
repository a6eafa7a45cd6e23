/*
 * Holds the values entered in the Attach Data dialog as plain fields that are set one by one and
 * read back through getters. The display-length fields are kept as the dialog's text and converted
 * only when read, with the configured show-all text meaning 0, so setShowAllValue should be called
 * before those getters. Data lines are kept as a vector and joined with newlines for the dialog's
 * text area.
 */
package beldetia.marvin.sketch.swing.modules.attachdatadialog;

import java.util.Vector;

/**
 * Stores the DataSgroup's state modified through the Attach Data dialog.
 */
public class DataSgroupState {

    private String fieldName;
    /**
     * Read by getDataLinesAsString; setdDataVector and setDataVector both assign this field.
     */
    private Vector<String> dataVector;
    private String contextName;
    private boolean absPlacement;
    private boolean dataDetached;
    private String displayedChars;
    private String displayedLines;
    private String queryOp;
    private String queryCode;
    /**
     * setTagChar and setTag both assign this field.
     */
    private char tagChar;
    private boolean unitDisplayed;
    private String unitValue;
    /**
     * The text the dialog shows for an unlimited display length, compared case-insensitively in
     * getRealDisplayedLength.
     */
    private String showAllValue;

    // The "show all" text maps to 0, anything else is parsed as a number.
    private int getRealDisplayedLength(String text) {
        // With show-all text "All", both "all" and "ALL" give 0 and "12" gives 12. If showAllValue
        // is null, equalsIgnoreCase returns false and the text is parsed. Any other non-numeric
        // text throws NumberFormatException.
        return text.equalsIgnoreCase(showAllValue) ?
                0 :
                Integer.parseInt(text);
    }

    private String glueData(Vector<String> dataLines) {
        if (dataLines.size() == 0) {
            return "";
        }
        // A single line is returned unchanged, skipping the builder.
        if (dataLines.size() == 1) {
            return dataLines.elementAt(0);
        }
        // The capacity assumes about 50 characters per line, only to reduce resizing.
        StringBuilder sb = new StringBuilder(dataLines.size() * 50);
        for (int i = 0; i < dataLines.size(); i++) {
            String s = dataLines.elementAt(i);
            sb.append(s);
            sb.append('\n');
        }
        // Drops the newline appended after the last line: ["a", "b"] builds "a\nb\n" and returns
        // "a\nb".
        sb.setLength(sb.length() - 1);
        return sb.toString();
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public void setdDataVector(Vector<String> dataVec) {
        dataVector = dataVec;
    }

    public void setContextName(String contextName) {
        this.contextName = contextName;
    }

    public void setAbsPlacement(boolean absPlacement) {
        this.absPlacement = absPlacement;
    }

    public void setDataDetached(boolean dataDetached) {
        this.dataDetached = dataDetached;
    }

    public void setDisplayedChars(String displayedChars) {
        this.displayedChars = displayedChars;
    }

    public void setDisplayedLines(String displayedLines) {
        this.displayedLines = displayedLines;
    }

    public void setQueryOp(String queryOp) {
        this.queryOp = queryOp;
    }

    public void setQueryCode(String queryCode) {
        this.queryCode = queryCode;
    }

    public void setTagChar(char tagChar) {
        this.tagChar = tagChar;
    }

    public void setUnitDisplayed(boolean unitDisplayed) {
        this.unitDisplayed = unitDisplayed;
    }

    public void setUnitValue(String unitValue) {
        this.unitValue = unitValue;
    }

    public void setShowAllValue(String showAllValue) {
        this.showAllValue = showAllValue;
    }

    /**
     * Data lines as a single string with '\n' char as line separator.
     * This string is to show in the area in the dialog's data panel.
     * @return data lines glued together.
     */
    public String getDataLinesAsString() {
        return glueData(dataVector);
    }

    public void setDataVector(Vector<String> dataVector) {
        this.dataVector = dataVector;
    }

    public char getTagChar() {
        return tagChar;
    }

    public void setTag(char tag) {
        tagChar = tag;
    }

    public String getFieldName() {
        return fieldName;
    }

    public String getContextName() {
        return contextName;
    }

    public boolean isAbsPlacement() {
        return absPlacement;
    }

    public boolean isDataDetached() {
        return dataDetached;
    }

    /**
     * Returns 0 for the show-all text, otherwise the parsed number of characters.
     */
    public int getDisplayedCharsLength() {
        return getRealDisplayedLength(displayedChars);
    }

    public int getDisplayedLinesLength() {
        return getRealDisplayedLength(displayedLines);
    }

    public String getQueryOp() {
        return queryOp;
    }

    public String getQueryCode() {
        return queryCode;
    }

    public boolean isUnitDisplayed() {
        return unitDisplayed;
    }

    public String getUnitValue() {
        return unitValue;
    }
}
