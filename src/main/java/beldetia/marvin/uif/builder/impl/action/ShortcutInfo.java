/*
 * Holds one keyboard binding as three strings: the keystroke text, the command it triggers and the
 * scheme it belongs to. It writes them to an object stream, and reads them back, in a fixed order.
 */
package beldetia.marvin.uif.builder.impl.action;

import beldetia.marvin.uif.util.SerialUtils;
import beldetia.marvin.uif.util.Utils;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public final class ShortcutInfo implements Externalizable {
    private static final long serialVersionUID = 0L;

    private String keyStroke;
    private String commandID;
    private String schemeID;


    public ShortcutInfo() {
    }

    public ShortcutInfo(String keyStroke, String commandID, String schemeID) {
        this.keyStroke = keyStroke;
        this.commandID = commandID;
        this.schemeID = schemeID;
    }

    public String getCommandID() {
        return commandID;
    }

    public String getKeyStroke() {
        return keyStroke;
    }

    public String getSchemeID() {
        return schemeID;
    }


    @Override
    public int hashCode() {
        // Only keyStroke feeds the hash. This stays consistent with equals, because equal objects
        // share keyStroke; bindings for the same key in different schemes land in the same bucket.
        return (keyStroke != null) ? keyStroke.hashCode() : 0;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ShortcutInfo)) {
            return false;
        }

        ShortcutInfo other = (ShortcutInfo) obj;
        return  Utils.equals(commandID, other.commandID) &&
                Utils.equals(schemeID, other.schemeID) &&
                Utils.equals(keyStroke, other.keyStroke);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        // Fields must be read in exactly the order writeExternal writes them: keystroke, scheme,
        // then command. Reordering either method breaks every stored stream.
        keyStroke = in.readUTF();
        schemeID = in.readUTF();
        commandID = SerialUtils.readString(in);
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeUTF(keyStroke);
        out.writeUTF(schemeID);
        SerialUtils.writeString(out, commandID);
    }
}
