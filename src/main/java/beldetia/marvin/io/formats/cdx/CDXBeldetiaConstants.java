/*
 * Extends the CDX key set with fragment and group id property keys.
 */
package beldetia.marvin.io.formats.cdx;

 interface CDXBeldetiaConstants extends CDXConstants {
    String PROPERTY_CDX_FRAGMENT_ID = "cdx:fragmentId";
    String PROPERTY_CDX_GROUP_ID = "cdx:groupId";

}
