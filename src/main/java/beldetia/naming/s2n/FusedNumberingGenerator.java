package beldetia.naming.s2n;

/**
 * The numberings of a fused ring system by its orientation (P-25.3.3). Only the fused systems
 * that the structure dictionary and the special fused systems know are numbered; for the
 * others this fails, and the ring system is reported as not named.
 */
abstract class FusedNumberingGenerator {

    static int[][] computePossibleNumberings(RingSystem rs) {
        throw new S2NRuntimeException.UnsupportedStructureException(
                "orientation and numbering of a fused system of " + rs.rings.size() + " rings");
    }
}
