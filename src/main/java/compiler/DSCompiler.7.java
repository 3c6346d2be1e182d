package compiler;

import java.util.ArrayList;
import java.util.List;

public class DSCompiler extends CompilerBase {
    private final byte[] romBuf;
    private final byte[] codeBuf;
    private final byte[] dataBytes;

    private String tokenText = "";
    private List ifdefValues = new ArrayList();
    private int pos;
    private long lineNumber;
    private static int codePos;
    private String fileName = "";

    private final String source;
    private final StringBuilder listing = new StringBuilder();
    private int baseAddress2 = 16896;
    private int maxIterations = 10000;
    private int indentLevel = 1;
    private int levelSub = 2;
    private static int callDepthMax;
    private int scopeLevel;
    private String currentFunc;
    private int formatVersion = 2;

    private void emitAssignment(long destAddr, int elemSize, int isForcedIndirect) {
        byte[] out = new byte[1000];
        int outPos = 0;

        // Determine bytes to write
        if (isForcedIndirect == 0) {
            // Direct (non-array) form
            switch (elemSize) {
                case 1 -> {
                    out[outPos++] = (byte) Types.Tokens.INT8ASSIGN.getValue();
                }
                case 2 -> {
                    out[outPos++] = (byte) Types.Tokens.INT16ASSIGN.getValue();
                }
                default -> {
                    out[outPos++] = (byte) Types.Tokens.INT32ASSIGN.getValue();
                }
            }
            out[outPos++] = (byte) (destAddr >> 8);
            out[outPos++] = (byte) (destAddr & 0x00FF);
        } else {
            out[outPos++] = (byte) ((isForcedIndirect < 0)
                    ? Types.Tokens.ARRAYREFASSIGN.getValue()
                    : Types.Tokens.ARRAYASSIGN.getValue());

            long masked = (destAddr & 0xC000);
            if (masked == 0xC000) {
                destAddr = (destAddr & 0x3FFF) | 0xC0_00_00;
            }
            out[outPos++] = (byte) (destAddr >> 16);
            out[outPos++] = (byte) (destAddr >> 8);
            out[outPos++] = (byte) (destAddr & 0x00FF);
            int lenOffset;
            if (isForcedIndirect < 0) {
                lenOffset = outPos++;
            } else {
                lenOffset = 0;
            }

            if (expectChar('[') == false) {
                listener.compilerStatusUpdate(new CompilerMessage(
                        String.format("File - " + fileName + " Line %d, Error - '[' expected.", lineNumber),
                        lineNumber, fileName, -1));
                errLevel = Types.ErrLevels.ERROR;
                return;
            }

            int dimCount = 0;

            do {
                outPos = compileExpr(out, outPos);
                dimCount++;
                skipWhitespace();
                if ((source.charAt(pos) != ',') && (source.charAt(pos) != ']')) {
                    listener.compilerStatusUpdate(new CompilerMessage(
                            String.format("File - " + fileName + " Line %d, Error - ',' or ']' expected",
                                    lineNumber),
                            lineNumber, fileName, -1));
                    errLevel = Types.ErrLevels.ERROR;
                    return;
                }

            } while (source.charAt(pos++) == ',');

            if (isForcedIndirect < 0) {
                out[lenOffset] = (byte) dimCount;
            } else if (isForcedIndirect != dimCount) {
                listener.compilerStatusUpdate(new CompilerMessage(
                        String.format(
                                "File - " + fileName + " Line %d, Error - %d dimensions provided, %d expected",
                                lineNumber, dimCount, isForcedIndirect),
                        lineNumber, fileName, -1));
                errLevel = Types.ErrLevels.ERROR;
                return;
            }
        }

        // Parse and encode the assignment operator
        int assignOp = parseAssignOp();
        if (assignOp == 0) {
            listener.compilerStatusUpdate(new CompilerMessage(
                    String.format("File - " + fileName + " Line %d, Error - Assignment operator expected",
                            lineNumber),
                    lineNumber, fileName, -1));
            errLevel = Types.ErrLevels.ERROR;
            return;
        }
        out[outPos++] = (byte) assignOp;

        // Compile the right-hand side expression
        outPos = compileExpr(out, outPos);
        if (errLevel != Types.ErrLevels.NONE) {
            return;
        }

        // copy out buffer into codeBuf
        for (int i = 0; i < outPos; i++) {
            codeBuf[codePos++] = out[i];
        }
    }

