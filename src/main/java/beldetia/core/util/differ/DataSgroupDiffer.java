package beldetia.core.util.differ;

import beldetia.struc.sgroup.DataSgroup;

/**
 * Extends the BasicSgroupDiffer with data S-groups attributes comparison.
 */
public class DataSgroupDiffer extends BasicSgroupDiffer {

    /**
     * @see #ignoreData(boolean)
     */
    private boolean ignoreData = false;
    /**
     * @see #ignoreFieldName(boolean)
     */
    private boolean ignoreFieldName = false;
    /**
     * @see #ignoreFieldType(boolean)
     */
    private boolean ignoreFieldType = false;
    /**
     * @see #ignoreUnits(boolean)
     */
    private boolean ignoreUnits = false;
    /**
     * @see #ignoreTag(boolean)
     */
    private boolean ignoreTag = false;
    /**
     * @see #ignorePosition(boolean)
     */
    private boolean ignorePosition = false;
    /**
     * @see #ignoreAbsolutePlacement(boolean)
     */
    private boolean ignoreAbsolutePlacement = false;
    /**
     * @see #ignoreQuery(boolean)
     */
    private boolean ignoreQuery = false;
    /**
     * @see #ignoreDataDetached(boolean)
     */
    private boolean ignoreDataDetached = false;
    /**
     * @see #ignoreDisplayOptions(boolean)
     */
    private boolean ignoreDisplayOptions = false;
    /**
     * @see #ignoreContext(boolean)
     */
    private boolean ignoreContext = false;
    /**
     * @see #ignorePos(boolean)
     */
    private boolean ignorePos = false;
    /**
     * Errors less than the epsilon value are considered precision differences, not value difference,
     * when comparing coordinate values
     */
    private static final double EPSILON = 1.0E-3;

    /**
     * Compares the data of two data s-groups. If there is any difference it
     * returns the difference description.
     * 
     * @param sgroup1
     *            first data S-group
     * @param sgroup2
     *            second data S-group
     * @return string containing the difference of the data s-groups' data, null
     *         if there is no difference
     */
    protected String compareData(DataSgroup sgroup1, DataSgroup sgroup2) {
        if (!DifferUtils.equalsStrings(sgroup1.getData(), sgroup2.getData())) {
            return DifferUtils.getAttributeDifferenceString("data S-group data", sgroup1.getData(), sgroup2.getData());
        }
        return null;
    }

    /**
     * The data parts of the data S-groups aren't compared if this method is
     * called with 'true' parameter.
     * 
     * @param ignoreState
     *            true means no data part comparison
     * @see #compareData(DataSgroup, DataSgroup)
     */
    public void ignoreData(boolean ignoreState) {
        this.ignoreData = ignoreState;
    }

    /**
     * Compares the field names of two data s-groups. If there is any difference
     * it returns the difference description.
     * 
     * @param sgroup1
     *            first data S-group
     * @param sgroup2
     *            second data S-group
     * @return string containing the difference of the data s-groups' field
     *         names, null if there is no difference
     */
    protected String compareFieldName(DataSgroup sgroup1, DataSgroup sgroup2) {
        if (!DifferUtils.equalsStrings(sgroup1.getFieldName(), sgroup2.getFieldName())) {
            return DifferUtils.getAttributeDifferenceString("data S-group field name", sgroup1.getFieldName(), sgroup2.getFieldName());
        }
        return null;
    }

    /**
     * If the comparison of the field names is ignored.
     * 
     * @param ignoreState
     *            true means no field name comparison
     * @see #compareFieldName(DataSgroup, DataSgroup)
     */
    public void ignoreFieldName(boolean ignoreState) {
        this.ignoreFieldName = ignoreState;
    }

    /**
     * Compares the field types of two data s-groups. If there is any difference
     * it returns the difference description.
     * 
     * @param sgroup1
     *            first data S-group
     * @param sgroup2
     *            second data S-group
     * @return string containing the difference of the data s-groups' field
     *         types, null if there is no difference
     */
    protected String compareFieldType(DataSgroup sgroup1, DataSgroup sgroup2) {
        if (sgroup1.getFieldType() != sgroup2.getFieldType()) {
            return DifferUtils.getAttributeDifferenceString("data S-group field type", sgroup1.getFieldType(), sgroup2.getFieldType());
        } else {
            return null;
        }
    }

    /**
     * If the comparison of the field types is ignored.
     * 
     * @param ignoreState
     *            true means no field type comparison
     * @see #compareFieldType(DataSgroup, DataSgroup)
     */
    public void ignoreFieldType(boolean ignoreState) {
        this.ignoreFieldType = ignoreState;
    }

