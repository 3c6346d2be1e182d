package compiler;

public class DSCompiler extends CompilerBase{

	private String fileName = "";
	private final String input;
	private final StringBuilder lstbuf = new StringBuilder();
	
	private int bufSize = 512;
	private int pcodeSize = 0x4000;
	private int baseAddress2 = 0x4200;

	private static int stackVarTop;
	private static int threadCount;

	private int scopedBase;
	private String currentFunc;

	private int wordSize = 2;
	private int longSize = 4;

	private static int codeBufPos;
	private static int lowVarTop;
	private static int midVarTop;
	private static int highVarTop;

	private final byte[] data_buf;
	private final byte[] codeBuf;

	private long lineNumber;
	private long fileSize;
	private int pos;
	private int bufPtr;
	private int cmdPos;
	private int argPos;
	private int codeLen;

	private final byte[] ROMBuf;
	private final byte moduleId;

	private Types.ErrLevels err;

	private boolean hasWarning = false;
	private boolean done = false;
	
	private boolean IsStringSymbol(){
		int oldPos;
		String varName;

		oldPos = pos;

		varName = readIdentifier2();
		pos = oldPos;

		if (err != Types.ErrLevels.NONE){
			return false;	
		}
	
		if (symbol.Exists(Types.SymTypes.STRING, varName)){
			return true;
		}
	
		// outside the main scope a name may also be local to the current function
		if (scopedBase != 1){
			String tmp = String.format("%s_%s_", currentFunc, varName);
	
			if (symbol.Exists(Types.SymTypes.STRING, tmp)){
				return true;
			}
			if (symbol.Exists(Types.SymTypes.STRINGREF, tmp)){
				return true;
			}
		}
	
		return false;
	}

	private int EmitStringRef(byte[] buf, int pos){

		StringBuilder varName = new StringBuilder();
		String tmp;
		int val;
		SkipWhitespace();

		if (err != Types.ErrLevels.NONE) return pos;
	
		while (IsTextChar(input.charAt(this.pos))){
			varName.append(input.charAt(this.pos++));
		}
	
		tmp = String.format("%s_%s_", currentFunc, varName.toString());

	    if (symbol.Exists(Types.SymTypes.STRING, varName.toString())){
		  buf[pos++] = (byte) Types.Tokens.STRING.getValue();
		  val = (int) symbol.GetVal(Types.SymTypes.STRING, varName.toString());
		  buf[pos++] = (byte) (val >> 16);
		  buf[pos++] = (byte) (val >> 8);
		  buf[pos++] = (byte) (val & 0xff);
	    }else if (symbol.Exists(Types.SymTypes.STRINGREF, tmp)){
		  buf[pos++] = (byte) Types.Tokens.STRINGREF.getValue();
		  val = (int) symbol.GetVal(Types.SymTypes.STRINGREF, tmp);
		  buf[pos++] = (byte) (val >> 16);
		  buf[pos++] = (byte) (val >> 8);
		  buf[pos++] = (byte) (val & 0xff);
	    }else if (symbol.Exists(Types.SymTypes.STRING, tmp)){
		  buf[pos++] = (byte) Types.Tokens.STRING.getValue();
		  val = (int) symbol.GetVal(Types.SymTypes.STRING, tmp);
		  buf[pos++] = (byte) (val >> 16);
		  buf[pos++] = (byte) (val >> 8);
		  buf[pos++] = (byte) (val & 0xff);
	    }else{
		  listener.compilerStatusUpdate(new CompilerMessage(String.format("File - " + fileName + " Line %d, Error - Unknown variable - %s",
			 lineNumber, varName.toString()), lineNumber, fileName, -1));
		    err = Types.ErrLevels.ERROR;
	    }
	
	    return pos;
	}

