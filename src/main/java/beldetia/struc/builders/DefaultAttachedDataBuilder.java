/*
 * Builds one DataSgroup that holds a named data value for a molecule. There are two modes: without
 * a parent sgroup the data attaches to atoms added by index, and with one it becomes a child of
 * that sgroup and must hold no atoms. Setters write the name, context, placement, units, tag,
 * query operator, value and coordinates into the data sgroup until add() registers it with the
 * molecule. After that, every setter and add() throw IllegalStateException. Placement starts as
 * absolute in both constructors.
 */
package beldetia.struc.builders;

import beldetia.core.builders.AttachedDataBuilder;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.DataSgroup;

public class DefaultAttachedDataBuilder implements AttachedDataBuilder<Integer> {
    
    /** The new constructed Data S-group. */
    private final transient DataSgroup dataSgroup;
    
    /** The molecule containing the attached data. */
    private final transient Molecule molecule;

    /** The sgroup the attached data will belong to. */
    private transient Sgroup sgroup;

    /** Set to true if the attached data was constructed. */
    private transient boolean constructed = false;
    
    /**
     * Constructor for the attached data builder.
     * @param mol The molecule the new attached data will be added.
     */
    public DefaultAttachedDataBuilder(Molecule mol) {
        // Absolute placement is the default until setPlacement changes it.
        dataSgroup = new DataSgroup(mol);
        this.molecule = mol;
        this.dataSgroup.setAbsolutePlacement(true);
    }

    /**
     * Constructor for the attached data builder. 
     * @param mol The molecule the new attached data will be added.
     * @param sgroup The sgroup the new attached data belongs to.
     */
    public DefaultAttachedDataBuilder(Molecule mol, Sgroup sgroup) {
        dataSgroup = new DataSgroup(mol);
        this.molecule = mol;
        // A non-null sgroup selects the child mode in add().
        this.sgroup = sgroup;
        this.dataSgroup.setAbsolutePlacement(true);
    }

    /**
     * @inheritDoc
     */
    @Override
    public void addAtom(Integer atomIndex) {
        if (constructed) {
            throw new IllegalStateException("The attached data was added to the molecule" +
                    "already. It is not possible to change it.");
        }
        // The index refers to the molecule given to the constructor.
        MolAtom atom = molecule.getAtom(atomIndex);
        // Duplicates are skipped, so adding index 2 twice puts the atom in once.
        if (!dataSgroup.contains(atom)) {
            dataSgroup.add(atom);
        }
    }

    /**
     * @inheritDoc
     */
    @Override
    public void setName(String name) {
        if (constructed) {
            throw new IllegalStateException("The attached data was added to the molecule" +
                    "already. It is not possible to change it.");
        }
        dataSgroup.setFieldName(name);
    }

    /**
     * @inheritDoc
     */
    @Override
    public void setContext(AttachedDataBuilder.ContextType context) {
        if (constructed) {
            throw new IllegalStateException("The attached data was added to the molecule" +
                    "already. It is not possible to change it.");
        }
        // The stored context is the ordinal of the builder's own enum constant, so reordering
        // ContextType changes the integers written to the data sgroup.
        switch (context) {
            case ATOM:
                this.dataSgroup.setContext(AttachedDataBuilder.ContextType.ATOM.ordinal());
                break;
            case BOND:
                this.dataSgroup.setContext(AttachedDataBuilder.ContextType.BOND.ordinal());
                break;
            case SINGLEBOND:
                this.dataSgroup.setContext(AttachedDataBuilder.ContextType.SINGLEBOND.ordinal());
                break;
            case DOUBLEBOND:
                this.dataSgroup.setContext(AttachedDataBuilder.ContextType.DOUBLEBOND.ordinal());
                break;
            case FRAGMENT:
                this.dataSgroup.setContext(AttachedDataBuilder.ContextType.FRAGMENT.ordinal());
                break;
            case GROUP:
                this.dataSgroup.setContext(AttachedDataBuilder.ContextType.GROUP.ordinal());
                break;
            default:
                throw new IllegalArgumentException("Unknown context type");
        }
    }

