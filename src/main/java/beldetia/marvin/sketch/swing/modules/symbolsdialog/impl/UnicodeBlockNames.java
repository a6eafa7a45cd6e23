/*
 * Turns a java.lang.Character.UnicodeBlock into a readable block title for display. The static
 * initializer runs once, when the class is first used, and passes each title from NAMES to
 * UnicodeBlock.forName. It stores the block that comes back as a key in NAME_MAP, with the title
 * as its value. lookupName then only reads that map, and falls back to the block's own identifier
 * text when a block has no entry. Titles the running Java version does not recognize are skipped
 * during setup, so the map holds only blocks that exist at run time.
 */
package beldetia.marvin.sketch.swing.modules.symbolsdialog.impl;

import java.lang.Character.UnicodeBlock;
import java.util.HashMap;
import java.util.Map;

/**
 * Package-private and final, with a private constructor, the class is used only through its static
 * lookupName method.
 */
final class UnicodeBlockNames {

    /**
     * Filled only during class initialization and only read afterwards by lookupName; keys are
     * block constants, so a block resolved from two different titles keeps whichever title comes
     * later in NAMES.
     */
    private static Map<UnicodeBlock, String> NAME_MAP = new HashMap<UnicodeBlock, String>();
    /**
     * Block titles in no particular order; the order matters only when two titles resolve to the
     * same block, since the later put replaces the earlier value. Each title is both the forName
     * argument and the text shown to the user, so a title must be spelled in a form forName
     * accepts or it is dropped.
     */
    private static String[] NAMES = {
            "Variation Selectors Supplement",
            "Coptic",
            "Ancient Greek Musical Notation",
            "High Private Use Surrogates",
            "High Surrogates",
            "Old Italic",
            "Mathematical Alphanumeric Symbols",
            "Unified Canadian Aboriginal Syllabics Extended",
            "Greek and Coptic",
            "Glagolitic",
            "CJK Compatibility Ideographs Supplement",
            "Arabic Presentation Forms-A",
            "Samaritan",
            "Transport And Map Symbols",
            "Yi Radicals",
            "New Tai Lue",
            "Cyrillic",
            "Syloti Nagri",
            "Mathematical Operators",
            "Kanbun",
            "Cherokee",
            "Miscellaneous Symbols and Arrows",
            "Runic",
            "Tamil",
            "Lisu",
            "Enclosed Ideographic Supplement",
            "Lao",
            "Thai",
            "Vedic Extensions",
            "Ethiopic",
            "Bopomofo Extended",
            "CJK Compatibility Forms",
            "Playing Cards",
            "Variation Selectors",
            "Latin Extended-B",
            "Hiragana",
            "Hanunoo",
            "Syriac",
            "Georgian",
            "Cyrillic Extended-B",
            "Combining Diacritical Marks Supplement",
            "Latin Extended-D",
            "Old South Arabian",
            "Alphabetic Presentation Forms",
            "NKo",
            "CJK Strokes",
            "CJK Compatibility",
            "Oriya",
            "Alchemical Symbols",
            "Tai Tham",
            "Ugaritic",
            "Carian",
            "Arabic Presentation Forms-B",
            "Phaistos Disc",
            "Ethiopic Extended-A",
            "Bengali",
            "Block Elements",
            "Byzantine Musical Symbols",
            "Meetei Mayek",
            "Shavian",
            "Myanmar",
            "Modifier Tone Letters",
            "Superscripts and Subscripts",
            "Khmer Symbols",
            "Latin Extended Additional",
            "Gothic",
            "Miscellaneous Symbols",
            "Spacing Modifier Letters",
            "Phoenician",
            "Tai Viet",
            "Miscellaneous Mathematical Symbols-A",
            "Mandaic",
            "Supplementary Private Use Area-A",
            "Inscriptional Parthian",
            "Rumi Numeral Symbols",
            "Deseret",
            "Arabic Supplement",
            "Imperial Aramaic",
            "Yi Syllables",
            "Devanagari",
            "Myanmar Extended-A",
            "Egyptian Hieroglyphs",
            "Hebrew",
            "Ethiopic Extended",
            "Counting Rod Numerals",
            "Low Surrogates",
            "Supplementary Private Use Area-B",
            "Tifinagh",
            "Control Pictures",
            "Domino Tiles",
            "Kayah Li",
            "Miscellaneous Technical",
            "Tagbanwa",
            "Kaithi",
            "Cham",
            "Kannada",
            "Emoticons",
            "Kangxi Radicals",
            "Khmer",
            "CJK Unified Ideographs",
            "Osmanya",
            "Specials",
            "Hangul Syllables",
            "Latin-1 Supplement",
            "Batak",
            "Lydian",
            "Basic Latin",
            "Inscriptional Pahlavi",
            "Common Indic Number Forms",
            "Tagalog",
            "Currency Symbols",
            "Telugu",
            "Number Forms",
            "Geometric Shapes",
            "Old Persian",
            "Yijing Hexagram Symbols",
            "Armenian",
            "Ideographic Description Characters",
            "Saurashtra",
            "Musical Symbols",
            "Cyrillic Supplement",
            "Phonetic Extensions Supplement",
            "Kharoshthi",
            "Linear B Syllabary",
            "Cyrillic Extended-A",
            "Greek Extended",
            "General Punctuation",
            "IPA Extensions",
            "Optical Character Recognition",
            "Phonetic Extensions",
            "Hangul Compatibility Jamo",
            "Box Drawing",
            "Enclosed Alphanumerics",
            "CJK Radicals Supplement",
            "Arrows",
            "Dingbats",
            "Supplemental Punctuation",
            "Bamum Supplement",
            "Mongolian",
            "Thaana",
            "Buginese",
            "Mahjong Tiles",
            "Limbu",
            "Bopomofo",
            "Devanagari Extended",
            "Ancient Symbols",
            "Arabic",
            "Brahmi",
            "Old Turkic",
            "Katakana Phonetic Extensions",
            "Small Form Variants",
            "Sinhala",
            "CJK Unified Ideographs Extension A",
            "Ancient Greek Numbers",
            "Ogham",
            "Linear B Ideograms",
            "Lepcha",
            "Tai Le",
            "Miscellaneous Symbols And Pictographs",
            "Halfwidth and Fullwidth Forms",
            "Hangul Jamo Extended-B",
            "Katakana",
            "Supplemental Mathematical Operators",
            "Latin Extended-A",
            "Rejang",
            "Bamum",
            "Hangul Jamo Extended-A",
            "Tibetan",
            "Gujarati",
            "Enclosed Alphanumeric Supplement",
            "Phags-pa",
            "Gurmukhi",
            "Combining Half Marks",
            "Malayalam",
            "Buhid",
            "Ethiopic Supplement",
            "Cuneiform",
            "Supplemental Arrows-A",
            "Tai Xuan Jing Symbols",
            "Tags",
            "Javanese",
            "CJK Symbols and Punctuation",
            "Vai",
            "Miscellaneous Mathematical Symbols-B",
            "Supplemental Arrows-B",
            "Enclosed CJK Letters and Months",
            "Georgian Supplement",
            "Avestan",
            "CJK Compatibility Ideographs",
            "CJK Unified Ideographs Extension C",
            "Combining Diacritical Marks for Symbols",
            "Combining Diacritical Marks",
            "Aegean Numbers",
            "Balinese",
            "Braille Patterns",
            "Ol Chiki",
            "Letterlike Symbols",
            "Private Use Area",
            "Sundanese",
            "Unified Canadian Aboriginal Syllabics",
            "Cuneiform Numbers and Punctuation",
            "Hangul Jamo",
            "Vertical Forms",
            "Cypriot Syllabary",
            "Lycian",
            "Latin Extended-C",
            "CJK Unified Ideographs Extension D",
            "CJK Unified Ideographs Extension B",
            "Kana Supplement",
    };

