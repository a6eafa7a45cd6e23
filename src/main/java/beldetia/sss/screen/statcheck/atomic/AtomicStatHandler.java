/*
 * Connects the atomic statistics screen to the generic Markush screen interface. Query and target
 * descriptors come from the same generator, with hydrogens excluded, so both have identical
 * component layouts. accept first checks that both descriptors are AtomicStatStorage and the
 * options are StatOptions, then casts them and hands them to StatComparator. convertScreenOptions
 * is where generic options become the StatOptions that the other methods require.
 */
package beldetia.sss.screen.statcheck.atomic;

import beldetia.markush.graph.UnsupportedMarkushException;
import beldetia.sss.screen.MarkushScreenHandler;
import beldetia.sss.screen.MarkushScreenOptions;
import beldetia.sss.screen.MarkushScreenStorage;
import beldetia.sss.screen.statcheck.StatComparator;
import beldetia.sss.screen.statcheck.StatOptions;
import beldetia.struc.Molecule;

public class AtomicStatHandler implements MarkushScreenHandler {

    private final AtomicStatGenerator generator;
    private final StatComparator<AtomicStatStorage, AtomicStatComponentStorage> comparator;

    public AtomicStatHandler() {
        generator = new AtomicStatGenerator();
        comparator = new StatComparator<>();
    }

    /**
     * Wrong types are rejected with IllegalArgumentException naming both classes; a null options
     * object instead fails on getClass with NullPointerException.
     */
    private void checkOptionsType(MarkushScreenOptions screenOptions) {
        if (!(screenOptions instanceof StatOptions)) {
            throw new IllegalArgumentException(String.format(
                    "Illegal options object for statcheck screen method."
                    + " Found type: %s, expected type: %s.",
                    screenOptions.getClass().getSimpleName(),
                    StatOptions.class.getSimpleName()));
        }
    }

    private void checkStorageType(MarkushScreenStorage storage) {
        if (!(storage instanceof AtomicStatStorage)) {
            throw new IllegalArgumentException(String.format(
                    "Illegal storage object for statcheck screen method."
                    + " Found type: %s, expected type: %s.",
                    storage.getClass().getSimpleName(),
                    AtomicStatStorage.class.getSimpleName()));
        }
    }

    @Override
    public StatOptions convertScreenOptions(MarkushScreenOptions screenOptions,
            Molecule queryMol) {
        return new StatOptions(screenOptions, queryMol);
    }

    @Override
    public AtomicStatStorage generateTargetDescriptor(Molecule targetMol)
            throws UnsupportedMarkushException {
        return generator.generateDescriptor(targetMol);
    }

    @Override
    public AtomicStatStorage generateQueryDescriptor(Molecule queryMol,
            MarkushScreenOptions screenOptions)
            throws IllegalArgumentException, UnsupportedMarkushException {

        // The options are only type-checked here; the descriptor itself does not depend on them.
        checkOptionsType(screenOptions);
        return generator.generateDescriptor(queryMol);
    }

    @Override
    public boolean accept(MarkushScreenStorage queryDescr,
            MarkushScreenStorage targetDescr,
            MarkushScreenOptions screenOptions) throws IllegalArgumentException {

        checkStorageType(queryDescr);
        checkStorageType(targetDescr);
        checkOptionsType(screenOptions);

        return comparator.accept((AtomicStatStorage) queryDescr,
                (AtomicStatStorage) targetDescr,
                (StatOptions) screenOptions);
    }

    @Override
    public AtomicStatStorage fromRawData(byte[] data) throws IllegalArgumentException {
        // A fresh storage is filled in place, and a magic prefix mismatch throws
        // IllegalArgumentException from StatStorage.fromRawData.
        AtomicStatStorage result = new AtomicStatStorage();
        result.fromRawData(data);
        return result;
    }
}
