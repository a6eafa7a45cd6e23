package beldetia.util.iterator;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.LeavingGroupAtom;
import beldetia.struc.sgroup.MulticenterSgroup;

import com.beldetia.common.annotations.PublicAPI;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Container for iterators to iterate over atoms, bonds, <code>Sgroup</code>s, atom neighbours,
 * and/or rg-groups. Elements of atoms and bonds can be skipped.
 * @mx.api
 */
@PublicAPI
public class IteratorFactory {

  /** this and the following should be used */
  /** to set the bondRelatedBehavior of the iterator */

  /** bits not set */
  final static public int INCLUDE_ALL_BONDS = 0;  

  /** skip coordinate bonds */
  final static public int SKIP_COORDINATE_BONDS = 1;

  /** skip bonds that are not coordinate bonds */
  final static public int SKIP_COVALENT_BONDS = 2;

  /** returns a bond between the two neighbouring atoms for all
   * bonds that are coordinate bonds and bond to a multicenter atom:
   * bond <code>(a -- Fe[])</code> is replaced with
   * <code>(a -- b)</code> for all <code>b</code> neighbour of <code>Fe[]</code> */
  final static public int REPLACE_COORDINATE_BONDS = 4;
  
  
  /** this and the following should be used */
  /** to set the atomRelatedBehavior of the iterator */
  
  /** bits not set */
  final static public int INCLUDE_ALL_ATOMS = 0;  

  /** skip explicit hydrogens */
  final static public int SKIP_EXPLICIT_H = 1;

  /** skip multicenter atoms */
  final static public int SKIP_MULTICENTER = 2;

  /** skip lone pair atoms */
  final static public int SKIP_LONE_PAIR = 4;
  
  /** skip pseudo atoms */
  final static public int SKIP_PSEUDO_ATOM = 8;

  /**
   * @see #SKIP_MULTICENTER
   * @see #SKIP_LONE_PAIR
   * @see #SKIP_PSEUDO_ATOM
   * 
   * @deprecated renamed to INCLUDE_CHEMICAL_ATOMS_ONLY
   */
  @Deprecated
  final static public int INCLUDE_CHEMICAL_ATOMS = SKIP_MULTICENTER | SKIP_LONE_PAIR | SKIP_PSEUDO_ATOM;
  
  /**
   * @see #SKIP_MULTICENTER
   * @see #SKIP_LONE_PAIR
   * @see #SKIP_PSEUDO_ATOM
   * 
   * Renamed from INCLUDE_CHEMICAL_ATOMS
   */
  final static public int INCLUDE_CHEMICAL_ATOMS_ONLY = SKIP_MULTICENTER | SKIP_LONE_PAIR | SKIP_PSEUDO_ATOM;


  private int bondRelatedBehavior = INCLUDE_ALL_BONDS;
  private int atomRelatedBehavior = INCLUDE_ALL_ATOMS;

  private MoleculeGraph molecule = null;
  private boolean skip_multicenter = false;
  private boolean skip_lone_pair = false;
  private boolean skip_explicit_h = false;
  private boolean skip_pseudo_atom = false;

  private boolean skip_coordinate_bond = false;
  private boolean skip_covalent_bond = false;

  /** whether to replace atoms bonds to multicenter atom
   * with bond between the adjacent atom */
  private boolean replace_bonds_to_multicenter_with_secondary = false;


  public IteratorFactory(Molecule mol, int atomRelatedBehavior, int bondRelatedBehavior) {
    molecule = mol;

    this.bondRelatedBehavior = bondRelatedBehavior;
    this.atomRelatedBehavior = atomRelatedBehavior;

    skip_multicenter = (this.atomRelatedBehavior & SKIP_MULTICENTER) != 0;
    skip_lone_pair = (this.atomRelatedBehavior & SKIP_LONE_PAIR) != 0;
    skip_explicit_h = (this.atomRelatedBehavior & SKIP_EXPLICIT_H) != 0;
    skip_pseudo_atom = (this.atomRelatedBehavior & SKIP_PSEUDO_ATOM) != 0;
    
    skip_coordinate_bond = (this.bondRelatedBehavior & SKIP_COORDINATE_BONDS) != 0;

    skip_covalent_bond = (this.bondRelatedBehavior & SKIP_COVALENT_BONDS) != 0;
    
    replace_bonds_to_multicenter_with_secondary = (this.bondRelatedBehavior & REPLACE_COORDINATE_BONDS) != 0;
  }


