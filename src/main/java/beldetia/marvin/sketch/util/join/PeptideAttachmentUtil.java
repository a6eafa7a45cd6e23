package beldetia.marvin.sketch.util.join;

import beldetia.marvin.sketch.swing.modules.attachmentpointchooser.AttachmentPointChooserDialog;
import beldetia.marvin.sketch.swing.modules.attachmentpointchooser.AttachmentPointChooserResponse;
import beldetia.marvin.sketch.swing.modules.attachmentpointchooser.DefaultAminoAcidViewCreator;
import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.sgroup.AminoAcidSgroup;
import beldetia.struc.sgroup.AttachmentPoint;
import beldetia.struc.sgroup.SgroupAtom;

import java.awt.Window;
import java.util.Arrays;
import java.util.List;

public class PeptideAttachmentUtil {

    public static boolean isFreeAttachmentPointOrder(AminoAcidSgroup group, int order){
        return group.getFreeAttachmentPointOrders().contains(order);
    }

    /**
     * Returns 2 when the merging group is to the left of the target. When the x values match
     * within 1E-6 it returns 2 if the merging group has the larger y, and otherwise 1.
     */
    private static int getDesiredAttachmentPointByPosition(AminoAcidSgroup mergingGroup, AminoAcidSgroup targetGroup){

        if(isLeftTo(mergingGroup, targetGroup)){
            return 2;
        } else if(Math.abs(mergingGroup.getSuperAtom().getX() - targetGroup.getSuperAtom().getX()) < 1E-6){
            if(isAboveTo(mergingGroup, targetGroup)){
                return 2;
            }
        }

        return 1;

    }
    
    /**
     * Decides what ports of the two argument amino acid sub-graph templates will be used
     * to connect them.
     * 
     * @param connectingGroup the group that is used to connect to the other group
     * @param groupToConnect the group to which other groups connect
     * @param dialogAncestor The owner component of the attachment chooser dialog, that may open during this method. Can be <code>null</code>, then no dialog is opened.
     * @return an integer array of length 2, containing the first the ports of <code>connectingGroup</code> then the second is for <code>groupToConnect</code> - they determine how the two templates bond together; <code>null</code> if they cannot be connected
     */
    public static int[] getDesiredAttachmentPointOrders(AminoAcidSgroup connectingGroup, AminoAcidSgroup groupToConnect, Window dialogAncestor){
        
        //connection of two basic amino acid graphs like:
        //   Asn   Ser
        //    ?     ?
        //where ? can be 1 or 2
        
        //the port of the connecting group depends on the x and y position
        //of the two groups relative to each other
        int connectingAttachOrder = getDesiredAttachmentPointByPosition(connectingGroup, groupToConnect);
        // The preferred pairing is the opposite port on the target, either 1-2 or 2-1.
        if(isFreeAttachmentPointOrder(groupToConnect, swap1And2(connectingAttachOrder))){
            return new int[]{connectingAttachOrder, swap1And2(connectingAttachOrder)};
        } else if (isFreeAttachmentPointOrder(groupToConnect, connectingAttachOrder)){
            if(isChainingAminoAcids(groupToConnect)){
                return new int[]{swap1And2(connectingAttachOrder), connectingAttachOrder};
            }
        } else if (isFreeAttachmentPointOrder(groupToConnect, 3)){
            String groupToConnectName = groupToConnect.getThreeLetterName();
            String connectingGroupName = connectingGroup.getThreeLetterName();
            if(groupToConnectName.equals("Cys") && connectingGroupName.equals("Cys")){
                return new int[]{3, 3};
            } else if(groupToConnectName.equals("Asp") || groupToConnectName.equals("Glu")){
                //Asp or Glu is connected on its 3rd attachment point: a connecting group with
                //two attachment points uses its 1st one, a connecting Lys lets the user choose
                if(connectingGroup.getAttachmentPointCount() == 2){
                    return new int[]{1, 3};
                } else if(connectingGroupName.equals("Lys")){
                    // With no owner window, for example during validation, no dialog is shown and
                    // side chain to side chain (3, 3) is assumed.
                    if(dialogAncestor == null){
                        return new int[]{3, 3};
                    }
                    final AttachmentPointChooserResponse apcr = openAttachmentChooserDialog(connectingGroup, dialogAncestor,
                            Arrays.asList(new Integer[] { 2 }));
                    if(apcr.isApproved()){
                        int order = apcr.getSelectedAttachPointOrder();
                        return new int[]{order, 3};
                    } else {
                        // A cancelled dialog means the groups are not connected.
                        return null;
                    }
                }
            }

            // This block is reached only when the target is not Asp or Glu, or when the connecting
            // group's case above did not return.
            if(groupToConnectName.equals("Lys")){
                if(connectingGroup.getAttachmentPointCount() == 2){
                    return new int[]{2, 3};
                } else if(connectingGroupName.equals("Asp") || connectingGroupName.equals("Glu")){
                    if(dialogAncestor == null){
                        return new int[]{3, 3};
                    }
                    final AttachmentPointChooserResponse apcr = openAttachmentChooserDialog(connectingGroup, dialogAncestor,
                            Arrays.asList(new Integer[] { 1 }));
                    if(apcr.isApproved()){
                        int order = apcr.getSelectedAttachPointOrder();
                        return new int[]{order, 3};
                    } else {
                        return null;
                    }
                }
            }
        }

        return null;

    }