	private int EmitArrRef(byte[] buf, int pos){

		StringBuilder varName = new StringBuilder();
		String tmp;
		int val;
	
		SkipWhitespace();
		if (err != Types.ErrLevels.NONE) return pos;
	
		while (IsTextChar(input.charAt(this.pos))){
			varName.append(input.charAt(this.pos++));
		}
	
		tmp = String.format("%s_%s_", currentFunc, varName.toString());

		if (symbol.Exists(Types.SymTypes.ARRAYREF, tmp)){
			buf[pos++] = (byte) Types.Tokens.ARRAYREF.getValue();

			val = (int) symbol.GetVal(Types.SymTypes.ARRAYREF, tmp);
			buf[pos++] = (byte) (val >> 16);
			buf[pos++] = (byte) (val >> 8);
			buf[pos++] = (byte) (val & 0xff);
		}else if (symbol.Exists(Types.SymTypes.STKVAR, tmp)){
			buf[pos++] = (byte) Types.Tokens.ARRAY.getValue();

			val = (int) symbol.GetVal(Types.SymTypes.STKVAR, tmp);
			buf[pos++] = (byte) ((val >> 16) | 0xc0);
			buf[pos++] = (byte) (val >> 8);
			buf[pos++] = (byte)(val & 0xff);
		}else if (symbol.Exists(Types.SymTypes.VAR, varName.toString())){
			buf[pos++] = (byte) Types.Tokens.ARRAY.getValue();

			val = (int)symbol.GetVal(Types.SymTypes.VAR, varName.toString());
			buf[pos++] = (byte) (val >> 16);
			buf[pos++] = (byte) (val >> 8);
			buf[pos++] = (byte) (val & 0xff);
		}else{
			listener.compilerStatusUpdate(new CompilerMessage(
				String.format("File - " + fileName + " Line %d, Error - Unknown variable - %s", lineNumber, varName.toString()), 
					lineNumber, fileName, -1));
				err = Types.ErrLevels.ERROR;
		}
		return pos;
	}

	private void CompileStringCmd(boolean advanced){

		StringBuilder varName = new StringBuilder();
		byte tok;
		String symName;

		SkipWhitespace();
		if (err != Types.ErrLevels.NONE) return;
	
		while (IsTextChar(input.charAt(this.pos))){
			varName.append(input.charAt(this.pos++));
		}
	
		boolean isGood = false;
		symName = varName.toString();
		tok = (byte) Types.Tokens.STRING.getValue();
	
		int val32 = (int) symbol.GetVal(Types.SymTypes.STRING, symName);
	
		// outside the main scope a name may also be local to the current function
		if (scopedBase != 1){
			String tmp = String.format("%s_%s_", currentFunc, varName.toString());
	
			if (symbol.Exists(Types.SymTypes.STRING, tmp)){
				symName = tmp;
				val32 = (int) symbol.GetVal(Types.SymTypes.STRING, symName);
				isGood = true;
			}
			if (symbol.Exists(Types.SymTypes.STRINGREF, tmp)){
				symName = tmp;
				tok = (byte) Types.Tokens.STRINGREF.getValue();
				val32 = (int) symbol.GetVal(Types.SymTypes.STRINGREF, symName);
				isGood = true;
			}
		}
	
		if (!isGood && symbol.Exists(Types.SymTypes.STRING, symName)){
			isGood = true;
		}
	
		if (isGood){
			int pBuf = codeBufPos;
			codeBuf[codeBufPos++] = tok;
			codeBuf[codeBufPos++] = (byte) (val32 >> 16);
			codeBuf[codeBufPos++] = (byte) (val32 >> 8);
			codeBuf[codeBufPos++] = (byte) (val32 & 0xff);

			SkipWhitespace();
			if (input.charAt(this.pos) == '.'){
				if (!advanced){
					listener.compilerStatusUpdate(new CompilerMessage(
						String.format("File - " + fileName + " Line %d, Error - Sub Command not permitted here - %s", 
						lineNumber, symName), lineNumber, fileName, -1));
					err = Types.ErrLevels.ERROR;
					return;
				}
	
				codeBuf[pBuf] = (byte) Types.Tokens.STRINGSECTION.getValue();
	
				this.pos++;
				SkipWhitespace();

				varName.setLength(0);
	
				while (IsTextChar(input.charAt(this.pos))){
					varName.append(input.charAt(this.pos++));
				}

				switch(varName.toString()){
					case "ToUpper":
						codeBuf[codeBufPos++] = (byte) Types.SubCmds.TOUPPER.getValue();
						ParseOptionalArgs();
						break;
					case "ToLower":
						codeBuf[codeBufPos++] = (byte) Types.SubCmds.TOLOWER.getValue();
						ParseOptionalArgs();
						break;
					case "Mid":
						codeBuf[codeBufPos++] = (byte) Types.SubCmds.MID.getValue();
						ParseOptionalArgs();
						break;
					case "GetText":
						codeBuf[codeBufPos++] = (byte) Types.SubCmds.GETTEXT.getValue();
						if (!ExpectChar('(')) return;
			
						codeBufPos = EmitVar(codeBuf, codeBufPos);
						if (err != Types.ErrLevels.NONE) return;
			
						ExpectChar(')');
			
						break;
					default:		
						listener.compilerStatusUpdate(new CompilerMessage(String.format(
							"File - " + fileName + " Line %d, Error - Unknown Sub Command - %s", 
							lineNumber, varName.toString()), lineNumber, fileName, -1));
						err = Types.ErrLevels.ERROR;
						return;
				}
			}
		}else{
			listener.compilerStatusUpdate(new CompilerMessage(String.format(
				"File - " + fileName + " Line %d, Error - Unknown Symbol - %s", 
				lineNumber, symName), lineNumber, fileName, -1));
			err = Types.ErrLevels.ERROR;
		}
	}
	
