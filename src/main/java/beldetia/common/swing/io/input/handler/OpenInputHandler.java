/*
 * Loads molecules read from a file into a FileContentAdaptor as its new content. handleInput
 * ignores a null or empty map; otherwise it passes the GUI properties on first and then takes
 * either a single-molecule path or a whole-map path. On the single path, fuseMolecules lays the
 * molecules out with cleanMolecules and merges them into one.
 */
package beldetia.common.swing.io.input.handler;

import beldetia.common.swing.io.FileContentAdaptor;
import beldetia.common.swing.io.input.InputHandler;
import beldetia.marvin.util.CleanUtil;
import beldetia.struc.MDocumentUtil;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.Molecule;
import beldetia.util.iterator.MoleculeIterator;
import beldetia.util.iterator.MoleculeIteratorFactory;

import java.io.File;
import java.util.Map;

public class OpenInputHandler implements InputHandler {

    @Override
    public void handleInput(FileContentAdaptor adaptor, Map<Integer, Molecule> molecules, boolean structureVisible, File openedFile, MPropertyContainer guiProperties) {
        if (molecules == null || molecules.size() == 0) {
            return;
        }

        adaptor.setLoadedGUIProperties(guiProperties);

        // Exactly one molecule with the structure shown goes in as a single molecule; several
        // molecules, or a hidden structure, go in as the whole map.
        if (molecules.size() <= 1 && structureVisible == true) {
            adaptor.setMoleculeFromFile(openedFile, fuseMolecules(molecules));
        } else {
            adaptor.setMoleculesFromFile(openedFile, molecules, structureVisible);
        }
    }

    private Molecule fuseMolecules(Map<Integer, Molecule> molecules) {
        MoleculeIterator mi = MoleculeIteratorFactory.createMoleculeIterator(cleanMolecules(molecules));
        // The first molecule becomes the result, and each later one is fused into it, with its
        // document sets merged into the result's document.
        Molecule result = mi.next();
        while (mi.hasNext()) {
            Molecule nextMol = mi.next();
            result.fuse(nextMol, false);

            MDocumentUtil.fuseSets(result.getDocument(), nextMol.getDocument());
        }
        return result;
    }

    private Molecule[] cleanMolecules(Map<Integer, Molecule> molecules) {
        Molecule[] mols = molecules.values().toArray(new Molecule[0]);
        if (mols.length > 1) {
            CleanUtil.arrangeMolecules(mols, 2, -1);
        }
        return mols;
    }

}
