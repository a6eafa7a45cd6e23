/*
 * Integer type codes for functional groups, held as constants with no behaviour.
 * AtomPolarizability compares values from Charge.getCarboxy against ARNO2, NO2, CONH2, PhCONH2,
 * ArOAr, CARBOXYL, ROH and CYANO. The codes are not unique: several names share a value, so an
 * equality test matches every name with that number.
 */
package beldetia.calculations;

/**
 * <p><b>Functional Groups</b></p>
 * <p>Type codes of functional groups.</p>
 */

public class BasicAtomicFunctionals {
        /**
         * The smallest codes, 1 to 3; the oxygen rule in AtomPolarizability tests the literal 1,
         * which equals KETO.
         */
        public static final int ALKOXY				= 3;
        public static final int ESTER                           = 2;
        public static final int KETO				= 1;
        /**
         * NO2 and ARNO2 are always tested together in AtomPolarizability, so both select the same
         * entry.
         */
        public static final int NO2                             = 100;
        public static final int CONH2				= 200;
        public static final int PRECONH2			= 250;
	public static final int CARBOXYL			= 300;//RCOOH
	public static final int PRECARBOXYL			= 350;
	/**
	 * Tested only in the two-neighbour carbon rule.
	 */
	public static final int CYANO				= 400;
        public static final int PhCONH2				= 500;
        public static final int CARBAMOYL			= 600;
        public static final int PhCARBAMOYL			= 700;
        public static final int RNHSO2				= 800;
	public static final int ROH				= 900;
	public static final int RNH2				= 950;
	public static final int ROR				= 1000;
	public static final int ArOAr				= 1100;
        public static final int RNO				= 1200;
 	public static final int ARNO2				= 1300;
        public static final int HALOGEN 			= 1400;
	public static final int AMIDINE				= 1500;
	public static final int PREAMIDINE			= 1550;
	public static final int GUANIDINE			= 1600;
	public static final int IMIDLIKE			= 1700;
	public static final int OXYM				= 1800;
        public static final int HYDRAZIDE                       = 1820;
        public static final int OXYM_ESTER			= 1830;
        public static final int ETIN                            = 1840;
        public static final int PYRCATION                       = 1870;
        public static final int YLIDE				= 1880;
        public static final int YLIDENO2			= 1890;
	public static final int YLIDE_TMAO                      = 1900;
        public static final int CX3				= 2000;
	public static final int CX2				= 2100;
	public static final int PYRIDINE			= 2150;
	public static final int PYRROLEN			= 2155;


	/**
	 * None of the codes from 10 to 24 collides with another name.
	 */
	public static final int CARBAMIDE			= 10;//urea
	public static final int THIOAMIDE			= 11;
	public static final int THIOCARBAMIDE		= 12;
	public static final int AMIDE				= 13;
	public static final int COOR				= 14;
	public static final int ARNHCOOR			= 15;
	public static final int RNHCOOR				= 16;
	public static final int CARBACID                        = 17;
	public static final int THIOKETO			= 18;
	public static final int SULFATEESTER                    = 19;
	public static final int PHOSPHATEESTER                  = 20;
	public static final int OKETO                           = 21;
	public static final int CSOR				= 22;
	public static final int AROR				= 23;
        public static final int ARACYANO			= 24;

        /**
         * 850, 870, 875 and 880 fall between other codes without sharing a value.
         */
        public static final int SULFONAMIDE                     = 850;
        public static final int PRE_AMIDE                       = 870;
        public static final int DIAZA                           = 875;
        public static final int ANILINELIKE                     = 880;
	public static final int RNO_PLUS                        = 2200;
	public static final int VINIL                           = 2500;
        public static final int COORDINATIVE			= 2900;

        public static final int RCSNHR                          = 309;
        public static final int RCONHR				= 409;

        public static final int RCONHCOR			= 410;
	public static final int RNHCONHR			= 411;
        public static final int SEMIARAESTHER                   = 412;
        public static final int SEMIARACARBAZID                 = 420;
        public static final int ALDEHYDE                        = 421;
        public static final int RSO2                            = 422;

        /**
         * Shares 500 with PhCONH2, so the three-neighbour nitrogen test on PhCONH2 also matches
         * this code.
         */
        public static final int ESTER_ROR			= 500;

	public static final int ArNH2				= 550;
	public static final int ArNHAr				= 570;

        public static final int NITROACID                       = 580;
        /**
         * Shares 600 with CARBAMOYL.
         */
        public static final int NITRONICACID 			= 600;
        public static final int NITRONATE			= 610;
        public static final int PRE_NITRONATE                   = 620;
	/**
	 * Shares 700 with PhCARBAMOYL.
	 */
	public static final int RSO3H				= 700;
	public static final int PRE_SO3H			= 735;
	/**
	 * Shares 800 with RNHSO2.
	 */
	public static final int PRE_RSO2			= 800;
	public static final int PHOSPHINIC			= 805;
	/**
	 * Shares 900 with ROH, so an oxygen with this code takes the ROH branch of the two-neighbour
	 * oxygen rule.
	 */
	public static final int PROTONATED                      = 900;
        /**
         * Shares 950 with RNH2.
         */
        public static final int PHENOLLIKE			= 950;
        /**
         * Shares 1000 with ROR.
         */
        public static final int DEPROTONATED			= 1000;
	/**
	 * Shares 1100 with ArOAr, which the two-neighbour oxygen rule tests.
	 */
	public static final int ARA_KETO                        = 1100;
	public static final int YLIDE_RNO			= 1950;
        public static final int H3PO4                           = 3000;

	public static final int ISOCYANATE                      = 3100;
        public static final int KETENEROOT			= 3200;
        public static final int SEMI_RSO2			= 3500;
	public static final int DIAZONIUM_CATION		= 3600;
	public static final int DIAZOMETHAN			= 3650;
        public static final int HYDROXAMIACID_OR		= 3700;
	public static final int ARADIAZA			= 3800;
	public static final int PYRRNO				= 4000;
        public static final int ACETONLIKE                      = 4500;
        public static final int NMEPYRCATION                    = 5000;
        public static final int AZIDE                           = 6000;
        public static final int AZIDONIUM                       = 6500;

        public static final int PROTONATED_NO2                  = 7000;
        public static final int PROTONATED_PYRRNO               = 7200;
        public static final int PROTONATED_TMAO                 = 7500;

	public static final int ISOSTER				= 8000;
	public static final int ISOSTER_ESTER			= 8100;
	public static final int PRE_ISOSTER			= 9000;
	public static final int LPDONOR				= 9500;
	/**
	 * 9700 is the largest code in the class.
	 */
	public static final int PRE_SULFIMIDE                   = 9700;
}
