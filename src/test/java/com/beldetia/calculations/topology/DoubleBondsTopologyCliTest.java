/*
 * Runs DoubleBondsTopologyCli.main on three SMILES lines from System.in and reads the
 * conjugated-system atom count of each molecule from the MRV it prints.
 */
package com.beldetia.calculations.topology;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

class DoubleBondsTopologyCliTest {

    @Test
    void largestConjugatedSystemOfEachSmilesIsWrittenInMrv() throws Exception {
        InputStream oldIn = System.in;
        PrintStream oldOut = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            // Expected counts are 4 for the diene carbons C2 to C5, 8 for all of styrene, and 0
            // for ethane, which has no double bond.
            System.setIn(new ByteArrayInputStream("CC=CC=CC\nC=Cc1ccccc1\nCC\n".getBytes(StandardCharsets.US_ASCII)));
            System.setOut(new PrintStream(out, true, "UTF-8"));
            DoubleBondsTopologyCli.main(new String[0]);
        } finally {
            System.setIn(oldIn);
            System.setOut(oldOut);
        }
        // \\s* allows for a line break or indentation between the property tag and <scalar>, and
        // find returns the values in output order.
        Matcher m = Pattern.compile("CONJUGATED_SYSTEM_ATOMCOUNT\">\\s*<scalar>(\\d+)<").matcher(out.toString("UTF-8"));
        List<String> counts = new ArrayList<String>();
        while (m.find()) {
            counts.add(m.group(1));
        }
        assertEquals(List.of("4", "8", "0"), counts);
    }
}