    private void emitReturnAssign(long destAddr, int elemSize) {
        byte[] outBuf = new byte[1000];
        int outPos = 0;
        switch (elemSize) {
            case 1 -> {
                outBuf[outPos++] = (byte) Types.Tokens.INT8ASSIGN.getValue();
            }
            case 2 -> {
                outBuf[outPos++] = (byte) Types.Tokens.INT16ASSIGN.getValue();
            }
            case 4 -> {
                outBuf[outPos++] = (byte) Types.Tokens.INT32ASSIGN.getValue();
            }
            default -> {
                listener.compilerStatusUpdate(new CompilerMessage(
                        String.format("File - " + fileName
                                + " Line %d, Error - Cannot return data from void function", lineNumber),
                        lineNumber, fileName, -1));
                errLevel = Types.ErrLevels.ERROR;
                return;
            }
        }
        outBuf[outPos++] = (byte) (destAddr >> 8);
        outBuf[outPos++] = (byte) (destAddr & 0x00FF);
        outBuf[outPos++] = (byte) Types.AssignTypes.ASSIGNX.getValue();

        outPos = compileExpr(outBuf, outPos);
        if (errLevel != Types.ErrLevels.NONE) {
            return;
        }

        for (int i = 0; i < outPos; i++) {
            codeBuf[codePos++] = outBuf[i];

        }

    }

    private int parseAssignOp() {
        skipWhitespace();
        if (errLevel != Types.ErrLevels.NONE) {
            return 0;
        }
        if ((source.charAt(pos) == '+') && (source.charAt(pos + 1) == '=')) {
            pos += 2;
            return Types.AssignTypes.ASSIGNPLUS.getValue();
        } else if ((source.charAt(pos) == '-') && (source.charAt(pos + 1) == '=')) {
            pos += 2;
            return Types.AssignTypes.ASSIGNMINUS.getValue();
        } else if ((source.charAt(pos) == '*') && (source.charAt(pos + 1) == '=')) {
            pos += 2;
            return Types.AssignTypes.ASSIGNMULT.getValue();
        } else if ((source.charAt(pos) == '/') && (source.charAt(pos + 1) == '=')) {
            pos += 2;
            return Types.AssignTypes.ASSIGNDIV.getValue();
        } else if ((source.charAt(pos) == '/') && (source.charAt(pos + 1) == '/') && (source.charAt(pos + 2) == '=')) {
            pos += 3;
            return Types.AssignTypes.ASSIGNMOD.getValue();
        } else if ((source.charAt(pos) == '&') && (source.charAt(pos + 1) == '=')) {
            pos += 2;
            return Types.AssignTypes.ASSIGNAND.getValue();
        } else if ((source.charAt(pos) == '|') && (source.charAt(pos + 1) == '=')) {
            pos += 2;
            return Types.AssignTypes.ASSIGNOR.getValue();
        } else if ((source.charAt(pos) == '^') && (source.charAt(pos + 1) == '=')) {
            pos += 2;
            return Types.AssignTypes.ASSIGNXOR.getValue();
        } else if ((source.charAt(pos) == '<') && (source.charAt(pos + 1) == '<') && (source.charAt(pos + 2) == '=')) {
            pos += 3;
            return Types.AssignTypes.ASSIGNSHIFTLEFT.getValue();
        } else if ((source.charAt(pos) == '>') && (source.charAt(pos + 1) == '>') && (source.charAt(pos + 2) == '=')) {
            pos += 3;
            return Types.AssignTypes.ASSIGNSHIFTRIGHT.getValue();
        } else if (source.charAt(pos) == '=') {
            pos++;
            return Types.AssignTypes.ASSIGNX.getValue();
        }
        return 0;
    }

