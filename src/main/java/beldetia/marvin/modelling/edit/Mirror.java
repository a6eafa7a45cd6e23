package beldetia.marvin.modelling.edit;

import beldetia.marvin.util.VectorialCalculations;
import beldetia.struc.MDocument;
import beldetia.struc.MPoint;
import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.graphics.MPolyline;

import java.awt.Color;

public class Mirror {

    private final static boolean wantArrows = false;
    
    public static double ZERO_LIMIT = 0.0001;
    
    /**
     * Gets the x/y/z coordinates of the atom.
     */
    private static double[] molAtom2crd(MolAtom ma) {
        double x[] = new double[3];
        x[0] = ma.getX();
        x[1] = ma.getY();
        x[2] = ma.getZ();

        return x;
    }
    
    private static void crd2molAtom(double[] crd, MolAtom a) {
        a.setXYZ(crd[0], crd[1], crd[2]);
    }
    
    /**
     * Point reflection through c: each atom p becomes 2c - p. c is doubled in place, so the
     * caller's array is changed and must not be reused as the centre afterwards.
     */
    private static void mirror(MoleculeGraph fragment, double[] c) {
        VectorialCalculations.mul(c, 2.0);
        for (int i = 0; i < fragment.getAtomCount(); i++) {
            MolAtom ai = fragment.getAtom(i);
            double[] ci = molAtom2crd(ai);
            // Writes 2c - p back into ci; ci is a fresh copy, so the atom only changes in the next
            // step.
            VectorialCalculations.minusVec(c, ci, ci);
            crd2molAtom(ci, ai);
        }
    }
    
    /**
     * Reflects the fragment through the position of the center atom. If that atom is in the
     * fragment, it stays where it is.
     */
    public static void mirror(MoleculeGraph fragment, MolAtom center) {
        double[] c = molAtom2crd(center);
        mirror(fragment, c);
    }
    
    public static void mirror(MoleculeGraph fragment) {
        
        // An empty fragment returns here, before the division by the atom count below.
        if (fragment.getAtomCount() == 0) {
            return;
        }
        
        // The centre is the plain average of the atom coordinates, with no mass weighting. For two
        // atoms at (0,0,0) and (2,0,0) the centre is (1,0,0).
        double[] c = new double[3];
        
        for (int i=0; i<fragment.getAtomCount(); i++) {
            MolAtom ai = fragment.getAtom(i);
            double[] ci = molAtom2crd(ai);
            VectorialCalculations.plusVec(c, ci, c);
        }
        
        VectorialCalculations.mul(c,1.0/fragment.getAtomCount());
                
        mirror(fragment,c);
    }
    
    /**
     * Mirrors the fragment for a plane denoted by 3 plane control atoms.
     */
    public static void mirror(MoleculeGraph fragment, MolAtom plane[]) {

        MDocument md = null;

        double v[][] = new double[3][];
        v[0] = molAtom2crd(plane[0]);
        v[1] = molAtom2crd(plane[1]);
        v[2] = molAtom2crd(plane[2]);
        
        double a1[] = new double[3];
        double a2[] = new double[3];
        
        double norm1[] = new double[3];
        double norm2[] = new double[3];
        
        VectorialCalculations.minusVec(v[1],v[0],a1); // vector 2 - vector 0 = a1
        VectorialCalculations.minusVec(v[2],v[0],a2); // vector 3 - vector 0 = a2
        VectorialCalculations.getVector3D(a1, a2, norm1); // norm1 - a1xa2
        VectorialCalculations.normalize(norm1); // unit vector on norm 1     
        // norm2 is the opposite of norm1. The reflection works by measuring the distance along one
        // normal and applying it along the other, which flips the perpendicular component.
        VectorialCalculations.getVector3D(a2, a1, norm2); // norm2 = a2xa1
        VectorialCalculations.normalize(norm2); // unit vector on norm2
        
        int stop = fragment.getAtomCount();

        
        for (int i = 0; i < stop; i++) {
            double[] atomic = molAtom2crd(fragment.getAtom(i));
            // Atom positions are taken relative to v[0], so the plane passes through the origin
            // for the steps that follow.
            VectorialCalculations.minusVec(atomic, v[0], atomic);

            //decide which normal is closer to the atomic
            double d1 = VectorialCalculations.getDistSq(norm1,atomic);
            double d2 = VectorialCalculations.getDistSq(norm2,atomic);
            
            double[] closer = norm1;
            double[] other = norm2;
            
            if (d1 > d2) {
                closer = norm2;
                other = norm1;
            }
                      
            //calculating the point of the perpendicular
            double perpDot = VectorialCalculations.dot3D(closer,atomic);
            //get the other normal
            double[] perp = new double[other.length];
            System.arraycopy(other,0,perp,0,other.length);
            // perp is the perpendicular distance applied along the opposite normal. This is the
            // mirrored perpendicular component: -(n·p)n.
            VectorialCalculations.mul(perp,perpDot);

            //check if the atom on the plane
            if (Math.abs(perpDot) < ZERO_LIMIT) {
                continue;
            }
            
            //the in the plane direction is perpendicular to closer and the vector of the atomic
            double[] inplaneTmp = new double[3];
            VectorialCalculations.getVector3D(closer,atomic, inplaneTmp); 
            
            //we have to ensure that it is perpendicular not only for second vector but for the
            //first one too (but only if we have to)
            double[] inplane = new double[3];
            // (closer × atomic) × closer is the component of atomic orthogonal to closer, so
            // inplane lies within the plane.
            VectorialCalculations.getVector3D(inplaneTmp,closer, inplane); 
            //we need a unit vector in this direction
            VectorialCalculations.normalize(inplane);
            
            //the length of the in-plane component of our point
            double parallDot = VectorialCalculations.dot3D(inplane,atomic);            
            
            VectorialCalculations.mul(inplane,parallDot);
            
            //the resulting vector will be the perpendicular+parallel
            //and it starts from v0
            double[] res = new double[3];
            VectorialCalculations.plusVec(inplane,perp,res); 
            // Adds v[0] back to undo the shift to relative coordinates made before the loop.
            VectorialCalculations.plusVec(v[0],res,res); 
            fragment.getAtom(i).setXYZ(res[0],res[1],res[2]);
        }
    }
    
    private static MPolyline arrow(double[] crd1, double[] crd2, Color color) {
        MPoint mp1 = new MPoint(crd1[0],crd1[1],crd1[2]);
        MPoint mp2 = new MPoint(crd2[0],crd2[1],crd2[2]);
        MPolyline arrow = new MPolyline(mp1, mp2, color, color);
        arrow.setArrow(true);
        arrow.setArrowLength(1, 0.3);
        arrow.setArrowWidth(1, 0.2);
        return arrow;
    }
    
  }
