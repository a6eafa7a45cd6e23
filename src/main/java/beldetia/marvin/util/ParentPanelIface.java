package beldetia.marvin.util;

/**
 * Marks a panel that is the parent of the modules it loads.
 */
public interface ParentPanelIface {
}
