/*
 * Replaces a whole systematic name by a retained one: a fixed table of pairs is always consulted
 * first, and a traditional dictionary is consulted afterwards only when the matching option is on.
 * Lookups are exact, case-sensitive string matches, and a name absent from both stays unchanged.
 */
package beldetia.naming.s2n;

/** The entire IUPAC and traditional names in a dictionary.
 */
abstract class RetainedFullName {
	/**
	 * Flat table of pairs: each even index holds a systematic name and the following odd index its
	 * replacement. The length must stay even, or the lookup would pair keys with the wrong values,
	 * so new entries go in as whole pairs. Several distinct systematic spellings share one value,
	 * so each of them maps to the same retained name.
	 */
	private static final String[] IUPACdictionary = {
			"ethyne","acetylene",
			"methylbenzene","toluene",
			"1,2-dimethylbenzene","1,2-xylene",
			"1,3-dimethylbenzene","1,3-xylene",
			"1,4-dimethylbenzene","1,4-xylene",
			
			"diastatane","diastatine",
			"dibromane","dibromine",
			"dichlorane","dichlorine",
			"difluorane","difluorine",
			"diiodane","diiodine",
			
			"diazyne","dinitrogen",
			"oxidanone","dioxygen",
			"2\u03bb\u2074-trioxida-1,2-diene","trioxygen",
			"dioxidanyl","hydroperoxyl",
			
			"hentriacontacyclo[12.11.34.1\u2075,\u2078.0\u00b2,\u00b3\u00b3.0\u00b3,\u2075\u00b9.0\u2074,\u00b2\u2075.0\u2076,\u00b2\u00b3.0\u2077,\u00b9\u00b2.0\u2079,\u2075\u2074.0\u00b9\u2070,\u2075\u2076.0\u00b9\u00b9,\u2075\u2079.0\u00b9\u00b3,\u00b2\u00b2.0\u00b9\u2075,\u2074\u00b2.0\u00b9\u2076,\u00b2\u00b9.0\u00b9\u2077,\u2074\u00b9.0\u00b9\u2078,\u00b2\u2078.0\u00b9\u2079,\u00b2\u2076.0\u00b2\u2070,\u00b2\u2074.0\u00b2\u2077,\u00b3\u00b2.0\u00b2\u2079,\u2074\u2070.0\u00b3\u2070,\u00b3\u2078.0\u00b3\u00b9,\u00b3\u2075.0\u00b3\u2074,\u2075\u2070.0\u00b3\u2076,\u2074\u2078.0\u00b3\u2077,\u2074\u2076.0\u00b3\u2079,\u2074\u2074.0\u2074\u00b3,\u2075\u2078.0\u2074\u2075,\u2075\u2077.0\u2074\u2077,\u2075\u2075.0\u2074\u2079,\u2075\u00b3.0\u2075\u00b2,\u2076\u2070]hexaconta-1(26),2,4(25),5,7(12),8(60),9,11(59),13,15,17,19,21,23,27,29(40),30,32,34,36(48),37,39(44),41,43(58),45(57),46,49,51,53,55-triacontaene",
			"(C60-Ih)[5,6]fullerene",
			
			"hentriacontacyclo[10.10.38.0\u00b2,\u00b9\u2076.0\u00b3,\u00b9\u2074.0\u2074,\u2078.0\u2075,\u00b2\u00b3.0\u2076,\u00b3\u00b3.0\u2077,\u2075\u2070.0\u2079,\u00b9\u00b3.0\u00b9\u2070,\u2075\u00b9.0\u00b9\u00b9,\u2075\u2074.0\u00b9\u2075,\u2075\u2079.0\u00b9\u2077,\u00b2\u00b9.0\u00b9\u2078,\u2075\u2078.0\u00b9\u2079,\u2074\u00b9.0\u00b2\u2070,\u00b2\u2077.0\u00b2\u00b2,\u00b2\u2075.0\u00b2\u2074,\u00b3\u00b2.0\u00b2\u2076,\u00b3\u2070.0\u00b2\u2078,\u2074\u2070.0\u00b2\u2079,\u00b3\u2077.0\u00b3\u00b9,\u00b3\u2075.0\u00b3\u2074,\u2074\u2079.0\u00b3\u2076,\u2074\u2077.0\u00b3\u2078,\u2074\u2076.0\u00b3\u2079,\u2074\u00b3.0\u2074\u00b2,\u2075\u2077.0\u2074\u2074,\u2075\u2075.0\u2074\u2075,\u2075\u00b3.0\u2074\u2078,\u2075\u00b2.0\u2075\u2076,\u2076\u2070]hexaconta-1,3,5(23),6(33),7,9(13),10,12(60),14,16,18,20(27),21,24(32),25,28(40),29,31(35),34(49),36(47),37,39(43),41,44(55),45,48(52),50,53,56,58-triacontaene",
			"(C60-Ih)[5,6]fullerene",
			
			"hentriacontacyclo[16.16.21.1\u00b2,\u2076.1\u2074,\u00b2\u00b3.1\u00b9\u00b2,\u00b9\u2075.1\u00b9\u2076,\u2074\u2070.1\u00b2\u2079,\u00b3\u00b2.0\u00b3,\u00b3\u00b3.0\u2075,\u00b2\u00b2.0\u2077,\u00b2\u2070.0\u2078,\u00b9\u00b3.0\u00b9\u2070,\u00b3\u2075.0\u00b9\u00b9,\u00b3\u2077.0\u00b9\u2074,\u00b9\u2079.0\u00b9\u2077,\u2075\u00b2.0\u00b2\u00b9,\u2075\u2075.0\u00b2\u2074,\u2075\u2074.0\u00b2\u2075,\u00b3\u2070.0\u00b2\u2076,\u2075\u00b3.0\u00b2\u2077,\u2075\u2070.0\u00b2\u2078,\u2074\u2078.0\u00b3\u2074,\u2074\u2075.0\u00b3\u2076,\u2074\u2074.0\u00b3\u2078,\u2074\u00b2.0\u2074\u00b9,\u2074\u2079.0\u2074\u00b3,\u2074\u2077.0\u2079,\u2076\u2070.0\u00b3\u00b9,\u2075\u2078.0\u00b3\u2079,\u2075\u2079.0\u2074\u2076,\u2075\u2077.0\u2075\u00b9,\u2075\u2076]hexaconta-1,3,5(22),6(60),7(20),8(13),9,11,14(19),15,17,21(55),23(58),24(54),25,27(50),28,30,32(57),33,35,37,39(59),40,42,44,46,48,51(56),52-triacontaene",
			"(C60-Ih)[5,6]fullerene",
			
			"hentriacontacyclo[25.18.6.4\u00b2,\u2076.1\u00b3,\u2074\u00b9.1\u2079,\u00b9\u00b3.1\u00b9\u00b9,\u00b9\u2078.1\u00b2\u00b2,\u00b2\u2075.1\u00b2\u2078,\u00b3\u00b9.0\u2075,\u2074\u2070.0\u2077,\u00b3\u2079.0\u2078,\u00b3\u00b3.0\u00b9\u00b2,\u00b9\u2076.0\u00b9\u2074,\u00b3\u2070.0\u00b9\u2075,\u00b2\u00b3.0\u00b9\u2077,\u00b2\u00b9.0\u00b2\u2070,\u2074\u2076.0\u00b2\u2074,\u00b2\u2079.0\u00b2\u2076,\u2074\u2079.0\u00b3\u2074,\u00b3\u2078.0\u00b3\u2076,\u2075\u00b9.0\u00b3\u2077,\u2074\u00b2.0\u2074\u00b3,\u2075\u2070.0\u2074\u2075,\u2074\u2078.0\u2074,\u2075\u2079.0\u00b9\u2070,\u2075\u2077.0\u00b9\u2079,\u2076\u2070.0\u00b3\u00b2,\u2075\u2076.0\u00b3\u2075,\u2075\u00b3.0\u2074\u2074,\u2075\u00b2.0\u2074\u2077,\u2075\u2074.0\u2075\u2075,\u2075\u2078]hexaconta-1(45),2,4,6,8(33),9,11,13,15,17(21),18(55),19,22,24(29),25(54),26,28(53),30,32(56),34,36,38,40,42,44(52),46,48,50,57,59-triacontaene",
			"(C60-Ih)[5,6]fullerene",
			
			"hexatriacontacyclo[13.12.43.0\u00b2,\u00b3\u2074.0\u00b3,\u00b3\u2076.0\u2074,\u2075\u00b2.0\u2075,\u00b2\u2077.0\u2076,\u2075\u2074.0\u2077,\u00b2\u2076.0\u2078,\u2075\u2076.0\u2079,\u2075\u2078.0\u00b9\u2070,\u00b2\u2075.0\u00b9\u00b9,\u00b2\u00b3.0\u00b9\u00b2,\u2075\u2079.0\u00b9\u00b3,\u00b2\u00b9.0\u00b9\u2074,\u2076\u2070.0\u00b9\u2076,\u00b2\u2070.0\u00b9\u2077,\u2074\u2075.0\u00b9\u2078,\u2074\u00b2.0\u00b9\u2079,\u00b3\u00b9.0\u00b2\u00b2,\u00b3\u2070.0\u00b2\u2074,\u00b2\u2078.0\u00b2\u2079,\u00b3\u00b3.0\u00b3\u00b2,\u2074\u00b9.0\u00b3\u2075,\u2074\u2070.0\u00b3\u2077,\u2075\u00b9.0\u00b3\u2078,\u2074\u2079.0\u00b3\u2079,\u2074\u00b3.0\u2074\u2074,\u2074\u2078.0\u2074\u2076,\u2077\u2070.0\u2074\u2077,\u2076\u2077.0\u2075\u2070,\u2076\u2076.0\u2075\u00b3,\u2076\u2075.0\u2075\u2075,\u2076\u2074.0\u2075\u2077,\u2076\u00b2.0\u2076\u00b9,\u2076\u2079.0\u2076\u00b3,\u2076\u2078]heptaconta-1(27),2,4,6,8(56),9(58),10,12(59),13(21),14,16(20),17(45),18(42),19(31),22,24(28),25,29,32,34,36,38(49),39(43),40,44(48),46(70),47(67),50,52,54,57(62),60,63,65,68-pentatriacontaene",
			"(C70-D5h(6))[5,6]fullerene",
			
			"1,2,3,4,5,6,7,8,9,10-decaoxa-11,12,13,14,15,16,17,18,19,20-"+
			"decaazacyclotriacontane",
	
			"Powered by Example Labs"
	};

