package beldetia.struc.sgroup;

/**
 * Indicates that an SgroupAtom does not have any free
 * atom attachment point to be used in new bonding.
 *
 */
public class NoFreeAttachmentPointException extends RuntimeException {
    
    private static final long serialVersionUID = 2226630752133341633L;
    /**
     * Null unless a constructor taking an SgroupAtom was used.
     */
    private SgroupAtom sga = null;

    /**
     * Constructs an exception without a detail message.
     */ 
    public NoFreeAttachmentPointException() {
    }

    /**
     * Constructs an exception with specified SgroupAtom
     */
    public NoFreeAttachmentPointException(SgroupAtom atom) {
        sga = atom;
    }

    /**
     * Constructs an exception with specified detail message and cause.
     */ 
    public NoFreeAttachmentPointException(String message, Throwable cause) {
        super(message, cause);
    }
    
    /**
     * Constructs an exception with specified detail message.
     */ 
    public NoFreeAttachmentPointException(String message) {
        super(message);
    }
    
    /**
     * Constructs an exception with specified detail message and SgroupAtom.
     */ 
    public NoFreeAttachmentPointException(String message, SgroupAtom atom) {
        super(message);
        sga = atom;
    }
    
    /**
     * Constructs an exception with specified cause.
     */ 
    public NoFreeAttachmentPointException(Throwable cause) {
        super(cause);
    }
    
    /**
     * Returns the erroneous SgroupAtom.
     *
     * @return the erroneous SgroupAtom.
     */ 
    public SgroupAtom getAtom() {
        return sga;
    }
}
