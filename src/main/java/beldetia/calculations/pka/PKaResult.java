/*
 * Holds the pKa results of one molecule: an acidic and a basic list of per-atom values, each
 * sorted and capped when set, plus a map of significant micro pKa values keyed by atom index. The
 * package-level setters fill these collections, and the public getters then filter them by atom
 * index, take their leading entries as macro values, or look up one atom. An optional logger gets
 * a message when a requested atom index is outside the molecule.
 */
package beldetia.calculations.pka;

import beldetia.calculator.CalculatorLogger;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PKaResult {
    
    /**
     * Two results with the same index and type count as equal when their values differ by less
     * than this; being static, it is shared by every instance.
     */
    protected static double tolerance = 0.01d;
    private static final String INVALID_ATOM_INDEX = "Invalid atom index ";
 
    public static class SinglePKaResult {
        
        private final int index;
        private final double value;
        private final PKaCalculator.PKaCalculationType type;
        
        public SinglePKaResult(int index, double value, PKaCalculator.PKaCalculationType type)
        {
            this.index = index;
                        this.value = value;
            this.type = type;
        }
        
        public int getIndex()
        {
            return index;
        }
        
        public double getValue()
        {
            return value;
        }
        
        public PKaCalculator.PKaCalculationType getType()
        {
            return type;
        }
        
        public boolean equals(Object other)
        {
            if(other instanceof SinglePKaResult)
            {
                SinglePKaResult result = (SinglePKaResult)other;
                // Example: at the same index and type, values 4.501 and 4.509 differ by 0.008 and
                // are equal, while 4.50 and 4.52 are not.
                return index == result.index && Math.abs(value - result.value) < tolerance && type.equals(result.type);
            } else {
                return false;
            }
        }

        public int hashCode()
        {
            return index * 103 + (int)(value * 13) + type.hashCode();
        }

        public String toString()
        {
            return "[ index: " + index + ", value: " + value + " type: " + type + "]";
        }
        
    }
    
    private List<SinglePKaResult> acidicPKaResults = new ArrayList<SinglePKaResult>();
    private List<SinglePKaResult> basicPKaResults = new ArrayList<SinglePKaResult>();
    private Map<Integer, SinglePKaResult> microPKaResults;
    
    private final Molecule molecule;
    
    /**
     * Transient, so Java serialization skips it; while it is null, invalid indexes are not
     * reported.
     */
    private transient CalculatorLogger logger;
    
    public PKaResult(Molecule molecule)
    {
        this.molecule = molecule;
    }
    
    public Molecule getMolecule()
    {
        return molecule;
    }
    
    /**
     * ACIDIC or BASIC selects one list; any other type, null included, returns the acidic matches
     * followed by the basic ones. An index outside 0 to atom count minus 1 returns null, not an
     * empty array.
     */
    public SinglePKaResult[] getpKaValues(int index, PKaCalculator.PKaCalculationType type)
    {
        if(index >= 0 && index < molecule.getAtomCount())
        {
            if(PKaCalculator.PKaCalculationType.ACIDIC.equals(type))
            {
                return getAtomicResults(index, acidicPKaResults);
            } else if(PKaCalculator.PKaCalculationType.BASIC.equals(type))
            {
                return getAtomicResults(index, basicPKaResults);
            } else {
                SinglePKaResult[] acidic = getAtomicResults(index, acidicPKaResults);
                SinglePKaResult[] basic = getAtomicResults(index, basicPKaResults);
                
                SinglePKaResult[] pka = new SinglePKaResult[acidic.length + basic.length];
                System.arraycopy(acidic, 0, pka, 0, acidic.length);
                System.arraycopy(basic, 0, pka, acidic.length, basic.length);
                
                return pka;
            }
        } else {
            if(logger != null)
                logger.log(molecule, "pka", new String[]{INVALID_ATOM_INDEX + index});
            return null;
        }
    }
    
    /**
     * A linear scan that keeps list order, so the matches come out in the order the setters sorted
     * them; an atom with no entries gives an empty array.
     */
    private SinglePKaResult[] getAtomicResults(int atomIndex, List<SinglePKaResult> resultList)
    {
        List<SinglePKaResult> result = new ArrayList<SinglePKaResult>();
        for(int i = 0; i < resultList.size(); i++)
        {
            if(resultList.get(i).getIndex() == atomIndex)
            {
                result.add(resultList.get(i));
            }
        }
        return result.toArray(new SinglePKaResult[result.size()]);
    }
    
    /**
     * Takes the first count entries of the list chosen by type, which after sorting are the lowest
     * acidic or highest basic values. Example: acidic 3.2, 7.9, 10.1 with count 2 gives 3.2 and
     * 7.9. A count of zero or less, or any other type, gives an empty array.
     */
    public SinglePKaResult[] getMacroPKaValues(PKaCalculator.PKaCalculationType type, int count)
    {
        List<SinglePKaResult> pKaResults = new ArrayList<SinglePKaResult>();
        if(PKaCalculator.PKaCalculationType.ACIDIC.equals(type))
        {
            for(int i = 0; i < acidicPKaResults.size() && pKaResults.size() < count; i++)
                pKaResults.add(acidicPKaResults.get(i));
        }
        
        if(PKaCalculator.PKaCalculationType.BASIC.equals(type))
        {
            for(int i = 0; i < basicPKaResults.size() && pKaResults.size() < count; i++)
                pKaResults.add(basicPKaResults.get(i));
        }
            
        return pKaResults.toArray(new SinglePKaResult[pKaResults.size()]);
    }
    
    /**
     * Returns null both before setSignificantPKaList has run and when the atom has no entry.
     */
    public SinglePKaResult getPKa(int index)
    {
        if(microPKaResults == null)
            return null;
        return microPKaResults.get(index); 
    }
 
    /**
     * The input is copied into a new list, so later changes to the caller's list do not reach it.
     * After the ascending sort the largest values are removed from the end. Example: 9.1, 4.2, 5.0
     * with limit 2 keeps 4.2 and 5.0, and a limit of zero or less leaves it empty.
     */
    void setAcidicPKaList(List<SinglePKaResult> acidics, int limit)
    {
        acidicPKaResults = new ArrayList<SinglePKaResult>();
        acidicPKaResults.addAll(acidics);
        Collections.sort(acidicPKaResults, new Comparator<SinglePKaResult>(){
            public int compare(SinglePKaResult o1, SinglePKaResult o2)
            {
                return Double.compare(o1.getValue(), o2.getValue());
            }
        });
        while(acidicPKaResults.size() > limit)
            acidicPKaResults.remove(acidicPKaResults.size()-1);
    }
    
    /**
     * Mirrors the acidic setter but sorts in descending order, so trimming drops the smallest
     * values. Example: 9.1, 4.2, 5.0 with limit 2 keeps 9.1 and 5.0.
     */
    void setBasicPKaList(List<SinglePKaResult> basics, int limit)
    {
        basicPKaResults = new ArrayList<SinglePKaResult>();
            basicPKaResults.addAll(basics);
            Collections.sort(basicPKaResults, new Comparator<SinglePKaResult>(){
                public int compare(SinglePKaResult o1, SinglePKaResult o2)
                {
                    return Double.compare(o2.getValue(), o1.getValue());
                }
            });
            while(basicPKaResults.size() > limit)
                basicPKaResults.remove(basicPKaResults.size()-1);
    }
     
     /**
      * Replaces any earlier map; when two results share an atom index, the later one in the list
      * wins.
      */
     void setSignificantPKaList(List<SinglePKaResult> microPKas)
     {
         microPKaResults = new HashMap<Integer, SinglePKaResult>();
         for(SinglePKaResult atomicResult : microPKas)
         {
             microPKaResults.put(atomicResult.getIndex(), atomicResult);
         }
     }
     
     void setLogger(CalculatorLogger logger)
     {
         this.logger = logger;
     }
}