    /**
     * Compares the units of two data s-groups. If there is any difference it
     * returns the difference description.
     * 
     * @param sgroup1
     *            first data S-group
     * @param sgroup2
     *            second data S-group
     * @return string containing the difference of the data s-groups' unit, null
     *         if there is no difference
     */
    protected String compareUnits(DataSgroup sgroup1, DataSgroup sgroup2) {
        if (!DifferUtils.equalsStrings(sgroup1.getUnits(), sgroup2.getUnits())) {
            return DifferUtils.getAttributeDifferenceString("data S-group units", sgroup1.getUnits(), sgroup2.getUnits());
        } else {
            return null;
        }
    }

    /**
     * If the comparison of the unit is ignored.
     * 
     * @param ignoreState
     *            true means no unit comparison
     * @see #compareUnits(DataSgroup, DataSgroup)
     */
    public void ignoreUnits(boolean ignoreState) {
        this.ignoreUnits = ignoreState;
    }

    /**
     * Compares the tags of two data s-groups. If there is any difference it
     * returns the difference description.
     * 
     * @param sgroup1
     *            first data S-group
     * @param sgroup2
     *            second data S-group
     * @return string containing the difference of the data s-groups' tags, null
     *         if there is no difference
     */
    protected String compareTag(DataSgroup sgroup1, DataSgroup sgroup2) {
        if (sgroup1.getTag() != sgroup2.getTag()) {
            return DifferUtils.getAttributeDifferenceString("data S-group tag", sgroup1.getTag(), sgroup2.getTag());
        } else {
            return null;
        }
    }

    /**
     * If the comparison of the tags is ignored.
     * 
     * @param ignoreState
     *            true means no tag comparison
     * @see #compareTag(DataSgroup, DataSgroup)
     */
    public void ignoreTag(boolean ignoreState) {
        this.ignoreTag = ignoreState;
    }

    /**
     * Compares the absolute coordinates of two data s-groups. If there is any
     * difference it returns the difference description. The difference has to
     * be greater than {@link #EPSILON} (0.001), otherwise the coordinates are
     * considered as equal.
     * 
     * @param sgroup1
     *            first data S-group
     * @param sgroup2
     *            second data S-group
     * @return string containing the difference of the data s-groups' positions,
     *         null if there is no difference
     */
    protected String comparePosition(DataSgroup sgroup1, DataSgroup sgroup2) {
        // Positions are equal when the absolute points are within EPSILON of each other. For
        // example, points 0.0005 apart give no difference, and points 0.002 apart give a
        // difference.
        if (sgroup1.getAbsoluteXY().distance(sgroup2.getAbsoluteXY()) > EPSILON) {
            // The message shows the full points, not their distance.
            return DifferUtils.getAttributeDifferenceString("data S-group position", sgroup1.getAbsoluteXY(), sgroup2.getAbsoluteXY());
        }
        return null;
    }

    /**
     * If the comparison of the positions is ignored.
     * 
     * @param ignoreState
     *            true means no position comparison
     * @see #comparePosition(DataSgroup, DataSgroup)
     */
    public void ignorePosition(boolean ignoreState) {
        this.ignorePosition = ignoreState;
    }

    /**
     * Compares the absolute placements of two data s-groups. If there is any
     * difference it returns the difference description.
     * 
     * @param sgroup1
     *            first data S-group
     * @param sgroup2
     *            second data S-group
     * @return string containing the difference of the data s-groups' absolute
     *         placement, null if there is no difference
     */
    protected String compareAbsolutePlacement(DataSgroup sgroup1, DataSgroup sgroup2) {
        if (sgroup1.isAbsolutePlacement() != sgroup2.isAbsolutePlacement()) {
            return DifferUtils.getAttributeDifferenceString("data S-group absolute placement", sgroup1.isAbsolutePlacement(), sgroup2.isAbsolutePlacement());
        }
        return null;
    }

    /**
     * Set it to true if the comparison of the absolute placements of the data
     * s-groups are ignored.
     * 
     * @param ignoreState
     *            true means no absolute placement comparison
     * @see #compareAbsolutePlacement(DataSgroup, DataSgroup)
     */
    public void ignoreAbsolutePlacement(boolean ignoreState) {
        this.ignoreAbsolutePlacement = ignoreState;
    }

