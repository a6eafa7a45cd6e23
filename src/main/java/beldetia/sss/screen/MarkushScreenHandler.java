package beldetia.sss.screen;

import beldetia.markush.graph.UnsupportedMarkushException;
import beldetia.struc.Molecule;

/**
 * Handler for generating and comparing Markush screens.
 */
public interface MarkushScreenHandler {

    /**
     * Converts the screen options for the given query molecule if needed.
     * @param options original option set
     * @param queryMol the query molecule
     * @return new option set
     * @throws IllegalArgumentException unsupported screen option
     */
    MarkushScreenOptions convertScreenOptions(MarkushScreenOptions options, Molecule queryMol) throws IllegalArgumentException;


    /**
     * Builds the stored screen descriptor for a target structure, independent of any search
     * options.
     */
    MarkushScreenStorage generateTargetDescriptor(Molecule targetMol) throws UnsupportedMarkushException;

    /**
     * Query descriptors depend on the options, so they should be built with the same options that
     * are later passed to accept.
     */
    MarkushScreenStorage generateQueryDescriptor(Molecule queryMol, MarkushScreenOptions options) throws IllegalArgumentException, UnsupportedMarkushException;



    /**
     * Returns false when the target cannot match the query under these options; it is a screening
     * filter, not a full match.
     */
    boolean accept(MarkushScreenStorage targetScreenStorage, MarkushScreenStorage queryScreenStorage, MarkushScreenOptions options) throws IllegalArgumentException;


    /**
     * Rebuilds a storage object from serialized bytes and throws IllegalArgumentException if the
     * data cannot be read.
     */
    MarkushScreenStorage fromRawData(byte[] data) throws IllegalArgumentException;

}
