/*
 * Finds the orientations of a molecule whose XY projection has the smallest and the largest area,
 * and records the projection radius at each. It does this by rotating the atom coordinates about
 * an in-plane axis set by two variables, with the projected area or radius serving as the function
 * a GradientOptimization minimizes. setMolecule clones the input and seeds the minimal and maximal
 * results from a MoleculeProjector. run then searches again, starting each search from the seeded
 * best projection. Every search rotates the shared working molecule and changes the minimize and
 * areaMode flags, and results are cached once the valid flag is set.
 */
package beldetia.calculations;

import beldetia.formats.MolExporter;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.marvin.modelling.debug.debugPrintout;
import beldetia.marvin.modelling.linalg.GradientOptimization;
import beldetia.marvin.modelling.linalg.JLinAlg;
import beldetia.marvin.modelling.struc.ConformerEquivalenceUtils;
import beldetia.marvin.modelling.struc.MolGeom;
import beldetia.struc.Molecule;

import java.io.IOException;

/**
 * Serves as its own objective: GradientOptimization reads and writes the two rotation variables
 * through getVariables and setVariables, and reads the value and gradient from getFunctionValue
 * and getFunctionGradient.
 */
public class MPOptimizer implements Runnable, GradientOptimization.FunctionToMinimize {

    /**
     * Working copy that the searches rotate in place; callers get clones of it, never the input
     * molecule.
     */
    private Molecule m = null;

    /**
     * Filled by run with the projector's original, minimal and maximal areas, in that order.
     */
    private double[] area = new double[3];

    /**
     * When false, getFunctionValue negates its result, so minimizing it maximizes the area or
     * radius.
     */
    private boolean minimize = true;

    private MoleculeProjector mp = null;

    /**
     * Selects the objective: projected area when true, projection radius when false.
     */
    private boolean areaMode = true;

    //MOVERS
    private double[] previousVariables = null;
    /**
     * The two rotation parameters seen by the optimizer, sized by setMolecule, which also sizes
     * previousVariables, gradient and rotation; every other method assumes that call has run.
     */
    private double[] variables = null;
    private double[] gradient = null;
    /**
     * Change in the variables since the last setVariables call; rot turns this increment into an
     * angle and an axis.
     */
    private double[] rotation = null;
    /**
     * Offset used for the central finite differences in getFunctionGradient.
     */
    private double step = 0.0001;
    /**
     * Rotation pivot, computed lazily by rot and reset to null before each search so the pivot
     * follows the current geometry.
     */
    private double[] center = null;
    /**
     * Reused coordinate buffer for reading and writing the working molecule's atom positions.
     */
    private double[][] coord = null;

    private double minimalArea = 0.0;
    private Molecule minimalAreaProjection = null;

    private double maximalArea = 0.0;
    private Molecule maximalAreaProjection = null;

    private double originalArea = 0.0;
    private Molecule originalAreaProjection = null;

    private double minimalRadius = 0.0;
    private double maximalRadius = 0.0;
    private double radius = 0.0;
    private double origRadius = 0.0;

    /**
     * Set by run after all searches finish, and cleared by setM; while it is false, most getters
     * recompute instead of returning cached values.
     */
    private boolean valid = false;

    private double[] radii = null;

    private boolean fullMode = true;

    /**
     * Only the area searches check this flag; when it is false they evaluate the current
     * orientation without optimizing.
     */
    private boolean optimize = false;

    public MPOptimizer() {
    }

    /**
     * Needs a non-null molecule, since setMolecule clones it right away.
     */
    public MPOptimizer(Molecule m) {
        setMolecule(m);

    }