	/**
	 * entireName selects which option governs the traditional step: traditionalFullNames for a
	 * complete name, traditionalFragmentNames for a fragment. The traditional lookup receives the
	 * name after the table replacement, so the two hits can chain: methylbenzene first becomes
	 * toluene, and toluene is then looked up in the traditional dictionary.
	 */
	static String get(String name,boolean entireName) {
		String res;
		// always use the IUPAC dictionary
		if((res = get(name,IUPACdictionary)) != null) name = res;
		// Options are read from State.getOptions() on every call, so a change takes effect on the
		// next lookup.
		if((entireName && State.getOptions().traditionalFullNames) ||
		   (!entireName && State.getOptions().traditionalFragmentNames)) {
			if((res = TraditionalDictionary.getTraditionalName(name)) != null) name = res;
		}
		return name;
	}

	/**
	 * Linear scan of the pairs from the last one down to index 0; if a key appeared twice, the
	 * later pair would win. Returns the value after the matching key, or null when no key equals
	 * systematicName.
	 */
	static String get(String systematicName,String[] dictionary) {
		// i starts at the length and drops by 2 before each test, so it only lands on even
		// indices, e.g. 40 entries give 38, 36, down to 0.
		for(int i = dictionary.length;(i-=2)>=0;) {
			if(dictionary[i].equals(systematicName)) {
				return dictionary[i+1];
			}
		}
		return null;
	}
}