    private void parseCondition() {
        boolean hasOp, hasLogic;

        do {
            compileRvalue();
            if (errLevel != Types.ErrLevels.NONE) {
                return;
            }
            hasOp = parseCompareOp();
            if (hasOp) {
                compileRvalue();
            }
            if (errLevel != Types.ErrLevels.NONE) {
                return;
            }
            hasLogic = parseLogicalOp();
        } while (hasLogic);

    }

    private int parseExpression(byte[] out, int outPos) {
        boolean hasOp, hasLogic;

        outPos--;
        do {
            outPos++;
            outPos = compileExpr(out, outPos);
            if (errLevel != Types.ErrLevels.NONE) {
                return outPos;
            }
            hasOp = emitCompareOp(out, outPos);
            if (hasOp) {
                outPos++;
                outPos = compileExpr(out, outPos);
            }
            if (errLevel != Types.ErrLevels.NONE) {
                return outPos;
            }
            hasLogic = emitLogicalOp(out, outPos);

        } while (hasLogic);

        return outPos;
    }

    private boolean parseCompareOp() {

        skipWhitespace();
        if (errLevel != Types.ErrLevels.NONE) {
            return false;
        }
        if ((source.charAt(pos) == '=') && (source.charAt(pos + 1) == '=')) {
            codeBuf[codePos++] = (byte) Types.Tokens.EQUAL.getValue();
            pos += 2;
            return true;
        } else if ((source.charAt(pos) == '!') && (source.charAt(pos + 1) == '=')) {
            codeBuf[codePos++] = (byte) Types.Tokens.NOTEQUAL.getValue();
            pos += 2;
            return true;
        } else if ((source.charAt(pos) == '<') && (source.charAt(pos + 1) == '=')) {
            codeBuf[codePos++] = (byte) Types.Tokens.LESSOREQ.getValue();
            pos += 2;
            return true;
        } else if ((source.charAt(pos) == '>') && (source.charAt(pos + 1) == '=')) {
            codeBuf[codePos++] = (byte) Types.Tokens.GREATEROREQ.getValue();
            pos += 2;
            return true;
        } else if (source.charAt(pos) == '<') {
            codeBuf[codePos++] = (byte) Types.Tokens.LESS.getValue();
            pos++;
            return true;
        } else if (source.charAt(pos) == '>') {
            codeBuf[codePos++] = (byte) Types.Tokens.GREATER.getValue();
            pos++;
            return true;
        }
        return false;
    }

    private boolean emitCompareOp(byte[] out, int outPos) {

        skipWhitespace();
        if (errLevel != Types.ErrLevels.NONE) {
            return false;
        }
        if ((source.charAt(pos) == '=') && (source.charAt(pos + 1) == '=')) {
            out[outPos] = (byte) Types.Tokens.EQUAL.getValue();
            pos += 2;
            return true;
        } else if ((source.charAt(pos) == '!') && (source.charAt(pos + 1) == '=')) {
            out[outPos] = (byte) Types.Tokens.NOTEQUAL.getValue();
            pos += 2;
            return true;
        } else if ((source.charAt(pos) == '<') && (source.charAt(pos + 1) == '=')) {
            out[outPos] = (byte) Types.Tokens.LESSOREQ.getValue();
            pos += 2;
            return true;
        } else if ((source.charAt(pos) == '>') && (source.charAt(pos + 1) == '=')) {
            out[outPos] = (byte) Types.Tokens.GREATEROREQ.getValue();
            pos += 2;
            return true;
        } else if (source.charAt(pos) == '<') {
            out[outPos] = (byte) Types.Tokens.LESS.getValue();
            pos++;
            return true;
        } else if (source.charAt(pos) == '>') {
            out[outPos] = (byte) Types.Tokens.GREATER.getValue();
            pos++;
            return true;
        }
        return false;
    }