    /**
     * Compares the queries of two data s-groups. If there is any difference for
     * the query codes or query operators it returns the corresponding
     * difference description.
     * 
     * @param sgroup1
     *            first data S-group
     * @param sgroup2
     *            second data S-group
     * @return string containing the difference of the data s-groups' queries,
     *         null if there is no difference
     */
    protected String compareQuery(DataSgroup sgroup1, DataSgroup sgroup2) {
        // The query code is checked before the operator, so only the code difference is reported
        // when both differ.
        if (!DifferUtils.equalsStrings(sgroup1.getQueryCode(), sgroup2.getQueryCode())) {
            return DifferUtils.getAttributeDifferenceString("data S-group query code", sgroup1.getQueryCode(), sgroup2.getQueryCode());
        }
        if (!DifferUtils.equalsStrings(sgroup1.getQueryOp(), sgroup2.getQueryOp())) {
            return DifferUtils.getAttributeDifferenceString("data S-group query operator", sgroup1.getQueryOp(), sgroup2.getQueryOp());
        }
        return null;
    }

    /**
     * Set it to true if the comparison of the queries of the data s-groups are
     * ignored.
     * 
     * @param ignoreState
     *            true means no query comparison
     * @see #compareQuery(DataSgroup, DataSgroup)
     */
    public void ignoreQuery(boolean ignoreState) {
        this.ignoreQuery = ignoreState;
    }

    /**
     * Compares the isDataDetached values of two data s-groups. If there is any
     * difference it returns the difference description.
     * 
     * @param sgroup1
     *            first data S-group
     * @param sgroup2
     *            second data S-group
     * @return string containing the difference of the isDataDetached values of
     *         the data s-groups, null if there is no difference
     */
    protected String compareDataDetached(DataSgroup sgroup1, DataSgroup sgroup2) {
        if (sgroup1.isDataDetached() != sgroup2.isDataDetached()) {
            return DifferUtils.getAttributeDifferenceString("data S-group data detached", sgroup1.isDataDetached(), sgroup2.isDataDetached());
        }
        return null;
    }

    /**
     * Set it to true if the comparison of the isDataDetached of the data
     * s-groups are ignored.
     * 
     * @param ignoreState
     *            true means no isDataDetached comparison
     * @see #compareDataDetached(DataSgroup, DataSgroup)
     */
    public void ignoreDataDetached(boolean ignoreState) {
        this.ignoreDataDetached = ignoreState;
    }

    /**
     * Compares the display options of two data s-groups. If there is any
     * difference for unit display, char display, or line display, it returns
     * the difference corresponding description.
     * 
     * @param sgroup1
     *            first data S-group
     * @param sgroup2
     *            second data S-group
     * @return string containing the difference of the data s-groups' display
     *         options, null if there is no difference
     */
    protected String compareDisplayOptions(DataSgroup sgroup1, DataSgroup sgroup2) {
        // Checks unit display, then displayed characters, then displayed lines, and reports only
        // the first mismatch.
        if (sgroup1.isUnitDisplayed() != sgroup2.isUnitDisplayed()) {
            return DifferUtils.getAttributeDifferenceString("data S-group unit displayed", sgroup1.isUnitDisplayed(), sgroup2.isUnitDisplayed());
        }
        if (sgroup1.getDisplayedChars() != sgroup2.getDisplayedChars()) {
            return DifferUtils.getAttributeDifferenceString("data S-group displayed characters", sgroup1.getDisplayedChars(), sgroup2.getDisplayedChars());
        }
        if (sgroup1.getDisplayedLines() != sgroup2.getDisplayedLines()) {
            return DifferUtils.getAttributeDifferenceString("data S-group displayed lines", sgroup1.getDisplayedLines(), sgroup2.getDisplayedLines());
        }
        return null;
    }

    /**
     * Set it to true if the comparison of the display options of the data
     * s-groups are ignored.
     * 
     * @param ignoreState
     *            true means no display options comparison
     * @see #compareDisplayOptions(DataSgroup, DataSgroup)
     */
    public void ignoreDisplayOptions(boolean ignoreState) {
        this.ignoreDisplayOptions = ignoreState;
    }

    /**
     * Compares the CXN DataSgroup context values of two data s-groups. If there
     * is any difference it returns the difference description.
     * 
     * @param sgroup1
     *            first data S-group
     * @param sgroup2
     *            second data S-group
     * @return string containing the difference of the data s-groups' CXN context
     *         values, null if there is no difference
     */
    protected String compareContext(DataSgroup sgroup1, DataSgroup sgroup2) {
        if (!DifferUtils.equalsStrings(sgroup1.getContext(), sgroup2.getContext())) {
            return DifferUtils.getAttributeDifferenceString("data S-group context", sgroup1.getContext(), sgroup2.getContext());
        }
        return null;
    }

