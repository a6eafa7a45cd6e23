package com.beldetia.calculations.topology;

import java.util.Collection;

/**
 * @see MoleculeTopologies#doubleBonds(beldetia.struc.Molecule)
 */
public interface DoubleBondsTopology {

    /**
     * Returns the list of found conjugated systems.
     *
     * @return list of conjugated systems
     */
    Collection<ConjugatedSystem> findConjugatedSystems();

    /**
     * Returns the largest conjugated systems. The {@link ConjugatedSystem#atomIndexes()} always contains the
     * {@link ConjugatedSystem#atomCount()} indexes.
     *
     * @return largest conjugated system
     */
    ConjugatedSystem findLargestConjugatedSystem();

}
