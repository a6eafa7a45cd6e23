/*
 * Fills in atom maps for a reaction using an AutoMapper set to the complete mapping style, and
 * returns false when no reaction is obtained from the molecule.
 */
package beldetia.fixers;

import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.RxnMolecule;

import com.beldetia.common.annotations.PublicAPI;
import com.beldetia.mapper.AutoMapper;
import com.beldetia.mapper.Mapper;

/**
 * Automatically generates atom maps for the reaction components.
 */
@FixerInfo(
        name = "Map Reaction",
        description = "Maps the corresponding atoms of the reaction scheme.",
        actionStringToken = "mapreaction")
@PublicAPI
@Fixes({ StructureCheckerErrorType.INVALID_REACTION_MAP })
public class MapReactionFixer extends AbstractStructureFixer {
    // Created and configured once per fixer instance and reused by every fix call.
    private final AutoMapper mapper;

    public MapReactionFixer() {
        this.mapper = new AutoMapper();
        this.mapper.setMappingStyle(Mapper.MappingStyle.COMPLETE);
    }

    @Override
	public boolean fix(StructureCheckerResult result) {
        RxnMolecule reaction = RxnMolecule.getReaction(result.getMolecule());
        if (reaction != null) {
            // The mapper's own success flag becomes the fixer's result.
            return mapper.map(reaction);
        }

		return false;
	}
}
