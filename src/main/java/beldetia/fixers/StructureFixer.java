package beldetia.fixers;

import beldetia.checkers.result.StructureCheckerResult;

import com.beldetia.common.annotations.PublicAPI;

/**
 * This interface is for structure fixers which work on the given mol parameter in-place, that is,
 * the fix method changes the given Molecule object to a corrected form, if possible.
 *
 * If the fix can not be applied automatically, because it would cause a radical change in
 *  the structure (i.e. it is not about correcting a mistake, but forcing an inserted structure
 * into a predefined structural format, and it affected the stereochemistry), this should be
 * handled as an unsuggested fix. This means the fix method should return false, and
 * it should not affect the molecule to be fixed.
 *
 */
@PublicAPI
public interface StructureFixer {

    /**
     * Fixes a molecule or a reaction. The correction should not be applied, if it
     * changes the stereo-information of the molecule.
     *
     * @param result The checker result matching the fixer.
     * @return  If the method succeeded, then true, otherwise false.
     *
     */
    boolean fix(StructureCheckerResult result);

    /**
     * Gets the description of the structure corrector.
     * @return  The description.
     * @deprecated Use getDescriptor()
     */
    @Deprecated
    String getDescription();

    /**
     * Sets the description of the structure corrector.
     * @param  s The description.
     * @deprecated Use getDescriptor()
     */
    @Deprecated
    void setDescription(final String s);

    /**
     * Gets the name of the modifier.
     * @return  The name of the modifier.
     * @deprecated Use getDescriptor()
     */
    @Deprecated
    String getName();

    /**
     * Sets the name of the modifier.
     * @param  s The name of the modifier.
     * @deprecated Use getDescriptor()
     */
    @Deprecated
    void setName(final String s);

    /**
     * @return the descriptor of this fixer
     */
    StructureFixerDescriptor getDescriptor();

}