	private void ParseOptionalArgs(){
	
		if (!ExpectChar('(')) return;
	
		SkipWhitespace();
	
		if(input.charAt(pos) != ')'){
			CompileRvalue();
			SkipWhitespace();
	
			if(input.charAt(pos) == ','){
				pos++;
				CompileRvalue();
			}else{
				codeBufPos = EmitNumber(codeBuf, codeBufPos ,0L);
			}
		}else{
			codeBufPos = EmitNumber(codeBuf, codeBufPos, 0L);
			codeBufPos = EmitNumber(codeBuf, codeBufPos, 0L);
		}
	
		ExpectChar(')');
	}

	private String DeclareVar(int sType, int varSize){

		int base = 0;
		String tmpName;
		String varName;
		int dims;
		int size;
		int size_elem = 1;
		int dimTokPos = 0;
		int maxAlloc = 0;
		
		dims = 0;
		switch(sType){
			case 1:
				base = lowVarTop;
				maxAlloc = 512;
				break;
			case 2:
				base = midVarTop;
				maxAlloc = 16896;
				break;
			case 4:  //stack variable
				base = stackVarTop;
				maxAlloc = 10000;
				break;
			default:
				base = highVarTop;
				maxAlloc = 65536;
				break;
		}
		
		varName = readIdentifier();
		tmpName = varName;
		
		if (sType == 4){
			tmpName = String.format("%s_%s_", currentFunc, varName);
		}
		
		if (err != Types.ErrLevels.NONE) return tmpName;
		
		SkipWhitespace();
		if (input.charAt(this.pos) == '['){  //array
			int tmpSize;
			
			if (sType == 4){
				codeBuf[codeBufPos++] = (byte) Types.Tokens.CREATEARRAY.getValue();
				codeBuf[codeBufPos++] = (byte) ((base >> 16) | 0xc0);
				codeBuf[codeBufPos++] = (byte) (base >> 8);
				codeBuf[codeBufPos++] = (byte) (base);
				codeBuf[codeBufPos++] = (byte) varSize;
				
				dimTokPos = codeBufPos;  //current location
				codeBufPos++;
				
			}else{
				this.data_buf[this.bufPtr++] = (byte) Types.Tokens.CREATEARRAY.getValue();
				this.data_buf[this.bufPtr++] = (byte) (base >> 16);
				this.data_buf[this.bufPtr++] = (byte) (base >> 8);
				this.data_buf[this.bufPtr++] = (byte) base;
				this.data_buf[this.bufPtr++] = (byte) varSize;
			
				dimTokPos = this.bufPtr;  //current location
				this.bufPtr++;

			}
			
			do{
				this.pos++;
				tmpSize = (int)EvalExp();
				
				if (err != Types.ErrLevels.NONE) return tmpName;
				
				size_elem = size_elem * tmpSize;
				
				if (sType == 4){
					this.codeBuf[codeBufPos++] = (byte)(tmpSize >> 8);
					this.codeBuf[codeBufPos++] = (byte)(tmpSize);
				}else{
					this.data_buf[this.bufPtr++] = (byte)(tmpSize >> 8);
					this.data_buf[this.bufPtr++] = (byte)(tmpSize);
				}
			
				dims++;
				
				SkipWhitespace();
				if ((this.input.charAt(this.pos) != ',') && (this.input.charAt(this.pos) != ']')){
					listener.compilerStatusUpdate(new CompilerMessage(
							String.format("File - " + this.fileName + " Line %d, Error - ',' or ']' expected", 
								this.lineNumber), lineNumber, fileName, -1));
					err = Types.ErrLevels.ERROR;
					
					return tmpName;
				}	
			}while(this.input.charAt(this.pos) == ',');
			this.pos++;
			
			if (sType == 4){
				this.codeBuf[dimTokPos] = (byte) dims;
			}else{
				this.data_buf[dimTokPos] = (byte) dims;
			}
			
			if (dims > 4){  //max 4 dimensions
				listener.compilerStatusUpdate(new CompilerMessage(
					String.format("File - " + fileName + " Line %d, Error - Too Many dimensions - %d, Max is 4", 
						lineNumber, dims), lineNumber, fileName, -1));
				err = Types.ErrLevels.ERROR;
				return tmpName;
			}
			
		}  //end of array
		
		if (dims == 0){
			if ((varSize == 4) && (sType != 4)){  //long word
				while ((base & 3) > 0){
					base++;
				}
			}
		}
			
		if (this.symbol.pass == 1){
			if (symbol.Exists(Types.SymTypes.VAR, tmpName)){
				listener.compilerStatusUpdate(new CompilerMessage(
					String.format("File - " + fileName + " Line %d, Error - Duplicate Symbol - %s", 
						lineNumber, varName), lineNumber, fileName, -1));
				err = Types.ErrLevels.ERROR;
				return tmpName;
			}else if (sType == 4){
				symbol.Add(new SymbolEntry(Types.SymTypes.STKVAR, tmpName, base, dims, varSize));
			}else{
				symbol.Add(new SymbolEntry(Types.SymTypes.VAR, tmpName, base, dims, varSize));
			}
		}
	
		lstbuf.append(String.format("%04X   %s\n", base, tmpName));  //print base address
	
		if (dims > 0){   //array
			size = base + (size_elem * varSize) + (dims * 2 + 2);
		}else{
			size = base + varSize;
		}
		
		if (size > maxAlloc){
			listener.compilerStatusUpdate(new CompilerMessage(String.format(
				"File - " + this.fileName + " Line %d, Error - Not enough remaining memory to allocate var - %d Required of %d Available", 
					this.lineNumber, size, maxAlloc), lineNumber, fileName, -2));
			err = Types.ErrLevels.ERROR;
		}
		
		switch(sType){
			case 1:
				lowVarTop = size;
				break;
			case 2:
				midVarTop = size;
				break;
			case 3:
				highVarTop = size;
				break;
			default:
				stackVarTop = size;
				break;
		}
			
		return tmpName;
	}

