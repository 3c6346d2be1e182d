package compiler;

public class DSCompiler extends CompilerBase {
	private String fileName = "";
	private final String source;
	private final StringBuilder codeListing = new StringBuilder();
	private final StringBuilder dataListing = new StringBuilder();
	private final StringBuilder listing = new StringBuilder();
	private int maxDepth = 3;
	private int bufferSize = 512;
	private static int callDepthMax;
	private int scopeLevel;
	private String currentFunc;
	private int formatVersion = 2;
	private int intTypeCode = 3;
	private int defaultDims = 4;
	private static int codePos;
	private static int labelCount;
	private static int dataOffset;
	private static int elseCount;
	private final byte[] dataBytes;
	private final byte[] codeBuf;
	private long lineNumber;
	private long fileSize;
	private int pos;
	private int cmdPos;
	private int argIndex;
	private Types$ErrLevels errLevel;

	private int compileIdentifier(byte[] buf, int off) {
		int size = 0;
		int dims = 0;
		int count = 0;
		int countPos = 0;
		long value = 0L;
		StringBuilder builder = new StringBuilder();
		skipWhitespace();
		if (errLevel != Types$ErrLevels.NONE) {
			return off;
		}
		while (IsTextChar(source.charAt(pos))) {
			builder.append(source.charAt(pos++));
		}
		String name = builder.toString();
		String scopedName = "";
		if (scopeLevel != 1) {
			scopedName = String.format("%s_%s_", currentFunc, name);
		}
		int found = 0;
		int scoped = 0;
		if (scopeLevel != 1 && symbol.Exists(Types$SymTypes.STKVAR, scopedName)) {
			value = symbol.GetVal(Types$SymTypes.STKVAR, scopedName);
			size = symbol.GetSize(Types$SymTypes.STKVAR, scopedName);
			dims = symbol.GetDims(Types$SymTypes.STKVAR, scopedName);
			found = 1;
			scoped = 1;
		} else if (scopeLevel != 1 && symbol.Exists(Types$SymTypes.ARRAYREF, scopedName)) {
			value = symbol.GetVal(Types$SymTypes.ARRAYREF, scopedName);
			dims = -1;
			found = 1;
			scoped = 1;
		} else if (symbol.Exists(Types$SymTypes.VAR, name)) {
			size = symbol.GetSize(Types$SymTypes.VAR, name);
			value = symbol.GetVal(Types$SymTypes.VAR, name);
			dims = symbol.GetDims(Types$SymTypes.VAR, name);
			found = 1;
		}
		if (found != 0) {
			if (dims == 0) {
				if (size == 1) {
					buf[off++] = (byte) Types$Tokens.INT8.getValue();
				} else if (size == 2) {
					buf[off++] = (byte) Types$Tokens.INT16.getValue();
				} else {
					buf[off++] = (byte) Types$Tokens.INT32.getValue();
				}
			} else if (dims > 0) {
				buf[off++] = (byte) Types$Tokens.ARRAY.getValue();
			} else {
				buf[off++] = (byte) Types$Tokens.ARRAYREF.getValue();
			}
			if (dims == 0) {
				if (scoped != 0) {
					buf[off++] = (byte) (int) (value >> 8 | 0xC0L);
				} else {
					buf[off++] = (byte) (int) (value >> 8);
				}
				buf[off++] = (byte) (int) (value & 0xFFL);
			} else {
				if (scoped != 0) {
					buf[off++] = (byte) (int) (value >> 16 | 0xC0L);
				} else {
					buf[off++] = (byte) (int) (value >> 16);
				}
				buf[off++] = (byte) (int) (value >> 8);
				buf[off++] = (byte) (int) (value & 0xFFL);
				if (dims < 0) {
					countPos = off++;
				}
				if (!expectChar('[')) {
					listener.compilerStatusUpdate(new CompilerMessage(String.format(new StringBuilder("File - ").append(fileName).append(" Line %d, Error - '[' expected.").toString(), Long.valueOf(lineNumber)), lineNumber, fileName, -1));
					errLevel = Types$ErrLevels.ERROR;
					return off;
				}
				do {
					off = compileExpr(buf, off);
					count++;
					skipWhitespace();
					if (source.charAt(pos) != ',' && source.charAt(pos) != ']') {
						listener.compilerStatusUpdate(new CompilerMessage(String.format(new StringBuilder("File - ").append(fileName).append(" Line %d, Error - ',' or ']' expected").toString(), Long.valueOf(lineNumber)), lineNumber, fileName, -1));
						errLevel = Types$ErrLevels.ERROR;
						return off;
					}
				} while (source.charAt(pos++) == ',');
				buf[off++] = (byte) Types$Tokens.EVALBREAK.getValue();
				if (dims < 0) {
					buf[countPos] = (byte) count;
				} else if (dims != count) {
					listener.compilerStatusUpdate(new CompilerMessage(String.format(new StringBuilder("File - ").append(fileName).append(" Line %d, Error - %d dimensions provided, %d expected").toString(), Long.valueOf(lineNumber), Integer.valueOf(count), Integer.valueOf(dims)), lineNumber, fileName, -1));
					errLevel = Types$ErrLevels.ERROR;
					return off;
				}
			}
		} else if (symbol.Exists(Types$SymTypes.FUNCTION, builder.toString())) {
			int funcSize = symbol.GetSize(Types$SymTypes.VAR, builder.toString());
			long funcVal = symbol.GetVal(Types$SymTypes.VAR, builder.toString());
			if (funcSize == 1) {
				buf[off++] = (byte) Types$Tokens.INT8.getValue();
			} else if (funcSize == 2) {
				buf[off++] = (byte) Types$Tokens.INT16.getValue();
			} else if (funcSize == 4) {
				buf[off++] = (byte) Types$Tokens.INT32.getValue();
			}
			buf[off++] = (byte) (int) (funcVal >> 8);
			buf[off++] = (byte) (int) (funcVal & 0xFFL);
		} else if (!symbol.Exists(Types$SymTypes.STRING, name) && !symbol.Exists(Types$SymTypes.STRING, scopedName)
				&& !symbol.Exists(Types$SymTypes.STRINGREF, scopedName)) {
			if (symbol.Exists(Types$SymTypes.UTCPORT, name)) {
				if (!expectChar('.')) {
					return off;
				}
				buf[off++] = (byte) Types$Tokens.UTCPROCESS.getValue();
				skipWhitespace();
				String sub;
				switch ((sub = readIdentifier())) {
					case "Year":
						buf[off++] = (byte) Types$SubCmds.YEAR.getValue();
						break;
					case "Month":
						buf[off++] = (byte) Types$SubCmds.MONTH.getValue();
						break;
					case "Day":
						buf[off++] = (byte) Types$SubCmds.DAY.getValue();
						break;
					case "Wday":
						buf[off++] = (byte) Types$SubCmds.WDAY.getValue();
						break;
					case "Hour":
						buf[off++] = (byte) Types$SubCmds.HOUR.getValue();
						break;
					case "Minute":
						buf[off++] = (byte) Types$SubCmds.MINUTE.getValue();
						break;
					case "Second":
						buf[off++] = (byte) Types$SubCmds.SECOND.getValue();
						break;
					default:
						listener.compilerStatusUpdate(new CompilerMessage(String.format(new StringBuilder("File - ").append(fileName).append(" Line %d, Error - Unknown Sub Command - %s").toString(), Long.valueOf(lineNumber), name), lineNumber, fileName, -1));
						errLevel = Types$ErrLevels.ERROR;
						break;
				}
			} else if (symbol.Exists(Types$SymTypes.CONST, name)) {
				off = emitNumber(buf, off, symbol.GetVal(Types$SymTypes.CONST, name));
			} else {
				off = emitNumber(buf, off, optionValue(name));
			}
		} else {
			byte varType = (byte) Types$Tokens.VARn.getValue();
			long strVal;
			if (symbol.Exists(Types$SymTypes.STRING, scopedName)) {
				strVal = symbol.GetVal(Types$SymTypes.STRING, scopedName);
			} else if (symbol.Exists(Types$SymTypes.STRING, name)) {
				strVal = symbol.GetVal(Types$SymTypes.STRING, name);
			} else {
				strVal = symbol.GetVal(Types$SymTypes.STRINGREF, scopedName);
				varType = (byte) Types$Tokens.VARr.getValue();
			}
			skipWhitespace();
			if (source.charAt(pos) == '[') {
				pos++;
				buf[off++] = varType;
				buf[off++] = (byte) (int) (strVal >> 16);
				buf[off++] = (byte) (int) (strVal >> 8);
				buf[off++] = (byte) (int) (strVal & 0xFFL);
				skipWhitespace();
				if (errLevel != Types$ErrLevels.NONE) {
					return off;
				}
				off = compileExpr(buf, off);
				if (!expectChar(']')) {
					return off;
				}
				buf[off++] = (byte) Types$Tokens.EVALBREAK.getValue();
			} else if (source.charAt(pos) == '.') {
				pos++;
				buf[off++] = (byte) Types$Tokens.VARx.getValue();
				buf[off++] = (byte) (int) (strVal >> 16);
				buf[off++] = (byte) (int) (strVal >> 8);
				buf[off++] = (byte) (int) (strVal & 0xFFL);
				skipWhitespace();
				String sub;
				switch ((sub = readIdentifier())) {
					case "Length":
						buf[off++] = (byte) Types$SubCmds.LENGTH.getValue();
						break;
					case "Size":
						buf[off++] = (byte) Types$SubCmds.SIZE.getValue();
						break;
					case "GetNumAscii":
						buf[off++] = (byte) Types$SubCmds.GETNUMASCII.getValue();
						if (!expectChar('(')) {
							return off;
						}
						off = emitVariable(buf, off);
						if (errLevel != Types$ErrLevels.NONE) {
							return off;
						}
						expectChar(')');
						break;
					case "Compare": {
						int cmdStart = off;
						if (!expectChar('(')) {
							return off;
						}
						int argOff = off;
						// Read the string symbol given as argument
						StringBuilder argBuilder = new StringBuilder();
						skipWhitespace();
						if (errLevel == Types$ErrLevels.NONE) {
							while (IsTextChar(source.charAt(pos))) {
								argBuilder.append(source.charAt(pos++));
							}
							Boolean matched = Boolean.FALSE;
							String symName = argBuilder.toString();
							byte refType = (byte) Types$Tokens.STRING.getValue();
							long symVal = symbol.GetVal(Types$SymTypes.STRING, symName);
							if (scopeLevel != 1) {
								String scopedSym = String.format("%s_%s_", this.currentFunc, argBuilder.toString());
								if (symbol.Exists(Types$SymTypes.STRING, scopedSym)) {
									symName = scopedSym;
									symVal = symbol.GetVal(Types$SymTypes.STRING, symName);
									matched = Boolean.TRUE;
								}
								if (symbol.Exists(Types$SymTypes.STRINGREF, scopedSym)) {
									symName = scopedSym;
									refType = (byte) Types$Tokens.STRINGREF.getValue();
									symVal = symbol.GetVal(Types$SymTypes.STRINGREF, symName);
									matched = Boolean.TRUE;
								}
							}
							if (!matched && symbol.Exists(Types$SymTypes.STRING, symName)) {
								matched = Boolean.TRUE;
							}
							if (matched) {
								buf[argOff++] = refType;
								buf[argOff++] = (byte) (int) (symVal >> 16);
								buf[argOff++] = (byte) (int) (symVal >> 8);
								buf[argOff++] = (byte) (int) (symVal & 0xFFL);
								skipWhitespace();
								if (source.charAt(pos) == '.') {
									listener.compilerStatusUpdate(new CompilerMessage(String.format(new StringBuilder("File - ").append(fileName)
											.append(" Line %d, Error - Sub Command not permitted here - %s").toString(), Long.valueOf(lineNumber), symName),
											lineNumber, fileName, -1));
									errLevel = Types$ErrLevels.ERROR;
								}
							} else {
								listener.compilerStatusUpdate(new CompilerMessage(String.format(new StringBuilder("File - ").append(fileName).append(" Line %d, Error - Unknown Symbol - %s").toString(), Long.valueOf(lineNumber), symName), lineNumber, fileName, -1));
								errLevel = Types$ErrLevels.ERROR;
							}
						}
						off = argOff;
						if (errLevel != Types$ErrLevels.NONE) {
							return off;
						}
						buf[cmdStart] = (byte) Types$SubCmds.COMPARE.getValue();
						expectChar(')');
						break;
					}
					case "GetNumBinary": {
						buf[off++] = (byte) Types$SubCmds.GETNUMBINARY.getValue();
						if (!expectChar('(')) {
							return off;
						}
						int argOff = emitVariable(buf, off);
						if (errLevel != Types$ErrLevels.NONE) {
							return argOff;
						}
						expectChar(',');
						if (errLevel != Types$ErrLevels.NONE) {
							return argOff;
						}
						off = compileExpr(buf, argOff);
						expectChar(')');
						break;
					}
					case "Index":
						buf[off++] = (byte) Types$SubCmds.INDEX.getValue();
						break;
					case "BooleanEval":
						buf[off++] = (byte) Types$SubCmds.BOOLEVAL.getValue();
						if (!expectChar('(')) {
							return off;
						}
						expectChar(')');
						break;
					case "IsBool":
						buf[off++] = (byte) Types$SubCmds.ISBOOL.getValue();
						if (!expectChar('(')) {
							return off;
						}
						expectChar(')');
						break;
					case "CRC":
						buf[off++] = (byte) Types$SubCmds.CRC.getValue();
						if (!expectChar('(')) {
							return off;
						}
						off = compileExpr(buf, off);
						skipWhitespace();
						if (source.charAt(pos) == ',') {
							pos++;
							off = compileExpr(buf, off);
							if (!expectChar(',')) {
								return off;
							}
							off = compileExpr(buf, off);
							if (!expectChar(',')) {
								return off;
							}
							off = compileExpr(buf, off);
							if (!expectChar(',')) {
								return off;
							}
							off = compileExpr(buf, off);
						} else {
							// Default CRC parameters
							off = emitNumber(buf, off, 32773L);
							off = emitNumber(buf, off, 65535L);
							off = emitNumber(buf, off, 1L);
							off = emitNumber(buf, off, 0L);
						}
						expectChar(')');
						break;
					default:
						listener.compilerStatusUpdate(new CompilerMessage(String.format(new StringBuilder("File - ").append(fileName).append(" Line %d, Error - Unknown Sub Command - %s").toString(), Long.valueOf(lineNumber),
								builder.toString()), lineNumber, fileName, -1));
						errLevel = Types$ErrLevels.ERROR;
						break;
				}
			}
		}
		return off;
	}

