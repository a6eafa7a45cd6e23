/*
 * Base for commands that copy every field of a DataSgroupState onto a DataSgroup. modifyDataSgroup
 * reads all values from the state first. It then compares each value with the sgroup's current one
 * and writes only those that differ, and its result tells subclasses whether anything changed.
 */
package beldetia.marvin.sketch.command.sgroup.data;

import beldetia.marvin.sketch.command.DefaultRunnableSketchCommand;
import beldetia.marvin.sketch.swing.modules.attachdatadialog.DataSgroupState;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.util.NetUtil;

abstract class AbstractDataSgroupModifierCommand extends DefaultRunnableSketchCommand {
    
    /**
     * Values are read from this state each time modifyDataSgroup runs, not when the command is
     * constructed.
     */
    private final DataSgroupState state;
    
    
    AbstractDataSgroupModifierCommand(final DataSgroupState state) {
        this.state = state;
    }

    /**
     * Modifies the given <code>DataSgroup</code> instance according the
     * current state. Returns <code>true</code> on any modification.
     * 
     * @param dsg
     *            the <code>DataSgroup</code> instance to modify
     * @return <code>true</code> if any modification is performed
     * @throws NullPointerException
     *             if <code>dsg</code> is null
     */
    boolean modifyDataSgroup(final DataSgroup dsg) {
        final boolean absPlacement = state.isAbsPlacement();
        final String contextName = state.getContextName();
        final String data = state.getDataLinesAsString();
        final boolean dataDetached = state.isDataDetached();
        final int displayedChars = state.getDisplayedCharsLength();
        final int displayedLines = state.getDisplayedLinesLength();
        final String fieldName = state.getFieldName();
        String queryOp = state.getQueryOp();
        final String queryCode = state.getQueryCode();
        final char tagChar = state.getTagChar();
        final boolean unitDisplayed = state.isUnitDisplayed();
        final String unitValue = state.getUnitValue();
        boolean changed = false;

        if (dsg.isAbsolutePlacement() != absPlacement) {
            dsg.setAbsolutePlacement(absPlacement);
            changed = true;
        }
        // A null value on the sgroup always counts as a change, even when the new value is also
        // null. When the new data is a URL, field type 4 is also set; otherwise the field type is
        // left unchanged.
        if (dsg.getData() == null || !dsg.getData().equals(data)) {
            dsg.setData(data);
            if (NetUtil.isURL(data)) {
                dsg.setFieldType(4);
            }
            changed = true;
        }
        if (dsg.isDataDetached() != dataDetached) {
            dsg.setDataDetached(dataDetached);
            changed = true;
        }
        if (dsg.getDisplayedChars() != displayedChars) {
            dsg.setDisplayedChars(displayedChars);
            changed = true;
        }
        if (dsg.getDisplayedLines() != displayedLines) {
            dsg.setDisplayedLines(displayedLines);
            changed = true;
        }
        if (dsg.getFieldName() == null || !dsg.getFieldName().equals(fieldName)) {
            dsg.setFieldName(fieldName);
            changed = true;
        }
        // A query code of "none" means keep the sgroup's existing code, unlike the query operator,
        // where "none" clears the value to null.
        if (!queryCode.equals("none") && (dsg.getQueryCode() == null || !dsg.getQueryCode().equals(queryCode))) {
            dsg.setQueryCode(queryCode);
            changed = true;
        }
        if(queryOp.equals("none")) { // "none" -> null
            queryOp = null;
        }            
        // If both operators are null the condition still holds, so setQueryOp(null) runs and the
        // call reports a change.
        if (dsg.getQueryOp() == null || !dsg.getQueryOp().equals(queryOp)) {
            dsg.setQueryOp(queryOp);
            changed = true;
        }
        if (dsg.getTag() != tagChar) {
            dsg.setTag(tagChar);
            changed = true;
        }
        if (dsg.isUnitDisplayed() != unitDisplayed) {
            dsg.setUnitDisplayed(unitDisplayed);
            changed = true;
        }
        if (dsg.getUnits() == null || !dsg.getUnits().equals(unitValue)) {
            dsg.setUnits(unitValue);
            changed = true;
        }
        // The comparison starts from the state's value, so a null context on the sgroup counts as
        // different, while a null contextName would throw.
        if (!contextName.equals(dsg.getContext())) {
            dsg.setContext(contextName);
            changed = true;
        }
        return changed;
    }

}
