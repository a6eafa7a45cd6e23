/*
 * Builds molecules from peptide, DNA, RNA and FASTA sequences, writes peptides back as one- or
 * three-letter sequences, and compares structures through SMILES. Residues come from dictionaries
 * of superatom groups whose attachment points carry leaving-group atoms, and the joined chains
 * match SMILES in which those atoms are gone at each link. Export goes the other way: it
 * recognises residues in any structure, including ones read from molfile or SMILES, and writes X
 * for a residue the dictionary lacks.
 */
package beldetia.marvin.io.formats.peptide;

import beldetia.formats.MolExporter;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.marvin.io.formats.dictionaries.AminoAcidDictionary;
import beldetia.marvin.io.formats.dictionaries.Dictionaries;
import beldetia.struc.Molecule;
import beldetia.struc.sgroup.AminoAcidSgroup;
import beldetia.struc.sgroup.SuperatomSgroup;

import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.util.List;

import static beldetia.marvin.io.formats.tripos.TextFormatsTest.read;
import static beldetia.marvin.io.formats.tripos.TextFormatsTest.smiles;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Peptide, DNA, RNA and FASTA sequences, and the residue dictionaries they are built from.
 */
class SequenceFormatsTest {

    @Test
    void peptideFileIsReadWrittenAndConverted() throws IOException {
        // Without an option the reader accepts both the one-letter line and the hyphenated
        // three-letter line with H- and -OH ends, one molecule per line.
        List<Molecule> mols = read("ACDG\nH-Ala-Trp-Pro-OH\n", "peptide");
        assertEquals(2, mols.size());
        assertEquals("AlaCysAspGly", MolExporter.exportToFormat(mols.get(0), "peptide:3").trim());
        assertEquals("AWP", MolExporter.exportToFormat(read("H-Ala-Trp-Pro-OH", "peptide:3").get(0), "peptide:1").trim());
        // Residue recognition must still work on structures that came back through a molfile or a
        // SMILES.
        Molecule viaMol = MolImporter.importMol(MolExporter.exportToFormat(mols.get(0), "mol"));
        assertEquals("ACDG", MolExporter.exportToFormat(viaMol, "peptide:1").trim());
        Molecule viaSmiles = MolImporter.importMol(MolExporter.exportToFormat(mols.get(0), "smiles"), "smiles");
        assertEquals("ACDG", MolExporter.exportToFormat(viaSmiles, "peptide:1").trim());
        // Z and B are not among the dictionary's one-letter codes, so the read fails.
        assertThrows(MolFormatException.class, () -> read("AZB", "peptide:1"));
    }

    @Test
    void disulfideBridgedCysteinesAreNamed() throws IOException {
        // The two cysteine sulfurs share ring closure 1, a disulfide bridge; the residues are
        // still found and written as C.
        Molecule m = MolImporter.importMol("N[C@@H](CS1)C(=O)NCC(=O)N[C@@H](CS1)C(=O)O", "smiles");
        assertEquals("CGC", MolExporter.exportToFormat(m, "peptide:1").trim());
    }

    @Test
    void sequenceRulesBuildTheChainFromTheResidues() throws IOException {
        // the peptide bonds join residue n's carbonyl to residue n+1's amine; the ends stay free
        assertEquals(smiles(MolImporter.importMol("N[C@@H](C)C(=O)NCC(=O)N1[C@@H](CCC1)C(=O)O", "smiles")),
                smiles(MolImporter.importMol("AGP", "peptide:1")));
        // one- and three-letter codes, hyphens and H-/-OH ends give the same structure
        assertEquals(smiles(MolImporter.importMol("AGP", "peptide:1")), smiles(MolImporter.importMol("AlaGlyPro", "peptide:3")));
        // The H- and -OH ends add nothing beyond the chain's free terminal groups.
        assertEquals(smiles(MolImporter.importMol("AGP", "peptide:1")), smiles(MolImporter.importMol("H-Ala-Gly-Pro-OH", "peptide:3")));
        // a residue that the dictionary lacks is written as X
        assertEquals("AXG", MolExporter.exportToFormat(MolImporter.importMol("N[C@@H](C)C(=O)NC(C)(C)C(=O)NCC(=O)O", "smiles"), "peptide:1").trim());
        // Gl is not a full three-letter code, so the read fails instead of stopping after Ala.
        assertThrows(MolFormatException.class, () -> MolImporter.importMol("AlaGl", "peptide:3"));
        // a nucleotide chain: phosphodiester links, 5' phosphate and 3' hydroxy ends
        Molecule dna = MolImporter.importMol("ACGT", "dna");
        // Four nucleotides give four phosphorus atoms: one phosphodiester for each of the three
        // links plus the 5' phosphate.
        assertEquals(4, dna.getAtomCount(15));
        // A single U gives uridine with its 5' phosphate and free 3' hydroxy, as the explicit
        // SMILES spells out.
        assertEquals(smiles(MolImporter.importMol("U", "rna")),
                smiles(MolImporter.importMol("OP(=O)(O)OC[C@H]1O[C@@H](n2ccc(=O)[nH]c2=O)[C@H](O)[C@@H]1O", "smiles")));
    }