	private boolean expectChar(char ch) {
		skipWhitespace();
		if (source.charAt(pos++) != (byte) ch) {
			listener.compilerStatusUpdate(new CompilerMessage(String.format(new StringBuilder("File - ").append(fileName).append(" Line %d, Error - '%c' expected").toString(), Long.valueOf(lineNumber),
					Character.valueOf(ch)), lineNumber, fileName, -1));
			errLevel = Types$ErrLevels.ERROR;
			return false;
		}
		return true;
	}

	private void compileRvalue() {
		byte[] buf = new byte[1000];
		int len = 0;
		skipWhitespace();
		if (errLevel != Types$ErrLevels.NONE) {
			return;
		}
		if (Character.isLetter(source.charAt(pos))) {
			if (isDigitalPort()) {
				len = emitDigitalPort(buf, 0);
			} else if (isAnalogPort()) {
				len = emitAnalogPort(buf, 0);
			} else if (isFlexPort()) {
				len = emitFlexPort(buf, 0);
			} else if (isSerialPort()) {
				len = emitSerialPort(buf, 0);
			} else if (isTcpip()) {
				len = emitTcpip(buf, 0);
			} else if (isSystem()) {
				len = emitSystem(buf, 0);
			} else if (isFunctionCall()) {
				if (symbol.pass == 1) {
					len += 3;
				} else {
					int savedPos = pos;
					len = compileIdentifier(buf, 0);
					pos = savedPos;
				}
				compileFunctionCall();
			} else {
				len = compileIdentifier(buf, 0);
			}
		} else if (source.charAt(pos) == '%') {
			len = emitNumber(buf, 0, parseBinary());
		} else if (source.charAt(pos) == '$') {
			len = emitNumber(buf, 0, parseHex());
		} else if (source.charAt(pos) == '0' && source.charAt(pos + 1) == 'x') {
			len = emitNumber(buf, 0, parseHex());
		} else if (source.charAt(pos) == '\'') {
			len = emitNumber(buf, 0, parseCharConst());
		} else if (!Character.isDigit(source.charAt(pos)) && source.charAt(pos) != '-') {
			if (source.charAt(pos) != '(') {
				listener.compilerStatusUpdate(new CompilerMessage(String.format(new StringBuilder("File - ").append(fileName).append(" Line %d, Error - Rvalue expected").toString(), Long.valueOf(lineNumber)), lineNumber, fileName, -1));
				errLevel = Types$ErrLevels.ERROR;
				return;
			}
			buf[0] = (byte) Types$Tokens.OPENBRACKET.getValue();
			pos++;
			len = compileExpr(buf, 1);
			if (errLevel != Types$ErrLevels.NONE) {
				return;
			}
			if (source.charAt(pos) != ')') {
				listener.compilerStatusUpdate(new CompilerMessage(String.format(new StringBuilder("File - ").append(fileName).append(" Line %d, Error - ')' expected").toString(), Long.valueOf(lineNumber)), lineNumber, fileName, -1));
				errLevel = Types$ErrLevels.ERROR;
				return;
			}
			buf[len++] = (byte) Types$Tokens.CLOSEBRACKET.getValue();
			pos++;
		} else {
			len = emitNumber(buf, 0, parseDecimal());
		}
		skipWhitespace();
		if (errLevel != Types$ErrLevels.NONE) {
			return;
		}
		int opPos;
		if ((opPos = emitOperator(buf, len)) > 0) {
			len = compileExpr(buf, opPos);
		}
		for (int k = 0; k < len; k++) {
			codeBuf[codePos++] = buf[k];
		}
	}

