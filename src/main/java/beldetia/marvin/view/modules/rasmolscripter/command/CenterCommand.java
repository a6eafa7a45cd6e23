/*
 * Turns a center command into one of three targets: an atom index, a bracketed point in RasMol
 * screen units, or the molecule's computed center. On execution it applies the base transform to
 * the target cell and sets that cell's center. parseAttributes must run before execute, because
 * execute reads only the fields that parsing fills in.
 */
package beldetia.marvin.view.modules.rasmolscripter.command;

import beldetia.marvin.view.modules.rasmolscripter.RasmolScriptExecutor;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.io.StreamTokenizer;

/**
 * Handles commands of the form <tt>center [X, Y, Z]</tt> and <tt>center atom index</tt>.
 * The 'centre' spelling is allowed.
 * The parameters of the center command are RasMol screen coordinates as opposed
 * to angstroms.
 *
 *
 */

public class CenterCommand extends AbstractCommand {

	/**
	 * Converts RasMol screen units to the point's units by division; for example, [500, 250, -125]
	 * becomes (2.0, 1.0, -0.5).
	 */
	private int RASMOL_SCALE_DIVIDER = 250;

	private int centerAtomIndex = -1;
	private DPoint3 centerPoint = null;
	private boolean centerToGravityPoint = false;


	public void parseAttributes(StreamTokenizer tokenizer) throws IOException {
		tokenizer.nextToken();
		if (tokenizer.ttype == StreamTokenizer.TT_NUMBER) {
			// A bare number is taken as an atom index; a fractional value is truncated by the int
			// cast.
			centerAtomIndex = (int) (tokenizer.nval + 0);
		} else if (tokenizer.ttype == '['){
			// One exception instance is shared by every syntax check below, so any missing number,
			// comma or closing bracket reports the same message.
			IOException ex = new IOException("Syntax error in center/centre [x, y, z]");
			centerPoint = new DPoint3();
			checkIfNextTokenIsNumber(tokenizer, ex);
			centerPoint.x = tokenizer.nval / RASMOL_SCALE_DIVIDER;
			checkComma(tokenizer, ex);
			checkIfNextTokenIsNumber(tokenizer, ex);
			centerPoint.y = tokenizer.nval / RASMOL_SCALE_DIVIDER;
			checkComma(tokenizer, ex);
			checkIfNextTokenIsNumber(tokenizer, ex);
			centerPoint.z = tokenizer.nval / RASMOL_SCALE_DIVIDER;
			tokenizer.nextToken();
			if (tokenizer.ttype != ']') {
				throw ex;
			}
		} else {
			// Any other token belongs to the next command, so it is pushed back and the computed
			// molecule center is used instead.
			tokenizer.pushBack();
			centerToGravityPoint = true;
		}
	}


	public void execute(RasmolScriptExecutor executor, CTransform3D baseTransform, DPoint3 rotationCenter) {
		Molecule mol = executor.rasmolGetMolecule(getTargetCellIndex());
		if (mol == null) {
			return;
		}
		DPoint3 rotation = null;
		if (centerAtomIndex >= 0) {
			rotation = mol.getAtom(centerAtomIndex).getLocation();
		} else {
			// calcCenter supplies a point object that is overwritten with the parsed coordinates
			// whenever an explicit point was given.
			rotation = mol.calcCenter();
			if (!centerToGravityPoint) {
				rotation.set(centerPoint);
			}
		}
		// The transform is set on the cell first, then the center is handed over, and only
		// afterwards is the same point object mapped through baseTransform.
		executor.rasmolSetTransform(getTargetCellIndex(), baseTransform);
		executor.rasmolSetCenter(getTargetCellIndex(), rotation);
		baseTransform.transform(rotation);
	}

	

	private void checkIfNextTokenIsNumber(StreamTokenizer tokenizer, IOException ex) throws IOException {
		tokenizer.nextToken();
		if (tokenizer.ttype != StreamTokenizer.TT_NUMBER) {
			throw ex;
		}
	}


	private void checkComma(StreamTokenizer tokenizer, IOException ex) throws IOException {
		tokenizer.nextToken();
		if (tokenizer.ttype != ',') {
			throw ex;
		}
	}

}