  /**
   * Using this constructor means no skip flags are set, so only the overridable hooks filter
   * anything.
   */
  public IteratorFactory(Molecule mol) {
    molecule = mol;
  }

  
  public IteratorFactory(MoleculeGraph mol) {
    molecule = mol;
  }  
  

  public AtomIterator createAtomIterator() {
    return new AtomIterator();
  }
  
  
  public BondIterator createBondIterator() {
    return new BondIterator();
  }
  
  
  public SgroupIterator createSgroupIterator() {
    return new SgroupIterator();
  }
  
  
  public AtomNeighbourIterator createAtomNeighbourIterator(MolAtom atom) {
    return new AtomNeighbourIterator(atom);
  }
  
  
  public BondNeighbourIterator createBondNeighbourIterator(MolAtom atom) {
    return new BondNeighbourIterator(atom);
  }
  
  
  public RxnComponentIterator createRxnComponentIterator() {
    return new RxnComponentIterator();
  }


  public RgComponentIterator createRgComponentIterator() {
    return new RgComponentIterator();
  }
  
  
  /** 
   * Override to exclude atoms. Only atoms for which <code>isExcludedAtom</code> is false 
   * will be returned by the iterator. 
   */
  public boolean isExcludedAtom(MolAtom atom) {
    return false;
  }
  
  
  /** 
   * Override to exclude bonds. Only bonds for which <code>isExcludedBond</code> is false 
   * will be returned by the iterator. 
   */
  public boolean isExcludedBond(MolBond bond) {
    return false;
  }
  
  
  /**
   * @return number of atoms to be iterated over
   */
  public int numberOfAtoms() {  
    // Counts by walking a fresh iterator, so each call is linear in the molecule size and reflects
    // the current overrides.
    return numberOf(new AtomIterator());
  }


  /**
   * @return number of bonds to be iterated over
   */
  public int numberOfBonds() {
    return numberOf(new BondIterator());
  }


  /**
   * @return number of neighbours for the given atom
   */
  public int numberOfNeighbours(MolAtom atom) {
    // Counts both real and secondary neighbour bonds that pass the filters.
    return numberOf(new BondNeighbourIterator(atom));
  }


  private int numberOf(Iterator<?> it) {
    int num = 0;
    while (it.hasNext()) {
      it.next();
      ++num;
    }
    return num;
  }


  private boolean isExcludedAtomPrivate(MolAtom atom) {
    // A behaviour of 0 leaves only the overridable isExcludedAtom check.
    if (atomRelatedBehavior != 0) {
      // 137: multicenter atom
      if (skip_multicenter && atom.getAtno() == 137) {
        return true;
      }
      if (skip_pseudo_atom && atom.isPseudo()) {
        return true;
      }
      // 130: lone pair
      if (skip_lone_pair && atom.getAtno() == 130) {
        return true;
      }
      if (skip_explicit_h && atom.getAtno() == 1) {
        return true;
      }
    }

    return isExcludedAtom(atom);
  }


  private boolean isExcludedBondPrivate(MolBond bond) {
    if (bondRelatedBehavior != 0) {
      if (skip_coordinate_bond && bond.isCoordinate()) {
        return true;
      }
      if (skip_covalent_bond && !bond.isCoordinate()) {
        return true;
      }
      // Bonds to a multicenter atom are dropped, since the secondary bonds stand in for them.
      if (replace_bonds_to_multicenter_with_secondary && bond.isCoordinate() &&
          (bond.getAtom1().getAtno() == 137 || bond.getAtom2().getAtno() == 137)) {
        return true;
      }
    }
    return isExcludedBond(bond);
  }


  abstract public class NeighbourIterator<E> implements Iterator<E> {
    
    protected MolAtom atom = null;
    protected int currentBond = 0;
    
    
    protected List<MolBond> secondaryBonds = new ArrayList<MolBond>();


    public NeighbourIterator(MolAtom atom) {
      this.atom = atom;
      // Secondary bonds need Sgroup lookups, which only a Molecule offers; for any other graph the
      // list stays empty and only real bonds are iterated.
      if (molecule instanceof Molecule) {
        generateSecondaryBonds();
      }
      // An excluded central atom gets an exhausted iterator by moving the cursor straight to the
      // end.
      if (isExcludedAtomPrivate(atom)) {
        currentBond = getBondCount();
      } else {
        // Starts from -1 so that nextBondIndex lands on the first bond that passes the filters, or
        // on the bond count when none does.
        currentBond = nextBondIndex(currentBond - 1);
      }
    }


