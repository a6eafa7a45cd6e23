/*
 * Thiomethyl token that resets its structure before any substituent is added, making sulfur the
 * default connection and carbon the default radical.
 */
package beldetia.naming.n2s.lexer.data;

class Thiomethyl extends StructureToken {

	Thiomethyl(String struc) {
		super("thiomethyl", struc);
	}

	@Override
	public void addSubstituent(Locant locant, Str substituent, boolean prepend) {
		resetValue("SC |$defCon;defaultRadical$|");
		super.addSubstituent(locant, substituent, prepend);
	}

}
