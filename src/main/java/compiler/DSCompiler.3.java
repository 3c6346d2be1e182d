package compiler;

import java.util.ArrayList;
import java.util.List;

public class DSCompiler extends CompilerBase {
    private DefinedValues definedValues;
    private String fileName = "";
    private final String source;
    private final StringBuilder dataListing = new StringBuilder();
    private final StringBuilder listing = new StringBuilder();

    private int maxDepth = 3;
    private int maxCodeAddr = 64 * 1024;
    private int bufferSize = 512;
    private int codeSizeLimit = 16 * 1024;
    private int baseAddress2 = 16 * 1024 + 512;
    private int maxIterations = 10000;
    private int indentLevel = 1;
    private int levelSub = 2;
    private int levelLocal = 3;
    private static int ifdefCount;
    private static int callDepthMax;
    private int scopeLevel;
    private String currentFunc;
    private int kindOne = 1;
    private static int codePos;
    private final byte[] codeBuf;
    private long lineNumber;
    private int pos;
    private int argIndex;
    private int lastFlag;
    private Types$ErrLevels errLevel;
    // set while inside an #ifdef block
    private boolean hasWarning = false;
    // set once an #ifdef condition has matched
    private boolean done = false;
    private List ifdefValues = new ArrayList();
    private String ifdefState = "";
    private Types$Tokens compileIf() {
        byte opStack[] = new byte[1000];
        opStack[0] = (byte) Types$Tokens.IF.getValue();

        stack[++lastFlag].token = Types$Tokens.IF;
        stack[lastFlag].lineCnt = lineNumber;

        int end1 = parseExpression(opStack, 3);
        stack[lastFlag].Eaddr = codePos + 1;
        for (int j = 0; j < end1; j++) {
            codeBuf[codePos++] = opStack[j];
        }
        if (nextToken() != Types$Tokens.THEN) {
            // single-line IF: patch the jump target to the current code position
            codeBuf[(int) stack[lastFlag].Eaddr++] = (byte) (codePos >> 8);
            codeBuf[(int) stack[lastFlag].Eaddr] = (byte) codePos;
            lastFlag--;
            return Types$Tokens.IF;
        }
        else {
            return Types$Tokens.THEN;
        }
    }

    private void compileElseIf() {
        int Len2;
        byte OpStack[] = new byte[1000];

        if (stack[lastFlag].token == Types$Tokens.ELSEIF) {
            codeBuf[(int) stack[lastFlag].Vaddr++] = (byte) (codePos >> 8);
            codeBuf[(int) stack[lastFlag].Vaddr] = (byte) codePos;
        }
        codeBuf[codePos++] = (byte) Types$Tokens.GOTO.getValue();
        stack[lastFlag].Vaddr = codePos;
        codePos = codePos + 2;
        codeBuf[(int) stack[lastFlag].Eaddr++] = (byte) (codePos >> 8);
        codeBuf[(int) stack[lastFlag].Eaddr] = (byte) codePos;
        stack[lastFlag].token = Types$Tokens.ELSEIF;
        stack[lastFlag].lineCnt = lineNumber;
        OpStack[0] = (byte) Types$Tokens.ELSEIF.getValue();
        Len2 = parseExpression(OpStack, 3);
        stack[lastFlag].Eaddr = codePos + 1;
        for (int ik = 0; ik < Len2; ik++) {
            codeBuf[codePos++] = OpStack[ik];
        }
    }

    private boolean processDirective() {
        skipWhitespace();
        if (errLevel != Types$ErrLevels.NONE) {
            return false;
        }

        String keyword;
        if (source.charAt(pos) == '#') {
            keyword = readDirectiveWord();

            switch (keyword) {
                case "#ifdef":
                    handleIfdef();
                    return true;

                case "#else":
                    handleElse();
                    return true;

                case "#endif":
                    handleEndif();
                    return true;

                case "#define":
                    handleDefine();
                    return true;
                case "#!#!#":
                    handleFileDirective();
                    return true;
            }
        }

        return false;
    }
    private void handleIfdef() {
        if (scopeLevel != 1) {
            listener.compilerStatusUpdate(new CompilerMessage(String.format("File - " + fileName + " Line %d, Error - #ifdef must be in global scope", lineNumber), lineNumber, fileName, -1));
            errLevel = Types$ErrLevels.ERROR;
            return;
        }
        if (hasWarning) {
            listener.compilerStatusUpdate(new CompilerMessage(String.format("File - " + fileName + " Line %d, Error - nested #ifdef not allowed", lineNumber), lineNumber, fileName, -1));
            errLevel = Types$ErrLevels.ERROR;
            return;
        }
        skipWhitespace();
        hasWarning = true;
        ifdefState = "fidef";
        done = false;
        getIfdefValues();
    }