    /**
     * Opens an AttachmentPointChooserDialog for a copy of the given group.
     * @param connectingGroup the amino acid group that is to receive the selected attachment point order from the dialog
     * @param dialogAncestor the owner component for the dialog
     * @param disabledAttachPoints
     * @return the user's response from the dialog, which can be "not approved". 
     */
    private static AttachmentPointChooserResponse openAttachmentChooserDialog(final AminoAcidSgroup connectingGroup, Window dialogAncestor, final List<Integer> disabledAttachPoints) {
        // The dialog receives a clone, so choosing in it does not change connectingGroup.
        final AttachmentPointChooserDialog ad = new AttachmentPointChooserDialog(dialogAncestor, connectingGroup.clone(), new DefaultAminoAcidViewCreator(), disabledAttachPoints);
        ad.setTitle(ad.getTitle() + " To (" + connectingGroup.getSubscript() + ")");
        ad.open();
        final AttachmentPointChooserResponse apcr = ad.getUserResponse();
                
        return apcr;
    }

    private static boolean isChainingAminoAcids(AminoAcidSgroup groupToConnect) {
        for (AttachmentPoint point : groupToConnect.getAttachmentPoints()) {
            // Only backbone ports 1 and 2 count as chaining. A side-chain port 3 link does not.
            if (point.getOrder() < 3) {
                if(point.getBond() != null && isAminoAcidGroup(point.getBond().getOtherAtom(groupToConnect.getSuperAtom()))){
                    return true;
                }
            }
        }
        return false;
    }

    private static int swap1And2(int order) {
        // 1 -> 2, anything else -> 1
        return order == 1 ? 2 : 1;
    }

    private static boolean isAboveTo(AminoAcidSgroup from, AminoAcidSgroup to) {
        if (from.getSuperAtom().getY() > to.getSuperAtom().getY()) {
            return true;
        }
        return false;
    }

    private static boolean isLeftTo(AminoAcidSgroup from, AminoAcidSgroup to) {
        if (from.getSuperAtom().getX() < to.getSuperAtom().getX()) {
            return true;
        }
        return false;
    }

    public static boolean containsAminoAcidGroup(MoleculeGraph graph){
        return getFirstContainedAminoAcidGroup(graph) != null;
    }

    public static boolean isAminoAcidGroup(MolAtom a){
        return a instanceof SgroupAtom && ((SgroupAtom)a).getSgroup() instanceof AminoAcidSgroup;
    }

    /**
     * Returns the AminoAcidSgroup of the argument, which must be an SgroupAtom
     * containing an amino acid sgroup.
     * @param a
     * @return the contained AminoAcidSgroup
     */
    public static AminoAcidSgroup asAminoAcidGroup(MolAtom a){
        // Throws ClassCastException unless isAminoAcidGroup(a) holds.
        return (AminoAcidSgroup) ((SgroupAtom)a).getSgroup();
    }

    public static AminoAcidSgroup getFirstContainedAminoAcidGroup(MoleculeGraph graph)
    {
        for (MolAtom a : graph.getAtomArray())
        {
            if (isAminoAcidGroup(a))
            {
                return asAminoAcidGroup(a);
            }
        }
        return null;
    }
    
    /**
     * Checks whether two amino acid groups can be connected to each other
     * @param mergingAtom
     * @param targetAtom
     * @return false if both arguments are amino acid groups and they cannot be mutually connected, true otherwise
     */
    public static boolean isValidPeptideConnection(MolAtom mergingAtom, MolAtom targetAtom){
        // Pairs where either atom is not an amino acid group are always accepted. No dialog is
        // opened because the ancestor is null.
        if(isAminoAcidGroup(mergingAtom) && isAminoAcidGroup(targetAtom))
        {
            AminoAcidSgroup mergingGroup = PeptideAttachmentUtil.asAminoAcidGroup(mergingAtom);
            AminoAcidSgroup targetGroup = PeptideAttachmentUtil.asAminoAcidGroup(targetAtom);
        
            int[] desiredAttachOrder = PeptideAttachmentUtil.getDesiredAttachmentPointOrders(mergingGroup, targetGroup, null);
            
            if(desiredAttachOrder == null)
            {
                //the given amino acids do not fit together. mergingAtom and targetAtom cannot be merged to each other
                return false;
            }
            
            return true;
        }
        
        return true;
    }
    
}
