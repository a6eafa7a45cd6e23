package beldetia.marvin.sketch.swing.actions.bond;

/**
 * Static utility class to process bit-encoded values.
 */
final class BitUtil {
	
	private BitUtil() { }
	
	/**
	 * Check the specified bit.
	 * @param value a 32 bit integer as base
	 * @param flag the bit to check
	 */
	public static boolean isSet(int value, int flag) {
		// True if any bit of flag is set, so a flag with several bits counts as set when just one
		// of them is.
		return (value & flag) != 0;
	}
	
	/**
	 * Clear the specified bit.
	 */
	public static int clear(int value, int flag) {
		return value &~ flag;
	}

	/**
	 * Get the subfield specified by <code>mask</code>.
	 */
	public static int getInt(int value, int mask) {
		return value & mask;
	}
	
	/**
	 * Set the subfield specified by mask to the value
	 * <code>e</code>.
	 * @param value a 32 bit integer as base
	 * @param mask the subfield
	 * @param e the value (will not be tested, suppose
	 * 		is inside the bounds)
	 */
	public static int setInt(int value, int mask, int e) {
		// e is ORed in unshifted and unmasked, so it must already lie inside mask. For example,
		// setInt(x, 0xF000, 0x5000) works, but any bits of e outside mask stay set.
		return (value &~ mask) | e;
	}
	
	/**
	 * Set an individual bit.
	 * @see BitUtil#setInt(int, int, int) 
	 */
	public static int set(int value, int mask, boolean b) {
		return b ? (value | mask) : clear(value, mask);
	}
}
