package compiler;

/**
 * One symbol table entry. All three constructors set up parameter storage the same way; only Size
 * and Dims differ.
 */
public class SymbolEntry
{
    public Types.SymTypes Type;
    public String Name;         // Name of symbol
    public long Value;
    public int Dims;            // Array dimension
    public long Size;
    public int Scope;
    public byte[] Params; // Parameter data types are stored in here
    public String[] VarNames; // Names of parameters
    public int ParamCount; // Count of parameters
    public int stksize;
    /*
     * Function call tree to keep track of calls and stack size
     */
    public FunctionCallTree func = null;
    public int totalStack;
    public boolean stkSizeDefined;
    public boolean  isThreadFunction=false;
    /**
     * Create Non-parametric entry
     * @param Type Symbol Type
     * @param Name Symbol name
     * @param Value Symbol value
     */
    SymbolEntry(Types.SymTypes Type,String Name,long Value)
    {   this.Type=Type;
        this.Name=Name;
        this.Value=Value;
        // Parameter storage is fixed at 128 slots. ParamCount says how many are in use.
        Params=new byte[128];
        VarNames=new String[128];
        ParamCount=0;
        this.Size=0;
        this.stksize=0;
        // Function and thread symbols get a call tree registered under their name. If that name is
        // already in the shared registry, the earlier tree stays the one found by name.
        if(Type == Types.SymTypes.FUNCTION ||  Type == Types.SymTypes.THREAD){
            this.func = new FunctionCallTree(this.Name);}
    }
    SymbolEntry(Types.SymTypes Type,String Name,long Value,long Size)
    {   this.Type=Type;
        this.Name=Name;
        this.Value=Value;
        this.Size=Size;
        Params=new byte[128];
        VarNames=new String[128];
        ParamCount=0;
        this.stksize = 0;
        if(Type == Types.SymTypes.FUNCTION ||  Type == Types.SymTypes.THREAD){
            this.func = new FunctionCallTree(this.Name);}
    }
    /**
     * Only this constructor sets Dims; the other two leave it at 0.
     */
    SymbolEntry(Types.SymTypes Type,String Name,long Value,int Dims,int Size)
    {   this.Type=Type;
        this.Name=Name;
        this.Value=Value;
        this.Dims=Dims;
        this.Size=Size;
        Params=new byte[128];
        VarNames=new String[128];
        ParamCount=0;
        this.stksize = 0;
        if(Type == Types.SymTypes.FUNCTION ||  Type == Types.SymTypes.THREAD){
            this.func = new FunctionCallTree(this.Name);}
    }
}
