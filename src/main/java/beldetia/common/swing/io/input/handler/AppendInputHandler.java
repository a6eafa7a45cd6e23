/*
 * Appends molecules read from a file to a FileContentAdaptor's current content instead of
 * replacing it, then records the opened file's location in the user settings.
 */
package beldetia.common.swing.io.input.handler;

import beldetia.common.swing.io.FileContentAdaptor;
import beldetia.common.swing.io.input.InputHandler;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.Molecule;

import java.io.File;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class AppendInputHandler implements InputHandler {

    @Override
    public void handleInput(FileContentAdaptor adaptor, Map<Integer, Molecule> molecules, boolean structureVisible, File openedFile, MPropertyContainer guiProperties) {
        // A null or empty map appends nothing, but the working directory below is still recorded.
        if (molecules != null && molecules.size() > 0) {
            List<Molecule> molList = new LinkedList<>(molecules.values());
            if (molList.size() == 1) {
                adaptor.appendMolecule(molList.iterator().next());
            } else {
                adaptor.appendMolecules(molList);
            }
        }

        adaptor.setLoadCwdToUserSettings(openedFile);
    }

}
