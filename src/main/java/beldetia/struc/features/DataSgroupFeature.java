/*
 * Names the data S-group features that can be reported, from field name through context.
 */
package beldetia.struc.features;

public enum  DataSgroupFeature {
    FIELD_NAME, FIELD_TYPE, FIELD_DATA, UNITS, DATA_DETACHED,
    PLACEMENT, UNIT_DISPLAYED, DISPLAYED_CHARS, DISPLAYED_LINES,
    DATA_DISPLAY_POSITION, TAG, QUERY_CODE, QUERY_OPTIONS, CONTEXT
}
