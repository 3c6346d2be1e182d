package compiler;

/*
 * DSCompiler — parses script source and generates bytecode for the target module.
 */
public class DSCompiler extends CompilerBase {

    // =========================================================================
    // Private instance state
    // =========================================================================
    private String fileName   = "";
    private final String source;

    // Listing streams
    private final StringBuilder codeListing  = new StringBuilder();
    private final StringBuilder dataListing  = new StringBuilder();
    private final StringBuilder listing      = new StringBuilder();  // symbol address listing

    // Module configuration
    private int maxDepth     = 3;
    private int maxCodeAddr  = 65536;
    private int bufferSize   = 512;
    private int baseAddress2 = 16896;
    private int maxIterations= 10000;

    // Per-function compile state
    private static int ifdefCount;          // next free stack offset in the current function/thread
    private static int callDepthMax;        // number of parameters declared so far
    private int scopeLevel;                 // current scope: 1=global, 2=function, 3=thread
    private String currentFunc;             // name of the function or thread being compiled
    private int formatVersion = 2;
    private int defaultDims = 4;

    // Global address counters
    private static int codePos;     // next free byte address in the bytecode buffer
    private static int labelCount;  // next free RAM address for EEPROM string variables
    private static int dataOffset;  // next free flash offset for program strings
    private static int elseCount;   // next free RAM address for general global variables

    // Low-level binary buffers
    private final byte[] dataBytes;   // header/initialisation command buffer
    private final byte[] codeBuf;     // compiled bytecode buffer

    private long lineNumber;
    private int  pos;         // current parse position in source
    private int  cmdPos;      // current write position in dataBytes
    private int  argIndex;    // index of the next thread
    private int  lastFlag;    // index of the top entry of the block stack

    private final byte[] romBuf;

    // Module identity (affects capabilities)
    private final byte moduleId;

    // State flags
    private Types.ErrLevels errLevel;   // current error level
    private boolean hasWarning = false;
    private boolean done = false;
    private String prefix = "";

    // -------------------------------------------------------------------------
    // Tokenizer
    // -------------------------------------------------------------------------

