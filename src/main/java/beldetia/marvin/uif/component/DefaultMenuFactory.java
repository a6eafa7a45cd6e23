package beldetia.marvin.uif.component;

import beldetia.marvin.uif.util.swing.SeparatorHandlerLayout;

import java.awt.LayoutManager;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;

/**
 * {@link MenuFactory} implementation that create menu related components similar to the desired look and feel.
 *
 */
public final class DefaultMenuFactory implements MenuFactory {
    /**
     * The shared instance is built with the no-argument constructor, so it creates lightweight
     * popups.
     */
    private static MenuFactory INSTANCE = new DefaultMenuFactory();
    private boolean useLightWeight;
    
    /**
     * Returns a shared factory.
     *
     * @return the instance
     */
    public static MenuFactory getInstance() {
        return INSTANCE;
    }
    
    /**
     * Creates a new default menu factory instance.
     */
    public DefaultMenuFactory() {
        this(true);
    }
    
    /**
     * Creates a new default menu factory instance.
     *
     * @param useLightWeightMenu is light weight menus
     */
    public DefaultMenuFactory(boolean useLightWeightMenu) {
        this.useLightWeight = useLightWeightMenu;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public JCheckBoxMenuItem createCheckBoxMenuItem() {
        return new JCheckBoxMenuItem();
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public JMenu createMenu() {
        JMenu result = new MenuExt(useLightWeight);
        return result;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public JMenuBar createMenuBar() {
        JMenuBar menuBar = new JMenuBar();
        return menuBar;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public JMenuItem createMenuItem() {
        return new JMenuItem();
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public JPopupMenu createPopupMenu() {
        // PopupExt swaps any layout it is given for a separator-aware wrapper.
        JPopupMenu result = new PopupExt();
        result.setLightWeightPopupEnabled(useLightWeight);
        return result;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public JRadioButtonMenuItem createRadioButtonMenuItem() {
        return new JRadioButtonMenuItem();
    }
    
    /**
     * Return true if this factory support lightweight popups.
     *
     * @return true if support lightweight popups
     */
    public boolean isUseLightWeight() {
        return useLightWeight;
    }
    
    /**
     * Sets this factory support ligtweight popus.
     *
     * @param useLightWeight is light weight poup supported
     */
    public void setUseLightWeight(boolean useLightWeight) {
        // Only affects menus and popups created after this call; components that already exist
        // keep the setting they were built with.
        this.useLightWeight = useLightWeight;
    }
    
    /**
     * Special purpose pop-up menu.
     */
    private final static class PopupExt extends JPopupMenu {
        private static final long serialVersionUID = 1L;
        
        public PopupExt() {
        }
        
        /**
         * @param mgr a LayoutManager
         * @see beldetia.marvin.uif.util.swing.SeparatorHandlerLayout
         */
        @Override
        public void setLayout(LayoutManager mgr) {
            // Every layout set on this popup, including the one the JPopupMenu constructor
            // installs, is wrapped, so separator handling cannot be replaced by accident.
            super.setLayout(SeparatorHandlerLayout.createWrapper(this, mgr));
        }
    }
    
    private final static class MenuExt extends JMenu {
        private static final long serialVersionUID = 1L;
        private final boolean lightWeight;
        
        public MenuExt(boolean lightWeight) {
            this.lightWeight = lightWeight;
        }
        
        /**
         * @param p a JPopupMenu
         * @return the JMenu.WinListener
         * @see beldetia.marvin.uif.component.DefaultMenuFactory.PopupExt
         * @see beldetia.marvin.uif.util.swing.SeparatorHandlerLayout
         */
        @Override
        protected JMenu.WinListener createWinListener(JPopupMenu p) {
            // A JMenu creates its popup internally, so the lightweight flag and separator handling
            // are applied here, before the window listener is attached.
            p.setLightWeightPopupEnabled(lightWeight);
            SeparatorHandlerLayout.install(p);
            return super.createWinListener(p);
        }
    }
}
