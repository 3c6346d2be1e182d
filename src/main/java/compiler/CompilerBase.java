package compiler;

import java.io.IOException;

/**
 * Contains variable which is needed by both DS and Web compiler
 * 
 */
public abstract class CompilerBase{
    /**
     * These fields are static and shared by every compiler. Constructing any compiler resets the
     * symbol table, password length and stack for all of them.
     */
    protected static int passwordLen=0;
    protected static SymbolTab symbol=new SymbolTab();
    protected static Stack[] stack;	 	 // compiler stack
    protected CompilerListener listener;

	//----------------------------------------------------------------
	public void addListener(CompilerListener listener){
		this.listener = listener;
	}
    //----------------------------------------------------------------
    public abstract boolean compile() throws IOException;
    //----------------------------------------------------------------
    CompilerBase(){
        symbol.Clear();
        passwordLen=0;
        // Fixed depth of 100, with every slot filled so no entry is null.
        stack=new Stack[100];
        for(int i=0;i<100;i++)
            stack[i]=new Stack();
    }
    //----------------------------------------------------------------
    /**
     * Checks if given character can be part of string
     *
     * @param c Character
     * @return Return true if character is alpha numeric or '_'
     */
    protected boolean IsTextChar(char c){
        if(Character.isLetterOrDigit(c))
            return true;
        if(c=='_')
            return true;
        return false;
    }

}
