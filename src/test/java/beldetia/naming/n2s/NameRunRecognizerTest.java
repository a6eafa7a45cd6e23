package beldetia.naming.n2s;

import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.BitSet;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Finding the run of name characters in CJK text.
 */
class NameRunRecognizerTest {

    @Test
    void romanNumeralAtTheStartOfTheTextKeepsTheLocantOfTheName() {
        BitSet cjk = new BitSet();
        // The characters set here count as CJK name characters, and so does '-'.
        cjk.set(0x4E00, 0xA000);
        cjk.set('-');
        NameRunRecognizer recognizer = NameRunRecognizer.create(new ArrayList<>(), cjk);
        // 2-chloroethanol after the label "I："
        assertEquals("2-氯乙醇", recognizer.findNamePart("I：2-氯乙醇"));
    }
}
