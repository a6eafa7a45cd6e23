/*
 * Enumerates three selectable logP method constants.
 */
package beldetia.marvin.calculations;

public enum LogPMethod {
	CONSENSUS, BELDETIA, USER_DEFINED
}
