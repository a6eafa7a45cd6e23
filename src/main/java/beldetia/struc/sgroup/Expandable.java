package beldetia.struc.sgroup;

import com.beldetia.common.annotations.PublicAPI;

/**
 * Sgroups implementing this interface provide a uniform way to answer
 * whether they are in expanded or contracted form, and to change between
 * these two states.
 */
@PublicAPI
public interface Expandable {
	
	/**
	 * Zero, meaning no option flags are set; the flags below are bits that can be combined with
	 * OR.
	 */
	public static final int DEFAULT_OPTIONS = 0;
	
    /**
     * Option flag used when calling the {@link #expand(int)} or
     * {@link #contract(int)} methods. Causes the parent, Sgroups 
     * attached to its neighbouring atoms, and the atoms themselves 
     * to be moved according to the specifications of the mdl molfile   
     * format.
     */
    public static final int MDL_EXPAND = 1 << 0;
    
    
    /** 
     * @deprecated Reversible expansion/contraction is not supported;
     *              has the same value as {@link #LEAVE_COORDS_UNCHANGED}.
     */
    @Deprecated
    public static final int REVERSIBLE_EXPAND = 1 << 1;
    
    /** 
     * Prevents recording of the molecule transformation into the COORDS property of 
     * Sgroups. This way the recorded coordinates can be kept unchanged.
     */
    public static final int LEAVE_COORDS_UNCHANGED = 1 << 1;
    
    /** 
     * Option flag used when calling the {@link #expand(int)} or
     * {@link #contract(int)} methods. Disables recursive
     * expansion/contraction.
     */
    public static final int NONRECURSIVE_EXPAND = 1 << 2;
    
    /** 
     * Option flag used when calling the {@link #expand(int)} or
     * {@link #contract(int)} methods. Use faster expansion/contraction
     * computation method.
     */
    public static final int FAST_COORDS = 1 << 3;
    
    /** 
     * Option flag for a special expansion/contraction mode.
     * @deprecated use {@link #LEAVE_COORDS_UNCHANGED}
     */
    @Deprecated
    public static final int COORDS_UPDATE = 1 << 4;
    
    /** Contracts the Sgroup. It is allowed to call this method
     * even if the Sgroup is already in contracted form.
     * @param options option flags, see Expandable.[OPTION_NAME]
     * @return true if there is any change in the Sgroup
     */
    public boolean contract(int options);

    /** Expands the Sgroup. It is allowed to call this method
     * even if the Sgroup is already in expanded form.
     * @param options option flags, see Expandable.[OPTION_NAME]
     * @return true if there is any change in the Sgroup
     */
    public boolean expand(int options);

    /** Checks whether the Sgroup is in expanded form.
     * @return true if the Sgroup is in expanded form.
     */
    public boolean isExpanded();
}
