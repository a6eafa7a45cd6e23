package beldetia.jchem.base.search.comparator.targetdescriptor;

/**
 * Target side of the ScreenHandler screen.
 */
public interface ScreenHandlerDescriptor {
        
    /**
     * Gets the binary ScreenHandler descriptor of the target.
     *
     * @return the screen descriptor of the target
     */
    public byte[] getScreenDescriptor();
}
