/*
 * Names the two amino acid S-group name features that can be reported.
 */
package beldetia.struc.features;

public enum AminoAcidSgroupFeature {
    ONE_LETTER_NAME, THREE_LETTER_NAME
}
