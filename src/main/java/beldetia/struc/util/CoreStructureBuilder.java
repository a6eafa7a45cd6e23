/*
 * Static factory methods build small test molecules, reactions, R-group structures and s-group
 * fixtures. Each one creates atoms, adds them and their bonds to a Molecule or MoleculeGraph, and
 * then, where needed, groups atoms into s-groups, sets coordinates or stereo flags and runs a
 * valence check. Builders reuse each other: the benzene ring feeds the naphthalene, pyridine,
 * simple-molecule and Ph-group builders, the carbon chain feeds pyrrole, and the amino-acid
 * builders feed the sequence builders, which join residues through addToSequence. The class holds
 * no fields, and each method works only on objects it creates or receives as arguments. Order
 * matters inside a builder: atoms are added to their molecule before they join an s-group,
 * membership comes before attachment-point calculation and contraction, and coordinates come
 * before centre and parity calculations.
 */
package beldetia.struc.util;

import beldetia.struc.BicycloStereoDescriptor;
import beldetia.struc.BondType;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MPoint;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.SgroupFactory;
import beldetia.struc.SgroupType;
import beldetia.struc.graphics.MFont;
import beldetia.struc.graphics.MRArrow;
import beldetia.struc.sgroup.AminoAcidSgroup;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.struc.sgroup.MulticenterSgroup;
import beldetia.struc.sgroup.MultipleSgroup;
import beldetia.struc.sgroup.RepeatingUnitSgroup;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.struc.sgroup.SuperatomSgroup;
import beldetia.struc.util.moleculeutil.MergeUtil;

import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.util.HashSet;
import java.util.Set;

/**
 * Creates and returns various structures as core or auxiliary objects in test cases.
 */
public class CoreStructureBuilder {
    
    /**
     * Create an alanine-like superatom structure.
     */
    public static Molecule createAlanine() {
        // Five atoms branch from the first carbon c, which carries nitrogen n, carbon c1 and
        // carbon c2; c2 is double bonded to oxygen o (bond type 2, the double value also used by
        // addBenzeneRing). Unlike createAminoAcidAlanine, no coordinates, dimension reset, valence
        // check or chirality are applied here.
        Molecule ala = new Molecule();
        MolAtom c = new MolAtom(6);
        MolAtom n = new MolAtom(7);
        MolAtom o = new MolAtom(8);
        MolAtom c1 = new MolAtom(6);
        MolAtom c2 = new MolAtom(6);
        ala.add(c);
        ala.add(n);
        ala.add(o);
        ala.add(c1);
        ala.add(c2);
        MolBond b1 = new MolBond(c, n);
        MolBond b2 = new MolBond(c, c1);
        MolBond b3 = new MolBond(c, c2);
        MolBond b4 = new MolBond(c2, o, 2);
        ala.add(b1);
        ala.add(b2);
        ala.add(b3);
        ala.add(b4);
        // The membership loop runs only after all five atoms have been added, so every index from
        // 0 to getAtomCount()-1 reaches an atom that already lives in the molecule, and all five
        // become members.
        SuperatomSgroup sg = new SuperatomSgroup(ala);
        for (int i = 0; i < ala.getAtomCount(); i++) {
            ala.setSgroupParent(ala.getAtom(i), sg, true);
        }
        // Nitrogen gets attachment order 1 and the carbonyl carbon c2 gets order 2; this superatom
        // carries no leaving groups and no names.
        sg.addAttachmentPoint(c2, 2);
        sg.addAttachmentPoint(n, 1);
        return ala;
    }

    /** Like {@link #createAminoAcidAlanine(boolean, boolean)}, but without coordinates. */
    public static Molecule createAminoAcidAlanine(boolean withLeavingGroups) {
        // Passes false for withCoordinates, so the result has dimension 0 and no atom locations.
        return createAminoAcidAlanine(withLeavingGroups, false);
    }
    
    /**
     * Create an alanine-like AminoAcid structure.
     * @param withLeavingGroups In case of true, the alanine will have leaving groups.
     * @param withCoordinates In case of false, the alanine will have null location for its atoms 
     */
    public static Molecule createAminoAcidAlanine(boolean withLeavingGroups, boolean withCoordinates) {
        Molecule ala = new Molecule();
        MolAtom c = new MolAtom(6);
        MolAtom n = new MolAtom(7);
        MolAtom o = new MolAtom(8);
        MolAtom c1 = new MolAtom(6);
        MolAtom c2 = new MolAtom(6);
        // With coordinates the atoms form a zig-zag with 1.54-long bonds: n at the origin, c at
        // (1.3337, -0.77), c2 at (2.6674, 0), o straight above c2 at (2.6674, 1.54) and c1
        // straight below c at (1.3337, -2.31). For example, n to c spans sqrt(1.3337² + 0.77²) ≈
        // 1.54.
        if(withCoordinates) {
            c.setLocation(new DPoint3(1.333679121828036, -0.77, 0.0));
            n.setLocation(new DPoint3(0.0, 0.0, 0.0));
            o.setLocation(new DPoint3(2.6673582436560714, 1.54, 0.0));
            c1.setLocation(new DPoint3(1.3336791218280357, -2.31, 0.0));
            c2.setLocation(new DPoint3(2.6673582436560714, 0.0, 0.0));
        } else {
            // Without coordinates the molecule's dimension is set to 0, which matches atoms that
            // were given no location.
            ala.setDim(0);
        }
        ala.add(c);
        ala.add(n);
        ala.add(o);
        ala.add(c1);
        ala.add(c2);
        MolBond b1 = new MolBond(c, n);
        // The wedge flag on the c–n bond is set only together with coordinates, so the
        // coordinate-free variant has no bond stereo flag on that bond.
        if(withCoordinates) {
            // wedge flag 32 within the wedge mask 48
            b1.setFlags(b1.getFlags() | 32, 48);
        }
        MolBond b2 = new MolBond(c, c1);
        MolBond b3 = new MolBond(c, c2);
        MolBond b4 = new MolBond(c2, o, 2);
        ala.add(b1);
        ala.add(b2);
        ala.add(b3);
        ala.add(b4);
        // The amino-acid group is filled in the same way as the superatom in createAlanine: the
        // loop runs after every atom is added, so all five become members.
        AminoAcidSgroup sg = new AminoAcidSgroup(ala);
        for (int i = 0; i < ala.getAtomCount(); i++) {
            ala.setSgroupParent(ala.getAtom(i), sg, true);
        }
        // Nitrogen is attachment point 1 and c2 is point 2. addToSequence relies on this pairing
        // when it ties point 2 of one residue to point 1 of the next with setCrossingBond.
        sg.addAttachmentPoint(n, 1);
        sg.addAttachmentPoint(c2, 2);
        sg.setThreeLetterName("Ala");
        sg.setOneLetterName("A");
        // The first argument names the attachment-point orders 1 and 2 registered above; the
        // second is the value stored for that point. Nothing is set when withLeavingGroups is
        // false.
        if(withLeavingGroups) {
            sg.setLeavingGroup(1, 1);
            sg.setLeavingGroup(2, 8);
        }
        // valenceCheck runs once all bonds and group data are in place. Chirality value 16 is then
        // set on the central carbon c, found by its current index in the molecule.
        ala.valenceCheck();
        ala.setChirality(ala.indexOf(c), 16);
        return ala;
    }
    
    /** Creates a default alanine group {@link #createAminoAcidAlanine(boolean)} without leaving group */
    public static Molecule createAminoAcidAlanine() {
        // Delegates with withLeavingGroups false, which in turn means no coordinates.
        return createAminoAcidAlanine(false);
    }
    
    /** Creates a default xle group {@link #createAminoAcidXle(boolean)} without leaving group */
    public static Molecule createAminoAcidXle() {
        // Delegates with withLeavingGroups false.
        return createAminoAcidXle(false);
    }
    
    /**
     * Creates an xle amino acid molecule.
     * @param withLeavingGroups in case of true , the structure contains leaving groups
     */
    public static Molecule createAminoAcidXle(boolean withLeavingGroups) {
        // Eight atoms: the backbone c, n, c2 and o as in alanine, a side chain c1–c3–c4 hanging
        // from c, and c5, which gets no bond until it is tied to the multicenter group's central
        // atom.
        Molecule xle = new Molecule();               
        MolAtom c = new MolAtom(6);
        MolAtom n = new MolAtom(7);
        MolAtom o = new MolAtom(8);
        MolAtom c1 = new MolAtom(6);
        MolAtom c2 = new MolAtom(6);
        MolAtom c3 = new MolAtom(6);
        MolAtom c4 = new MolAtom(6);       
        MolAtom c5 = new MolAtom(6);       
        xle.add(c);
        xle.add(n);
        xle.add(o);
        xle.add(c1);
        xle.add(c2);        
        xle.add(c3);
        xle.add(c4);   
        xle.add(c5);
        MolBond b1 = new MolBond(c, n);
        MolBond b2 = new MolBond(c, c1);
        MolBond b3 = new MolBond(c, c2);
        MolBond b4 = new MolBond(c2, o, 2);
        MolBond b5 = new MolBond(c1, c3);
        MolBond b6 = new MolBond(c3, c4);
        xle.add(b1);
        xle.add(b2);
        xle.add(b3);
        xle.add(b4);
        xle.add(b5);
        xle.add(b6);
        // The multicenter group spans c1 and c3. addCentralAtom is called only after both are
        // members, and its central atom is then bonded to c5, so c5 links to the c1/c3 group as a
        // whole rather than to a single atom.
        MulticenterSgroup multi = new MulticenterSgroup(xle);
        xle.setSgroupParent(c1, multi, true);
        xle.setSgroupParent(c3, multi, true);
        multi.addCentralAtom();
        MolBond b7 = new MolBond(c5, multi.getCentralAtom());
        xle.add(b7);
        // The amino-acid group is created after the multicenter group and takes it as a child. Its
        // membership loop runs after addCentralAtom, so it covers every atom the molecule holds at
        // that point.
        AminoAcidSgroup sg = new AminoAcidSgroup(xle);
        sg.addChildSgroup(multi);
        for (int i = 0; i < xle.getAtomCount(); i++) {
            xle.setSgroupParent(xle.getAtom(i), sg, true);
        }
        // Attachment orders follow alanine: n is point 1 and c2 is point 2, with names Xle and J.
        sg.addAttachmentPoint(c2, 2);
        sg.addAttachmentPoint(n, 1);        
        sg.setThreeLetterName("Xle");
        sg.setOneLetterName("J");
        if(withLeavingGroups) {
            sg.setLeavingGroup(1, 1);
            sg.setLeavingGroup(2, 8);
        }
        // Unlike createAminoAcidAlanine, no chirality is set after the valence check.
        xle.valenceCheck();
        return xle;
    }

    /** Creates a cystein amino acid without leaving group.*/
    public static Molecule createAminoAcidCysteine(){
        // Delegates with withLeavingGroup false.
        return createAminoAcidCysteine(false);
    }
    
    /**
     * Creates a cystein amino acid.
     * @param withLeavingGroup In case of true, the amino acid 
     * contains a leaving group in its structure.
     */
    public static Molecule createAminoAcidCysteine(boolean withLeavingGroup) {
        // Delegates with withCoordinates false. Unlike alanine, the dimension is not reset to 0
        // when coordinates are absent.
        return createAminoAcidCysteine(withLeavingGroup, false);
    }
    
