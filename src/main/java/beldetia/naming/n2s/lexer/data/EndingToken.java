/*
 * A name-ending token whose name gives its type and whose value is the ending text; only a hydrate
 * ending turns directly into a structure.
 */
package beldetia.naming.n2s.lexer.data;

import beldetia.naming.n2s.UtilLegacy;
import beldetia.naming.n2s.parser.RevolutionParser;

public class EndingToken extends Token {
	private String ending;

	public EndingToken(String name, String ending) {
		this.name = name;
		this.ending = ending;
	}
	
	/**
	 * Judged only by the name ending in "acid".
	 */
	public boolean isAcidEnding() {
		return name.endsWith("acid");
	}

	@Override
	public String getValue() {
		return ending;
	}
	
	@Override
	public void setValue(String value) {
		ending = value;
	}
	
	@Override
	public String getTypeInString() {
		return name;
	}

	public boolean equalsName(String name) {
		return UtilLegacy.isName(this.name, name);
	}

	@Override
	public Str toStructure() {
		if(is("hydrate")){
			return new StructureToken("hydrate", "O");
		}
		
		// Every ending other than hydrate throws the shared RevolutionParser.NeedsParsing instance
		// instead of returning a structure.
		throw RevolutionParser.NeedsParsing.instance;
	}
}
