package compiler;

/**
 * Contains message which is send by compiler. For example syntax error, web
 * warning etc.
 *
 * 
 */
public class CompilerMessage {

    /**
     * Message type codes. OK is the only non-negative one.
     */
    public static final int OK = 0;
    public static final int SYNTAX_ERROR = -1;
    public static final int WARNING = -2;
    public static final int FAIL = -3;
    public static final int WEB_ERROR = -4;
    public static final int WEB_WARNING = -5;
    private final String message; //Message
    private final long lineNumber; //Line number
    private final String fileName; //File name
    private final int messageType; //Type of message. use final int defined at top

    public CompilerMessage(String message, long lineNumber, String fileName, int messageType) {
        this.message = message;
        this.lineNumber = lineNumber;
        this.messageType = messageType;
        this.fileName = fileName;
    }

    public CompilerMessage(String message, long lineNumber, int messageType) {
        this.message = message;
        this.lineNumber = lineNumber;
        this.messageType = messageType;
        this.fileName = "";
    }

    public String getMessage() {
        return message;
    }

    public long getLineNumber() {
        return lineNumber;
    }

    public int getMessageType() {
        return messageType;
    }

    /**
     * Return file name
     * 
     * @return File name where message occurred
     */
    public String getFileName() {
        return fileName;
    }
}
