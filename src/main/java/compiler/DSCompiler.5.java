package compiler;

public class DSCompiler extends CompilerBase {
	// Member vars
	private String fileName = "";
	private final String source;
	private final StringBuilder codeListing = new StringBuilder();
	private final StringBuilder dataListing = new StringBuilder();
	private final StringBuilder outputListing = new StringBuilder();
	private int maxDepth = 3;
	private int  maxCodeAddr    = 65536;
	private int  bufferSize     = 512;
	private int  codeSizeLimit  = 16384;
	private int  baseAddress2   = 0x4200;
	private static int expressionDepth;
	private int  scopeLevel;
	private String currentFunc;
	private int  ddimDefault    = 4;
	private static int  codePos;
	private static int labelNum;
	private static int dataPos;
	private static int elseNum;
	private final byte[] dataSeg;
	private final byte[] codeSeg;
	private long lineNum;
	private long savedLineNum;
	private int pos;
	private int markPos;
	private int markIdx;
	private final byte moduleId;

	private Types.ErrLevels errLevel;

	// Member functions
	private int emitDigitalPort(byte[] codeSeg, int codePos) {
		String symbolName = readIdentifier2();
		long varAddr = symbol.GetVal(Types.SymTypes.DIGITALPORT, symbolName);
		codeSeg[codePos++] = (byte) Types.Tokens.DIGITALPORT.getValue();
		codeSeg[codePos++] = (byte) (varAddr & 0xff);
		return codePos;
	}

	private boolean isDigitalPort2() {
		int bookmark = pos;
		boolean isDigitalPort = false;

		String symbolName = readIdentifier2();

		if (symbol.Exists(Types.SymTypes.ANALOGPORT, symbolName)) {
			isDigitalPort = true;
		}

		/* Restore the read position; the caller decides what to do. */
		pos = bookmark;
		return isDigitalPort;
	}

	private int emitAnalogPort(byte[] codeSeg, int codePos) {
		String symbolName = readIdentifier2();
		long addr = symbol.GetVal(Types.SymTypes.ANALOGPORT, symbolName);
		codeSeg[codePos++] = (byte) Types.Tokens.ANALOGPORT.getValue();
		codeSeg[codePos++] = (byte) (addr & 0xff);
		return codePos;
	}

	private boolean isFlexPort() {
		int bookmark = pos;
		boolean isFlexPort = false;

		String symbolName = readIdentifier2();

		if (symbol.Exists(Types.SymTypes.FLEXPORT, symbolName)) {
			isFlexPort = true;
		}

		/* Restore the read position; the caller decides what to do. */
		pos = bookmark;
		return isFlexPort;
	}

	private int emitFlexPort(byte[] codeSeg, int codePos) {
		String symbolName = readIdentifier2();
		long portOffset = symbol.GetVal(Types.SymTypes.FLEXPORT, symbolName);
		codeSeg[codePos++] = (byte) Types.Tokens.FLEXPORT.getValue();
		codeSeg[codePos++] = (byte) (portOffset & 0xff);
		return codePos;
	}

	private boolean isSerialPort() {
		int bookmark = pos;
		boolean isSerialPort = false;
		String symbolName;

		symbolName = readIdentifier2();

		if (symbol.Exists(Types.SymTypes.SERIALPORT, symbolName)) {
			if (expectChar('.')) {
				isSerialPort = true;
			}
		}
		/* Restore the read position; the caller decides what to do. */
		pos = bookmark;
		return isSerialPort;
	}

