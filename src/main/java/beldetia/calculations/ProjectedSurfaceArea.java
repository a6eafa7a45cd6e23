/*
 * Finds the directions in which the projected area computed by FunctionAreaGauss is smallest and
 * largest for a molecule. setMolecule makes a working copy, cleans it to 3D if needed and builds
 * the area function from the current limit fields. run then checks the license, samples directions
 * on a sphere and, in accurate mode, refines both extremes with gradient optimization. It finally
 * records the maxZ and maxRadius values of the area function for each direction. The getters and
 * getMoleculeWithCirclesAndVectors read what run leaves in minV, maxV and the area, Z and radius
 * fields, so run must come after setMolecule and before them.
 */
package beldetia.calculations;

import beldetia.calculations.clean.Cleaner;
import beldetia.license.Licensable;
import beldetia.license.LicenseException;
import beldetia.license.LicenseHandler;
import beldetia.marvin.modelling.linalg.GradientOptimization;
import beldetia.marvin.modelling.struc.MolGeom;
import beldetia.struc.MDocument;
import beldetia.struc.MPoint;
import beldetia.struc.Molecule;
import beldetia.struc.graphics.MPolyline;

import java.awt.Color;

public class ProjectedSurfaceArea implements Licensable {

    private Molecule molecule;
    private String generate3Dopts = "";
    private String licenseEnvironment = "";
    private FunctionAreaGauss functionAreaGauss;
    /**
     * The four limits are read only when setMolecule builds the area function, so setters called
     * afterwards change nothing until setMolecule is called again.
     */
    private double distanceLimit = 1;
    private double distanceLimitThr = 0.1;
    private double ratioLimit = 0.89;
    private double ratioLimitThr = 0.02;
    private double minArea;
    private double maxArea;
    private double minZ;
    private double maxZ;
    /**
     * Direction vectors of the smallest and largest area; run overwrites them in place, and in
     * accurate mode they end up normalized.
     */
    double[] minV = new double[3];
    double[] maxV = new double[3];
    /**
     * Number of sphere points scanN draws; only those passing its azimuth filter are evaluated.
     */
    private int numberOfPoints = 100;
    private boolean accurateMode = false;
    private double maxRadius;
    private double minRadius;

    void checkLicense() throws LicenseException {
        LicenseHandler.getInstance().checkLicense("Geometry Plugin Group", licenseEnvironment);
    }

    void setDistanceLimit(double distanceLimit) {
        this.distanceLimit = distanceLimit;
    }

    void setDistanceLimitThr(double distanceLimitThr) {
        this.distanceLimitThr = distanceLimitThr;
    }

    void setRatioLimit(double ratioLimit) {
        this.ratioLimit = ratioLimit;
    }

    void setRatioLimitThr(double ratioLimitThr) {
        this.ratioLimitThr = ratioLimitThr;
    }

    double getDistanceLimit() {
        return distanceLimit;
    }

    double getDistanceLimitThr() {
        return distanceLimitThr;
    }

    double getRatioLimit() {
        return ratioLimit;
    }

    double getRatioLimitThr() {
        return ratioLimitThr;
    }


    /**
     * Both counters come from the area function, so they need setMolecule first; optimize resets
     * step to zero before each run.
     */
    int getStep() {
        return functionAreaGauss.step;
    }

    int tot() {
        return functionAreaGauss.tot;
    }

    public boolean isLicensed() {
        return LicenseHandler.getInstance().isLicensed("Geometry Plugin Group", licenseEnvironment);
    }

    @Override
    public void setLicenseEnvironment(String env) {
        this.licenseEnvironment = env;
    }

    public void setMolecule(Molecule molecule) {
        this.molecule = molecule.cloneMoleculeWithDocument();
        // The copy is cleaned to 3D only when its dimension is not already 3, using
        // generate3Dopts, which therefore has to be set before this call.
        if (this.molecule.getDim() != 3) {
            Cleaner.clean(this.molecule, 3, generate3Dopts);
        }
        this.functionAreaGauss = new FunctionAreaGauss(this.molecule, distanceLimit, distanceLimitThr, ratioLimit, ratioLimitThr);
    }

    public void setGenerate3Dopts(String generate3Dopts) {
        this.generate3Dopts = generate3Dopts;
    }

    /**
     * Runs the gradient optimizer from whatever variables are currently set on the area function
     * and leaves the result there. A cancelled run returns quietly, while an unconverged run or
     * any optimizer exception surfaces as UnsupportedOperationException.
     */
    private void optimize() {
        GradientOptimization g = new GradientOptimization(functionAreaGauss);
        g.setGradientRMSLimit(1.0);
        try {
            functionAreaGauss.step = 0;
            g.run();
            if (!this.functionAreaGauss.isCancelled() && !g.isOptimizationConverged()) {
                throw new UnsupportedOperationException("[BUG] Optimization was not converged.");
            }
        } catch (GradientOptimization.GradientOptimizationException ex) {
            throw new UnsupportedOperationException(ex);
        }
    }

