/*
 * Keeps the compiler's symbols as a flat list of SymbolEntry records keyed by symbol type plus
 * name, and answers lookups, updates and function stack queries over it. Each lookup scans the
 * whole list, and entries go away only all at once through Clear. Function entries carry a
 * call-tree object: addCallToFunction records calls into it, SetStkFlg marks thread functions, and
 * calculateCallTree then computes each thread function's total stack, which GetTotalStackSize
 * reads back. A missing name makes getters return 0 (an empty string for GetVarName) and makes
 * setters do nothing.
 */
package compiler;

import java.util.ArrayList;
import java.util.List;

public class SymbolTab {

    /**
     * Insertion order matters: when the same type and name are added twice, Exists stops at the
     * first, while the getters and setters keep scanning and act on the last.
     */
    private List<SymbolEntry> entries = new ArrayList<>();
    public int pass;



    SymbolTab()
    {

    }

    /**
     * Returns on the first match, so the cost is a linear scan that ends early only when the
     * symbol exists.
     */
    public boolean Exists(Types.SymTypes type, String name) {
        for(SymbolEntry symbolEntry : entries) {
            if (symbolEntry.Type == type) {
                if (symbolEntry.Name.equals(name)) {
                    return true;
                }
            }
        }
        return false;
    }

    public void Clear()
    {
        entries.clear();
    }

    public void Add(SymbolEntry symbolEntry) {
        entries.add(symbolEntry);
    }

    /**
     * Returns the Value of the last entry matching type and name, or 0 when none does, so a
     * missing symbol and a symbol whose value is 0 look the same to callers.
     */
    public long GetVal(Types.SymTypes type, String name) {
        SymbolEntry e = null;
        for(SymbolEntry symbolEntry : entries) {
            if (symbolEntry.Type == type) {
                if (symbolEntry.Name.equals(name)) {
                    e = symbolEntry;
                }
            }
        }
        if (e == null) {
            return 0;
        }
        return e.Value;
    }

    /**
     * Silently ignores an unknown name; callers that must know the write happened should check
     * Exists first.
     */
    public void SetVal(Types.SymTypes type, String name, int val) {
        SymbolEntry e = null;
        for(SymbolEntry symbolEntry : entries) {
            if (symbolEntry.Type == type) {
                if (symbolEntry.Name.equals(name)) {
                    e = symbolEntry;
                }
            }
        }
        if (e == null) {
            return;
        }
        e.Value = val;
    }

    public int GetSize(Types.SymTypes type, String name) {
        SymbolEntry e = null;
        for(SymbolEntry symbolEntry : entries) {
            if (symbolEntry.Type == type) {
                if (symbolEntry.Name.equals(name)) {
                    e = symbolEntry;
                }
            }
        }
        if (e == null) {
            return 0;
        }
        return (int)e.Size;
    }

    public int GetStksize(Types.SymTypes type, String name) {
        SymbolEntry e = null;
        for(SymbolEntry symbolEntry : entries) {
            if (symbolEntry.Type == type) {
                if (symbolEntry.Name.equals(name)) {
                    e = symbolEntry;
                }
            }
        }
        if (e == null) {
            return 0;
        }
        return e.stksize;
    }

    public int GetDims(Types.SymTypes type, String name) {
        SymbolEntry e = null;
        for(SymbolEntry symbolEntry : entries) {
            if (symbolEntry.Type == type) {
                if (symbolEntry.Name.equals(name)) {
                    e = symbolEntry;
                }
            }
        }
        if (e == null) {
            return 0;
        }
        return e.Dims;
    }

    public int GetParamCount(Types.SymTypes type, String name) {
        SymbolEntry e = null;
        for(SymbolEntry symbolEntry : entries) {
            if (symbolEntry.Type == type) {
                if (symbolEntry.Name.equals(name)) {
                    e = symbolEntry;
                }
            }
        }
        if (e == null) {
            return 0;
        }
        return e.ParamCount;
    }

    /**
     * Reads the size stored by SetParamType for parameter slot var; an index outside the entry's
     * Params array throws ArrayIndexOutOfBoundsException.
     */
    public int GetVarSize(Types.SymTypes type, String name, int var) {
        SymbolEntry e = null;
        for(SymbolEntry symbolEntry : entries) {
            if (symbolEntry.Type == type) {
                if (symbolEntry.Name.equals(name)) {
                    e = symbolEntry;
                }
            }
        }
        if (e == null) {
            return 0;
        }
        return e.Params[var];
    }

    /**
     * Returns the parameter name stored at slot var of the last matching entry, or an empty string
     * when the symbol is absent.
     */
    public String GetVarName(Types.SymTypes type, String name, String scope, int var) {
        SymbolEntry e = null;
        for(SymbolEntry symbolEntry : entries) {
            if (symbolEntry.Type == type) {
                if (symbolEntry.Name.equals(name)) {
                    e = symbolEntry;
                }
            }
        }
        if (e == null) {
            return "";
        }
        return e.VarNames[var];
    }



