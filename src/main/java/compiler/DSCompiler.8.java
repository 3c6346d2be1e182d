package compiler;

import java.util.ArrayList;
import java.util.List;

public class DSCompiler extends CompilerBase {

    private String fileName = "";
    private final String source;

    // --- compilation state ---
    private int maxCodeAddr = 65536;
    private int bufferSize = 512;
    private static int globalIndex;
    private int localIndex;
    private String currentToken;

    private final byte[] dataBuffer;
    private final byte[] codeBuffer;
    private static int codePosition;

    // --- compilation options / flags ---
    private int dataVersion = 2;
    private int defaultNumType = 3;
    private int defaultDimCount = 4;

    // --- compilation results listing ---
    private final StringBuilder listingBuffer = new StringBuilder();
    private final StringBuilder stringBuffer = new StringBuilder();

    private long sourceLineNumber;
    private int sourcePosition;
    private int dataPosition;
    private int sourceStartPosition;
    private int suppressErrors;
    private int currentModuleIndex;
    private Types.ErrLevels errorLevel;
    private List entries = new ArrayList<>();

    private void compileSystemAssign() {

        byte[] scratch = new byte[1000];
        int ptr;
        int scratchPtr;

        if (!expectChar('.')) return;

        scratch[0] = (byte) Types.Tokens.SYSTEMASSIGN.getValue();
        String word = readWord();
        switch (word) {

            case "Relays":
                scratch[1] = (byte) Types.SubCmds.RELAYS.getValue();
                if (!expectChar('[')) return;
                scratchPtr = compileExpr(scratch, 2);
                if (errorLevel != Types.ErrLevels.NONE) return;
                if (!expectChar(']')) return;
                if ((ptr = parseAssignOp()) != 0) {
                    scratch[scratchPtr++] = (byte) ptr;
                } else {
                    listener.compilerStatusUpdate(new CompilerMessage(String.format("File - " + fileName + " Line %d, Error - System assignment operator expected.", sourceLineNumber), sourceLineNumber, fileName, -1));
                    errorLevel = Types.ErrLevels.ERROR;
                    return;
                }
                if (scratch[scratchPtr - 1] != (byte) Types.AssignTypes.ASSIGNX.getValue()) {
                    listener.compilerStatusUpdate(new CompilerMessage(String.format("File - " + fileName + " Line %d, Error - '=' operator expected.", sourceLineNumber), sourceLineNumber, fileName, -1));
                    errorLevel = Types.ErrLevels.ERROR;
                    return;
                }
                scratchPtr = compileExpr(scratch, scratchPtr);
                break;

            case "Schedules":
                scratch[1] = (byte) Types.SubCmds.SCHEDULES.getValue();
                if (!expectChar('[')) return;
                scratchPtr = compileExpr(scratch, 2);
                if (errorLevel != Types.ErrLevels.NONE) return;
                if (!expectChar(']')) return;
                if ((ptr = parseAssignOp()) != 0) {
                    scratch[scratchPtr++] = (byte) ptr;
                } else {
                    listener.compilerStatusUpdate(new CompilerMessage(String.format("File - " + fileName + " Line %d, Error - System assignment operator expected.", sourceLineNumber), sourceLineNumber, fileName, -1));
                    errorLevel = Types.ErrLevels.ERROR;
                    return;
                }
                if (scratch[scratchPtr - 1] != (byte) Types.AssignTypes.ASSIGNX.getValue()) {
                    listener.compilerStatusUpdate(new CompilerMessage(String.format("File - " + fileName + " Line %d, Error - '=' operator expected.", sourceLineNumber), sourceLineNumber, fileName, -1));
                    errorLevel = Types.ErrLevels.ERROR;
                    return;
                }
                scratchPtr = compileExpr(scratch, scratchPtr);
                break;
            default:
                listener.compilerStatusUpdate(new CompilerMessage(String.format("File - " + fileName + " Line %d, Error - System variable expected - %s", sourceLineNumber, word), sourceLineNumber, fileName, -1));
                errorLevel = Types.ErrLevels.ERROR;
                return;
        }
        for (int i = 0; i < scratchPtr; i++) codeBuffer[codePosition++] = scratch[i];
    }

    private void listBytes(int codeStart, int varStart) {

        if (codePosition > codeStart) {
            listingBuffer.append(String.format("%04X ", codeStart));

            for (int i = codeStart; i < codePosition; i++) {
                listingBuffer.append(String.format("%02X ", codeBuffer[i]));
            }
        } else {
            if (dataPosition > varStart) {
                stringBuffer.append(String.format("%04X ", varStart + currentModuleIndex));

                for (int i = varStart; i < dataPosition; i++) {
                    stringBuffer.append(String.format("%02X ", dataBuffer[i]));
                }
            }
        }
    }

