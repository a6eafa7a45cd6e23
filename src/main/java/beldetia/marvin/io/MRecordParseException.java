package beldetia.marvin.io;

import com.beldetia.common.annotations.PublicAPI;

/**
 * Thrown by a record reader when the input cannot be split into records; the message tells the
 * record and line where the error was found.
 */
@PublicAPI
public class MRecordParseException extends Exception {

    private static final long serialVersionUID = 1L;

    private final MRecordReader.Position position;

    public MRecordParseException(MRecordReader.Position pos, String msg) {
        super(where(pos) + msg);
        position = pos;
    }

    public MRecordParseException(MRecordReader.Position pos, Throwable cause) {
        // cause must not be null: its message becomes the text of this exception.
        super(where(pos) + cause.getMessage(), cause);
        position = pos;
    }

    public MRecordParseException(MRecordReader.Position pos, String msg, Throwable cause) {
        super(where(pos) + msg, cause);
        position = pos;
    }

    /**
     * Position of the error, or null when it is not known.
     */
    public MRecordReader.Position getPosition() {
        return position;
    }

    private static String where(MRecordReader.Position pos) {
        // A null position adds no prefix, so the message is the text alone.
        return pos == null ? "" : pos + ": ";
    }
}