    /**
     * Compiles the next statement or declaration from the source stream.
     *
     * @return the token for what was compiled, or ZILCH when nothing was compiled or an error occurred
     */
    private Types.Tokens nextToken() {
        if (processDirective()) {
            return Types.Tokens.ZILCH;
        }

        if (isCodeActive()) {
            skipWhitespace();
            pos++;
            return Types.Tokens.ZILCH;
        }

        int startPos = pos;
        String token = readIdentifier();

        if (errLevel != Types.ErrLevels.NONE) {
            return Types.Tokens.ZILCH;
        }

        // -------------------------------------------------------------------------
        // Primary statement dispatch
        // -------------------------------------------------------------------------
        switch (token) {

            case "assert" -> {
                compileAssert();
                if (errLevel != Types.ErrLevels.NONE) return Types.Tokens.ZILCH;
                return Types.Tokens.ASSERT;
            }

            // ----------------------------------------------------------------
            // Global FLASH variables (flint8 / flint16 / flint32)
            // ----------------------------------------------------------------
            case "flint8" -> {
                if (scopeLevel == 1) { declareVar(2, 1); return Types.Tokens.INT8;  }
                else { reportGlobalVarError(); return Types.Tokens.ZILCH; }
            }

            // ----------------------------------------------------------------
            // Global EE variables (eeint8 / eeint16 / eeint32)
            // ----------------------------------------------------------------
            case "eeint8" -> {
                if (scopeLevel == 1) { declareVar(1, 1); return Types.Tokens.INT8;  }
                else { reportGlobalVarError(); return Types.Tokens.ZILCH; }
            }

            // ----------------------------------------------------------------
            // Integer variables  (int8 / int16 / int32)
            // Scope 1 = global, otherwise on the stack
            // ----------------------------------------------------------------
            case "int8" -> {
                if (scopeLevel == 1) {
                    declareVar(3, 1);
                } else {
                    declareVar(4, 1);
                    symbol.SetStkSize(Types.SymTypes.FUNCTION, currentFunc, ifdefCount);
                }
                return Types.Tokens.INT8;
            }
            case "flint16" -> {
                if (scopeLevel == 1) { declareVar(2, 2); return Types.Tokens.INT16; }
                else { reportGlobalVarError(); return Types.Tokens.ZILCH; }
            }
            case "eeint16" -> {
                if (scopeLevel == 1) { declareVar(1, 2); return Types.Tokens.INT16; }
                else { reportGlobalVarError(); return Types.Tokens.ZILCH; }
            }
            case "int16" -> {
                if (scopeLevel == 1) {
                    declareVar(3, 2);
                } else {
                    declareVar(4, 2);
                    symbol.SetStkSize(Types.SymTypes.FUNCTION, currentFunc, ifdefCount);
                }
                return Types.Tokens.INT16;
            }
            case "flint32" -> {
                if (scopeLevel == 1) { declareVar(2, 4); return Types.Tokens.INT32; }
                else { reportGlobalVarError(); return Types.Tokens.ZILCH; }
            }
            case "eeint32" -> {
                if (scopeLevel == 1) { declareVar(1, 4); return Types.Tokens.INT32; }
                else { reportGlobalVarError(); return Types.Tokens.ZILCH; }
            }
            case "int32" -> {
                if (scopeLevel == 1) {
                    declareVar(3, 4);
                } else {
                    declareVar(4, 4);
                    symbol.SetStkSize(Types.SymTypes.FUNCTION, currentFunc, ifdefCount);
                }
                return Types.Tokens.INT32;
            }

            // ----------------------------------------------------------------
            // String declarations (eestring / flstring / string)
            // ----------------------------------------------------------------
            case "eestring", "flstring", "string" -> {
                String varName   = readIdentifier();
                long   evaluatedSize;
                // Determine where to allocate based on scope and keyword
                int    allocAddr;
                int    memTop;  // allocation limit for "not enough memory" check

                switch (token) {
                    case "eestring":
                        if (scopeLevel != 1) reportGlobalVarError();
                        allocAddr = labelCount;
                        memTop   = 512;
                        break;
                    case "flstring":
                        if (scopeLevel != 1) reportGlobalVarError();
                        allocAddr = dataOffset;
                        memTop   = 16896;
                        break;
                    default: // "string"
                        if (scopeLevel == 1) {
                            allocAddr = elseCount;
                            memTop   = 65536;
                        } else {
                            allocAddr = ifdefCount;
                            memTop   = 65536;
                        }
                        break;
                }

                if (errLevel != Types.ErrLevels.NONE) return Types.Tokens.ZILCH;

                evaluatedSize = parseStringSize();
                if (evaluatedSize < 2) evaluatedSize = 2;

                // Rename with function scope qualifier if needed
                if (scopeLevel != 1) {
                    varName = String.format("%s_%s_", currentFunc, varName);
                }

                if (symbol.pass == 1) {
                    if (symbol.Exists(Types.SymTypes.STRING, varName)) {
                        listener.compilerStatusUpdate(new CompilerMessage(
                                String.format("File - %s Line %d, Error - Duplicate Symbol - %s",
                                        fileName, lineNumber, varName),
                                lineNumber, fileName, -1));
                        errLevel = Types.ErrLevels.ERROR;
                        return Types.Tokens.ZILCH;
                    }
                    if (scopeLevel == 1) {
                        symbol.Add(new SymbolEntry(Types.SymTypes.STRING, varName, allocAddr, evaluatedSize));
                    } else {
                        symbol.Add(new SymbolEntry(Types.SymTypes.STRING, varName, allocAddr | 0xc00000, evaluatedSize));
                    }
                }
                listing.append(String.format("%04X   %s\n", allocAddr, varName));

                // Emit: CREATESTRING(1)  addr(3)  size(2)
                if (scopeLevel == 1) {
                    dataBytes[cmdPos++] = (byte) Types.Tokens.CREATESTRING.getValue();
                    dataBytes[cmdPos++] = (byte)(allocAddr >> 16);
                    dataBytes[cmdPos++] = (byte)(allocAddr >>  8);
                    dataBytes[cmdPos++] = (byte) allocAddr;
                    dataBytes[cmdPos++] = (byte)((int)(evaluatedSize >> 8));
                    dataBytes[cmdPos++] = (byte)((int)(evaluatedSize & 0xFF));
                } else {
                    codeBuf[codePos++] = (byte) Types.Tokens.CREATESTRING.getValue();
                    codeBuf[codePos++] = (byte)((allocAddr >> 16) | 0xc0); // stack string: 3-byte address, 0xC0 MSB
                    codeBuf[codePos++] = (byte)(allocAddr >>  8);
                    codeBuf[codePos++] = (byte) allocAddr;
                    codeBuf[codePos++] = (byte)((int)(evaluatedSize >> 8));
                    codeBuf[codePos++] = (byte)((int)(evaluatedSize & 0xFF));
                }

                int newAddr = (int)(allocAddr + evaluatedSize + 4);
                if (newAddr > memTop) {
                    if ("flstring".equals(token)) {
                        newAddr  -= 512;
                        memTop   -= 512;
                    }
                    listener.compilerStatusUpdate(new CompilerMessage(
                            String.format("File - %s Line %d, Error - Not enough remaining memory to allocate string - %d Required of %d Available",
                                    fileName, lineNumber, newAddr, memTop),
                            lineNumber, fileName, -2));
                    errLevel = Types.ErrLevels.ERROR;
                }

                if ("string".equals(token)) {
                    if (scopeLevel == 1) elseCount = newAddr;
                    else { ifdefCount = newAddr;
                        symbol.SetStkSize(Types.SymTypes.FUNCTION, currentFunc, ifdefCount); }
                } else if ("eestring".equals(token)) {
                    labelCount = newAddr;
                } else {
                    dataOffset = newAddr;
                }

                return Types.Tokens.CREATESTRING;
            }

            // ----------------------------------------------------------------
            // Thread declaration
            // thread name(eventTrigger, stackSize)
            // ----------------------------------------------------------------
            case "thread" -> {
                byte  threadStatus  = (byte) Types.ThreadStatus.STOPPED.getValue();
                long  eventValue   = 0;
                long  eventArg     = 0;
                long  threadAddr    = codePos; // start of the thread's code

                currentFunc = readIdentifier();
                if (errLevel != Types.ErrLevels.NONE) return Types.Tokens.ZILCH;

                if (scopeLevel != 1) {
                    listener.compilerStatusUpdate(new CompilerMessage(
                            String.format("File - %s Line %d, Error - threads must be declared globally.",
                                    fileName, lineNumber),
                            lineNumber, fileName, -1));
                    errLevel = Types.ErrLevels.ERROR;
                    return Types.Tokens.ZILCH;
                }
                scopeLevel   = 3; // thread body, not a call-able function
                ifdefCount  = 0;
                callDepthMax = 0;

                if (currentFunc.length() == 0) {
                    listener.compilerStatusUpdate(new CompilerMessage(
                            String.format("File - %s Line %d, Error - thread name expected.",
                                    fileName, lineNumber),
                            lineNumber, fileName, -1));
                    errLevel = Types.ErrLevels.ERROR;
                    return Types.Tokens.ZILCH;
                }

                if (!expectChar('(')) return Types.Tokens.ZILCH;

                if (symbol.pass == 1) {
                    if (symbol.Exists(Types.SymTypes.FUNCTION, currentFunc)) {
                        listener.compilerStatusUpdate(new CompilerMessage(
                                String.format("File - %s Line %d, Error - Duplicate Symbol - %s",
                                        fileName, lineNumber, currentFunc),
                                lineNumber, fileName, -1));
                        errLevel = Types.ErrLevels.ERROR;
                        return Types.Tokens.ZILCH;
                    }
                    symbol.Add(new SymbolEntry(Types.SymTypes.FUNCTION, currentFunc, codePos, 0L));
                    symbol.Add(new SymbolEntry(Types.SymTypes.THREAD,   currentFunc, codePos, argIndex));
                }
                listing.append(String.format("%04X   %s\n", elseCount, currentFunc));

                // Parse the trigger: timer (digit), [!|^]pin, const, tcpip, input or a variable
                byte triggerType;
                skipWhitespace();
                if (errLevel != Types.ErrLevels.NONE) return Types.Tokens.ZILCH;

                if (Character.isDigit(source.charAt(pos))) {
                    // timer trigger
                    triggerType  = (byte) Types.ThreadType.TIMER.getValue();
                    eventValue  = evalExpression();
                } else {
                    // pin / const / tcpip / var trigger
                    triggerType    = (byte) Types.ThreadType.PINHIGH.getValue();
                    if (source.charAt(pos) == '!') {
                        pos++;
                        triggerType = (byte) Types.ThreadType.PINLOW.getValue();
                    } else if (source.charAt(pos) == '^') {
                        pos++;
                        triggerType = (byte) Types.ThreadType.PINTOG.getValue();
                    }
                    String pin = readIdentifier();
                    switch (pin) {
                        case "const" -> triggerType = (byte) Types.ThreadType.CONST.getValue();
                        case "tcpip" -> triggerType = (byte) Types.ThreadType.TCPIP.getValue();
                        case "input" -> eventArg = evalExpression();
                        default -> {
                            // Variable trigger — 0-dimension only
                            if (!symbol.Exists(Types.SymTypes.VAR, pin)) {
                                listener.compilerStatusUpdate(new CompilerMessage(
                                        String.format("File - %s Line %d, Error - unknown thread event trigger - %s",
                                                fileName, lineNumber, pin),
                                        lineNumber, fileName, -1));
                                errLevel = Types.ErrLevels.ERROR;
                                return Types.Tokens.ZILCH;
                            }
                            if (symbol.GetDims(Types.SymTypes.VAR, pin) != 0) {
                                listener.compilerStatusUpdate(new CompilerMessage(
                                        String.format("File - %s Line %d, Error - cannot use array var as thread event trigger - %s",
                                                fileName, lineNumber, pin),
                                        lineNumber, fileName, -1));
                                errLevel = Types.ErrLevels.ERROR;
                                return Types.Tokens.ZILCH;
                            }
                            triggerType = (byte) Types.ThreadType.VAR.getValue();
                            eventArg = symbol.GetSize(Types.SymTypes.VAR, pin);
                            eventValue = symbol.GetVal(Types.SymTypes.VAR, pin);
                        }
                    }
                }

                skipWhitespace();
                int customStackSize = 0;
                symbol.SetStkFlg(Types.SymTypes.THREAD,   currentFunc, false);
                symbol.SetStkFlg(Types.SymTypes.FUNCTION, currentFunc, false);
                if (source.charAt(pos) == ',') {
                    pos++;
                    skipWhitespace();
                    customStackSize = (int) evalExpression();
                    symbol.SetStkFlg(Types.SymTypes.THREAD,   currentFunc, true);
                    symbol.SetStkFlg(Types.SymTypes.FUNCTION, currentFunc, true);
                }
                if (!expectChar(')')) return Types.Tokens.ZILCH;

                // 'main' is special — must be CONST and auto-starts
                if (currentFunc.toLowerCase().equals("main")) {
                    if (triggerType != (byte) Types.ThreadType.CONST.getValue()) {
                        listener.compilerStatusUpdate(new CompilerMessage(
                                String.format("File - %s Line %d, Error - 'main' must be declared as a CONST thread type.",
                                        fileName, lineNumber),
                                lineNumber, fileName, -1));
                        errLevel = Types.ErrLevels.ERROR;
                        return Types.Tokens.ZILCH;
                    }
                    threadStatus = (byte) Types.ThreadStatus.RUNNING.getValue();
                }

                // Minimum stack size
                if (customStackSize < 4) customStackSize = 4;

                // Emit thread header block (dataBytes)
                // CREATETHREAD(1) threadIndex(2) type(1) status(1) addr(2) eventVal(4) eventArg(1) stackSize(2) entrySize(2)
                dataBytes[cmdPos++] = (byte) Types.Tokens.CREATETHREAD.getValue();
                dataBytes[cmdPos++] = (byte)(argIndex   >> 8);
                dataBytes[cmdPos++] = (byte) argIndex;
                dataBytes[cmdPos++] = triggerType;
                dataBytes[cmdPos++] = threadStatus;
                dataBytes[cmdPos++] = (byte)((int)(threadAddr   >> 8));
                dataBytes[cmdPos++] = (byte)((int)(threadAddr  & 0xFF));
                dataBytes[cmdPos++] = (byte)((int)(eventValue >> 24));
                dataBytes[cmdPos++] = (byte)((int)(eventValue >> 16));
                dataBytes[cmdPos++] = (byte)((int)(eventValue >>  8));
                dataBytes[cmdPos++] = (byte)((int)(eventValue & 0xFF));
                dataBytes[cmdPos++] = (byte)((int) eventArg);
                int totalStack = symbol.GetTotalStackSize(Types.SymTypes.FUNCTION, currentFunc);
                if (customStackSize < totalStack) customStackSize = totalStack;
                dataBytes[cmdPos++] = (byte)(customStackSize >> 8);
                dataBytes[cmdPos++] = (byte) customStackSize;
                int entrySize = symbol.GetStksize(Types.SymTypes.FUNCTION, currentFunc) + 4;
                dataBytes[cmdPos++] = (byte)(entrySize   >> 8);
                dataBytes[cmdPos++] = (byte) entrySize;

                argIndex++;
                return Types.Tokens.THREAD;
            }

            // threadsuspend and endthread emit THREADSUSPEND after the switch
            case "threadsuspend" -> { }

            case "endthread" -> scopeLevel = 1;

            case "threadstart" -> {
                // threadstart <threadName>
                codeBuf[codePos++] = (byte) Types.Tokens.THREADSTART.getValue();
                long threadIdx = threadSize();
                codeBuf[codePos++] = (byte)((int)(threadIdx >> 8));
                codeBuf[codePos++] = (byte)((int)(threadIdx & 0xFF));
                return Types.Tokens.THREADSTART;
            }

            case "threadsleep" -> {
                // threadsleep <ticks>
                codeBuf[codePos++] = (byte) Types.Tokens.THREADSLEEP.getValue();
                compileRvalue();
                return Types.Tokens.THREADSLEEP;
            }

            // ----------------------------------------------------------------
            // return
            // ----------------------------------------------------------------
            case "return" -> {
                if (scopeLevel == 2) {
                    if (hasMoreOnLine()) {
                        emitReturnAssign(symbol.GetVal(Types.SymTypes.VAR, currentFunc),
                                symbol.GetSize(Types.SymTypes.VAR, currentFunc));
                    }
                    codeBuf[codePos++] = (byte) Types.Tokens.RETURN.getValue();
                    return Types.Tokens.RETURN;
                }
                listener.compilerStatusUpdate(new CompilerMessage(
                        String.format("File - %s Line %d, Error - Cannot 'return' from here.",
                                fileName, lineNumber),
                        lineNumber, fileName, -1));
                errLevel = Types.ErrLevels.ERROR;
                return Types.Tokens.ZILCH;
            }

            // ----------------------------------------------------------------
            // function declaration
            // function [intN]? name(paramType name, ...)
            // ----------------------------------------------------------------
            case "function" -> {
                String typeStr  = "";
                int    returnSize = 0;

                int savedPos = pos;
                typeStr = readIdentifier();
                switch (typeStr) {
                    case "int8"  -> { returnSize = 1; }
                    case "int16" -> {
                        returnSize = 2;
                    }
                    case "int32" -> {
                        // Align the return value to a 4-byte boundary
                        while ((elseCount & 3) > 0) elseCount++;
                        returnSize = 4;
                    }
                    default -> pos = savedPos; // no return type — rewind
                }

                currentFunc = readIdentifier();
                scopeLevel   = 2;
                ifdefCount  = 0;
                callDepthMax = 0;

                if (currentFunc.length() == 0) {
                    listener.compilerStatusUpdate(new CompilerMessage(
                            String.format("File - %s Line %d, Error - function name expected.",
                                    fileName, lineNumber),
                            lineNumber, fileName, -1));
                    errLevel = Types.ErrLevels.ERROR;
                    return Types.Tokens.ZILCH;
                }

                if (!expectChar('(')) return Types.Tokens.ZILCH;

                if (symbol.pass == 1) {
                    if (symbol.Exists(Types.SymTypes.VAR, currentFunc)) {
                        listener.compilerStatusUpdate(new CompilerMessage(
                                String.format("File - %s Line %d, Error - Duplicate Symbol - %s",
                                        fileName, lineNumber, currentFunc),
                                lineNumber, fileName, -1));
                        errLevel = Types.ErrLevels.ERROR;
                        return Types.Tokens.ZILCH;
                    }
                    symbol.Add(new SymbolEntry(Types.SymTypes.VAR,      currentFunc, elseCount,  returnSize));
                    symbol.Add(new SymbolEntry(Types.SymTypes.FUNCTION, currentFunc, codePos,   returnSize));
                }
                if (symbol.pass == 2) {
                    symbol.SetVal(Types.SymTypes.FUNCTION, currentFunc, codePos);
                }
                listing.append(String.format("%04X   %s\n", elseCount, currentFunc));
                elseCount += returnSize; // reserve the return-value slot

                // Parse parameters
                char ch;
                skipWhitespace();
                if (source.charAt(pos) != ')') {
                    do {
                        String paramType = readIdentifier();
                        switch (paramType) {
                            case "int8" -> {
                                String varN = declareVar(4, 1);
                                symbol.SetParamType(Types.SymTypes.FUNCTION, currentFunc, varN, ++callDepthMax, 1, ifdefCount);
                            }
                            case "int16" -> {
                                String varN = declareVar(4, 2);
                                symbol.SetParamType(Types.SymTypes.FUNCTION, currentFunc, varN, ++callDepthMax, 2, ifdefCount);
                            }
                            case "int32" -> {
                                String varN = declareVar(4, 4);
                                symbol.SetParamType(Types.SymTypes.FUNCTION, currentFunc, varN, ++callDepthMax, 4, ifdefCount);
                            }
                            case "string" -> {
                                String varN  = readIdentifier();
                                String qualN = String.format("%s_%s_", currentFunc, varN);
                                symbol.Add(new SymbolEntry(Types.SymTypes.STRINGREF, qualN, ifdefCount | 0xc00000));
                                listing.append(String.format("%04X   %s\n", ifdefCount, qualN));
                                ifdefCount += 4; // 4-byte reference
                                symbol.SetParamType(Types.SymTypes.FUNCTION, currentFunc, qualN, ++callDepthMax, 5, ifdefCount);
                            }
                            case "array" -> {
                                String varN  = readIdentifier();
                                String qualN = String.format("%s_%s_", currentFunc, varN);
                                symbol.Add(new SymbolEntry(Types.SymTypes.ARRAYREF, qualN, ifdefCount | 0xc00000, -1, 0));
                                listing.append(String.format("%04X   %s\n", ifdefCount, qualN));
                                ifdefCount += 4; // 4-byte reference
                                symbol.SetParamType(Types.SymTypes.FUNCTION, currentFunc, qualN, ++callDepthMax, 6, ifdefCount);
                            }
                            default -> {
                                listener.compilerStatusUpdate(new CompilerMessage(
                                        String.format("File - %s Line %d, Error - '%s' is not a valid variable type.",
                                                fileName, lineNumber, paramType),
                                        lineNumber, fileName, -1));
                                errLevel = Types.ErrLevels.ERROR;
                                return Types.Tokens.ZILCH;
                            }
                        }
                        skipWhitespace();
                        ch = source.charAt(pos++);
                    } while (ch == ',');
                } else {
                    pos++; // consume ')'
                }
                return Types.Tokens.FUNCTION;
            }

            // ----------------------------------------------------------------
            // endfunction
            // ----------------------------------------------------------------
            case "endfunction" -> {
                if (codeBuf[codePos - 1] != (byte) Types.Tokens.RETURN.getValue()) {
                    codeBuf[codePos++] = (byte) Types.Tokens.RETURN.getValue();
                }
                scopeLevel = 1;
                return Types.Tokens.ENDFUNCTION;
            }

            // ----------------------------------------------------------------
            // for <var> to <expr>
            // ----------------------------------------------------------------
            case "for" -> {
                codeBuf[codePos++] = (byte) Types.Tokens.FOR.getValue();
                token = readIdentifier();
                // Try to find variable as stack-local or global
                String stkName = String.format("%s_%s_", currentFunc, token);
                long varSize;
                int varDims;
                if (symbol.Exists(Types.SymTypes.STKVAR, stkName)) {
                    varSize = symbol.GetSize(Types.SymTypes.STKVAR, stkName);
                    varDims = symbol.GetDims(Types.SymTypes.STKVAR, stkName);
                    stack[++lastFlag].Vaddr = symbol.GetVal(Types.SymTypes.STKVAR, stkName) | 0xc000L;
                } else if (symbol.Exists(Types.SymTypes.VAR, token)) {
                    varSize = symbol.GetSize(Types.SymTypes.VAR, token);
                    varDims = symbol.GetDims(Types.SymTypes.VAR, token);
                    stack[++lastFlag].Vaddr = symbol.GetVal(Types.SymTypes.VAR, token);
                } else {
                    listener.compilerStatusUpdate(new CompilerMessage(
                            String.format("File - %s Line %d, Error - 'for' must use an int32 as loop counter.",
                                    fileName, lineNumber),
                            lineNumber, fileName, -1));
                    errLevel = Types.ErrLevels.ERROR;
                    return Types.Tokens.ZILCH;
                }
                if (varDims != 0) {
                    listener.compilerStatusUpdate(new CompilerMessage(
                            String.format("File - %s Line %d, Error - 'for' cannot use array element as loop counter.",
                                    fileName, lineNumber),
                            lineNumber, fileName, -1));
                    errLevel = Types.ErrLevels.ERROR;
                    return Types.Tokens.ZILCH;
                }
                stack[lastFlag].token   = Types.Tokens.FOR;
                stack[lastFlag].lineCnt = lineNumber;
                stack[lastFlag].size    = (int) varSize;
                // Emit: assignment of start value to var
                emitAssignment(stack[lastFlag].Vaddr, (int) varSize, 0);
                if (errLevel != Types.ErrLevels.NONE) return Types.Tokens.ZILCH;
                token = readIdentifier();
                if ("to".equals(token)) {
                    stack[lastFlag].Eaddr = codePos; // save pos for NEXT
                    compileRvalue(); // emit end value
                }
                return Types.Tokens.FOR;
            }

            // ----------------------------------------------------------------
            // next
            // ----------------------------------------------------------------
            case "next" -> {
                if (stack[lastFlag].token == Types.Tokens.FOR) {
                    codeBuf[codePos++] = (byte) Types.Tokens.NEXT.getValue();
                    codeBuf[codePos++] = (byte) stack[lastFlag].size;
                    codeBuf[codePos++] = (byte)((int)(stack[lastFlag].Vaddr >> 8));
                    codeBuf[codePos++] = (byte)(int) stack[lastFlag].Vaddr;
                    codeBuf[codePos++] = (byte)((int)(stack[lastFlag].Eaddr >> 8));
                    codeBuf[codePos++] = (byte)(int) stack[lastFlag--].Eaddr;
                    return Types.Tokens.NEXT;
                }
                listener.compilerStatusUpdate(new CompilerMessage(
                        String.format("File - %s Line %d, Error - 'next' does not have matching 'for'.",
                                fileName, lineNumber),
                        lineNumber, fileName, -1));
                errLevel = Types.ErrLevels.ERROR;
                return Types.Tokens.ZILCH;
            }

            // ----------------------------------------------------------------
            // if / then / elseif / else / endif
            // ----------------------------------------------------------------
            case "if" -> { return compileIf(); }

            case "then"   -> { return Types.Tokens.THEN;    }

            case "elseif" -> {
                if (stack[lastFlag].token == Types.Tokens.IF || stack[lastFlag].token == Types.Tokens.ELSEIF) {
                    compileElseIf();
                } else {
                    listener.compilerStatusUpdate(new CompilerMessage(
                            String.format("File - %s Line %d, Error - 'elseif' does not follow 'then'. Possible use of single statement 'if'.",
                                    fileName, lineNumber),
                            lineNumber, fileName, -1));
                    errLevel = Types.ErrLevels.ERROR;
                    return Types.Tokens.ZILCH;
                }
                return Types.Tokens.ELSEIF;
            }

            case "else" -> {
                if (stack[lastFlag].token == Types.Tokens.IF || stack[lastFlag].token == Types.Tokens.ELSEIF) {
                    // then/elseif body → add GOTO to endif at end of the then block
                    if (stack[lastFlag].token == Types.Tokens.ELSEIF) {
                        // Patch previous elseif body end
                        codeBuf[(int) stack[lastFlag].Vaddr++] = (byte)(codePos >> 8);
                        codeBuf[(int) stack[lastFlag].Vaddr]   = (byte) codePos;
                    }
                    codeBuf[codePos++] = (byte) Types.Tokens.GOTO.getValue();
                    stack[lastFlag].Vaddr   = codePos;
                    codePos += 2; // reserve GOTO address space
                    codeBuf[(int) stack[lastFlag].Eaddr++] = (byte)(codePos >> 8);
                    codeBuf[(int) stack[lastFlag].Eaddr]   = (byte) codePos;
                    stack[lastFlag].token   = Types.Tokens.ELSE;
                    stack[lastFlag].lineCnt = lineNumber;
                } else if (stack[lastFlag].token == Types.Tokens.CASE || stack[lastFlag].token == Types.Tokens.CASE2) {
                    // else within a select/case block
                    codeBuf[codePos++] = (byte) Types.Tokens.GOTO.getValue();
                    long lbl = symbol.GetVal(Types.SymTypes.LABEL, stack[lastFlag].str);
                    codeBuf[codePos++] = (byte)(lbl >> 8);
                    codeBuf[codePos++] = (byte)(lbl & 0xFF);
                    codeBuf[(int) stack[lastFlag].Eaddr] = (byte)(codePos >> 8);
                    codeBuf[(int) stack[lastFlag].Eaddr + 1] = (byte) codePos;
                    stack[lastFlag].token = Types.Tokens.CASEELSE;
                    stack[lastFlag].lineCnt = lineNumber;
                } else {
                    listener.compilerStatusUpdate(new CompilerMessage(
                            String.format("File - %s Line %d, Error - 'else' does not follow 'then' or 'case'. Possible use of single statement 'if'.",
                                    fileName, lineNumber),
                            lineNumber, fileName, -1));
                    errLevel = Types.ErrLevels.ERROR;
                    return Types.Tokens.ZILCH;
                }
                return Types.Tokens.ELSE;
            }

            case "endif" -> {
                if (stack[lastFlag].token == Types.Tokens.IF || stack[lastFlag].token == Types.Tokens.ELSEIF || stack[lastFlag].token == Types.Tokens.ELSE) {
                    if (stack[lastFlag].token == Types.Tokens.ELSE || stack[lastFlag].token == Types.Tokens.ELSEIF) {
                        codeBuf[(int) stack[lastFlag].Vaddr++] = (byte)(codePos >> 8);
                        codeBuf[(int) stack[lastFlag].Vaddr]   = (byte) codePos;
                    }
                    if (stack[lastFlag].token == Types.Tokens.IF || stack[lastFlag].token == Types.Tokens.ELSEIF) {
                        codeBuf[(int) stack[lastFlag].Eaddr++] = (byte)(codePos >> 8);
                        codeBuf[(int) stack[lastFlag].Eaddr]   = (byte) codePos;
                    }
                    lastFlag--;
                }
                return Types.Tokens.ELSE;
            }

            // ----------------------------------------------------------------
            // select / case / endselect
            // ----------------------------------------------------------------
            case "select" -> {
                // Check for string select: select <string>
                if (isStringSymbol() && !isArrayAccess()) {
                    codeBuf[codePos++] = (byte) Types.Tokens.SELECT2.getValue();
                    stack[++lastFlag].token   = Types.Tokens.SELECT2;
                    stack[lastFlag].lineCnt   = lineNumber;
                    stack[lastFlag].str       = String.format("__select%d", lineNumber);
                    stack[lastFlag].Paddr     = codePos;
                    compileStringCommand(false);
                } else {
                    codeBuf[codePos++] = (byte) Types.Tokens.SELECT.getValue();
                    stack[++lastFlag].token   = Types.Tokens.SELECT;
                    stack[lastFlag].lineCnt   = lineNumber;
                    stack[lastFlag].str       = String.format("__select%d", lineNumber);
                    stack[lastFlag].Paddr     = codePos;
                    compileRvalue();
                }
                return Types.Tokens.SELECT;
            }

            case "case" -> {
                if (stack[lastFlag].token != Types.Tokens.CASE && stack[lastFlag].token != Types.Tokens.SELECT) {
                    if (stack[lastFlag].token == Types.Tokens.CASE2 || stack[lastFlag].token == Types.Tokens.SELECT2) {
                        if (stack[lastFlag].token == Types.Tokens.CASE2) {
                            codeBuf[codePos++] = (byte) Types.Tokens.GOTO.getValue();
                            long lbl = symbol.GetVal(Types.SymTypes.LABEL, stack[lastFlag].str);
                            codeBuf[codePos++] = (byte)(lbl >> 8);
                            codeBuf[codePos++] = (byte)(lbl & 0xFF);
                            codeBuf[(int) stack[lastFlag].Eaddr] = (byte)(codePos >> 8);
                            codeBuf[(int) stack[lastFlag].Eaddr + 1] = (byte) codePos;
                        }
                        codeBuf[codePos++] = (byte) Types.Tokens.CASE2.getValue();
                        stack[lastFlag].token   = Types.Tokens.CASE2;
                        stack[lastFlag].lineCnt = lineNumber;
                        stack[lastFlag].Eaddr    = codePos; codeBuf[codePos++] = 0; codeBuf[codePos++] = 0;
                        codeBuf[codePos++] = (byte)(int)(stack[lastFlag].Paddr >> 8);
                        codeBuf[codePos++] = (byte)(int) stack[lastFlag].Paddr;
                        int ipStart = pos;
                        skipWhitespace();
                        if (source.charAt(pos) == '"') {
                            int len = 0;
                            pos++; codeBuf[codePos++] = (byte) Types.Tokens.LITSTR.getValue();
                            do { codeBuf[codePos++] = (byte) source.charAt(pos++); len++; }
                            while (source.charAt(pos) != '"' && len < 256);
                            codeBuf[codePos++] = 0;
                            if (len == 256) {
                                listener.compilerStatusUpdate(new CompilerMessage(
                                        String.format("File - %s Line %d, Error - String overflow", fileName, lineNumber),
                                        lineNumber, fileName, -1));
                                errLevel = Types.ErrLevels.ERROR; return Types.Tokens.ZILCH;
                            }
                            pos++; // skip closing quote
                        } else {
                            listener.compilerStatusUpdate(new CompilerMessage(
                                    String.format("File - %s Line %d, Error - Literal string expected", fileName, lineNumber),
                                    lineNumber, fileName, -1));
                            errLevel = Types.ErrLevels.ERROR;
                        }
                    } else {
                        listener.compilerStatusUpdate(new CompilerMessage(
                                String.format("File - %s Line %d, Error - 'case' without 'select'", fileName, lineNumber),
                                lineNumber, fileName, -1));
                        errLevel = Types.ErrLevels.ERROR;
                    }
                } else {
                    if (stack[lastFlag].token == Types.Tokens.CASE) {
                        codeBuf[codePos++] = (byte) Types.Tokens.GOTO.getValue();
                        long lbl = symbol.GetVal(Types.SymTypes.LABEL, stack[lastFlag].str);
                        codeBuf[codePos++] = (byte)(lbl >> 8);
                        codeBuf[codePos++] = (byte)(lbl & 0xFF);
                        codeBuf[(int) stack[lastFlag].Eaddr] = (byte)(codePos >> 8);
                        codeBuf[(int) stack[lastFlag].Eaddr + 1] = (byte) codePos;
                    }
                    codeBuf[codePos++] = (byte) Types.Tokens.CASE.getValue();
                    stack[lastFlag].token   = Types.Tokens.CASE;
                    stack[lastFlag].lineCnt = lineNumber;
                    stack[lastFlag].Eaddr    = codePos; codeBuf[codePos++] = 0; codeBuf[codePos++] = 0;
                    codeBuf[codePos++] = (byte)(int)(stack[lastFlag].Paddr >> 8);
                    codeBuf[codePos++] = (byte)(int) stack[lastFlag].Paddr;
                    // Parse: is <op> <expr> | <expr> to <expr> | <expr>
                    long _token = pos;
                    token = readIdentifier2();
                    if ("is".equals(token)) {
                        codeBuf[codePos++] = (byte) Types.Tokens.IS.getValue();
                        if (!parseCompareOp()) {
                            listener.compilerStatusUpdate(new CompilerMessage(
                                    String.format("File - %s Line %d, Error - Compare operator expected", fileName, lineNumber),
                                    lineNumber, fileName, -1));
                            errLevel = Types.ErrLevels.ERROR; return Types.Tokens.ZILCH;
                        }
                        compileRvalue();
                    } else {
                        pos = (int) _token; // rewind — is it "x to y" or just "x"?
                        compileRvalue();
                        long prev = pos;
                        token = readIdentifier2();
                        if ("to".equals(token)) {
                            codeBuf[codePos++] = (byte) Types.Tokens.TO.getValue();
                            compileRvalue();
                        } else {
                            pos = (int) prev; // not a range after all
                        }
                    }
                }
                return Types.Tokens.CASE;
            }

            case "endselect" -> {
                if (stack[lastFlag].token == Types.Tokens.IF || stack[lastFlag].token == Types.Tokens.ELSEIF || stack[lastFlag].token == Types.Tokens.ELSE) {
                    listener.compilerStatusUpdate(new CompilerMessage(
                            String.format("File - %s Line %d, Error - 'endselect' follows unterminated 'if/elseif'. Possible missing 'endif'",
                                    fileName, lineNumber),
                            lineNumber, fileName, -1));
                    errLevel = Types.ErrLevels.ERROR; return Types.Tokens.ZILCH;
                }
                if (stack[lastFlag].token == Types.Tokens.CASE || stack[lastFlag].token == Types.Tokens.CASE2) {
                    codeBuf[(int) stack[lastFlag].Eaddr] = (byte)(codePos >> 8);
                    codeBuf[(int) stack[lastFlag].Eaddr + 1] = (byte) codePos;
                }
                symbol.Add(new SymbolEntry(Types.SymTypes.LABEL, stack[lastFlag--].str, codePos));
                codeBuf[codePos++] = (byte) Types.Tokens.ENDSELECT.getValue();
                return Types.Tokens.ENDSELECT;
            }

            // ----------------------------------------------------------------
            // do / while / loop / until
            // ----------------------------------------------------------------
            case "do" -> {
                skipWhitespace();
                if (errLevel != Types.ErrLevels.NONE) return Types.Tokens.DO;
                long tokPos = pos;
                token = readIdentifier();
                switch (token) {
                    case "while" -> {
                        stack[++lastFlag].Eaddr  = codePos;
                        stack[lastFlag].token    = Types.Tokens.DOWHILE;
                        stack[lastFlag].lineCnt  = lineNumber;
                        codeBuf[codePos++] = (byte) Types.Tokens.DOWHILE.getValue();
                        codeBuf[codePos++] = 0; codeBuf[codePos++] = 0; // placeholder addr
                        parseExpression(); // loop condition
                    }
                    case "until" -> {
                        stack[++lastFlag].Eaddr  = codePos;
                        stack[lastFlag].token    = Types.Tokens.DOUNTIL;
                        stack[lastFlag].lineCnt  = lineNumber;
                        codeBuf[codePos++] = (byte) Types.Tokens.DOUNTIL.getValue();
                        codeBuf[codePos++] = 0; codeBuf[codePos++] = 0;
                        parseExpression();
                    }
                    default -> {
                        pos = (int) tokPos;
                        stack[++lastFlag].token   = Types.Tokens.DO;
                        stack[lastFlag].lineCnt   = lineNumber;
                        stack[lastFlag].Eaddr     = codePos; // address of start of loop body
                    }
                }
                return stack[lastFlag].token;
            }

            case "loop" -> {
                if (stack[lastFlag].token != Types.Tokens.DO
                        && stack[lastFlag].token != Types.Tokens.DOWHILE
                        && stack[lastFlag].token != Types.Tokens.DOUNTIL) {
                    listener.compilerStatusUpdate(new CompilerMessage(
                            String.format("File - %s Line %d, Error - 'loop' out of context",
                                    fileName, lineNumber),
                            lineNumber, fileName, -1));
                    errLevel = Types.ErrLevels.ERROR; return Types.Tokens.LOOP;
                }
                skipWhitespace();
                if (errLevel == Types.ErrLevels.ERROR) return Types.Tokens.DO;
                long tokPos = pos;
                if (errLevel == Types.ErrLevels.EOF) { token = " "; } else { token = readIdentifier(); }
                switch (token) {
                    case "while":
                        if (stack[lastFlag].token == Types.Tokens.DO) {
                            long target = stack[lastFlag].Eaddr;
                            codeBuf[codePos++] = (byte) Types.Tokens.LOOPWHILE.getValue();
                            codeBuf[codePos++] = (byte)(int)(stack[lastFlag].Eaddr >> 8);
                            codeBuf[codePos++] = (byte)(int) stack[lastFlag].Eaddr;
                            parseExpression(); // loop condition
                            lastFlag--;
                        } else {
                            listener.compilerStatusUpdate(new CompilerMessage(
                                    String.format("File - %s Line %d, Error - Cannot have conditions both ends of the loop",
                                            fileName, lineNumber),
                                    lineNumber, fileName, -1));
                            errLevel = Types.ErrLevels.ERROR;
                        }
                        return Types.Tokens.LOOP;
                    case "until":
                        if (stack[lastFlag].token == Types.Tokens.DO) {
                            long target = stack[lastFlag].Eaddr;
                            codeBuf[codePos++] = (byte) Types.Tokens.LOOPUNTIL.getValue();
                            codeBuf[codePos++] = (byte)(int)(stack[lastFlag].Eaddr >> 8);
                            codeBuf[codePos++] = (byte)(int) stack[lastFlag].Eaddr;
                            parseExpression(); // loop condition
                            lastFlag--;
                        } else {
                            listener.compilerStatusUpdate(new CompilerMessage(
                                    String.format("File - %s Line %d, Error - Cannot have conditions both ends of the loop",
                                            fileName, lineNumber),
                                    lineNumber, fileName, -1));
                            errLevel = Types.ErrLevels.ERROR;
                        }
                        return Types.Tokens.LOOP;
                    default:
                        pos = (int) tokPos;
                        if (stack[lastFlag].token != Types.Tokens.DOWHILE && stack[lastFlag].token != Types.Tokens.DOUNTIL) {
                            codeBuf[codePos++] = (byte) Types.Tokens.GOTO.getValue();
                            codeBuf[codePos++] = (byte)(int)(stack[lastFlag].Eaddr >> 8);
                            codeBuf[codePos++] = (byte)(int) stack[lastFlag--].Eaddr;
                        } else {
                            codeBuf[codePos++] = (byte) Types.Tokens.GOTO.getValue();
                            codeBuf[codePos++] = (byte)(int)(stack[lastFlag].Eaddr >> 8);
                            codeBuf[codePos++] = (byte)(int) stack[lastFlag].Eaddr;
                            // Patch the exit address reserved after DOWHILE/DOUNTIL
                            long dd = stack[lastFlag--].Eaddr;
                            codeBuf[(int)(dd + 1)] = (byte)(codePos >> 8);
                            codeBuf[(int)(dd + 2)] = (byte) codePos;
                        }
                        return stack[lastFlag].token;
                }
            }

            // ----------------------------------------------------------------
            // Port declarations
            // ----------------------------------------------------------------
            case "analogport" -> {
                String portName = readIdentifier();
                long portNum = evalExpression();
                if (errLevel != Types.ErrLevels.NONE) return Types.Tokens.ZILCH;
                if (symbol.pass == 1) {
                    if (symbol.Exists(Types.SymTypes.ANALOGPORT, portName)) {
                        listener.compilerStatusUpdate(new CompilerMessage(
                                String.format("File - %s Line %d, Error - Duplicate Symbol - %s",
                                        fileName, lineNumber, portName),
                                lineNumber, fileName, -1));
                        errLevel = Types.ErrLevels.ERROR; return Types.Tokens.ANALOGPORT;
                    }
                    symbol.Add(new SymbolEntry(Types.SymTypes.ANALOGPORT, portName, portNum));
                }
                return Types.Tokens.ANALOGPORT;
            }

            case "digitalport" -> {
                String portName = readIdentifier();
                long portNum = evalExpression();
                if (errLevel != Types.ErrLevels.NONE) return Types.Tokens.ZILCH;
                if (symbol.pass == 1) {
                    if (symbol.Exists(Types.SymTypes.DIGITALPORT, portName)) {
                        listener.compilerStatusUpdate(new CompilerMessage(
                                String.format("File - %s Line %d, Error - Duplicate Symbol - %s",
                                        fileName, lineNumber, portName),
                                lineNumber, fileName, -1));
                        errLevel = Types.ErrLevels.ERROR; return Types.Tokens.DIGITALPORT;
                    }
                    symbol.Add(new SymbolEntry(Types.SymTypes.DIGITALPORT, portName, portNum));
                }
                return Types.Tokens.DIGITALPORT;
            }

            case "flexport" -> {
                // flexport is only available on specific module types
                if (moduleId != (byte) Types.ModuleID.dS2832.getValue()
                        && moduleId != (byte) Types.ModuleID.dS2824.getValue()
                        && moduleId != (byte) Types.ModuleID.dS378.getValue()
                        && moduleId != (byte) Types.ModuleID.tcp184.getValue()
                        && moduleId != 0) {
                    listener.compilerStatusUpdate(new CompilerMessage(
                            String.format("File - %s Line %d, Error - Flexport not available on this module",
                                    fileName, lineNumber),
                            lineNumber, fileName, -2));
                    errLevel = Types.ErrLevels.ERROR; return Types.Tokens.FLEXPORTINIT;
                }
                String portName = readIdentifier();
                long portNum;
                if ((portNum = evalExpression()) > 0 && portNum < 17) {
                    dataBytes[cmdPos++] = (byte) Types.Tokens.FLEXPORTINIT.getValue();
                    dataBytes[cmdPos++] = (byte)(int) portNum;
                    if (portNum > 0 && portNum < 9) {
                        skipWhitespace();
                        int ipStart = pos;
                        token = readIdentifier();
                        if (symbol.Exists(Types.SymTypes.VAR, token)) {
                            long vSize = symbol.GetSize(Types.SymTypes.VAR, token);
                            long vAddr = symbol.GetVal(Types.SymTypes.VAR, token);
                            if (symbol.GetDims(Types.SymTypes.VAR, token) > 0) {
                                listener.compilerStatusUpdate(new CompilerMessage(
                                        String.format("File - %s Line %d, Error - Must be single variable, not an array - %s",
                                                fileName, lineNumber, portName),
                                        lineNumber, fileName, -1));
                                errLevel = Types.ErrLevels.ERROR; return Types.Tokens.TCPIP;
                            }
                            if (vSize == 1) dataBytes[cmdPos++] = (byte) Types.Tokens.INT8.getValue();
                            else if (vSize == 2) dataBytes[cmdPos++] = (byte) Types.Tokens.INT16.getValue();
                            else if (vSize == 4) dataBytes[cmdPos++] = (byte) Types.Tokens.INT32.getValue();
                            dataBytes[cmdPos++] = (byte)(vAddr >> 8);
                            dataBytes[cmdPos++] = (byte)(vAddr & 0xFF);
                        } else {
                            // Numeric mode
                            pos = (int) ipStart;
                            dataBytes[cmdPos++] = (byte) Types.Tokens.NUM1.getValue();
                            long mode = evalExpression();
                            switch ((int) mode) {
                                case 0, 1, 3, 4, 5, 7, 8 -> {} // valid modes
                                default -> {
                                    listener.compilerStatusUpdate(new CompilerMessage(
                                            String.format("File - %s Line %d, Error - Unknown mode - %d",
                                                    fileName, lineNumber, mode),
                                            lineNumber, fileName, -1));
                                    errLevel = Types.ErrLevels.ERROR; return Types.Tokens.FLEXPORTINIT;
                                }
                            }
                            dataBytes[cmdPos++] = (byte)(int) mode;
                        }
                    } else {
                        // No mode specified (ports 9-16) → mode 0
                        dataBytes[cmdPos++] = (byte) Types.Tokens.NUM1.getValue();
                        dataBytes[cmdPos++] = 0; // mode byte
                    }
                    if (errLevel != Types.ErrLevels.NONE) return Types.Tokens.ZILCH;
                    if (symbol.pass == 1) {
                        if (symbol.Exists(Types.SymTypes.FLEXPORT, portName)) {
                            listener.compilerStatusUpdate(new CompilerMessage(
                                    String.format("File - %s Line %d, Error - Duplicate Symbol - %s",
                                            fileName, lineNumber, portName),
                                    lineNumber, fileName, -1));
                            errLevel = Types.ErrLevels.ERROR; return Types.Tokens.FLEXPORTINIT;
                        }
                        symbol.Add(new SymbolEntry(Types.SymTypes.FLEXPORT, portName, portNum));
                    }
                } else {
                    listener.compilerStatusUpdate(new CompilerMessage(
                            String.format("File - %s Line %d, Error - Port does not exist - %d",
                                    fileName, lineNumber, portNum),
                            lineNumber, fileName, -2));
                    errLevel = Types.ErrLevels.ERROR; return Types.Tokens.FLEXPORTINIT;
                }
                return Types.Tokens.FLEXPORTINIT;
            }

            case "serialport" -> {
                while ((elseCount & 3) > 0) elseCount++; // align to 4 bytes
                String portName = readIdentifier();
                if (errLevel != Types.ErrLevels.NONE) return Types.Tokens.ZILCH;
                if (symbol.pass == 1) {
                    if (symbol.Exists(Types.SymTypes.SERIALPORT, portName)) {
                        listener.compilerStatusUpdate(new CompilerMessage(
                                String.format("File - %s Line %d, Error - Duplicate Symbol - %s",
                                        fileName, lineNumber, portName),
                                lineNumber, fileName, -1));
                        errLevel = Types.ErrLevels.ERROR; return Types.Tokens.SERIALINIT;
                    }
                    symbol.Add(new SymbolEntry(Types.SymTypes.SERIALPORT, portName, elseCount));
                }
                long mode = evalExpression();
                long txLen = evalExpression() + 1;
                long rxLen = evalExpression() + 1;
                if (errLevel != Types.ErrLevels.NONE) return Types.Tokens.ZILCH;
                if ((mode < 1 || mode > 3)) {
                    listener.compilerStatusUpdate(new CompilerMessage(
                            String.format("File - %s Line %d, Error - Serial port out of range", fileName, lineNumber),
                            lineNumber, fileName, -2));
                    errLevel = Types.ErrLevels.ERROR; return Types.Tokens.SERIALINIT;
                }
                if (txLen < 4) txLen = 4;
                if (rxLen < 4) rxLen = 4;
                listing.append(String.format("%04X   %s\n", elseCount, portName));
                // Emit init block — 11 bytes
                dataBytes[cmdPos++] = (byte) Types.Tokens.SERIALINIT.getValue();
                dataBytes[cmdPos++] = (byte)(elseCount >> 16);
                dataBytes[cmdPos++] = (byte)(elseCount >>  8);
                dataBytes[cmdPos++] = (byte) elseCount;
                dataBytes[cmdPos++] = (byte)(int) mode;
                dataBytes[cmdPos++] = (byte)(int)(txLen >> 16);
                dataBytes[cmdPos++] = (byte)(int)(txLen >>  8);
                dataBytes[cmdPos++] = (byte)(int)(txLen & 0xFF);
                dataBytes[cmdPos++] = (byte)(int)(rxLen >> 16);
                dataBytes[cmdPos++] = (byte)(int)(rxLen >>  8);
                dataBytes[cmdPos++] = (byte)(int)(rxLen & 0xFF);
                if ((elseCount += (int)(txLen + rxLen + 44)) > 65536) {
                    listener.compilerStatusUpdate(new CompilerMessage(
                            String.format("File - %s Line %d, Error - Not enough remaining memory to allocate serial port - %d Required of %d Available",
                                    fileName, lineNumber, elseCount, 65536),
                            lineNumber, fileName, -2));
                    errLevel = Types.ErrLevels.ERROR;
                }
                return Types.Tokens.SERIALINIT;
            }

            // ----------------------------------------------------------------
            // Built-in subsystem statements
            // ----------------------------------------------------------------
            case "tcpip" -> {
                // tcpip.<subcommand>
                if (!expectChar('.')) return Types.Tokens.ZILCH;
                token = readIdentifier();
                switch (token) {
                    case "ip" -> emitTcpCommand(Types.SubCmds.IPSTR, Types.SubCmds.IPVAR);
                    case "port" -> {
                        skipWhitespace();
                        if (Character.isDigit(source.charAt(pos))) {
                            dataBytes[cmdPos++] = (byte) Types.Tokens.TCPIP.getValue();
                            dataBytes[cmdPos++] = (byte) Types.SubCmds.TCPPORTSTR.getValue();
                            long portVal = evalExpression();
                            dataBytes[cmdPos++] = (byte)(portVal >> 8);
                            dataBytes[cmdPos++] = (byte)(portVal & 0xFF);
                        } else {
                            String s = "";
                            if (errLevel != Types.ErrLevels.NONE) return Types.Tokens.TCPIP;
                            dataBytes[cmdPos++] = (byte) Types.Tokens.TCPIP.getValue();
                            dataBytes[cmdPos++] = (byte) Types.SubCmds.TCPPORTVAR.getValue();
                            for (char c = source.charAt(pos); IsTextChar(c); ) {
                                s += source.charAt(pos++);
                                c  = source.charAt(pos);
                            }
                            if (symbol.Exists(Types.SymTypes.VAR, s)) {
                                long vSize = symbol.GetSize(Types.SymTypes.VAR, s);
                                long vAddr = symbol.GetVal(Types.SymTypes.VAR, s);
                                if (symbol.GetDims(Types.SymTypes.VAR, s) > 0) {
                                    listener.compilerStatusUpdate(new CompilerMessage(
                                            String.format("File - %s Line %d, Error - Must be single variable, not an array - %s",
                                                    fileName, lineNumber, token),
                                            lineNumber, fileName, -1));
                                    errLevel = Types.ErrLevels.ERROR; return Types.Tokens.TCPIP;
                                }
                                if (vSize == 1) dataBytes[cmdPos++] = (byte) Types.Tokens.INT8.getValue();
                                else if (vSize == 2) dataBytes[cmdPos++] = (byte) Types.Tokens.INT16.getValue();
                                else if (vSize == 4) dataBytes[cmdPos++] = (byte) Types.Tokens.INT32.getValue();
                                dataBytes[cmdPos++] = (byte)(vAddr >> 8);
                                dataBytes[cmdPos++] = (byte)(vAddr & 0xFF);
                            } else {
                                listener.compilerStatusUpdate(new CompilerMessage(
                                        String.format("File - %s Line %d, Error - Unknown Symbol - %s",
                                                fileName, lineNumber, s),
                                        lineNumber, fileName, -1));
                                errLevel = Types.ErrLevels.ERROR;
                            }
                        }
                    }
                    case "dhcp" -> {
                        dataBytes[cmdPos++] = (byte) Types.Tokens.TCPIP.getValue();
                        skipWhitespace();
                        if (isVariableAhead()) {
                            // variable form
                            String s = "";
                            if (errLevel != Types.ErrLevels.NONE) return Types.Tokens.TCPIP;
                            dataBytes[cmdPos++] = (byte) Types.SubCmds.DHCPVAR.getValue();
                            for (char c = source.charAt(pos); IsTextChar(c); ) {
                                s += source.charAt(pos++);
                                c  = source.charAt(pos);
                            }
                            if (symbol.Exists(Types.SymTypes.VAR, s)) {
                                long vSize = symbol.GetSize(Types.SymTypes.VAR, s);
                                long vAddr = symbol.GetVal(Types.SymTypes.VAR, s);
                                if (symbol.GetDims(Types.SymTypes.VAR, s) > 0) {
                                    listener.compilerStatusUpdate(new CompilerMessage(
                                            String.format("File - %s Line %d, Error - Must be single variable, not an array - %s",
                                                    fileName, lineNumber, token),
                                            lineNumber, fileName, -1));
                                    errLevel = Types.ErrLevels.ERROR; return Types.Tokens.TCPIP;
                                }
                                if (vSize == 1) dataBytes[cmdPos++] = (byte) Types.Tokens.INT8.getValue();
                                else if (vSize == 2) dataBytes[cmdPos++] = (byte) Types.Tokens.INT16.getValue();
                                else if (vSize == 4) dataBytes[cmdPos++] = (byte) Types.Tokens.INT32.getValue();
                                dataBytes[cmdPos++] = (byte)(vAddr >> 8);
                                dataBytes[cmdPos++] = (byte)(vAddr & 0xFF);
                            }
                        } else {
                            // const form — DHCPCONST
                            dataBytes[cmdPos++] = (byte) Types.SubCmds.DHCPCONST.getValue();
                            long val = evalExpression();
                            if (val != 0) val = 1; // normalize to 0 or 1
                            dataBytes[cmdPos++] = (byte)(int) val;
                        }
                    }
                    case "Read" -> {
                        codeBuf[codePos++] = (byte) Types.Tokens.TCPIP.getValue();
                        if (!expectChar('(')) return Types.Tokens.TCPIP;
                        long tcpCmdPos = codePos;
                        compileStringCommand(false);
                        if (errLevel != Types.ErrLevels.NONE) return Types.Tokens.TCPIP;
                        codeBuf[(int) tcpCmdPos] = (byte) Types.SubCmds.TCPREAD.getValue();
                        if (!expectChar(',')) return Types.Tokens.TCPIP;
                        codePos = emitVariable(codeBuf, codePos);
                        expectChar(')');
                    }
                    case "Write" -> {
                        codeBuf[codePos++] = (byte) Types.Tokens.TCPIP.getValue();
                        if (!expectChar('(')) return Types.Tokens.TCPIP;
                        long tcpCmdPos = codePos;
                        compileStringCommand(false);
                        if (errLevel != Types.ErrLevels.NONE) return Types.Tokens.TCPIP;
                        codeBuf[(int) tcpCmdPos] = (byte) Types.SubCmds.TCPWRITE.getValue();
                        if (!expectChar(',')) return Types.Tokens.TCPIP;
                        compileRvalue();
                        expectChar(')');
                    }
                    case "Ping" -> {
                        codeBuf[codePos++] = (byte) Types.Tokens.TCPIP.getValue();
                        if (!expectChar('(')) return Types.Tokens.TCPIP;
                        codeBuf[codePos++] = (byte) Types.SubCmds.TCPPING.getValue();
                        compileRvalue();
                        if (!expectChar(',')) return Types.Tokens.TCPIP;
                        compileRvalue();
                        expectChar(')');
                    }
                    case "ReadMacAddr" -> {
                        codeBuf[codePos++] = (byte) Types.Tokens.TCPIP.getValue();
                        if (!expectChar('(')) return Types.Tokens.TCPIP;
                        long tcpCmdPos = codePos;
                        compileStringCommand(false);
                        if (errLevel != Types.ErrLevels.NONE) return Types.Tokens.TCPIP;
                        codeBuf[(int) tcpCmdPos] = (byte) Types.SubCmds.TCPREADMAC.getValue();
                        expectChar(')');
                    }
                    // settings given as a string or a variable
                    case "hostname" -> emitTcpCommand(Types.SubCmds.HOSTNAMESTR, Types.SubCmds.HOSTNAMEVAR);
                    case "mask"     -> emitTcpCommand(Types.SubCmds.MASKSTR,     Types.SubCmds.MASKVAR);
                    case "gateway"  -> emitTcpCommand(Types.SubCmds.GATEWAYSTR,  Types.SubCmds.GATEWAYVAR);
                    case "dns1", "dns" -> emitTcpCommand(Types.SubCmds.DNS1STR,     Types.SubCmds.DNS1VAR);
                    case "dns2"     -> emitTcpCommand(Types.SubCmds.DNS2STR,     Types.SubCmds.DNS2VAR);
                    case "sntp"     -> emitTcpCommand(Types.SubCmds.SNTPSTR,     Types.SubCmds.SNTPVAR);
                    default -> {
                        listener.compilerStatusUpdate(new CompilerMessage(
                                String.format("File - %s Line %d, Error - Unknown tcpip parameter - %s",
                                        fileName, lineNumber, token),
                                lineNumber, fileName, -1));
                        errLevel = Types.ErrLevels.ERROR;
                    }
                }
                return Types.Tokens.TCPIP;
            }

            case "html" -> {
                if (!expectChar('.')) return Types.Tokens.ZILCH;
                token = readIdentifier();
                switch (token) {
                    case "password" -> {
                        dataBytes[cmdPos++] = (byte) Types.Tokens.HTTP.getValue();
                        skipWhitespace();
                        if (source.charAt(pos) == '"') {
                            dataBytes[cmdPos++] = (byte) Types.SubCmds.HTTPPASSWORD.getValue();
                            parsePasswordLiteral();
                        } else {
                            dataBytes[cmdPos++] = (byte) Types.SubCmds.HTTPPASSVAR.getValue();
                            parseStringSymbol();
                        }
                    }
                    case "port" -> {
                        skipWhitespace();
                        if (Character.isDigit(source.charAt(pos))) {
                            dataBytes[cmdPos++] = (byte) Types.Tokens.HTTP.getValue();
                            dataBytes[cmdPos++] = (byte) Types.SubCmds.HTTPPORT.getValue();
                            long portVal = evalExpression();
                            dataBytes[cmdPos++] = (byte)(portVal >> 8);
                            dataBytes[cmdPos++] = (byte)(portVal & 0xFF);
                        } else {
                            String s = "";
                            if (errLevel != Types.ErrLevels.NONE) return Types.Tokens.HTTP;
                            dataBytes[cmdPos++] = (byte) Types.Tokens.HTTP.getValue();
                            dataBytes[cmdPos++] = (byte) Types.SubCmds.HTTPPORTVAR.getValue();
                            for (char c = source.charAt(pos); IsTextChar(c); ) {
                                s += source.charAt(pos++);
                                c  = source.charAt(pos);
                            }
                            if (symbol.Exists(Types.SymTypes.VAR, s)) {
                                long vSize = symbol.GetSize(Types.SymTypes.VAR, s);
                                long vAddr = symbol.GetVal(Types.SymTypes.VAR, s);
                                if (symbol.GetDims(Types.SymTypes.VAR, s) > 0) {
                                    listener.compilerStatusUpdate(new CompilerMessage(
                                            String.format("File - %s Line %d, Error - Must be single variable, not an array - %s",
                                                    fileName, lineNumber, token),
                                            lineNumber, fileName, -1));
                                    errLevel = Types.ErrLevels.ERROR; return Types.Tokens.HTTP;
                                }
                                if (vSize == 1) dataBytes[cmdPos++] = (byte) Types.Tokens.INT8.getValue();
                                else if (vSize == 2) dataBytes[cmdPos++] = (byte) Types.Tokens.INT16.getValue();
                                else if (vSize == 4) dataBytes[cmdPos++] = (byte) Types.Tokens.INT32.getValue();
                                dataBytes[cmdPos++] = (byte)(vAddr >> 8);
                                dataBytes[cmdPos++] = (byte)(vAddr & 0xFF);
                            } else {
                                listener.compilerStatusUpdate(new CompilerMessage(
                                        String.format("File - %s Line %d, Error - Unknown Symbol - %s",
                                                fileName, lineNumber, s),
                                        lineNumber, fileName, -1));
                                errLevel = Types.ErrLevels.ERROR;
                            }
                        }
                    }
                    case "setup" -> {
                        dataBytes[cmdPos++] = (byte) Types.Tokens.HTTP.getValue();
                        skipWhitespace();
                        if (isVariableAhead()) {
                            String s = "";
                            if (errLevel != Types.ErrLevels.NONE) return Types.Tokens.HTTP;
                            dataBytes[cmdPos++] = (byte) Types.SubCmds.HTTPSETVAR.getValue();
                            for (char c = source.charAt(pos); IsTextChar(c); ) {
                                s += source.charAt(pos++);
                                c  = source.charAt(pos);
                            }
                            if (symbol.Exists(Types.SymTypes.VAR, s)) {
                                long vSize = symbol.GetSize(Types.SymTypes.VAR, s);
                                long vAddr = symbol.GetVal(Types.SymTypes.VAR, s);
                                if (symbol.GetDims(Types.SymTypes.VAR, s) > 0) {
                                    listener.compilerStatusUpdate(new CompilerMessage(
                                            String.format("File - %s Line %d, Error - Must be single variable, not an array - %s",
                                                    fileName, lineNumber, token),
                                            lineNumber, fileName, -1));
                                    errLevel = Types.ErrLevels.ERROR; return Types.Tokens.TCPIP;
                                }
                                switch ((int) vSize) {
                                    case 1 -> dataBytes[cmdPos++] = (byte) Types.Tokens.INT8.getValue();
                                    case 2 -> dataBytes[cmdPos++] = (byte) Types.Tokens.INT16.getValue();
                                    case 4 -> dataBytes[cmdPos++] = (byte) Types.Tokens.INT32.getValue();
                                }
                                dataBytes[cmdPos++] = (byte)(vAddr >> 8);
                                dataBytes[cmdPos++] = (byte)(vAddr & 0xFF);
                            }
                        } else {
                            dataBytes[cmdPos++] = (byte) Types.SubCmds.HTTPSETUP.getValue();
                            long val = evalExpression();
                            if (val != 0) val = 1;
                            dataBytes[cmdPos++] = (byte)(int) val;
                        }
                    }
                    default -> {
                        listener.compilerStatusUpdate(new CompilerMessage(
                                String.format("File - %s Line %d, Error - Unknown http parameter - %s",
                                        fileName, lineNumber, token),
                                lineNumber, fileName, -1));
                        errLevel = Types.ErrLevels.ERROR;
                    }
                }
                return Types.Tokens.TCPIP;
            }

            case "clientport" -> {
                String portName = readIdentifier();
                if (errLevel != Types.ErrLevels.NONE) return Types.Tokens.CLIENTPORT;
                if (symbol.pass == 1) {
                    if (symbol.Exists(Types.SymTypes.CLIENTPORT, portName)) {
                        listener.compilerStatusUpdate(new CompilerMessage(
                                String.format("File - %s Line %d, Error - Duplicate Symbol - %s",
                                        fileName, lineNumber, portName),
                                lineNumber, fileName, -1));
                        errLevel = Types.ErrLevels.ERROR; return Types.Tokens.CLIENTPORT;
                    }
                    symbol.Add(new SymbolEntry(Types.SymTypes.CLIENTPORT, portName, cmdPos));
                }
                dataBytes[cmdPos++] = (byte) Types.Tokens.CLIENTPORT.getValue();
                skipWhitespace();
                if (source.charAt(pos) == '"') {
                    dataBytes[cmdPos++] = (byte) Types.SubCmds.PARAMLIT.getValue();
                    if (!parseStringLiteral()) return Types.Tokens.CLIENTPORT;
                } else {
                    dataBytes[cmdPos++] = (byte) Types.SubCmds.PARAMVAR.getValue();
                    parseStringSymbol();
                    if (errLevel != Types.ErrLevels.NONE) return Types.Tokens.CLIENTPORT;
                }
                if (parseParameter()) parseParameter();
                return Types.Tokens.CLIENTPORT;
            }

            case "easymail" -> {
                String portName = readIdentifier();
                if (errLevel != Types.ErrLevels.NONE) return Types.Tokens.EASYMAIL;
                if (symbol.pass == 1) {
                    if (symbol.Exists(Types.SymTypes.EASYMAIL, portName)) {
                        listener.compilerStatusUpdate(new CompilerMessage(
                                String.format("File - %s Line %d, Error - Duplicate Symbol - %s",
                                        fileName, lineNumber, portName),
                                lineNumber, fileName, -1));
                        errLevel = Types.ErrLevels.ERROR; return Types.Tokens.EASYMAIL;
                    }
                    symbol.Add(new SymbolEntry(Types.SymTypes.EASYMAIL, portName, cmdPos));
                }
                dataBytes[cmdPos++] = (byte) Types.Tokens.EASYMAIL.getValue();
                skipWhitespace();
                if (source.charAt(pos) == '"') {
                    dataBytes[cmdPos++] = (byte) Types.SubCmds.EASYMAILTOSTR.getValue();
                    parseStringLiteral();
                } else {
                    dataBytes[cmdPos++] = (byte) Types.SubCmds.EASYMAILTOVAR.getValue();
                    parseStringSymbol();
                }
                skipWhitespace();
                if (!expectChar(',')) return Types.Tokens.ZILCH;
                skipWhitespace();
                if (source.charAt(pos) == '"') {
                    dataBytes[cmdPos++] = (byte) Types.SubCmds.EASYMAILTOSTR.getValue();
                    parseStringLiteral();
                } else {
                    dataBytes[cmdPos++] = (byte) Types.SubCmds.EASYMAILTOVAR.getValue();
                    parseStringSymbol();
                }
                return Types.Tokens.EASYMAIL;
            }

            case "emailport" -> {
                String portName = readIdentifier();
                if (errLevel != Types.ErrLevels.NONE) return Types.Tokens.EMAILPORT;
                if (symbol.pass == 1) {
                    if (symbol.Exists(Types.SymTypes.EMAILPORT, portName)) {
                        listener.compilerStatusUpdate(new CompilerMessage(
                                String.format("File - %s Line %d, Error - Duplicate Symbol - %s",
                                        fileName, lineNumber, portName),
                                lineNumber, fileName, -1));
                        errLevel = Types.ErrLevels.ERROR; return Types.Tokens.EMAILPORT;
                    }
                    symbol.Add(new SymbolEntry(Types.SymTypes.EMAILPORT, portName, cmdPos));
                }
                dataBytes[cmdPos++] = (byte) Types.Tokens.EMAILPORT.getValue();
                parseStringLiteral();
                return Types.Tokens.EMAILPORT;
            }

            case "email" -> {
                if (!expectChar('.')) return Types.Tokens.ZILCH;
                token = readIdentifier();
                switch (token) {
                    case "ssl" -> {
                        dataBytes[cmdPos++] = (byte) Types.Tokens.EMAIL.getValue();
                        dataBytes[cmdPos++] = (byte) Types.SubCmds.EMAILSSL.getValue();
                        long sslVal = evalExpression(); if (sslVal != 0) sslVal = 1;
                        dataBytes[cmdPos++] = (byte)(int) sslVal;
                    }
                    case "server" -> {
                        dataBytes[cmdPos++] = (byte) Types.Tokens.EMAIL.getValue();
                        dataBytes[cmdPos++] = (byte) Types.SubCmds.EMAILSERVER.getValue();
                        parseStringLiteral();
                    }
                    case "username" -> {
                        dataBytes[cmdPos++] = (byte) Types.Tokens.EMAIL.getValue();
                        dataBytes[cmdPos++] = (byte) Types.SubCmds.EMAILUSERNAME.getValue();
                        parseStringLiteral();
                    }
                    case "password" -> {
                        dataBytes[cmdPos++] = (byte) Types.Tokens.EMAIL.getValue();
                        dataBytes[cmdPos++] = (byte) Types.SubCmds.EMAILPASSWORD.getValue();
                        parseStringLiteral();
                    }
                    case "port" -> {
                        dataBytes[cmdPos++] = (byte) Types.Tokens.EMAIL.getValue();
                        dataBytes[cmdPos++] = (byte) Types.SubCmds.EMAILPORTNUM.getValue();
                        long portVal = evalExpression();
                        dataBytes[cmdPos++] = (byte)(portVal >> 8);
                        dataBytes[cmdPos++] = (byte)(portVal & 0xFF);
                    }
                    case "from" -> {
                        dataBytes[cmdPos++] = (byte) Types.Tokens.EMAIL.getValue();
                        dataBytes[cmdPos++] = (byte) Types.SubCmds.EMAILFROM.getValue();
                        parseStringLiteral();
                    }
                }
                return Types.Tokens.TCPIP; // email settings return the TCPIP token
            }

            case "UTCport" -> {
                String portName = readIdentifier();
                if (errLevel != Types.ErrLevels.NONE) return Types.Tokens.UTCPORT;
                if (symbol.pass == 1) {
                    if (symbol.Exists(Types.SymTypes.UTCPORT, portName)) {
                        listener.compilerStatusUpdate(new CompilerMessage(
                                String.format("File - %s Line %d, Error - Duplicate Symbol - %s",
                                        fileName, lineNumber, portName),
                                lineNumber, fileName, -1));
                        errLevel = Types.ErrLevels.ERROR; return Types.Tokens.UTCPORT;
                    }
                    symbol.Add(new SymbolEntry(Types.SymTypes.UTCPORT, portName, 0L));
                }
                dataBytes[cmdPos++] = (byte) Types.Tokens.UTCPORT.getValue();
                skipWhitespace();
                if (isStringSymbol()) {
                    dataBytes[cmdPos++] = (byte) Types.SubCmds.PARAMVAR.getValue();
                    parseStringSymbol();
                    if (errLevel != Types.ErrLevels.NONE) return Types.Tokens.UTCPORT;
                    parseInt32Var();
                } else {
                    // Offset given as hours[:minutes], clamped to -11..14 and 0..59
                    dataBytes[cmdPos++] = (byte) Types.SubCmds.PARAMLIT.getValue();
                    long h = evalExpression(), m = 0, s = 0;
                    if (h > 14)  h = 14;
                    if (h < -11) h = -11;
                    s = h * 3600;
                    skipWhitespace();
                    if (source.charAt(pos) == ':') {
                        pos++;
                        m = evalExpression();
                        if (errLevel != Types.ErrLevels.NONE) return Types.Tokens.UTCPORT;
                        if (m < 0) m = 0;
                        if (m > 59) m = 59;
                        s += m * 60;
                    }
                    dataBytes[cmdPos++] = (byte)(int)(s >> 24);
                    dataBytes[cmdPos++] = (byte)(int)(s >> 16);
                    dataBytes[cmdPos++] = (byte)(int)(s >>  8);
                    dataBytes[cmdPos++] = (byte)(int) s;
                    h = evalExpression();
                    dataBytes[cmdPos++] = (byte)(int) h;
                }
                return Types.Tokens.UTCPORT;
            }

            case "const" -> {
                parseConstant();
                return Types.Tokens.NUM1;
            }

            case "aes" -> {
                if (!expectChar('.')) return Types.Tokens.ZILCH;
                token = readIdentifier();
                switch (token) {
                    case "key" -> {
                        dataBytes[cmdPos++] = (byte) Types.Tokens.AES.getValue();
                        skipWhitespace();
                        if (source.charAt(pos) == '"') {
                            dataBytes[cmdPos++] = (byte) Types.SubCmds.AESKEY.getValue();
                            parseStringLiteral();
                        } else {
                            dataBytes[cmdPos++] = (byte) Types.SubCmds.AESKEYVAR.getValue();
                            parseStringSymbol();
                        }
                    }
                    case "encrypt" -> {
                        codeBuf[codePos++] = (byte) Types.Tokens.AES.getValue();
                        if (!expectChar('(')) return Types.Tokens.AES;
                        long tcpCmdPos = codePos;
                        compileStringCommand(false);
                        if (errLevel != Types.ErrLevels.NONE) return Types.Tokens.AES;
                        codeBuf[(int) tcpCmdPos] = (byte) Types.SubCmds.AESENCRYPT.getValue();
                        if (!expectChar(',')) return Types.Tokens.AES;
                        compileRvalue();
                        expectChar(')');
                    }
                    case "decrypt" -> {
                        codeBuf[codePos++] = (byte) Types.Tokens.AES.getValue();
                        if (!expectChar('(')) return Types.Tokens.AES;
                        long tcpCmdPos = codePos;
                        compileStringCommand(false);
                        if (errLevel != Types.ErrLevels.NONE) return Types.Tokens.AES;
                        codeBuf[(int) tcpCmdPos] = (byte) Types.SubCmds.AESDECRYPT.getValue();
                        if (!expectChar(',')) return Types.Tokens.AES;
                        compileRvalue();
                        expectChar(')');
                    }
                }
                return Types.Tokens.AES;
            }

            case "DNSResolve" -> {
                if (!expectChar('(')) return Types.Tokens.DNSLOOKUP;
                long dnsCmdPos = codePos;
                compileStringCommand(false);
                codeBuf[(int) dnsCmdPos] = (byte) Types.Tokens.DNSLOOKUP.getValue();
                if (errLevel != Types.ErrLevels.NONE) return Types.Tokens.DNSLOOKUP;
                if (!expectChar(',')) return Types.Tokens.DNSLOOKUP;
                codePos = emitVariable(codeBuf, codePos);
                if (errLevel != Types.ErrLevels.NONE) return Types.Tokens.DNSLOOKUP;
                expectChar(')');
                return Types.Tokens.DNSLOOKUP;
            }

            case "FSopen" -> {
                if (!expectChar('(')) return Types.Tokens.FSOPEN;
                codeBuf[codePos++] = (byte) Types.Tokens.FSOPEN.getValue();
                codePos = emitVariable(codeBuf, codePos);
                if (errLevel != Types.ErrLevels.NONE) return Types.Tokens.FSOPEN;
                if (!expectChar(',')) return Types.Tokens.FSOPEN;
                compileStringCommand(false);
                if (errLevel != Types.ErrLevels.NONE) return Types.Tokens.FSOPEN;
                expectChar(')');
                return Types.Tokens.FSOPEN;
            }

            case "FSclose" -> {
                if (!expectChar('(')) return Types.Tokens.FSCLOSE;
                codeBuf[codePos++] = (byte) Types.Tokens.FSCLOSE.getValue();
                codePos = emitVariable(codeBuf, codePos);
                if (errLevel != Types.ErrLevels.NONE) return Types.Tokens.FSCLOSE;
                expectChar(')');
                return Types.Tokens.FSCLOSE;
            }

            case "FSread" -> {
                if (!expectChar('(')) return Types.Tokens.FSREAD;
                codeBuf[codePos++] = (byte) Types.Tokens.FSREAD.getValue();
                codePos = emitVariable(codeBuf, codePos);
                if (errLevel != Types.ErrLevels.NONE) return Types.Tokens.FSREAD;
                if (!expectChar(',')) return Types.Tokens.FSREAD;
                compileStringCommand(false);
                if (errLevel != Types.ErrLevels.NONE) return Types.Tokens.FSREAD;
                if (!expectChar(',')) return Types.Tokens.FSREAD;
                codePos = emitVariable(codeBuf, codePos);
                expectChar(')');
                return Types.Tokens.FSREAD;
            }

            // Up to 8 variables follow; the count byte is patched as they are read
            case "setcounters" -> {
                dataBytes[cmdPos++] = (byte) Types.Tokens.SETCOUNTERS.getValue();
                long countPos = cmdPos;
                dataBytes[cmdPos++] = 0;
                do {
                    int tmpPos = pos;
                    token = readIdentifier2();
                    pos = tmpPos;
                    if (symbol.Exists(Types.SymTypes.VAR, token)) {
                        parseInt32Var();
                        if (errLevel != Types.ErrLevels.NONE) return Types.Tokens.SETCOUNTERS;
                        if (++dataBytes[(int) countPos] >= 8)
                            return Types.Tokens.SETCOUNTERS;
                    }
                } while (symbol.Exists(Types.SymTypes.VAR, token));
                return Types.Tokens.SETCOUNTERS;
            }

            case "setpingtimers" -> {
                dataBytes[cmdPos++] = (byte) Types.Tokens.SETPINGTIMERS.getValue();
                long countPos = cmdPos;
                dataBytes[cmdPos++] = 0;
                do {
                    int tmpPos = pos;
                    token = readIdentifier2();
                    pos = tmpPos;
                    if (symbol.Exists(Types.SymTypes.VAR, token)) {
                        parseInt32Var();
                        if (errLevel != Types.ErrLevels.NONE) return Types.Tokens.SETPINGTIMERS;
                        if (++dataBytes[(int) countPos] >= 8)
                            return Types.Tokens.SETPINGTIMERS;
                    }
                } while (symbol.Exists(Types.SymTypes.VAR, token));
                return Types.Tokens.SETPINGTIMERS;
            }

            case "setkoutputs" -> {
                dataBytes[cmdPos++] = (byte) Types.Tokens.SETKOUTPUTS.getValue();
                long countPos = cmdPos;
                dataBytes[cmdPos++] = 0;
                do {
                    int tmpPos = pos;
                    token = readIdentifier2();
                    pos = tmpPos;
                    if (symbol.Exists(Types.SymTypes.VAR, token)) {
                        parseInt32Var();
                        if (errLevel != Types.ErrLevels.NONE) return Types.Tokens.SETKOUTPUTS;
                        if (++dataBytes[(int) countPos] >= 8)
                            return Types.Tokens.SETKOUTPUTS;
                    }
                } while (symbol.Exists(Types.SymTypes.VAR, token));
                return Types.Tokens.SETKOUTPUTS;
            }

            case "setdsxinputs" -> {
                dataBytes[cmdPos++] = (byte) Types.Tokens.SETDSXINPUTS.getValue();
                long countPos = cmdPos;
                dataBytes[cmdPos++] = 0;
                do {
                    int tmpPos = pos;
                    token = readIdentifier2();
                    pos = tmpPos;
                    if (symbol.Exists(Types.SymTypes.VAR, token)) {
                        parseInt16ArrayVar();
                        if (errLevel != Types.ErrLevels.NONE) return Types.Tokens.SETDSXINPUTS;
                        if (++dataBytes[(int) countPos] >= 8)
                            return Types.Tokens.SETDSXINPUTS;
                    }
                } while (symbol.Exists(Types.SymTypes.VAR, token));
                return Types.Tokens.SETDSXINPUTS;
            }

            // ----------------------------------------------------------------
            // Identifier / assignment (default case)
            // ----------------------------------------------------------------
            default -> {
                skipWhitespace();

                // Try stack variable (inside function)
                String qualName = String.format("%s_%s_", currentFunc, token);
                if (scopeLevel != 1 && symbol.Exists(Types.SymTypes.STKVAR, qualName)) {
                    emitAssignment(symbol.GetVal(Types.SymTypes.STKVAR, qualName) | 0xc000L,
                            symbol.GetSize(Types.SymTypes.STKVAR, qualName),
                            symbol.GetDims(Types.SymTypes.STKVAR, qualName));
                    if (errLevel != Types.ErrLevels.NONE) return Types.Tokens.ZILCH;
                } else if (scopeLevel != 1 && symbol.Exists(Types.SymTypes.ARRAYREF, qualName)) {
                    emitAssignment(symbol.GetVal(Types.SymTypes.ARRAYREF, qualName) | 0xc00000L,
                                     symbol.GetSize(Types.SymTypes.ARRAYREF, qualName),
                                     symbol.GetDims(Types.SymTypes.ARRAYREF, qualName));
                    if (errLevel != Types.ErrLevels.NONE) return Types.Tokens.ZILCH;
                }
                // Try local string / string reference
                else if (scopeLevel != 1 && symbol.Exists(Types.SymTypes.STRING, qualName)) {
                    if (source.charAt(pos) == '[') {
                        compileStringArrayAssign(symbol.GetVal(Types.SymTypes.STRING, qualName) | 0xc00000L, false);
                        if (errLevel != Types.ErrLevels.NONE) return Types.Tokens.ZILCH;
                    } else {
                        compileStringAssign(symbol.GetVal(Types.SymTypes.STRING, qualName) | 0xc00000L,
                                          symbol.GetSize(Types.SymTypes.STRING, qualName), false);
                        if (errLevel != Types.ErrLevels.NONE) return Types.Tokens.ZILCH;
                    }
                }
                else if (scopeLevel != 1 && symbol.Exists(Types.SymTypes.STRINGREF, qualName)) {
                    if (source.charAt(pos) == '[') {
                        compileStringArrayAssign(symbol.GetVal(Types.SymTypes.STRINGREF, qualName) | 0xc00000L, true);
                        if (errLevel != Types.ErrLevels.NONE) return Types.Tokens.ZILCH;
                    } else {
                        compileStringAssign(symbol.GetVal(Types.SymTypes.STRINGREF, qualName) | 0xc00000L,
                                          symbol.GetSize(Types.SymTypes.STRINGREF, qualName), true);
                        if (errLevel != Types.ErrLevels.NONE) return Types.Tokens.ZILCH;
                    }
                }
                else if (source.charAt(pos) == '(') {
                    // Function call
                    pos = startPos; // rewind to start of identifier
                    compileFunctionCall();
                    if (errLevel != Types.ErrLevels.NONE) return Types.Tokens.ZILCH;
                }
                else if (symbol.Exists(Types.SymTypes.VAR, token)) {
                    emitAssignment(symbol.GetVal(Types.SymTypes.VAR, token),
                                   symbol.GetSize(Types.SymTypes.VAR, token),
                                   symbol.GetDims(Types.SymTypes.VAR, token));
                    if (errLevel != Types.ErrLevels.NONE) return Types.Tokens.ZILCH;
                }
                // Try global string variable
                else if (symbol.Exists(Types.SymTypes.STRING, token)) {
                    if (source.charAt(pos) == '[') {
                        compileStringArrayAssign(symbol.GetVal(Types.SymTypes.STRING, token), false);
                        if (errLevel != Types.ErrLevels.NONE) return Types.Tokens.ZILCH;
                    } else {
                        compileStringAssign(symbol.GetVal(Types.SymTypes.STRING, token),
                                          symbol.GetSize(Types.SymTypes.STRING, token), false);
                        if (errLevel != Types.ErrLevels.NONE) return Types.Tokens.ZILCH;
                    }
                }
                // Port objects
                else if (symbol.Exists(Types.SymTypes.DIGITALPORT, token)) {
                    compileDigitalPort(symbol.GetVal(Types.SymTypes.DIGITALPORT, token));
                }
                else if (symbol.Exists(Types.SymTypes.FLEXPORT, token)) {
                    compileFlexPort(symbol.GetVal(Types.SymTypes.FLEXPORT, token));
                }
                else if (symbol.Exists(Types.SymTypes.SERIALPORT, token)) {
                    compileSerial(symbol.GetVal(Types.SymTypes.SERIALPORT, token));
                }
                else if (symbol.Exists(Types.SymTypes.CLIENTPORT, token)) {
                    compileClient(symbol.GetVal(Types.SymTypes.CLIENTPORT, token));
                }
                else if (symbol.Exists(Types.SymTypes.EMAILPORT, token)) {
                    compileEmail(symbol.GetVal(Types.SymTypes.EMAILPORT, token));
                }
                else if (symbol.Exists(Types.SymTypes.EASYMAIL, token)) {
                    compileEasyMail(symbol.GetVal(Types.SymTypes.EASYMAIL, token));
                }
                else if ("system".equals(token)) {
                    compileSystemAssign();
                }
                else {
                    listener.compilerStatusUpdate(new CompilerMessage(
                            String.format("File - %s Line %d, Error - Unknown Symbol - %s",
                                    fileName, lineNumber, token),
                            lineNumber, fileName, -1));
                    errLevel = Types.ErrLevels.ERROR;
                    return Types.Tokens.ZILCH;
                }
                return Types.Tokens.STRASSIGN;
            }
        }

        codeBuf[codePos++] = (byte) Types.Tokens.THREADSUSPEND.getValue();
        if (errLevel != Types.ErrLevels.NONE) {
            return Types.Tokens.ZILCH;
        }
        return Types.Tokens.THREADSUSPEND;
    }

}