    private void compileStringArrayAssign(long variable, boolean indirect) {

        byte[] indexCalc = new byte[1000];
        int indexPtr;
        int ptr;

        if (indirect) {
            indexCalc[0] = (byte) Types.Tokens.STRARYASSIGNIND.getValue();
        } else {
            indexCalc[0] = (byte) Types.Tokens.STRARYASSIGN.getValue();
        }
        indexCalc[1] = (byte) (variable >> 16);
        indexCalc[2] = (byte) (variable >> 8);
        indexCalc[3] = (byte) (variable & 0xFF);

        skipWhitespace();
        if (errorLevel != Types.ErrLevels.NONE) return;


        // array index expression
        sourcePosition++;
        indexPtr = compileExpr(indexCalc, 4);
        if (!expectChar(']')) return;
        if ((ptr = parseAssignOp()) == 0) {
            listener.compilerStatusUpdate(new CompilerMessage(String.format("File - " + fileName + " Line %d, Error - Assignment operator expected", sourceLineNumber),
                    sourceLineNumber, fileName, -1));
            errorLevel = Types.ErrLevels.ERROR;
            return;
        }
        indexCalc[indexPtr++] = (byte) ptr;
        indexPtr = compileExpr(indexCalc, indexPtr);
        if (errorLevel != Types.ErrLevels.NONE) return;
        for (int i = 0; i < indexPtr; i++) codeBuffer[codePosition++] = indexCalc[i];
    }

    private void compileStringAssign(long variable, int strLength, boolean indirect) {

        boolean ok = false;
        int index = 0;

        // assignment token and variable address
        if (indirect) {
            codeBuffer[codePosition++] = (byte) Types.Tokens.STRASSIGNIND.getValue();
        } else {
            codeBuffer[codePosition++] = (byte) Types.Tokens.STRASSIGN.getValue();
        }
        codeBuffer[codePosition++] = (byte) (variable >> 16);
        codeBuffer[codePosition++] = (byte) (variable >> 8);
        codeBuffer[codePosition++] = (byte) (variable & 0xFF);


        // equals sign
        skipWhitespace();
        if (errorLevel != Types.ErrLevels.NONE) return;
        if (source.charAt(sourcePosition++) != '=') {
            listener.compilerStatusUpdate(new CompilerMessage(String.format("File - " + fileName + " Line %d, Error - '=' expected", sourceLineNumber), sourceLineNumber, fileName, -1));
            errorLevel = Types.ErrLevels.ERROR;
            return;
        }

        // string expression
        do {
            skipWhitespace();
            if (errorLevel != Types.ErrLevels.NONE) return;

            // optional format string
            if (source.charAt(sourcePosition) == '{') {
                sourcePosition++;
                switch (source.charAt(sourcePosition++)) {
                    case 'b':
                    case 'B':
                        codeBuffer[codePosition++] = (byte) Types.Tokens.BIN.getValue();
                        break;
                    case 'd':
                    case 'D':
                        codeBuffer[codePosition++] = (byte) Types.Tokens.DEC.getValue();
                        break;
                    case 'h':
                    case 'H':
                        codeBuffer[codePosition++] = (byte) Types.Tokens.HEX.getValue();
                        break;
                    case 'c':
                    case 'C':
                        codeBuffer[codePosition++] = (byte) Types.Tokens.CTL.getValue();
                        break;
                    default:
                        listener.compilerStatusUpdate(new CompilerMessage(String.format("File - " + fileName + " Line %d, Error - unknown format specifier", sourceLineNumber),
                                sourceLineNumber, fileName, -1));
                        errorLevel = Types.ErrLevels.ERROR;

                        return;
                }
                if (source.charAt(sourcePosition) == '0') {
                    sourcePosition++;
                    codeBuffer[codePosition++] = '0';
                } else {
                    codeBuffer[codePosition++] = ' ';
                }
                if (Character.isDigit(source.charAt(sourcePosition))) {
                    codeBuffer[codePosition++] = (byte) parseDecimal();
                } else {
                    codeBuffer[codePosition++] = 0;
                }
                if (!expectChar('}')) return;
                skipWhitespace();
            }

            // literal
            if (source.charAt(sourcePosition) == '"') {
                sourcePosition++;
                codeBuffer[codePosition++] = (byte) (Types.Tokens.LITSTR.getValue());
                if (indirect) strLength = 5000;
                while (source.charAt(sourcePosition) != '"' && index < strLength) {
                    codeBuffer[codePosition++] = (byte) source.charAt(sourcePosition++);
                    index++;
                }
                codeBuffer[codePosition++] = 0;
                if (index == strLength) {
                    listener.compilerStatusUpdate(new CompilerMessage(String.format("File - " + fileName + " Line %d, Error - String overflow", sourceLineNumber),
                            sourceLineNumber, fileName, -1));
                    errorLevel = Types.ErrLevels.ERROR;
                    return;
                }
                sourcePosition++;
            } else if (Character.isDigit(source.charAt(sourcePosition)) || source.charAt(sourcePosition) == '-') {
                codePosition = emitNumber(codeBuffer, codePosition, parseDecimal());

            } else if (isVariableAhead()) {
                compileRvalue();
            } else if (isStringSymbol()) {
                if (isArrayAccess()) {
                    compileRvalue();
                } else {
                    compileStringCommand(true);
                }
            } else if (isUtcPortAccess()) {
                compileRvalue();
            } else if (isDigitalPort()) {
                compileRvalue();
            } else if (isFlexPort()) {
                compileRvalue();
            } else if (isPortAccess()) {
                compileRvalue();
            } else if (isSystemRef()) {
                compileRvalue();
            }
            if (errorLevel != Types.ErrLevels.NONE) return;

            skipWhitespace();
            if (errorLevel != Types.ErrLevels.NONE) return;

            if (source.charAt(sourcePosition) == '~') {
                sourcePosition++;
                codeBuffer[codePosition++] = (byte) (Types.Tokens.STRINGPLUS.getValue());
                ok = true;
            } else {
                ok = false;
            }
        } while (ok);
    }