    private int getBondCount() {
      return atom.getBondCount() + secondaryBonds.size();
    }


    protected MolBond getBond(int index) {
      if (index < atom.getBondCount()) {
        return atom.getBond(index);
      } else {
        return secondaryBonds.get(index - atom.getBondCount());
      }
    }


    /**
     * Generate secondary bonds from the bonds of a multicenter atom.
     */
    private void generateSecondaryBonds() {
      // Replacement is ignored when coordinate bonds are skipped anyway, since the replaced bonds
      // would be filtered out too.
      if (replace_bonds_to_multicenter_with_secondary && !skip_coordinate_bond) {
        // If the atom belongs to a multicenter Sgroup whose center has only coordinate bonds, the
        // atom gains a bond to every coordinate partner of that center.
        MolAtom center = getSecondaryNeighbour(atom);
        if (center != null) {
          for (int j=0; j < center.getBondCount(); ++j) {
            if (center.getBond(j).isCoordinate()) {
              MolAtom otherAtom = center.getBond(j).getOtherAtom(center);
              // Each secondary bond is a new MolBond built on the fly; it belongs to no molecule,
              // and removing it through the graph is not possible.
              secondaryBonds.add(new MolBond(atom, otherAtom, 9));
            }
          }
        }
        for (int i=0; i < atom.getBondCount(); ++i) {
          MolBond bond = atom.getBond(i);
          if (bond.isCoordinate()) {
            MolAtom otherAtom = bond.getOtherAtom(atom);
            // A coordinate bond to a multicenter atom (atomic number 137) becomes one bond from
            // each member of the center's Sgroup to this atom.
            if (otherAtom.getAtno() == 137) {
              // Assumes every multicenter atom lies in a multicenter Sgroup; a null result here
              // throws NullPointerException.
              MulticenterSgroup sgroup = ((Molecule)molecule).findContainingMulticenterSgroup(otherAtom);
              for (int j=0; j < sgroup.getAtomCount(); ++j) {
                secondaryBonds.add(new MolBond(sgroup.getAtom(j), atom, 9));
              }
            }
          }
        }
      }
    }


    private MolAtom getSecondaryNeighbour(MolAtom atom) {
      Sgroup sgroup = ((Molecule)molecule).findSmallestSgroupContaining(atom);
      // 14: multicenter Sgroup
      if (sgroup != null && sgroup.getType() == 14) {
        MulticenterSgroup msgroup = (MulticenterSgroup) sgroup;
        MolAtom center = msgroup.getCentralAtom();
        // The center is used only when it has bonds and its Sgroup has no non-coordinate bond.
        if (center != null && center.getBondCount() > 0 && !msgroup.hasNonCoordinateBond()) {
          return center;
        }
      }
      return null;
    }


    @Override
    public boolean hasNext() {
      return currentBond < getBondCount();
    }


    protected int nextBondIndex(int index) {
      MolBond bond;
      // Runs over real and secondary bonds, so secondary bonds are filtered too; hasNext compares
      // against the same total.
      do {
        if (++index >= getBondCount()) {
          return index;
        }
        bond = getBond(index);
      } while (isExcludedBondPrivate(bond) || isExcludedAtomPrivate(bond.getOtherAtom(atom)));

      return index;
    }

    
    @Override
    public void remove() {
      throw new UnsupportedOperationException();
    }
    
  } // class NeighbourIterator
  
  
  public class AtomIterator implements Iterator<MolAtom> {
    private int currentAtom;
    private boolean nextCalled = false;

    
    public AtomIterator() {
      currentAtom = -1;      
    }

    
    @Override
    public boolean hasNext() {
      // hasNext only looks ahead and never moves the cursor, so calling it repeatedly is harmless;
      // the cost is one extra filter scan per next().
      return nextAtomIndex(currentAtom) < molecule.getAtomCount();
    }


    private int nextAtomIndex(int index) {
      do {
        ++index;
      } while (index < molecule.getAtomCount() &&
               isExcludedAtomPrivate(molecule.getAtom(index))
               );
      return index;
    }


    @Deprecated
    public MolAtom nextAtom() {
      // Unlike next(), this neither checks hasNext nor sets nextCalled, so remove() after it
      // throws, and past the end the index is out of range.
      currentAtom = nextAtomIndex(currentAtom);
      return molecule.getAtom(currentAtom);
    }


