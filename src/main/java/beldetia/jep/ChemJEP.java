/*
 * Compiles a Chemical Terms expression once into a tree of lambdas and evaluates it against a
 * SearchContext as many times as needed. The constructor parses by recursive descent, each level
 * calling the next tighter one: or, and, not, comparison, sum, product, unary minus, then primary.
 * The cursor pos is shared by all parse methods and only moves forward. Named expressions are
 * parsed by a nested instance one level deeper and their roots inlined, so a cycle of definitions
 * fails once the depth limit is passed. Values at evaluation are Double, Boolean, String, or
 * whatever the context gives for its symbols.
 */
package beldetia.jep;

import beldetia.formats.MolFormatException;
import beldetia.jep.context.SearchContext;
import beldetia.nfunk.jep.ParseException;
import beldetia.sss.search.BaseMolSearch;
import beldetia.sss.search.MolSearchOptions;
import beldetia.sss.search.SearchException;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.util.MolHandlerBase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * A compiled Chemical Terms expression. The language has numbers, 'strings', true and false, the
 * operators + - * / &lt; &lt;= &gt; &gt;= == != &amp;&amp; || ! (and, or, not), parentheses, the
 * symbols of the context ("target", "query", "hit"), the named expressions of the configuration,
 * and the functions atomCount, bondCount, mass, charge, ringCount, aromaticAtomCount (of the
 * target, or of the molecule or hit given) and match('SMARTS') or match(molecule, 'SMARTS')
 * (substructure search of the SMARTS pattern).
 */
public class ChemJEP {

    /**
     * parseCall rejects any other name with "Unknown function".
     */
    private static final List<String> FUNCTIONS = Arrays.asList("atomCount", "bondCount", "mass",
            "charge", "ringCount", "aromaticAtomCount", "match");
    /**
     * Read from the context at evaluation; other names are looked up among the named expressions.
     */
    private static final List<String> SYMBOLS = Arrays.asList("target", "query", "hit");
    /**
     * A definition that refers to itself keeps nesting until depth 33 and then fails.
     */
    private static final int MAX_DEPTH = 32;

    /** A node of the expression tree. */
    private interface Node {
        Object eval(SearchContext c) throws ParseException;
    }

    private final String text;
    private final Map<String, String> definitions;
    private final int depth;
    private int pos;
    private final Node root;

    ChemJEP(String text, Map<String, String> definitions) throws ParseException {
        this(text, definitions, 0);
    }

    private ChemJEP(String text, Map<String, String> definitions, int depth) throws ParseException {
        this.text = text;
        this.definitions = definitions;
        this.depth = depth;
        // Checked before parsing, so a cyclic definition fails without reading its text.
        if (depth > MAX_DEPTH) {
            throw new ParseException("Named expressions refer to each other in a cycle: " + text);
        }
        root = parseOr();
        // After the top-level parse only white space may remain: "1 2" fails with "Unexpected
        // '2'".
        skip();
        if (pos < text.length()) {
            throw new ParseException("Unexpected '" + text.substring(pos) + "' in: " + text);
        }
    }

    /**
     * @param context the symbols' values
     * @return the value of the expression as a condition (a number is true unless 0)
     * @throws ParseException if a symbol the expression uses is not set ("Undefined symbols")
     *         or the evaluation fails ("Error while evaluating expression:")
     */
    public boolean evaluate_boolean(SearchContext context) throws ParseException {
        // Only the nodes reached are evaluated, because the and/or nodes short-circuit.
        return truth(root.eval(context));
    }