    private boolean parseLogicalOp() {
        skipWhitespace();

        if (errLevel != Types.ErrLevels.NONE) {
            return false;
        }
        if ((source.charAt(pos) == 'o') && (source.charAt(pos + 1) == 'r')) {
            codeBuf[codePos++] = (byte) Types.Tokens.LOGICALOR.getValue();
            pos += 2;
            return true;
        } else if ((source.charAt(pos) == 'a') && (source.charAt(pos + 1) == 'n') && (source.charAt(pos + 2) == 'd')) {
            codeBuf[codePos++] = (byte) Types.Tokens.LOGICALAND.getValue();
            pos += 3;
            return true;
        }
        return false;
    }

    private boolean emitLogicalOp(byte[] out, int outPos) {
        skipWhitespace();

        if (errLevel != Types.ErrLevels.NONE) {
            return false;
        }
        if ((source.charAt(pos) == 'o') && (source.charAt(pos + 1) == 'r')) {
            out[outPos] = (byte) Types.Tokens.LOGICALOR.getValue();
            pos += 2;
            return true;
        } else if ((source.charAt(pos) == 'a') && (source.charAt(pos + 1) == 'n') && (source.charAt(pos + 2) == 'd')) {
            out[outPos] = (byte) Types.Tokens.LOGICALAND.getValue();
            pos += 3;
            return true;
        }
        return false;
    }

    private boolean isArrayAccess() {
        boolean bRetVal;

        int position = pos;
        String identifier = readIdentifier();
        char nextChar = source.charAt(pos);
        pos = position;
        if (errLevel != Types.ErrLevels.NONE) {
            return false;
        }

        bRetVal = false;
        if (symbol.Exists(Types.SymTypes.STRING, identifier) == true) {
            if (nextChar == '[') {
                return true;
            }
        }
        if (scopeLevel != 1) {
            String localId = String.format("%s_%s_", currentFunc, identifier);
            if (symbol.Exists(Types.SymTypes.STRING, localId) == true) {
                if (nextChar == '[') {
                    return true;
                }
            }
        }
        return bRetVal;
    }

    private int cmdPos;

    private Types.ErrLevels errLevel;

    private void emitTcpCommand(Types.SubCmds cmdA, Types.SubCmds cmdB) {
        // Emit command byte based on whether first token is a string literal or symbol
        dataBytes[cmdPos++] = (byte) Types.Tokens.TCPIP.getValue();
        skipWhitespace();
        if (source.charAt(pos) == '"') {
            dataBytes[cmdPos++] = (byte) cmdA.getValue();
            parseStringLiteral();
        } else {
            dataBytes[cmdPos++] = (byte) cmdB.getValue();
            parseStringSymbol();
        }
    }

    private boolean parseStringLiteral() {
        if (expectChar('"') == false) {
            return false;
        }

        while (isStringChar(source.charAt(pos))) {
            dataBytes[cmdPos++] = (byte) source.charAt(pos++);
        }

        if (expectChar('"') == false) {
            return false;
        }

        dataBytes[cmdPos++] = 0;
        return true;
    }

    private static boolean isStringChar(char ch) {
        if (ch == '\"') {
            return false;
        }
        if (ch < ' ') {
            return false;
        }
        if (ch > '~') {
            return false;
        }
        return true;
    }