    @Test
    void fastaRecordsTellTheirSequenceType() throws IOException {
        // Sequence lines under a header are joined and the trailing * is dropped; the type is then
        // chosen from the letters: ACDGHK has letters outside the nucleotide codes, ACGT has T and
        // ACGU has U.
        List<Molecule> mols = read(">pep1 first\nACDG\nHK*\n>dna1\nACGT\n>rna1\nACGU\n", "fasta");
        assertEquals(3, mols.size());
        // The header text after > becomes the name.
        assertEquals("pep1 first", mols.get(0).getName());
        assertEquals("ACDGHK", MolExporter.exportToFormat(mols.get(0), "peptide:1").trim());
        assertEquals(smiles(MolImporter.importMol("ACGT", "dna")), smiles(mols.get(1)));
        assertEquals(smiles(MolImporter.importMol("ACGU", "rna")), smiles(mols.get(2)));
        // the format names the type: ACG is then a peptide
        assertEquals("ACG", MolExporter.exportToFormat(read(">p\nACG\n", "fasta:peptide").get(0), "peptide:1").trim());
        // A sequence with no > header line is a format error.
        assertThrows(MolFormatException.class, () -> read("ACGT\n", "fasta"));
    }

    @Test
    void dictionariesHoldResiduesWithTheirLeavingGroups() {
        // The dictionary built with true holds the 20 standard amino acids.
        AminoAcidDictionary aa = Dictionaries.getAminoAcidDictionary(true);
        assertEquals(20, aa.size());
        assertEquals("Tryptophan", AminoAcidDictionary.getFullName("W"));
        SuperatomSgroup ala = aa.get("Ala");
        assertTrue(ala instanceof AminoAcidSgroup);
        assertEquals("A", ((AminoAcidSgroup) ala).getOneLetterName());
        // Attachment point 1 leaves a hydrogen (atomic number 1) and point 2 an oxygen (8): the
        // amine H and the carboxyl OH given up when peptide bonds form.
        assertEquals(1, ala.getAttachmentPoint(1).getLeavingGroupAtom().getAtno());
        assertEquals(8, ala.getAttachmentPoint(2).getLeavingGroupAtom().getAtno());
        // every lookup gives a copy
        assertFalse(aa.get("Ala") == aa.get("Ala"));
        // The dictionary built with false has as many entries as the first one has keys.
        assertEquals(aa.keySet().size(), Dictionaries.getAminoAcidDictionary(false).size());
        SuperatomSgroup dA = Dictionaries.getFastaDNADictionary().get("A");
        // The DNA adenosine's first attachment point leaves an oxygen.
        assertEquals(8, dA.getAttachmentPoint(1).getLeavingGroupAtom().getAtno());
        // ResidueRecognizer tells the DNA A from the RNA A and rejects the alanine.
        assertTrue(ResidueRecognizer.isDNA(dA));
        assertFalse(ResidueRecognizer.isRNA(dA));
        assertTrue(ResidueRecognizer.isRNA(Dictionaries.getFastaRNADictionary().get("A")));
        assertFalse(ResidueRecognizer.isDNA(ala));
    }
}
