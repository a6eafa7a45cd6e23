/*
 * Receives molecules read from a file, keyed by record index, with the file, its global properties
 * and an allSelected flag.
 */
package beldetia.common.swing.io.input;

import beldetia.common.swing.io.FileContentAdaptor;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.Molecule;

import java.io.File;
import java.util.Map;

public interface InputHandler {

    void handleInput(FileContentAdaptor adaptor, 
	    Map<Integer, Molecule> structures, 
	    boolean allSelected, 
	    File file, 
	    MPropertyContainer mpc);
}
