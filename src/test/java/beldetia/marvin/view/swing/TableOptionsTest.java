/*
 * Checks how the table options gather the data fields to show. initFields starts a fresh list for
 * each file, updateFields adds the fields of the records it is given, and fields chosen beforehand
 * with setSelectedFields are kept as given. The helper builds records whose main molecule carries
 * text properties from key and value pairs.
 */
package beldetia.marvin.view.swing;

import beldetia.marvin.view.CellType;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;
import beldetia.struc.prop.MMoleculeProp;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The data fields the table shows, collected from the records as the table support reads them
 * (initFields when a file is opened, updateFields for each record).
 */
class TableOptionsTest {

    /**
     * The arguments alternate key then value, so an even count is expected; each pair becomes one
     * property of a new molecule.
     */
    private static MDocument doc(String... keyValues) {
        Molecule m = new Molecule();
        for (int i = 0; i < keyValues.length; i += 2) {
            m.setProperty(keyValues[i], keyValues[i + 1]);
        }
        return new MDocument(m);
    }

    @Test
    void allFieldsAreCollectedInTheOrderFirstSeen() {
        TableOptions topts = new TableOptions(null);
        topts.initFields();
        MDocument withStructureField = doc("ID", "2");
        ((Molecule) withStructureField.getMainMoleculeGraph()).properties().set("REACTANT", new MMoleculeProp(new Molecule()));
        // Of the three records, the second adds a molecule-valued field, and the third repeats ID
        // in lower case and adds STOCK, so four fields result, in the order first seen.
        topts.updateFields(new MDocument[] {doc("ID", "1", "NAME", "ethanol"), withStructureField, doc("id", "3", "STOCK", "7")});
        // "id" is the same field as "ID"
        assertArrayEquals(new String[] {"ID", "NAME", "REACTANT", "STOCK"}, topts.getSelectedFields());
        assertArrayEquals(new CellType[] {CellType.TEXT, CellType.TEXT, CellType.MOLECULE, CellType.TEXT},
                topts.getSelectedFieldTypes());
        assertEquals(TableOptions.MMF_NOT_FIELD, topts.getMainMolFieldness());

        // the next file starts its own list
        topts.initFields();
        topts.updateFields(doc("MW", "46"));
        assertArrayEquals(new String[] {"MW"}, topts.getSelectedFields());
    }

    @Test
    void chosenFieldsStayAsChosen() {
        // -f NAME:ID
        TableOptions topts = new TableOptions(null);
        // Setting the fields first fixes the list: the later initFields and updateFields calls
        // neither add STOCK nor change the order NAME, ID.
        topts.setSelectedFields(new String[] {"NAME", "ID"});
        topts.initFields();
        topts.updateFields(doc("ID", "1", "NAME", "ethanol", "STOCK", "12"));
        topts.initFields();
        topts.updateFields(doc("ID", "2", "NAME", "benzene"));
        assertArrayEquals(new String[] {"NAME", "ID"}, topts.getSelectedFields());
        assertArrayEquals(new CellType[] {CellType.TEXT, CellType.TEXT}, topts.getSelectedFieldTypes());
    }
}
