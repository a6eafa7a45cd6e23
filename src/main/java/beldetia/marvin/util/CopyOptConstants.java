package beldetia.marvin.util;

import com.beldetia.common.annotations.PublicAPI;

/**
 * Dealing with the clipboard.
 *
 * @deprecated
 */
@PublicAPI
@Deprecated
public interface CopyOptConstants {

    /**
     * Copy to the clipboard as text.
     */
	@Deprecated
	public static final String COPY_AS_TEXT = "text";
    
    /**
     * Copy to the clipboard as pixel image.
     */
	@Deprecated
	public static final String COPY_AS_IMAGE_BITMAP = "bitmap";
    
    /**
     * Copy to the clipboard as metadata-enhanced data structure.
     */
	@Deprecated
	public static final String COPY_AS_OLE = "ole";
    
    /**
     * Copy to the clipboard as metadata-enhanced image.
     */
	@Deprecated
	public static final String COPY_AS_IMAGE_EMF = "emf";
    
    
    /**
     * structure copy option
     */
	@Deprecated
	public static final String FMT_STRUCTURE = "structure";

    /**
     * mrv format copy option.
     */
	@Deprecated
	public static final String FMT_MRV = "mrv";

    /**
     * mol format copy option.
     */
	@Deprecated
	public static final String FMT_MOL = "mol";

    /**
     * rxn format copy option.
     */
	@Deprecated
	public static final String FMT_RXN = "rxn";

    /**
     * emf format copy option.
     */
	@Deprecated
	public static final String FMT_EMF = "emf";

    /**
     * image format copy option.
     */
	@Deprecated
	public static final String FMT_IMAGE = "image";

    /**
   * plain text format copy option.
   */
	@Deprecated
	public static final String FMT_PLAINTEXT = "PlainText";

    /**
     * native text format copy option.
     */
	@Deprecated
	public static final String FMT_STRING = "String";

    /**
     * SMILES copy option.
     */
	@Deprecated
	public static final String FMT_SMILES = "smiles";

    /**
     * "ole" copy format: copy as metadata-enhanced structure.
     */
	@Deprecated
	public static final String FMT_OLE = "ole";

}
