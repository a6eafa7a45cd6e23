/*
 * Models hydro, dehydro and indicated-hydrogen tokens such as "1H", applied to a parent structure
 * as a modifier. Dehydro locants come in pairs, each naming a bond whose order is raised. Other
 * locants either make a double bond between two given atoms single or add one hydrogen to each
 * given atom. A token without locants changes nothing and apply returns false.
 */
package beldetia.naming.n2s.lexer.data;

import beldetia.naming.n2s.lexer.LocantLexer;
import beldetia.naming.n2s.parser.Modifier;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;

import java.util.ArrayList;

public class Hydro extends Token implements Modifier<Str>{
	private boolean isDehydro = false;
	private LocantList locants;

	public Hydro(LocantList locants){
		this.locants = locants;
		name = "H";		
	}
	
	public Hydro(int locant){
		this(locant, 0);
	}
	public Hydro(int locant, int parent){
		this.locants = LocantList.simpleList(new SimpleLocant(locant, parent));
		name = "H";
	}
		
	/**
	 * A plain "hydro" or "dehydro" name leaves locants null. Otherwise a string ending in h or H,
	 * as "2H", loses its last character and the rest is parsed as one simple locant. Anything else
	 * leaves name and locants unset.
	 */
	public Hydro(String name, String hydroString){
		if(name.equalsIgnoreCase("hydro")){
			this.name = name;
			this.locants = null;
		}else if(name.equalsIgnoreCase("dehydro")){
			this.name = name;
			isDehydro = true;
			this.locants = null;
		} else if(hydroString.endsWith("h") || hydroString.endsWith("H")){
			this.name = "H";
			String locant = hydroString.substring(0, hydroString.length() - 1);
			locants = LocantList.simpleList(LocantLexer.parseSimpleLocant(locant));
		}
	}
	
	boolean isHydro(){
		return !isDehydro;
	}
	
	boolean isDehydro(){
		return isDehydro;
	}
		
	public LocantList getLocants(){
		return locants;
	}

	public void setLocants(LocantList locants){
		this.locants = locants;
	}
	
	@Override
	public String toString(){
		if(locants == null) return name;
		String loc = locants.toString();
		// A locant list that prints as "0" is dropped, leaving only the name.
		return loc.equals("0") ? name : loc + name;
	}

	@Override
	public String getValue(){
		return "" + toString();
	}
	
	@Override
	public java.lang.String getTypeInString(){
		return name;
	}
	
	public Hydro cloneToken(){
		// The copy shares the same LocantList object.
		Hydro h = new Hydro(name, "H");
		h.locants = locants;
		h.isDehydro = isDehydro;
		return h;
	}

	public SimpleLocant getLocant() {
		throw new RuntimeException();
	}

	public void setLocant(SimpleLocant locant) {
		throw new RuntimeException();
	}
	
	@Override
	public boolean apply(Str parent, int pass) {
		if(this.locants == null){
			return false;
		}
		if(isDehydro){
			// each locant pair marks a bond whose order is raised
			ArrayList<Locant> locants = getLocants().getLocantsList();
			// Example: locants 1,2,3,4 raise bonds 1-2 and 3-4. An odd count throws before any
			// bond changes.
			if(locants.size() % 2 != 0){
				throw new RuntimeException("Even locant list expected: " + this);
			}
			for(int i = 0; i < locants.size(); i += 2){
				MolAtom a1 = parent.getAtom(locants.get(i));
				MolAtom a2 = parent.getAtom(locants.get(i + 1));
				MolBond b = a1.getBondTo(a2);
				switch(b.getType()){
				case MolBond.SINGLE:
					b.setType(MolBond.DOUBLE);
				break;
				
				case MolBond.DOUBLE:
					b.setType(MolBond.TRIPLE);
					break;
					
				// An aromatic bond becomes triple only after each end's other aromatic bond is
				// made single. Each end must have exactly two bonds, or setOtherBondToSingle
				// throws.
				case MolBond.AROMATIC:
					setOtherBondToSingle(a1, b);
					setOtherBondToSingle(a2, b);
					b.setType(MolBond.TRIPLE);
				break;
					
				default:
					throw new RuntimeException("Cannot apply " + this + " to unexpected bond type: " + b.getType());
				}
			}			
		}else{
			MolAtom[] atoms = parent.getAllAtoms(this.locants);
			hydrogenize(atoms, parent);
		}
		return true;
	}	

	private void setOtherBondToSingle(MolAtom atom, MolBond b) {
		if(atom.getBondCount() != 2){
			throw new RuntimeException("Unexpected bond count while applying " + this + ": " + atom.getBondCount());
		}
		for(MolBond other: atom.bonds()){
			if(other == b){
				continue;
			}
			if(other.getType() != MolBond.AROMATIC){
				continue;
			}
			other.setType(MolBond.SINGLE);
		}
	}

	@Override
	public int priority(){
		return 30;
	}	
	
	/**
	 * E.g. 1H
	 * If two atoms are given and they are joined by a double bond, that bond becomes single;
	 * otherwise one hydrogen is added to every given atom.
	 */
	private void hydrogenize(MolAtom[] atoms, Str parent) {
		// Example: atoms 1 and 2 sharing a double bond get that bond made single and receive no
		// hydrogens.
		if(atoms.length == 2){
			MolBond b = atoms[0].getBondTo(atoms[1]);
			if(b != null && b.getType() == MolBond.DOUBLE){
				b.setType(MolBond.SINGLE);
				return;
			}
		}
		for(MolAtom a: atoms){
			parent.hydrogenize(a, 1);
		}
	}
}