    private void parseStringSymbol() {
        StringBuilder text = new StringBuilder();
        skipWhitespace();
        if (errLevel != Types.ErrLevels.NONE) {
            return;
        }
        while (IsTextChar(source.charAt(pos))) {
            text.append(source.charAt(pos++));
        }
        if (symbol.Exists(Types.SymTypes.STRING, text.toString()) == true) {
            long address = symbol.GetVal(Types.SymTypes.STRING, text.toString());
            dataBytes[cmdPos++] = (byte) Types.Tokens.STRING.getValue();
            dataBytes[cmdPos++] = (byte) (address >> 16);
            dataBytes[cmdPos++] = (byte) (address >> 8);
            dataBytes[cmdPos++] = (byte) (address & 0x00FF);
        } else {
            listener.compilerStatusUpdate(new CompilerMessage(
                    String.format("File - " + fileName + " Line %d, Error - Unknown Symbol - %s", lineNumber,
                            text.toString()),
                    lineNumber, fileName, -1));
            errLevel = Types.ErrLevels.ERROR;
        }
    }

    private boolean parsePasswordLiteral() {
        passwordLen = 0;
        if (expectChar('"') == false) {
            return false;
        }
        while (isStringChar(source.charAt(pos))) {
            dataBytes[cmdPos++] = (byte) source.charAt(pos++);
            passwordLen++;
        }
        if (expectChar('\"') == false) {
            return false;
        }
        dataBytes[cmdPos++] = 0; // null terminator
        passwordLen++;
        return true;
    }

    private boolean parseParameter() {
        skipWhitespace();
        if (Character.isDigit(source.charAt(pos))) {
            dataBytes[cmdPos++] = (byte) Types.SubCmds.PARAMLIT.getValue();
            long value = evalExpression();
            dataBytes[cmdPos++] = (byte) (value >> 8);
            dataBytes[cmdPos++] = (byte) (value & 0x00FF);
        } else {
            StringBuilder text = new StringBuilder();
            if (errLevel != Types.ErrLevels.NONE) {
                return false;
            }
            dataBytes[cmdPos++] = (byte) Types.SubCmds.PARAMVAR.getValue();
            while (IsTextChar(source.charAt(pos))) {
                text.append(source.charAt(pos++));
            }
            if (symbol.Exists(Types.SymTypes.VAR, text.toString()) == true) {
                long size = symbol.GetSize(Types.SymTypes.VAR, text.toString());
                long address = symbol.GetVal(Types.SymTypes.VAR, text.toString());
                if (symbol.GetDims(Types.SymTypes.VAR, text.toString()) > 0) {
                    listener.compilerStatusUpdate(new CompilerMessage(
                            String.format("File - " + fileName
                                    + " Line %d, Error - Parameter must be single variable, not an array.",
                                    lineNumber),
                            lineNumber, fileName, -1));
                    errLevel = Types.ErrLevels.ERROR;
                    return false;
                } else if (size != 4) {
                    listener.compilerStatusUpdate(new CompilerMessage(
                            String.format("File - " + fileName
                                    + " Line %d, Error - Parameter must be an int32 type.", lineNumber),
                            lineNumber, fileName, -1));
                    errLevel = Types.ErrLevels.ERROR;
                    return false;
                }
                dataBytes[cmdPos++] = (byte) (address >> 8);
                dataBytes[cmdPos++] = (byte) (address & 0x00FF);
            } else {
                listener.compilerStatusUpdate(new CompilerMessage(
                        String.format("File - " + fileName + " Line %d, Error - Unknown Symbol - %s", lineNumber,
                                text.toString()),
                        lineNumber, fileName, -1));
                errLevel = Types.ErrLevels.ERROR;
            }
        }
        return true;
    }

