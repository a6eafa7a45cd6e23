package beldetia.core.calculations.valencecheck;

import com.beldetia.common.annotations.PublicAPI;

import java.io.Serializable;

/**
 * Options for the ValenceCalculator.
 * 
 *
 */
@PublicAPI
public class ValenceCheckOptions implements Serializable {
	
	private static final long serialVersionUID = 568843891825099500L;
	
	@SuppressWarnings("javadoc")
	public static final ValenceCheckOptions DEFAULT = new Builder().build();


	/**
	 * Final fields keep each instance immutable, which lets DEFAULT be shared.
	 */
	private final boolean localAromatic;
	private final boolean traditionalNallowed;

	@Deprecated
	public ValenceCheckOptions(boolean localAromatic, boolean traditionalNallowed) {
		this.localAromatic = localAromatic;
		this.traditionalNallowed = traditionalNallowed;
	}
	
	private ValenceCheckOptions(Builder builder) {
		this.localAromatic = builder.localAromaticCheck;
		this.traditionalNallowed = builder.traditionalNallowed;
	}
	
	/**
	 * This option selects whether the aromatic atoms should be checked locally (for the
	 * 		local Huckel rule) or assume that the given aromatic form is valid.
	 * 		
	 * @return <code>true</code> if the aromaticity of the atoms is checked by local
	 * aromaticity checking
	 */
	public boolean isLocalAromatic() {
		return localAromatic;
	} 
	
	/**
	 * If not allowed the valence calculation marks
	 * 		the traditional forms of nitro and diazo groups as illegal.
	 * @return <code>true</code> if the traditional forms are allowed. 
	 */
	public boolean isTraditionalNitrogensAllowed() {
		return traditionalNallowed;
	}

	@Override
	public boolean equals(Object other) {
		if(this == other) return true;
		if(!(other instanceof ValenceCheckOptions)) return false;
		
		ValenceCheckOptions otherVCO = (ValenceCheckOptions)other;
		
		if(this.localAromatic != otherVCO.localAromatic
				|| this.traditionalNallowed != otherVCO.traditionalNallowed)
			return false;
		else
			return true;
	}

	/**
	 * Consistent with equals, since it reads only the two flags equals compares.
	 */
	@Override
	public int hashCode() {
		return 5 + (traditionalNallowed ? 13 : 0) + (localAromatic ? 19 : 0);
	}

	@Override
	public String toString() {
		return "Local aromatic calculation: " + localAromatic + "\n Traditional form allowed: " + traditionalNallowed;
	}

	public static class Builder {

		/**
		 * Both options default to true, so DEFAULT checks aromatic atoms locally and allows the
		 * traditional nitrogen forms.
		 */
		private boolean localAromaticCheck = true;
		private boolean traditionalNallowed = true;

		/**
		 * Left in place under the misspelled name; it sets the same field as
		 * setLocalAromaticChecking.
		 */
		@Deprecated
		public Builder setLocalAromatiChecking(boolean value) {
			this.localAromaticCheck = value;
			return this;
		}

		public Builder setLocalAromaticChecking(boolean value) {
			this.localAromaticCheck = value;
			return this;
		}
		
		public Builder setTraditionalNitrogenAllowed(boolean value) {
			this.traditionalNallowed = value;
			return this;
		}

		public ValenceCheckOptions build() {
			return new ValenceCheckOptions(this);
		}
	}
}