    private void handleElse() {
        if (scopeLevel != 1) {
            listener.compilerStatusUpdate(new CompilerMessage(String.format("File - " + fileName + " Line %d, Error - #else must be in global scope", lineNumber), lineNumber, fileName, -1));
            errLevel = Types$ErrLevels.ERROR;
            return ;
        }
        if (!hasWarning)
        {
            listener.compilerStatusUpdate(new CompilerMessage(String.format("File - " + fileName + " Line %d, Error - #else with no #ifdef before it", lineNumber), lineNumber, fileName, -1));
            errLevel = Types$ErrLevels.ERROR;
            return;
        }
        ifdefValues.clear();
        ifdefState = "else";
    }

    private void handleEndif() {
        if (scopeLevel != 1) {
            listener.compilerStatusUpdate(new CompilerMessage(String.format("File - " + fileName + " Line %d, Error - #endif must be in global scope", lineNumber), lineNumber, fileName, -1));
            errLevel = Types$ErrLevels.ERROR;
            return ;
        }

        if (!hasWarning)
        {
            listener.compilerStatusUpdate(new CompilerMessage(String.format("File - " + fileName + " Line %d, Error - #endif found with no matching ifdef.", lineNumber), lineNumber, fileName, -1));
            errLevel = Types$ErrLevels.ERROR;
        }
        hasWarning = false;
        ifdefState = "endif";
        ifdefValues.clear();
        done = false;
    }

    private boolean isCodeActive() {
        if ( !hasWarning) {
            return false;
        }

        switch (ifdefState)
        {
            case "fidef":
                if (isAnyIfdefDefined()) {
                    done = true;
                    return false;
                }
                break;

            case "else":
                if (!done) {
                    return false;
                }
                break;
        }

        return true;
    }

    private boolean isAnyIfdefDefined() {
        for (String value :   (List<String>)ifdefValues)
        {
            if (definedValues.isValueDefined(value)) {
                return true;
            }
        }

        return false;
    }

    public void getIfdefValues() {
        skipWhitespace();
        String value = readIdentifier();

        if (!isValidIfdefValue(value)) {
            return;
        }

        ifdefValues.add(value);
        skipWhitespace();

        if (source.charAt(pos) == '|' && source.charAt(pos + 1) == '|') {
            pos += 2;
            getIfdefValues();
        }
    }

    public boolean isValidIfdefValue(String value) {
        if (value.isEmpty()) {
            listener.compilerStatusUpdate(new CompilerMessage(String.format("File - " + fileName + " Line %d, Error - expected value for #ifdef.", lineNumber), lineNumber, fileName, -1));
            errLevel = Types$ErrLevels.ERROR;
            return false;
        }
        
        if (Keywords.isKeyword(value))
        {
   
            listener.compilerStatusUpdate(new CompilerMessage(String.format("File - " + fileName + " Line %d, Error - value " + value + " checked by #ifdef can not be a keyword.", lineNumber), lineNumber, fileName, -1));
            errLevel = Types$ErrLevels.ERROR;
            return false;
        }
        return true;
    }
    private void handleDefine() {
        if (scopeLevel != 1)
        {
            listener.compilerStatusUpdate(new CompilerMessage(String.format("File - " +  fileName + " Line %d, Error - defined values must be in global scope.", lineNumber), lineNumber, fileName, -1));
            errLevel = Types$ErrLevels.ERROR;
   
        }
        skipWhitespace();
        String value = readIdentifier();
        if (Keywords.isKeyword(value))  
        {
            listener.compilerStatusUpdate(new CompilerMessage(String.format("File - " + fileName + " Line %d, Error - can not use keyword " + value + " as a define value." , lineNumber), lineNumber, fileName, -1));
            errLevel = Types$ErrLevels.ERROR;
        }
        if (value.isEmpty()) {
            listener.compilerStatusUpdate(new CompilerMessage(String.format("File - " + fileName + " Line %d, Error - expected value for #define", lineNumber), lineNumber, fileName, -1));
            errLevel = Types$ErrLevels.ERROR;
            return;
        }
    }

    private String readDirectiveWord() {
        StringBuilder sb = new StringBuilder();
        sb.append(source.charAt(pos++));
        while (pos != source.length() && !Character.isWhitespace(source.charAt(pos))) {
            sb.append(source.charAt(pos++));
        }

        return sb.toString();
    }

    private void handleFileDirective()
    {
        if (hasWarning)
        {
            listener.compilerStatusUpdate(new CompilerMessage(String.format("File - " +fileName+ " Line %d, Error - #ifdef with no matching #endif before end of file", lineNumber),(lineNumber - 1), fileName, -1));
            errLevel = Types$ErrLevels.ERROR;
            return ;
        }

        StringBuilder sb = new StringBuilder();
        skipWhitespace();
        while (pos != source.length() && source.charAt(pos) != '\n') {
            sb.append(source.charAt(pos++));
            fileName = sb.toString();
            lineNumber = 0;
        }
    }

