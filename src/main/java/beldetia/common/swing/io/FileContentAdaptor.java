package beldetia.common.swing.io;

import beldetia.struc.MPropertyContainer;
import beldetia.struc.Molecule;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * Interaction point between application data model and components which make it
 * possible to load data into them. 
 * <br/>
 * Also a data content creator.
 */
public interface FileContentAdaptor {
    
    /**
     * Replaces the current content with one molecule read from the file.
     */
    void setMoleculeFromFile(File file, Molecule molecule);
	
	/**
	 * Keys are record indices in the file. isAll tells whether every record was taken, not a
	 * subset.
	 */
	void setMoleculesFromFile(File file, Map<Integer, Molecule> structures, boolean isAll);
	
    void appendMolecule(Molecule molecule);
	
	void appendMolecules(List<Molecule> molecules);
	
	/**
	 * Receives the global properties read from the file.
	 */
	void setLoadedGUIProperties(MPropertyContainer mpc);

    void setLoadCwdToUserSettings(File cwd);
}
