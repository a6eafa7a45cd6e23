/*
 * Gives an integer index to every multiset of up to four elementary bond types whose bond orders
 * sum to at most 5, so that bond environments can be compared as integers. A static initializer
 * builds, once, the key table, the list from index to bonds, and the sub- and super-environment
 * lists. getEnvironmentIndex maps a bond array to its index, and enumerate expands ambiguous bonds
 * into every index they could yield. Index 0 stands for any environment that is too large or over
 * the valence limit.
 */
package beldetia.sss.screen.statcheck.extended;

import beldetia.common.util.IntVector;
import beldetia.sss.screen.markush.AmbiguousBondType;
import beldetia.sss.screen.markush.BondType;
import beldetia.util.EmptyArrays;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class BondEnvironmentHandler {
    
    private static final int MAX_BOND_COUNT = 4;

    private static final float MAX_VALENCE = 5f;

    private static final int BOND_TYPE_COUNT = BondType.ELEMENTARY_BOND_TYPES.length;
    
    private static final int EXTREME_ENV_INDEX = 0;
    
    private static final int ENV_COUNT;
    
    /**
     * In a key, digit 0 means no bond and digit b means ELEMENTARY_BOND_TYPES[b-1], so the base
     * must hold every bond type plus the empty slot.
     */
    private static final int BASE =  BOND_TYPE_COUNT + 1;
    
    /**
     * Has one entry for every possible four-digit key, and each entry holds an environment index.
     */
    private static final int[] HASH_CODES = new int[(int) Math.pow(BASE, MAX_BOND_COUNT)];
    
    public static int getExtremeEnvironmentIndex() {
        return EXTREME_ENV_INDEX;
    }

    public static int getEnvironmentCount() {
        return ENV_COUNT;
    }
    
    private static final List<BondType[]> BOND_ENV_LOOKUP;
    
    private static final int[][] SUB_ENVS;
    
    private static final int[][] SUPER_ENVS;
    
    static {
        BOND_ENV_LOOKUP = new ArrayList<>();
        // Index 0 is reserved for the extreme environment and has no bond array, which toString
        // shows as "****".
        BOND_ENV_LOOKUP.add(null);
        
        int envCount = 1;
        for (int key = 0; key < HASH_CODES.length; ++key) {
            
            int[] bonds = new int[MAX_BOND_COUNT];
            Arrays.fill(bonds, 0);
            {
                int h = key;
                // Fills the digits from the end, so a shorter key reads as if padded with leading
                // zeros. Example: key BASE+2 decodes to [0,0,1,2].
                for (int i = bonds.length - 1; h > 0; h /= BASE, --i) {
                    bonds[i] = h % BASE;
                }
            }
            
            int bondCount = 0;
            float valence = 0;
            for (int b : bonds) {
                if (b > 0) {
                    valence += BondType.ELEMENTARY_BOND_TYPES[b - 1].getBondOrder();
                    ++bondCount;
                }
            }
            // All environments whose bond orders sum above MAX_VALENCE share index 0.
            if (valence <= MAX_VALENCE) {
                // Ascending digits give the smallest key among all orderings of the same bonds. So
                // sortedKey is never above key and was visited earlier in the loop. Only that
                // sorted key gets a new index, and every other ordering copies it.
                Arrays.sort(bonds);
                int sortedKey = 0;
                for (int b : bonds) {
                    sortedKey = sortedKey * BASE + b;
                }
                if (sortedKey == key) {
                    HASH_CODES[key] = envCount;
                    ++envCount;
                    // Zero digits are dropped, so key 0 gets index 1 with an empty array, which
                    // toString shows as "E".
                    BondType[] bondTypes = new BondType[bondCount];
                    int bondPos = 0;
                    for (int b : bonds) {
                        if (b > 0) {
                            bondTypes[bondPos++] = BondType.ELEMENTARY_BOND_TYPES[b-1];
                        }
                    }
                    BOND_ENV_LOOKUP.add(bondTypes);
                } else {
                    HASH_CODES[key] = HASH_CODES[sortedKey];
                }
            } else {
                HASH_CODES[key] = EXTREME_ENV_INDEX;
            }
        }
        
        ENV_COUNT = envCount;
        SUB_ENVS = new int[ENV_COUNT][];
        SUPER_ENVS = new int[ENV_COUNT][];
        
        // The extreme environment lists every real environment as a sub-environment and has no
        // super-environment.
        SUB_ENVS[0] = new int[ENV_COUNT - 1];
        SUPER_ENVS[0] = EmptyArrays.INT;
        for (int h = 1; h < ENV_COUNT; ++h) {
            SUB_ENVS[0][h-1] = h;
        }
        
        for (int index1 = 1; index1 < ENV_COUNT; ++index1) {
            BondType[] bonds1 = BOND_ENV_LOOKUP.get(index1);
            
            IntVector sub = new IntVector();
            IntVector sup = new IntVector();
            
            // Pairs of equal size are skipped, so no environment is its own sub or super. Both
            // arrays are walked like a merge, counting shared bonds with multiplicity. If all of
            // bonds1 is shared, index2 contains it and is a super-environment; if all of bonds2 is
            // shared, index2 is a sub-environment.
            for (int index2 = 1; index2 < ENV_COUNT; ++index2) {
                BondType[] bonds2 = BOND_ENV_LOOKUP.get(index2);
                
                if (bonds1.length != bonds2.length) {
                    int pos1 = 0, pos2 = 0;
                    int commonBondCnt = 0;
                    
                    while (pos1 < bonds1.length && pos2 < bonds2.length) {
                        BondType b1 = bonds1[pos1];
                        BondType b2 = bonds2[pos2];
                        if (b1.ordinal() < b2.ordinal()) {
                            ++pos1;
                        } else if (b2.ordinal() < b1.ordinal()) {
                            ++pos2;
                        } else {
                            ++commonBondCnt;
                            ++pos1;
                            ++pos2;
                        }
                    }
                    
                    if (commonBondCnt == bonds1.length) {
                        sup.add(index2);
                    } else if (commonBondCnt == bonds2.length) {
                        sub.add(index2);
                    }
                }
                
            }
            
            SUB_ENVS[index1] = sub.toArray();
            SUPER_ENVS[index1] = sup.toArray();
            
        }
        
    }
    
    /**
     * The input order does not matter, because the table maps every ordering of the digits to one
     * index. A null array or more than four bonds gives the extreme index.
     */
    public static int getEnvironmentIndex(BondType[] bonds) {

        if ((bonds == null) || bonds.length > MAX_BOND_COUNT) {
            return EXTREME_ENV_INDEX;
        }

        int key = 0;
        for (BondType b : bonds) {
            key = key * BASE + (b.ordinal()+1);
        }

        return HASH_CODES[key];

    }

    static int[] getAllSubEnvironments(int envIndex) {
        if (envIndex < 0 || envIndex >= BOND_ENV_LOOKUP.size()) {
            throw new IllegalArgumentException("Environment index " + envIndex + " is illegal.");
        }
        return SUB_ENVS[envIndex];
    }

    static int[] getAllSuperEnvironments(int envIndex) {
        if (envIndex < 0 || envIndex >= BOND_ENV_LOOKUP.size()) {
            throw new IllegalArgumentException("Environment index " + envIndex + " is illegal.");
        }
        return SUPER_ENVS[envIndex];
    }

    public static String toString(int envIndex) {
        BondType[] bondTypes = toBondArray(envIndex);
        if (bondTypes == null) {
            return "****";
        }
        if (bondTypes.length == 0) {
            return "E";
        }
        StringBuilder sb = new StringBuilder();
        for (BondType b : bondTypes) {
            sb.append(b.getSymbol());
        }
        return sb.toString();
    }

    public static BondType[] toBondArray(int envIndex) {
        if (envIndex < 0 || envIndex >= BOND_ENV_LOOKUP.size()) {
            throw new IllegalArgumentException("Environment index " + envIndex + " is illegal.");
        }
        return BOND_ENV_LOOKUP.get(envIndex);
    }
    
    /**
     * Returns the sorted set of indices reachable by picking one possible type for each ambiguous
     * bond. NONE picks are dropped, so a result may hold fewer bonds than the input. An empty list
     * yields only the index of the empty environment.
     */
    public static Set<Integer> enumerate(List<AmbiguousBondType> bonds) {
        Set<Integer> ret = new TreeSet<>();

        List<Integer> nextIndexes = new ArrayList<>();
        for (int i = 0; i < bonds.size(); i++) {
            nextIndexes.add(0);
        }
        if (nextIndexes.size() == 0) {
            ret.add(getEnvironmentIndex(new BondType[0]));
        }
        while (nextIndexes.size() > 0) {
            // next advances the counter list and clears it after the last combination, which ends
            // this loop.
            ret.add(BondEnvironmentHandler.getEnvironmentIndex(next(nextIndexes, bonds.toArray(new AmbiguousBondType[bonds.size()]))));
        }

        return ret;
    }

    /**
     * Returns the combination the counters point at, then advances them like an odometer, with the
     * first position turning fastest. Example: two bonds with 2 and 3 options run
     * [0,0],[1,0],[0,1],[1,1],[0,2],[1,2], and then the list is cleared.
     */
    private static BondType[] next(List<Integer> nextBondtypeIndexes, AmbiguousBondType[] multiBonds) {
        assert nextBondtypeIndexes.size() == multiBonds.length;

        ArrayList<BondType> currentBonds = new ArrayList<>(nextBondtypeIndexes.size());
        for (int j = 0; j < nextBondtypeIndexes.size(); j++) {
            BondType currentBond = multiBonds[j].getPossibleBondTypes()[nextBondtypeIndexes.get(j)];
            if (currentBond != BondType.NONE) {
                currentBonds.add(currentBond);
            }
        }

        int i = 0;
        // A position already at its last option wraps to 0 and carries into the next position.
        while ((i < nextBondtypeIndexes.size()) && (nextBondtypeIndexes.get(i) == (multiBonds[i].getPossibleBondTypeCount() - 1))) {
            nextBondtypeIndexes.set(i, 0);
            i++;
        }

        if (i == nextBondtypeIndexes.size()) {
            nextBondtypeIndexes.clear();
        } else {
            nextBondtypeIndexes.set(i, nextBondtypeIndexes.get(i) + 1);
        }

        return currentBonds.toArray(new BondType[currentBonds.size()]);
    }
}