    /**
     * @return next atom to be returned
     * @throws NoSuchElementException if iterator has no more atoms
     */
    @Override
    public MolAtom next() {
      if (hasNext()) {
        currentAtom = nextAtomIndex(currentAtom);    
        nextCalled = true;
        return molecule.getAtom(currentAtom);    
      } else {
        throw new NoSuchElementException();
      }
    }
    
    
    /**
     * Remove atom from the molecule.
     * @throws IllegalStateException if <code>next</code> has not been called
     */
    @Override
    public void remove() {
      if (nextCalled) {
        MolAtom nextAtom = null;  // next atom -after deletion- that should be set to current
        int index;
        // The next remaining atom is found before deletion so the cursor can be rebuilt from its
        // new index; leaving group atoms are passed over in this search.
        for (index = currentAtom+1; index < molecule.getAtomCount(); ++index) {
          if (!(molecule.getAtom(index) instanceof LeavingGroupAtom)) {
            break;            
          }
        }
        if (index < molecule.getAtomCount()) {
          nextAtom = molecule.getAtom(index);
        }
        // In a SelectionMolecule the atom is also removed from its parent graph first, so the
        // deletion reaches the underlying molecule.
        if (molecule instanceof SelectionMolecule) {
          MolAtom atom = molecule.getAtom(currentAtom);
          MoleculeGraph parent = atom.getParent();
          if (parent != null) {
            parent.removeAtom(atom);
          }
        }
        molecule.removeAtom(currentAtom);
        if (nextAtom != null) {
          // Shifts the cursor back by however far the next atom moved. For example, with
          // currentAtom 3 and next atom at index 4 moving to 3, the cursor becomes 2, and the next
          // call returns the atom now at 3.
          currentAtom -= index - molecule.indexOf(nextAtom);
        }
        // Keeps the cursor at or above -1, the value before the first atom.
        if (currentAtom < -1) {
          currentAtom = -1;
        }
        // A second remove() without a new next() throws IllegalStateException.
        nextCalled = false;
      } else {
        throw new IllegalStateException();
      }
    }      

  } // class AtomIterator
  

  public class BondIterator implements Iterator<MolBond> {
    
    private int currentBond;
    private boolean nextCalled = false;
    
    
    /** secondary bonds are bonds that replace bonds to multicenter atoms */
    protected List<MolBond> secondaryBonds = new ArrayList<MolBond>();
    
    
    public BondIterator() {
      // Secondary bonds are computed once at construction; later changes to the molecule do not
      // update them.
      if (molecule instanceof Molecule) {
        generateSecondaryBonds();
      }
      currentBond = -1;      
    }
    
    
    private int getBondCount() {
      return molecule.getBondCount() + secondaryBonds.size();
    }


    protected MolBond getBond(int index) {
      if (index < molecule.getBondCount()) {
        return molecule.getBond(index);
      } else {
        return secondaryBonds.get(index - molecule.getBondCount());
      }
    }


    /**
     * Generate bonds which replace bonds to multicenter atoms.
     */
    private void generateSecondaryBonds() {
      if (replace_bonds_to_multicenter_with_secondary && !skip_coordinate_bond) {
        for (int i=0; i < molecule.getBondCount(); ++i) {
          MolBond bond = molecule.getBond(i);
          if (bond.isCoordinate()) {
            MolAtom atom1 = bond.getAtom1();
            MolAtom atom2 = bond.getAtom2();
            if (atom1.getAtno() == 137 || atom2.getAtno() == 137) {
              // A coordinate bond between two multicenter atoms becomes the cross product of both
              // Sgroups; for example, Sgroups of 2 and 3 atoms give 6 bonds.
              if (atom1.getAtno() == 137 && atom2.getAtno() == 137) {
                MulticenterSgroup sg1 = ((Molecule)molecule).findContainingMulticenterSgroup(atom1);
                MulticenterSgroup sg2 = ((Molecule)molecule).findContainingMulticenterSgroup(atom2);
                for (int j=0; j < sg1.getAtomCount(); ++j) {
                  for (int k=0; k < sg2.getAtomCount(); ++k) {
                    secondaryBonds.add(new MolBond(sg1.getAtom(j), sg2.getAtom(k), 9));
                  }
                }
              } else if (atom1.getAtno() == 137) {
                MulticenterSgroup sg = ((Molecule)molecule).findContainingMulticenterSgroup(atom1);
                for (int j=0; j < sg.getAtomCount(); ++j) {
                  secondaryBonds.add(new MolBond(sg.getAtom(j), atom2, 9));
                }
              } else if (atom2.getAtno() == 137) {
                MulticenterSgroup sg = ((Molecule)molecule).findContainingMulticenterSgroup(atom2);
                for (int j=0; j < sg.getAtomCount(); ++j) {
                  secondaryBonds.add(new MolBond(atom1, sg.getAtom(j), 9));
                }
              }
            }
          }
        }
      }
    }