    /**
     * @inheritDoc
     */
    @Override
    public void setPlacement(boolean placement) {
        if (constructed) {
            throw new IllegalStateException("The attached data was added to the molecule" +
                    "already. It is not possible to change it.");
        }
        this.dataSgroup.setAbsolutePlacement(placement);
    }

    /**
     * @inheritDoc
     */
    @Override
    public void setUnits(String units) {
        if (constructed) {
            throw new IllegalStateException("The attached data was added to the molecule" +
                    "already. It is not possible to change it.");
        }
        this.dataSgroup.setUnits(units);
    }

    /**
     * @inheritDoc
     */
    @Override
    public void setTag(char tag) {
        if (constructed) {
            throw new IllegalStateException("The attached data was added to the molecule" +
                    "already. It is not possible to change it.");
        }
        // The tag is stored as given, with no check on the character.
        this.dataSgroup.setTag(tag);
    }

    /**
     * @inheritDoc
     */
    @Override
    public void setQueryOperator(AttachedDataBuilder.OperatorType queryOp) {
        if (constructed) {
            throw new IllegalStateException("The attached data was added to the molecule" +
                    "already. It is not possible to change it.");
        }
        // Each operator becomes a fixed string, such as "<=" for LESSOREQUAL or "between" for
        // BETWEEN.
        switch (queryOp) {
            case LESS:
                this.dataSgroup.setQueryOp("<");
                break;
            case GREATER:
                this.dataSgroup.setQueryOp(">");
                break;
            case LESSOREQUAL:
                this.dataSgroup.setQueryOp("<=");
                break;
            case GREATEROREQUAL:
                this.dataSgroup.setQueryOp(">=");
                break;
            case LESSGREATER:
                this.dataSgroup.setQueryOp("<>");
                break;
            case BETWEEN:
                this.dataSgroup.setQueryOp("between");
                break;
            case LIKE:
                this.dataSgroup.setQueryOp("like");
                break;
            case CONTAINS:
                this.dataSgroup.setQueryOp("contains");
                break;
            case EQUALS:
                this.dataSgroup.setQueryOp("=");
                break;
            default:
                throw new IllegalArgumentException("Unknown query operator type.");
        }
    }

    /**
     * @inheritDoc
     */
    @Override
    public void setValue(String value) {
        if (constructed) {
            throw new IllegalStateException("The attached data was added to the molecule" +
                    "already. It is not possible to change it.");
        }
        this.dataSgroup.setData(value);
    }

    /**
     * @inheritDoc
     */
    @Override
    public void add() {
        if (constructed) {
            throw new IllegalStateException("The attached data was added to the molecule" +
                    "already. It is not possible to add it again.");
        }
        
        // Atom mode needs at least one atom; the group is embedded into the molecule before the
        // molecule registers it.
        if (sgroup == null) {
            if (this.dataSgroup.getAtomCount() == 0) {
                throw new IllegalStateException("The Datasgroup contains no atoms.");
            }
            SgroupEmbedder.embedGroup(this.molecule, this.dataSgroup);
            molecule.addSgroup(this.dataSgroup, true);
        } else {
            // Child mode refuses atoms, so addAtom calls and a parent sgroup are mutually
            // exclusive.
            if (this.dataSgroup.getAtomCount() > 0) {
                throw new IllegalStateException("The Datasgroup contains atoms.");
            }
            sgroup.addChildSgroup(this.dataSgroup);
            molecule.addSgroup(this.dataSgroup, true);
        }
        // Reached only when no check above threw, so a refused add leaves the builder editable.
        constructed = true;
    }

    /**
     * @inheritDoc
     */
    @Override
    public void setCoordinates(double x, double y) {
        if (constructed) {
            throw new IllegalStateException("The attached data was added to the molecule" +
                    "already. It is not possible to change it.");
        }
        // The x and y values go straight to the data sgroup; this builder records no dimension for
        // them.
        dataSgroup.setX(x);
        dataSgroup.setY(y);
    }
}
