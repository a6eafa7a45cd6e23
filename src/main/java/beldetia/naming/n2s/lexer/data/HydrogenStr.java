/*
 * A hydrogen structure token that is never a parent and matches no locant. With a locant it
 * connects as usual. Otherwise it neutralizes and removes the parent's esterification point or, if
 * there is none, adds a positively charged hydrogen atom to the parent molecule.
 */
package beldetia.naming.n2s.lexer.data;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

public class HydrogenStr extends StructureToken {
	HydrogenStr(String name, String struc) {
		super(name, struc);
	}

	@Override
   public boolean cannotBeParent(){
      return true; 
   }
   
    @Override
    public boolean hasLocant(Locant l, boolean strictGreek){
       return false;
    }

	@Override
	public void connectToParent(Str parent){
		if(hasLocant()){
			super.connectToParent(parent);
			return;
		}
		Molecule m = parent.getMol();
		MolAtom a = parent.getEsterificationPoint();
		if(a != null){
			parent.removeEsterificationPoint(a);
			a.setCharge(0);
			return;
		}
		MolAtom h = new MolAtom(1);
		h.setCharge(1);
		m.add(h);
	}
}