	private int emitSerialPort(byte[] codeSeg, int codePos) {
		String symbolName = readIdentifier2();

		long addr = symbol.GetVal(Types.SymTypes.SERIALPORT, symbolName);
		codeSeg[codePos++] = (byte) Types.Tokens.SERIAL.getValue();
		codeSeg[codePos++] = (byte) (addr >> 16);
		codeSeg[codePos++] = (byte) (addr >> 8);
		codeSeg[codePos++] = (byte) addr;

		expectChar('.');
		symbolName = readIdentifier2();
		switch (symbolName) {
			case "BytesToRead":
				codeSeg[codePos++] = (byte) Types.SubCmds.BYTESTOREAD.getValue();
				break;
			case "BytesToWrite":
				codeSeg[codePos++] = (byte) Types.SubCmds.BYTESTOWRITE.getValue();
				break;
			case "BytesAvailable":
				codeSeg[codePos++] = (byte) Types.SubCmds.BYTESAVAIL.getValue();
				break;
			case "Break":
				codeSeg[codePos++] = (byte) Types.SubCmds.BREAK.getValue();
				break;
			case "BaudRate":
				codeSeg[codePos++] = (byte) Types.SubCmds.BAUDRATE.getValue();
				break;
			case "StopBits":
				codeSeg[codePos++] = (byte) Types.SubCmds.STOPBITS.getValue();
				break;
			case "Parity":
				codeSeg[codePos++] = (byte) Types.SubCmds.PARITY.getValue();
				break;
			default:
				listener.compilerStatusUpdate(new CompilerMessage(String.format("File - " + fileName + " Line %d, Error - Unknown Serial Value - %s", lineNum, symbolName), lineNum, fileName, -1));
				errLevel = Types.ErrLevels.ERROR;
				break;
		}
		return codePos;
	}

	// Check command type
	private boolean isTcpip() {
		int bookmark = pos;
		String symbolName;
		symbolName = readIdentifier2();

		if (symbolName.equals("tcpip")) {
			return true;
		}

		/* Restore the read position; the caller decides what to do. */
		pos = bookmark;
		return false;
	}

	private int emitTcpip(byte[] codeSeg, int codePos) {
		String symbolName;
		codeSeg[codePos++] = (byte) Types.Tokens.TCPIP.getValue();
		if (!expectChar('.'))
			return codePos;

		symbolName = readIdentifier();
		switch (symbolName) {
			case "Length":
				codeSeg[codePos++] = (byte) Types.SubCmds.LENGTH.getValue();
				break;
			default:
				listener.compilerStatusUpdate(new CompilerMessage(String.format("File - " + fileName + " Line %d, Error - Unknown TCPIP Value - %s", lineNum, symbolName), lineNum, fileName, -1));
				errLevel = Types.ErrLevels.ERROR;
				break;
		}
		return codePos;
	}

	// Check command type
	private boolean isSystem() {
		int bookmark = pos;
		String symbolName;
		symbolName = readIdentifier2();

		if (symbolName.equals("system")) {
			return true;
		}

		/* Restore the read position; the caller decides what to do. */
		pos = bookmark;
		return false;
	}

	private int emitSystem(byte[] codeSeg, int codePos) {
		String symbolName;
		codeSeg[codePos++] = (byte) Types.Tokens.SYSTEM.getValue();
		if (!expectChar('.'))
			return codePos;
		symbolName = readIdentifier();
		switch (symbolName) {
			case "DespatchCounter":
				codeSeg[codePos++] = (byte) Types.SubCmds.INSTDESPATCH.getValue();
				break;
			case "Booting":
				codeSeg[codePos++] = (byte) Types.SubCmds.BOOTTMR.getValue();
				break;
			case "ModuleID":
				codeSeg[codePos++] = (byte) Types.SubCmds.MODULEID.getValue();
				break;
			case "VerMajor":
				codeSeg[codePos++] = (byte) Types.SubCmds.VERH.getValue();
				break;
			case "VerMinor":
				codeSeg[codePos++] = (byte) Types.SubCmds.VERL.getValue();
				break;
			case "FlashPending":
				codeSeg[codePos++] = (byte) Types.SubCmds.FLASHPENDING.getValue();
				break;
			case "Random":
				codeSeg[codePos++] = (byte) Types.SubCmds.RANDOM.getValue();
				break;
			case "MyIP":
				codeSeg[codePos++] = (byte) Types.SubCmds.MYIP.getValue();
				break;
			case "Restart":
				codeSeg[codePos++] = (byte) Types.SubCmds.RESTART.getValue();
				break;
			case "ThreadHandle":
				codeSeg[codePos++] = (byte) Types.SubCmds.THREADIDX.getValue();
				break;
			case "SleepTimer":
				codeSeg[codePos++] = (byte) Types.SubCmds.SLEEPTIMER.getValue();
				if (expectChar('(')){
					codePos = parseExpression(codeSeg, codePos);
					expectChar(')');
				}
				break;
			case "InhibitUSBLock":
				codeSeg[codePos++] = (byte) Types.SubCmds.INHIBIT_USBLOCK.getValue();
				break;
			case "TriggerPort":
				codeSeg[codePos++] = (byte) Types.SubCmds.TRIGGERPORT.getValue();
				break;
			default:
				listener.compilerStatusUpdate(new CompilerMessage(String.format("File - " + fileName + " Line %d, Error - Unknown System Value - %s", lineNum, symbolName), lineNum, fileName, -1));
				errLevel = Types.ErrLevels.ERROR;
				break;
		}
		return codePos;
	}

