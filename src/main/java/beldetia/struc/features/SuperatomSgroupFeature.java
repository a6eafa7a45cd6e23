/*
 * Enumerates the superatom Sgroup properties that SuperatomSgroupFeatureCollector reports.
 */
package beldetia.struc.features;

public enum SuperatomSgroupFeature {
    LEFTNAME, RIGHTNAME, LABEL_CENTER, LABEL_CENTER_AUTO, ATTACHMENT_POINT, ATTACHMENT_POINT_ORDER;
}