    /**
     * Set it to true if the comparison of the CXN DataSgroup context values of
     * the data s-groups are ignored.
     * 
     * @param ignoreState
     *            true means no CXN context values comparison
     * @see #compareContext(DataSgroup, DataSgroup)
     */
    public void ignoreContext(boolean ignoreState) {
        this.ignoreContext = ignoreState;
    }

    /**
     * Compares the DASP data S-group originating atom indexes (pos) of two
     * data s-groups. If there is any difference it returns the difference
     * description.
     * 
     * @param sgroup1
     *            first data S-group
     * @param sgroup2
     *            second data S-group
     * @return string containing the difference of the data s-groups' DASP pos
     *         values, null if there is no difference
     */
    protected String comparePos(DataSgroup sgroup1, DataSgroup sgroup2) {
        // Pos values are compared with !=, so they must be equal exactly. No tolerance applies,
        // unlike positions.
        if (sgroup1.getPos() != sgroup2.getPos()) {
            return DifferUtils.getAttributeDifferenceString("data S-group DASP pos", sgroup1.getPos(), sgroup2.getPos());
        }
        return null;
    }

    /**
     * Set it to true if the comparison of the DASP data S-group originating
     * atom indexes (pos) of the data s-groups are ignored.
     * 
     * @param ignoreState
     *            true means no DASP pos values comparison
     * @see #comparePos(DataSgroup, DataSgroup)
     */
    public void ignorePos(boolean ignoreState) {
        this.ignorePos = ignoreState;
    }

    /**
     * Compares attributes of two data s-groups. If there is any difference it
     * returns the difference description.
     * 
     * @param sgroup1
     *            first data S-group
     * @param sgroup2
     *            second data S-group
     * @return string containing one of the differences, null if there is no
     *         difference
     * @see #compareData(DataSgroup, DataSgroup)
     * @see #compareFieldName(DataSgroup, DataSgroup)
     * @see #compareFieldType(DataSgroup, DataSgroup)
     * @see #compareUnits(DataSgroup, DataSgroup)
     * @see #compareTag(DataSgroup, DataSgroup)
     * @see #comparePosition(DataSgroup, DataSgroup)
     * @see #compareAbsolutePlacement(DataSgroup, DataSgroup)
     * @see #compareQuery(DataSgroup, DataSgroup)
     */
    String compareAttributes(DataSgroup sgroup1, DataSgroup sgroup2) {
        // The basic S-group checks, with their own ignore flags, run first. Their first difference
        // takes precedence over all data S-group differences.
        String difference = super.compareAttributes(sgroup1, sgroup2);
        if (difference != null) {
            return difference;
        }
        // end of BasicSgroup attributes
        if (!ignoreData) {
            difference = compareData(sgroup1, sgroup2);
            if (difference != null) {
                return difference;
            }
        }
        if (!ignoreFieldName) {
            difference = compareFieldName(sgroup1, sgroup2);
            if (difference != null) {
                return difference;
            }
        }
        if (!ignoreFieldType) {
            difference = compareFieldType(sgroup1, sgroup2);
            if (difference != null) {
                return difference;
            }
        }
        if (!ignoreUnits) {
            difference = compareUnits(sgroup1, sgroup2);
            if (difference != null) {
                return difference;
            }
        }
        if (!ignoreTag) {
            difference = compareTag(sgroup1, sgroup2);
            if (difference != null) {
                return difference;
            }
        }
        if (!ignorePosition) {
            difference = comparePosition(sgroup1, sgroup2);
            if (difference != null) {
                return difference;
            }
        }
        if (!ignoreAbsolutePlacement) {
            difference = compareAbsolutePlacement(sgroup1, sgroup2);
            if (difference != null) {
                return difference;
            }
        }
        if (!ignoreQuery) {
            difference = compareQuery(sgroup1, sgroup2);
            if (difference != null) {
                return difference;
            }
        }
        if (!ignoreDataDetached) {
            difference = compareDataDetached(sgroup1, sgroup2);
            if (difference != null) {
                return difference;
            }
        }
        if (!ignoreDisplayOptions) {
            difference = compareDisplayOptions(sgroup1, sgroup2);
            if (difference != null) {
                return difference;
            }
        }
        if (!ignoreContext) {
            difference = compareContext(sgroup1, sgroup2);
            if (difference != null) {
                return difference;
            }
        }
        if (!ignorePos) {
            difference = comparePos(sgroup1, sgroup2);
            if (difference != null) {
                return difference;
            }
        }
        return null;
    }
}
