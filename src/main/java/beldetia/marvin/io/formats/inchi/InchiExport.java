package beldetia.marvin.io.formats.inchi;

import beldetia.formats.MolExporter;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.MolExportModule;
import beldetia.struc.Molecule;

import io.github.dan2097.jnainchi.InchiFlag;
import io.github.dan2097.jnainchi.InchiOptions;
import io.github.dan2097.jnainchi.InchiOutput;
import io.github.dan2097.jnainchi.InchiStatus;
import io.github.dan2097.jnainchi.JnaInchi;

import java.util.ArrayList;
import java.util.List;

/**
 * Writes the (standard) InChI of molecules through the InChI library (jna-inchi), from their
 * molfile. Options (after "inchi:"): the InChI flags by name, e.g. SNon, FixedH, RecMet, SUU;
 * AuxInfo writes the AuxInfo line too.
 */
public class InchiExport extends MolExportModule {

    private final List<InchiFlag> flags = new ArrayList<InchiFlag>();
    private boolean auxInfo = false;

    @Override
    public Object open(String fmtopts) throws MolExportException {
        flags.clear();
        auxInfo = false;
        return super.open(fmtopts);
    }

    @Override
    protected int parseOption(String opts, int i) throws IllegalArgumentException {
        int j = i;
        while (j < opts.length() && Character.isLetterOrDigit(opts.charAt(j))) {
            ++j;
        }
        String name = opts.substring(i, j);
        if (name.equals("AuxInfo")) {
            auxInfo = true;
            return j;
        }
        for (InchiFlag f : InchiFlag.values()) {
            if (f.name().equalsIgnoreCase(name)) {
                flags.add(f);
                return j;
            }
        }
        return super.parseOption(opts, i);
    }

    @Override
    public Object convert(Molecule mol) throws MolExportException {
        InchiOutput out = toInchi(preconvert(mol));
        String s = out.getInchi() + "\n";
        return auxInfo ? s + out.getAuxInfo() + "\n" : s;
    }

    /**
     * The InChI output of the library for the molecule.
     */
    protected InchiOutput toInchi(Molecule mol) throws MolExportException {
        // Kekulé form: the library reads no aromatic bond with the H of an [nH]
        String molfile = MolExporter.exportToFormat(mol, "mol:-a");
        InchiOptions.InchiOptionsBuilder b = new InchiOptions.InchiOptionsBuilder();
        if (!flags.isEmpty()) {
            b.withFlag(flags.toArray(new InchiFlag[flags.size()]));
        }
        InchiOutput out;
        try {
            out = JnaInchi.molToInchi(molfile, b.build());
        } catch (RuntimeException | LinkageError e) {
            throw new MolExportException("InChI library error: " + e.getMessage(), e);
        }
        if (out.getStatus() == InchiStatus.ERROR || out.getInchi() == null || out.getInchi().length() == 0) {
            throw new MolExportException("Cannot generate InChI: " + out.getMessage());
        }
        return out;
    }
}
