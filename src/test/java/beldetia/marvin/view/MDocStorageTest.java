package beldetia.marvin.view;

import beldetia.formats.MolImporter;
import beldetia.marvin.io.RewindableMDocSource;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The viewer's record storage over an SDF, set up as the table support does: the importer wrapped
 * to be rewindable, a cache smaller than the file, an optional start record and maximum count.
 */
class MDocStorageTest {

    /**
     * n one-carbon records, named m1 to mn, each with an ID field holding its number counted from
     * 1.
     */
    private static String sdf(int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 1; i <= n; i++) {
            sb.append("m").append(i).append("\n  test\n\n  1  0  0  0  0  0  0  0  0  0999 V2000\n")
                    .append("    0.0000    0.0000    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n")
                    .append("M  END\n>  <ID>\n").append(i).append("\n\n$$$$\n");
        }
        return sb.toString();
    }

    private static MDocStorage open(String text, int offset, int max) throws IOException {
        MolImporter mi = new MolImporter(new ByteArrayInputStream(text.getBytes(StandardCharsets.US_ASCII)), "sdf");
        MDocStorage ds = new MDocStorage();
        // The storage starts with no records; the size is whatever the reads reach.
        ds.setSize(0);
        // Two cached records out of five, so earlier records are dropped as later ones are read.
        ds.setCacheCapacity(2);
        // a two-record buffer makes going back read the wrapper's temporary file
        ds.setDocSource(new RewindableMDocSource(mi, 2), offset, max);
        return ds;
    }

    private static String id(MDocument doc) {
        return ((Molecule) doc.getMainMoleculeGraph()).getProperty("ID");
    }

    @Test
    void pagesThroughAFileAndBack() throws Exception {
        MDocStorage ds = open(sdf(5), 0, 0);
        for (int k = 0; k < 5; k++) {
            assertEquals(String.valueOf(k + 1), id(ds.getMainDoc(k)));
        }
        assertThrows(MDocStorage.RecordUnavailableException.class, () -> ds.getMainDoc(5));
        assertEquals(5, ds.getSize());
        assertTrue(ds.isSizeFinal());
        // records 0 and 1 left the cache; they are read again
        assertEquals(2, ds.getCachedDocIndices().length);
        assertEquals("1", id(ds.getMainDoc(0)));
        assertEquals("2", id(ds.getMainDoc(1)));
        assertEquals("5", id(ds.getMainDoc(4)));
    }

    @Test
    void startAndMaximumLimitTheRecords() throws Exception {
        // -s 2 -n 3
        MDocStorage ds = open(sdf(5), 1, 3);
        // Offset 1 is counted from 0, so index 0 is file record 2 and index 2 is record 4.
        assertEquals("2", id(ds.getMainDoc(0)));
        assertEquals("4", id(ds.getMainDoc(2)));
        assertThrows(MDocStorage.RecordUnavailableException.class, () -> ds.getMainDoc(3));
        assertEquals(3, ds.getSize());
        // read again from the start record, not from the start of the file
        assertEquals("2", id(ds.getMainDoc(0)));
    }

    @Test
    void unreadableRecordIsReportedWithItsPlace() throws Exception {
        // Replaces the counts line of record 2 with text that cannot be read.
        String text = sdf(3).replaceFirst("(m2\n  test\n\n)[^\n]*", "$1  x  y  broken");
        MDocStorage ds = open(text, 0, 0);
        assertEquals("1", id(ds.getMainDoc(0)));
        IOException e = assertThrows(IOException.class, () -> ds.getMainDoc(1));
        // The message counts records from 1.
        assertTrue(e.getMessage().contains("record 2"), e.getMessage());
        // The size stops at the last record that could be read.
        assertEquals(1, ds.getSize());
    }

    @Test
    void fieldDocumentIsStoredInARecordNotYetHeld() {
        MDocStorage ds = new MDocStorage(1);
        MDocument field = new MDocument(new Molecule());
        // Record 0 has no main document yet, and the field document is stored all the same.
        ds.storeDoc(field, 0, "PRODUCT");
        assertSame(field, ds.getCachedDoc(0, "PRODUCT"));
    }

    @Test
    void selectionOfAMoleculeFieldIsKept() {
        // selection<n> of a spreadsheet column showing the molecule field PRODUCT
        MDocStorage ds = new MDocStorage();
        ds.storeMainDoc(new MDocument(new Molecule()), 0);
        ds.setSelectedAtoms(0, "PRODUCT", new int[] {0, 2});
        assertArrayEquals(new int[] {0, 2}, ds.getSelectedAtoms(0, "PRODUCT"));
    }
}
