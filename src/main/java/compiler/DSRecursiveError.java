package compiler;

import java.util.List;

/**
 * Stack calculation error
 * 
 * 
 */
public class DSRecursiveError extends Exception {

    /**
     * This raw list is null unless the (message, list) constructor was used, so callers of
     * getFunctionNames must handle null.
     */
    private final List functionNames;

    /**
     * Creates a new instance of <code>DSRecursiveError</code> without detail
     * message.
     */
    public DSRecursiveError() {
        functionNames = null;
    }

    /**
     * Constructs an instance of <code>DSRecursiveError</code> with the
     * specified detail message.
     *
     * @param msg the detail message.
     */
    public DSRecursiveError(String msg) {
        super(msg);
        functionNames = null;
    }

    /**
     * Exception with names of functions
     *
     */
    public DSRecursiveError(String msg, List functionNames) {
        // The list is kept by reference, so later changes by the caller show through
        // getFunctionNames.
        super(msg);
        this.functionNames = functionNames;
    }

    public DSRecursiveError(String message, Throwable cause) {
        super(message, cause);
        functionNames = null;
    }

    public DSRecursiveError(Throwable cause) {
        super(cause);
        functionNames = null;
    }

    public DSRecursiveError(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
        functionNames = null;
    }

    /**
     * Returns null for every constructor except the one taking function names.
     */
    public List getFunctionNames() {
        return functionNames;
    }
}