    /**
     * Creates a cystein amino acid.
     * @param withCoordinates In case of true, the amino acid is a 2D molecule
     * @param withLeavingGroup In case of true, the amino acid contains a leaving group in its structure.
     */
    public static Molecule createAminoAcidCysteine(boolean withLeavingGroup, boolean withCoordinates) {
        // Six atoms: c1 carries the sulfur, c2 carries the nitrogen, and c3 is the carbonyl carbon
        // double bonded to o. With coordinates the backbone matches createAminoAcidAlanine: n at
        // the origin, c2 at (1.3337, -0.77), c3 at (2.6674, 0), o at (2.6674, 1.54) and c1 at
        // (1.3337, -2.31). s sits at (0, -3.08), one 1.54-long step from c1.
        Molecule cys = new Molecule();               
        MolAtom c1 = new MolAtom(6);
        MolAtom c2 = new MolAtom(6);
        MolAtom c3 = new MolAtom(6);  
        MolAtom n = new MolAtom(7);
        MolAtom o = new MolAtom(8);
        MolAtom s = new MolAtom(16);       
        if(withCoordinates) {
            c1.setLocation(new DPoint3(1.3336791218280357, -2.31, 0.0));
            c2.setLocation(new DPoint3(1.3336791218280357, -0.77, 0.0));
            c3.setLocation(new DPoint3(2.6673582436560714, 0.0, 0.0));
            n.setLocation(new DPoint3( 0.0, 0.0, 0.0));
            o.setLocation(new DPoint3(2.6673582436560714, 1.54, 0.0));
            s.setLocation(new DPoint3( 0.0, -3.08, 0.0));
        }
        cys.add(c1);
        cys.add(c2);
        cys.add(c3);
        cys.add(n);
        cys.add(o);
        cys.add(s);
        MolBond b1 = new MolBond(c1, c2);
        MolBond b2 = new MolBond(c2, c3);
        MolBond b3 = new MolBond(c3, o, 2);
        MolBond b4 = new MolBond(c1, s);
        MolBond b5 = new MolBond(c2, n);
        cys.add(b1);
        cys.add(b2);
        cys.add(b3);
        cys.add(b4);
        cys.add(b5);
        // The n–c2 bond's wedge is stepped twice after the bond joins the molecule. This happens
        // whatever withCoordinates says, so the coordinate-free variant also carries this bond
        // stereo setting.
        b5.stepWedge();
        b5.stepWedge();
        AminoAcidSgroup sg = new AminoAcidSgroup(cys);
        for (int i = 0; i < cys.getAtomCount(); i++) {
            cys.setSgroupParent(cys.getAtom(i), sg, true);
        }
        // Three attachment points: n is 1, c3 is 2 and the side-chain sulfur is 3, so cysteine has
        // a branch site beyond the backbone pair used by addToSequence.
        sg.addAttachmentPoint(s, 3);
        sg.addAttachmentPoint(c3, 2);
        sg.addAttachmentPoint(n, 1);        
        // Leaving groups cover all three points, including sulfur point 3; points 1 and 3 get the
        // same value (1) and point 2 gets 8.
        if(withLeavingGroup){
            sg.setLeavingGroup(1, 1);
            sg.setLeavingGroup(2, 8);
            sg.setLeavingGroup(3, 1);
        }
        // Names are set after the attachment points and leaving groups; valenceCheck closes the
        // builder.
        sg.setThreeLetterName("Cys");
        sg.setOneLetterName("C");
        cys.valenceCheck();
        return cys;
    }   
    
    /**
     * Creates a glutamic acid group.
     */
    public static Molecule createAminoAcidGlutamicAcid() {
        // c carries n, c1 and c2. c2 is double bonded to o1 and continues through c3 to c4, which
        // is double bonded to o3. Unlike the other amino-acid builders, there is no leaving-group
        // option.
        Molecule glu = new Molecule();               
        MolAtom c = new MolAtom(6);
        MolAtom n = new MolAtom(7);
        MolAtom o1 = new MolAtom(8);
        MolAtom o3 = new MolAtom(8);
        MolAtom c1 = new MolAtom(6);
        MolAtom c2 = new MolAtom(6); 
        MolAtom c3 = new MolAtom(6);
        MolAtom c4 = new MolAtom(6);
        
        glu.add(c);
        glu.add(n);
        glu.add(o1);
        glu.add(o3);        
        glu.add(c1);
        glu.add(c2);        
        glu.add(c3);
        glu.add(c4);           
        MolBond b1 = new MolBond(c, n);
        MolBond b2 = new MolBond(c, c1);
        MolBond b3 = new MolBond(c, c2);
        MolBond b4 = new MolBond(c2, o1 , 2);
        MolBond b5 = new MolBond(c2, c3);
        MolBond b6 = new MolBond(c3, c4);
        MolBond b8 = new MolBond(c4, o3, 2);
        glu.add(b1);
        glu.add(b2);
        glu.add(b3);
        glu.add(b4);        
        glu.add(b5);
        glu.add(b6);
        glu.add(b8);
        AminoAcidSgroup sg = new AminoAcidSgroup(glu);
        for (int i = 0; i < glu.getAtomCount(); i++) {
            glu.setSgroupParent(glu.getAtom(i), sg, true);
        }    
        // Attachment orders follow the other builders: n is 1, c2 (the carbon double bonded to o1)
        // is 2, and the chain end c4 is 3.
        sg.addAttachmentPoint(c4, 3);
        sg.addAttachmentPoint(c2, 2);
        sg.addAttachmentPoint(n, 1);
        sg.setThreeLetterName("Glu");
        sg.setOneLetterName("E");
        glu.valenceCheck();
        return glu;
    }
    
    /** 
     * Creates an aspartic acid group without leaving groups.
     */
    public static Molecule createAminoAcidAsparticAcid(){
        // Delegates with addLeavingGroups false.
        return createAminoAcidAsparticAcid(false);
    }
    
    /**
     * Creates an aspartic acid group.
     * @param addLeavingGroups if it is true, the sgroup has leaving groups on its attachment points
    */
    public static Molecule createAminoAcidAsparticAcid(boolean addLeavingGroups) {
        // c carries n, c1 and c2. Here c1 is double bonded to o1 and serves as attachment point 2,
        // while c2 leads to c3, which is double bonded to o3 and becomes point 3.
        Molecule asp = new Molecule();               
        MolAtom c = new MolAtom(6);
        MolAtom n = new MolAtom(7);
        MolAtom o1 = new MolAtom(8);
        MolAtom o3 = new MolAtom(8);
        MolAtom c1 = new MolAtom(6);
        MolAtom c2 = new MolAtom(6); 
        MolAtom c3 = new MolAtom(6); 
        asp.add(c);
        asp.add(n);
        asp.add(o1);
        asp.add(o3);        
        asp.add(c1);
        asp.add(c2);        
        asp.add(c3);
        MolBond b1 = new MolBond(c, n);
        MolBond b2 = new MolBond(c, c1);
        MolBond b3 = new MolBond(c, c2);
        MolBond b4 = new MolBond(c1, o1 , 2);
        MolBond b5 = new MolBond(c2, c3);
        MolBond b8 = new MolBond(c3, o3, 2);
        asp.add(b1);
        asp.add(b2);
        asp.add(b3);
        asp.add(b4);        
        asp.add(b5);
        asp.add(b8);
        AminoAcidSgroup sg = new AminoAcidSgroup(asp);
        for (int i = 0; i < asp.getAtomCount(); i++) {
            asp.setSgroupParent(asp.getAtom(i), sg, true);
        }
        sg.addAttachmentPoint(c3, 3);
        sg.addAttachmentPoint(c1, 2);
        sg.addAttachmentPoint(n, 1);
        // When requested, leaving groups cover all three points: point 1 gets value 1, and points
        // 2 and 3 both get 8.
        if(addLeavingGroups) {  
            sg.setLeavingGroup(1, 1);
            sg.setLeavingGroup(2, 8);
            sg.setLeavingGroup(3, 8);
        }
        sg.setThreeLetterName("Asp");
        sg.setOneLetterName("D");
        asp.valenceCheck();
        return asp;
    }
    
    /**
     * Creates a reaction with a reactant, an agent and two products.
     * The reaction arrow has type 2.
     */
    public static RxnMolecule createADefaultReaction() {
        // Each component builder returns a fresh molecule. addComponent gets role 0 for the
        // reactant, 2 for the agent and 1 for both products, so the reaction holds four
        // components.
        Molecule reactant = createReactant();
        Molecule agent = createAgent();
        Molecule[] products = createProducts();
        RxnMolecule  rxnMolecule = new RxnMolecule();
        rxnMolecule.addComponent(reactant, 0);
        rxnMolecule.addComponent(agent, 2);
        rxnMolecule.addComponent(products[0], 1);
        rxnMolecule.addComponent(products[1], 1);
        // The 48 coordinate rows, indices 0–47, match the component atom totals 13 + 11 + 14 + 10
        // = 48. They are set by index on the reaction molecule, so changing any component's atom
        // count means revisiting these rows.
        rxnMolecule.getAtom(0).setXYZ(-10.861887876975969, 1.1849081618124708, 0.0);
        rxnMolecule.getAtom(1).setXYZ(-9.528208755147933, 0.41490816181247103, 0.0);
        rxnMolecule.getAtom(2).setXYZ(-9.528208755147933, -1.1250918381875283, 0.0);
        rxnMolecule.getAtom(3).setXYZ(-8.282322583810515, -2.030281126717937, 0.0);
        rxnMolecule.getAtom(4).setXYZ(-8.758208755147933, -3.494908161812474, 0.0);
        rxnMolecule.getAtom(5).setXYZ(-10.298208755147932, -3.494908161812474, 0.0);
        rxnMolecule.getAtom(6).setXYZ(-10.774094926485352, -2.030281126717939, 0.0);
        rxnMolecule.getAtom(7).setXYZ(-8.194529633319897, 1.1849081618124713, 0.0);
        rxnMolecule.getAtom(8).setXYZ(-8.194529633319897, 2.724908161812475, 0.0);
        rxnMolecule.getAtom(9).setXYZ(-6.860850511491861, 3.494908161812474, 0.0);
        rxnMolecule.getAtom(10).setXYZ(-5.527171389663826, 2.7249081618124738, 0.0);
        rxnMolecule.getAtom(11).setXYZ(-5.527171389663826, 1.1849081618124737, 0.0);
        rxnMolecule.getAtom(12).setXYZ(-6.860850511491861, 0.4149081618124728, 0.0);
        rxnMolecule.getAtom(13).setXYZ(5.769658502723468, -0.7400918381875279, 0.0);
        rxnMolecule.getAtom(14).setXYZ(7.103337624551504, 0.029908161812472134, 0.0);
        rxnMolecule.getAtom(15).setXYZ(8.437016746379538, -0.7400918381875288, 0.0);
        rxnMolecule.getAtom(16).setXYZ(8.437016746379536, -2.280091838187528, 0.0);
        rxnMolecule.getAtom(17).setXYZ(9.682902917716955, -3.1852811267179373, 0.0);
        rxnMolecule.getAtom(18).setXYZ(9.207016746379535, -4.6499081618124745, 0.0);
        rxnMolecule.getAtom(19).setXYZ(7.667016746379536, -4.6499081618124745, 0.0);
        rxnMolecule.getAtom(20).setXYZ(7.191130575042117, -3.1852811267179364, 0.0);
        rxnMolecule.getAtom(21).setXYZ(7.1033376245515045, 1.5699081618124722, 0.0);
        rxnMolecule.getAtom(22).setXYZ(5.769658502723466, 2.339908161812475, 0.0);
        rxnMolecule.getAtom(23).setXYZ(5.769658502723468, 3.879908161812475, 0.0);
        rxnMolecule.getAtom(24).setXYZ(7.103337624551504, 4.6499081618124745, 0.0);
        rxnMolecule.getAtom(25).setXYZ(8.43701674637954, 3.8799081618124727, 0.0);
        rxnMolecule.getAtom(26).setXYZ(8.43701674637954, 2.339908161812473, 0.0);
        rxnMolecule.getAtom(27).setXYZ(13.642902917716963, 3.7200502172188528,0.0);
        rxnMolecule.getAtom(28).setXYZ(13.64290291771696, 2.180050217218852, 0.0);
        rxnMolecule.getAtom(29).setXYZ(14.976582039544994, 1.410050217218851, 0.0);
        rxnMolecule.getAtom(30).setXYZ(16.31026116137303, 2.18005021721885, 0.0);
        rxnMolecule.getAtom(31).setXYZ(14.976582039544994, -0.1299497827811491, 0.0);
        rxnMolecule.getAtom(32).setXYZ(16.31026116137303, -0.8999497827811531, 0.0);
        rxnMolecule.getAtom(33).setXYZ(16.310261161373028, -2.439949782781153, 0.0);
        rxnMolecule.getAtom(34).setXYZ(14.97658203954499, -3.209949782781151, 0.0);
        rxnMolecule.getAtom(35).setXYZ(13.642902917716956, -2.439949782781149, 0.0);
        rxnMolecule.getAtom(36).setXYZ(13.642902917716956, -0.8999497827811491, 0.0);
        rxnMolecule.getAtom(37).setXYZ(0.12124355652982688, 9.240000000000002, 0.0);
        rxnMolecule.getAtom(38).setXYZ(-1.21243556529821, 8.470000000000004, 0.0);
        rxnMolecule.getAtom(39).setXYZ(-1.2124355652982126, 6.930000000000003, 0.0);
        rxnMolecule.getAtom(40).setXYZ(0.121243556529822, 6.160000000000002, 0.0);
        rxnMolecule.getAtom(41).setXYZ(1.4549226783578584, 6.9300000000000015, 0.0);
        rxnMolecule.getAtom(42).setXYZ(0.12124355652981977, 4.620000000000002, 0.0);
        rxnMolecule.getAtom(43).setXYZ(1.4549226783578575, 3.849999999999998, 0.0);
        rxnMolecule.getAtom(44).setXYZ(1.4549226783578544, 2.309999999999998, 0.0);
        rxnMolecule.getAtom(45).setXYZ(0.12124355652981755, 1.54, 0.0);
        rxnMolecule.getAtom(46).setXYZ(-1.212435565298217, 2.3100000000000023, 0.0);
        rxnMolecule.getAtom(47).setXYZ(-1.2124355652982157, 3.850000000000002, 0.0);
        
        // calcCenter reads the coordinates, so it has to follow the setXYZ calls. The arrow starts
        // at center + (-7.7, -1.54) and ends at center + (1.54, -1.54): a horizontal segment 9.24
        // long, 1.54 below the centre. For example, a centre of (0, 0) gives start (-7.7, -1.54)
        // and end (1.54, -1.54).
        DPoint3 center = rxnMolecule.calcCenter();                     
        MPoint start = new MPoint(center.x - 2*3.85, center.y - 2*0.77,  0.0);
        MPoint end = new MPoint(center.x + 2*0.77, center.y - 2*0.77, 0.0);
        MRArrow arrow = new MRArrow(start, end);
        arrow.setType(2);
        rxnMolecule.setReactionArrow(arrow);
        // The valence check runs on the whole reaction after coordinates and arrow are set.
        rxnMolecule.valenceCheck();
        
        return rxnMolecule;
    }

