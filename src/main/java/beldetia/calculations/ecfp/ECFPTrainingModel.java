/*
 * Holds the settings of an ECFP descriptor model (bit length, diameter, descriptor type, a divisor
 * and positions to drop) behind getters and setters; getDescriptors returns a zero-length array
 * whatever the molecule and flag.
 */
package beldetia.calculations.ecfp;

import beldetia.calculations.training.TrainingModel;
import beldetia.struc.Molecule;

public class ECFPTrainingModel implements TrainingModel<Molecule> {

    private int length = 1024;
    private int diameter = 2;

    public enum DescriptorType {

        ECFP, ECFC;
    }
    private DescriptorType type = DescriptorType.ECFC;

    private int div = 1021;
    
    /**
     * Starts empty, so the reduced length equals length until positions are set.
     */
    private int[] missingPositions = new int[0];

    @Override
    public double[] getDescriptors(Molecule data, boolean forceData) {
        return new double[0];
    }

    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public int getDiameter() {
        return diameter;
    }

    public void setDiameter(int diameter) {
        this.diameter = diameter;
    }

    public DescriptorType getType() {
        return type;
    }

    public void setType(DescriptorType type) {
        this.type = type;
        if(type.equals(DescriptorType.ECFC)) {
        }
    }

    public int[] getMissingPositions() {
        return missingPositions;
    }

    public void setMissingPositions(int[] missingPositions) {
        this.missingPositions = missingPositions;
    }
    
    /**
     * Length minus the count of dropped positions, e.g. 1024 with five missing positions gives
     * 1019; duplicate entries are each counted, and setMissingPositions(null) makes this throw
     * NullPointerException.
     */
    public int getReducedLength() {
        return length - missingPositions.length;
    }

}