    private boolean isUtcPortAccess() {

        int saveIndex = sourcePosition;
        String symName = readIdentifier();
        char nextChar = source.charAt(sourcePosition);

        sourcePosition = saveIndex;

        if (errorLevel != Types.ErrLevels.NONE) return false;

        if (symbol.Exists(Types.SymTypes.UTCPORT, symName) && nextChar == '.') {
            return true;
        }
        return false;
    }

    private boolean isSystemRef() {

        int saveIndex = sourcePosition;
        boolean isSystem = false;

        if ("system".equals(readWord())) {
            isSystem = true;
        }
        sourcePosition = saveIndex;
        return isSystem;
    }

    private void compileDigitalPort(long nodeNum) {

        codeBuffer[codePosition++] = (byte) (Types.Tokens.DIGITALPORT.getValue());
        codeBuffer[codePosition++] = (byte) nodeNum;

        expectChar('=');
        if (errorLevel != Types.ErrLevels.NONE) return;
        compileRvalue();
    }

    private void compileFlexPort(long nodeNum) {

        codeBuffer[codePosition++] = (byte) (Types.Tokens.FLEXPORT.getValue());
        codeBuffer[codePosition++] = (byte) nodeNum;

        expectChar('=');
        if (errorLevel != Types.ErrLevels.NONE) return;
        compileRvalue();
    }

    private void compileSerial(long baseAddr) {

        codeBuffer[codePosition++] = (byte) Types.Tokens.SERIAL.getValue();
        codeBuffer[codePosition++] = (byte) (baseAddr >> 16);
        codeBuffer[codePosition++] = (byte) (baseAddr >> 8);
        codeBuffer[codePosition++] = (byte) baseAddr;

        if (!expectChar('.')) return;
        String name = readIdentifier();
        switch (name) {
            case "BaudRate":
                codeBuffer[codePosition++] = (byte) Types.SubCmds.BAUDRATE.getValue();
                if (!expectChar('=')) return;
                compileBaudRate();
                break;
            case "Read":
                skipWhitespace();
                if (!expectChar('(')) return;
                int startPos = codePosition;
                compileStringCommand(false);
                if (errorLevel != Types.ErrLevels.NONE) return;
                codeBuffer[startPos] = (byte) Types.SubCmds.SERIALREAD.getValue();
                if (!expectChar(',')) return;
                compileRvalue();
                if (!expectChar(',')) return;
                compileRvalue();
                expectChar(')');
                break;
            case "Write":
                skipWhitespace();
                if (!expectChar('(')) return;
                startPos = codePosition;
                compileStringCommand(false);
                if (errorLevel != Types.ErrLevels.NONE) return;
                codeBuffer[startPos] = (byte) Types.SubCmds.SERIALWRITE.getValue();
                if (!expectChar(',')) return;
                compileRvalue();
                if (!expectChar(',')) return;
                compileRvalue();
                expectChar(')');
                break;
            case "StopBits":
                codeBuffer[codePosition++] = (byte) Types.SubCmds.STOPBITS.getValue();
                if (!expectChar('=')) return;
                compileRvalue();
                break;
            case "Parity":
                codeBuffer[codePosition++] = (byte) Types.SubCmds.PARITY.getValue();
                if (!expectChar('=')) return;
                compileRvalue();
                break;
            case "SetBreak":
                codeBuffer[codePosition++] = (byte) Types.SubCmds.BREAK.getValue();
                if (!expectChar('(')) return;
                if (!expectChar(')')) return;
                break;
            default:
                listener.compilerStatusUpdate(new CompilerMessage(String.format("File - " + fileName + " Line %d, Error - UnKnown function - %s", sourceLineNumber, name),
                        sourceLineNumber, fileName, -1));
                errorLevel = Types.ErrLevels.ERROR;
                return;
        }
    }