    /**
     * First product, 14 atoms: oxygen atom1 is double bonded to carbon atom2, which is single
     * bonded to oxygen atom3 and to atom9. atom3 joins the saturated five-membered carbon ring
     * atom4–atom8, closed by bond8. atom9 opens a six-membered ring with alternating bonds 9=10,
     * 10–11, 11=12, 12–13, 13=14, closed by the single bond 14–9.
     */
    private static Molecule[] createProducts() {
       
        Molecule[] products = new Molecule[2];
        products[0] = new Molecule();     
        MolAtom atom1 = new MolAtom(8);
        products[0].add(atom1);            
        MolAtom atom2 = new MolAtom(6);
        products[0].add(atom2);            
        MolBond bond1 = new MolBond(atom1, atom2, 2);
        products[0].add(bond1);            
        MolAtom atom3 = new MolAtom(8);
        products[0].add(atom3);            
        MolBond bond2 = new MolBond(atom2, atom3, 1);
        products[0].add(bond2);            
        MolAtom atom4 = new MolAtom(6);
        products[0].add(atom4);            
        MolBond bond3 = new MolBond(atom3, atom4, 1);
        products[0].add(bond3);            
        MolAtom atom5 = new MolAtom(6);
        products[0].add(atom5);            
        MolBond bond4 = new MolBond(atom4, atom5, 1);
        products[0].add(bond4);            
        MolAtom atom6 = new MolAtom(6);
        products[0].add(atom6);            
        MolBond bond5 = new MolBond(atom5, atom6, 1);
        products[0].add(bond5);            
        MolAtom atom7 = new MolAtom(6);
        products[0].add(atom7);            
        MolBond bond6 = new MolBond(atom6, atom7, 1);
        products[0].add(bond6);            
        MolAtom atom8 = new MolAtom(6);
        products[0].add(atom8);            
        MolBond bond7 = new MolBond(atom7, atom8, 1);
        products[0].add(bond7);            
        MolBond bond8 = new MolBond(atom4, atom8, 1);
        products[0].add(bond8);            
        MolAtom atom9 = new MolAtom(6);
        products[0].add(atom9);            
        MolBond bond9 = new MolBond(atom2, atom9, 1);
        products[0].add(bond9);            
        MolAtom atom10 = new MolAtom(6);
        products[0].add(atom10);            
        MolBond bond10 = new MolBond(atom9, atom10, 2);
        products[0].add(bond10);            
        MolAtom atom11 = new MolAtom(6);
        products[0].add(atom11);            
        MolBond bond11 = new MolBond(atom10, atom11, 1);
        products[0].add(bond11);            
        MolAtom atom12 = new MolAtom(6);
        products[0].add(atom12);            
        MolBond bond12 = new MolBond(atom11, atom12, 2);
        products[0].add(bond12);            
        MolAtom atom13 = new MolAtom(6);
        products[0].add(atom13);            
        MolBond bond13 = new MolBond(atom12, atom13, 1);
        products[0].add(bond13);            
        MolAtom atom14 = new MolAtom(6);
        products[0].add(atom14);            
        MolBond bond14 = new MolBond(atom13, atom14, 2);
        products[0].add(bond14);            
        MolBond bond15 = new MolBond(atom9, atom14, 1);
        products[0].add(bond15);            
      
        
        // Second product, 10 atoms: hydrogen–oxygen–carbon, with that carbon double bonded to
        // oxygen atom24 and single bonded to a six-membered ring of alternating bonds that starts
        // at atom25 and is closed by bond210. Each atom is added before the bond that uses it.
        products[1] = new Molecule();            
        MolAtom atom21 = new MolAtom(1);
        products[1].add(atom21);            
        MolAtom atom22 = new MolAtom(8);
        products[1].add(atom22);            
        MolBond bond21 = new MolBond(atom21, atom22, 1);
        products[1].add(bond21);            
        MolAtom atom23 = new MolAtom(6);
        products[1].add(atom23);            
        MolBond bond22 = new MolBond(atom22, atom23, 1);
        products[1].add(bond22);            
        MolAtom atom24 = new MolAtom(8);
        products[1].add(atom24);            
        MolBond bond23 = new MolBond(atom23, atom24, 2);
        products[1].add(bond23);            
        MolAtom atom25 = new MolAtom(6);
        products[1].add(atom25);            
        MolBond bond24 = new MolBond(atom23, atom25, 1);
        products[1].add(bond24);            
        MolAtom atom26 = new MolAtom(6);
        products[1].add(atom26);            
        MolBond bond25 = new MolBond(atom25, atom26, 2);
        products[1].add(bond25);            
        MolAtom atom27 = new MolAtom(6);
        products[1].add(atom27);            
        MolBond bond26 = new MolBond(atom26, atom27, 1);
        products[1].add(bond26);            
        MolAtom atom28 = new MolAtom(6);
        products[1].add(atom28);            
        MolBond bond27 = new MolBond(atom27, atom28, 2);
        products[1].add(bond27);            
        MolAtom atom29 = new MolAtom(6);
        products[1].add(atom29);            
        MolBond bond28 = new MolBond(atom28, atom29, 1);
        products[1].add(bond28);            
        MolAtom atom210 = new MolAtom(6);
        products[1].add(atom210);            
        MolBond bond29 = new MolBond(atom29, atom210, 2);
        products[1].add(bond29);            
        MolBond bond210 = new MolBond(atom25, atom210, 1);
        products[1].add(bond210);            
      
        
        return products; 
    }

    /**
     * Agent, 11 atoms with an explicit hydrogen: an H–O–O–C chain whose carbon is double bonded to
     * oxygen atom5 and carries a six-membered ring with alternating bonds 6=7, 7–8, 8=9, 9–10,
     * 10=11, closed by the single bond 11–6.
     */
    private static Molecule createAgent() {
        
        Molecule mol = new Molecule();            
        MolAtom atom1 = new MolAtom(1);
        mol.add(atom1);            
        MolAtom atom2 = new MolAtom(8);
        mol.add(atom2);            
        MolBond bond1 = new MolBond(atom1, atom2, 1);
        mol.add(bond1);            
        MolAtom atom3 = new MolAtom(8);
        mol.add(atom3);            
        MolBond bond2 = new MolBond(atom2, atom3, 1);
        mol.add(bond2);            
        MolAtom atom4 = new MolAtom(6);
        mol.add(atom4);            
        MolBond bond3 = new MolBond(atom3, atom4, 1);
        mol.add(bond3);            
        MolAtom atom5 = new MolAtom(8);
        mol.add(atom5);            
        MolBond bond4 = new MolBond(atom4, atom5, 2);
        mol.add(bond4);            
        MolAtom atom6 = new MolAtom(6);
        mol.add(atom6);            
        MolBond bond5 = new MolBond(atom4, atom6, 1);
        mol.add(bond5);            
        MolAtom atom7 = new MolAtom(6);
        mol.add(atom7);            
        MolBond bond6 = new MolBond(atom6, atom7, 2);
        mol.add(bond6);            
        MolAtom atom8 = new MolAtom(6);
        mol.add(atom8);            
        MolBond bond7 = new MolBond(atom7, atom8, 1);
        mol.add(bond7);            
        MolAtom atom9 = new MolAtom(6);
        mol.add(atom9);            
        MolBond bond8 = new MolBond(atom8, atom9, 2);
        mol.add(bond8);            
        MolAtom atom10 = new MolAtom(6);
        mol.add(atom10);            
        MolBond bond9 = new MolBond(atom9, atom10, 1);
        mol.add(bond9);            
        MolAtom atom11 = new MolAtom(6);
        mol.add(atom11);            
        MolBond bond10 = new MolBond(atom10, atom11, 2);
        mol.add(bond10);            
        MolBond bond11 = new MolBond(atom6, atom11, 1);
        mol.add(bond11);            
      
        return mol;
    }

    /**
     * Reactant, 13 atoms: carbonyl carbon atom2, double bonded to oxygen atom1, joins a saturated
     * five-membered carbon ring (atoms 3–7, closed by bond7) and a six-membered ring with
     * alternating bonds (atoms 8–13, closed by bond14).
     */
    private static Molecule createReactant() {
        
        Molecule mol = new Molecule();            
        MolAtom atom1 = new MolAtom(8);
        mol.add(atom1);            
        MolAtom atom2 = new MolAtom(6);
        mol.add(atom2);            
        MolBond bond1 = new MolBond(atom1, atom2, 2);
        mol.add(bond1);            
        MolAtom atom3 = new MolAtom(6);
        mol.add(atom3);            
        MolBond bond2 = new MolBond(atom2, atom3, 1);
        mol.add(bond2);            
        MolAtom atom4 = new MolAtom(6);
        mol.add(atom4);            
        MolBond bond3 = new MolBond(atom3, atom4, 1);
        mol.add(bond3);            
        MolAtom atom5 = new MolAtom(6);
        mol.add(atom5);            
        MolBond bond4 = new MolBond(atom4, atom5, 1);
        mol.add(bond4);            
        MolAtom atom6 = new MolAtom(6);
        mol.add(atom6);            
        MolBond bond5 = new MolBond(atom5, atom6, 1);
        mol.add(bond5);            
        MolAtom atom7 = new MolAtom(6);
        mol.add(atom7);            
        MolBond bond6 = new MolBond(atom6, atom7, 1);
        mol.add(bond6);            
        MolBond bond7 = new MolBond(atom3, atom7, 1);
        mol.add(bond7);            
        MolAtom atom8 = new MolAtom(6);
        mol.add(atom8);            
        MolBond bond8 = new MolBond(atom2, atom8, 1);
        mol.add(bond8);            
        MolAtom atom9 = new MolAtom(6);
        mol.add(atom9);            
        MolBond bond9 = new MolBond(atom8, atom9, 2);
        mol.add(bond9);            
        MolAtom atom10 = new MolAtom(6);
        mol.add(atom10);            
        MolBond bond10 = new MolBond(atom9, atom10, 1);
        mol.add(bond10);            
        MolAtom atom11 = new MolAtom(6);
        mol.add(atom11);            
        MolBond bond11 = new MolBond(atom10, atom11, 2);
        mol.add(bond11);            
        MolAtom atom12 = new MolAtom(6);
        mol.add(atom12);            
        MolBond bond12 = new MolBond(atom11, atom12, 1);
        mol.add(bond12);            
        MolAtom atom13 = new MolAtom(6);
        mol.add(atom13);            
        MolBond bond13 = new MolBond(atom12, atom13, 2);
        mol.add(bond13);            
        MolBond bond14 = new MolBond(atom8, atom13, 1);
        mol.add(bond14);  
            
        return mol;
    }
   
    /**
     * Extends the specified molecule by adding a benzene ring to it.
     * @param aromatize specifies what bond type will the ring be built of;
     * if it is <tt>true</tt>, the ring has aromatic bonds, otherwise
     * its bonds will be mixed single and double
     */
    public static void addBenzeneRing(MoleculeGraph mol, boolean aromatize) {
        //create benzene ring
        MolAtom[] a = new MolAtom[6];
        // Ring atoms are appended after any atoms mol already holds, so the first ring atom sits
        // at the old atom count. createSimpleMolecule and createBenzeneRing start from an empty
        // molecule and so find it at index 0.
        MolBond[] b = new MolBond[6];
        a[0] = new MolAtom(6);
        mol.add(a[0]);
        // In Kekulé mode bond b[i-1] gets type i%2 + 1. For i = 1..5 that is 2, 1, 2, 1, 2, and
        // the closing bond b[5] is 1, giving a0=a1, a1–a2, a2=a3, a3–a4, a4=a5, a5–a0: three
        // double and three single bonds in alternation. Each new atom is added before the bond
        // that refers to it.
        for (int i = 1; i < 6; i++) {
            a[i] = new MolAtom(6);
            b[i-1] = new MolBond(a[i-1], a[i],
                aromatize ? MolBond.AROMATIC : i%2 + 1);
            mol.add(a[i]); mol.add(b[i-1]);
        }
        b[5] = new MolBond(a[5], a[0], aromatize ? MolBond.AROMATIC : 1);
        mol.add(b[5]);
        // valenceCheck runs on the whole graph passed in, not only on the new ring atoms.
        mol.valenceCheck();
    }
    /**
     * Creates a molecule containing a benzene ring.
     * @param aromatize specifies what bond type will the ring be built of;
     * if it is <tt>true</tt>, the ring has aromatic bonds, otherwise
     * its bonds will be mixed single and double
     */
    public static Molecule createBenzeneRing(boolean aromatize) {
        // The ring is built into an empty molecule, so its atoms occupy indices 0–5.
        Molecule m  = new Molecule();
        addBenzeneRing(m, aromatize);
        return m;
    }

