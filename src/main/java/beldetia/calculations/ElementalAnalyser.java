package beldetia.calculations;

import beldetia.core.calculations.ElementalAnalysisCalc;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.Smolecule;

import com.beldetia.common.annotations.PublicAPI;

/**
 * Class for elemental analysis. Calculates the molecular mass and formula.
 */ 
@PublicAPI
public class ElementalAnalyser {

    /**
     * The underlying calculator all methods delegate to.
     */ 
    ElementalAnalysisCalc elemanal;

    /**
     * Each analyser owns its own calculator, so settings and molecule are not shared between
     * instances.
     */
    public ElementalAnalyser() {
        elemanal = new ElementalAnalysisCalc();
    }

    /**
     * Returns the current molecule.
     */ 
    public Smolecule getSmolecule() {
        // Every method below delegates directly to the calculator, so molecule state and
        // validation live there.
        return elemanal.getSmolecule();
    }

    /**
     * Sets the current molecule by its formula. 
     *
     * @param formula The formula string.
     * @throws IllegalArgumentException in case of an invalid formula.
     */ 
    public void setMolecule(String formula) throws IllegalArgumentException {
        // Parsing and formula validation happen in the calculator; an invalid formula propagates
        // as IllegalArgumentException.
        elemanal.setMolecule(formula);
    }

    /**
     * Sets the current molecule.
     *
     * @param mol molecule which atom table will be used for calculations
     */ 
    public void setMolecule(MoleculeGraph mol) {
        // Replaces the molecule used by every later count, mass and formula call.
        elemanal.setMolecule(mol);
    }

    /**
     * Sets the current molecule.
     *
     * @deprecated use setMolecule(MoleculeGraph) instead
     */
    @Deprecated
    public void setMolecule(Smolecule mol) {
        elemanal.setMolecule(mol);
    }

    /** 
     * Returns the total number of the atoms. 
     */ 
    public int atomCount() {
        // Counts refer to the molecule most recently set; set one first.
        return elemanal.atomCount();
    }

    /**
     * Returns the number of atoms with a specific atomic number.
     *
     * @param z Atomic number, e.g. 6 for carbon.
     */ 
    public int atomCount(int z) {
        return elemanal.atomCount(z);
    }

    /**
     * Counts the number of atoms with a specific atomic number and
     * isotope mass.
     *
     * @param z Atomic number, e.g. 6 for carbon.
     * @param m Isotope mass.
     */ 
    public int atomCount(int z, int m) {
        // Narrows the count to a single isotope, e.g. z = 6, m = 13 counts carbon-13 atoms only.
        return elemanal.atomCount(z, m);
    }

    /**
     * Returns the molecular mass.
     */ 
    public double mass() {
        return elemanal.mass();
    }

    /** 
     * Returns the digit precision for the molecular weight.
     */ 
    public int massPrecision() {
        // Pair with mass() when formatting, so the printed digits match the calculator.
        return elemanal.massPrecision();
    }

    /** 
     * Returns the exact mass.
     */ 
    public double exactMass() {
        return elemanal.exactMass();
    }

    /** Returns the digit precision for the exact mass. */ 
    public int exactMassPrecision() {
        // Pair with exactMass() when formatting its value.
        return elemanal.exactMassPrecision();
    }

    /** Molecular formula. */ 
    public String formula() {
        return elemanal.formula();
    }

    /**
     * Returns the molecular formula.
     *
     * @param digitLimit digit setting passed to the calculator.
     */ 
    public String formula(int digitLimit) {
        // The digit limit is passed through unchanged; its meaning is defined by the calculator.
        return elemanal.formula(digitLimit);
    }

    /** 
     * Returns the isotope formula.
     */ 
    public String isotopeFormula() {
        return elemanal.isotopeFormula();
    }

    /**
     * Returns the isotope formula.
     *
     * @param symbolD whether deuterium is written with the symbol D.
     */ 
    public String isotopeFormula(boolean symbolD) {
        return elemanal.isotopeFormula(symbolD);
    }

    /**
     * Returns the formula with the components listed separately.
     */ 
    public String dotDisconnectedFormula() {
        // Gives one formula per disconnected component rather than a single summed formula.
        return elemanal.dotDisconnectedFormula();
    }

    /**
     * Returns a dot disconnected isotope formula.
     */ 
    public String dotDisconnectedIsotopeFormula() {
        return elemanal.dotDisconnectedIsotopeFormula();
    }

    /**
     * Returns a dot disconnected isotope formula.
     *
     * @param symbolD whether deuterium is written with the symbol D.
     */ 
    public String dotDisconnectedIsotopeFormula(boolean symbolD) {
        return elemanal.dotDisconnectedIsotopeFormula(symbolD);
    }

    /**
     * Returns the elemental composition.
     *
     * @param digitLimit precision of the values.
     */ 
    public String composition(int digitLimit) {
        return elemanal.composition(digitLimit);
    }

    /**
     * Returns the isotope composition.
     */ 
    public String isotopeComposition(int digitTreshold) {
        // The threshold is passed through unchanged to the calculator.
        return elemanal.isotopeComposition(digitTreshold);
    }

    /** @see #isotopeComposition(int). Optionally writes deuterium as D. */
    public String isotopeComposition(int digitTreshold,boolean symbolD) {
        return elemanal.isotopeComposition(digitTreshold,symbolD);
    }
}
