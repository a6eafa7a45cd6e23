/*
 * Snapshots a shortcut manager's schemes, keyboard overrides and active scheme into plain records,
 * serializes them, and later replays them into a manager. The lists are built by the manager
 * constructor or by add, addScheme and addShortcut. writeExternal and readExternal move the
 * records through a stream. installShortcuts applies schemes first and shortcuts second, so a
 * shortcut can target a scheme created in the same call. Both lists keep insertion order, which is
 * also the order of installation.
 */
package beldetia.marvin.uif.builder.impl.action;

import beldetia.marvin.uif.shortcut.KeyboardShortcut;
import beldetia.marvin.uif.shortcut.Shortcut;
import beldetia.marvin.uif.shortcut.ShortcutManager;
import beldetia.marvin.uif.shortcut.ShortcutScheme;
import beldetia.marvin.uif.shortcut.ShortcutUtil;
import beldetia.marvin.uif.util.SerialUtils;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.List;

import javax.swing.KeyStroke;

public class ShortcutsInfo implements Externalizable {
    private static final long serialVersionUID = 0L;

    private List<SchemeInfo> schemes;
    private List<ShortcutInfo> shortcuts;

    private String active;


    /**
     * readExternal appends to the lists created here rather than replacing them, so they must
     * exist before it runs.
     */
    public ShortcutsInfo() {
        schemes = new ArrayList<SchemeInfo>(3);
        shortcuts = new ArrayList<ShortcutInfo>(10);
    }

    public ShortcutsInfo(ShortcutManager manager) {
        this();

        // The local array shadows the schemes field; addScheme still appends to the field list.
        ShortcutScheme[] schemes = manager.getShortcutSchemes();
        for (int i = 0; i < schemes.length; ++i) {
            addScheme(new SchemeInfo(schemes[i].getID(), schemes[i].getParentID(), schemes[i].getName()));
        }

        for (int i = 0; i < schemes.length; ++i) {
            Shortcut[] shortcuts = schemes[i].getOverridenShortcuts();
            for (int j = 0; j < shortcuts.length; ++j) {
                // Only keyboard shortcuts are recorded; any other Shortcut subtype among a
                // scheme's overrides is left out of the snapshot.
                if (shortcuts[j] instanceof KeyboardShortcut) {
                    KeyboardShortcut shortcut = (KeyboardShortcut) shortcuts[j];
                    addShortcut(new ShortcutInfo(ShortcutUtil.keyToString(shortcut.getKeyStroke()), 
                                                 schemes[i].getCommandID(shortcuts[j]),
                                                 schemes[i].getID()));
                }
            }
        }

        setActive(manager.getActive());
    }


    /**
     * Appends the other object's schemes and shortcuts after this one's and leaves the active
     * scheme here unchanged. Nothing is de-duplicated, so merging the same info twice lists each
     * record twice.
     */
    public void add(ShortcutsInfo info) {
        SchemeInfo[] schemes = info.getSchemes();
        for (int i = 0; i < schemes.length; ++i) {
            addScheme(schemes[i]);
        }

        ShortcutInfo[] shortcuts = info.getShortcuts();
        for (int i = 0; i < shortcuts.length; ++i) {
            addShortcut(shortcuts[i]);
        }
    }

    public SchemeInfo[] getSchemes() {
        return schemes.toArray(new SchemeInfo[schemes.size()]);
    }

    public void addScheme(SchemeInfo info) {
        schemes.add(info);
    }

    public ShortcutInfo[] getShortcuts() {
        return shortcuts.toArray(new ShortcutInfo[shortcuts.size()]);
    }

    public void addShortcut(ShortcutInfo info) {
        shortcuts.add(info);
    }

    public String getActive() {
        return active;
    }

    public void setActive(String active) {
        this.active = active;
    }


    public void installShortcuts(ShortcutManager manager) {
        // Schemes are handled in list order, and a parent is looked up in the manager. A parent
        // must therefore appear earlier in the list or already be registered; otherwise the child
        // is reported and skipped.
        for (SchemeInfo info : schemes) {
            if (info.isDeleted()) {
                manager.removeShortcutSchema(info.getId());
                continue;
            }

            ShortcutScheme parentScheme = null;
            if (info.getParentID() != null) {
                parentScheme = manager.getShortcutScheme(info.getParentID());
                if (parentScheme == null) {
                    System.err.println("Missing parent scheme for " + info.getId());
                    continue;
                }
            }

            // A new scheme is created under its parent. An existing scheme is only renamed, and
            // only when the record carries a display name; its parent is not changed here.
            if (!manager.hasShortcutSchema(info.getId())) {
                manager.addShortcutScheme(new ShortcutScheme(parentScheme, info.getId(), info.getDisplayName()));
            } else if (info.getDisplayName() != null)  {
                manager.getShortcutScheme(info.getId()).setName(info.getDisplayName());
            }
        }

        for (ShortcutInfo info : shortcuts) {
            // A keystroke string that ShortcutUtil cannot parse gives null, and that binding is
            // skipped with a message. A binding whose scheme is not in the manager is skipped the
            // same way.
            KeyStroke keyStroke = ShortcutUtil.stringToKey(info.getKeyStroke());
            if (keyStroke == null) {
                System.err.println("Invalid shortcut keystroke: " + info.getKeyStroke());
                continue;
            }

            ShortcutScheme scheme = manager.getShortcutScheme(info.getSchemeID());
            if (scheme == null) {
                System.err.println("Missing scheme " + info.getSchemeID() + " for key " + info.getKeyStroke());
                continue;
            }

            scheme.addShortcut(info.getCommandID(), new KeyboardShortcut(keyStroke));
        }

        // The active scheme is switched last, after every scheme it could name has been created.
        if (active != null) {
            manager.setActive(active);
        }
    }


    @Override
    public int hashCode() {
        // Only the shortcut list feeds the hash; equals also compares schemes and active, which
        // keeps the two consistent.
        return shortcuts.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ShortcutsInfo)) {
            return false;
        }

        ShortcutsInfo other = (ShortcutsInfo) obj;
        return  shortcuts.equals(other.shortcuts) &&
                schemes.equals(other.schemes) &&
                ((active == other.active) ||
                 ((active != null) && (active.equals(other.active))));
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        // Stream layout is: active string, scheme count, each scheme, shortcut count, each
        // shortcut. writeExternal must emit the same sequence.
        active = SerialUtils.readString(in);

        int schemeCount = in.readInt();
        for (int i = 0; i < schemeCount; ++i) {
            SchemeInfo scheme = new SchemeInfo();
            scheme.readExternal(in);
            schemes.add(scheme);
        }

        int shortcutCount = in.readInt();
        for (int i = 0; i < shortcutCount; ++i) {
            ShortcutInfo shortcut = new ShortcutInfo();
            shortcut.readExternal(in);
            shortcuts.add(shortcut);
        }
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        SerialUtils.writeString(out, active);
        out.writeInt(schemes.size());
        for (SchemeInfo scheme : schemes) {
            scheme.writeExternal(out);
        }
        out.writeInt(shortcuts.size());
        for (ShortcutInfo shortcut : shortcuts) {
            shortcut.writeExternal(out);
        }
    }
}
