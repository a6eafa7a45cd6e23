package com.beldetia.marvin.editor.molecule.fusion;

import beldetia.struc.CTransform3D;
import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;

import com.beldetia.marvin.editor.molecule.fusion.joinpoints.JoinPointsCalculator;
import com.beldetia.marvin.editor.molecule.fusion.joinpoints.JoinPointsCalculatorBuilder;

/**
 * Collects the settings of a {@link MolJoin}; they are those of its {@link JoinPointsCalculator}.
 */
public class MolJoinBuilder {

    /**
     * Every setting goes straight to this builder, and MolJoin keeps only the calculator it makes.
     * Defaults are those of JoinPointsCalculatorBuilder, so options start as SNAP.
     */
    private final JoinPointsCalculatorBuilder calculator = JoinPointsCalculator.builder();

    /**
     * Package private: instances come from MolJoin.builder().
     */
    MolJoinBuilder() {
    }

    /** @param host the molecule joined to */
    public MolJoinBuilder setHostMolecule(MoleculeGraph host) {
        calculator.setHostMolecule(host);
        return this;
    }

    /** @param guest the molecule (or selection) joined */
    public MolJoinBuilder setGuestMolecule(MoleculeGraph guest) {
        calculator.setGuestMolecule(guest);
        return this;
    }

    /** @param d the distance within which a guest atom sticks to a host atom */
    public MolJoinBuilder setStickDistance(double d) {
        calculator.setStickDistance(d);
        return this;
    }

    /** @param d the distance within which two atoms are merged once the guest has stuck */
    public MolJoinBuilder setMergeDistance(double d) {
        calculator.setMergeDistance(d);
        return this;
    }

    /** @param a the atom the guest is turned around, whose join comes first; may be null */
    public MolJoinBuilder setRotationCenter(MolAtom a) {
        calculator.setRotationCenter(a);
        return this;
    }

    /** @param t the view transformation the distances are measured in */
    public MolJoinBuilder setViewTranformation(CTransform3D t) {
        calculator.setViewTranformation(t);
        return this;
    }

    /** @param options bit flags of {@link JoinPointsCalculator} */
    public MolJoinBuilder setOptions(int options) {
        calculator.setOptions(options);
        return this;
    }

    /**
     * Each call makes a new calculator from the current settings. Joins made earlier keep their
     * own calculator.
     */
    public MolJoin createMolJoin() {
        return new MolJoin(calculator.createJoinPointsCalculator());
    }
}
