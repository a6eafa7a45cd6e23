/*
 * Builds the set of data Sgroup flags for a molecule. It scans the molecule's Sgroups, and for
 * each data Sgroup it runs a fixed series of checks. Each check adds one DataSgroupFeature to a
 * single shared EnumSet when the Sgroup has the matching field filled in. Flags from all data
 * Sgroups are pooled, and duplicates collapse into one entry. A molecule with no data Sgroups
 * yields an empty set. The checks do not depend on each other, so the order they run in does not
 * change the result.
 */
package beldetia.struc.features;

import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.DataSgroup;

import java.util.EnumSet;

final class DataSgroupFeatureCollector {
    
    private static final boolean COLLECT_GRAPHICAL_FEATURES = false;
    
    /**
     * Returns a new set on each call. Sgroups of other kinds fail the instanceof test and add
     * nothing. For example, one data Sgroup with units "mg" and another with a non-empty field
     * name together contribute both UNITS and FIELD_NAME.
     */
    public static EnumSet<DataSgroupFeature> collectFeatures(Molecule mol) {
        EnumSet<DataSgroupFeature> features = EnumSet.noneOf(DataSgroupFeature.class);
        for (Sgroup sg : mol.getSgroupArray()) {
            if (sg instanceof DataSgroup) {
                DataSgroup dataSg = (DataSgroup) sg;
                checkFieldName(features, dataSg);
                checkFieldType(features, dataSg);
                checkUnits(features, dataSg);
                checkQueryCode(features, dataSg);
                checkQueryOptions(features, dataSg);
                checkContext(features, dataSg);
                checkDataContainment(features, dataSg);
                checkTag(features, dataSg);
            }
        }
        return features;
    }
    
    private static void checkPosition(EnumSet<DataSgroupFeature> features, DataSgroup dataSg) {
        if (dataSg.getPos() != 0) {
            features.add(DataSgroupFeature.DATA_DISPLAY_POSITION);
        }
    }
    
    private static void checkDisplayedLines(EnumSet<DataSgroupFeature> features, DataSgroup dataSg) {
        if (dataSg.getDisplayedLines() != 0) {
            features.add(DataSgroupFeature.DISPLAYED_LINES);
        }
    }
    
    private static void checkDisplayedChars(EnumSet<DataSgroupFeature> features, DataSgroup dataSg) {
        if (dataSg.getDisplayedChars() > 0) {
            features.add(DataSgroupFeature.DISPLAYED_CHARS);
        }
    }
    
    private static void checkUnitDisplayed(EnumSet<DataSgroupFeature> features, DataSgroup dataSg) {
        if (dataSg.isUnitDisplayed()) {
            features.add(DataSgroupFeature.UNIT_DISPLAYED);
        }
    }
    
    private static void checkPlacement(EnumSet<DataSgroupFeature> features, DataSgroup dataSg) {
        if (!dataSg.isAbsolutePlacement()) {
            features.add(DataSgroupFeature.PLACEMENT);
        }
    }
    
    private static void checkDataDetached(EnumSet<DataSgroupFeature> features, DataSgroup dataSg) {
        if (!dataSg.isDataDetached()) {
            features.add(DataSgroupFeature.DATA_DETACHED);
        }
    }
    
    /**
     * A space character counts as no tag. Any other char value, including '\0', adds TAG.
     */
    private static void checkTag(EnumSet<DataSgroupFeature> features, DataSgroup dataSg) {
        if (dataSg.getTag() != ' ') {
            features.add(DataSgroupFeature.TAG);
        }
    }
    
    /**
     * The count is tested with != 0, so any non-zero count adds FIELD_DATA.
     */
    private static void checkDataContainment(EnumSet<DataSgroupFeature> features, DataSgroup dataSg) {
        if (dataSg.getDataLineCount() != 0) {
            features.add(DataSgroupFeature.FIELD_DATA);
        }
    }
    
    /**
     * Only null counts as absent. Any non-null value adds the flag, which differs from checkUnits,
     * where an empty string is rejected too.
     */
    private static void checkContext(EnumSet<DataSgroupFeature> features, DataSgroup dataSg) {
        if (dataSg.getContext() != null) {
            features.add(DataSgroupFeature.CONTEXT);
        }
    }
    
    private static void checkQueryOptions(EnumSet<DataSgroupFeature> features, DataSgroup dataSg) {
        if (dataSg.getQueryOp() != null) {
            features.add(DataSgroupFeature.QUERY_OPTIONS);
        }
    }
    
    private static void checkQueryCode(EnumSet<DataSgroupFeature> features, DataSgroup dataSg) {
        if (dataSg.getQueryCode() != null) {
            features.add(DataSgroupFeature.QUERY_CODE);
        }
    }
    
    /**
     * Both null and "" count as no units, so UNITS needs at least one character.
     */
    private static void checkUnits(EnumSet<DataSgroupFeature> features, DataSgroup dataSg) {
        String units = dataSg.getUnits();
        if (units != null && units.length() > 0) {
            features.add(DataSgroupFeature.UNITS);
        }
    }
    
    /**
     * A field type of 0 is treated as unset. Any other value adds FIELD_TYPE.
     */
    private static void checkFieldType(EnumSet<DataSgroupFeature> features, DataSgroup dataSg) {
        if (dataSg.getFieldType() != 0) {
            features.add(DataSgroupFeature.FIELD_TYPE);
        }
    }
    
    /**
     * Calling equals on the literal avoids a NullPointerException. A null field name is not equal
     * to "", so a null name adds FIELD_NAME.
     */
    private static void checkFieldName(EnumSet<DataSgroupFeature> features, DataSgroup dataSg) {
        if (!"".equals(dataSg.getFieldName())) {
            features.add(DataSgroupFeature.FIELD_NAME);
        }
    }
}