	// Check to see if any given symbol is the name of a function
	private boolean isFunctionCall() {
		int bookmark = pos;
		long savedLine = lineNum;
		String symbolName;
		boolean isFunctionCall = false;

		symbolName = readIdentifier2();
		if (symbolName.length() > 0) {
			skipWhitespace();
			if (errLevel == Types.ErrLevels.NONE) {
				char c = source.charAt(pos++);
				if (c == '(') {     // If there is a '(' it must be a function call operation
					isFunctionCall = true;
				}
			}
		}
		/* Restore the read position and line; the caller decides what to do. */
		pos = bookmark;
		lineNum = savedLine;
		return isFunctionCall;
	}

	// Parse a function call
	private void compileFunctionCall() {
		byte[] tmpBuf = new byte[1000];
		int functionAddress = 0;
		int tmpIdx = 0;
		int argCount = 0;
		int stackSize;
		int paramCount;
		byte varType;
		int i;

		// Get the function name
		String symbolName = readIdentifier2();
		if (symbol.pass == 2) {
			if (symbol.Exists(Types.SymTypes.FUNCTION, symbolName)) {
				symbol.addCallToFunction(Types.SymTypes.FUNCTION, symbolName, currentFunc);
			} else {
				listener.compilerStatusUpdate(new CompilerMessage(String.format("File - " + fileName + " Line %d, Error - Undefined function.", lineNum), lineNum, fileName, -1));
				errLevel = Types.ErrLevels.ERROR;
				return;
			}
		}

		tmpBuf[tmpIdx++] = (byte) Types.Tokens.FUNCTION.getValue();

		// Emit the call address
		functionAddress = (int) symbol.GetVal(Types.SymTypes.FUNCTION, symbolName);
		tmpBuf[tmpIdx++] = (byte) (functionAddress >> 8);
		tmpBuf[tmpIdx++] = (byte) (functionAddress);

		// Emit the required stack size
		stackSize = symbol.GetStksize(Types.SymTypes.FUNCTION, symbolName);
		tmpBuf[tmpIdx++] = (byte) (stackSize >> 8);
		tmpBuf[tmpIdx++] = (byte) stackSize;

		// Emit the parameter count
		paramCount = symbol.GetParamCount(Types.SymTypes.FUNCTION, symbolName);
		tmpBuf[tmpIdx++] = (byte) paramCount;

		skipWhitespace();
		do {
			pos++;   // Skip ( or , character

			skipWhitespace();
			if (source.charAt(pos) == ')') {
				break;
			}

			// String constants cannot be passed directly
			if (source.charAt(pos) == 34) {
				listener.compilerStatusUpdate(new CompilerMessage(String.format("File - " + fileName +" Line %d, Error - Cannot pass string constant. Instead, load into string variable and pass that.", lineNum),
						lineNum, fileName, -1));
				errLevel = Types.ErrLevels.ERROR;
				return;
			}

			// Emit the expected variable type
			varType = (byte) symbol.GetVarSize(Types.SymTypes.FUNCTION, symbolName, ++argCount);
			tmpBuf[tmpIdx++] = varType;

			// Emit the address of a passed string or array otherwise parse the expression
			if (varType == 5) {
				tmpIdx = emitStringRef(tmpBuf, tmpIdx);
			} else if (varType == 6) {
				tmpIdx = emitArrayRef(tmpBuf, tmpIdx);
			} else {
				tmpIdx = parseExpression(tmpBuf, tmpIdx);
			}

			if (errLevel != Types.ErrLevels.NONE)  // emit_string_ref or parse_expression could have failed
			{
				return;
			}
			skipWhitespace();
		} while (source.charAt(pos) == ',');

		if (source.charAt(pos++) != ')') {
			listener.compilerStatusUpdate(new CompilerMessage(String.format("File - " + fileName + " Line %d, Error - ')' expected - %c", lineNum,  source.charAt(pos)), lineNum, fileName, -1));
			errLevel = Types.ErrLevels.ERROR;
			return;
		}

		if (symbol.pass == 2) {
			if (argCount != symbol.GetParamCount(Types.SymTypes.FUNCTION, symbolName)) {
				listener.compilerStatusUpdate(new CompilerMessage(String.format("File - " + fileName + " Line %d, Error - Parameter count (%d) does not match function definition (%d)",
						lineNum, argCount, symbol.GetParamCount(Types.SymTypes.FUNCTION, symbolName)), lineNum, fileName, -1));
				errLevel = Types.ErrLevels.ERROR;
				return;
			}
		}

		// No errors so we can emit the entire call
		for (i = 0; i < tmpIdx; i++) {
			codeSeg[codePos++] = tmpBuf[i];
		}
	}

