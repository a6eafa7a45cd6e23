package beldetia.marvin.services;

import beldetia.formats.MolExporter;
import beldetia.struc.Molecule;

/**
 * This is a dynamic argument that exposes a molecule as string using
 * a molecule exporter format expression.
 */
public class MoleculeExporterArgument extends DynamicArgument<Molecule,String>
{

    /**
     * Constructor. The format for the molecule is set to SMILES by default.
     *
     * @see beldetia.formats.MolExporter
     */
    public MoleculeExporterArgument()
    {
        this("smiles");
    }

    /**
     * Constructor with the given format.
     *
     * @param format export format for the molecule.
     *
     * @see beldetia.formats.MolExporter
     */
    public MoleculeExporterArgument(String format)
    {
        super(format);
        // The type is fixed to String, so isValid depends only on the format expression being
        // non-blank.
        setType(String.class);
    }

    @Override
    public String evaluate(Molecule context)
    {
        String value = null;
        try
        {
            value = MolExporter.exportToFormat(context, getExpression());
        }
        catch (Exception e)
        {
            // Every export failure becomes an unchecked IllegalArgumentException that names the
            // format and keeps the original cause.
            throw new IllegalArgumentException("Can not export molecule as \"" + getExpression() + "\"", e);
        }
        return value;
    }
}
