package beldetia.jchem.base.search.comparator;

import beldetia.jchem.base.search.comparator.targetdescriptor.ScreenHandlerDescriptor;
import beldetia.sss.screen.handler.ScreenHandlerBytes;
import beldetia.sss.screen.options.ScreenOptions;

/**
 * The comparison of ScreenHandler descriptors.
 * 
 *
 */
public class ScreenHandlerComparator implements ScreenComparator<ScreenHandlerDescriptor>
{   
    private final byte[] queryDescriptor;
    
    private final ScreenHandlerBytes screenHandlerBytes;
    
    private final ScreenOptions screenOptions;
    
    
    /**
     * The comparisons will use the passed argument as one of its arguments.
     * 
     * @param queryDescriptor    The bytes of the query which will be compared with those of the target.
     * 
     * @param screenHandlerBytes The ScreenHandlerBytes object which performs the comparison of the query
     *                           and target bytes; can't be null.
     * 
     * @param screenOptions      Options related to screening, the ScreenOptions object which built with
     *                           {@link beldetia.sss.screen.options.ScreenOptionsBuilder}; can't be null. 
     */
    public ScreenHandlerComparator(byte[] queryDescriptor, ScreenHandlerBytes screenHandlerBytes,
                                   ScreenOptions screenOptions)
    {
        this.queryDescriptor = queryDescriptor;
        this.screenHandlerBytes = screenHandlerBytes;
        this.screenOptions = screenOptions;
    }

    
    /**
     * The target descriptor will be the other argument of the comparison.
     * 
     * @param screenDescriptor The target descriptor that can have a matching ScreenHandler descriptor;
     *                         its bytes can be null.
     *                         
     * @return True if the target descriptor bytes are null or the comparison of the query and target screen
     *         descriptors matches.
     */
    public boolean check(ScreenHandlerDescriptor screenDescriptor)
    {
        // A missing target descriptor counts as a match, so such targets are never screened out
        // here.
        byte[] targetDescr = screenDescriptor.getScreenDescriptor();
        return ((targetDescr == null) || screenHandlerBytes.accept(queryDescriptor, targetDescr, screenOptions));
    }
}