    /**
     * Remove current bond from the molecule.
     * @throws IllegalStateException if <code>next</code> has not been called
     */
    @Override
    public void remove() {
      if (nextCalled) {
        if (molecule instanceof SelectionMolecule) {
          // currentBond may point into the secondary list; only real bond indices are valid for
          // removal from the molecule.
          MolBond bond = molecule.getBond(currentBond);
          MoleculeGraph parent = bond.getParent();
          if (parent != null) {
            parent.removeBond(bond);
          }
        }
        molecule.removeBond(currentBond);
        // Stepping back one keeps the next call on the bond that moved into the removed slot.
        currentBond--;
        nextCalled = false;
      } else {
        throw new IllegalStateException();
      }
    }

    
    @Override
    public boolean hasNext() {
      return nextBondIndex(currentBond) < getBondCount();
    }


    private int nextBondIndex(int index) {
      MolBond bond;
      do {
        // Runs over real and secondary bonds, so secondary bonds are filtered too.
        if (++index >= getBondCount()) {
          return index;
        }
        bond = getBond(index);
      } while (isExcludedBondPrivate(bond) ||
                isExcludedAtomPrivate(bond.getAtom1()) ||
                isExcludedAtomPrivate(bond.getAtom2())
                );
      return index;
    }


    @Deprecated
    public MolBond nextBond() {
      // Moves the cursor to the next bond that passes the filters and returns it.
      currentBond = nextBondIndex(currentBond);
      return getBond(currentBond);
    }


    @Override
    public MolBond next() {
      if (hasNext()) {
        currentBond = nextBondIndex(currentBond);
        nextCalled = true;
        return getBond(currentBond);
      } else {
        throw new NoSuchElementException();
      }
    }

  } // class BondIterator
  

  public class SgroupIterator implements Iterator<Sgroup> {

    private int currentSgroup;  // index of the last returned sgroup
    private boolean nextCalled = false;
    private Molecule mol;
    

    public SgroupIterator() {
      currentSgroup = -1;
      if (molecule instanceof Molecule) {
        mol = (Molecule)molecule;
      } else {
        // With no Molecule, an empty one is used so the iterator has no elements.
        mol = new Molecule();
      }
    }


    private int nextSgroupIndex(int index) {
      // Sgroups are never filtered; each index in turn is returned.
      ++index;
      return index;
    }

    
    @Override
    public boolean hasNext() {
      return nextSgroupIndex(currentSgroup) < mol.getSgroupCount();
    }

    
    /**
     * @return next sgroup to be returned
     * @throws NoSuchElementException if iterator has no more sgroups
     */
    @Override
    public Sgroup next() {
      if (hasNext()) {
        currentSgroup = nextSgroupIndex(currentSgroup);
        nextCalled = true;
        return mol.getSgroup(currentSgroup);
      } else {
        throw new NoSuchElementException();
      }
    }
    

    /**
     * Remove current sgroup from the molecule.
     * @throws IllegalStateException if <code>next</code> has not been called
     */
    @Override
    public void remove() {
      if (nextCalled) {
        // After ungrouping, the later Sgroups shift down, so the cursor steps back one to avoid
        // skipping one.
        mol.ungroupSgroup(currentSgroup, 0);
        currentSgroup--;
        nextCalled = false;
      } else {
        throw new IllegalStateException();
      }
    }
    
  } // class SgroupIterator


  public class AtomNeighbourIterator extends NeighbourIterator<MolAtom> {
    
    public AtomNeighbourIterator(MolAtom atom) {
      super(atom);
    }
    
    
    @Deprecated
    public MolAtom nextAtom() {
      // The cursor always holds the next valid index already, so the value is read before it moves
      // forward.
      int index = currentBond;
      currentBond = nextBondIndex(currentBond);
      return getBond(index).getOtherAtom(atom);
    }


    @Override
    public MolAtom next() {
      if (hasNext()) {
        int index = currentBond;
        currentBond = nextBondIndex(currentBond);
        return getBond(index).getOtherAtom(atom);
      } else {
        throw new NoSuchElementException();
      }
    }
    
  } // class AtomNeighbourIterator


