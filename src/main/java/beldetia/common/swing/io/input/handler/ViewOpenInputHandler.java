/*
 * Prints each molecule read from a file to standard output, numbered from 1, and then hands the
 * whole map to the adaptor.
 */
package beldetia.common.swing.io.input.handler;

import beldetia.common.swing.io.FileContentAdaptor;
import beldetia.common.swing.io.input.InputHandler;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.Molecule;

import java.io.File;
import java.util.Map;

public class ViewOpenInputHandler implements InputHandler {

    @Override
    public void handleInput(FileContentAdaptor adaptor, Map<Integer, Molecule> molecules, boolean structureVisible, File openedFile, MPropertyContainer guiProperties) {
        // The counter is pre-incremented, so three molecules print lines starting "1:", "2:" and
        // "3:", each followed by a tab.
        int i = 0;
        for (Molecule mol : molecules.values()) {
            System.out.println(++i + ":\t" + mol);
        }
        adaptor.setMoleculesFromFile(openedFile, molecules, structureVisible);
    }

}
