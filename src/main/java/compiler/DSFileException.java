package compiler;

/**
 * Exception with file name
 * 
 * 
 */
public class DSFileException extends Exception {

    /**
     * The (message, file) constructor stores the file name as given. Every other constructor sets
     * it to an empty string.
     */
    private final String file;

    /**
     * Creates a new instance of <code>DSFileException</code> without detail
     * message.
     */
    public DSFileException() {
        file = "";
    }

    /**
     * Constructs an instance of <code>DSFileException</code> with the
     * specified detail message.
     *
     * @param msg the detail message.
     */
    public DSFileException(String msg) {
        super(msg);
        file = "";
    }

    /**
     * Exception with name of file
     *
     */
    public DSFileException(String msg, String file) {
        super(msg);
        this.file = file;
    }

    public DSFileException(String message, Throwable cause) {
        super(message, cause);
        file = "";
    }

    public DSFileException(Throwable cause) {
        super(cause);
        file = "";
    }

    public DSFileException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
        file = "";
    }

    public String getFile() {
        return this.file;
    }
}
