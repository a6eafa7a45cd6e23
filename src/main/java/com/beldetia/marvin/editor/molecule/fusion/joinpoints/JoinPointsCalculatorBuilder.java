package com.beldetia.marvin.editor.molecule.fusion.joinpoints;

import beldetia.struc.CTransform3D;
import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;

/**
 * Collects the settings of a {@link JoinPointsCalculator}.
 */
public class JoinPointsCalculatorBuilder {

    /**
     * Package-private fields, read directly by the JoinPointsCalculator constructor.
     */
    MoleculeGraph host;
    MoleculeGraph guest;
    /**
     * Distances default to 0, at which no atoms pair, because pairing needs a strictly smaller
     * distance.
     */
    double stickDistance;
    double mergeDistance;
    MolAtom rotationCenter;
    CTransform3D viewTransformation;
    /**
     * SNAP is on unless setOptions replaces it; REPLACE must be asked for.
     */
    int options = JoinPointsCalculator.SNAP;

    /**
     * Package private: instances come from JoinPointsCalculator.builder().
     */
    JoinPointsCalculatorBuilder() {
    }

    /** @param host the molecule joined to */
    public JoinPointsCalculatorBuilder setHostMolecule(MoleculeGraph host) {
        this.host = host;
        return this;
    }

    /** @param guest the molecule (or selection) joined */
    public JoinPointsCalculatorBuilder setGuestMolecule(MoleculeGraph guest) {
        this.guest = guest;
        return this;
    }

    /** @param d the distance within which a guest atom sticks to a host atom */
    public JoinPointsCalculatorBuilder setStickDistance(double d) {
        this.stickDistance = d;
        return this;
    }

    /** @param d the distance within which two atoms are merged once the guest has stuck */
    public JoinPointsCalculatorBuilder setMergeDistance(double d) {
        this.mergeDistance = d;
        return this;
    }

    /** @param a the atom the guest is turned around, whose join comes first; may be null */
    public JoinPointsCalculatorBuilder setRotationCenter(MolAtom a) {
        this.rotationCenter = a;
        return this;
    }

    /** @param t the view transformation the distances are measured in; null for none */
    public JoinPointsCalculatorBuilder setViewTranformation(CTransform3D t) {
        this.viewTransformation = t;
        return this;
    }

    /** @param options bit flags: {@link JoinPointsCalculator#SNAP}, {@link JoinPointsCalculator#REPLACE} */
    public JoinPointsCalculatorBuilder setOptions(int options) {
        this.options = options;
        return this;
    }

    /**
     * The calculator copies every field, so this builder can be changed and reused afterwards.
     */
    public JoinPointsCalculator createJoinPointsCalculator() {
        return new JoinPointsCalculator(this);
    }
}