    private void compileBaudRate() {

        int data = 0;

        skipWhitespace();
        if (Character.isLetter(source.charAt(sourcePosition))) {
            String name = readIdentifier();
            switch (name) {
                case "baud1200":
                    data = 16666;
                    break;
                case "baud2400":
                    data = 8332;
                    break;
                case "baud4800":
                    data = 4166;
                    break;
                case "baud9600":
                    data = 2082;
                    break;
                case "baud19200":
                    data = 1041;
                    break;
                case "baud31250":
                    data = 639;
                    break;
                case "baud38400":
                    data = 520;
                    break;
                case "baud57600":
                    data = 346;
                    break;
                case "baud115200":
                    data = 173;
                    break;
                case "baud250k":
                    data = 79;
                    break;
                case "baud500k":
                    data = 39;
                    break;
                case "baud1M":
                    data = 19;
                    break;
                case "baud2M":
                    data = 9;
                    break;
                case "baud4M":
                    data = 4;
                    break;
                case "baud5M":
                    data = 3;
                    break;
                case "baud10M":
                    data = 1;
                    break;
                default:
                    listener.compilerStatusUpdate(new CompilerMessage(String.format("File - " + fileName + " Line %d, Error - UnKnown baud symbol - %s", sourceLineNumber, name),
                            sourceLineNumber, fileName, -1));
                    errorLevel = Types.ErrLevels.ERROR;
                    return;
            }
            if (data > 0) {
                codePosition = emitNumber(codeBuffer, codePosition, data);
            }
        } else {
            compileRvalue();
        }
    }

    private void compileClient(long clientIndex) {

        if (!expectChar('.')) return;
        switch (readIdentifier()) {
            case "Write":
                if (!expectChar('(')) return;
                clientIndex += currentModuleIndex;
                codeBuffer[codePosition++] = (byte) Types.Tokens.CLIENTWRITE.getValue();
                codeBuffer[codePosition++] = (byte) (clientIndex >> 8);
                codeBuffer[codePosition++] = (byte) clientIndex;
                compileStringCommand(false);
                if (errorLevel != Types.ErrLevels.NONE) return;
                if (!expectChar(',')) return;
                compileRvalue();
                if (errorLevel != Types.ErrLevels.NONE) return;
                if (!expectChar(',')) return;
                compileStringCommand(false);
                if (errorLevel != Types.ErrLevels.NONE) return;
                if (!expectChar(',')) return;
                codePosition = emitVariable(codeBuffer, codePosition);
                expectChar(')');
                codeBuffer[codePosition++] = (byte) Types.Tokens.CLIENTPROCESS.getValue();
                break;
        }
    }

    private void compileEmail(long localEmailIndex) {

        if (!expectChar('.')) return;
        switch (readIdentifier()) {
            case "Send":
                if (!expectChar('(')) return;
                localEmailIndex += currentModuleIndex;
                codeBuffer[codePosition++] = (byte) Types.Tokens.EMAILWRITE.getValue();
                codeBuffer[codePosition++] = (byte) (localEmailIndex >> 8);
                codeBuffer[codePosition++] = (byte) localEmailIndex;
                compileStringCommand(false);
                if (errorLevel != Types.ErrLevels.NONE) return;
                if (!expectChar(',')) return;
                compileStringCommand(false);
                if (errorLevel != Types.ErrLevels.NONE) return;
                codeBuffer[codePosition++] = (byte) Types.Tokens.EMAILPROCESS.getValue();
                if (!expectChar(',')) return;
                codePosition = emitVariable(codeBuffer, codePosition);
                expectChar(')');
                break;
        }
    }


    private void compileEasyMail(long localEasyMailIndex) {

        if (!expectChar('.')) return;
        switch (readIdentifier()) {
            case "Send":
                if (!expectChar('(')) return;
                localEasyMailIndex += currentModuleIndex;
                codeBuffer[codePosition++] = (byte) Types.Tokens.EASYMAILWRITE.getValue();
                codeBuffer[codePosition++] = (byte) (localEasyMailIndex >> 8);
                codeBuffer[codePosition++] = (byte) localEasyMailIndex;
                compileStringCommand(false);
                if (errorLevel != Types.ErrLevels.NONE) return;
                if (!expectChar(',')) return;
                compileStringCommand(false);
                if (errorLevel != Types.ErrLevels.NONE) return;
                if (!expectChar(',')) return;
                codePosition = emitVariable(codeBuffer, codePosition);
                codeBuffer[codePosition++] = (byte) Types.Tokens.EASYMAILPROCESS.getValue();
                expectChar(')');
                break;
        }
    }
}
