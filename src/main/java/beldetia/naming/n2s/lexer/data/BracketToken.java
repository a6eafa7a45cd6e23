/*
 * Token for a bracketed group: it holds the tokens inside, the bracket characters and whether the
 * bracket was closed. getInside unwraps any chain of brackets that each contain exactly one
 * bracket, and the other accessors work through it. toNumbering and toEnding return the single
 * inner token only when it has the wanted type. Turning the group straight into a structure
 * throws, because its contents need parsing first.
 */
package beldetia.naming.n2s.lexer.data;

import beldetia.naming.n2s.parser.RevolutionParser;

import java.util.ArrayList;
import java.util.Arrays;

/**Represents bracketed entities
 */
public class BracketToken extends Token{

    public final char open;
    public final char close;
    public final ArrayList<Token> inside;
    public final boolean closed;

    public BracketToken(char open, char close, ArrayList<Token> inside, boolean closed) {
        this.open = open;
        this.close = close;
        this.inside = inside;
        this.closed = closed;
        // The name is "(..)" when closed and "(.." when left open.
        name = open + ".." + (closed?close:"");
    }
    
    public BracketToken(Str s1, Str s2){
        // Wraps two structures in a closed pair of square brackets.
        this('[',']', new ArrayList<>(Arrays.asList(s1, s2)), true);
    }

    @Override
    public String getValue() {
        // ArrayList.toString gives "[a, b]", and the outer list brackets are cut off. An unclosed
        // group repeats the open character at the end, giving "(a, b(".
        String content = inside.toString();
        content = content.substring(1, content.length()-1);
        return open + content + (closed?close:open);
    }

    @Override
    public String toString(){
        return getValue();
    }

    @Override
    public Str getStructureMaybeInBrackets() {
        if (inside.size() == 1 && inside.get(0) instanceof Str) {
            Str res = (Str) inside.get(0);
            // Each call marks the single inner structure as root before returning it.
            res.isRoot = true;
            return res;
        }
        return null;
    }

    public ArrayList<Token> getInside() {
        // For example, [[x, y]] returns the inner list x, y; deeper single nesting is unwrapped
        // the same way.
        if (isDoubleBracket()) {
            BracketToken twiceInside = (BracketToken) inside.get(0);
            return twiceInside.getInside();
        } else {
            return inside;
        }
    }

    public int getInsideLength() {
        if (getInside() == null) {
            return 0;
        } else {
            return getInside().size();
        }
    }

    public LocantList toNumbering() {
        if (getInside() != null && getInside().size() == 1) {
            if (getInside().get(0) instanceof LocantList) {
                return (LocantList) getInside().get(0);
            }
        }
        return null;
    }

    public EndingToken toEnding() {
        if (getInside() != null && getInside().size() == 1) {
            if (getInside().get(0) instanceof EndingToken) {
                return (EndingToken) getInside().get(0);
            }
        }
        return null;
    }

    @Override
    public Str toStructure() {
        // The shared NeedsParsing instance is thrown so the parser handles the bracket first.
        throw RevolutionParser.NeedsParsing.instance;
    }

    private boolean isDoubleBracket() {
        return inside != null && inside.size() == 1 && inside.get(0) instanceof BracketToken;
    }
}