    private String readIdentifier() {
        StringBuilder sb = new StringBuilder();
        skipWhitespace();
        if (errLevel != Types$ErrLevels.NONE)
        {
            return "";
        }

        if (Character.isLetter(source.charAt(pos))) {
            sb.append(source.charAt(pos++));
            while (pos != source.length() && IsTextChar(source.charAt(pos))) {
                sb.append(source.charAt(pos++));
            }

            return sb.toString();
        }

        listener.compilerStatusUpdate(new CompilerMessage(String.format("File - " + fileName + " Line %d, Error - Unexpected Symbol - %c", lineNumber, source.charAt(pos)), lineNumber, fileName, -1));
        errLevel = Types$ErrLevels.ERROR;
        return "";
    }
    private void compileSerialCommand() {
        codeBuf[codePos++] = (byte) Types$Tokens.ASSERT.getValue();
        codeBuf[codePos++] = (byte) (lineNumber >> 8);
        codeBuf[codePos++] = (byte) (lineNumber & 255);
        String serialPortName = readIdentifier();
        if (errLevel != Types$ErrLevels.NONE)
        {
            return;
        }
        if (symbol.Exists(Types$SymTypes.SERIALPORT, serialPortName)) {
            long portIndex = symbol.GetVal(Types$SymTypes.SERIALPORT, serialPortName);
            codeBuf[codePos++] = (byte) (portIndex >> 16);
            codeBuf[codePos++] = (byte) (portIndex >> 8);
            codeBuf[codePos++] = (byte) (portIndex & 255);
            if (isVariableAhead()) {
                compileVariableOperand();
                if (errLevel != Types$ErrLevels.NONE)
                {
                    return;
                }
                codePos = emitNumber(this.codeBuf, this.codePos, parseDecimal());
            }
            else {
                if (isStringSymbol()) {
                    compileStringCommand(false);

                    skipWhitespace();
                    if (errLevel != Types$ErrLevels.NONE)
                    {
                        return;
                    }
                    if (source.charAt(pos) == '\"') {
                        pos++;
                        // copy the quoted text, zero-terminated
                        while (source.charAt(pos) != '\"') {
                            codeBuf[codePos++] = (byte) source.charAt(pos++);

                        }
                        codeBuf[codePos++] = 0;
                        pos++;
                    }
                }
            }
        }
        else
        {
            listener.compilerStatusUpdate(new CompilerMessage(String.format("File - " + fileName + " Line %d, Error - Serial port expected", lineNumber), lineNumber, fileName, -1));
            errLevel = Types$ErrLevels.ERROR;
        }
    }
    private boolean isVariableAhead() {
        int saved = pos;
        String vName = readIdentifier();
        pos = saved;
        if (errLevel != Types$ErrLevels.NONE)
        {
            return false;
        }
        String localVar = "";
        if (scopeLevel != 1)
        {
            localVar = String.format("%s_%s_", currentFunc, vName);
        }
        if (scopeLevel != 1 && symbol.Exists(Types$SymTypes.STKVAR, localVar)) {
            return true;
        }
        if (scopeLevel != 1 && symbol.Exists(Types$SymTypes.ARRAYREF, localVar)) {
            return true;
        }
        if (symbol.Exists(Types$SymTypes.VAR, vName)) {
            return true;
        }

        return false;
    }
    private void compileVariableOperand()

    {
        StringBuilder variableName = new StringBuilder();
        skipWhitespace();
        if (errLevel != Types$ErrLevels.NONE)
        {
            return;
        }
        while (IsTextChar(source.charAt(pos)))
        {
            variableName.append(source.charAt(pos++));
        }
        if (symbol.Exists(Types$SymTypes.VAR, variableName.toString()))
        {
            int vtype = symbol.GetSize(Types$SymTypes.VAR, variableName.toString());
            long offset = symbol.GetVal(Types$SymTypes.VAR, variableName.toString());
            int dims = symbol.GetDims(Types$SymTypes.VAR, variableName.toString());
            if (dims == 0)
            {
                if (vtype == 1)
                {
                    codeBuf[codePos++] = (byte) Types$Tokens.INT8.getValue();
                }
                else if (vtype == 2)
                {
                    codeBuf[codePos++] = (byte) Types$Tokens.INT16.getValue();
                }
                else if (vtype == 4)
                {
                    codeBuf[codePos++] = (byte) Types$Tokens.INT32.getValue();
                }
                codeBuf[codePos++] = (byte) (offset >> 8);
                codeBuf[codePos++] = (byte) (offset & 255);
            }
            else
            {
                listener.compilerStatusUpdate(new CompilerMessage(String.format("File - " + fileName + " Line %d, Error - only non-dimensioned vars allowed (%s)", lineNumber, variableName.toString()), lineNumber, fileName, -1));
                errLevel = Types$ErrLevels.ERROR;
                return;
            }
        }
        else
        {
            listener.compilerStatusUpdate(new CompilerMessage(String.format("File - " + fileName + " Line %d, Error - Unknown Sub Command - %s", lineNumber, variableName.toString()), lineNumber, fileName, -1));
            errLevel = Types$ErrLevels.ERROR;
        }
    }
}
