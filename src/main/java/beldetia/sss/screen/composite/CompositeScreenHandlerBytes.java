/*
 * Produces composite screen descriptors through CompositeScreenGenerator, building targets without
 * options and queries with them, and screens a target by checking byte by byte that every bit set
 * in the query is also set in the target. The validating accept overloads check lengths or offsets
 * first and then scan, while intersect combines two descriptors of the full length.
 */
package beldetia.sss.screen.composite;

import beldetia.sss.screen.handler.ScreenHandlerBytes;
import beldetia.sss.screen.handler.UnsupportedMoleculeException;
import beldetia.sss.screen.options.ScreenOptions;
import beldetia.sss.util.ScreenUtil;
import beldetia.struc.Molecule;

public class CompositeScreenHandlerBytes implements ScreenHandlerBytes {

    @Override
    public byte[] generateTargetDescriptor(Molecule targetMol) throws UnsupportedMoleculeException {
        // Targets pass null options, which the generator reads only in query mode.
        return CompositeScreenGenerator.generateDescriptor(targetMol, false, null);
    }

    @Override
    public byte[] generateQueryDescriptor(Molecule queryMol, ScreenOptions screenOptions) throws UnsupportedMoleculeException {
        return CompositeScreenGenerator.generateDescriptor(queryMol, true, screenOptions);
    }

    @Override
    public boolean accept(byte[] queryDescr, byte[] targetDescr, ScreenOptions screenOptions) throws IllegalArgumentException {
        if (queryDescr.length != CompositeScreenGenerator.LENGTH_IN_BYTES) {
            throw new IllegalArgumentException(String.format("Query descriptor length mismatch. Expected: %d, actual: %d",
                    CompositeScreenGenerator.LENGTH_IN_BYTES,
                    queryDescr.length));
        }
        if (targetDescr.length != CompositeScreenGenerator.LENGTH_IN_BYTES) {
            throw new IllegalArgumentException(String.format("Target descriptor length mismatch. Expected: %d, actual: %d",
                    CompositeScreenGenerator.LENGTH_IN_BYTES,
                    targetDescr.length));
        }

        return accept(queryDescr, targetDescr, 0, screenOptions);
    }

    @Override
    public boolean accept(byte[] queryDescr, byte[] targetDescrArray, int posInQueryDescr, int posInTargetDescr, ScreenOptions screenOptions) throws IllegalArgumentException {
        int fpLength = CompositeScreenGenerator.LENGTH_IN_BYTES;
        // Requires a full descriptor to fit from each position; written as a subtraction, the test
        // cannot overflow for a non-negative position.
        if (posInQueryDescr < 0 || queryDescr.length - posInQueryDescr < fpLength) {
            throw new IllegalArgumentException(String.format("Query descriptor out of range. Position: %d, array length: %d",
                    posInQueryDescr,
                    queryDescr.length));
        }
        if (posInTargetDescr < 0 || targetDescrArray.length - posInTargetDescr < fpLength) {
            throw new IllegalArgumentException(String.format("Target descriptor out of range. Position: %d, array length: %d",
                    posInTargetDescr,
                    targetDescrArray.length));
        }

        for (int qPos = posInQueryDescr, tPos = posInTargetDescr; qPos < posInQueryDescr + fpLength; qPos++, tPos++) {
            byte qByte = queryDescr[qPos];
            // Rejects as soon as the query has a bit the target lacks; a query byte of 0 always
            // passes, as does a target byte of 0xFF.
            if ((targetDescrArray[tPos] & qByte) != qByte) {
                return false;
            }
        }
        return true;
    }

    /**
     * Reads the query from index 0 and the target from start without range checks, so a too-short
     * array throws ArrayIndexOutOfBoundsException.
     */
    public boolean accept(byte[] queryDescr, byte[] targetDescrArray, int start, ScreenOptions screenOptions) {
        int fpLength = CompositeScreenGenerator.LENGTH_IN_BYTES;
        for (int qPos = 0, tPos = start; qPos < fpLength; qPos++, tPos++) {
            byte qByte = queryDescr[qPos];
            if ((targetDescrArray[tPos] & qByte) != qByte) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void intersect(byte[] descr1, byte[] descr2) throws UnsupportedOperationException, IllegalArgumentException {
        if (descr1.length == CompositeScreenGenerator.LENGTH_IN_BYTES
                && descr2.length == CompositeScreenGenerator.LENGTH_IN_BYTES) {
            // Only two full-length descriptors reach ScreenUtil.intersectAnd; any other length
            // throws IllegalArgumentException first.
            ScreenUtil.intersectAnd(descr1, descr2, 0, CompositeScreenGenerator.LENGTH_IN_BYTES);
        } else {
            throw new IllegalArgumentException("Descriptor length mismatch");
        }
    }
}
