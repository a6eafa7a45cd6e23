/*
 * Static factories that create a new TargetCollector on every call. They give code outside this
 * package access to the package-private collector classes and constructors, such as AtomCollector
 * and SgroupCollector.
 */
package beldetia.marvin.sketch.hit.collector;

import beldetia.marvin.paint.internal.AtomLabeller;
import beldetia.marvin.paint.internal.fontsettings.FontSettings;
import beldetia.marvin.sketch.hit.TargetCollector;
import beldetia.struc.MolAtom;

/**
 * Factory for TargetCollectors
 */
public class Collectors {

    public static TargetCollector atomCollector() {
        return new AtomCollector();
    }

    public static TargetCollector chargeCollector(AtomLabeller atomLabeller, FontSettings fontSettings) {
        return new ChargeCollector(atomLabeller, fontSettings);
    }

    public static TargetCollector bondCollector() {
        return new BondCollector();
    }

    /**
     * The source atoms pass through unchanged. AtomPairCollector chooses its pair search by how
     * many atoms it gets (zero, one or two) and returns no targets for null or any other count.
     */
    public static TargetCollector atomPairCollector(double[] weights, MolAtom... source) {
        return new AtomPairCollector(weights, source);
    }

    /**
     * The collector keeps these font settings and hands them to every target it builds.
     */
    public static TargetCollector noStructureCollector(FontSettings fontSettings) {
        return new NoStructureCollector(fontSettings);
    }

    public static TargetCollector sgroupCollector(FontSettings fontSettings) {
        return new SgroupCollector(fontSettings);
    }

    public static TargetCollector mObjectCollector() {
        return new MObjectCollector();
    }

    public static TargetCollector mPointCollector() {
        return new MPointCollector();
    }

}
