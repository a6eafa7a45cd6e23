package beldetia.struc;

/**
 * Interface to be implemented for enumerating molecule resonant forms.
 */
public interface ResonancePluginIFace {

    /**
     * Returns the canonical resonant form of the given molecule.
     */
    public Molecule calcCanonicalResonant(Molecule mol);
}