	private long EvalExp(){
		long accum = 0;
		long operand = 0;
		Types.Tokens operator = Types.Tokens.ZILCH;
		SkipWhitespace();
	
		if (err != Types.ErrLevels.NONE) return 0;
	
		if(input.charAt(pos) == '('){
			pos++;
			accum = EvalExp();
	
			if (err != Types.ErrLevels.NONE) return 0;
	
			if(!ExpectChar(')')){
				return 0;
			}
		}else if (input.charAt(pos) == '%'){
			accum = parseBinary();
		}else if (input.charAt(pos) == '$'){
			accum = parseHex();
		}else if((input.charAt(pos) == '0') && (input.charAt(pos+1) == 'x')){
			accum = parseHex();
		}else if (Character.isDigit(input.charAt(pos)) || (input.charAt(pos) == '-')){
			accum = parseDecimal();
		}else if (Character.isLetter(input.charAt(pos))){
			accum = EvalIdentifier();
		}
	
		if (err != Types.ErrLevels.NONE) return 0;
	
		do{
			operator = ReadOperator();
	
			if (operator != Types.Tokens.ZILCH){
				SkipWhitespace();
	
				if(input.charAt(pos) == '('){
					pos++;
					operand = EvalExp();
	
					if (err != Types.ErrLevels.NONE) return 0;
	
					if(!ExpectChar(')')){
						return 0;
					}
				}else if (input.charAt(pos) == '%'){
					operand = parseBinary();
				}else if (input.charAt(pos) == '$'){
					operand = parseHex();
				}else if((input.charAt(pos) == '0') && (input.charAt(pos+1) == 'x')){
					operand = parseHex();
				}else if (Character.isDigit(input.charAt(pos)) || (input.charAt(pos) == '-')){
					operand = parseDecimal();
				}else if (Character.isLetter(input.charAt(pos))){
					operand = EvalIdentifier();
				}
	
				if (err != Types.ErrLevels.NONE) return 0;
	
				switch(operator){
					case PLUS:
						accum = accum + operand;
						break;
					case MINUS:
						accum = accum - operand;
						break;
					case MULTIPLY:
						accum = accum * operand;
						break;
					case DIVIDE:
						accum = accum / operand;
						break;
					case MODULUS:
						accum = accum % operand;
						break;
					case AND:
						accum = accum & operand;
						break;
					case OR:
						accum = accum | operand;
						break;
					case XOR:
						accum = accum ^ operand;
						break;
					case SHIFTLEFT:
						accum = accum << operand;
						break;
					case SHIFTRIGHT:
						accum = accum >> operand;
						break;
					default:
						break;
				}
			}
		}while(operator != Types.Tokens.ZILCH);
	
		return accum;
	}

