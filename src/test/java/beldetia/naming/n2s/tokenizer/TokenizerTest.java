package beldetia.naming.n2s.tokenizer;

import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.io.StringReader;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The state of the name tokenizer over input holding a ligature, which the reader expands.
 */
class TokenizerTest {

    @Test
    void tokenizedAndTrailingTextFollowTheExpandedLigature() throws IOException {
        // "\ufb02" is the fl ligature; the source has 12 characters, the expanded text 13.
        Tokenizer.State state = new Tokenizer.State(new Tokenizer(), new StringReader("\ufb02uorobenzene"));
        // A look-ahead, as the tokenizer's cloned states make, reads the whole input.
        Tokenizer.State ahead = state.clone();
        while (ahead.read() != -1) {
        }
        for (int i = 0; i < "fluoro".length(); i++) {
            state.read();
        }
        state.accept(new Tokenizer.AcceptableToken() {
            @Override
            public String getName() {
                return "fluoro";
            }

            @Override
            public boolean acceptableBefore(int c) {
                return true;
            }
        });
        assertEquals("fluoro", state.getTokenizedText());
        assertEquals("benzene", state.trailingText());
        // The length in the source counts the ligature once.
        assertEquals(5, state.textLength());
    }
}