    /**
     * Records one parameter of a function in slot count and updates the entry's stack size,
     * passing it on to the entry's call-tree object.
     */
    public void SetParamType(Types.SymTypes type, String name, String varname, int count, int size, int stksize) {
        SymbolEntry e = null;
        for(SymbolEntry symbolEntry : entries) {
            if (symbolEntry.Type == type) {
                if (symbolEntry.Name.equals(name)) {
                    e = symbolEntry;
                }
            }
        }
        if (e == null) {
            return;
        }
        e.VarNames[count] = varname;
        // The size is narrowed to a byte, so sizes above 127 come back from GetVarSize negative,
        // for example 200 becomes -56.
        e.Params[count] = (byte)size;
        // ParamCount is set to the slot index just written, not to the number of slots, so writing
        // slot 2 leaves ParamCount at 2.
        e.ParamCount = count;
        e.stksize = stksize;
        e.func.setLocalStackSize(e.stksize);
    }

    /**
     * Stores the stack size both on the entry and on its call-tree object so the two stay equal.
     */
    public void SetStkSize(Types.SymTypes type, String name, int stksize) {
        SymbolEntry e = null;
        for(SymbolEntry symbolEntry : entries) {
            if (symbolEntry.Type == type) {
                if (symbolEntry.Name.equals(name)) {
                    e = symbolEntry;
                }
            }
        }
        if (e == null) {
            return;
        }
        e.stksize = stksize;
        e.func.setLocalStackSize(e.stksize);
    }

    /**
     * Besides storing the flag on the entry and its call-tree object, this marks the entry as a
     * thread function whatever flg is, which makes calculateCallTree include it.
     */
    public void SetStkFlg(Types.SymTypes type, String name, boolean flg) {
        SymbolEntry e = null;
        for(SymbolEntry symbolEntry : entries) {
            if (symbolEntry.Type == type) {
                if (symbolEntry.Name.equals(name)) {
                    e = symbolEntry;
                }
            }
        }
        if (e == null) {
            return;
        }
        e.stkSizeDefined = flg;
        e.isThreadFunction = true;
        e.func.thread_stack_set_flag =flg;
    }

    /**
     * Computes the total stack of every FUNCTION entry marked as a thread function, collecting
     * each distinct failure message instead of stopping at the first, then clears the shared
     * function references and throws one DSRecursiveError carrying all the messages if any step
     * failed.
     */
    public void calculateCallTree() throws DSRecursiveError
    {
        boolean problems = false;
        List messages = new ArrayList();
        String exception = "";
        for(SymbolEntry symbolEntry : entries) {
            if (symbolEntry.Type == Types.SymTypes.FUNCTION)
            {
                if (symbolEntry.isThreadFunction == true)
                {
                    try {
                        symbolEntry.totalStack = symbolEntry.func.getStackSize();
                    }
                    catch(Exception e)
                    {
                        // Only distinct messages are kept, so two thread functions failing for the
                        // same reason report it once.
                        problems = true;
                        exception = e.getMessage();
                        if (!messages.contains(exception))
                        {
                            messages.add(exception);
                        }
                    }
                }
            }
        }

        // Runs whether or not a failure occurred, so function references are reset before the
        // error is thrown.
        new FunctionCallTree().clearFunctionReferences();

        if (problems == true) {
            throw new DSRecursiveError("message", messages);

        }
    }


    /**
     * Reverse lookup from value to name within one symbol type; the last entry holding that value
     * wins, and "??" comes back when none does.
     */
    public String GetString(Types.SymTypes type, int val) {

        SymbolEntry symentry = null;
        for(SymbolEntry symbolEntry : entries) {
            if (symbolEntry.Type == type) {
                if (symbolEntry.Value == val) {
                    symentry = symbolEntry;
                }
            }
        }

        if (symentry == null) {
            return "??";
        }

        return symentry.Name;
    }

    /**
     * Adds functionName as a call on every entry of this type named callName, not just the last
     * one, feeding the call tree that calculateCallTree walks.
     */
    public void addCallToFunction(Types.SymTypes type, String functionName, String callName)
    {
        for(SymbolEntry symbolEntry : entries) {
            if (symbolEntry.Type == type) {
                if (symbolEntry.Name.equals(callName))
                {
                    symbolEntry.func.addCall(functionName);
                }
            }
        }
    }

    /**
     * Returns the call-tree objects of all FUNCTION entries in insertion order, in a fresh list
     * the caller can change without affecting the table.
     */
    public List<FunctionCallTree> getAllFunctionRefs()
    {
        List<FunctionCallTree> functionList = new ArrayList<>();
        for(SymbolEntry symbolEntry : entries) {
            if (symbolEntry.Type == Types.SymTypes.FUNCTION) {
                functionList.add(symbolEntry.func);
            }
        }
        return functionList;
    }

    /**
     * Returns the totalStack stored for the last matching entry; for thread functions this is the
     * value set by calculateCallTree, and 0 when the name is unknown.
     */
    public int GetTotalStackSize(Types.SymTypes type, String name) {
        SymbolEntry e = null;
        for(SymbolEntry symbolEntry : entries) {
            if (symbolEntry.Type == type) {
                if (symbolEntry.Name.equals(name)) {
                    e = symbolEntry;
                }
            }
        }
        if (e == null) {
            return 0;
        }
        return e.totalStack;
    }

}
