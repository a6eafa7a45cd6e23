/*
 * Builds the single screen handler this factory offers. Any type other than "AtomStat" or
 * "AtomicStat" (case-insensitive) raises IllegalArgumentException, and config appears only in that
 * message.
 */
package beldetia.sss.screen;

import beldetia.sss.screen.statcheck.atomic.AtomicStatHandler;

public class MarkushScreenHandlerFactoryImpl implements MarkushScreenHandlerFactory {

    public MarkushScreenHandler constructScreenHandler(String type, String config)
            throws IllegalArgumentException {
        if ( !type.equalsIgnoreCase("AtomStat") && !type.equalsIgnoreCase("AtomicStat")) {
            throw new IllegalArgumentException("Illegal input configuration: screen type: " + type + "; screen config: " + config);
        }
        return new AtomicStatHandler();
    }
}