    static {
        // Each title is tried on its own, so one failing title does not stop the rest from being
        // registered.
        for (String s : NAMES) {
            try {
                // forName throws IllegalArgumentException for a title the running Java version
                // does not know, for instance a block from a newer Unicode release than the JDK
                // supports.
                UnicodeBlock b = Character.UnicodeBlock.forName(s);
                // The title itself, not the block's identifier, becomes the value, so lookupName
                // returns text such as "Basic Latin" rather than the constant-style name.
                NAME_MAP.put(b, s);
            } catch (IllegalArgumentException e) {
                // A title unknown to this JDK leaves no entry in the map; lookupName then uses the
                // fallback text for that block, if the block exists at all.
                continue;
            }
        }
    }

    /**
     * Returns null for null input, the stored title when the block was registered, and otherwise
     * unicodeBlock.toString(), which for a UnicodeBlock is its identifier in upper-case underscore
     * form.
     */
    public static String lookupName(UnicodeBlock unicodeBlock) {
        // Checked first so the map is never queried with a null key.
        if (unicodeBlock == null) {
            return null;
        }
        // Every stored value is a non-null title, so only blocks that were never registered reach
        // toString.
        return NAME_MAP.containsKey(unicodeBlock)
                ? NAME_MAP.get(unicodeBlock) : unicodeBlock.toString();
    }

    /**
     * Private so no instances are created; all state is static.
     */
    private UnicodeBlockNames() {
    }
}