    private void parseInt32Var() {
        StringBuilder text = new StringBuilder();

        skipWhitespace();
        if (errLevel != Types.ErrLevels.NONE) {
            return;
        }

        while (IsTextChar(source.charAt(pos))) {
            text.append(source.charAt(pos++));
        }

        if (symbol.Exists(Types.SymTypes.VAR, text.toString()) == true) {
            if (symbol.GetSize(Types.SymTypes.VAR, text.toString()) != 4) {
                listener.compilerStatusUpdate(new CompilerMessage(
                        String.format("File - " + fileName
                                + " Line %d, Error - Only a type int32 variable is allowed here. (%s)", lineNumber,
                                text.toString()),
                        lineNumber, fileName, -1));
                errLevel = Types.ErrLevels.ERROR;
                return;
            }
            if (symbol.GetDims(Types.SymTypes.VAR, text.toString()) != 0) {
                listener.compilerStatusUpdate(new CompilerMessage(
                        String.format("File - " + fileName
                                + " Line %d, Error - Only a non-array int32 variable is allowed here. (%s)",
                                lineNumber, text.toString()),
                        lineNumber, fileName, -1));
                errLevel = Types.ErrLevels.ERROR;
                return;
            }
            long destAddr = symbol.GetVal(Types.SymTypes.VAR, text.toString());
            dataBytes[cmdPos++] = (byte) (destAddr >> 8);
            dataBytes[cmdPos++] = (byte) (destAddr & 0x00FF);
        } else {
            listener.compilerStatusUpdate(new CompilerMessage(
                    String.format("File - " + fileName + " Line %d, Error - Unknown Symbol - %s", lineNumber,
                            text.toString()),
                    lineNumber, fileName, -1));
            errLevel = Types.ErrLevels.ERROR;
        }
    }

    private void parseInt16ArrayVar() {
        StringBuilder text = new StringBuilder();

        skipWhitespace();
        if (errLevel != Types.ErrLevels.NONE) {
            return;
        }

        while (IsTextChar(source.charAt(pos))) {
            text.append(source.charAt(pos++));
        }

        if (symbol.Exists(Types.SymTypes.VAR, text.toString()) == true) {
            if (symbol.GetSize(Types.SymTypes.VAR, text.toString()) != 2) {
                listener.compilerStatusUpdate(new CompilerMessage(
                        String.format("File - " + fileName
                                + " Line %d, Error - Only a type int16 variable is allowed here. (%s)", lineNumber,
                                text.toString()),
                        lineNumber, fileName, -1));
                errLevel = Types.ErrLevels.ERROR;
                return;
            }
            if (symbol.GetDims(Types.SymTypes.VAR, text.toString()) != 1) {
                listener.compilerStatusUpdate(new CompilerMessage(
                        String.format("File - " + fileName
                                + " Line %d, Error - Only a 1-dimension array variable is allowed here. (%s)",
                                lineNumber, text.toString()),
                        lineNumber, fileName, -1));
                errLevel = Types.ErrLevels.ERROR;
                return;
            }
            long destAddr = symbol.GetVal(Types.SymTypes.VAR, text.toString());
            dataBytes[cmdPos++] = (byte) (destAddr >> 8);
            dataBytes[cmdPos++] = (byte) (destAddr & 0x00FF);
        } else {
            listener.compilerStatusUpdate(new CompilerMessage(
                    String.format("File - " + fileName + " Line %d, Error - Unknown Symbol - %s", lineNumber,
                            text.toString()),
                    lineNumber, fileName, -1));
            errLevel = Types.ErrLevels.ERROR;
        }
    }

    private void parseConstant() {

        String identifier = readIdentifier();
        if (errLevel != Types.ErrLevels.NONE) {
            return;
        }

        skipWhitespace();
        long value = evalExpression();
        if (symbol.pass == 1) {
            if (symbol.Exists(Types.SymTypes.VAR, identifier) == true) {
                listener.compilerStatusUpdate(new CompilerMessage(
                        String.format("File - " + fileName + " Line %d, Error - Duplicate Symbol - %s", lineNumber,
                                identifier),
                        lineNumber, fileName, -1));
                errLevel = Types.ErrLevels.ERROR;
                return;
            }
            symbol.Add(new SymbolEntry(Types.SymTypes.CONST, identifier, value));
        }

        listing.append(String.format("%04X   %s\n", value, identifier));

    }

}