	private long EvalIdentifier(){
		StringBuilder name = new StringBuilder();
		SkipWhitespace();
	
		if (err != Types.ErrLevels.NONE) return 0;
	
		while (IsTextChar(input.charAt(this.pos))){
			name.append(input.charAt(this.pos++));
		}
	
		if (symbol.Exists(Types.SymTypes.CONST, name.toString())){
			return symbol.GetVal(Types.SymTypes.CONST, name.toString());
		}
	
		return (long) OptionValue(name.toString());
	}

	private Types.Tokens ReadOperator(){

		SkipWhitespace();
	
		if (err != Types.ErrLevels.NONE) return Types.Tokens.ZILCH;
	
		if (input.charAt(pos) == '+'){
			pos++;
			return Types.Tokens.PLUS;
		}
		if (input.charAt(pos) == '-'){
			pos++;
			return Types.Tokens.MINUS;
		}
		if (input.charAt(pos) == '*'){
			pos++;
			return Types.Tokens.MULTIPLY;
		}
		if ((input.charAt(pos) == '/') && (input.charAt(pos + 1) == '/')){
			pos += 2;
			return Types.Tokens.MODULUS;
		}
		if (input.charAt(pos) == '/'){
			pos++;
			return Types.Tokens.DIVIDE;
		}
		if (input.charAt(pos) == '&'){
			pos++;
			return Types.Tokens.AND;  //bitwise & not logical
		}
		if (input.charAt(pos) == '|'){
			pos++;
			return Types.Tokens.OR; //bitwise | not logical
		}
		if (input.charAt(pos) == '^'){
			pos++;
			return Types.Tokens.XOR;
		}
		if ((input.charAt(pos) == '<') && (input.charAt(pos + 1) == '<')){
			pos += 2;
			return Types.Tokens.SHIFTLEFT;
		}
		if ((input.charAt(pos) == '>') && (input.charAt(pos + 1) == '>')){
			pos += 2;
			return Types.Tokens.SHIFTRIGHT;
		}
	
		return Types.Tokens.ZILCH;
	}

	private long parseBracketedExp(){
		long value;
	
		SkipWhitespace();
		if (err != Types.ErrLevels.NONE) return 0;
	
		if (input.charAt(pos++) != '['){
			listener.compilerStatusUpdate(new CompilerMessage(
				String.format("File - " + fileName + " Line %d, Error - '[' expected", 
					lineNumber), lineNumber, fileName, -1));
			err = Types.ErrLevels.ERROR;
			return 0;
		}
	
		value = EvalExp();
		SkipWhitespace();
	
		if (err != Types.ErrLevels.NONE) return 0;
	
		if (input.charAt(pos++) != ']'){
			listener.compilerStatusUpdate(new CompilerMessage(
				String.format("File - " + fileName + " Line %d, Error - ']' expected", 
					lineNumber), lineNumber, fileName, -1));
			err = Types.ErrLevels.ERROR;
			return 0;
		}
	
		return value;
	}

	private int threadSize(){
		String varName;

		varName = readIdentifier();
	
		if (err != Types.ErrLevels.NONE) return 0;
	
		if (symbol.pass == 1)  return 0;
	
		if (symbol.Exists(Types.SymTypes.THREAD, varName)){
			return symbol.GetSize(Types.SymTypes.THREAD, varName);
		}
	
		listener.compilerStatusUpdate(new CompilerMessage(
			String.format("File - " + fileName + " Line %d, Error - Unknown thread - %s", 
				lineNumber, varName), lineNumber, fileName, -1));
		err = Types.ErrLevels.ERROR;
	
		return 0;
	}
}