    /** Like {@link #createBenzeneRing(boolean)}, but with coordinates for each atom. */
    public static Molecule createBenzeneRing(boolean aromatize, boolean withCoordinates) {
        // Coordinates are added only when requested; otherwise the plain ring from
        // createBenzeneRing(aromatize) is returned unchanged.
        Molecule mol = createBenzeneRing(aromatize);
        
        if(withCoordinates){
        
            // The hexagon is laid out by walking the ring. Atom 0 goes to (1.54, 0); each step
            // then picks a neighbour of the current atom that has no coordinates yet and places it
            // by rotating the previously visited position by -120° around the current atom. The
            // set holds the atoms not yet visited, so the walk never turns back.
            Set<MolAtom> atomsWithoutCoordinates = new HashSet<MolAtom>(mol.atoms());
            MolAtom currentAtom = mol.getAtom(0);
            MolAtom lastAtom;
            // The rotation source starts at the origin, which lies 1.54 from atom 0 and so acts as
            // the position before atom 0. After each step it becomes the atom just left behind.
            double xCoordForRotation = 0.0;
            double yCoordForRotation = 0.0;
            AffineTransform transformation = new AffineTransform();
            double rotationAngle = - 2.0 * Math.PI / 3.0;
            currentAtom.setXY(1.54, 0.0);
            // Five steps place the five atoms after atom 0. First steps worked: rotating (0, 0) by
            // -120° about (1.54, 0) gives (2.31, 1.3337), and rotating (1.54, 0) about (2.31,
            // 1.3337) gives (1.54, 2.6674). Each new atom ends up 1.54 from the one before.
            for(int i=0; i<5; i++){
                atomsWithoutCoordinates.remove(currentAtom);
                lastAtom = currentAtom;

                // Only the first unvisited neighbour in ligands() order is taken, so that order
                // sets the direction of the walk. In a six-ring each current atom still has an
                // unvisited neighbour up to the fifth step.
                for(MolAtom ligand: currentAtom.ligands()){
                    if(atomsWithoutCoordinates.contains(ligand)){
                        currentAtom = ligand;
                        break;
                    }                   
                }
              
                // The anchored setToRotation turns about (lastAtom.x, lastAtom.y) rather than the
                // origin, and transform writes the rotated point into newCoords.
                transformation.setToRotation(rotationAngle, lastAtom.getX(), lastAtom.getY());
                Point2D.Double newCoords =  new Point2D.Double(0.0,0.0); 
                transformation.transform(new Point2D.Double(xCoordForRotation, yCoordForRotation),newCoords);
                currentAtom.setXY(newCoords.getX(), newCoords.getY());
                // The atom just left becomes the point rotated in the next step, which keeps every
                // step at the same 120° turn.
                xCoordForRotation = lastAtom.getX();
                yCoordForRotation = lastAtom.getY();
            }            
        }
        return mol;
    }
    
    
    /**
     * Creates a molecule containing two fused benzene ring (naphtalene)
     * @param aromatize specifies what bond type will the rings be built of;
     * if it is <tt>true</tt>, the rings have aromatic bonds, otherwise
     * the bonds will be mixed single and double
     */
    public static Molecule createNaphtalene(boolean aromatize) {
        // The base ring is always built in Kekulé form. Four carbons c1–c4 are added, with c1
        // bonded to ring atom 0 and c4 to ring atom 1, so the ring bond 0=1 (double in
        // addBenzeneRing) becomes the shared fusion bond. The new bonds c1=c2, c2–c3, c3=c4
        // complete a second six-membered ring with alternating bonds.
        Molecule m = createBenzeneRing(false);
        MolAtom c1 = new MolAtom(6),
                c2 = new MolAtom(6),
                c3 = new MolAtom(6),
                c4 = new MolAtom(6);
        m.add(c1); m.add(c2); m.add(c3); m.add(c4);
        m.add(new MolBond(c1, m.getAtom(0)));
        m.add(new MolBond(c4, m.getAtom(1)));
        m.add(new MolBond(c1, c2, 2));
        m.add(new MolBond(c2, c3));
        m.add(new MolBond(c3, c4, 2));
        // The valence check runs on the Kekulé form; when requested, aromatize then derives the
        // aromatic bonds from it.
        m.valenceCheck();
        if (aromatize) m.aromatize();
        return m;
    }

    /**
     * Creates a molecule which has the following structure: a benzene ring
     * with a carbon bound to it. The carbon has a multiple connection
     * with an oxigen and a single bond with a nitrogen.
     * @param bondType bond type of the connection between
     * the benzene ring and the carbon (<tt>MolBond.SINGLE</tt>, <tt>MolBond.DOUBLE</tt>)
     */
    public static Molecule createSimpleMolecule(int bondType) {
        // The aromatic benzene goes into an empty molecule first, so getAtom(0) is a ring carbon.
        // The new carbon is single bonded to nitrogen and double bonded to oxygen, and bondType is
        // used only for the ring–carbon link.
        Molecule molecule = new Molecule();
        addBenzeneRing(molecule, true);
        MolAtom atom1 = new MolAtom(6);
        MolAtom atom2 = new MolAtom(7);
        MolAtom atom3 = new MolAtom(8);
        MolBond bondToRing = new MolBond(molecule.getAtom(0), atom1, bondType);
        MolBond bond1 = new MolBond(atom1, atom2, 1);
        MolBond bond2 = new MolBond(atom1, atom3, 2);
        molecule.add(atom1);
        molecule.add(atom2);
        molecule.add(atom3);
        molecule.add(bond1);
        molecule.add(bond2);
        // The ring link is added after the two substituent bonds, and valenceCheck then runs on
        // the finished molecule.
        molecule.add(bondToRing);
        molecule.valenceCheck();
        return molecule;
    }

    /**
     * Builds a ring whose atoms take the given atomic numbers in array order: each atom is bonded
     * to the one before it and the last back to the first, so n numbers give n atoms and n bonds.
     * Fewer than three numbers are rejected with IllegalArgumentException. All bonds are either
     * aromatic or single; there is no alternating option. valenceCheck runs only when checkValence
     * is true.
     */
    public static Molecule createRingWithAtomNumbers(int[] atNos, boolean aromatize, boolean checkValence) {
        if(atNos.length<3) throw new IllegalArgumentException(
                "A ring containing " + atNos.length + " atoms can not be created.");
        Molecule m = new Molecule();
        MolAtom[] a = new MolAtom[atNos.length];
        a[0] = new MolAtom(atNos[0]);
        m.add(a[0]);
        int bondType = aromatize ? MolBond.AROMATIC : MolBond.SINGLE;
        for (int i = 1; i < atNos.length; i++) {
            a[i] = new MolAtom(atNos[i]);
            m.add(a[i]);
            m.add(new MolBond(a[i-1], a[i], bondType));
        }
        // The closing bond: for {6,6,6,6,6} the bonds are 0–1, 1–2, 2–3, 3–4, and this one joins 4
        // back to 0.
        m.add(new MolBond(a[atNos.length-1], a[0], bondType));
        if(checkValence) m.valenceCheck();
        return m;
    }

    /**
     * Creates a molecule which has the following structure: a benzene ring
     * with a carbon bound to it. The carbon has a multiple connection
     * with an oxigen and a single bond with a nitrogen.
     * The carbon-benzene connection's bond type is <tt>MolBond.SINGLE</tt>
     */
    public static Molecule createSimpleMolecule() {
        // Uses bond type 1 for the ring–carbon link.
        return createSimpleMolecule(1);
    }

    /**
     * Two bonded carbons with dimension 0. Unlike createMethane, createMethylamine and
     * createEthylene, this builder runs no valenceCheck.
     */
    public static Molecule createEthane() {
        Molecule mg = new Molecule();
        mg.setDim(0);
        MolAtom a1 = new MolAtom(6);
        MolAtom a2 = new MolAtom(6);
        MolBond b1 = new MolBond(a1, a2);
        mg.add(a1); mg.add(a2); mg.add(b1);
        return mg;
    }
    /**
     * A lone carbon with dimension 0, valence checked so its implicit hydrogens are computed by
     * the library.
     */
    public static Molecule createMethane() {
        Molecule mg = new Molecule();
        mg.setDim(0);
        MolAtom a1 = new MolAtom(6);
        mg.add(a1);
        mg.valenceCheck();
        return mg;
    }

    /**
     * A carbon single bonded to a nitrogen, with dimension 0 and valence checked.
     */
    public static Molecule createMethylamine() {
        Molecule mg = new Molecule();
        mg.setDim(0);
        MolAtom a1 = new MolAtom(6);
        MolAtom a2 = new MolAtom(7);
        MolBond b1 = new MolBond(a1, a2, 1);
        mg.add(a1); mg.add(a2); mg.add(b1);
        mg.valenceCheck();
        return mg;
    }

    /**
     * Two carbons joined by a double bond, with dimension 0 and valence checked.
     */
    public static Molecule createEthylene() {
        Molecule mg = new Molecule();
        mg.setDim(0);
        MolAtom a1 = new MolAtom(6);
        MolAtom a2 = new MolAtom(6);
        MolBond b1 = new MolBond(a1, a2, 2);
        mg.add(a1); mg.add(a2); mg.add(b1);
        mg.valenceCheck();
        return mg;
    }

    /**
     * Returns a MoleculeGraph rather than a Molecule: a1–a2 are bonded and a3 is left isolated, so
     * the graph holds two separate fragments of two carbons and one carbon. No valenceCheck.
     */
    public static MoleculeGraph createEthaneAndMethane() {
        MoleculeGraph mg = new MoleculeGraph();
        mg.setDim(0);
        MolAtom a1 = new MolAtom(6);
        MolAtom a2 = new MolAtom(6);
        MolAtom a3 = new MolAtom(6);
        MolBond b1 = new MolBond(a1, a2);
        mg.add(a1); mg.add(a2); mg.add(a3); mg.add(b1);
        return mg;
    }

    /**
     * Four carbons a1–a2=a3–a4 with flag value 128 under mask 1008 on the double bond.
     * createTrans2Butene builds the same graph and differs only in the value 64 under the same
     * mask. The flag is set before the bond is added, and no valenceCheck runs.
     */
    public static MoleculeGraph createCis2Butene() {
        MoleculeGraph mg = new MoleculeGraph();
        mg.setDim(0);
        MolAtom a1 = new MolAtom(6);        
        MolAtom a2 = new MolAtom(6);
        MolAtom a3 = new MolAtom(6);
        MolAtom a4 = new MolAtom(6);
        
        MolBond b1 = new MolBond(a1, a2);
        MolBond b2 = new MolBond(a2, a3, 2);
        MolBond b3 = new MolBond(a3, a4);
        b2.setFlags(128, 1008);
        mg.add(a1); mg.add(a2); mg.add(a3); mg.add(a4);
        mg.add(b1); mg.add(b2); mg.add(b3);
        return mg;
    }

    /**
     * The 2D variant sets dimension 2 and places atoms 0, 2 and 3; atom 1 is given no location
     * here. Both end carbons get the same positive y value l: atom 0 at (-1.1846, 1.1846) and atom
     * 3 at (2.7246, 1.1846), while atom 2 lies on y = 0.
     */
    public static MoleculeGraph createCis2Butene(boolean dim2) {
        MoleculeGraph mg = createCis2Butene();
        if(dim2){
            mg.setDim(2);
            double l = 1.1846153846153846;
            MolAtom a = mg.getAtom(0);        
            a.setXYZ(-l, l,0.0);
            a = mg.getAtom(2);
            a.setXYZ(1.54, 0,0.0);
            a = mg.getAtom(3);
            a.setXYZ(1.54 + l, l,0.0);
            
        }
        return mg;
    }

    /**
     * Same four-carbon graph as createCis2Butene, but with flag value 64 under mask 1008 on the
     * double bond. No valence check.
     */
    public static MoleculeGraph createTrans2Butene() {
        MoleculeGraph mg = new MoleculeGraph();
        mg.setDim(0);
        MolAtom a1 = new MolAtom(6);
        MolAtom a2 = new MolAtom(6);
        MolAtom a3 = new MolAtom(6);
        MolAtom a4 = new MolAtom(6);
        MolBond b1 = new MolBond(a1, a2);

        MolBond b2 = new MolBond(a2, a3, 2);
        MolBond b3 = new MolBond(a3, a4);
        b2.setFlags(64, 1008);
        mg.add(a1); mg.add(a2); mg.add(a3); mg.add(a4);
        mg.add(b1); mg.add(b2); mg.add(b3);
        return mg;
    }

