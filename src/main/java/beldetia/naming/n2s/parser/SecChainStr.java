package beldetia.naming.n2s.parser;

import beldetia.naming.n2s.lexer.data.Str;

/**
 * This class is for declaring "septane", "sextadecyl", etc. secondary chains
 * 
 */
public abstract class SecChainStr {
	
	public static Str create(Str chain) {
		// The first two characters of the chain SMILES are replaced by "C(C)", which puts a branch
		// on the first carbon.
		String smiles = "C(C)" + chain.getValue().substring(2);
		chain.setValue(smiles);
		return chain;
	}
}
