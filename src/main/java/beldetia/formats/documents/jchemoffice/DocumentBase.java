package beldetia.formats.documents.jchemoffice;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;

abstract class DocumentBase extends BatchOperationBase {
    //#region Constants

    /**
     * Name of the extended property where the JCO signs the document
     */
    protected static String IS_JCO_DOCUMENT = "IsJCODocument";


    //#endregion

    //#region Constructors

    private DocumentBase() {

    }

    /**
     * The main constructor for the child classes
     *
     * @param filePath is the source of the loaded document
     * @throws IOException if the file name is empty or the file cannot be opened
     */
    protected DocumentBase(String filePath) throws IOException {
        this();

        if (StringUtil.isNullOrEmpty(filePath)) throw new IOException("File name is empty!");

        _filePath = filePath;
        init();
    }

    protected void init() throws IOException {
        File file = new File(_filePath);
        if (file.exists()) {
            // Closing an earlier stream lets init run again without leaking a file handle.
            if (_inputStream != null) {
                _inputStream.close();
            }

            _inputStream = new FileInputStream(_filePath);
            _isDocumentNew = false;
        } else {
            // A missing file is not an error: it marks the document as new and leaves the stream
            // null.
            _isDocumentNew = true;
        }
    }


    protected DocumentBase(InputStream inputStream) throws IOException {
        this();

        if (inputStream == null) throw new IOException("The input stream is null!");
        // available() may report 0 for a non-empty stream, so one byte is read to tell the cases
        // apart. It is pushed back so the parser still sees the whole content. If nothing can be
        // read, the document is new and the stream stays null.
        if (inputStream.available() == 0) {
            PushbackInputStream pushbackStream = new PushbackInputStream(inputStream);
            int firstByte = pushbackStream.read();
            if (firstByte == -1) _isDocumentNew = true;
            else {
                pushbackStream.unread(firstByte);
                _inputStream = pushbackStream;
                _isDocumentNew = false;
            }
        } else {
            _inputStream = inputStream;
            _isDocumentNew = false;
        }
    }

    //#endregion

    //#region Fields

    private InputStream _inputStream;

    private String _filePath = StringUtil.Empty;
    private boolean _isDocumentNew;

    //#endregion

    //#region Properties

    /**
     * The path of the input file
     *
     * @return the field
     */
    protected String getFilePath() {
        return _filePath;
    }


    /**
     * Flag to indicate if the document is new or loaded
     *
     * @return {Boolean} _isDocumentNew
     */
    protected boolean IsDocumentNew() {
        return _isDocumentNew;
    }

    /**
     * The input stream of the source file
     *
     * @return the reader of the source
     */
    protected InputStream getInputStream() {
        return _inputStream;
    }

    //#endregion

    //#region Methods
    public void close() throws IOException {
        if (_inputStream != null) {
            try {
                // A loaded document with no file path came from the caller's stream, which the
                // caller owns and which is left open. Only streams opened here from a path are
                // closed.
                if (!isExistingSource()) {
                    _inputStream.close();
                }
            } catch (IOException exception) {
                throw new IOException("Could not close the input stream!", exception);
            }
        }
    }

    private boolean isExistingSource() {
        return StringUtil.isNullOrEmpty(getFilePath()) && !IsDocumentNew();
    }

    @Override
    public void finalize() throws Throwable {
        close();
        super.finalize();
    }

    //#endregion

}