    @SuppressWarnings("deprecation")
    public static void main(String[] args) {
        // Each non-option argument is read as a molecule file, and "-" reads from standard input.
        // The -g flag is recorded but not used further in this method.
        final String USAGE = "Usage:\n\t... " + MPOptimizer.class.getSimpleName()
                + " [-h] [-g] filename(s)\n\n" + "Parameters:\n" + "\t-h: This help\n"
                + "\t-g: GUI display\n";

        boolean useGui = false;

        // With no arguments only the usage text is printed, because the loop below then has
        // nothing to process.
        if (args.length == 0) {
            System.err.println(USAGE);
        }

        for (int i = 0; i < args.length; i++) {
            String inputName = args[i];
            if (inputName.equals("-g")) {
                useGui = true;
                continue;
            }
            if (inputName.equals("-h")) {
                System.err.println(USAGE);
                System.exit(0);
            }
            try {

                System.err.println("Reading file: " + inputName);
                MolImporter mi;

                if (!inputName.equals("-")) {
                    mi = new MolImporter(inputName);
                } else {
                    mi = new MolImporter(System.in);
                }

                Molecule m = null;
                int counter = 0;
                while ((m = mi.read()) != null) {
                    long time = System.currentTimeMillis();
                    counter++;
                    System.err.println("Processing molecule #" + counter + " of " + inputName);

                    MPOptimizer mp = null;
                    try {
                        // If the constructor fails for a molecule, its stack trace is printed and
                        // that molecule is skipped, so the rest of the file is still read.
                        mp = new MPOptimizer(m);
                    } catch (Exception e) {
                        e.printStackTrace();
                        continue;
                    }

                    String label = null;
                    String areaString = null;
                    String radiusString = null;

                    // Standard output gets three SDF records per molecule: the input, then the
                    // minimal projection, then the maximal projection.
                    System.out.print(MolExporter.exportToFormat(mp.getM(), "sdf"));

                    // After run the cache is valid, so the getArea and getRadius calls below
                    // return the stored original-orientation values without searching again.
                    mp.run();

                    System.err.println("Original orientation, XY projection:");
                    label = "Area: " + debugPrintout.formatNumber(8, 2, mp.getArea()) + " Angstrom^2";

                    System.err.println(label);

                    label = "Radius: " + debugPrintout.formatNumber(8, 2, mp.getRadius()) + " Angstrom";

                    System.err.println(label);

                    
                    // Numbers are formatted to width 8 with two decimals and stored as the
                    // projectionarea and projectionradius properties, which then appear in the
                    // exported SDF.
                    areaString = debugPrintout.formatNumber(8, 2, mp.getMinimalArea());
                    mp.getMinimalAreaProjection().setProperty("projectionarea", areaString);
                   
                    radiusString = debugPrintout.formatNumber(8, 2, mp.getMinimalRadius());
                    mp.getMinimalAreaProjection().setProperty("projectionradius", radiusString);

                    System.err.println("Minimal projection:");
                    label = "Area: " + debugPrintout.formatNumber(8, 2, mp.getMinimalArea()) + " Angstrom^2";

                    System.err.println(label);

                    label = "Radius: " + debugPrintout.formatNumber(8, 2, mp.getMinimalRadius()) + " Angstrom";
                    System.err.println(label);

                    System.out.print(MolExporter.exportToFormat(mp.getMinimalAreaProjection(), "sdf"));

                    areaString = debugPrintout.formatNumber(8, 2, mp.getMaximalArea());
                    mp.getMaximalAreaProjection().setProperty("projectionarea", areaString);
                    
                    radiusString = debugPrintout.formatNumber(8, 2, mp.getMaximalRadius());                    
                    mp.getMaximalAreaProjection().setProperty("projectionradius", radiusString);

                    System.err.println("Maximal projection:");

                    label = "Radius: " + debugPrintout.formatNumber(8, 2, mp.getMaximalRadius()) + " Angstrom";
                    label += "\nArea: " + debugPrintout.formatNumber(8, 2, mp.getMaximalArea())
                            + " Angstrom^2";

                    System.err.println(label);

                    System.out.print(MolExporter.exportToFormat(mp.getMaximalAreaProjection(), "sdf"));

                    long elapsed = System.currentTimeMillis() - time;
                    System.err.println("Elapsed time (ms): " + elapsed);
                }

            } catch (MolFormatException ex) {
                ex.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void run() {
        // The fresh projector's original, minimal and maximal values only fill the area array and
        // origRadius. The searches below use mp instead.
        MoleculeProjector molProj = new MoleculeProjector(m);

        area[0] = molProj.getArea();
        this.originalArea = area[0];

        origRadius = molProj.getRadius();

        area[1] = molProj.getMinimalArea();
        area[2] = molProj.getMaximalArea();

        // Order matters here. The original area is taken from the unrotated molecule first. The
        // maximal search then starts from a clone of the seeded maximal projection, and the
        // minimal search from the seeded minimal one. Only then is the cache marked valid.
        if (!valid) {
            getOriginalArea();
            m = maximalAreaProjection.cloneMolecule();
            getMaximalArea();
            m = minimalAreaProjection.cloneMolecule();
            getMinimalArea();
            setValid(true);
        }
    }

    /**
     * Computes each partial derivative by central differences. For example, with step 0.0001, e1 =
     * 10.0004 and e2 = 10.0000 give (0.0004) / 0.0002 = 2. Each variable is moved +step, then
     * -2·step, then +step back, and setVariables rotates the molecule each time, so the geometry
     * ends where it began.
     */
    public double[] getFunctionGradient() {

        getFunctionValue();

        // central finite differences
        for (int i = 0; i < gradient.length; i++) {
            variables[i] += step;
            setVariables(variables);
            double e1 = getFunctionValue();
            variables[i] -= 2 * step;
            setVariables(variables);
            double e2 = getFunctionValue();
            gradient[i] = (e1 - e2) / (2 * step);
            variables[i] += step;
            setVariables(variables);

        }

        return gradient;

    }

    /**
     * Return the actual value of the function to minimize.
     */
    @Override
    public double getFunctionValue() {
        // In radius mode, calculateArea is still called so the projector works on the current
        // coordinates before its radius field is read.
        double val = 0.0;
        if (areaMode) {
            mp.setM(m);
            val = mp.calculateArea();
        } else {
            mp.setM(m);
            double area = mp.calculateArea();
            val = mp.radius;
        }
        if (!minimize)
            val = -val;
        
        return val;
    }

    public double[] getVariables() {
        return variables;
    }

    public boolean isCancelled() {
        // Never requests cancellation, so the optimizer runs until it converges or throws.
        return false;
    }

    /**
     * Prints an empty line to standard error for the GradientOptimization
     * progress indicator.
     */
    public void print() {
        System.err.println();
    }

    public void print(String comment) {
        System.err.println(comment);
    }

    @Override
    public boolean setVariables(double[] newvalues) {
        if (rotation == null) {
            double[] newRotation = new double[newvalues.length];
        }
        if (variables.length == newvalues.length)
            for (int i = 0; i < newvalues.length; i++) {
                rotation[i] = newvalues[i] - previousVariables[i];
                previousVariables[i] = newvalues[i];
            }

        // The coordinates are read back from the molecule on each call, so rotations build up on
        // the working molecule itself.
        coord = ConformerEquivalenceUtils.getMolCoordinates(m, coord);
        coord = rot(coord, rotation);
        ConformerEquivalenceUtils.setMolCoordinates(m, coord);

        return true;
    }

    /**
     * Takes the angle from the length of the increment vector. The axis lies in the XY plane,
     * since its z part is fixed at zero, so each rotation tilts the molecule relative to the
     * projection plane.
     */
    private double[][] rot(double[][] coord, double[] rot) {
        double theta = JLinAlg.VLength(rot);
        double[] unit = JLinAlg.VectUnit(2, rot, 0, null);
        double ax = unit[0];
        double ay = unit[1];
        double az = 0.0;

        // rotation center is the geometric center of the coordinates
        if (center == null) {
            center = new double[3];
            for (int i = 0; i < coord.length; i++) {
                center[0] += coord[i][0];
                center[1] += coord[i][1];
                center[2] += coord[i][2];
            }
            center[0] /= coord.length;
            center[1] /= coord.length;
            center[2] /= coord.length;
        }
        coord = MolGeom.rot(coord, theta, center[0], center[1], center[2], ax, ay, az);
        return coord;
    }

    /**
     * @return the m
     */
    public Molecule getM() {
        return m;
    }

    /**
     * Replaces the projector and clears the cache, so the next getter call recomputes everything
     * for the new molecule.
     */
    protected void setM(Molecule m) {
        this.mp = new MoleculeProjector(m);
        setValid(false);
        this.m = m.cloneMolecule();
    }

    /**
     * Throws only when no molecule has been set, as with the no-argument constructor.
     */
    public void scaleRadii(double s) {
        if (mp != null)
            mp.scaleRadii(s);
        else
            throw new UnsupportedOperationException("Set molecule first then scale radii.");
    }

    /**
     * Each seed keeps the projector's value only if it beats the original orientation, and
     * otherwise falls back to a clone of the input. For example, with an original area of 50, a
     * projector maximum of 48 and a minimum of 45, the maximal result stays 50 with the input
     * geometry, and the minimal result becomes 45.
     */
    public void setMolecule(Molecule m) {
        this.m = m.cloneMolecule();
        originalAreaProjection = m.cloneMolecule();
        coord = ConformerEquivalenceUtils.getMolCoordinates(m);
        center = null;
        previousVariables = new double[2];
        variables = new double[2];
        gradient = new double[2];
        rotation = new double[2];
        this.mp = new MoleculeProjector(m);

        originalArea = mp.calculateArea();
        double area = mp.getMaximalArea();
        if (area > originalArea) {
            maximalArea = area;
            maximalAreaProjection = mp.getMaximalProjection();
        } else {
            maximalArea = originalArea;
            maximalAreaProjection = m.cloneMolecule();
        }
        area = mp.getMinimalArea();
        if (area < originalArea) {
            minimalArea = area;
            minimalAreaProjection = mp.getMinimalProjection();
        } else {
            minimalArea = originalArea;
            minimalAreaProjection = m.cloneMolecule();
        }
        // The projector's maximal area can also replace the minimal seed if it is smaller than the
        // minimum chosen so far.
        area = mp.getMaximalArea();
        if (area < minimalArea) {
            minimalArea = area;
            minimalAreaProjection = mp.getMaximalProjection();
        }
    }

    /**
     * @return the minimize
     */
    public boolean isMinimize() {
        return minimize;
    }

    /**
     * @param minimize the minimize to set
     */
    public void setMinimize(boolean minimize) {
        this.minimize = minimize;
    }

    private void setMinimalMode(boolean minimize) {
        setMinimize(minimize);
    }

    /**
     * @return the areaMode
     */
    public boolean isAreaMode() {
        return areaMode;
    }

    /**
     * @param areaMode the areaMode to set
     */
    public void setAreaMode(boolean areaMode) {
        this.areaMode = areaMode;
    }

    /**
     * @return the minimalArea
     */
    public double getMinimalArea() {
        if (!isValid()) {
            setMinimalMode(true);
            this.areaMode = true;
            center = null;
            // The gradient RMS limit of 0.01 is the convergence threshold passed to the optimizer.
            // An optimizer failure is only printed, and the values are then read from whatever
            // orientation was reached.
            GradientOptimization o = new GradientOptimization(this);
            o.setGradientRMSLimit(0.01);
            if (isOptimize()) {
                try {
                    o.run();
                } catch (GradientOptimization.GradientOptimizationException e) {
                    e.printStackTrace();
                }
            }
            minimalArea = getFunctionValue();
            // Briefly switches to radius mode to record the radius at the same orientation, then
            // restores area mode. The projection saved below is a clone of this rotated geometry.
            areaMode = false;
            minimalRadius = getFunctionValue();
            areaMode = true;
            minimalAreaProjection = m.cloneMolecule();
        }
        return minimalArea;
    }

    /**
     * @param minimalArea the minimalArea to set
     */
    private void setMinimalArea(double minimalArea) {
        this.minimalArea = minimalArea;
    }

    /**
     * @return the maximalArea
     */
    public double getMaximalArea() {
        if (!isValid()) {
            setMinimalMode(false);
            this.areaMode = true;
            center = null;
            GradientOptimization o = new GradientOptimization(this);
            o.setGradientRMSLimit(0.01);
            if (isOptimize()) {
                try {
                    o.run();
                } catch (GradientOptimization.GradientOptimizationException e) {
                    e.printStackTrace();
                }
            }
            // The value is negated here because minimize is false during this search, so
            // getFunctionValue returned the negative area. The radius below is negated for the
            // same reason.
            maximalArea = -getFunctionValue();

            areaMode = false;
            maximalRadius = -getFunctionValue();
            areaMode = true;
            maximalAreaProjection = m.cloneMolecule();
        }
        return maximalArea;
    }

    /**
     * @param maximalArea the maximalArea to set
     */
    private void setMaximalArea(double maximalArea) {
        this.maximalArea = maximalArea;
    }

    /**
     * @return the area
     */
    public double getArea() {
        // Starts a full run when the cache is invalid. Afterwards, getOriginalArea returns the
        // area computed before any rotation.
        if (!isValid()) {
            fullMode = false;
            setMinimalMode(true);
            setAreaMode(false);
            run();
        }

        return getOriginalArea();
    }

    /**
     * @return the originalArea
     */
    public double getOriginalArea() {
        // Recomputes from whatever orientation the working molecule has at that moment. Inside
        // run, that is the unrotated molecule.
        if (!isValid()) {
            this.mp = new MoleculeProjector(m);
            originalArea = mp.calculateArea();
            radius = mp.getRadius();
        }
        return originalArea;
    }

    /**
     * @param originalArea the originalArea to set
     */
    private void setOriginalArea(double originalArea) {
        this.originalArea = originalArea;
    }

    /**
     * @return the minimalRadius
     */
    public double getMinimalRadius() {
        // Unlike the area searches, this runs the optimizer whether or not optimize is set. It
        // leaves areaMode true afterwards, but minimize keeps the value set here.
        if (!isValid()) {
            fullMode = false;
            center = null;
            setMinimalMode(true);
            setAreaMode(false);
            center = null;
            GradientOptimization o = new GradientOptimization(this);
            o.setGradientRMSLimit(0.01);
            try {
                o.run();
            } catch (GradientOptimization.GradientOptimizationException e) {
                e.printStackTrace();
            }

            minimalRadius = getFunctionValue();
            areaMode = true;
        }
        return minimalRadius;
    }

    /**
     * @param minimalRadius the minimalRadius to set
     */
    private void setMinimalRadius(double minimalRadius) {
        this.minimalRadius = minimalRadius;
    }

    /**
     * @return the maximalRadius
     */
    public double getMaximalRadius() {
        if (!isValid()) {
            center = null;
            fullMode = false;
            setMinimalMode(false);
            setAreaMode(false);
            center = null;
            GradientOptimization o = new GradientOptimization(this);
            o.setGradientRMSLimit(0.01);
            try {
                o.run();
            } catch (GradientOptimization.GradientOptimizationException e) {
                e.printStackTrace();
            }
            // minimize is false here, so the function value is the negated radius and is flipped
            // back.
            maximalRadius = -getFunctionValue();
            areaMode = true;
        }
        return maximalRadius;
    }

    /**
     * @param maximalRadius the maximalRadius to set
     */
    private void setMaximalRadius(double maximalRadius) {
        this.maximalRadius = maximalRadius;
    }

    /**
     * @return the radius
     */
    public double getRadius() {
        // Returns the radius of the unrotated orientation that run recorded in origRadius, not the
        // radius field set by getOriginalArea.
        if (!isValid()) {
            fullMode = false;
            setAreaMode(false);
            run();

        }
        return getOrigRadius();
    }

    /**
     * @return the origRadius
     */
    public double getOrigRadius() {
        if (!isValid()) {
            fullMode = false;
            setAreaMode(false);
            run();

        }
        return origRadius;
    }

    /**
     * @param origRadius the origRadius to set
     */
    private void setOrigRadius(double origRadius) {
        this.origRadius = origRadius;
    }

    /**
     * @return the valid
     */
    public boolean isValid() {
        return valid;
    }

    /**
     * @param valid the valid to set
     */
    private void setValid(boolean valid) {
        this.valid = valid;
    }

    /**
     * @return the minimalAreaProjection
     */
    public Molecule getMinimalAreaProjection() {
        if (!isValid()) {
            fullMode = false;
            setAreaMode(true);
            setMinimalMode(true);
            run();
        }
        return minimalAreaProjection;
    }

    /**
     * @return the maximalAreaProjection
     */
    public Molecule getMaximalAreaProjection() {
        // Both projection getters trigger a full run when the cache is invalid. After that, each
        // returns the clone stored by its own search.
        if (!isValid()) {
            fullMode = false;
            setAreaMode(true);
            setMinimalMode(true);
            run();
        }
        return maximalAreaProjection;
    }

    /**
     * @return the originalAreaProjection
     */
    public Molecule getOriginalAreaProjection() {
        // A clone made by setMolecule; the searches never change it.
        return originalAreaProjection;
    }

    /**
     * @return the optimize
     */
    public boolean isOptimize() {
        return optimize;
    }

    /**
     * @param optimize the optimize to set
     */
    public void setOptimize(boolean optimize) {
        this.optimize = optimize;
    }

}
