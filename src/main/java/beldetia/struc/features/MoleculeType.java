/*
 * Kind of structure reported by MoleculeTypeChecker for a molecule.
 */
package beldetia.struc.features;

public enum MoleculeType {
    MOLECULE, REACTION, MARKUSH;
}