    /**
     * The same 2-butene graph with no bond flags, and valenceCheck applied.
     */
    public static MoleculeGraph create2Butene() {
        MoleculeGraph mg = new MoleculeGraph();
        mg.setDim(0);
        MolAtom a1 = new MolAtom(6);
        MolAtom a2 = new MolAtom(6);
        MolAtom a3 = new MolAtom(6);
        MolAtom a4 = new MolAtom(6);
        MolBond b1 = new MolBond(a1, a2);
        MolBond b2 = new MolBond(a2, a3, 2);
        MolBond b3 = new MolBond(a3, a4);
        mg.add(a1); mg.add(a2); mg.add(a3); mg.add(a4);
        mg.add(b1); mg.add(b2); mg.add(b3);
        mg.valenceCheck();
        return mg;
    }

    /**
     * A single-bonded six-carbon ring a1…a6 in which a6 becomes a link node repeating 1 to 3
     * times. setLinkNodeDefaultOuters is called only after a6's ring bonds are in the graph.
     */
    public static MoleculeGraph createCyclohexaneWithLinkNode() {
        MoleculeGraph mg = new MoleculeGraph();
        mg.setDim(0);
        MolAtom a1 = new MolAtom(6);
        MolAtom a2 = new MolAtom(6);
        MolAtom a3 = new MolAtom(6);
        MolAtom a4 = new MolAtom(6);
        MolAtom a5 = new MolAtom(6);
        MolAtom a6 = new MolAtom(6);
        MolBond b1 = new MolBond(a1, a2);
        MolBond b2 = new MolBond(a2, a3);
        MolBond b3 = new MolBond(a3, a4);
        MolBond b4 = new MolBond(a4, a5);
        MolBond b5 = new MolBond(a5, a6);
        MolBond b6 = new MolBond(a6, a1);
        mg.add(a1); mg.add(a2); mg.add(a3); mg.add(a4); mg.add(a5); mg.add(a6);
        mg.add(b1); mg.add(b2); mg.add(b3); mg.add(b4); mg.add(b5); mg.add(b6);
        a6.setMinRepetitions(1);
        a6.setMaxRepetitions(3);
        a6.setLinkNodeDefaultOuters();
        return mg;
    }

    /**
     * Writes the stereo value under mask 96. Together with setChirality (mask 24) and setParity
     * (mask 7) the masks cover separate bits: 7 is bits 0–2, 24 is bits 3–4 and 96 is bits 5–6.
     * createSimpleAtom passes 4, 8 and 32, each inside its own mask.
     */
    public static void setAtomStereo(MolAtom atom, int stereo) {
        atom.setFlags(stereo, 96);
    }


    // SOME TEST STRUCTURES/SAMPLES THAT ARE OFTEN REQUIRED BY THE TESTS
    
    public static MoleculeGraph createSimpleMoleculeGraph() {
        // A MoleculeGraph of one carbon single bonded to nitrogen and double bonded to oxygen,
        // with no valence check and no dimension set.
        MoleculeGraph molecule = new MoleculeGraph();
        MolAtom atom1 = new MolAtom(6);
        MolAtom atom2 = new MolAtom(7);
        MolAtom atom3 = new MolAtom(8);
        MolBond bond1 = new MolBond(atom1, atom2, 1);
        MolBond bond2 = new MolBond(atom1, atom3, 2);
        molecule.add(atom1);
        molecule.add(atom2);
        molecule.add(atom3);
        molecule.add(bond1);
        molecule.add(bond2);
        return molecule;
    }

    /** 
     * Operates in the same way as {@link #addRepeatingUnitSgroup(Molecule,int)} 
     */
    public static void addSgroup(Molecule m, int n) {
        // Delegates with type ordinal 12.
        addSgroup(m, n, 12);
    }
    
    /** 
     * Operates in the same way as {@link #addRepeatingUnitSgroup(Molecule,int)} 
     * @param type ordinal of the SgroupType enum
     */
    public static void addSgroup(Molecule m, int n, int type) {
        // SgroupType.values()[type] turns the ordinal into a constant, so an ordinal outside
        // 0..values().length-1 throws ArrayIndexOutOfBoundsException. Atoms 0 to n-1 become the
        // members.
        addSgroup(m, SgroupType.values()[type], 0, n);
    }
    
    /**
     * Creates an s-group in the molecule, and sets the atoms from fromIndexIncluded
     * to toIndexExcluded to it. 
     * toIndexExcluded must be less than or equal to the number of atoms in the molecule.
     */
    public static Sgroup addSgroup(Molecule mol, SgroupType sgroupType, 
            int fromIndexIncluded, int toIndexExcluded) {
        // The factory picks the s-group class for the type, then atoms are attached by index. When
        // fromIndexIncluded ≥ toIndexExcluded, the group is returned with no members.
        Sgroup sg = SgroupFactory.createSgroup(mol, sgroupType);
        for(int k=fromIndexIncluded; k<toIndexExcluded; k++){
            mol.setSgroupParent(mol.getAtom(k), sg, true);
        }
        return sg;
    }    
    
    /**
     * Operates in the same way as {@link #addRepeatingUnitSgroup(Molecule,int)}.
     */ 
    public static SuperatomSgroup addSuperatomSgroup(Molecule m, int n) {
        // The owner is taken from atom 0's parent and cast to Molecule, so m needs at least one
        // atom whose parent is a Molecule. An n larger than the atom count fails in getAtom.
        Molecule mol = (Molecule)m.getAtom(0).getParent();
        SuperatomSgroup sg = new SuperatomSgroup(mol);
        for(int k=0; k<n; k++){
            MolAtom atom = mol.getAtom(k);
            mol.setSgroupParent(atom, sg, true);
            // An SgroupAtom member brings its own s-group in as a child, which nests that group
            // under the new superatom.
            if (atom instanceof SgroupAtom)
                sg.addChildSgroup(((SgroupAtom)atom).getSgroup());
        }
        return sg;
    }

    public static Molecule createSuperatomSgroupWithLG() {
        // Three chained carbons all belong to one superatom, and each is an attachment point added
        // without an explicit order. Points 1, 2 and 3 then receive leaving-group values 1, 8 and
        // 16.
        Molecule mol = new Molecule();
        MolAtom a1 = new MolAtom(6);
        MolAtom a2 = new MolAtom(6);
        MolAtom a3 = new MolAtom(6);
        MolBond b1 = new MolBond(a1, a2);
        MolBond b2 = new MolBond(a2, a3);
        mol.add(a1); mol.add(a2); mol.add(a3); mol.add(b1); mol.add(b2);
        SuperatomSgroup sasg = new SuperatomSgroup(mol);
        mol.setSgroupParent(a1, sasg, true);
        mol.setSgroupParent(a2, sasg, true);
        mol.setSgroupParent(a3, sasg, true);
        sasg.addAttachmentPoint(a1);
        sasg.addAttachmentPoint(a2);
        sasg.addAttachmentPoint(a3);
        sasg.setLeavingGroup(1, 1);
        sasg.setLeavingGroup(2, 8);
        sasg.setLeavingGroup(3, 16);
        return mol;
    }

    public static Molecule createSimpleSuperatomSgroupNoCrossingBonds() {
        // All three atoms are members and the molecule has no other atoms, so no bond leaves the
        // group. Attachment points 1 and 2 sit on the chain ends a2 and a4.
        Molecule mol = new Molecule();
        MolAtom a2 = new MolAtom(6);
        MolAtom a3 = new MolAtom(6);
        MolAtom a4 = new MolAtom(6);
        mol.add(a2); mol.add(a3); mol.add(a4);
        MolBond b2 = new MolBond(a2, a3);
        MolBond b3 = new MolBond(a3, a4);
        mol.add(b2); mol.add(b3);
        SuperatomSgroup sasg = new SuperatomSgroup(mol);
        mol.setSgroupParent(a2, sasg, true);
        mol.setSgroupParent(a3, sasg, true);
        mol.setSgroupParent(a4, sasg, true);
        sasg.addAttachmentPoint(a2, 1);
        sasg.addAttachmentPoint(a4, 2);
        return mol;
    }
    
    /**
     * Creates a linear molecule and an s-group in it.
     * The s-group contains the central atoms.
     * The s-group has got attachment points without
     * a leaving group name.
     */
    public static Molecule createSimpleSuperatomSgroup() {
        Molecule mol = new Molecule();
        MolAtom a1 = new MolAtom(6); 
        MolAtom a2 = new MolAtom(6);
        MolAtom a3 = new MolAtom(6);
        MolAtom a4 = new MolAtom(6);
        MolAtom a5 = new MolAtom(6);
        mol.add(a1); mol.add(a2); mol.add(a3); mol.add(a4); mol.add(a5);
        MolBond b1 = new MolBond(a1, a2);
        MolBond b2 = new MolBond(a2, a3);
        MolBond b3 = new MolBond(a3, a4);
        MolBond b4 = new MolBond(a4, a5);
        mol.add(b1); mol.add(b2); mol.add(b3); mol.add(b4);
        // Only a2–a4 join the group, so bonds a1–a2 and a4–a5 cross its boundary.
        // calculateAttachmentPoints runs after explicit points 1 and 2 are set on those boundary
        // atoms.
        SuperatomSgroup sasg = new SuperatomSgroup(mol);
        mol.setSgroupParent(a2, sasg, true);
        mol.setSgroupParent(a3, sasg, true);
        mol.setSgroupParent(a4, sasg, true);
        sasg.addAttachmentPoint(a2, 1);
        sasg.addAttachmentPoint(a4, 2);
        sasg.calculateAttachmentPoints();
        return mol;
    }
    
    /** Like {@link #createCarbonChain(int,boolean)}, but without coordinates. */
    public static Molecule createCarbonChain(int length){
       // Delegates with withCoordinates false.
       return createCarbonChain(length, false);
    }
    
    /**
     * Creates a molecule containing a carbon atom chain
     * @param length the number of carbon atoms in the chain
     * @param withCoordinates
     */
    public static Molecule createCarbonChain(int length, boolean withCoordinates){
        // Atoms zig-zag with 1.54-long bonds. xDist = 1.54·√3/2 ≈ 1.3337, and yDist = 0.77 flips
        // sign after each placed atom, so length 3 gives (0, 0), (1.3337, 0.77) and (2.6674, 0).
        // The first atom gets (0, 0) even when withCoordinates is false. A length of 0 or 1 still
        // yields one carbon.
        Molecule m = new Molecule();
        MolAtom a1 = new MolAtom(6);
        m.add(a1);
        a1.setXY(0.0,0.0);
        double xDist =  1.54 * Math.sqrt(3)/2.0;
        double yDist = 1.54 / 2.0;
        for(int i=1; i<length; i++){
          MolAtom a2 = new MolAtom(6);
          if(withCoordinates){
              a2.setXY(a1.getX() + xDist, a1.getY() + yDist);
              yDist = - yDist;
          }
          m.add(a2);
          m.add(new MolBond(a1, a2));
          // a1 moves on to the atom just added, so each bond links consecutive atoms and the y
          // flip alternates along the chain.
          a1 = a2;
        }

        // The valence check runs once on the complete chain.
        m.valenceCheck();
        return m;
    }
    
    /**
     * Creates a chain with the specified atomic numbers and bondTypes.
     * E.g. an argument (int[]{6, 6, 8}, BondType.DOUBLE) gives a carbon atom
     * double bonded to another carbon atom which is double bonded to an oxygen atom.
     * @param atomicNumbers
     * @param bondType
     * @return a molecule with the chain described by the arguments.
     */
    public static Molecule createChainWithAtomNumber(int[] atomicNumbers, BondType bondType){
        // Needs at least one atomic number, since an empty array fails at atoms[0]. n numbers give
        // n atoms and n−1 bonds, all of the same type taken from the enum's ordinal. No valence
        // check.
        Molecule m = new Molecule();
        MolAtom[] atoms = new MolAtom[atomicNumbers.length];
        atoms[0] = new MolAtom(atomicNumbers[0]);
        m.add(atoms[0]);
        for(int i=1; i<atomicNumbers.length; i++){
            atoms[i] = new MolAtom(atomicNumbers[i]);
            m.add(atoms[i]);
            m.add(new MolBond(atoms[i - 1], atoms[i], bondType.ordinal()));
        }
        return m;
    }
    
    /**
     * creates a molecule containing only an isolated atom.
     * @param atomicN
     * @return a molecule with one atom containing 0 bonds.
     */
    public static Molecule createSingleAtomMolecule( int atomicN){
        // No bonds and no valence check.
        Molecule m = new Molecule();
        m.add(new MolAtom(atomicN));
        return m;
    }
    