    /**
     * For each sampled angle pair with azimuth at most π, builds the unit vector x = sinθ cosφ, y
     * = sinθ sinφ, z = cosθ and evaluates the area; θ = π/2, φ = 0 gives (1, 0, 0). The value -1.0
     * marks an extreme as not yet set.
     */
    private void scanN() {
        minArea = -1.0;
        maxArea = -1.0;
        PointsOnSphere points = new PointsOnSphere(numberOfPoints);
        // One array is reused for every direction, so the current winners are copied out rather
        // than referenced.
        double[] variables = functionAreaGauss.getVariables();
        while (points.hasNext()) {
            double angles[] = points.next();
            if (angles[1] <= Math.PI) {
                variables[0] = Math.sin(angles[0]) * Math.cos(angles[1]);
                variables[1] = Math.sin(angles[0]) * Math.sin(angles[1]);
                variables[2] = Math.cos(angles[0]);
                functionAreaGauss.setVariables(variables);
                double fv = functionAreaGauss.getFunctionValue();
                if (minArea == -1.0 || fv < minArea) {
                    minArea = fv;
                    MolGeom.arrayCopy(variables, minV);
                }
                if (maxArea == -1.0 || fv > maxArea) {
                    maxArea = fv;
                    MolGeom.arrayCopy(variables, maxV);
                }
            }
        }
    }

    public void run() {
        checkLicense();
        functionAreaGauss.opt = accurateMode;
        scanN();
        // Each optimization starts from the scan's best direction, maximizing first and then
        // minimizing. The optimized vector is normalized before it is copied back, and the stored
        // area is the function value times getSign().
        if (accurateMode) {
            functionAreaGauss.setMax(true);
            functionAreaGauss.setVariables(maxV);
            optimize();
            MolGeom.normalize(functionAreaGauss.getVariables());
            MolGeom.arrayCopy(functionAreaGauss.getVariables(), maxV);
            maxArea = functionAreaGauss.getFunctionValue() * functionAreaGauss.getSign();
            functionAreaGauss.setMax(false);
            functionAreaGauss.setVariables(minV);
            optimize();
            MolGeom.normalize(functionAreaGauss.getVariables());
            MolGeom.arrayCopy(functionAreaGauss.getVariables(), minV);
            minArea = functionAreaGauss.getFunctionValue() * functionAreaGauss.getSign();
        }
        // Z and radius are read with the area function set to each final direction in turn; minV
        // is set last, so it stays current afterwards.
        functionAreaGauss.setVariables(maxV);
        maxZ = functionAreaGauss.maxZ();
        maxRadius = functionAreaGauss.maxRadius();
        functionAreaGauss.setVariables(minV);
        minZ = functionAreaGauss.maxZ();
        minRadius = functionAreaGauss.maxRadius();
    }

    public double getMaxZ() {
        return maxZ;
    }

    public double getMinZ() {
        return minZ;
    }

    public double getMaxRadius() {
        return maxRadius;
    }

    public double getMinRadius() {
        return minRadius;
    }

    /**
     * Builds a two-point polyline from crd1 to crd2 with an arrowhead, both ends in the same
     * colour.
     */
    static MPolyline arrow(double[] crd1, double[] crd2, Color color) {
        MPoint mp1 = new MPoint(crd1[0], crd1[1], crd1[2]);
        MPoint mp2 = new MPoint(crd2[0], crd2[1], crd2[2]);
        MPolyline arrow = new MPolyline(mp1, mp2, color, color);
        arrow.setArrow(true);
        arrow.setArrowLength(1, 0.8);
        arrow.setArrowWidth(1, 0.5);
        return arrow;
    }

    /**
     * Draws onto a new document for the working molecule. For each extreme direction it adds the
     * area function's circle points and an arrow from the coordinate centre, of length maxZ or
     * minZ along that direction. For center (1, 1, 1), maxV (0, 0, 2) and maxZ 3, the arrow tip is
     * (1, 1, 4). run must have filled the directions first.
     */
    public Molecule getMoleculeWithCirclesAndVectors() {
        double[][] crd = MolGeom.getCoordniates(molecule);
        double[] center = MolGeom.getCenter(crd);
        MDocument md = molecule.getDocument();
        md = new MDocument(molecule);
        functionAreaGauss.setVariables(maxV);
        functionAreaGauss.addCirclePointCoordinates(md, Color.YELLOW);
        double[] maxTmp = MolGeom.arrayCopy(maxV);
        MolGeom.normalize(maxTmp);
        MolGeom.mul(maxTmp, maxZ);
        MolGeom.plusVec(maxTmp, center, maxTmp);
        md.addObject(arrow(center, maxTmp, Color.YELLOW));

        functionAreaGauss.setVariables(minV);
        functionAreaGauss.addCirclePointCoordinates(md, Color.GREEN);
        double[] minTmp = MolGeom.arrayCopy(minV);
        MolGeom.normalize(minTmp);
        MolGeom.mul(minTmp, minZ);
        MolGeom.plusVec(minTmp, center, minTmp);
        md.addObject(arrow(center, minTmp, Color.GREEN));
        // Returns the working copy held in the field, not the molecule given to setMolecule.
        return molecule;
    }

    public void setAccurateMode(boolean accurateMode) {
        this.accurateMode = accurateMode;
    }

    public double getMaxArea() {
        return maxArea;
    }

    public double getMinArea() {
        return minArea;
    }
}
