package beldetia.naming.n2s.lexer.data;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.List;

/**
 * This class is responsible of the connection of acetate (without locant) assuming that the remaining part 
 * has two hydroxy groups. Each hydroxy O is merged with a connection point and made neutral.
 */
public class Diacetate extends StructureToken {

	public Diacetate(String struc) {
		super("diacetate", struc);
	}

	/**
	 * Use case:
	 * 1,2-ethanediyl diacetate
	 */
	@Override
	public void connect(Str substituent) {
		// The substituent must carry exactly two hydroxy groups, matching the two acetate
		// connection points.
		List<MolAtom> OHs = substituent.getHydroxys();
		if(OHs.size() == 0){
		}
		if(OHs.size() != 2){
			throw new RuntimeException("diacetate case not supported");
		}
		MolAtom[] connectionPoints = getConnectionPoints(substituent);
		if(connectionPoints.length != 2){
			throw new RuntimeException("diacetate case not supported");
		}
		Molecule subM = substituent.getCompleteStructure();
		// Fuses the parent into the substituent before the merge, so both atoms being merged are
		// in one molecule.
		fuseCleared(getParentMol(), subM);
		// Hydroxys and connection points are paired by index: the first OH goes to the first
		// point.
		for(int i = 0; i < 2; i++){
			MolAtom connectionPoint = connectionPoints[i];
			MolAtom OH = OHs.get(i);
			mergeAtoms(connectionPoint, OH);			
			// An OH that is an anion is made neutral once it becomes part of the ester.
			if(OH.getCharge() == -1){
				OH.setCharge(0);
			}
		}
	}
}
