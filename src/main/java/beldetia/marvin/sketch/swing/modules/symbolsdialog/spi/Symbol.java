/*
 * Holds one insertable character as a font family plus a code point, tagged with where it came
 * from. parseSymbols reads comma-separated "family:hex" entries with backslash escapes, and
 * formatSymbols writes the same form back. A default list is parsed once from a resource bundle
 * when the class loads. It keeps only the symbols each font can draw.
 */
package beldetia.marvin.sketch.swing.modules.symbolsdialog.spi;

import beldetia.util.StringUtil;

import java.awt.Font;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

public class Symbol {

    /**
     * DEFAULT marks symbols from the bundle; USER is what the two-argument constructor assigns.
     */
    public enum Source {
        DEFAULT, PARAMETER, USER
    };

    private static final Collection<Symbol> DEFAULTS;

    static {
        // A missing bundle or "defaults" key throws during class initialization, so the class then
        // fails to load.
        ResourceBundle rb = ResourceBundle.getBundle(Symbol.class.getName());
        String s = rb.getString("defaults");
        Symbol[] defaultSymbols = parseSymbols(s, Source.DEFAULT);
        // Undisplayable defaults are removed before wrapping, and the wrapper makes the returned
        // collection read-only for callers.
        DEFAULTS = Collections.unmodifiableCollection(
                Arrays.asList(filterDisplayable(defaultSymbols)));
    }

    public static Collection<Symbol> getDefaults() {
        return DEFAULTS;
    }

    public static Symbol[] filter(Symbol[] symbols, Source source) {
        Collection<Symbol> result = new ArrayList<Symbol>();
        for (Symbol s : symbols) {
            if (s.getSource() == source) {
                result.add(s);
            }
        }
        return result.toArray(new Symbol[result.size()]);
    }

    public static Symbol[] filterDisplayable(Symbol[] symbols) {
        Collection<Symbol> result = new ArrayList<Symbol>();
        Map<String, Font> fontCache = new HashMap<String, Font>();
        for (Symbol s : symbols) {
            Font font = fontCache.get(s.getFontFamily());
            if (font == null) {
                // Size 1 is enough because only glyph coverage is tested, never rendering.
                font = new Font(s.getFontFamily(), Font.PLAIN, 1);
                fontCache.put(font.getFamily(), font);
            }
            // canDisplay(int) takes the full code point, so characters beyond the Basic
            // Multilingual Plane are tested as one character.
            if (font.canDisplay(s.getCharacter())) {
                result.add(s);
            }
        }
        return result.toArray(new Symbol[result.size()]);
    }

    private final String fontFamily;
    private final int character;
    private final Source source;

    public Symbol(String family, int character) {
        this(family, character, Source.USER);
    }

    public Symbol(String family, int character, Source source) {
        super();
        this.fontFamily = family;
        this.character = character;
        this.source = source;
    }

    @Override
    public String toString() {
        return fontFamily + ": " + format(character);
    }

    public String getFontFamily() {
        return this.fontFamily;
    }

    public int getCharacter() {
        return this.character;
    }

    public Source getSource() {
        return this.source;
    }

    private static String format(Symbol symbol) {
        // Produces the "family:U+hex" entry that parse reads back, e.g. family Serif and 0x3B1
        // give "Serif:U+03B1"; unlike toString, it has no space after the colon.
        return symbol.fontFamily + ":" + format(symbol.character);
    }

    public static String formatSymbols(Symbol[] symbols) {
        String[] ss = new String[symbols.length];
        for (int index = 0; index < symbols.length; ++index) {
            Symbol s = symbols[index];
            ss[index] = format(s);
        }
        return concat(ss);
    }

    private static Symbol parse(String s, Source source) {
        // Exactly one colon is required; "Serif:" also fails, because split drops the trailing
        // empty part and leaves one element.
        String[] fontAndCharacter = s.split(":");
        if (fontAndCharacter.length != 2) {
            return null;
        }
        // The "U+" prefix is optional and matched in any case, so "Serif:u+2211", "Serif:U+2211"
        // and "Serif:2211" all give 0x2211.
        String characterAsHex = StringUtil.toUpperCase(fontAndCharacter[1])
                .startsWith("U+") ? fontAndCharacter[1].substring(2)
                : fontAndCharacter[1];
        try {
            return new Symbol(fontAndCharacter[0],
                    Integer.parseInt(characterAsHex, 16), source);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public static Symbol[] parseSymbols(String str, Source source) {
        // Empty input gives an empty array, and empty or malformed entries are skipped silently
        // rather than failing the whole list.
        String[] arr = split(str);
        List<Symbol> result = new ArrayList<Symbol>();
        for (int index = 0; index < arr.length; ++index) {
            Symbol symbol = parse(arr[index], source);
            if (symbol != null) {
                result.add(symbol);
            }
        }
        return result.toArray(new Symbol[result.size()]);
    }

    public static String format(int character) {
        // Values outside 0..0x10FFFF print as "-"; otherwise 0x41 gives "U+0041" (padded to four
        // digits) and 0x1F600 gives "U+1F600".
        return (character < 0 || character > 0x0010FFFF) ? "-" : ("U+" + toHexString(
                character));
    }

    public static String toHexString(int i) {
        StringBuilder result = new StringBuilder(Integer.toHexString(i));
        while (result.length() < 4) {
            result.insert(0, "0");
        }
        return StringUtil.toUpperCase(result.toString());
    }

    private static String[] split(String line) {
        List<String> list = new ArrayList<String>();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < line.length(); i++) {
            if (line.charAt(i) == ',') {
                list.add(sb.toString());
                sb = new StringBuilder();
            } else {
                // A backslash takes the next character literally, so "\," stays inside an entry
                // and "\\" yields one backslash; a final lone backslash is kept.
                if (line.charAt(i) == '\\' && i < line.length() - 1) {
                    i++;
                }
                sb.append(line.charAt(i));
            }
        }
        // A trailing empty segment is dropped, so "A:41," yields one entry; empty segments between
        // commas are kept and later rejected by parse.
        if (sb.length() != 0) {
            list.add(sb.toString());
        }
        return list.toArray(new String[list.size()]);
    }

    private static String concat(String[] str) {
        StringBuilder result = new StringBuilder();
        for (String s : str) {
            if (result.length() > 0) {
                result.append(",");
            }
            result.append(escape(s));
        }
        return result.toString();
    }

    private static String escape(String str) {
        // Backslashes are doubled before commas are escaped, otherwise the backslash added before
        // each comma would be doubled too; "a,b" becomes "a\,b".
        return str.replaceAll("\\\\", "\\\\\\\\").replaceAll(",", "\\\\,");
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + character;
        result = prime * result
                + ((fontFamily == null) ? 0 : fontFamily.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        Symbol other = (Symbol) obj;
        // Source is not compared here or in hashCode, so a default and a user symbol with the same
        // font and character are equal.
        if (character != other.character) {
            return false;
        }
        if (fontFamily == null) {
            if (other.fontFamily != null) {
                return false;
            }
        } else if (!fontFamily.equals(other.fontFamily)) {
            return false;
        }
        return true;
    }

    public static String newString(int codePoint) {
        // Code points in the Basic Multilingual Plane fit one char; larger ones such as 0x1F600
        // need a surrogate pair from toChars.
        if (Character.charCount(codePoint) == 1) {
            return String.valueOf((char) codePoint);
        } else {
            return new String(Character.toChars(codePoint));
        }
    }

}
