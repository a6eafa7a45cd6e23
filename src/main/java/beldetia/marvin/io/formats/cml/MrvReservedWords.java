package beldetia.marvin.io.formats.cml;

/**
 * Element and attribute names of the MRV format.
 */
interface MrvReservedWords {
}
