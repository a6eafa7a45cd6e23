package beldetia.checkers.result;

import com.beldetia.common.annotations.PublicAPI;

/**
 * StructureCheckerResult for external checkers.
 */
@PublicAPI
public interface ExternalStructureCheckerResult extends StructureCheckerResult{

	/**
	 * 
	 * @return external error code
	 */
	public String getErrorCode();
}