    /**
     * Adds 2 atoms to the molecule, both bonded to its first atom.
     * @param molecule
     */
    public static void createMultipleAttachment(Molecule molecule) {
        // Both new atoms, a carbon and an atom of atomic number 10, are bonded to atom 0, which
        // must already exist. No valence check.
        MolAtom atom9 = new MolAtom(6);
        MolAtom atom10 = new MolAtom(10);
        molecule.add(atom9);
        molecule.add(atom10);
        molecule.add(new MolBond(molecule.getAtom(0), atom9));
        molecule.add(new MolBond(molecule.getAtom(0), atom10));
    }

    
    /**
     * Creates a molecule with a supersgroup containing 6 atom.
     * @param attachmentPointType
     * @param atomIndex
     */
    public static Molecule createSuperatomSgroup(int attachmentPointType, int atomIndex, int bondtype){
        // createSimpleMolecule adds the ring first, so atoms 0–5 are the six benzene carbons and
        // 6–8 the substituent C, N and O. The superatom takes exactly the ring atoms, and bondtype
        // sets the ring–substituent link, which crosses the group boundary.
        Molecule molecule = createSimpleMolecule(bondtype);
        int atomCount = 6; 
        SuperatomSgroup sg = addSuperatomSgroup(molecule, atomCount);
        // Type 1 puts point 1 on atomIndex; type 2 puts point 1 on atom 0 and point 2 on
        // atomIndex; type 3 puts points 1 and 2 both on atomIndex. Any other value adds no
        // explicit point.
        switch (attachmentPointType) {
            case 1:
                sg.addAttachmentPoint(molecule.getAtom(atomIndex), 1);
                break;
            case 2:
                sg.addAttachmentPoint(molecule.getAtom(0), 1);
                sg.addAttachmentPoint(molecule.getAtom(atomIndex), 2);
                break;
            case 3:
                sg.addAttachmentPoint(molecule.getAtom(atomIndex), 1);
                sg.addAttachmentPoint(molecule.getAtom(atomIndex), 2);
                break;
            default:
                break;
        }
        // calculateAttachmentPoints runs in every case, after any explicit points are set.
        sg.calculateAttachmentPoints();
        return molecule;
    }
    
    public static Molecule createOxigen() {
        // A lone oxygen atom, valence checked.
        Molecule m = new Molecule();
        MolAtom a1 = new MolAtom(8);
        m.add(a1);
        m.valenceCheck();
        return m;
    }

    public static Molecule createCycloPentaneCycloHexane() {
        // Two separate saturated carbon rings in one molecule: five atoms at indices 0–4 and six
        // at 5–10. The local variables are reassigned for the second ring only after the first
        // ring's atoms and bonds are added. No valence check.
        Molecule m = new Molecule();
        MolAtom a1 = new MolAtom(6);
        MolAtom a2 = new MolAtom(6);
        MolAtom a3 = new MolAtom(6);
        MolAtom a4 = new MolAtom(6);
        MolAtom a5 = new MolAtom(6);
        MolBond b1 = new MolBond(a1, a2);
        MolBond b2 = new MolBond(a2, a3);
        MolBond b3 = new MolBond(a3, a4);
        MolBond b4 = new MolBond(a4, a5);
        MolBond b5 = new MolBond(a5, a1);
        m.add(a1);
        m.add(a2);
        m.add(a3);
        m.add(a4);
        m.add(a5);
        m.add(b1);
        m.add(b2);
        m.add(b3);
        m.add(b4);
        m.add(b5);
        a1 = new MolAtom(6);
        a2 = new MolAtom(6);
        a3 = new MolAtom(6);
        a4 = new MolAtom(6);
        a5 = new MolAtom(6);
        MolAtom a6 = new MolAtom(6);
        b1 = new MolBond(a1, a2);
        b2 = new MolBond(a2, a3);
        b3 = new MolBond(a3, a4);
        b4 = new MolBond(a4, a5);
        b5 = new MolBond(a5, a6);
        MolBond b6 = new MolBond(a6, a1);
        m.add(a1);
        m.add(a2);
        m.add(a3);
        m.add(a4);
        m.add(a5);
        m.add(a6);
        m.add(b1);
        m.add(b2);
        m.add(b3);
        m.add(b4);
        m.add(b5);
        m.add(b6);
        return m;
    }
    
    /** Creates a DataSgroup with the first n atom in it. */
    public static DataSgroup addDataSgroup(Molecule m, int n) {
        // The owner is found the same way as in addSuperatomSgroup; atoms 0..n-1 join the data
        // group, and n = 0 gives an empty group.
        Molecule mol = (Molecule)m.getAtom(0).getParent();
        DataSgroup sg = new DataSgroup(mol);
        for(int k=0; k<n; k++){
            mol.setSgroupParent(mol.getAtom(k), sg, true);
        }
        return sg;
    }

    /** Creates a MulticenterSgroup with the first n atom in it. */
    public static MulticenterSgroup addMulticenterSgroup(Molecule m, int n){
        // Atoms 0..n-1 join the group. Unlike createAminoAcidXle, no central atom is added here.
        Molecule mol = (Molecule) m.getAtom(0).getParent();
        MulticenterSgroup sg = new MulticenterSgroup(mol);
        for (int k = 0; k < n; k++) {
            MolAtom atom = mol.getAtom(k);
            mol.setSgroupParent(atom, sg, true);
        }
        return sg;
    }

    /** Creates a RepeatingUnitSgroup with the first n atom in it. */
    public static void addRepeatingUnitSgroup(Molecule m, int n) {
        // The group is created with 11 and filled with atoms 0..n-1. It is not returned, so
        // callers reach it only through the molecule.
        Molecule mol = (Molecule)m.getAtom(0).getParent();
        RepeatingUnitSgroup sg = new RepeatingUnitSgroup(mol, 11);
        for(int k=0; k<n; k++){
            mol.setSgroupParent(mol.getAtom(k), sg, true);
        }
    }

    /** 
     * Creates a MultipleSgroup with the first n atoms in it 
     */
    public static MultipleSgroup addMultipleSgroup(Molecule m, int n) {
        // The multiplier 3 is set only after all n atoms have joined the group.
        Molecule mol = (Molecule)m.getAtom(0).getParent();
        MultipleSgroup sg = new MultipleSgroup(mol, false);
        for(int k=0; k<n; k++){
            mol.setSgroupParent(mol.getAtom(k), sg, true);
        }
        sg.setMultiplier(3);
        return sg;
    }
    
    /**
     * Writes the chirality value under mask 24, separate from the parity and stereo masks.
     */
    public static void setChirality(MolAtom atom, int chirality){
        atom.setFlags(chirality, 24);
    }
    
    /**
     * Writes the parity value under mask 7, the lowest three bits.
     */
    public static void setParity(MolAtom atom, int parity) {
        atom.setFlags(parity, 7);
    }

    /**
     * Creates an rgMolecule which represents the following generic structure:
     * R1-cyclohexane(-R2), where R1 can be cyclohexane or cyclopentane
     * and R2 can be bromide or chloride
     */
    public static Molecule[][] createADefaultRgMolecule(RgMolecule rgMolecule) {

        // The root is a single-bonded six-carbon ring, valence checked, plus two atoms created
        // with 134 and given R-group numbers 1 and 2. These bond to ring atoms 2 and 5, three
        // bonds apart, which puts the R atoms at opposite ring positions.
        Molecule root = createRingWithAtomNumbers(new int[]{6,6,6,6,6,6}, false, true);
        MolAtom r1 = new MolAtom(134);
        r1.setRgroup(1);
        root.add(r1);
        MolAtom r2 = new MolAtom(134);
        r2.setRgroup(2);
        root.add(r2);
        root.add(new MolBond(r1,root.getAtom(2)));
        root.add(new MolBond(r2,root.getAtom(5)));
        
        // Row 0 of the returned matrix holds the R1 members (six- and five-carbon rings) and row 1
        // the R2 members (single bromine and chlorine atoms). Each member's atom 0 becomes its
        // attachment point 1 with order 1.
        Molecule[][] r = new Molecule[2][2];
        r[0][0] = createRingWithAtomNumbers(new int[]{6,6,6,6,6,6}, false, true);
        r[0][1] = createRingWithAtomNumbers(new int[]{6,6,6,6,6}, false, true);
        r[1][0] = createSingleAtomMolecule(35);
        r[1][1] = createSingleAtomMolecule(17);
        
        r[0][0].getAtom(0).addRgroupAttachmentPoint(1, 1);
        r[0][1].getAtom(0).addRgroupAttachmentPoint(1, 1);
        r[1][0].getAtom(0).addRgroupAttachmentPoint(1, 1);
        r[1][1].getAtom(0).addRgroupAttachmentPoint(1, 1);
    
        // The root is set before the members are added, and coordinates are applied only after
        // every member is registered, so the indices below refer to the graph union as it stands
        // at that point.
        rgMolecule.setRoot(root);
        rgMolecule.addRgroup(1, r[0][0]);
        rgMolecule.addRgroup(1, r[0][1]);
        rgMolecule.addRgroup(2, r[1][0]);
        rgMolecule.addRgroup(2, r[1][1]);
        
        // Indices 0–5 form the root hexagon with 1.54 edges around the origin. Indices 6 and 7, at
        // y = -3.08 and 3.08, are each 1.54 from ring atoms 2 (y = -1.54) and 5 (y = 1.54),
        // matching the two R atoms.
        rgMolecule.getGraphUnion().getAtom(0).setXY(1.3336791218280366, 0.7700000000000025);
        rgMolecule.getGraphUnion().getAtom(1).setXY(1.3336791218280362, -0.7700000000000016);
        rgMolecule.getGraphUnion().getAtom(2).setXY(-8.326672684688674e-17, -1.5400000000000007);
        rgMolecule.getGraphUnion().getAtom(3).setXY(-1.3336791218280353, -0.77);
        rgMolecule.getGraphUnion().getAtom(4).setXY(-1.3336791218280348, 0.7700000000000002);
        rgMolecule.getGraphUnion().getAtom(5).setXY(1.3877787807814457e-16, 1.5400000000000005);
        rgMolecule.getGraphUnion().getAtom(6).setXY(-1.4155343563970746e-15, -3.0800000000000014);
        rgMolecule.getGraphUnion().getAtom(7).setXY(-9.71445146547012e-16, 3.0800000000000005);
        rgMolecule.getGraphUnion().getAtom(8).setXY(8.387358243656074, -6.16);
        rgMolecule.getGraphUnion().getAtom(9).setXY(9.721037365484111, -6.930000000000004);
        rgMolecule.getGraphUnion().getAtom(10).setXY(9.721037365484108, -8.470000000000004);
        rgMolecule.getGraphUnion().getAtom(11).setXY(8.387358243656072, -9.240000000000002);
        rgMolecule.getGraphUnion().getAtom(12).setXY(7.053679121828036, -8.47);
        rgMolecule.getGraphUnion().getAtom(13).setXY(7.053679121828038, -6.93);
        rgMolecule.getGraphUnion().getAtom(14).setXY(8.387358243656076, -4.62);
        rgMolecule.getGraphUnion().getAtom(15).setXY(15.14692353682153, -6.42499812928155);
        rgMolecule.getGraphUnion().getAtom(16).setXY(16.39280970815895, -7.330187417811958);
        rgMolecule.getGraphUnion().getAtom(17).setXY(15.916923536821532, -8.794814452906495);
        rgMolecule.getGraphUnion().getAtom(18).setXY(14.376923536821531, -8.794814452906497);
        rgMolecule.getGraphUnion().getAtom(19).setXY(13.901037365484111, -7.33018741781196);
        rgMolecule.getGraphUnion().getAtom(20).setXY(15.146923536821529, -4.88499812928155);
        rgMolecule.getGraphUnion().getAtom(21).setXY(7.933679121828037, -13.860000000000003);
        rgMolecule.getGraphUnion().getAtom(22).setXY(6.393679121828036, -13.860000000000003);
        rgMolecule.getGraphUnion().getAtom(23).setXY(12.993679121828038, -13.860000000000003);
        rgMolecule.getGraphUnion().getAtom(24).setXY(11.453679121828038, -13.860000000000003);
 
        // Returns the member matrix; rgMolecule itself is changed in place.
        return r;
    }
    
    public static SgroupAtom createSimpleSgroupAtom(){
        // One carbon forms a superatom. Its left name, right name and label centre are set before
        // contractSgroups, and the returned SgroupAtom belongs to the local molecule.
        Molecule molecule = new Molecule();
        MolAtom atom = new MolAtom(6);
        molecule.add(atom);

        SuperatomSgroup sgroup = new SuperatomSgroup(molecule);
        molecule.setSgroupParent(atom, sgroup, true);
        
        sgroup.getSuperAtom().setLeftName("leftName");
        sgroup.getSuperAtom().setRightName("rightName");
        sgroup.getSuperAtom().setLabelCenter(0);
        molecule.contractSgroups();
        
        return sgroup.getSuperAtom();
    }