	// Parse and emit the bytecode for a constant number
	private static int emitNumber(byte[] codeSeg, int codePos, long value) {
		if (value > -129 && value < 128) {
			codeSeg[codePos++] = (byte) Types.Tokens.NUM1.getValue();
			codeSeg[codePos++] = (byte) (value & 0xFF);
		} else if (value > -32769 && value < 32768) {
			codeSeg[codePos++] = (byte) Types.Tokens.NUM2.getValue();
			codeSeg[codePos++] = (byte) (value >> 8);
			codeSeg[codePos++] = (byte) (value & 0xFF);
		} else {
			codeSeg[codePos++] = (byte) Types.Tokens.NUM4.getValue();
			codeSeg[codePos++] = (byte) (value >> 24);
			codeSeg[codePos++] = (byte) (value >> 16);
			codeSeg[codePos++] = (byte) (value >> 8);
			codeSeg[codePos++] = (byte) (value & 0xFF);
		}
		return codePos;
	}

	// Convert binary string to number
	private int parseBinary() {
		StringBuilder sb = new StringBuilder();

		pos++;   // Skip the prefix character
		while (source.charAt(pos) == '0' || source.charAt(pos) == '1')
			sb.append(source.charAt(pos++));

		return Integer.parseInt(sb.toString(), 2);
	}

	// Convert hex string to number
	private long parseHex() {
		StringBuilder sb = new StringBuilder();
		pos++;  // Skip the prefix character
		if (source.charAt(pos) == 'x' || source.charAt(pos) == 'X') {
			pos++;   // Skip x character too
		}
		while (isHexDigit(source.charAt(pos))) {
			sb.append(source.charAt(pos++));
		}
		return Long.parseLong(sb.toString(), 16);
	}

	private static boolean isHexDigit(char c) {
		return (('0' <= c && c <= '9') || ('a' <= c && c <= 'f') || ('A' <= c && c <= 'F'));
	}

	// Read in character constant and return its value
	private int parseCharConst() {
		pos++; // skip quote character
		char ch = source.charAt(pos++);
		if (source.charAt(pos++) != '\'') {
			listener.compilerStatusUpdate(new CompilerMessage(String.format("File - " + fileName + " Line %d, Error - const number expected", lineNum), lineNum, fileName, -1));
			errLevel = Types.ErrLevels.ERROR;
		}
		return ch;
	}

	// Parse decimal number from source code
	private int parseDecimal() {
		StringBuilder sb = new StringBuilder();

		skipWhitespace();

		if (source.charAt(pos) == '-') {
			sb.append(source.charAt(pos++));
		}
		while (Character.isDigit(source.charAt(pos))) {
			sb.append(source.charAt(pos++));
		}
		if (sb.toString().length() == 0) {
			return 0;
		}

		return Integer.parseInt(sb.toString());
	}

