/*
 * Supplies menu actions for the sketch recent-file list. The first getActions call builds one
 * Delegate per slot of the configured list size, numbered from 1, and later calls reuse them. Each
 * call relabels the first delegates from the current settings and returns just those. Triggering a
 * Delegate asks the panel to open its file.
 */
package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.MolPanel;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;

/**
 * An action factory creating a set of recent file open actions of fixed size.
 */
public class RecentFileActions {
    protected final MolPanel panel;
    /**
     * Null until the first getActions call, when its length is fixed; a later change of the
     * list-size setting does not resize it.
     */
    protected Delegate[] delegates;

    public RecentFileActions(final MolPanel panel) {
        this.panel = panel;
    }

    public Action[] getActions() {
        if (delegates == null) {
            delegates = createDelegates();
        }
        return updateDelegates();
    }

    private Action[] updateDelegates() {
        List<String> files = panel.getUserSettings().getSketchRecentFileList();
        // With 3 stored files and 10 slots this returns 3 actions; with 12 files only the first 10
        // get one.
        Action[] result = new Action[Math.min(files.size(), delegates.length)];
        for (int i = 0; i < result.length; i++) {
            Delegate delegate = delegates[i];
            delegate.setFileName(files.get(i));
            result[i] = delegate;
        }

        return result;
    }

    private Delegate[] createDelegates() {
        Delegate[] result = new Delegate[panel.getUserSettings().getSketchRecentFileListSize()];
        for (int i = 0; i < result.length; i++) {
            result[i] = new Delegate(panel, i + 1);
        }
        return result;
    }

    protected static class Delegate extends AbstractAction {
        private static final String SEPARATOR = File.separator + "..." + File.separator;
        private static final int MAX_PATH_LENGTH = 50;
        private static final long serialVersionUID = 6679149212432124049L;

        private int index;
        private String fileName;
        private MolPanel panel;

        public Delegate(MolPanel panel, int index) {
            this.index = index;
            this.panel = panel;
        }

        public void setFileName(String fileName) {
            this.fileName = fileName;
            // A null entry disables the action and leaves a label of just the index.
            if (this.fileName == null) {
                setEnabled(false);
                this.fileName = "";
            }

            String name = this.fileName;
            // Long paths keep the file name and a leading part of the directory: with a
            // 5-character name and a 5-character separator, the directory must be under 40
            // characters.
            if (name.length() > MAX_PATH_LENGTH) {
                File file = new File(name);
                name = findDirectory(file.getParentFile(), MAX_PATH_LENGTH - file.getName().length() -
                                                           SEPARATOR.length()) + SEPARATOR + file.getName();
            }

            putValue(NAME, index + " " + name);
            putValue(SHORT_DESCRIPTION, fileName);
            // Indices 1 to 9 get keys 1 to 9 and index 10 gets key 0 through the modulo; higher
            // indices get no mnemonic.
            if (index <= 10) {
                putValue(MNEMONIC_KEY, KeyEvent.VK_0 + (index % 10));
            }
        }

        public void actionPerformed(ActionEvent e) {
            File f = new File(fileName);
            panel.openMolfile(f, null);
        }

        /**
         * Walks up from directory and returns the first ancestor path shorter than maxLength, else
         * the root; it returns an empty string only for a null directory.
         */
        private static String findDirectory(File directory, int maxLength) {
            for (File currentDirectory = directory; currentDirectory != null;
                        currentDirectory = currentDirectory.getParentFile()) {
                if (currentDirectory.getAbsolutePath().length() < maxLength) {
                    return currentDirectory.getAbsolutePath();
                }

                if (currentDirectory.getParentFile() == null) {
                    return currentDirectory.getAbsolutePath();
                }
            }

            return "";
        }
    }

}