    private static boolean truth(Object v) throws ParseException {
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Double) {
            // A number is true unless it is zero; a string or molecule throws.
            return (Double) v != 0;
        }
        throw new ParseException("Error while evaluating expression: not a condition: " + v);
    }

    private static double number(Object v) throws ParseException {
        if (v instanceof Double) {
            return (Double) v;
        }
        if (v instanceof Boolean) {
            // Booleans count as 1 and 0, so "true + 1" gives 2.
            return (Boolean) v ? 1 : 0;
        }
        throw new ParseException("Error while evaluating expression: not a number: " + v);
    }

    // ---------------------------------------------------------------- parser

    private void skip() {
        while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
            pos++;
        }
    }

    private boolean accept(String token) {
        skip();
        if (text.startsWith(token, pos)) {
            // Word tokens match only when no letter or digit follows, so "order" is not read as
            // "or" followed by "der".
            boolean word = Character.isLetter(token.charAt(0));
            int end = pos + token.length();
            if (!word || end >= text.length() || !Character.isLetterOrDigit(text.charAt(end))) {
                pos = end;
                return true;
            }
        }
        return false;
    }

    private Node parseOr() throws ParseException {
        Node left = parseAnd();
        // Looping makes "or" left-associative: "a or b or c" is (a or b) or c.
        while (accept("||") || accept("or")) {
            Node l = left;
            Node r = parseAnd();
            // Captured into final locals because left is reassigned; if the left side is true, the
            // right is never evaluated, so an undefined symbol there raises no error.
            left = c -> truth(l.eval(c)) || truth(r.eval(c));
        }
        return left;
    }

    private Node parseAnd() throws ParseException {
        Node left = parseNot();
        while (accept("&&") || accept("and")) {
            Node l = left;
            Node r = parseNot();
            left = c -> truth(l.eval(c)) && truth(r.eval(c));
        }
        return left;
    }

    private Node parseNot() throws ParseException {
        // "!" directly followed by "=" is not taken as negation; negations may repeat, as in
        // "!!x".
        if (accept("!") && !text.startsWith("=", pos) || accept("not")) {
            Node n = parseNot();
            return c -> !truth(n.eval(c));
        }
        return parseComparison();
    }

    private Node parseComparison() throws ParseException {
        Node l = parseSum();
        // Two-character operators go first, because accept("<") would also match the start of "<="
        // and leave "=" behind; one comparison is allowed, so "a < b < c" fails at the second "<".
        for (String op : new String[] {"<=", ">=", "==", "!=", "<", ">"}) {
            if (accept(op)) {
                Node r = parseSum();
                return c -> {
                    Object a = l.eval(c);
                    Object b = r.eval(c);
                    if (op.equals("==") || op.equals("!=")) {
                        // If either side is a string, their text forms are compared: 1 == '1' is
                        // false, since the number's text is "1.0".
                        boolean eq = a instanceof String || b instanceof String ? String.valueOf(a).equals(String.valueOf(b))
                                : number(a) == number(b);
                        return op.equals("==") == eq;
                    }
                    double x = number(a);
                    double y = number(b);
                    return op.equals("<") ? x < y : op.equals(">") ? x > y : op.equals("<=") ? x <= y : x >= y;
                };
            }
        }
        return l;
    }

    private Node parseSum() throws ParseException {
        Node left = parseProduct();
        while (true) {
            // Left-associative: "5 - 2 - 1" builds (5 - 2) - 1 and gives 2.
            boolean plus = accept("+");
            if (!plus && !accept("-")) {
                return left;
            }
            Node l = left;
            Node r = parseProduct();
            left = plus ? c -> number(l.eval(c)) + number(r.eval(c)) : c -> number(l.eval(c)) - number(r.eval(c));
        }
    }

    private Node parseProduct() throws ParseException {
        Node left = parseUnary();
        while (true) {
            boolean times = accept("*");
            if (!times && !accept("/")) {
                return left;
            }
            Node l = left;
            Node r = parseUnary();
            // Division is on doubles, so dividing by zero gives an infinity rather than an error.
            left = times ? c -> number(l.eval(c)) * number(r.eval(c)) : c -> number(l.eval(c)) / number(r.eval(c));
        }
    }

    private Node parseUnary() throws ParseException {
        // Minus binds tighter than * and /: "-2*3" is (-2)*3, and "--3" gives 3.
        if (accept("-")) {
            Node n = parseUnary();
            return c -> -number(n.eval(c));
        }
        return parsePrimary();
    }

    private Node parsePrimary() throws ParseException {
        skip();
        // Parentheses restart at the loosest level, so anything may be nested in them.
        if (accept("(")) {
            Node n = parseOr();
            expect(")");
            return n;
        }
        if (pos >= text.length()) {
            throw new ParseException("Unexpected end of expression: " + text);
        }
        char ch = text.charAt(pos);
        // A string runs to the next quote of the same kind, with no escapes: 'a"b' holds a, the
        // double quote and b.
        if (ch == '\'' || ch == '"') {
            int end = text.indexOf(ch, pos + 1);
            if (end < 0) {
                throw new ParseException("Unterminated string in: " + text);
            }
            String s = text.substring(pos + 1, end);
            pos = end + 1;
            return c -> s;
        }
        // Only digits and dots are read, with no sign or exponent: "1e3" reads 1 and then fails on
        // "e3".
        if (Character.isDigit(ch) || ch == '.') {
            int start = pos;
            while (pos < text.length() && (Character.isDigit(text.charAt(pos)) || text.charAt(pos) == '.')) {
                pos++;
            }
            Double d = Double.valueOf(text.substring(start, pos));
            return c -> d;
        }
        if (Character.isLetter(ch) || ch == '_') {
            int start = pos;
            while (pos < text.length() && (Character.isLetterOrDigit(text.charAt(pos)) || text.charAt(pos) == '_')) {
                pos++;
            }
            String name = text.substring(start, pos);
            // accept skips white space, so "mass (target)" is a call too.
            if (accept("(")) {
                return parseCall(name);
            }
            return symbol(name);
        }
        throw new ParseException("Unexpected '" + ch + "' in: " + text);
    }

    private void expect(String token) throws ParseException {
        if (!accept(token)) {
            throw new ParseException("Missing '" + token + "' in: " + text);
        }
    }

    private Node symbol(String name) throws ParseException {
        // Checked before symbols and definitions, so a definition named true or false is never
        // used.
        if (name.equals("true") || name.equals("false")) {
            Boolean b = Boolean.valueOf(name);
            return c -> b;
        }
        if (SYMBOLS.contains(name)) {
            // Looked up on each evaluation, so one compiled tree serves every context.
            return c -> {
                Object v = c.getSymbol(name);
                if (v == null) {
                    throw new ParseException("Undefined symbols: " + name);
                }
                return v;
            };
        }
        String def = definitions.get(name);
        if (def != null) {
            // The definition is parsed again at each use in this text; its root node becomes part
            // of this tree.
            return new ChemJEP(def, definitions, depth + 1).root;
        }
        throw new ParseException("Unknown symbol: " + name);
    }

    private Node parseCall(String name) throws ParseException {
        if (!FUNCTIONS.contains(name)) {
            throw new ParseException("Unknown function: " + name);
        }
        List<Node> args = new ArrayList<Node>();
        // An empty argument list, as in "atomCount()", is allowed.
        if (!accept(")")) {
            do {
                args.add(parseOr());
            } while (accept(","));
            expect(")");
        }
        // match needs its SMARTS and the other functions need nothing; each may take one extra
        // leading subject, as in atomCount(hit) or match(query, 'c1ccccc1').
        int needed = name.equals("match") ? 1 : 0;
        if (args.size() != needed && args.size() != needed + 1) {
            throw new ParseException("Wrong number of arguments of " + name + " in: " + text);
        }
        Node[] a = args.toArray(new Node[0]);
        return c -> call(name, a, c);
    }

    private Object call(String name, Node[] args, SearchContext c) throws ParseException {
        // With the extra argument the subject is its value; without it, the context's target.
        boolean hasSubject = args.length == (name.equals("match") ? 2 : 1);
        Object subject = hasSubject ? args[0].eval(c) : c.getSymbol("target");
        if (subject == null) {
            throw new ParseException("Undefined symbols: target");
        }
        // A hit as an index array gives only its atom count: entries that are negative or
        // Integer.MAX_VALUE are skipped, so {0, -1, 5} gives 2.
        if (subject instanceof int[]) {
            if (!name.equals("atomCount")) {
                throw new ParseException("Error while evaluating expression: " + name + " of a hit");
            }
            int n = 0;
            for (int i : (int[]) subject) {
                n += i >= 0 && i != Integer.MAX_VALUE ? 1 : 0;
            }
            return (double) n;
        }
        if (!(subject instanceof Molecule)) {
            throw new ParseException("Error while evaluating expression: " + name + " of " + subject);
        }
        Molecule m = (Molecule) subject;
        switch (name) {
            case "atomCount":
                return (double) m.getAtomCount();
            case "bondCount":
                return (double) m.getBondCount();
            case "mass":
                return m.getMass();
            case "charge":
                return (double) m.getTotalCharge();
            case "ringCount":
                // The ring count is the size of the smallest set of smallest rings.
                return (double) m.getSSSR().length;
            case "aromaticAtomCount":
                // An atom counts once if any of its bonds is aromatic.
                int n = 0;
                for (MolAtom at : m.getAtomArray()) {
                    boolean arom = false;
                    for (int k = 0; k < at.getBondCount(); k++) {
                        arom |= at.getBond(k).getType() == MolBond.AROMATIC;
                    }
                    n += arom ? 1 : 0;
                }
                return (double) n;
            default:
                // The SMARTS is always the last argument, taken in its text form.
                return match(m, String.valueOf(args[args.length - 1].eval(c)));
        }
    }

    private static Boolean match(Molecule m, String smarts) throws ParseException {
        try {
            // A new search is set up and the SMARTS parsed again on each evaluation.
            BaseMolSearch s = new BaseMolSearch(new MolSearchOptions(MolSearchOptions.SUBSTRUCTURE));
            s.setQuery(new MolHandlerBase(smarts, true).getMolecule());
            s.setTarget(m);
            return s.isMatching();
        } catch (MolFormatException | SearchException e) {
            throw new ParseException("Error while evaluating expression: " + e.getMessage());
        }
    }
}