	// Parse an operator and return the operator code
	private int emitOperator(byte[] codeSeg, int codePos) {
		skipWhitespace();

		if (errLevel != Types.ErrLevels.NONE) {
			return 0;
		}

		if (source.charAt(pos) == '+') {
			//  There are two use for the + symbol string concatenate and add
			int savedPos = pos++;
			skipWhitespace();

			if (source.charAt(pos) != '"') // If we are attempting to concatenate constant string onto something assume that and break out
			{
				codeSeg[codePos++] = (byte) Types.Tokens.PLUS.getValue();
			} else {
				pos = savedPos;   // String concatenation operation 
				return 0;
			}
		} else if (source.charAt(pos) == '-') {
			codeSeg[codePos++] = (byte) Types.Tokens.MINUS.getValue();
			pos++;
		} else if (source.charAt(pos) == '*') {
			codeSeg[codePos++] = (byte) Types.Tokens.MULTIPLY.getValue();
			pos++;
		} else if (source.charAt(pos) == '/' && source.charAt(pos + 1) == '/') {  //modulus check has to be done before divide
			codeSeg[codePos++] = (byte) Types.Tokens.MODULUS.getValue();
			pos += 2;
		} else if (source.charAt(pos) == '/') {
			codeSeg[codePos++] = (byte) Types.Tokens.DIVIDE.getValue();
			pos++;
		} else if (source.charAt(pos) == '&') {
			codeSeg[codePos++] = (byte) Types.Tokens.AND.getValue();
			pos++;
		} else if (source.charAt(pos) == '|') {
			codeSeg[codePos++] = (byte) Types.Tokens.OR.getValue();
			pos++;
		} else if (source.charAt(pos) == '^') {
			codeSeg[codePos++] = (byte) Types.Tokens.XOR.getValue();
			pos++;
		} else if (source.charAt(pos) == '<' && source.charAt(pos + 1) == '<') { // left shift
			codeSeg[codePos++] = (byte) Types.Tokens.SHIFTLEFT.getValue();
			pos += 2;
		} else if (source.charAt(pos) == '>' && source.charAt(pos + 1) == '>') { // right shift
			codeSeg[codePos++] = (byte) Types.Tokens.SHIFTRIGHT.getValue();
			pos += 2;
		} else {
			codePos = 0;
		}

		return codePos;
	}

	// Parse and emit the address of a variable
	private int emitVariable(byte[] codeSeg, int codePos) {
		int varSize = 0;
		int varDims = 0;
		long varAddr = 0L;

		StringBuilder sb = new StringBuilder();

		skipWhitespace();

		if (errLevel != Types.ErrLevels.NONE) return codePos;

		while (IsTextChar(source.charAt(pos))) {
			sb.append(source.charAt(pos++));
		}

		String symbolName = sb.toString();

		// Find the variable in either the stack or global storage
		boolean symbolFound = false;
		String tmpSymbol = "";
		if (scopeLevel != 1) {
			tmpSymbol = String.format("%s_%s_", currentFunc, symbolName);
		}

		if (scopeLevel != 1 && symbol.Exists(Types.SymTypes.STKVAR, tmpSymbol)) {
			varAddr = symbol.GetVal(Types.SymTypes.STKVAR, tmpSymbol) | 0xc000L;
			varSize = symbol.GetSize(Types.SymTypes.STKVAR, tmpSymbol);
			varDims = symbol.GetDims(Types.SymTypes.STKVAR, tmpSymbol);
			symbolFound = true;
		} else if (symbol.Exists(Types.SymTypes.VAR, symbolName)) {
			varSize = symbol.GetSize(Types.SymTypes.VAR, symbolName);
			varAddr = symbol.GetVal(Types.SymTypes.VAR, symbolName);
			varDims = symbol.GetDims(Types.SymTypes.VAR, symbolName);
			symbolFound = true;
		}

		if (symbolFound) {
			if (varDims > 0) {
				listener.compilerStatusUpdate(new CompilerMessage(String.format("File - " + fileName + " Line %d, Error - Only a non-array int32 variable is allowed here. (%s)", lineNum, sb.toString()), lineNum, fileName, -1));
				errLevel = Types.ErrLevels.ERROR;
				return codePos;
			} else if (varSize != 4) {
				listener.compilerStatusUpdate(new CompilerMessage(String.format("File - " + fileName + " Line %d, Error - Only a type int32 variable is allowed here. (%s)", lineNum, sb.toString()), lineNum, fileName, -1));
				errLevel = Types.ErrLevels.ERROR;
				return codePos;
			} else {
				codeSeg[codePos++] = (byte) (varAddr >> 8);
				codeSeg[codePos++] = (byte) (varAddr & 0xFF);
			}

		} else {
			listener.compilerStatusUpdate(new CompilerMessage(String.format("File - " + fileName + " Line %d, Error - Unknown Symbol - %s", lineNum, sb.toString()), lineNum, fileName, -1));
			errLevel = Types.ErrLevels.ERROR;
		}

		return codePos;
	}

