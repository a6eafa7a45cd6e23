/*
 * Checks the parsing of CxOptions strings: a "sep=" prefix choosing the separator,
 * case-insensitive names, repeatable options collected into lists, rejection of names outside the
 * allowed set, and writing back with toString.
 */
package beldetia.util;

import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * The option string of CxOptions' own main: a "sep=" prefix, repeatable and allowed options.
 */
class CxOptionsTest {

    @Test
    void optionStringWithSeparatorAndRepeatableOptions() {
        String[] allowed = {"JCHEMPROPERTIESTABLE", "TABLETYPE", "AUTOCALCCT"};
        // The "!" separator lets the values carry commas, as in numeric(30,15).
        String param = "sep=! autoCalcCt=numeric(30,15);logp()!autoCalcCt=numeric(10,0);rotatableBondCount()"
                + "!JCHEMPROPERTIESTABLE=JCHEMPROPERTIES!tableType=anyStructures";
        CxOptions o = new CxOptions(allowed, new String[] {"AUTOCALCCT"}, param, ",", '=');
        // Names match regardless of case: autocalcct, jchemPropertiesTable and TABLETYPE all hit
        // allowed entries.
        assertEquals(List.of("numeric(30,15);logp()", "numeric(10,0);rotatableBondCount()"),
                o.getValueList("autocalcct"));
        assertEquals("JCHEMPROPERTIES", o.getStringValue("jchemPropertiesTable"));
        assertEquals("anyStructures", o.getStringValue("TABLETYPE"));
        // tableType is not repeatable, so asking for its list throws.
        assertThrows(IllegalArgumentException.class, () -> o.getValueList("tableType"));
        assertThrows(IllegalArgumentException.class,
                () -> new CxOptions(allowed, "tableType:x storage:y"), "storage is not allowed");
        assertThrows(IllegalArgumentException.class, () -> new CxOptions("sep=;"), "separator without space");

        CxOptions plain = new CxOptions("a:b:c  flag:y");
        // The value runs to the end of the token, past further colons, and the double space is
        // accepted.
        assertEquals("b:c", plain.getStringValue("A"));
        assertEquals(true, plain.getBoolValue("flag", false));
        // The lambda wraps both the constructor and getIntValue, so the test does not pin which of
        // the two rejects the input.
        assertThrows(IllegalArgumentException.class, () -> new CxOptions("a:1 x").getIntValue("a", 0));
    }

    @Test
    void repeatableOptionsAreWrittenOncePerValue() {
        String[] allowed = {"TABLETYPE", "AUTOCALCCT"};
        String[] repeatable = {"AUTOCALCCT"};
        CxOptions o = new CxOptions(allowed, repeatable, "autoCalcCt=logp(),autoCalcCt=pka(),tableType=any", ",", '=');
        // Reparsing the toString output must give both autoCalcCt values back, in order.
        CxOptions back = new CxOptions(allowed, repeatable, o.toString(), ",", '=');
        assertEquals(List.of("logp()", "pka()"), back.getValueList("autocalcct"));
        assertEquals("any", back.getStringValue("tableType"));
    }
}
