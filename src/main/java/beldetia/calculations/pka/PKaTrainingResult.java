package beldetia.calculations.pka;

import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

/**
 * Holds characteristic training parameters. These
 * parameters can be used to correct the calculated pKa values.
 */
public class PKaTrainingResult {

	private String name;
	PKaTrainingResult(String name){
		this.name = name;
	}
	
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
	
	final String TYPE_SUFFIX = "pKa.dat";
	public enum PKaType{
		OHAc(0), SHAc(1), NHAc(2), CHAc(3), OBasic(4), SBasic(5), NBasic(6), PBasic(7), CBasic(8), HALOAc(9);
		
		private final int index;
		PKaType(int index){
			this.index = index;
		}
		
		public int getIndex(){
			return index;
		}
		
		public static PKaType getByIndex(int index){
			for(PKaType type : values()){
				if(type.index == index){
					return type;
				}
			}
			return null;
		}
	}
	/**
	 * Map between pKa type (acidic, basic, etc.) and between the index of
	 * dissociation constant and the map between the parameter name and a
	 * counter
	 */
	private final Map<PKaType, 
		Map<Integer,Map<String,Double>>> parameterMap
		= new HashMap<PKaTrainingResult.PKaType, Map<Integer,Map<String,Double>>>();
	
	/**
	 * Nested maps are created on first use. Adding the same type, index and parameter again
	 * overwrites the earlier count.
	 */
	void addParameter(PKaType mainType, int dissConstIndx,
			String param, double count){
		Map<Integer, Map<String, Double>> subTypeMap = parameterMap.get(mainType);
		if(subTypeMap == null){
			subTypeMap = new HashMap<Integer, Map<String,Double>>();
			parameterMap.put(mainType, subTypeMap);
		}
		
		Map<String, Double> paramMap =  subTypeMap.get(dissConstIndx);
		if(paramMap == null){
			paramMap = new HashMap<String, Double>();
			subTypeMap.put(dissConstIndx, paramMap);
		}
		
		paramMap.put(param, count);
	}
	
	protected Map<Integer, Map<String, Double>> getParametersOf(PKaType key){
		return parameterMap.get(key);
	}
	
	/**
	 * Calculates the pKa correction factor based on the contained
	 * parameters, molecule centers and dissociation constant index
	 * 
	 * @param molCenterParams Calculated centers of a molecule
	 * @param dirIndex Index of dissociation constant direction
	 * @param cIndx Index of ionization group
	 * @return correction factor to reduce the error between the predicted and
	 * 	measured pKa value
	 */
	double getCorrectionFactor(String[] molCenterParams, int dirIndex, int cIndx){
		// The direction index selects the PKaType by its stored index. An unknown index or a type
		// with no parameters gives NaN, not 0.
		PKaType requiredType = PKaType.getByIndex(dirIndex);
		
		if((requiredType != null) && (parameterMap.get(requiredType) != null)){
			// This is a one-element array, so setParameters can raise the flag across calls for
			// different entries and the caller sees the result.
			boolean[] correctionInfoAvailable = new boolean[1];
			double pKaCorFactor = 0;
			
			// search the map of parameters related to the dissociation constant index
			Map<String, Double> paramMap = parameterMap.get(requiredType).get(cIndx);
			if(paramMap != null){
				for(Entry<String, Double> entry: paramMap.entrySet()){
					pKaCorFactor += setParameters(entry.getKey(), entry.getValue(), 
												molCenterParams, correctionInfoAvailable);
				}
			}

			// A nonzero sum alone counts as available correction data. A sum of 0 is returned only
			// when a charged/neutral match raised the flag; otherwise NaN means no correction.
			if(pKaCorFactor != 0){
				correctionInfoAvailable[0] = true;
			}
			return correctionInfoAvailable[0] ? pKaCorFactor : Double.NaN;
		}
		return Double.NaN;
	}
	
	/**
	 * Checks whether the given center is contained in the molecule
	 */
	private double setParameters(String center, double value, String[] molCenterParams, 
						boolean[] correctionInfoAvailable){
		double pKaCorFactor = 0;
		for(int i=0, paramLength = molCenterParams.length; i<paramLength; i++){
			// check if the molecule center is available in the training parameters
			if(molCenterParams[i].equals(center)){
				pKaCorFactor += value;
			}else {		
				// check if a neutral center matches a charged center
				if(!correctionInfoAvailable[0]){
					// Once the flag is true it is never reset, and later centres skip the match
					// test.
					correctionInfoAvailable[0] = matches(center, molCenterParams[i]) || matches(molCenterParams[i], center);
				}
			}
		}
		return pKaCorFactor;
	}
	
	private boolean matches(String str1, String str2){
		// Only names starting with "CHARGE+" or "CHARGE-" can match. The part from index 8 onward
		// must equal the other name exactly.
		return (str1.startsWith("CHARGE+") || str1.startsWith("CHARGE-")) && str1.substring(8).equals(str2);
	}
	
	@Override
	public boolean equals(Object obj) {
		if(obj instanceof PKaTrainingResult){
			// Equality and hash depend only on the parameter maps. Two results with different
			// names can be equal.
			return parameterMap.equals(((PKaTrainingResult)obj).parameterMap);
		}
		return false;
	}
	
	@Override
	public int hashCode() {
		return parameterMap.hashCode();
	}
}
