package beldetia.struc;

import com.beldetia.common.annotations.PublicAPI;

/**
 * <p> Constants of atom hybridization state.
 *
 */
@PublicAPI
public interface HybridizationStateConsts {

    /**
     * <p>Hybridization state is unknown.
     */
    int HS_UNKNOWN = 0;
    /**
     * <p>The <code>s</code>-orbital is hybridized.
     */
    int HS_S = 1;
    /**
     * <p>The <code>s</code>- and <code>p</code>-orbitals are hybridized.
     */
    int HS_SP = 2;
    /**
     * <p>The <code>s</code>- and two <code>p</code>-orbitals
     * are hybridized.
     */
    int HS_SP2 = 3;
    /**
     * <p>The <code>s</code>- and three <code>p</code>-orbitals
     * are hybridized.
     */
    int HS_SP3 = 4;
}
