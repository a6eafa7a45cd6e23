/*
 * Wraps a CDX chemical property object and validates it on construction. It finds the display
 * object by ChemicalPropertyDisplayID within the parent's subtree. checkPreconditions then
 * requires that display, at least one basis id and a readable ChemicalPropertyType, throwing
 * IllegalArgumentException otherwise. Basis objects are later looked up by id across the whole
 * page.
 */
package beldetia.marvin.io.formats.cdx;

class ChemicalPropertyObject {

    final CDXObject chemicalPropertyObject;

    CDXObject displayObject;
    int chemicalPropertyType;

    ChemicalPropertyObject(final CDXObject cdxObject) {
        chemicalPropertyObject = cdxObject;

        displayObject = findDisplayObject(cdxObject);

        // Must follow findDisplayObject because the checks read displayObject. Since it is called
        // from the constructor, a subclass override runs before that subclass's own fields are
        // initialized.
        checkPreconditions(cdxObject);
    }

    void checkPreconditions(final CDXObject chemicalPropertyObject) {
        if (displayObject == null) {
            throw new IllegalArgumentException(
                    "No text display for this chemical property object");
        }

        int[] basisObjects = chemicalPropertyObject.getPropertyAsIntArray("BasisObjects");
        if (basisObjects.length == 0) {
            throw new IllegalArgumentException(
                    "No basis object is referred to in this chemical property object");
        }

        try {
            chemicalPropertyType = readChemicalPropertyType();
        } catch (IllegalArgumentException e) {
            // Keeps the original failure as the cause while reporting it as a type format error.
            throw new IllegalArgumentException("Chemical property type format error", e);
        }

    }

    private CDXObject findDisplayObject(final CDXObject chemicalPropertyObject) {
        final int displayId = chemicalPropertyObject.getPropertyAsInt("ChemicalPropertyDisplayID");
        // Searches only under the parent object, whereas findBasisObject searches the whole page.
        return chemicalPropertyObject.Parent().deepFind(displayId);
    }

    int[] getBasisIds() {
        return chemicalPropertyObject.getPropertyAsIntArray("BasisObjects");
    }

    CDXObject findBasisObject(int id) {
        return chemicalPropertyObject.getPage().deepFind(id);
    }

    String getNameProperty() {
        return chemicalPropertyObject.getPropertyAsString("Name");
    }

    private int readChemicalPropertyType() {
        return chemicalPropertyObject.getPropertyAsInt("ChemicalPropertyType");
    }
}
