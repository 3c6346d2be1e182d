package compiler;

public interface CompilerListener{
    
    /**
     * These names match the int constants in CompilerMessage, which is what a message carries.
     */
    public static enum MessageType{
        SYNTAX_ERROR,
        WARNING,
        FAIL,
        OK,
        WEB_ERROR,
        WEB_WARNING
    }
    /**
     * This is called if compiler has a message
     * 
     * @param msg Message from compiler, for example "No enough memory" etc
     */
    public void compilerStatusUpdate(CompilerMessage msg);
    
}
