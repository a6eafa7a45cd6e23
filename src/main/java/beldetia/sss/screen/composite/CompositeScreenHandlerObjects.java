/*
 * Adapts the byte-array composite screening operations to ScreenStorage objects by delegating each
 * call to one shared CompositeScreenHandlerBytes. Generated descriptor bytes are wrapped in a
 * CompositeScreenStorage on the way out, and stored bytes are unwrapped on the way in. The
 * comparing and intersecting operations accept only CompositeScreenStorage pairs and throw
 * IllegalArgumentException for anything else.
 */
package beldetia.sss.screen.composite;

import beldetia.sss.screen.handler.ScreenHandlerObjects;
import beldetia.sss.screen.handler.ScreenStorage;
import beldetia.sss.screen.handler.UnsupportedMoleculeException;
import beldetia.sss.screen.options.ScreenOptions;
import beldetia.struc.Molecule;

/**
 * 
 * A general implementation the {@link ScreenHandlerObjects} interface. See {@link CompositeScreenHandler}.
 *
 */
public class CompositeScreenHandlerObjects implements ScreenHandlerObjects{

    /**
     * The only state held; every method routes its work through this one byte-level handler.
     */
    CompositeScreenHandlerBytes shb = new CompositeScreenHandlerBytes();
       
    @Override
    public CompositeScreenStorage generateTargetDescriptorStorage(Molecule targetMol) throws UnsupportedMoleculeException {
        return new CompositeScreenStorage(shb.generateTargetDescriptor(targetMol));
    }

    @Override
    public CompositeScreenStorage generateQueryDescriptorStorage(Molecule queryMol, ScreenOptions screenOptions) throws UnsupportedMoleculeException {
        return new CompositeScreenStorage(shb.generateQueryDescriptor(queryMol, screenOptions));
    }

    @Override
    public boolean accept(ScreenStorage queryDescr, ScreenStorage targetDescr, ScreenOptions screenOptions) throws IllegalArgumentException {
        if(queryDescr instanceof CompositeScreenStorage && targetDescr instanceof CompositeScreenStorage) {
            // toRawData returns the stored array itself, so no copy is made per comparison; the
            // query must come first.
            return shb.accept(queryDescr.toRawData(), targetDescr.toRawData(), screenOptions);
        } else {
            throw new IllegalArgumentException("Illegal descriptor storage objects for this screen method");
        }
    }

    @Override
    public void intersect(ScreenStorage descr1, ScreenStorage descr2) throws UnsupportedOperationException, IllegalArgumentException {
        if(descr1 instanceof CompositeScreenStorage && descr2 instanceof CompositeScreenStorage) {
            // Passes the stored arrays themselves, not copies, so whatever the byte handler does
            // to its arguments shows through both storage objects.
            shb.intersect(((CompositeScreenStorage)descr1).byteRepr, ((CompositeScreenStorage)descr2).byteRepr);
        } else {
            throw new IllegalArgumentException("Illegal descriptor storage objects for this screen method");
        }
    }

    @Override
    public ScreenStorage fromRawData(byte[] data) throws IllegalArgumentException {
        // No check is made on the data: the array reference is kept as given, and a null is stored
        // and only fails later, on getRawDataSize.
        return new CompositeScreenStorage(data);
    }

}