	// Maps an option keyword to its numeric value, checking that the module supports it
	private int optionValue(String identifier) {
		switch (identifier) {
			case "on":
			case "even":
			case "active":
			case "digitalpullup":
				return 1;
			case "off":
			case "none":
			case "inactive":
			case "digitalnopullup":
				return 0;
			case "odd":
				return 2;
			case "analogref3":
				if (moduleId != (byte) Types.ModuleID.dS378.getValue() && moduleId != 0) {
					listener.compilerStatusUpdate(new CompilerMessage(String.format("File - " + fileName + " Line %d, Error -invalid option for this module - %s", lineNum, identifier), lineNum, fileName, -2));
					errLevel = Types.ErrLevels.ERROR;
				} else
					return 3;
				break;
			case "analogref4":
				if (moduleId != (byte) Types.ModuleID.dS2824.getValue() && moduleId != (byte) Types.ModuleID.dS2832.getValue() && moduleId != (byte) Types.ModuleID.tcp184.getValue() && moduleId != 0) {
					listener.compilerStatusUpdate(new CompilerMessage(String.format("File - " + fileName + " Line %d, Error -invalid option for this module - %s", lineNum, identifier), lineNum, fileName, -2));
					errLevel = Types.ErrLevels.ERROR;
				} else
					return 4;
				break;
			case "analogref5":
				if (moduleId != (byte) Types.ModuleID.dS2824.getValue() && moduleId != (byte) Types.ModuleID.dS2832.getValue() && moduleId != (byte) Types.ModuleID.tcp184.getValue() && moduleId != 0) {
					listener.compilerStatusUpdate(new CompilerMessage(String.format("File - " + fileName + " Line %d, Error -invalid option for this module - %s", lineNum, identifier), lineNum, fileName, -2));
					errLevel = Types.ErrLevels.ERROR;
				} else
					return 5;
				break;
			case "counter":
				if (moduleId != (byte) Types.ModuleID.tcp184.getValue() && moduleId != 0) {
					listener.compilerStatusUpdate(new CompilerMessage(String.format("File - " + fileName + " Line %d, Error -invalid option for this module - %s", lineNum, identifier), lineNum, fileName, -2));
					errLevel = Types.ErrLevels.ERROR;
				} else
					return 7;
				break;
			case "counterpullup":
				if (moduleId != (byte) Types.ModuleID.tcp184.getValue() && moduleId != 0) {
					listener.compilerStatusUpdate(new CompilerMessage(String.format("File - " + fileName + " Line %d, Error -invalid option for this module - %s", lineNum, identifier), lineNum, fileName, -2));
					errLevel = Types.ErrLevels.ERROR;
				} else
					return 8;
				break;
			default:
				listener.compilerStatusUpdate(new CompilerMessage(String.format("File - " + fileName + " Line %d, Error - Unknown Symbol - %s", lineNum, identifier), lineNum, fileName, -1));
				errLevel = Types.ErrLevels.ERROR;
		}
		return 0;
	}
}
