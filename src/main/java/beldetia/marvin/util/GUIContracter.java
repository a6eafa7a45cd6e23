package beldetia.marvin.util;

import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.SuperatomSgroup;

/**
   This class provides some static methods to set and check the
   'GUI contracted' state of molecules.
*/
public class GUIContracter {

   /**
    * Only static methods, so the class is never instantiated.
    */
   private GUIContracter() {
   }

   /**
    * Sets the GUI contracted state to true.
    */
   public static void setContracted(Molecule mol) {
      // This changes only the molecule's flag. The S-groups themselves are not contracted or
      // expanded here.
      mol.setGUIContracted(true);
   }

   /**
    * Sets the GUI contracted state to false.
    */
   public static void setExpanded(Molecule mol) {
      mol.setGUIContracted(false);
   }

   /**
    * Returns true if the molecule has a contracted superatom S-group.
    */
   public static boolean checkContracted(final Molecule mol) {
      // Reads the actual state of the superatom S-groups rather than the flag set by
      // setContracted, so the two can differ.
      Sgroup sg;
      for (int i = 0; i < mol.getSgroupCount(); i++) {
         sg = mol.getSgroup(i);
         if (sg instanceof SuperatomSgroup) {
            if (((SuperatomSgroup) sg).isContracted()) {
               return true;
            }
         }
      }
      return false;
   }
}
