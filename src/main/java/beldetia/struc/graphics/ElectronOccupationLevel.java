/*
 * Occupancy of an electron slot: free, half used, or fully used.
 */
package beldetia.struc.graphics;

public enum ElectronOccupationLevel {

    Empty,
    HalfTaken,
    Full;
}
