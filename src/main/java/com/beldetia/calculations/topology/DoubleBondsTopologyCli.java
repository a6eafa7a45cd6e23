/*
 * Reads molecules from standard input until the importer returns null and finds the largest
 * conjugated system of each. For each one it writes a copy with that system's atoms colored, plus
 * its atom count and pi pair count as properties, to standard output in MRV format.
 */
package com.beldetia.calculations.topology;

import beldetia.formats.MolExporter;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

import java.io.IOException;

public class DoubleBondsTopologyCli {
    public static void main(String[] args) throws MolFormatException, IOException {
        // Any argument only prints the usage, because the tool reads its input from a pipe.
        if (args.length != 0) {
            System.out.println("Usage:");
            System.out.println("   cat molecules.smiles | conjugatedsystem >result.mrv");
            System.out.println("   cat molecules.smiles | conjugatedsystem | mview -");
            return;
        }
        MolImporter importer = new MolImporter(System.in);
        MolExporter exporter = new MolExporter(System.out, "mrv:P");
        Molecule mol = null;
        while ((mol=importer.read()) != null) {
            DoubleBondsTopology dbt = MoleculeTopologies.doubleBonds(mol);
            ConjugatedSystem cs = dbt.findLargestConjugatedSystem();
            Molecule resultMol = Utils.coloredMolecule(mol, cs.atomIndexes());
            resultMol.setProperty("CONJUGATED_SYSTEM_ATOMCOUNT", Integer.toString(cs.atomCount()));
            // Stored as "-1" when the pi electron count is odd.
            resultMol.setProperty("CONJUGATED_SYSTEM_PI_E_PAIR", Integer.toString(cs.piElectronPairs()));
            exporter.write(resultMol);
        }
        importer.close();
        exporter.close();
    }
}
