/*
 * Supplies the composite screen's byte-array and object handlers, creating a new instance on each
 * call.
 */
package beldetia.sss.screen.composite;

import beldetia.sss.screen.handler.ScreenHandler;

public class CompositeScreenHandler implements ScreenHandler {

    @Override
    public CompositeScreenHandlerBytes getBytesHandler() {
        return new CompositeScreenHandlerBytes();
    }

    @Override
    public CompositeScreenHandlerObjects getObjectsHandler() {
        return new CompositeScreenHandlerObjects();
    }
}