  public class BondNeighbourIterator extends NeighbourIterator<MolBond> {

    public BondNeighbourIterator(MolAtom atom) {
      super(atom);
    }

    
    @Deprecated
    public MolBond nextBond() {
      int index = currentBond;
      currentBond = nextBondIndex(currentBond);
      return getBond(index);
    }


    @Override
    public MolBond next() {
      if (hasNext()) {
        int index = currentBond;
        currentBond = nextBondIndex(currentBond);
        return getBond(index);
      } else {
        throw new NoSuchElementException();
      }
    }
    
  } // class BondNeighbourIterator


  public class RxnComponentIterator implements Iterator<Molecule> {
    int index = 0;

    private int nr = 0;
    /**
     * Components are indexed as reactants in [0, nr), products in [nr, m), agents in [m, n).
     */
    private int m = 0;   // nr + nproduct
    private int n = 0;   // nr + nproduct + nagent

    // the molecule to be iterated over
    private RxnMolecule rxn = null;


    public RxnComponentIterator() {
      // For any other graph all counts stay 0 and the iterator is empty.
      if (molecule instanceof RxnMolecule) {
        rxn = (RxnMolecule)molecule;
        nr = rxn.getReactantCount();
        int np = rxn.getProductCount();
        int na = rxn.getAgentCount();
        m = nr + np;
        n = m + na;
      }
    }
    
    
    @Deprecated
    public Molecule nextComponent() { 
      Molecule component = null;

      if (index < nr) {
        component = rxn.getReactant(index);
      } else if (index < m) {
        component = rxn.getProduct(index - nr);
      } else {
        component = rxn.getAgent(index - m);
      }
      index++;

      return component;
    }


    @Override
    public boolean hasNext() {
      return index < n;
    }


    /**
     * @return next component to be returned
     * @throws NoSuchElementException if iterator has no more components
     */
    @Override
    public Molecule next() {
      if (hasNext()) {
        Molecule component = null;
        if (index < nr) {
          component = rxn.getReactant(index);
        } else if (index < m) {
          component = rxn.getProduct(index - nr);
        } else {
          component = rxn.getAgent(index - m);
        }
        index++;
        return component;
      } else {
        throw new NoSuchElementException();
      }
    }


    /**
     * @throws UnsupportedOperationException
     */
    @Override
    public void remove() {
      throw new UnsupportedOperationException();
    }

  } // class RxnComponentIterator


  public class RgComponentIterator implements Iterator<Molecule> {
    
    /* the molecule to be iterated over */
    private RgMolecule rgm = null;

    /* Rgroup currently indexed; 0 =< current_rgroup < rgroupCount  */
    private int current_rgroup = 0;
    /* the member of the current rgroup that will be returned 
     * 0 <= current_member < memberCount 
     */
    private int current_member = 0;

    private int rgroup_count = 0;


    public RgComponentIterator() {
      if (molecule instanceof RgMolecule) {
        rgm = (RgMolecule)molecule;
        rgroup_count = rgm.getRgroupCount();
      }
    }
    

    @Override
    public boolean hasNext() {
      // rgm is only read when rgroup_count is above 0, which needs an RgMolecule, so the short
      // circuit keeps it from being null here. A group with no members ends the iteration early,
      // and later groups are not reached.
      return (current_rgroup < rgroup_count) && 
             (current_member < rgm.getRgroupMemberCount(current_rgroup));
    }


    @Deprecated
    public Molecule nextComponent() {
      Molecule component = rgm.getRgroupMember(current_rgroup, current_member);
    
      ++current_member;
      if (current_member >= rgm.getRgroupMemberCount(current_rgroup)) {
        ++current_rgroup;
        current_member = 0;
      }
      
      return component;
    }


    /**
     * @throws NoSuchElementException if iterator has no more components
     */
    @Override
    public Molecule next() {
      if (hasNext()) {
        Molecule component = rgm.getRgroupMember(current_rgroup, current_member);
    
        ++current_member;
        // When the members of a group run out, the cursor moves to member 0 of the next group.
        if (current_member >= rgm.getRgroupMemberCount(current_rgroup)) {
          ++current_rgroup;
          current_member = 0;
        }
      return component;
      } else {
        throw new NoSuchElementException();
      }
    }


    /**
     * @throws UnsupportedOperationException
     */
    @Override
    public void remove() {
      throw new UnsupportedOperationException();
    }
    
  } // class RgComponentIterator

}