    public static Molecule createEtanolWithExplicitH() {        
        // Only c1 carries the explicit hydrogen: c1 is bonded to c2, O and H. The valence check
        // runs after all three bonds.
        Molecule m = new Molecule();
        m.setDim(0);
        MolAtom c1 = new MolAtom(6);
        MolAtom c2 = new MolAtom(6);
        MolAtom o = new MolAtom(8);
        MolAtom h = new MolAtom(1);
        m.add(c1);  m.add(c2);  m.add(o);   m.add(h);
        m.add(new MolBond(c1,c2,1));
        m.add(new MolBond(c1,o,1));
        m.add(new MolBond(c1,h,1));
        m.valenceCheck();
        return m;
    }

    public static MolAtom createSimpleAtom() {
        Molecule molecule = new Molecule();
        MolAtom atom = new MolAtom(6);
        molecule.add(atom);
     
        // The property map is filled before valenceCheck, and charge and radical are set after it,
        // followed by location, label box corners, isotope, mapping, query, link-node, residue and
        // list data with fixed values.
        addMixedProperties(atom);
        atom.valenceCheck();
        atom.setCharge(2);
        atom.setRadical(10);
        atom.setLocation(new DPoint3(1.0,1.0,1.0));
        atom.setCorners(0.9,0.9,1.1,1.1);
        atom.setForSpecIsotopeSymbol("D");
        atom.setMassno(0);
        atom.setAtomMap(3);
        atom.setExtraLabel("label1");
        atom.setExtraLabelSetSeq(1);
        // Parity 4, chirality 8 and stereo 32 go through the mask helpers, and each value lies
        // inside its own mask.
        setParity(atom,4);
        atom.setStereoGroupNumber(3);
        atom.setStereoGroupType(0);
        atom.setReactionStereo(1);
        atom.setSetSeq(1);
        atom.setValenceProp(1);
        atom.setNonQueryImplicitHcount(8);
        atom.setQProp("c", 7);
        atom.setQProp("r", 3);
        atom.setRgroup(3);
        atom.setMinRepetitions(9);
        atom.setMaxRepetitions(11);
        atom.setLinkNodeOuterAtom(1,2);
        atom.setQueryString("[]");
        atom.setAliasstr("alias1");
        atom.setExtraLabelColor(1L);
        int[] list = {1,2,3};
        atom.setList(list);
        atom.setResidueAtomId(3);
        atom.setElectronProp(1);
        atom.setRgroupAttachmentPointOrder(1);
        atom.setHybridizationState(3);
        atom.setExtraLabelSetSeq(1);
        atom.setResidueType(1);
        atom.setResidueSeq(8190);
        setChirality(atom, 8);
        setAtomStereo(atom, 32);
        // The MDocument wraps the atom's molecule and receives colour mode, RGB and font for atom
        // sets 1 and 2.
        MDocument document =  new MDocument(molecule);
        document.setAtomSetColorMode(1,1);
        document.setAtomSetColorMode(2,1);
        document.setAtomSetRGB(1,1);
        document.setAtomSetRGB(2,2);
        document.setAtomSetFont(1, new MFont("f1", 0, 0));
        document.setAtomSetFont(2, new MFont("f2", 0, 0));
        // addBicycloStereoDescriptor adds eight atoms to the same molecule, so the returned atom's
        // molecule ends with nine atoms and the atom itself, at index 0, is the descriptor centre.
        addBicycloStereoDescriptor(atom);
        return atom;
    }

    public static Molecule createGlobalBicycloMolecule(){
        // Nine atoms and ten bonds, so 10 − 9 + 1 = 2 rings. Bridgeheads a3 and a4 are joined by
        // three paths: through a5, through a2–a1 and through a8–a9. a5 also carries oxygen a6 and
        // carbon a7. Locations are set before the atoms are added, and no valence check runs.
        Molecule mol = new Molecule();

        MolAtom a1 = new MolAtom(6);
        MolAtom a2 = new MolAtom(7);
        MolAtom a3 = new MolAtom(6);
        MolAtom a4 = new MolAtom(6);
        MolAtom a5 = new MolAtom(6);
        MolAtom a6 = new MolAtom(8);
        MolAtom a7 = new MolAtom(6);
        MolAtom a8 = new MolAtom(6);
        MolAtom a9 = new MolAtom(6);

        a1.setLocation(new DPoint3(-2.640000104904175, 17.875, 0.0));
        a2.setLocation(new DPoint3(-2.640000104904175, 16.335, 0.0));
        a3.setLocation(new DPoint3(-1.1524743324190097, 16.733581329457884, 0.0));
        a4.setLocation(new DPoint3(-1.1524743324190097, 18.273581329457883, 0.0));
        a5.setLocation(new DPoint3(-0.5474742942720368, 18.617259688346465, 0.0));
        a6.setLocation(new DPoint3(-1.3724743610292385, 19.730939496820007, 0.0));
        a7.setLocation(new DPoint3(0.9512047894090263, 18.837260451285918, 0.0));
        a8.setLocation(new DPoint3(-0.06352988939172644, 15.6446368864306, 0.0));
        a9.setLocation(new DPoint3(-0.06352988939172644, 17.1846368864306, 0.0));

        MolBond b1 = new MolBond(a1, a2);
        MolBond b2 = new MolBond(a2, a3);
        MolBond b3 = new MolBond(a1, a4);
        MolBond b4 = new MolBond(a3, a5);
        MolBond b5 = new MolBond(a4, a5);
        MolBond b6 = new MolBond(a5, a6);
        MolBond b7 = new MolBond(a5, a7);
        MolBond b8 = new MolBond(a3, a8);
        MolBond b9 = new MolBond(a4, a9);
        MolBond b10 = new MolBond(a9, a8);
        mol.add(a1);
        mol.add(a2);
        mol.add(a3);
        mol.add(a4);
        mol.add(a5);
        mol.add(a6);
        mol.add(a7);
        mol.add(a8);
        mol.add(a9);
        mol.add(b1);
        mol.add(b2);
        mol.add(b3);
        mol.add(b4);
        mol.add(b5);
        mol.add(b6);
        mol.add(b7);
        mol.add(b8);
        mol.add(b9);
        mol.add(b10);
        return mol;
    }
    
    public static void addMixedProperties(MolAtom atom) { 
        // Values of mixed types go in: String, Boolean, Integer, Double and an explicit Float.
        atom.putProperty("saturation", "UNSAT");
        atom.putProperty("isColored", true);
        atom.putProperty("formalCharge", -3);
        atom.putProperty("electronegativity", 2.5);
        atom.putProperty("partialCharge", new Float(2.55555));
    }

    public static void addHomogenProperties(MolAtom atom) { 
        // Every value is a String. The key "saturation" is shared with addMixedProperties but gets
        // a different value.
        atom.putProperty("saturation", "UNS");
        atom.putProperty("size", "LOW");
        atom.putProperty("topology", "BRA");
        atom.putProperty("ringcount", "FU");
    }

    public static BicycloStereoDescriptor[] addBicycloStereoDescriptor(MolAtom atom){
        // Appends eight atoms with atomic numbers 1..8, then picks centre and bridges by absolute
        // index. The picks assume the molecule had exactly one atom, as in createSimpleAtom: the
        // centre is index 0, bridge1 holds the new atoms with atomic numbers 2, 3, 4 and bridge2
        // those with 5, 6, 7. With more atoms already present, the indices land on older atoms.
        MoleculeGraph m = atom.getParent();
        BicycloStereoDescriptor[] bsd = new BicycloStereoDescriptor[1];
        MolAtom[] a = new MolAtom[8];
        for (int i = 0; i< a.length; i++) {
            a[i] = new MolAtom(i + 1); 
        }
        for (int i = 0; i< a.length; i++) {
            m.add(a[i]);
        }
        MolAtom[] bridge1 = new MolAtom[]{m.getAtom(2), m.getAtom(3), m.getAtom(4)};
        MolAtom[] bridge2 = new MolAtom[]{m.getAtom(5), m.getAtom(6), m.getAtom(7)};
        bsd[0] =  new BicycloStereoDescriptor(m.getAtom(0), 4, bridge1, bridge2);
        atom.setBicycloStereo(bsd);
        return bsd;
    }
    
    public static BicycloStereoDescriptor[] addBicycloStereoDescriptors(MolAtom atom) {
        // Appends fourteen atoms with atomic numbers 1..14. With one atom already present, the
        // first descriptor matches addBicycloStereoDescriptor. The second is centred on index 1,
        // the first added atom, with bridges of atomic numbers 9, 10, 12 and 8, 11. Both
        // descriptors are set on the given atom.
        MoleculeGraph m = atom.getParent();
        BicycloStereoDescriptor[] bsd = new BicycloStereoDescriptor[2];
        MolAtom[] a = new MolAtom[14];
        for (int i = 0; i< a.length; i++) {
            a[i] = new MolAtom(i + 1); 
        }
        for (int i = 0; i< a.length; i++) {
            m.add(a[i]);
        }
        MolAtom[] bridge1 = new MolAtom[]{m.getAtom(2), m.getAtom(3), m.getAtom(4)};
        MolAtom[] bridge2 = new MolAtom[]{m.getAtom(5), m.getAtom(6), m.getAtom(7)};
        MolAtom[] bridge3 = new MolAtom[]{m.getAtom(9), m.getAtom(10), m.getAtom(12)};
        MolAtom[] bridge4 = new MolAtom[]{m.getAtom(8), m.getAtom(11)};
        bsd[0] =  new BicycloStereoDescriptor(m.getAtom(0), 4, bridge1, bridge2);
        bsd[1] =  new BicycloStereoDescriptor(m.getAtom(1), 5, bridge3, bridge4);
        atom.setBicycloStereo(bsd);
        return bsd;
    }

    /**
     * Creates a superatom s-group on a C-S(=O)-C molecule.
     */
    public static SuperatomSgroup createSOGroup(){
        
        // C1–S and C2–S are single bonds and O=S is double, valence checked before grouping. The
        // superatom holds only C1 and S, so the S–C2 and S=O bonds cross its boundary. Callers
        // reach the molecule only through the returned group.
        Molecule mol = new Molecule();    
        MolAtom C1 = new MolAtom(6);
        MolAtom S = new MolAtom(16);
        MolAtom C2 = new MolAtom(6);
        MolAtom O = new MolAtom(8);
        
        mol.add(C1);
        mol.add(S);
        mol.add(C2);
        mol.add(O);
        
        MolBond mb1 = new MolBond(C1, S, 1);
        MolBond mb2 = new MolBond(C2, S, 1);
        MolBond mb3 = new MolBond(O, S, 2);
        mol.add(mb1);
        mol.add(mb2);
        mol.add(mb3);
        mol.valenceCheck();
       
        SuperatomSgroup superSg = new SuperatomSgroup(mol);
        superSg.setSubscript("Ph");
        mol.setSgroupParent(C1, superSg, true);
        mol.setSgroupParent(S, superSg, true);
        
        return superSg;
    }
      
     public static SuperatomSgroup createPhGroup(){
             
        // A Kekulé benzene with sulfur bonded to ring atom 0. The loop puts every non-sulfur atom,
        // the six ring carbons, into the group, leaving the S–C bond as the only one that crosses
        // it.
        Molecule mol = createBenzeneRing(false);      
        MolAtom ma = new MolAtom(16);
        mol.add(ma);
        mol.add(new MolBond(ma, mol.getAtom(0), 1));
        mol.valenceCheck();
       
        SuperatomSgroup superSg = new SuperatomSgroup(mol);
        superSg.setSubscript("Ph");
        
        for(MolAtom atom:mol.getAtomArray()){
            if(atom.getAtno()!= 16)
                mol.setSgroupParent(atom, superSg, true);
        }
        return superSg;
    }

    public static Molecule createNSiPSuperatomSgroup() {
        // N is bonded to Si, H and Rb; Si to P, Na and K; P to Li. With N, Si and P as members,
        // five bonds cross the group: N–H, N–Rb, Si–Na, Si–K and P–Li. The steps run in order:
        // membership, subscript, attachment calculation, valence check, contraction.
        Molecule m = new Molecule();
        MolAtom n = new MolAtom(7);
        MolAtom si = new MolAtom(14);
        MolAtom p = new MolAtom(15);
        MolAtom h = new MolAtom(1);
        MolAtom na = new MolAtom(11);
        MolAtom li = new MolAtom(3);
        MolAtom k = new MolAtom(19);
        MolAtom rb = new MolAtom(37);        
        m.add(n); m.add(si); m.add(p); m.add(h);
        m.add(na); m.add(li); m.add(k); m.add(rb);
        MolBond b1 = new MolBond(n, si);
        MolBond b2 = new MolBond(si, p);
        MolBond b3 = new MolBond(n, h);
        MolBond b4 = new MolBond(si, na);
        MolBond b5 = new MolBond(p, li);
        MolBond b6 = new MolBond(si, k);
        MolBond b7 = new MolBond(n, rb);
        m.add(b1); m.add(b2); m.add(b3); m.add(b4);
        m.add(b5); m.add(b6); m.add(b7);
        
        SuperatomSgroup sg = new SuperatomSgroup(m, true);                   
        m.setSgroupParent(n, sg, true);
        m.setSgroupParent(si, sg, true);
        m.setSgroupParent(p, sg, true);
        sg.setSubscript("NSiPH");
        sg.calculateAttachmentPoints();
        m.valenceCheck();
        m.contractSgroups();
      
        return m;
    }

