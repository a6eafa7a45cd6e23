package beldetia.naming.n2s.tokenizer;

class CharacterExpander {
    /**
     * Correct some ocr errors.
     * The perfect order of performing OCR correction would be
     * tokenize -> expand ligatures -> format grammar correction
     * however this would turn the process to a rather inefficient traversal.
     * Since the more frequent operations are quite trivial (ligature substitution),
     * so we do these forehand.
     *
     * @return the substrings which should be used instead of the given character, or null if the character should be considered as-is.
     */
    public static String expand(char c) {
        return switch(c) {
            // The ligature becomes two characters, so the reader records the same source position
            // for both and the positions of later characters stay aligned.
            case 'ﬂ' -> "fl";
            default -> null;
        };
    }

}
