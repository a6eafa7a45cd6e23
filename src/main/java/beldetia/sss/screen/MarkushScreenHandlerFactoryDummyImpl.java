package beldetia.sss.screen;

import beldetia.struc.Molecule;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MarkushScreenHandlerFactoryDummyImpl implements MarkushScreenHandlerFactory {

    Log log = LogFactory.getLog(MarkushScreenHandlerFactoryDummyImpl.class);

    /**
     * Default screen name that means that each input Markush molecule has to be accepted during Markush screen phase
     */
    public static final String ACCEPT_ALL_TYPE = "Accept all";
    /**
     * Default screen name that means that each input Markush molecule has to be declined during Markush screen phase
     */
    public static final String DECLINE_ALL_TYPE = "Decline all";

    /**
     * Default implementation accepts all or declines all input Markush molecule, depending on the value of {@code type}.
     *
     * @param type must be one of {@link #ACCEPT_ALL_TYPE} or {@link #DECLINE_ALL_TYPE}
     * @param config NOT USED
     */
    public MarkushScreenHandler constructScreenHandler(String type, String config)
            throws IllegalArgumentException {
        // The guard keeps the message string from being built when debug logging is off.
        if (log.isDebugEnabled()) {
            log.debug("construct handler. Type: " + type + ", config: " + config);
        }
        // The match ignores case, so "accept ALL" also selects this handler. A null type throws
        // NullPointerException here, not IllegalArgumentException.
        if (type.equalsIgnoreCase(ACCEPT_ALL_TYPE)) {
            if (log.isTraceEnabled()) {
                log.trace("Construct 'accept all' handler");
            }
            return new HandlerImpl(true);
        }
        else if (type.equalsIgnoreCase(DECLINE_ALL_TYPE)) {
            if (log.isTraceEnabled()) {
                log.trace("Construct 'decline all' handler");
            }
            return new HandlerImpl(false);
        }
        // Any other name, including the empty string, is rejected.
        throw  new IllegalArgumentException("Invalid component type: " + type);
    }

    /**
     * Gives the same answer for every query and target pair, fixed when it is built. The
     * descriptors carry no information.
     */
    private static class HandlerImpl implements MarkushScreenHandler {
        private boolean acceptAll;

        private HandlerImpl(boolean acceptAll) {
            this.acceptAll = acceptAll;
        }

        /**
         * The options are passed through unchanged, because the answer never depends on them.
         */
        public MarkushScreenOptions convertScreenOptions(MarkushScreenOptions screenOptions, Molecule queryMol) {
            return screenOptions;
        }

        public SimpleStorage generateQueryDescriptor(Molecule mol, MarkushScreenOptions screenOptions)
                throws IllegalArgumentException {
            
            return new SimpleStorage();
        }

        public SimpleStorage generateTargetDescriptor(Molecule mol) {
            return new SimpleStorage();
        }

        /**
         * Both descriptors must be SimpleStorage instances, or the casts throw ClassCastException.
         * Null descriptors throw NullPointerException, so a missing descriptor is not silently
         * accepted or declined.
         */
        public boolean accept(MarkushScreenStorage queryDescr, MarkushScreenStorage targetDescr, MarkushScreenOptions screenOptions) {
            SimpleStorage qd = (SimpleStorage) queryDescr;
            SimpleStorage td = (SimpleStorage) targetDescr;

            if (qd == null || td == null) {
                throw new NullPointerException();
            }
            return this.acceptAll;
        }

        /**
         * The raw data is ignored. Every stored descriptor reads back as an empty storage.
         */
        public SimpleStorage fromRawData(byte[] data) {
            return new SimpleStorage();
        }        
    }

    private static class SimpleStorage implements MarkushScreenStorage {

        public byte[] toRawData() {
            // Every instance serializes to the same fixed six bytes.
            return new byte[] {0, 1, 2, 3, 4, 5};
        }

        public int getRawDataSize() {
            // This must stay equal to the length of the array returned by toRawData.
            return 6;
        }
    }
}