    public static Molecule createAlanineCysteineSequence(int length) {
        // Residue i, counting the first as 0, is alanine when i is even and cysteine when i is
        // odd, so length 4 gives Ala, Cys, Ala, Cys; a length of 1 or less yields a lone alanine.
        // All residues have coordinates and no leaving groups. The first molecule is contracted
        // before any other residue joins it.
        Molecule molecule = createAminoAcidAlanine(false, true);
        molecule.contractSgroups();
        SuperatomSgroup lastElement = (SuperatomSgroup)molecule.getSgroup(0);
        SuperatomSgroup newElement = null;
        for (int i = 1; i < length; i++) {
            Molecule newMol;
            switch (i%2) {
                case 0:
                newMol = createAminoAcidAlanine(false, true);
                break;
                default:
                newMol = createAminoAcidCysteine(false, true);
                break;
            }
            // Index 0 of each fresh residue is its amino-acid group, cast to SuperatomSgroup.
            // addToSequence moves its atoms into the first molecule.
            newElement = (SuperatomSgroup)newMol.getSgroup(0);
            addToSequence(lastElement, newElement);
 
            lastElement = newElement;
        }
        return molecule;
    }
    
    /**
     * Creates a sequence of count amino acids, repeating cysteine, alanine and xle.
     * @param count the number of amino acids in the sequence
     */
    public static Molecule createSequence(final int count) {
        // After the initial cysteine, i%3 picks the residue: 1 gives alanine, 2 gives Xle and 0
        // gives cysteine, so count 5 gives Cys, Ala, Xle, Cys, Ala. All residues have leaving
        // groups and no coordinates.
        Molecule mol = createAminoAcidCysteine(true);
        mol.contractSgroups();
        SuperatomSgroup newElement;
        SuperatomSgroup lastElement = (SuperatomSgroup)mol.getSgroup(0);        
        for (int i = 1; i < count; i++) {
            switch (i%3) {
                case 0:
                    Molecule cys = createAminoAcidCysteine(true);
                    newElement = (SuperatomSgroup)cys.getSgroup(0);
                    addToSequence(lastElement, newElement);
                    lastElement = newElement;
                    break;
                case 1:
                    Molecule ala = createAminoAcidAlanine(true);
                    newElement = (SuperatomSgroup)ala.getSgroup(0);
                    addToSequence(lastElement, newElement);
                    lastElement = newElement;
                    break;
                case 2:
                    Molecule xle = createAminoAcidXle(true);
                    // Index 1 is used for Xle because createAminoAcidXle creates its multicenter
                    // group before the amino-acid group. The multicenter group goes along as a
                    // child in addToSequence.
                    newElement = (SuperatomSgroup)xle.getSgroup(1);
                    addToSequence(lastElement, newElement);
                    lastElement = newElement;
                    break;
            }
        }
        return mol;
    }
    
    /**
     * Moves the atoms of newElement into the molecule of lastElement and
     * bonds the two contracted superatoms together.
     */
    private static void addToSequence(
            final SuperatomSgroup lastElement, 
            final SuperatomSgroup newElement) {
        MolAtom a1;
        MolAtom a2;
        MolBond bond;
        Sgroup sg;
        // The target is lastElement's molecule. Each atom of newElement is added there and
        // assigned to newElement again within that molecule.
        Molecule mol = lastElement.getParentMolecule();
        for (MolAtom atom : newElement.getAtomArray()) {
            mol.add(atom);
            mol.setSgroupParent(atom, newElement, true);
        }
        // The atoms of each child group are assigned again too, so nested groups such as Xle's
        // multicenter group keep their members in the target molecule.
        for (int i = 0; i < newElement.getChildSgroupCount(); i++) {
            sg = newElement.getChildSgroup(i);
            for (MolAtom atom : sg.getAtomArray()) {
                mol.setSgroupParent(atom, sg, true);
            }
        }
        // Contracting before bonding means getSuperAtom returns the contracted atoms of both
        // groups, and the new bond joins those.
        mol.contractSgroups();
        a1 = lastElement.getSuperAtom();
        a2 = newElement.getSuperAtom();
        bond = new MolBond(a1, a2);
        mol.add(bond);
        // The bond becomes the crossing bond for attachment point 2 of the previous residue and
        // point 1 of the next. In the amino-acid builders these are the carbonyl carbon's point
        // and the nitrogen's point.
        lastElement.setCrossingBond(2, bond);
        newElement.setCrossingBond(1, bond);
    }

    public static MoleculeGraph createCyclohexenol() {
        // Oxygen sits at index 0 and ring carbons at 1–6. O–1 is single, 1=2 is the double bond,
        // and 6–1 closes the six-membered ring. A MoleculeGraph with no valence check.
        MoleculeGraph m = new MoleculeGraph();
        m.add(new MolAtom(8));
        m.add(new MolAtom(6));
        m.add(new MolAtom(6));
        m.add(new MolAtom(6));
        m.add(new MolAtom(6));
        m.add(new MolAtom(6));
        m.add(new MolAtom(6));

        m.add(new MolBond(m.getAtom(0),m.getAtom(1), MolBond.SINGLE));
        m.add(new MolBond(m.getAtom(1),m.getAtom(2), MolBond.DOUBLE));
        m.add(new MolBond(m.getAtom(2),m.getAtom(3), MolBond.SINGLE));
        m.add(new MolBond(m.getAtom(3),m.getAtom(4), MolBond.SINGLE));
        m.add(new MolBond(m.getAtom(4),m.getAtom(5), MolBond.SINGLE));
        m.add(new MolBond(m.getAtom(5),m.getAtom(6), MolBond.SINGLE));
        m.add(new MolBond(m.getAtom(6),m.getAtom(1), MolBond.SINGLE));
        
        return m;
    }

    public static MoleculeGraph createPyridine(boolean aromatic) {
        // Benzene, aromatic or Kekulé, with atom 0 replaced by nitrogen; valenceCheck runs after
        // the replacement.
        MoleculeGraph pyridine = createBenzeneRing(aromatic);
        pyridine.replaceAtom(0, new MolAtom(7));
        pyridine.valenceCheck();
        return pyridine;
    }

    public static MoleculeGraph createPyrrole(boolean aromatic) {
        // A five-carbon chain without coordinates; atom 0 becomes nitrogen and a bond from atom 0
        // to atom 4 closes a five-membered ring. If aromatic, every bond becomes aromatic.
        // Otherwise the bonds at indices 1 and 3, created as the 1–2 and 3–4 links, become double,
        // leaving the nitrogen with two single bonds.
        MoleculeGraph pyrrole = createCarbonChain(5);
        pyrrole.replaceAtom(0, new MolAtom(7));
        pyrrole.add(new MolBond(pyrrole.getAtom(0), pyrrole.getAtom(4)));
        if(aromatic) {
            for(MolBond mb : pyrrole.getBondArray()) {
                mb.setType(MolBond.AROMATIC);
            }
        } else {
            pyrrole.getBond(1).setType(MolBond.DOUBLE);
            pyrrole.getBond(3).setType(MolBond.DOUBLE);
        }
        pyrrole.valenceCheck();
        return pyrrole;
    }


    /**
     * Creates a molecule in which a sulfur atom is single bonded to C, Br, I and Cl.
     * If withCoordinates = true the molecule contains chirality setting.
     * @param withCoordinates 
     * @return molecule with depicted single bond sequence.
     */
    public static Molecule createXMolecule(boolean withCoordinates) {
        // Parity 2 is set on the sulfur only when coordinates exist. setParity reports success,
        // and failure throws RuntimeException, so a coordinate variant is never returned without
        // its parity.
        final Molecule mol = createNonstereoXmolecule(withCoordinates);
        
        if(withCoordinates) {
            MolAtom centralAtom = getFirstAtomWithAtno(mol, 16);
            boolean success = mol.setParity(mol.indexOf(centralAtom), 2);
            if(!success) {
                throw new RuntimeException("Cannot set required chirality information for createXMolecule.");
            }
        }
        return mol;
    }


    /**
     * Creates a molecule in which a sulfur atom is single bonded to C, Br, I and Cl, without stereo information. 
     * If withCoordinates = true the molecule contains coordinates.
     * @param withCoordinates 
     * @return molecule with depicted single bond sequence.
     */
    public static Molecule createNonstereoXmolecule(boolean withCoordinates) {
        Molecule mol = createChainWithAtomNumber(new int[]{6, 16, 35}, BondType.SINGLE);
        Molecule merge = createChainWithAtomNumber(new int[]{53, 16, 17}, BondType.SINGLE);
        MergeUtil.mergeAtoms(mol.getAtom(1), merge.getAtom(1), true);
        if(withCoordinates){
            MolAtom c = getFirstAtomWithAtno(mol, 6);
            c.setXY(2*0.77, -2*0.77);
            MolAtom s = getFirstAtomWithAtno(mol, 16);
            s.setXY(2*0.77, 0.0);
            MolAtom br = getFirstAtomWithAtno(mol, 35);
            br.setXY(2*0.77, 2*0.77);
            
            MolAtom i = getFirstAtomWithAtno(mol, 53);
            i.setXY(4*0.77, 0.0);
            MolAtom cl = getFirstAtomWithAtno(mol, 17);
            cl.setXY(0.0, 0.0);
        }
        // The valence check runs after the merge and any coordinates.
        mol.valenceCheck();
        return mol;
    }

    /**
     * @param mol
     * @param atNo
     * @return the first {@link MolAtom} which is found in the specified {@link Molecule} mol with the specified atom number.
     */
    private static MolAtom getFirstAtomWithAtno(Molecule mol, int atNo) {
        // Scans in atoms() order and returns the first match, or null when no atom has that atomic
        // number. Its callers use the result without a null check, so they rely on every requested
        // element being present.
        for(MolAtom atom : mol.atoms()) {
            if(atom.getAtno() == atNo) {
                return atom;
            }
        }
        return null;
    }

    /**
     * Create a chain of carbon atoms connected by the bond types specified by the given <tt>bondTypes</tt> parameter: (<tt>MolBond.SINGLE, MolBond.DOUBLE, ...</tt>)
     */
    public static Molecule createBondSequence(int... bondTypes) {
        // k bond types give k+1 carbons, and bond i joins atoms i and i+1, so (MolBond.SINGLE,
        // MolBond.DOUBLE) gives C–C=C and no arguments give a lone carbon. Each bond is built
        // right after its second atom, both fetched by index. No valence check.
        Molecule molecule = new Molecule();
        
        MolAtom atom = new MolAtom(6);
        molecule.add(atom);

        for(int i = 0; i < bondTypes.length; i++){
            atom = new MolAtom(6);
            molecule.add(atom);
            MolBond bond = new MolBond(molecule.getAtom(i), molecule.getAtom(i + 1), bondTypes[i]);
            molecule.add(bond);
        }
        return molecule;
    }

    /**
     * Creates a strip of n+1 carbon atoms: the first two are bonded to each other,
     * and each further atom is single bonded to the two atoms added before it.
     */
    public static Molecule createLadderMolecule(int n) {
        // For n = 3 the atoms are 0–3 and the bonds 0–1, 2–1, 2–0, 3–2 and 3–1: 2n−1 bonds forming
        // a strip of fused triangles. An n of 1 or less still gives two bonded carbons. No valence
        // check.
        Molecule m = new Molecule();
        m.add(new MolAtom(6));
        m.add(new MolAtom(6));
        // Indices from getAtomCount() always reach the newest atoms: here the last two, which are
        // the only two.
        m.add(new MolBond(m.getAtom(m.getAtomCount() - 1), m.getAtom(m.getAtomCount() - 2), 1));
        for (int i = 1; i < n; i++) {
            m.add(new MolAtom(6));
            // Bond from the newest atom to the second newest.
            m.add(new MolBond(m.getAtom(m.getAtomCount() - 1), m.getAtom(m.getAtomCount() - 2), 1));
            // Bond from the newest atom to the third newest, which closes the new triangle.
            m.add(new MolBond(m.getAtom(m.getAtomCount() - 1), m.getAtom(m.getAtomCount() - 3), 1));
        }
        return m;
    }
    
}