	private int compileExpr(byte[] buf, int off) {
		skipWhitespace();
		if (errLevel != Types$ErrLevels.NONE) {
			return off;
		}
		if (Character.isLetter(source.charAt(pos))) {
			if (isDigitalPort()) {
				off = emitDigitalPort(buf, off);
			} else if (isAnalogPort()) {
				off = emitAnalogPort(buf, off);
			} else if (isFlexPort()) {
				off = emitFlexPort(buf, off);
			} else if (isSerialPort()) {
				off = emitSerialPort(buf, off);
			} else if (isTcpip()) {
				off = emitTcpip(buf, off);
			} else if (isSystem()) {
				off = emitSystem(buf, off);
			} else if (isFunctionCall()) {
				if (symbol.pass == 1) {
					off += 3;
				} else {
					int savedPos = pos;
					off = compileIdentifier(buf, off);
					pos = savedPos;
				}
				compileFunctionCall();
			} else {
				off = compileIdentifier(buf, off);
			}
		} else if (source.charAt(pos) == '%') {
			off = emitNumber(buf, off, parseBinary());
		} else if (source.charAt(pos) == '$') {
			off = emitNumber(buf, off, parseHex());
		} else if (source.charAt(pos) == '0' && source.charAt(pos + 1) == 'x') {
			off = emitNumber(buf, off, parseHex());
		} else if (source.charAt(pos) == '\'') {
			off = emitNumber(buf, off, parseCharConst());
		} else if (!Character.isDigit(source.charAt(pos)) && source.charAt(pos) != '-') {
			if (source.charAt(pos) != '(') {
				listener.compilerStatusUpdate(new CompilerMessage(String.format(new StringBuilder("File - ").append(fileName).append(" Line %d, Error - Rvalue expected").toString(), Long.valueOf(lineNumber)), lineNumber, fileName, -1));
				errLevel = Types$ErrLevels.ERROR;
				return off;
			}
			buf[off++] = (byte) Types$Tokens.OPENBRACKET.getValue();
			pos++;
			off = compileExpr(buf, off);
			if (errLevel != Types$ErrLevels.NONE) {
				return off;
			}
			if (source.charAt(pos) != ')') {
				listener.compilerStatusUpdate(new CompilerMessage(String.format(new StringBuilder("File - ").append(fileName).append(" Line %d, Error - ')' expected").toString(), Long.valueOf(lineNumber)), lineNumber, fileName, -1));
				errLevel = Types$ErrLevels.ERROR;
				return off;
			}
			buf[off++] = (byte) Types$Tokens.CLOSEBRACKET.getValue();
			pos++;
		} else {
			off = emitNumber(buf, off, parseDecimal());
		}
		skipWhitespace();
		if (errLevel != Types$ErrLevels.NONE) {
			return off;
		}
		int opPos;
		if ((opPos = emitOperator(buf, off)) > 0) {
			off = compileExpr(buf, opPos);
		}
		return off;
	}

	private boolean isDigitalPort() {
		int start = pos;
		boolean found = false;
		String name = readAlphaIdentifier();
		if (symbol.Exists(Types$SymTypes.DIGITALPORT, name)) {
			found = true;
		}
		pos = start;
		return found;
	}

	private String readAlphaIdentifier() {
		StringBuilder builder = new StringBuilder();
		skipWhitespace();
		if (errLevel != Types$ErrLevels.NONE) {
			return "";
		}
		if (Character.isLetter(source.charAt(pos))) {
			builder.append(source.charAt(pos++));
			while (IsTextChar(source.charAt(pos))) {
				builder.append(source.charAt(pos++));
			}
			return builder.toString();
		}
		return "";
	}

}
