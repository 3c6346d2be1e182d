/*
 * Compiles the source of a threaded scripting language into one byte image: program code in
 * codeBuf, followed by a start-up section first built in dataBytes, plus a hex listing with a RAM
 * map. compile() runs compileStatements over the whole text three times with one symbol table:
 * pass 1 defines symbols and sizes, pass 2 re-records function addresses and the calls between
 * functions, and pass 3 emits the final bytes once the call tree is known. compileStatements asks
 * nextToken for one statement at a time. nextToken dispatches on the leading word and calls the
 * expression, operand, string and declaration helpers, which share the cursors pos, codePos and
 * cmdPos. Open if, select, do and for blocks sit on the stack array under stackTop, and their
 * placeholder jump addresses are filled in when the closing word arrives. Problems go to the
 * listener and set errLevel to ERROR, which the loops and helpers check before continuing.
 */
package compiler;

import java.util.ArrayList;
import java.util.List;

public class DSCompiler extends CompilerBase
{
    /**
     * Built from the whole source and the module id in the constructor; isAnyIfdefDefined asks it
     * whether a name listed in an #ifdef counts as defined.
     */
    private DefinedValues definedValues;
    /**
     * Put into every error message; starts empty and is replaced each time handleFileDirective
     * reads a file-marker line, which also restarts line counting.
     */
    private String fileName = "";

    /**
     * Read by index through pos and never changed, so all three passes scan exactly the same text.
     */
    private final String source;                            // This will contain the source parse stream
    /**
     * Each compiled statement adds one line here: address, hex bytes, padding, then its source
     * line. compile() clears it before every pass, and after pass 3 appends the start-up listing,
     * the RAM map and the stack-size table to it.
     */
    private final StringBuilder codeListing = new StringBuilder();      // This will be a cross reference ASM listing
    /**
     * Receives lines for statements whose bytes went to dataBytes; their addresses have
     * baseAddress added because that block ends up after the program.
     */
    private final StringBuilder dataListing = new StringBuilder();      // Listing of the start-up code
    /**
     * Also gets one "address   name" line for each function return slot, thread, constant and
     * serial port, not just for variables.
     */
    private final StringBuilder listing = new StringBuilder();      // RAM map listing

    /**
     * compile() restarts ramTop here at every pass, and getRamSize and getRamUsed measure from
     * this value.
     */
    private int ramBase = 16896; // RAM base address

    /**
     * Next free byte in the frame of the function or thread being compiled; reset to 0 by each
     * 'function' and 'thread' header and advanced by declareVar, local strings and reference
     * parameters. Static, so its value is shared by every DSCompiler instance, as with the other
     * static counters here.
     */
    private static int stackOffset;
    /**
     * Running parameter number of the function being declared; the pre-increment in the parameter
     * loop makes the first parameter number 1.
     */
    private static int paramsDeclared;

    /**
     * 1 at global level, 2 inside a function, 3 inside a thread. Local lookups, 'return',
     * memory-class declarations and preprocessor directives all test it.
     */
    private int scopeLevel;
    /**
     * Name of the function or thread being compiled; locals are stored under currentFunc_name_, so
     * x inside function f is the symbol "f_x_".
     */
    private String currentFunc;

    /**
     * Write index into codeBuf; at the end of compile() it is the full image length, program plus
     * start-up bytes.
     */
    private static int codePos;

    /**
     * Next free EEPROM address, counted from 0 up to the 512-byte limit used by declareVar and
     * eestring.
     */
    private static int eepromTop;
    /**
     * Next free flash-variable address; counting starts at 512 each pass, which is why the flash
     * size and usage getters subtract 512.
     */
    private static int flashTop;
    /**
     * Starts each pass at ramBase; the next pass writes its value, rounded up to a multiple of 4,
     * into the image header.
     */
    private static int ramTop; // index in memory in ram we have reached.

    /**
     * cmdPos is its write index; global arrays and strings, threads, port set-ups and network
     * settings are recorded here and copied after the program at the end of pass 3.
     */
    private final byte[] dataBytes;  // start-up code, appended after the program
    /**
     * codePos is its write index; holds the six-byte header, the program and, after pass 3, the
     * start-up bytes.
     */
    private final byte[] codeBuf; // program code
    /**
     * Incremented by skipWhitespace for every newline it passes; reset to 0 at the start of each
     * pass and by each file-marker directive.
     */
    private long lineNumber;
    private long listingLines; // counts listing lines; alternates the padding character
    /**
     * Read index into source; many helpers save and restore it so they can peek at the next word
     * without consuming it.
     */
    private int pos;
    /**
     * Write index into dataBytes; clientport, emailport and easymail symbols store its value as
     * the offset of their block.
     */
    private int cmdPos;
    /**
     * Next thread number. It is 1 at the start of a pass and is bumped once after the header, so
     * the first declared thread gets 2.
     */
    private int threadIndex;
    /**
     * Depth of the open-block stack; pushes pre-increment, so entries start at index 1 and 0 means
     * nothing is open.
     */
    private int stackTop;
    /**
     * Offset in the image where the start-up bytes will land, i.e. the program length measured in
     * the previous pass; 0 during pass 1. Added to dataBytes offsets in listings and port
     * references.
     */
    private int baseAddress;

    private final byte[] romBuf;
    /**
     * Target module code; flexport and several option words are accepted only for particular
     * modules, and an id of 0 accepts all of them.
     */
    private final byte moduleId;
    /**
     * NONE while compiling, EOF once the text is used up, ERROR after a reported problem; loops
     * and helpers stop or return early on anything but NONE.
     */
    private Types.ErrLevels errLevel;
    /**
     * True from #ifdef until #endif; a second #ifdef while it is set is rejected.
     */
    private boolean inIfdef = false;
    /**
     * Set by isCodeSkipped once a listed #ifdef name proves defined, which makes the matching
     * #else section skipped.
     */
    private boolean ifdefTaken = false;
    /**
     * Current section of the conditional block: "ifdef", "else" or "endif".
     */
    private String ifdefState = "";

    /**
     * Names given to the current #ifdef, joined in the source by ||; cleared by #else and #endif.
     */
    private List<String> ifdefValues = new ArrayList<>();
    private String prefix = "";

    /**
     * Both byte areas hold 65536 bytes, the range a two-byte address can reach. Counters, scope
     * and errLevel are set up by compile(), not here.
     */
    DSCompiler(String source, int moduleId, CompilerListener listener) {
        this.moduleId = (byte) moduleId;
        this.definedValues = new DefinedValues(source, this.moduleId);

        this.romBuf = new byte[8];

        this.dataBytes= new byte[65536];
        this.codeBuf = new byte[65536];

        // listingLines starts odd and each listed line increments it first, so the first line is
        // padded with spaces and the next with dots.
        this.listingLines= 1L;
        this.lineNumber =  1L;
        this.source =source;

        this.listener =listener;
    }

    /**
     * Call only after compile() has run: errLevel is first assigned there.
     */
    public int getErrLevel()
    {
      return this.errLevel.getValue();
    }

    /**
     * Returns the whole 65536-byte working buffer itself; only the first getProgramSize() bytes
     * form the image.
     */
    public byte[] getPcode() {
        return this.codeBuf;
    }

    public String getMap() {
        return this.codeListing.toString();
    }

    public int getProgramSize() {
        return this.codePos;
    }

    /**
     * Integer percentage of the 65536-byte code space, rounded down: 6553 bytes gives 9.
     */
    public int getProgramUsed()
    {
        int intSize = this.codePos * 100;
        return intSize / 65536;

    }

    /**
     * Bytes of RAM allocated above ramBase by the last pass.
     */
    public int getRamSize() {
        return ramTop-ramBase;
    }

    /**
     * Percentage of 65536 bytes, rounded down: 3277 bytes above ramBase gives 5.
     */
    public int getRamUsed() {
        int intSize = (ramTop-ramBase) * 100;
        return intSize / 65536;
    }

    public int getEEpromSize() {
        return eepromTop;
    }

    /**
     * Percentage of the 512-byte EEPROM: 128 bytes gives 25.
     */
    public int getEEpromUsed() {
        int intSize = eepromTop * 100;
        return intSize / 512;
    }

    /**
     * Flash variables are allocated upward from 512, so the size is flashTop minus that start.
     */
    public int getFlashVarSize() {
        return flashTop-512;
    }

    /**
     * Percentage of 16384 bytes, the room between the start at 512 and the 16896 limit declareVar
     * uses for flash.
     */
    public int getFlashVarUsed() {
        int intSize = (flashTop-512)* 100;
        return intSize / 16384;
    }

    /**
     * Runs the three passes and leaves the image in codeBuf and the listing in codeListing; true
     * only when pass 3 ends at EOF with no error or open block. Every pass reparses the whole
     * source: pass 1 defines symbols, pass 2 re-records function addresses and calls, pass 3 emits
     * with everything known. Pass 2 starts only when pass 1 reached EOF with scopeLevel back at 1,
     * and pass 3 only when pass 2 left no error or open block.
     */
    public boolean compile() {
        this.codeListing.setLength(0);
        this.dataListing.setLength(0);
        this.listing.setLength(0);
        // Empty source is rejected before any counter is touched, so the getters still reflect the
        // previous compile.
        if(source.length()== 0)
        {

            listener.compilerStatusUpdate(new CompilerMessage("Error - No code to compile!", 0L, this.fileName, CompilerMessage.SYNTAX_ERROR));
            return false;
        }

        // The symbol table is emptied only here, so pass 1's symbols remain visible to passes 2
        // and 3; that is why the duplicate-symbol checks run in pass 1 alone.
        this.symbol.Clear();
        codePos = 0;
        this.scopeLevel = 1;
        cmdPos = 0;
        baseAddress = 0;
        threadIndex = 1;
        pos = 0;
        stackTop = 0;
        ramTop =  ramBase;
        eepromTop =   0;
        flashTop =    512;
        lineNumber = 0L;
        // symbol.pass is read throughout the compiler to decide whether to add symbols (1),
        // re-record function addresses and record calls (2), or emit the final call operands.
        this.symbol.pass = 1;

        this.errLevel = Types.ErrLevels.NONE;

        // Pass 1 writes a six-byte placeholder header: thread count, two zero bytes, then GOTO
        // with a zero address. Passes 2 and 3 write six bytes in the same positions with real
        // values, so code offsets line up between passes.
        codeBuf[codePos++] = (byte)threadIndex;
        codeBuf[codePos++] = 0;
        codeBuf[codePos++] = 0;
        codeBuf[codePos++] = (byte)Types.Tokens.GOTO.getValue();
        codeBuf[codePos++] = 0;
        codeBuf[codePos++] = 0;
        threadIndex++;

        compileStatements();
        if (checkUnclosedBlocks())
            return false;
        // Ends pass 1's start-up stream; the byte is overwritten when pass 2 restarts cmdPos at 0.
        this.dataBytes[this.cmdPos++] = (byte)Types.Tokens.RUNSCHEDULER.getValue();
        if(this.errLevel== Types.ErrLevels.EOF)
        {
            // A function or thread still open at EOF leaves scopeLevel at 2 or 3 and is reported
            // as an unexpected end of file.
            if(this.scopeLevel != 1) {
                this.listener.compilerStatusUpdate(new CompilerMessage(String.format("File - " + this.fileName + " Line %d, Error - Unexpected End of File", this.lineNumber), this.lineNumber, this.fileName, CompilerMessage.SYNTAX_ERROR));
                this.errLevel = Types.ErrLevels.ERROR;
                return false;
            }

            // Listings from pass 1 are discarded; only the final pass's text is kept.
            codeListing.setLength(0);
            dataListing.setLength(0);
            listing.setLength(0);
            errLevel = Types.ErrLevels.NONE;

            // Pass 1's code length becomes the start-up offset, so the header GOTO can target it
            // before pass 2 emits any statement.
            baseAddress =codePos;
            cmdPos =0;
            codePos =0;
            int startPos =0;
            int startCmd =cmdPos;
            // First header byte: the thread counter left by pass 1, one more than the last thread
            // number handed out.
            codeBuf[codePos++]=(byte)threadIndex;
            listNote(startPos,  startCmd, "Compiler added: Number of threads in 1st program byte \n");

            startPos = codePos;
            startCmd =cmdPos;
            // RAM top is rounded up to a multiple of 4 before it goes into the header: 16901
            // becomes 16904, written as 0x42 then 0x08.
            while((ramTop & 0x3)>0)
                ramTop +=1;

            codeBuf[codePos++]=(byte)(ramTop >> 8);
            codeBuf[codePos++]=(byte)ramTop ;

            listNote(startPos,  startCmd, "Compiler added: Top of RAM index \n");

            // Counters restart for pass 2 only after the header has captured pass 1's totals.
            threadIndex = 1;
            pos = 0;
            stackTop = 0;
            ramTop =  ramBase;
            eepromTop = 0;
            flashTop = 512;
            lineNumber = 0L;
            symbol.pass =2;

            startPos = codePos;
            startCmd =cmdPos;
            // Jump from the program's head to the start-up bytes, which are appended after the
            // program once pass 3 finishes.
            codeBuf[codePos++] =(byte)Types.Tokens.GOTO.getValue();
            codeBuf[codePos++] = (byte)(baseAddress >> 8);
            codeBuf[codePos++] = (byte)(baseAddress);
            listNote(startPos,  startCmd, "Compiler added:  Jump to start-up code \n\n");

            threadIndex++;
            // Pass 2: each function header calls SetVal with this pass's address, and every call
            // records its caller through addCallToFunction.
            compileStatements();
            if (checkUnclosedBlocks())
                return false;

            try {
                // Builds the call tree from the calls pass 2 recorded; a recursive chain raises
                // DSRecursiveError, each of whose function names is reported before the compile
                // fails. Pass 3's thread headers read GetTotalStackSize after this has run.
                this.symbol.calculateCallTree();
            }
            catch (DSRecursiveError ex) {

                for(String error: (List<String>) ex.getFunctionNames())
                {
                    listener.compilerStatusUpdate(new CompilerMessage(error, 0L,this.fileName,CompilerMessage.WARNING));
                }
                this.errLevel = Types.ErrLevels.ERROR;
                return false;
            }

            codeListing.setLength(0);
            dataListing.setLength(0);
            listing.setLength(0);
            errLevel = Types.ErrLevels.NONE;

            // Pass 2's code length becomes the start-up offset for pass 3, and the header is
            // rebuilt from pass 2's thread count and RAM top.
            baseAddress =codePos;
            cmdPos =0;
            codePos =0;
            startPos =0;
            startCmd =cmdPos;
            codeBuf[codePos++]=(byte)threadIndex;
            listNote(startPos,  startCmd, "Compiler added: Number of threads in 1st program byte \n");

            startPos = codePos;
            startCmd =cmdPos;
            while((ramTop & 0x3)>0)
                ramTop +=1;

            codeBuf[codePos++]=(byte)(ramTop >> 8);
            codeBuf[codePos++]=(byte)ramTop ;

            listNote(startPos,  startCmd, "Compiler added: Top of RAM index \n");

            threadIndex = 1;
            pos = 0;
            stackTop = 0;
            ramTop =  ramBase;
            eepromTop = 0;
            flashTop = 512;
            lineNumber = 0L;
            symbol.pass =3;

            startPos = codePos;
            startCmd =cmdPos;
            codeBuf[codePos++] =(byte)Types.Tokens.GOTO.getValue();
            codeBuf[codePos++]=(byte)(baseAddress >> 8);
            codeBuf[codePos++]=(byte)(baseAddress);
            listNote(startPos,  startCmd, "Compiler added:  Jump to start-up code \n\n");

            threadIndex++;

            // Pass 3 is the emitting pass; its error state is examined only after the image has
            // been assembled below.
            compileStatements();

            startPos = codePos;
            startCmd =cmdPos;
            // The final start-up stream ends with RUNSCHEDULER.
            this.dataBytes[cmdPos++] = (byte)Types.Tokens.RUNSCHEDULER.getValue();

            listNote(startPos,  startCmd, "Compiler added: Run scheduler code \n");

            // Append the start-up code after the program
            pos=0;
            // Copies every start-up byte onto the end of the program, leaving codePos at the total
            // image length that getProgramSize reports; pos is reused as the copy index.
            for(;cmdPos>pos;pos++)
                codeBuf[codePos++]=this.dataBytes[pos];

            // Finished listing order: program lines, start-up code, RAM map, then each function's
            // total stack in bytes from the call tree.
            this.codeListing.append("\nStart up Code:\n");
            this.codeListing.append(this.dataListing.toString());
            this.codeListing.append("\nRam map:\n");
            this.codeListing.append(this.listing.toString());
            this.codeListing.append("\nFunction stack sizes:\n");
            for(FunctionCallTree callTree: this.symbol.getAllFunctionRefs())
            {
                this.codeListing.append(callTree.name+" - "+ callTree.total_stack +" bytes\n");
            }

            if (checkUnclosedBlocks())
                return false;

            // Success needs pass 3 to have ended at EOF; an ERROR set during pass 3 falls through
            // to false.
            if(this.errLevel== Types.ErrLevels.EOF)
                return true;


        }
        return false;
    }

    /**
     * Returns true when compilation must stop: an error is already set, or a block is still open.
     * Only the innermost open block is reported; lineNumber is moved to the line where that block
     * started so the message points at it, and errLevel becomes ERROR.
     */
    private boolean checkUnclosedBlocks() {
        if(this.errLevel == Types.ErrLevels.ERROR)
            return true;

        // The stack entry is examined only when at least one block is open.
        if(this.stackTop > 0)

            switch(this.stack[this.stackTop].token) {
                case DO:
                    this.lineNumber = this.stack[this.stackTop].lineCnt;
                    this.listener.compilerStatusUpdate(new CompilerMessage(String.format("File - " + this.fileName + " Line %d, Error - 'do' without closing 'loop'", this.lineNumber), this.lineNumber, this.fileName, CompilerMessage.SYNTAX_ERROR));
                    this.errLevel = Types.ErrLevels.ERROR;
                    return true;
                case DOWHILE:
                    this.lineNumber = this.stack[this.stackTop].lineCnt;
                    this.listener.compilerStatusUpdate(new CompilerMessage(String.format("File - " + this.fileName + " Line %d, Error - 'do/while' without closing 'loop'", this.lineNumber), this.lineNumber, this.fileName, CompilerMessage.SYNTAX_ERROR));
                    this.errLevel = Types.ErrLevels.ERROR;
                    return true;
                case DOUNTIL:
                    this.lineNumber = this.stack[this.stackTop].lineCnt;
                    this.listener.compilerStatusUpdate(new CompilerMessage(String.format("File - " + this.fileName + " Line %d, Error - 'do/until' without closing 'loop'", this.lineNumber), this.lineNumber, this.fileName, CompilerMessage.SYNTAX_ERROR));
                    this.errLevel = Types.ErrLevels.ERROR;
                    return true;
                case FOR:
                    this.lineNumber = this.stack[this.stackTop].lineCnt;
                    this.listener.compilerStatusUpdate(new CompilerMessage(String.format("File - " + this.fileName + " Line %d, Error - 'for' without closing 'next'", this.lineNumber), this.lineNumber, this.fileName, CompilerMessage.SYNTAX_ERROR));
                    this.errLevel = Types.ErrLevels.ERROR;
                    return true;
                case SELECT:
                    this.lineNumber = this.stack[this.stackTop].lineCnt;
                    this.listener.compilerStatusUpdate(new CompilerMessage(String.format("File - " + this.fileName + " Line %d, Error - 'select' without closing 'endselect'", this.lineNumber), this.lineNumber, this.fileName, CompilerMessage.SYNTAX_ERROR));
                    this.errLevel = Types.ErrLevels.ERROR;
                    return true;
                case IF:
                    this.lineNumber = this.stack[this.stackTop].lineCnt;
                    this.listener.compilerStatusUpdate(new CompilerMessage(String.format("File - " + this.fileName + " Line %d, Error - 'if/then' without closing 'endif'", this.lineNumber), this.lineNumber, this.fileName, CompilerMessage.SYNTAX_ERROR));
                    this.errLevel = Types.ErrLevels.ERROR;
                    return true;
                case ELSEIF:
                    this.lineNumber = this.stack[this.stackTop].lineCnt;
                    this.listener.compilerStatusUpdate(new CompilerMessage(String.format("File - " + this.fileName + " Line %d, Error - 'elseif' without closing 'endif'", this.lineNumber), this.lineNumber, this.fileName, CompilerMessage.SYNTAX_ERROR));
                    this.errLevel = Types.ErrLevels.ERROR;
                    return true;
                case ELSE:
                    this.lineNumber = this.stack[this.stackTop].lineCnt;
                    this.listener.compilerStatusUpdate(new CompilerMessage(String.format("File - " + this.fileName + " Line %d, Error - 'else' without closing 'endif'", this.lineNumber), this.lineNumber, this.fileName, CompilerMessage.SYNTAX_ERROR));
                    this.errLevel = Types.ErrLevels.ERROR;
                    return true;
                case CASE:
                    this.lineNumber = this.stack[this.stackTop].lineCnt;
                    this.listener.compilerStatusUpdate(new CompilerMessage(String.format("File - " + this.fileName + " Line %d, Error - 'case' without closing 'endselect'", this.lineNumber), this.lineNumber, this.fileName, CompilerMessage.SYNTAX_ERROR));
                    this.errLevel = Types.ErrLevels.ERROR;
                    return true;
                case CASEELSE:
                    this.lineNumber = this.stack[this.stackTop].lineCnt;
                    this.listener.compilerStatusUpdate(new CompilerMessage(String.format("File - " + this.fileName + " Line %d, Error - 'else' without closing 'endselect'", this.lineNumber), this.lineNumber, this.fileName, CompilerMessage.SYNTAX_ERROR));
                    this.errLevel = Types.ErrLevels.ERROR;
                    return true;
            }

        return false;
    }


    /**
     * Statement loop for one pass: each round compiles one statement through nextToken and lists
     * the bytes it produced. It returns as soon as errLevel is ERROR, and otherwise ends with
     * errLevel EOF after writing a closing self-jump and checking that a thread named main exists.
     */
    private void compileStatements() {
        for (int i = 0; i < 8; i++)
            this.romBuf[i] = 0;

        int codeSize;

        while(this.errLevel == Types.ErrLevels.NONE) {
                // Skip whitespace/comments
            int romIndex =this.pos;
            // If only blanks and comments remain, the EOF flag is cleared and pos rewound so the
            // loop still makes one more nextToken call; that call meets EOF itself, and the
            // end-of-file branch below emits the closing jump.
            this.skipWhitespace();
            if(this.errLevel == Types.ErrLevels.EOF)
            {
                this.errLevel = Types.ErrLevels.NONE;
                pos=romIndex;
            }

            // srcPos, codeSize and romIndex mark where this statement starts in the source, in
            // codeBuf and in dataBytes, so listSource prints exactly the bytes this statement
            // added.
            int srcPos = this.pos;

            codeSize = this.codePos;

            romIndex = this.cmdPos;

            this.nextToken();

           // Text skipped by #ifdef produces no listing lines.
           if(!isCodeSkipped())
                listSource(codeSize, romIndex, srcPos);

            // At end of file, end with a jump to itself and check that 'main' exists
            if(this.errLevel== Types.ErrLevels.EOF)
            {
                // For example, at codePos 0x0120 the bytes written are GOTO, 0x01, 0x20, a jump to
                // that same GOTO.
                codeSize = this.codePos;
                int codePtr = this.codePos;

                this.codeBuf[this.codePos++] = (byte)Types.Tokens.GOTO.getValue();
                this.codeBuf[this.codePos++] = (byte)(codeSize >> 8);
                this.codeBuf[this.codePos++] = (byte)(codeSize);

                this.listBytes(codePtr, romIndex);
                this.codeListing.append('\n');
                // Checked at the end of every pass, after the whole source has been read, so main
                // may be declared anywhere in the text.
                if(!this.symbol.Exists(Types.SymTypes.THREAD,"main")) {
                    this.listener.compilerStatusUpdate(new CompilerMessage("Error - Cannot find 'main' ", 0L, this.fileName, CompilerMessage.SYNTAX_ERROR));
                    this.errLevel = Types.ErrLevels.ERROR;
                }
            }
            if(this.errLevel == Types.ErrLevels.ERROR)
                return;
        }

    }

    /**
     * Appends one listing line: four hex digits of address, each byte as two hex digits and a
     * space, padding up to column 80, then the source line from srcPos through its newline.
     * Program bytes go to codeListing; if only start-up bytes were written they go to dataListing
     * at romStart plus baseAddress; with no bytes the line is padding and source. Four bytes, for
     * example, end at column 5+12=17 and get 63 padding characters.
     */
    private void listSource(int codeStart,int romStart, int srcPos) {
        int column = 5;
        this.listingLines += 1L;// alternate padding character per line
        // listingLines has already advanced, so a call at the end of the text still flips the
        // padding character.
        if(srcPos >= this.source.length())
            return;

        if(this.codePos > codeStart) {
            this.codeListing.append(String.format("%04X ", codeStart));
            // Column starts at 5 for the address and grows by 3 per byte; from 25 bytes on it
            // reaches 80 and no padding is added.
            for(int y = codeStart; y < this.codePos; column += 3) {
                this.codeListing.append(String.format("%02X ", this.codeBuf[y]));
                ++y;
            }

            while(column < 80) {
                if((this.listingLines & 1L) == 0L)
                    this.codeListing.append(' ');
                else
                    this.codeListing.append('.');
                ++column;
            }
            char c;
            // Copies the source line up to and including its newline, or up to the end of the
            // text.
            do {
                c = this.source.charAt(srcPos++);
                this.codeListing.append(c);
            }  while(c != '\n' && srcPos != this.source.length());
            // A final source line without a newline gets one, so the sections appended later start
            // on their own line.
            if (srcPos==this.source.length())
                this.codeListing.append('\n');
        }
        else if(cmdPos>romStart)
        {
            // Start-up bytes are listed at their final image address, their offset in dataBytes
            // plus baseAddress.
            this.dataListing.append(String.format("%04X ", romStart+baseAddress));
            for(int y=romStart; y < cmdPos; y++) {
                this.dataListing.append(String.format("%02X ", this.dataBytes[y]));
                column += 3;
            }

            while(column < 80) {
                if((this.listingLines & 1L) == 0L)
                    this.dataListing.append(' ');
                else
                    this.dataListing.append('.');
                ++column;
            }
            char c;
            do {
                c = this.source.charAt(srcPos++);
                this.dataListing.append(c);
            } while(c != '\n' && srcPos != this.source.length());

        }
        else
        {
            // With no bytes emitted, 80 padding characters fill the space where the address and
            // bytes would go.
            for(int i = 0; i < 80; i++) {
                if((this.listingLines & 1L) == 0L)
                    this.codeListing.append(' ');
                else
                    this.codeListing.append('.');
            }
            char c;
            do {
                c = this.source.charAt(srcPos++);
                this.codeListing.append(c);
            } while(c != '\n' && srcPos != this.source.length());
        }
    }

    /**
     * Lists compiler-added bytes with a note instead of source text. The note goes to codeListing
     * when codeBuf grew since codeStart, otherwise to dataListing when dataBytes grew since
     * romStart; when neither grew nothing is written.
     */
    private void listNote(int codeStart, int romStart, String note) {
        int column = 5;
        this.listingLines += 1L;// alternate padding character per line

        if(this.codePos <= codeStart)
        {
            if(cmdPos>romStart)
            {
                this.dataListing.append(String.format("%04X ", romStart+baseAddress));
                for(int y=romStart; y < cmdPos; y++) {
                    this.dataListing.append(String.format("%02X ", this.dataBytes[y]));
                    column += 3;
                }

                while(column < 80) {
                    if((this.listingLines & 1L) == 0L)
                        this.dataListing.append(' ');
                    else
                        this.dataListing.append('.');
                    ++column;
                }

                this.dataListing.append(note);
            }
            return;
        }

        this.codeListing.append(String.format("%04X ", codeStart));
        for(int y = codeStart; y < this.codePos; column += 3) {
            this.codeListing.append(String.format("%02X ", this.codeBuf[y]));
            ++y;
        }

        while(column < 80) {
            if((this.listingLines & 1L) == 0L)
                this.codeListing.append(' ');
            else
                this.codeListing.append('.');
            ++column;
        }

        this.codeListing.append(note);
    }

    /**
     * Peeks past spaces and tabs: true if something other than a comment, a line end or the end of
     * text follows on this line. pos is restored before returning. 'return' uses it to tell a bare
     * return from 'return expression'.
     */
    private boolean hasMoreOnLine() {
        int result = -1;
        int savedPos = this.pos;

        do {
            if(this.pos == this.source.length())
                result = 0;
            else if(this.source.charAt(this.pos) == ';')
                result = 0;
            else if(this.source.charAt(this.pos) == '\n')
                result = 0;
            else if(this.source.charAt(this.pos) == '\r')
                result = 0;
            else if(this.source.charAt(this.pos) == ' ')
                ++this.pos;
            else if(this.source.charAt(this.pos) == '\t')
                ++this.pos;
            else
                result = 1;
        }while(result < 0);

        this.pos = savedPos;

        return result == 1;
    }

    // This function will skip comment and white space blocks
    private void skipWhitespace() {
        // A ';' starts a comment that runs to the end of the line; each newline passed adds 1 to
        // lineNumber and ends the comment. Returns at the first other character outside a comment,
        // or sets errLevel to EOF when the text runs out, including when pos is already at the
        // end.
        boolean inComment = false;
        if(this.pos == this.source.length()) {
            this.errLevel = Types.ErrLevels.EOF;
        } else {
            do {
                if(!Character.isWhitespace(source.charAt(this.pos)) && source.charAt(this.pos) != ';' && !inComment) {
                    return;
                }

                if(this.source.charAt(this.pos) == '\n')
                {
                    this.lineNumber += 1L;
                    inComment = false;
                }

                if(this.source.charAt(this.pos) == ';') {
                    inComment = true;
                }

                ++this.pos;
            } while(this.pos != this.source.length());

            this.errLevel = Types.ErrLevels.EOF;
        }
    }

    /**
     * Shared error for EEPROM and flash declarations made inside a function or thread.
     */
    private void reportGlobalVarError() {
        this.listener.compilerStatusUpdate(new CompilerMessage(String.format("File - " + this.fileName + " Line %d, Error - Variable must be declared globally.", this.lineNumber),this.lineNumber, this.fileName, CompilerMessage.SYNTAX_ERROR ));
        this.errLevel = Types.ErrLevels.ERROR;
    }


    // -------------------------------------------------------------------------
    // Tokenizer
    // -------------------------------------------------------------------------

    /**
     * Compiles the next statement or declaration from the source stream.
     *
     * @return the token for what was compiled, or ZILCH when nothing was compiled or an error occurred
     */
    private Types.Tokens nextToken() {
        // Directives are handled before the skip test, so #else and #endif are still seen while an
        // #ifdef section is being skipped.
        if (processDirective()) {
            return Types.Tokens.ZILCH;
        }

        // Skipped text is consumed one non-blank character per call, so each position is offered
        // to processDirective in turn until a directive ends the section.
        if (isCodeSkipped()) {
            skipWhitespace();
            pos++;
            return Types.Tokens.ZILCH;
        }

        int startPos = pos;
        // The first word selects the statement; a non-letter here is reported by readIdentifier as
        // an unexpected symbol.
        String token = readIdentifier();

        if (errLevel != Types.ErrLevels.NONE) {
            return Types.Tokens.ZILCH;
        }

        // -------------------------------------------------------------------------
        // Primary statement dispatch
        // -------------------------------------------------------------------------
        switch (token) {

            // Compiles ASSERT with the line number, a serial port and an operand; see
            // compileAssert.
            case "assert" -> {
                compileAssert();
                if (errLevel != Types.ErrLevels.NONE) return Types.Tokens.ZILCH;
                return Types.Tokens.ASSERT;
            }

            // ----------------------------------------------------------------
            // Global FLASH variables (flint8 / flint16 / flint32)
            // ----------------------------------------------------------------
            case "flint8" -> {
                // sType 2 allocates from flashTop; flash and EEPROM integers are allowed only at
                // global scope.
                if (scopeLevel == 1) { declareVar(2, 1); return Types.Tokens.INT8;  }
                else { reportGlobalVarError(); return Types.Tokens.ZILCH; }
            }

            // ----------------------------------------------------------------
            // Global EE variables (eeint8 / eeint16 / eeint32)
            // ----------------------------------------------------------------
            case "eeint8" -> {
                // sType 1 allocates from eepromTop within the 512-byte limit.
                if (scopeLevel == 1) { declareVar(1, 1); return Types.Tokens.INT8;  }
                else { reportGlobalVarError(); return Types.Tokens.ZILCH; }
            }

            // ----------------------------------------------------------------
            // Integer variables  (int8 / int16 / int32)
            // Scope 1 = global, otherwise on the stack
            // ----------------------------------------------------------------
            case "int8" -> {
                // Global integers (sType 3) take RAM from ramTop; inside a function or thread
                // (sType 4) they take frame space from stackOffset, and SetStkSize keeps the
                // function's recorded frame size equal to the new offset.
                if (scopeLevel == 1) {
                    declareVar(3, 1);
                } else {
                    declareVar(4, 1);
                    symbol.SetStkSize(Types.SymTypes.FUNCTION, currentFunc, stackOffset);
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
                    symbol.SetStkSize(Types.SymTypes.FUNCTION, currentFunc, stackOffset);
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
                    symbol.SetStkSize(Types.SymTypes.FUNCTION, currentFunc, stackOffset);
                }
                return Types.Tokens.INT32;
            }

            // ----------------------------------------------------------------
            // String declarations (eestring / flstring / string)
            // ----------------------------------------------------------------
            case "eestring", "flstring", "string" -> {
                // Strings are declared as name[size]; the name is read before the scope check, so
                // a misplaced eestring or flstring still consumes it.
                String varName   = readIdentifier();
                long   evaluatedSize;
                // Determine where to allocate based on scope and keyword
                int    allocAddr;
                int    memTop;  // allocation limit for "not enough memory" check

                // Chooses the area and its limit: eestring in EEPROM (512), flstring in flash
                // (16896), string in RAM at global scope or in the current frame inside a function
                // or thread.
                switch (token) {
                    case "eestring":
                        if (scopeLevel != 1) reportGlobalVarError();
                        allocAddr = eepromTop;
                        memTop   = 512;
                        break;
                    case "flstring":
                        if (scopeLevel != 1) reportGlobalVarError();
                        allocAddr = flashTop;
                        memTop   = 16896;
                        break;
                    default: // "string"
                        if (scopeLevel == 1) {
                            allocAddr = ramTop;
                            memTop   = 65536;
                        } else {
                            allocAddr = stackOffset;
                            memTop   = 65536;
                        }
                        break;
                }

                // A scope error reported just above stops here, before any size is read or memory
                // assigned.
                if (errLevel != Types.ErrLevels.NONE) return Types.Tokens.ZILCH;

                evaluatedSize = parseStringSize();
                // Sizes below 2 are raised to 2, so string s[0] still reserves 2 bytes plus
                // overhead.
                if (evaluatedSize < 2) evaluatedSize = 2;

                // Rename with function scope qualifier if needed
                if (scopeLevel != 1) {
                    // Local strings are stored under the function-qualified name, so the same name
                    // can be reused in other functions.
                    varName = String.format("%s_%s_", currentFunc, varName);
                }

                // Symbols are added only in pass 1. Local strings store their frame offset with
                // 0xc00000 set, the marker the emitters use throughout for frame-based addresses.
                if (symbol.pass == 1) {
                    if (symbol.Exists(Types.SymTypes.STRING, varName)) {
                        listener.compilerStatusUpdate(new CompilerMessage(
                                String.format("File - %s Line %d, Error - Duplicate Symbol - %s",
                                        fileName, lineNumber, varName),
                                lineNumber, fileName, CompilerMessage.SYNTAX_ERROR));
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
                    dataBytes[cmdPos++] = (byte)(evaluatedSize >> 8);
                    dataBytes[cmdPos++] = (byte)(evaluatedSize & 0xFF);
                } else {
                    codeBuf[codePos++] = (byte) Types.Tokens.CREATESTRING.getValue();
                    codeBuf[codePos++] = (byte)((allocAddr >> 16) | 0xc0); // stack string: 3-byte address, 0xC0 MSB
                    codeBuf[codePos++] = (byte)(allocAddr >>  8);
                    codeBuf[codePos++] = (byte) allocAddr;
                    codeBuf[codePos++] = (byte)(evaluatedSize >> 8);
                    codeBuf[codePos++] = (byte)(evaluatedSize & 0xFF);
                }

                // Each string takes its size plus 4 bytes: string s[20] at 0x4210 moves the top to
                // 0x4228.
                int newAddr = (int)(allocAddr + evaluatedSize + 4);
                if (newAddr > memTop) {
                    // Flash addresses start at 512, so the message subtracts 512 from both
                    // figures: an flstring x[20] at 16890 is reported as 16402 required of 16384
                    // available.
                    if ("flstring".equals(token)) {
                        newAddr  -= 512;
                        memTop   -= 512;
                    }
                    listener.compilerStatusUpdate(new CompilerMessage(
                            String.format("File - %s Line %d, Error - Not enough remaining memory to allocate string - %d Required of %d Available",
                                    fileName, lineNumber, newAddr, memTop),
                            lineNumber, fileName, CompilerMessage.WARNING));
                    errLevel = Types.ErrLevels.ERROR;
                }

                // Advances the area the string came from; a local string also updates its
                // function's recorded frame size.
                if ("string".equals(token)) {
                    if (scopeLevel == 1) ramTop = newAddr;
                    else { stackOffset = newAddr;
                        symbol.SetStkSize(Types.SymTypes.FUNCTION, currentFunc, stackOffset); }
                } else if ("eestring".equals(token)) {
                    eepromTop = newAddr;
                } else {
                    flashTop = newAddr;
                }

                return Types.Tokens.CREATESTRING;
            }

            // ----------------------------------------------------------------
            // Thread declaration
            // thread name(eventTrigger, stackSize)
            // ----------------------------------------------------------------
            case "thread" -> {
                // Thread header: thread name(trigger[, stack size]). Its body is compiled as
                // ordinary statements up to 'endthread'; the header itself emits only a
                // CREATETHREAD record into the start-up stream.
                byte  threadStatus  = (byte) Types.ThreadStatus.STOPPED.getValue();
                long  eventValue   = 0;
                long  eventArg     = 0;
                // The header emits no program code, so the thread starts at the current codePos.
                long  threadAddr    = codePos; // start of the thread's code

                currentFunc = readIdentifier();
                if (errLevel != Types.ErrLevels.NONE) return Types.Tokens.ZILCH;

                if (scopeLevel != 1) {
                    listener.compilerStatusUpdate(new CompilerMessage(
                            String.format("File - %s Line %d, Error - threads must be declared globally.",
                                    fileName, lineNumber),
                            lineNumber, fileName, CompilerMessage.SYNTAX_ERROR));
                    errLevel = Types.ErrLevels.ERROR;
                    return Types.Tokens.ZILCH;
                }
                // Scope 3 marks a thread body; 'return' accepts only scope 2, so it is rejected
                // inside threads.
                scopeLevel   = 3; // thread body, not a call-able function
                stackOffset  = 0;
                paramsDeclared = 0;

                if (currentFunc.length() == 0) {
                    listener.compilerStatusUpdate(new CompilerMessage(
                            String.format("File - %s Line %d, Error - thread name expected.",
                                    fileName, lineNumber),
                            lineNumber, fileName, CompilerMessage.SYNTAX_ERROR));
                    errLevel = Types.ErrLevels.ERROR;
                    return Types.Tokens.ZILCH;
                }

                if (!expectChar('(')) return Types.Tokens.ZILCH;

                // In pass 1 the name is entered as a FUNCTION, which carries its stack figures,
                // and as a THREAD whose size field holds the thread number that threadstart emits.
                if (symbol.pass == 1) {
                    if (symbol.Exists(Types.SymTypes.FUNCTION, currentFunc)) {
                        listener.compilerStatusUpdate(new CompilerMessage(
                                String.format("File - %s Line %d, Error - Duplicate Symbol - %s",
                                        fileName, lineNumber, currentFunc),
                                lineNumber, fileName, CompilerMessage.SYNTAX_ERROR));
                        errLevel = Types.ErrLevels.ERROR;
                        return Types.Tokens.ZILCH;
                    }
                    symbol.Add(new SymbolEntry(Types.SymTypes.FUNCTION, currentFunc, codePos, 0L));
                    symbol.Add(new SymbolEntry(Types.SymTypes.THREAD,   currentFunc, codePos, threadIndex));
                }
                listing.append(String.format("%04X   %s\n", ramTop, currentFunc));

                // Parse the trigger: timer (digit), [!|^]pin, const, tcpip, input or a variable
                byte triggerType;
                skipWhitespace();
                if (errLevel != Types.ErrLevels.NONE) return Types.Tokens.ZILCH;

                // A leading digit means a timer trigger whose value is a constant expression, as
                // in thread t(100).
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
                        // input keeps the pin trigger type chosen above and takes its number from
                        // the expression that follows, as in thread t(!input 3).
                        case "input" -> eventArg = evalExpression();
                        default -> {
                            // Variable trigger — 0-dimension only
                            if (!symbol.Exists(Types.SymTypes.VAR, pin)) {
                                listener.compilerStatusUpdate(new CompilerMessage(
                                        String.format("File - %s Line %d, Error - unknown thread event trigger - %s",
                                                fileName, lineNumber, pin),
                                        lineNumber, fileName, CompilerMessage.SYNTAX_ERROR));
                                errLevel = Types.ErrLevels.ERROR;
                                return Types.Tokens.ZILCH;
                            }
                            // An array variable cannot serve as a trigger.
                            if (symbol.GetDims(Types.SymTypes.VAR, pin) != 0) {
                                listener.compilerStatusUpdate(new CompilerMessage(
                                        String.format("File - %s Line %d, Error - cannot use array var as thread event trigger - %s",
                                                fileName, lineNumber, pin),
                                        lineNumber, fileName, CompilerMessage.SYNTAX_ERROR));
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
                // An optional ', expr' after the trigger gives a requested stack size and flags
                // both the thread and function entries as having one.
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
                                lineNumber, fileName, CompilerMessage.SYNTAX_ERROR));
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
                dataBytes[cmdPos++] = (byte)(threadIndex   >> 8);
                dataBytes[cmdPos++] = (byte) threadIndex;
                dataBytes[cmdPos++] = triggerType;
                dataBytes[cmdPos++] = threadStatus;
                dataBytes[cmdPos++] = (byte)(threadAddr   >> 8);
                dataBytes[cmdPos++] = (byte)(threadAddr  & 0xFF);
                dataBytes[cmdPos++] = (byte)(eventValue >> 24);
                dataBytes[cmdPos++] = (byte)(eventValue >> 16);
                dataBytes[cmdPos++] = (byte)(eventValue >>  8);
                dataBytes[cmdPos++] = (byte)(eventValue & 0xFF);
                dataBytes[cmdPos++] = (byte) eventArg;
                // The stack size written is the larger of the requested size (at least 4) and
                // GetTotalStackSize for this thread: thread t(const, 10) whose tree needs 24 bytes
                // gets 24.
                int totalStack = symbol.GetTotalStackSize(Types.SymTypes.FUNCTION, currentFunc);
                if (customStackSize < totalStack) customStackSize = totalStack;
                dataBytes[cmdPos++] = (byte)(customStackSize >> 8);
                dataBytes[cmdPos++] = (byte) customStackSize;
                // entrySize is the thread's own frame size plus 4.
                int entrySize = symbol.GetStksize(Types.SymTypes.FUNCTION, currentFunc) + 4;
                dataBytes[cmdPos++] = (byte)(entrySize   >> 8);
                dataBytes[cmdPos++] = (byte) entrySize;

                // Thread numbers are handed out in declaration order in every pass, so they agree
                // with the THREAD symbols made in pass 1.
                threadIndex++;
                return Types.Tokens.THREAD;
            }

            // threadsuspend and endthread emit THREADSUSPEND after the switch
            case "threadsuspend" -> { }

            // Returning to scope 1 ends the thread body; the THREADSUSPEND emitted after the
            // switch becomes its last instruction.
            case "endthread" -> scopeLevel = 1;

            case "threadstart" -> {
                // threadstart <threadName>
                codeBuf[codePos++] = (byte) Types.Tokens.THREADSTART.getValue();
                // threadSize returns the thread number; it is 0 in pass 1, where a later thread
                // may not be known yet, and real in passes 2 and 3.
                long threadIdx = threadSize();
                codeBuf[codePos++] = (byte)(threadIdx >> 8);
                codeBuf[codePos++] = (byte)(threadIdx & 0xFF);
                return Types.Tokens.THREADSTART;
            }

            case "threadsleep" -> {
                // threadsleep <ticks>
                codeBuf[codePos++] = (byte) Types.Tokens.THREADSLEEP.getValue();
                // THREADSLEEP is followed by one value expression.
                compileRvalue();
                return Types.Tokens.THREADSLEEP;
            }

            // ----------------------------------------------------------------
            // return
            // ----------------------------------------------------------------
            case "return" -> {
                // Only functions (scope 2) may return. A value after 'return' is stored into the
                // function's return slot, the RAM variable sharing the function's name, before
                // RETURN is emitted.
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
                        lineNumber, fileName, CompilerMessage.SYNTAX_ERROR));
                errLevel = Types.ErrLevels.ERROR;
                return Types.Tokens.ZILCH;
            }

            // ----------------------------------------------------------------
            // function declaration
            // function [intN]? name(paramType name, ...)
            // ----------------------------------------------------------------
            case "function" -> {
                // function [int8|int16|int32] name(params). The optional type sets the size of a
                // RAM return slot; without it the first word read is the name, and pos is rewound
                // to read it again.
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
                        while ((ramTop & 3) > 0) ramTop++;
                        returnSize = 4;
                    }
                    default -> pos = savedPos; // no return type — rewind
                }

                // Entering a function sets scope 2 and starts a fresh frame and parameter count.
                currentFunc = readIdentifier();
                scopeLevel   = 2;
                stackOffset  = 0;
                paramsDeclared = 0;

                if (currentFunc.length() == 0) {
                    listener.compilerStatusUpdate(new CompilerMessage(
                            String.format("File - %s Line %d, Error - function name expected.",
                                    fileName, lineNumber),
                            lineNumber, fileName, CompilerMessage.SYNTAX_ERROR));
                    errLevel = Types.ErrLevels.ERROR;
                    return Types.Tokens.ZILCH;
                }

                if (!expectChar('(')) return Types.Tokens.ZILCH;

                // Pass 1 adds the return slot as a VAR and the code address as a FUNCTION; the
                // duplicate test is against VAR names. Pass 2 overwrites the address with its own
                // layout's value, which pass 3 then uses for calls.
                if (symbol.pass == 1) {
                    if (symbol.Exists(Types.SymTypes.VAR, currentFunc)) {
                        listener.compilerStatusUpdate(new CompilerMessage(
                                String.format("File - %s Line %d, Error - Duplicate Symbol - %s",
                                        fileName, lineNumber, currentFunc),
                                lineNumber, fileName, CompilerMessage.SYNTAX_ERROR));
                        errLevel = Types.ErrLevels.ERROR;
                        return Types.Tokens.ZILCH;
                    }
                    symbol.Add(new SymbolEntry(Types.SymTypes.VAR,      currentFunc, ramTop,  returnSize));
                    symbol.Add(new SymbolEntry(Types.SymTypes.FUNCTION, currentFunc, codePos,   returnSize));
                }
                if (symbol.pass == 2) {
                    symbol.SetVal(Types.SymTypes.FUNCTION, currentFunc, codePos);
                }
                listing.append(String.format("%04X   %s\n", ramTop, currentFunc));
                // The slot is reserved in every pass so later RAM addresses match the symbols made
                // in pass 1; a function without a type reserves 0 bytes.
                ramTop += returnSize; // reserve the return-value slot

                // Parse parameters
                char ch;
                skipWhitespace();
                // Each parameter is 'type name'. Integer types become frame variables; string and
                // array take 4-byte reference slots marked with 0xc00000. SetParamType stores the
                // 1-based index, a type code (1, 2, 4 for integers, 5 string, 6 array) and the
                // frame offset after the parameter; compileFunctionCall uses codes 5 and 6 to
                // choose its reference emitters.
                if (source.charAt(pos) != ')') {
                    do {
                        String paramType = readIdentifier();
                        switch (paramType) {
                            case "int8" -> {
                                String varN = declareVar(4, 1);
                                symbol.SetParamType(Types.SymTypes.FUNCTION, currentFunc, varN, ++paramsDeclared, 1, stackOffset);
                            }
                            case "int16" -> {
                                String varN = declareVar(4, 2);
                                symbol.SetParamType(Types.SymTypes.FUNCTION, currentFunc, varN, ++paramsDeclared, 2, stackOffset);
                            }
                            case "int32" -> {
                                String varN = declareVar(4, 4);
                                symbol.SetParamType(Types.SymTypes.FUNCTION, currentFunc, varN, ++paramsDeclared, 4, stackOffset);
                            }
                            case "string" -> {
                                String varN  = readIdentifier();
                                String qualN = String.format("%s_%s_", currentFunc, varN);
                                symbol.Add(new SymbolEntry(Types.SymTypes.STRINGREF, qualN, stackOffset | 0xc00000));
                                listing.append(String.format("%04X   %s\n", stackOffset, qualN));
                                stackOffset += 4; // 4-byte reference
                                symbol.SetParamType(Types.SymTypes.FUNCTION, currentFunc, qualN, ++paramsDeclared, 5, stackOffset);
                            }
                            case "array" -> {
                                String varN  = readIdentifier();
                                String qualN = String.format("%s_%s_", currentFunc, varN);
                                symbol.Add(new SymbolEntry(Types.SymTypes.ARRAYREF, qualN, stackOffset | 0xc00000, -1, 0));
                                listing.append(String.format("%04X   %s\n", stackOffset, qualN));
                                stackOffset += 4; // 4-byte reference
                                symbol.SetParamType(Types.SymTypes.FUNCTION, currentFunc, qualN, ++paramsDeclared, 6, stackOffset);
                            }
                            default -> {
                                listener.compilerStatusUpdate(new CompilerMessage(
                                        String.format("File - %s Line %d, Error - '%s' is not a valid variable type.",
                                                fileName, lineNumber, paramType),
                                        lineNumber, fileName, CompilerMessage.SYNTAX_ERROR));
                                errLevel = Types.ErrLevels.ERROR;
                                return Types.Tokens.ZILCH;
                            }
                        }
                        skipWhitespace();
                        // Reads the separator after a parameter: ',' continues, and any other
                        // character, normally ')', ends the list.
                        ch = source.charAt(pos++);
                    } while (ch == ',');
                } else {
                    // An empty parameter list only consumes the ')'.
                    pos++; // consume ')'
                }
                return Types.Tokens.FUNCTION;
            }

            // ----------------------------------------------------------------
            // endfunction
            // ----------------------------------------------------------------
            case "endfunction" -> {
                // RETURN is appended unless the last code byte already is one, so a body ending in
                // 'return' gets no second RETURN.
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
                // for var = start to end: emits FOR, an assignment of the start value to the
                // counter, then the end value. The counter is looked up as a local first, then as
                // a global; local addresses get 0xc000, the two-byte form of the frame marker.
                codeBuf[codePos++] = (byte) Types.Tokens.FOR.getValue();
                token = readIdentifier();
                // Try to find variable as stack-local or global
                String stkName = String.format("%s_%s_", currentFunc, token);
                long varSize;
                int varDims;
                if (symbol.Exists(Types.SymTypes.STKVAR, stkName)) {
                    varSize = symbol.GetSize(Types.SymTypes.STKVAR, stkName);
                    varDims = symbol.GetDims(Types.SymTypes.STKVAR, stkName);
                    stack[++stackTop].Vaddr = symbol.GetVal(Types.SymTypes.STKVAR, stkName) | 0xc000L;
                } else if (symbol.Exists(Types.SymTypes.VAR, token)) {
                    varSize = symbol.GetSize(Types.SymTypes.VAR, token);
                    varDims = symbol.GetDims(Types.SymTypes.VAR, token);
                    stack[++stackTop].Vaddr = symbol.GetVal(Types.SymTypes.VAR, token);
                } else {
                    listener.compilerStatusUpdate(new CompilerMessage(
                            String.format("File - %s Line %d, Error - 'for' must use an int32 as loop counter.",
                                    fileName, lineNumber),
                            lineNumber, fileName, CompilerMessage.SYNTAX_ERROR));
                    errLevel = Types.ErrLevels.ERROR;
                    return Types.Tokens.ZILCH;
                }
                // An array name cannot be the counter, since the assignment below uses the scalar
                // form.
                if (varDims != 0) {
                    listener.compilerStatusUpdate(new CompilerMessage(
                            String.format("File - %s Line %d, Error - 'for' cannot use array element as loop counter.",
                                    fileName, lineNumber),
                            lineNumber, fileName, CompilerMessage.SYNTAX_ERROR));
                    errLevel = Types.ErrLevels.ERROR;
                    return Types.Tokens.ZILCH;
                }
                // The block entry records the counter's address, size and line; 'next' reads them
                // back and reports this line if the loop is never closed.
                stack[stackTop].token   = Types.Tokens.FOR;
                stack[stackTop].lineCnt = lineNumber;
                stack[stackTop].size    = (int) varSize;
                // Emit: assignment of start value to var
                emitAssignment(stack[stackTop].Vaddr, (int) varSize, 0);
                if (errLevel != Types.ErrLevels.NONE) return Types.Tokens.ZILCH;
                token = readIdentifier();
                if ("to".equals(token)) {
                    // Eaddr is where the end-value expression starts; 'next' emits it as its
                    // second address. Without 'to' no end value is compiled.
                    stack[stackTop].Eaddr = codePos; // save pos for NEXT
                    compileRvalue(); // emit end value
                }
                return Types.Tokens.FOR;
            }

            // ----------------------------------------------------------------
            // next
            // ----------------------------------------------------------------
            case "next" -> {
                // NEXT layout: opcode, counter size, two-byte counter address, two-byte
                // end-expression address; it matches only when the innermost open block is a
                // 'for', which it then pops.
                if (stack[stackTop].token == Types.Tokens.FOR) {
                    codeBuf[codePos++] = (byte) Types.Tokens.NEXT.getValue();
                    codeBuf[codePos++] = (byte) stack[stackTop].size;
                    codeBuf[codePos++] = (byte)(stack[stackTop].Vaddr >> 8);
                    codeBuf[codePos++] = (byte) stack[stackTop].Vaddr;
                    codeBuf[codePos++] = (byte)(stack[stackTop].Eaddr >> 8);
                    codeBuf[codePos++] = (byte) stack[stackTop--].Eaddr;
                    return Types.Tokens.NEXT;
                }
                listener.compilerStatusUpdate(new CompilerMessage(
                        String.format("File - %s Line %d, Error - 'next' does not have matching 'for'.",
                                fileName, lineNumber),
                        lineNumber, fileName, CompilerMessage.SYNTAX_ERROR));
                errLevel = Types.ErrLevels.ERROR;
                return Types.Tokens.ZILCH;
            }

            // ----------------------------------------------------------------
            // if / then / elseif / else / endif
            // ----------------------------------------------------------------
            case "if" -> { return compileIf(); }

            // compileIf reads this word through its own nextToken call; returning THEN tells it
            // the if is a block rather than a one-statement body.
            case "then"   -> { return Types.Tokens.THEN;    }

            case "elseif" -> {
                // elseif is allowed only while an if or elseif body is open, not after else or a
                // one-line if.
                if (stack[stackTop].token == Types.Tokens.IF || stack[stackTop].token == Types.Tokens.ELSEIF) {
                    compileElseIf();
                } else {
                    listener.compilerStatusUpdate(new CompilerMessage(
                            String.format("File - %s Line %d, Error - 'elseif' does not follow 'then'. Possible use of single statement 'if'.",
                                    fileName, lineNumber),
                            lineNumber, fileName, CompilerMessage.SYNTAX_ERROR));
                    errLevel = Types.ErrLevels.ERROR;
                    return Types.Tokens.ZILCH;
                }
                return Types.Tokens.ELSEIF;
            }

            // In an if chain the body just ended gets a GOTO with a placeholder address (filled at
            // endif), and the last condition's false target is pointed just past it, where the
            // else body starts. A previous elseif's GOTO is first pointed at this new GOTO.
            case "else" -> {
                if (stack[stackTop].token == Types.Tokens.IF || stack[stackTop].token == Types.Tokens.ELSEIF) {
                    // then/elseif body → add GOTO to endif at end of the then block
                    if (stack[stackTop].token == Types.Tokens.ELSEIF) {
                        // Patch previous elseif body end
                        codeBuf[(int) stack[stackTop].Vaddr++] = (byte)(codePos >> 8);
                        codeBuf[(int) stack[stackTop].Vaddr]   = (byte) codePos;
                    }
                    codeBuf[codePos++] = (byte) Types.Tokens.GOTO.getValue();
                    stack[stackTop].Vaddr   = codePos;
                    codePos += 2; // reserve GOTO address space
                    codeBuf[(int) stack[stackTop].Eaddr++] = (byte)(codePos >> 8);
                    codeBuf[(int) stack[stackTop].Eaddr]   = (byte) codePos;
                    stack[stackTop].token   = Types.Tokens.ELSE;
                    stack[stackTop].lineCnt = lineNumber;
                } else if (stack[stackTop].token == Types.Tokens.CASE || stack[stackTop].token == Types.Tokens.CASE2) {
                    // else within a select/case block
                    codeBuf[codePos++] = (byte) Types.Tokens.GOTO.getValue();
                    // The label value is the ENDSELECT position stored by endselect, available
                    // from the pass after the one that stored it.
                    long lbl = symbol.GetVal(Types.SymTypes.LABEL, stack[stackTop].str);
                    codeBuf[codePos++] = (byte)(lbl >> 8);
                    codeBuf[codePos++] = (byte)(lbl & 0xFF);
                    codeBuf[(int) stack[stackTop].Eaddr] = (byte)(codePos >> 8);
                    codeBuf[(int) stack[stackTop].Eaddr + 1] = (byte) codePos;
                    stack[stackTop].token = Types.Tokens.CASEELSE;
                    stack[stackTop].lineCnt = lineNumber;
                } else {
                    listener.compilerStatusUpdate(new CompilerMessage(
                            String.format("File - %s Line %d, Error - 'else' does not follow 'then' or 'case'. Possible use of single statement 'if'.",
                                    fileName, lineNumber),
                            lineNumber, fileName, CompilerMessage.SYNTAX_ERROR));
                    errLevel = Types.ErrLevels.ERROR;
                    return Types.Tokens.ZILCH;
                }
                return Types.Tokens.ELSE;
            }

            // Closes an if chain by writing the current position into up to two places: the
            // pending GOTO after the last then or elseif body (ELSE, ELSEIF), and the last
            // condition's false target (IF, ELSEIF; after else it is already set). With IF at
            // 0x0100, the end address goes into 0x0101-0x0102.
            case "endif" -> {
                if (stack[stackTop].token == Types.Tokens.IF || stack[stackTop].token == Types.Tokens.ELSEIF || stack[stackTop].token == Types.Tokens.ELSE) {
                    if (stack[stackTop].token == Types.Tokens.ELSE || stack[stackTop].token == Types.Tokens.ELSEIF) {
                        codeBuf[(int) stack[stackTop].Vaddr++] = (byte)(codePos >> 8);
                        codeBuf[(int) stack[stackTop].Vaddr]   = (byte) codePos;
                    }
                    if (stack[stackTop].token == Types.Tokens.IF || stack[stackTop].token == Types.Tokens.ELSEIF) {
                        codeBuf[(int) stack[stackTop].Eaddr++] = (byte)(codePos >> 8);
                        codeBuf[(int) stack[stackTop].Eaddr]   = (byte) codePos;
                    }
                    stackTop--;
                } else {
                    listener.compilerStatusUpdate(new CompilerMessage(
                            String.format("File - %s Line %d, Error - 'endif' does not have matching 'if'.",
                                    fileName, lineNumber),
                            lineNumber, fileName, CompilerMessage.SYNTAX_ERROR));
                    errLevel = Types.ErrLevels.ERROR;
                    return Types.Tokens.ZILCH;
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
                    stack[++stackTop].token   = Types.Tokens.SELECT2;
                    stack[stackTop].lineCnt   = lineNumber;
                    stack[stackTop].str       = String.format("__select%d", lineNumber);
                    stack[stackTop].Paddr     = codePos;
                    compileStringCommand(false);
                } else {
                    codeBuf[codePos++] = (byte) Types.Tokens.SELECT.getValue();
                    stack[++stackTop].token   = Types.Tokens.SELECT;
                    stack[stackTop].lineCnt   = lineNumber;
                    stack[stackTop].str       = String.format("__select%d", lineNumber);
                    stack[stackTop].Paddr     = codePos;
                    compileRvalue();
                }
                return Types.Tokens.SELECT;
            }

            // Every case after the first ends the previous one: GOTO to the select's label, then
            // the previous case's skip address is pointed after that GOTO. Each case is then
            // opcode, a two-byte skip placeholder at Eaddr, the two-byte selector address Paddr,
            // and the match operand.
            case "case" -> {
                if (stack[stackTop].token != Types.Tokens.CASE && stack[stackTop].token != Types.Tokens.SELECT) {
                    if (stack[stackTop].token == Types.Tokens.CASE2 || stack[stackTop].token == Types.Tokens.SELECT2) {
                        if (stack[stackTop].token == Types.Tokens.CASE2) {
                            codeBuf[codePos++] = (byte) Types.Tokens.GOTO.getValue();
                            long lbl = symbol.GetVal(Types.SymTypes.LABEL, stack[stackTop].str);
                            codeBuf[codePos++] = (byte)(lbl >> 8);
                            codeBuf[codePos++] = (byte)(lbl & 0xFF);
                            codeBuf[(int) stack[stackTop].Eaddr] = (byte)(codePos >> 8);
                            codeBuf[(int) stack[stackTop].Eaddr + 1] = (byte) codePos;
                        }
                        codeBuf[codePos++] = (byte) Types.Tokens.CASE2.getValue();
                        stack[stackTop].token   = Types.Tokens.CASE2;
                        stack[stackTop].lineCnt = lineNumber;
                        stack[stackTop].Eaddr    = codePos; codeBuf[codePos++] = 0; codeBuf[codePos++] = 0;
                        codeBuf[codePos++] = (byte)(stack[stackTop].Paddr >> 8);
                        codeBuf[codePos++] = (byte) stack[stackTop].Paddr;
                        int ipStart = pos;
                        skipWhitespace();
                        // String cases take one quoted literal, written as LITSTR, its characters
                        // and a zero byte; reaching 256 characters is reported as overflow.
                        if (source.charAt(pos) == '"') {
                            int len = 0;
                            pos++; codeBuf[codePos++] = (byte) Types.Tokens.LITSTR.getValue();
                            do { codeBuf[codePos++] = (byte) source.charAt(pos++); len++; }
                            while (source.charAt(pos) != '"' && len < 256);
                            codeBuf[codePos++] = 0;
                            if (len == 256) {
                                listener.compilerStatusUpdate(new CompilerMessage(
                                        String.format("File - %s Line %d, Error - String overflow", fileName, lineNumber),
                                        lineNumber, fileName, CompilerMessage.SYNTAX_ERROR));
                                errLevel = Types.ErrLevels.ERROR; return Types.Tokens.ZILCH;
                            }
                            // Steps past the closing quote so the next statement starts after the
                            // literal.
                            pos++; // skip closing quote
                        } else {
                            listener.compilerStatusUpdate(new CompilerMessage(
                                    String.format("File - %s Line %d, Error - Literal string expected", fileName, lineNumber),
                                    lineNumber, fileName, CompilerMessage.SYNTAX_ERROR));
                            errLevel = Types.ErrLevels.ERROR;
                        }
                    } else {
                        listener.compilerStatusUpdate(new CompilerMessage(
                                String.format("File - %s Line %d, Error - 'case' without 'select'", fileName, lineNumber),
                                lineNumber, fileName, CompilerMessage.SYNTAX_ERROR));
                        errLevel = Types.ErrLevels.ERROR;
                    }
                } else {
                    if (stack[stackTop].token == Types.Tokens.CASE) {
                        codeBuf[codePos++] = (byte) Types.Tokens.GOTO.getValue();
                        long lbl = symbol.GetVal(Types.SymTypes.LABEL, stack[stackTop].str);
                        codeBuf[codePos++] = (byte)(lbl >> 8);
                        codeBuf[codePos++] = (byte)(lbl & 0xFF);
                        codeBuf[(int) stack[stackTop].Eaddr] = (byte)(codePos >> 8);
                        codeBuf[(int) stack[stackTop].Eaddr + 1] = (byte) codePos;
                    }
                    codeBuf[codePos++] = (byte) Types.Tokens.CASE.getValue();
                    stack[stackTop].token   = Types.Tokens.CASE;
                    stack[stackTop].lineCnt = lineNumber;
                    stack[stackTop].Eaddr    = codePos; codeBuf[codePos++] = 0; codeBuf[codePos++] = 0;
                    codeBuf[codePos++] = (byte)(stack[stackTop].Paddr >> 8);
                    codeBuf[codePos++] = (byte) stack[stackTop].Paddr;
                    // Parse: is <op> <expr> | <expr> to <expr> | <expr>
                    long _token = pos;
                    token = tryReadIdentifier();
                    if ("is".equals(token)) {
                        codeBuf[codePos++] = (byte) Types.Tokens.IS.getValue();
                        if (!parseCompareOp()) {
                            listener.compilerStatusUpdate(new CompilerMessage(
                                    String.format("File - %s Line %d, Error - Compare operator expected", fileName, lineNumber),
                                    lineNumber, fileName, CompilerMessage.SYNTAX_ERROR));
                            errLevel = Types.ErrLevels.ERROR; return Types.Tokens.ZILCH;
                        }
                        compileRvalue();
                    } else {
                        // Rewinds to compile the value, then peeks once for 'to'; if it is not
                        // there pos goes back so the next statement starts right after the value.
                        pos = (int) _token; // rewind — is it "x to y" or just "x"?
                        compileRvalue();
                        long prev = pos;
                        token = tryReadIdentifier();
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
                // An if still open inside the select is reported here as a missing endif.
                if (stack[stackTop].token == Types.Tokens.IF || stack[stackTop].token == Types.Tokens.ELSEIF || stack[stackTop].token == Types.Tokens.ELSE) {
                    listener.compilerStatusUpdate(new CompilerMessage(
                            String.format("File - %s Line %d, Error - 'endselect' follows unterminated 'if/elseif'. Possible missing 'endif'",
                                    fileName, lineNumber),
                            lineNumber, fileName, CompilerMessage.SYNTAX_ERROR));
                    errLevel = Types.ErrLevels.ERROR; return Types.Tokens.ZILCH;
                }
                // The last case's skip address and the select's label both take the position of
                // the ENDSELECT opcode emitted below.
                if (stack[stackTop].token == Types.Tokens.CASE || stack[stackTop].token == Types.Tokens.CASE2) {
                    codeBuf[(int) stack[stackTop].Eaddr] = (byte)(codePos >> 8);
                    codeBuf[(int) stack[stackTop].Eaddr + 1] = (byte) codePos;
                }
                symbol.Add(new SymbolEntry(Types.SymTypes.LABEL, stack[stackTop--].str, codePos));
                codeBuf[codePos++] = (byte) Types.Tokens.ENDSELECT.getValue();
                return Types.Tokens.ENDSELECT;
            }

            // ----------------------------------------------------------------
            // do / while / loop / until
            // ----------------------------------------------------------------
            case "do" -> {
                // doLine is taken before skipping, so a bare do reports its own line even when the
                // body starts on a later one.
                long doLine = lineNumber;
                skipWhitespace();
                if (errLevel != Types.ErrLevels.NONE) return Types.Tokens.DO;
                long tokPos = pos;
                token = readIdentifier();
                // do [while|until cond]. With a condition, the opcode is followed by a two-byte
                // exit placeholder and the condition, and Eaddr points at the opcode. A bare do
                // emits nothing, pos is restored past the peeked word, and Eaddr marks the first
                // byte of the body.
                switch (token) {
                    case "while" -> {
                        stack[++stackTop].Eaddr  = codePos;
                        stack[stackTop].token    = Types.Tokens.DOWHILE;
                        stack[stackTop].lineCnt  = lineNumber;
                        codeBuf[codePos++] = (byte) Types.Tokens.DOWHILE.getValue();
                        codeBuf[codePos++] = 0; codeBuf[codePos++] = 0; // placeholder addr
                        parseExpression(); // loop condition
                    }
                    case "until" -> {
                        stack[++stackTop].Eaddr  = codePos;
                        stack[stackTop].token    = Types.Tokens.DOUNTIL;
                        stack[stackTop].lineCnt  = lineNumber;
                        codeBuf[codePos++] = (byte) Types.Tokens.DOUNTIL.getValue();
                        codeBuf[codePos++] = 0; codeBuf[codePos++] = 0;
                        parseExpression();
                    }
                    default -> {
                        pos = (int) tokPos;
                        stack[++stackTop].token   = Types.Tokens.DO;
                        stack[stackTop].lineCnt   = doLine;
                        stack[stackTop].Eaddr     = codePos; // address of start of loop body
                    }
                }
                return stack[stackTop].token;
            }

            // loop [while|until cond]. A trailing condition is allowed only after a bare do and
            // emits LOOPWHILE or LOOPUNTIL, the body address and the condition. A plain loop emits
            // GOTO to Eaddr; after do while/until it jumps back to the opcode and fills the exit
            // placeholder. Example: DOWHILE at 0x0200 and the GOTO at 0x023D leave codePos 0x0240,
            // which goes into 0x0201-0x0202.
            case "loop" -> {
                if (stack[stackTop].token != Types.Tokens.DO
                        && stack[stackTop].token != Types.Tokens.DOWHILE
                        && stack[stackTop].token != Types.Tokens.DOUNTIL) {
                    listener.compilerStatusUpdate(new CompilerMessage(
                            String.format("File - %s Line %d, Error - 'loop' out of context",
                                    fileName, lineNumber),
                            lineNumber, fileName, CompilerMessage.SYNTAX_ERROR));
                    errLevel = Types.ErrLevels.ERROR; return Types.Tokens.LOOP;
                }
                skipWhitespace();
                if (errLevel == Types.ErrLevels.ERROR) return Types.Tokens.DO;
                long tokPos = pos;
                // At end of file the word is treated as absent, so a final 'loop' still closes the
                // block.
                if (errLevel == Types.ErrLevels.EOF) { token = " "; } else { token = readIdentifier(); }
                switch (token) {
                    case "while":
                        if (stack[stackTop].token == Types.Tokens.DO) {
                            long target = stack[stackTop].Eaddr;
                            codeBuf[codePos++] = (byte) Types.Tokens.LOOPWHILE.getValue();
                            codeBuf[codePos++] = (byte)(stack[stackTop].Eaddr >> 8);
                            codeBuf[codePos++] = (byte) stack[stackTop].Eaddr;
                            parseExpression(); // loop condition
                            stackTop--;
                        } else {
                            listener.compilerStatusUpdate(new CompilerMessage(
                                    String.format("File - %s Line %d, Error - Cannot have conditions both ends of the loop",
                                            fileName, lineNumber),
                                    lineNumber, fileName, CompilerMessage.SYNTAX_ERROR));
                            errLevel = Types.ErrLevels.ERROR;
                        }
                        return Types.Tokens.LOOP;
                    case "until":
                        if (stack[stackTop].token == Types.Tokens.DO) {
                            long target = stack[stackTop].Eaddr;
                            codeBuf[codePos++] = (byte) Types.Tokens.LOOPUNTIL.getValue();
                            codeBuf[codePos++] = (byte)(stack[stackTop].Eaddr >> 8);
                            codeBuf[codePos++] = (byte) stack[stackTop].Eaddr;
                            parseExpression(); // loop condition
                            stackTop--;
                        } else {
                            listener.compilerStatusUpdate(new CompilerMessage(
                                    String.format("File - %s Line %d, Error - Cannot have conditions both ends of the loop",
                                            fileName, lineNumber),
                                    lineNumber, fileName, CompilerMessage.SYNTAX_ERROR));
                            errLevel = Types.ErrLevels.ERROR;
                        }
                        return Types.Tokens.LOOP;
                    default:
                        pos = (int) tokPos;
                        if (stack[stackTop].token != Types.Tokens.DOWHILE && stack[stackTop].token != Types.Tokens.DOUNTIL) {
                            codeBuf[codePos++] = (byte) Types.Tokens.GOTO.getValue();
                            codeBuf[codePos++] = (byte)(stack[stackTop].Eaddr >> 8);
                            codeBuf[codePos++] = (byte) stack[stackTop--].Eaddr;
                        } else {
                            codeBuf[codePos++] = (byte) Types.Tokens.GOTO.getValue();
                            codeBuf[codePos++] = (byte)(stack[stackTop].Eaddr >> 8);
                            codeBuf[codePos++] = (byte) stack[stackTop].Eaddr;
                            // Patch the exit address reserved after DOWHILE/DOUNTIL
                            long dd = stack[stackTop--].Eaddr;
                            codeBuf[(int)(dd + 1)] = (byte)(codePos >> 8);
                            codeBuf[(int)(dd + 2)] = (byte) codePos;
                        }
                        return stack[stackTop].token;
                }
            }

            // ----------------------------------------------------------------
            // Port declarations
            // ----------------------------------------------------------------
            case "analogport" -> {
                // analogport name number emits no bytes; the symbol maps the name to the port
                // number used when it appears in expressions.
                String portName = readIdentifier();
                long portNum = evalExpression();
                if (errLevel != Types.ErrLevels.NONE) return Types.Tokens.ZILCH;
                if (symbol.pass == 1) {
                    if (symbol.Exists(Types.SymTypes.ANALOGPORT, portName)) {
                        listener.compilerStatusUpdate(new CompilerMessage(
                                String.format("File - %s Line %d, Error - Duplicate Symbol - %s",
                                        fileName, lineNumber, portName),
                                lineNumber, fileName, CompilerMessage.SYNTAX_ERROR));
                        errLevel = Types.ErrLevels.ERROR; return Types.Tokens.ANALOGPORT;
                    }
                    symbol.Add(new SymbolEntry(Types.SymTypes.ANALOGPORT, portName, portNum));
                }
                return Types.Tokens.ANALOGPORT;
            }

            // Same as analogport, for digital ports; statements like 'name = value' use it through
            // compileDigitalPort.
            case "digitalport" -> {
                String portName = readIdentifier();
                long portNum = evalExpression();
                if (errLevel != Types.ErrLevels.NONE) return Types.Tokens.ZILCH;
                if (symbol.pass == 1) {
                    if (symbol.Exists(Types.SymTypes.DIGITALPORT, portName)) {
                        listener.compilerStatusUpdate(new CompilerMessage(
                                String.format("File - %s Line %d, Error - Duplicate Symbol - %s",
                                        fileName, lineNumber, portName),
                                lineNumber, fileName, CompilerMessage.SYNTAX_ERROR));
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
                            lineNumber, fileName, CompilerMessage.WARNING));
                    errLevel = Types.ErrLevels.ERROR; return Types.Tokens.FLEXPORTINIT;
                }
                String portName = readIdentifier();
                long portNum;
                if ((portNum = evalExpression()) > 0 && portNum < 17) {
                    dataBytes[cmdPos++] = (byte) Types.Tokens.FLEXPORTINIT.getValue();
                    dataBytes[cmdPos++] = (byte) portNum;
                    if (portNum > 0 && portNum < 9) {
                        skipWhitespace();
                        int ipStart = pos;
                        token = tryReadIdentifier();
                        if (symbol.Exists(Types.SymTypes.VAR, token)) {
                            long vSize = symbol.GetSize(Types.SymTypes.VAR, token);
                            long vAddr = symbol.GetVal(Types.SymTypes.VAR, token);
                            if (symbol.GetDims(Types.SymTypes.VAR, token) > 0) {
                                listener.compilerStatusUpdate(new CompilerMessage(
                                        String.format("File - %s Line %d, Error - Must be single variable, not an array - %s",
                                                fileName, lineNumber, portName),
                                        lineNumber, fileName, CompilerMessage.SYNTAX_ERROR));
                                errLevel = Types.ErrLevels.ERROR; return Types.Tokens.TCPIP;
                            }
                            // The type token is chosen by the variable's size in bytes, followed
                            // by its two-byte address.
                            if (vSize == 1) dataBytes[cmdPos++] = (byte) Types.Tokens.INT8.getValue();
                            else if (vSize == 2) dataBytes[cmdPos++] = (byte) Types.Tokens.INT16.getValue();
                            else if (vSize == 4) dataBytes[cmdPos++] = (byte) Types.Tokens.INT32.getValue();
                            dataBytes[cmdPos++] = (byte)(vAddr >> 8);
                            dataBytes[cmdPos++] = (byte)(vAddr & 0xFF);
                        } else {
                            // Numeric mode
                            pos = (int) ipStart;
                            dataBytes[cmdPos++] = (byte) Types.Tokens.NUM1.getValue();
                            // The mode is a constant expression, so option words work here through
                            // optionValue: analogref3 gives 3 and counter gives 7, each only on
                            // modules that support it.
                            long mode = evalExpression();
                            switch ((int) mode) {
                                case 0, 1, 3, 4, 5, 7, 8 -> {} // valid modes
                                default -> {
                                    listener.compilerStatusUpdate(new CompilerMessage(
                                            String.format("File - %s Line %d, Error - Unknown mode - %d",
                                                    fileName, lineNumber, mode),
                                            lineNumber, fileName, CompilerMessage.SYNTAX_ERROR));
                                    errLevel = Types.ErrLevels.ERROR; return Types.Tokens.FLEXPORTINIT;
                                }
                            }
                            dataBytes[cmdPos++] = (byte) mode;
                        }
                    } else {
                        // No mode specified (ports 9-16) → mode 0
                        dataBytes[cmdPos++] = (byte) Types.Tokens.NUM1.getValue();
                        dataBytes[cmdPos++] = 0; // mode byte
                    }
                    if (errLevel != Types.ErrLevels.NONE) return Types.Tokens.ZILCH;
                    // The symbol keeps the port number; the start-up record has already been
                    // written when this duplicate check runs.
                    if (symbol.pass == 1) {
                        if (symbol.Exists(Types.SymTypes.FLEXPORT, portName)) {
                            listener.compilerStatusUpdate(new CompilerMessage(
                                    String.format("File - %s Line %d, Error - Duplicate Symbol - %s",
                                            fileName, lineNumber, portName),
                                    lineNumber, fileName, CompilerMessage.SYNTAX_ERROR));
                            errLevel = Types.ErrLevels.ERROR; return Types.Tokens.FLEXPORTINIT;
                        }
                        symbol.Add(new SymbolEntry(Types.SymTypes.FLEXPORT, portName, portNum));
                    }
                } else {
                    listener.compilerStatusUpdate(new CompilerMessage(
                            String.format("File - %s Line %d, Error - Port does not exist - %d",
                                    fileName, lineNumber, portNum),
                            lineNumber, fileName, CompilerMessage.WARNING));
                    errLevel = Types.ErrLevels.ERROR; return Types.Tokens.FLEXPORTINIT;
                }
                return Types.Tokens.FLEXPORTINIT;
            }

            // serialport name mode txlen rxlen. The port's block starts at the next 4-aligned RAM
            // address, which the symbol keeps as its value.
            case "serialport" -> {
                while ((ramTop & 3) > 0) ramTop++; // align to 4 bytes
                String portName = readIdentifier();
                if (errLevel != Types.ErrLevels.NONE) return Types.Tokens.ZILCH;
                if (symbol.pass == 1) {
                    if (symbol.Exists(Types.SymTypes.SERIALPORT, portName)) {
                        listener.compilerStatusUpdate(new CompilerMessage(
                                String.format("File - %s Line %d, Error - Duplicate Symbol - %s",
                                        fileName, lineNumber, portName),
                                lineNumber, fileName, CompilerMessage.SYNTAX_ERROR));
                        errLevel = Types.ErrLevels.ERROR; return Types.Tokens.SERIALINIT;
                    }
                    symbol.Add(new SymbolEntry(Types.SymTypes.SERIALPORT, portName, ramTop));
                }
                // The three values are read as consecutive constant expressions separated by
                // blanks.
                long mode = evalExpression();
                long txLen = evalExpression() + 1;
                long rxLen = evalExpression() + 1;
                if (errLevel != Types.ErrLevels.NONE) return Types.Tokens.ZILCH;
                if ((mode < 1 || mode > 3)) {
                    listener.compilerStatusUpdate(new CompilerMessage(
                            String.format("File - %s Line %d, Error - Serial port out of range", fileName, lineNumber),
                            lineNumber, fileName, CompilerMessage.WARNING));
                    errLevel = Types.ErrLevels.ERROR; return Types.Tokens.SERIALINIT;
                }
                // Each length gets 1 added and a minimum of 4; the block then reserves both
                // buffers plus 44 bytes. Example: 63 and 63 give lengths 64 and 64 and move ramTop
                // up by 172.
                if (txLen < 4) txLen = 4;
                if (rxLen < 4) rxLen = 4;
                listing.append(String.format("%04X   %s\n", ramTop, portName));
                // Emit init block — 11 bytes
                dataBytes[cmdPos++] = (byte) Types.Tokens.SERIALINIT.getValue();
                // Layout after the opcode: three-byte block address, mode, three-byte tx length,
                // three-byte rx length.
                dataBytes[cmdPos++] = (byte)(ramTop >> 16);
                dataBytes[cmdPos++] = (byte)(ramTop >>  8);
                dataBytes[cmdPos++] = (byte) ramTop;
                dataBytes[cmdPos++] = (byte) mode;
                dataBytes[cmdPos++] = (byte)(txLen >> 16);
                dataBytes[cmdPos++] = (byte)(txLen >>  8);
                dataBytes[cmdPos++] = (byte)(txLen & 0xFF);
                dataBytes[cmdPos++] = (byte)(rxLen >> 16);
                dataBytes[cmdPos++] = (byte)(rxLen >>  8);
                dataBytes[cmdPos++] = (byte)(rxLen & 0xFF);
                if ((ramTop += (int)(txLen + rxLen + 44)) > 65536) {
                    listener.compilerStatusUpdate(new CompilerMessage(
                            String.format("File - %s Line %d, Error - Not enough remaining memory to allocate serial port - %d Required of %d Available",
                                    fileName, lineNumber, ramTop, 65536),
                            lineNumber, fileName, CompilerMessage.WARNING));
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
                // Network settings (ip, port, dhcp, hostname, mask, gateway, dns, sntp) go into
                // the start-up stream; Read, Write, Ping and ReadMacAddr become program
                // instructions in codeBuf.
                token = readIdentifier();
                switch (token) {
                    case "ip" -> emitTcpCommand(Types.SubCmds.IPSTR, Types.SubCmds.IPVAR);
                    case "port" -> {
                        skipWhitespace();
                        // A literal port becomes two bytes; otherwise the name must be a scalar
                        // variable, emitted as its size token and two-byte address.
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
                                            lineNumber, fileName, CompilerMessage.SYNTAX_ERROR));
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
                                        lineNumber, fileName, CompilerMessage.SYNTAX_ERROR));
                                errLevel = Types.ErrLevels.ERROR;
                            }
                        }
                    }
                    case "dhcp" -> {
                        dataBytes[cmdPos++] = (byte) Types.Tokens.TCPIP.getValue();
                        skipWhitespace();
                        // dhcp takes a scalar variable or a constant; the constant is reduced to 0
                        // or 1.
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
                                            lineNumber, fileName, CompilerMessage.SYNTAX_ERROR));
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
                            dataBytes[cmdPos++] = (byte) val;
                        }
                    }
                    case "Read" -> {
                        codeBuf[codePos++] = (byte) Types.Tokens.TCPIP.getValue();
                        if (!expectChar('(')) return Types.Tokens.TCPIP;
                        // compileStringCommand writes its type token first; overwriting that byte
                        // with TCPREAD leaves TCPIP, sub-command, three-byte string address, then
                        // the int32 variable from emitVariable.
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
                        // Built like Read, with a value expression after the comma instead of a
                        // variable.
                        codeBuf[(int) tcpCmdPos] = (byte) Types.SubCmds.TCPWRITE.getValue();
                        if (!expectChar(',')) return Types.Tokens.TCPIP;
                        compileRvalue();
                        expectChar(')');
                    }
                    case "Ping" -> {
                        codeBuf[codePos++] = (byte) Types.Tokens.TCPIP.getValue();
                        if (!expectChar('(')) return Types.Tokens.TCPIP;
                        // Ping takes two value expressions after its sub-command.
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
                        // Only the string operand follows, with its type token replaced by
                        // TCPREADMAC.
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
                                lineNumber, fileName, CompilerMessage.SYNTAX_ERROR));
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
                        // A quoted password is stored inline with its terminator; otherwise a
                        // global string variable is referenced.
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
                        // Same two forms as tcpip.port: a literal as two bytes, or a scalar
                        // variable as size token and address.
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
                                            lineNumber, fileName, CompilerMessage.SYNTAX_ERROR));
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
                                        lineNumber, fileName, CompilerMessage.SYNTAX_ERROR));
                                errLevel = Types.ErrLevels.ERROR;
                            }
                        }
                    }
                    // setup takes a scalar variable or a constant reduced to 0 or 1.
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
                                            lineNumber, fileName, CompilerMessage.SYNTAX_ERROR));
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
                            dataBytes[cmdPos++] = (byte) val;
                        }
                    }
                    default -> {
                        listener.compilerStatusUpdate(new CompilerMessage(
                                String.format("File - %s Line %d, Error - Unknown http parameter - %s",
                                        fileName, lineNumber, token),
                                lineNumber, fileName, CompilerMessage.SYNTAX_ERROR));
                        errLevel = Types.ErrLevels.ERROR;
                    }
                }
                return Types.Tokens.TCPIP;
            }

            // clientport name target [param [param]]. The symbol stores cmdPos, the block's offset
            // in the start-up bytes, which compileClient turns into an image address by adding
            // baseAddress.
            case "clientport" -> {
                String portName = readIdentifier();
                if (errLevel != Types.ErrLevels.NONE) return Types.Tokens.CLIENTPORT;
                if (symbol.pass == 1) {
                    if (symbol.Exists(Types.SymTypes.CLIENTPORT, portName)) {
                        listener.compilerStatusUpdate(new CompilerMessage(
                                String.format("File - %s Line %d, Error - Duplicate Symbol - %s",
                                        fileName, lineNumber, portName),
                                lineNumber, fileName, CompilerMessage.SYNTAX_ERROR));
                        errLevel = Types.ErrLevels.ERROR; return Types.Tokens.CLIENTPORT;
                    }
                    symbol.Add(new SymbolEntry(Types.SymTypes.CLIENTPORT, portName, cmdPos));
                }
                dataBytes[cmdPos++] = (byte) Types.Tokens.CLIENTPORT.getValue();
                skipWhitespace();
                // The target is a quoted literal or a global string.
                if (source.charAt(pos) == '"') {
                    dataBytes[cmdPos++] = (byte) Types.SubCmds.PARAMLIT.getValue();
                    if (!parseStringLiteral()) return Types.Tokens.CLIENTPORT;
                } else {
                    dataBytes[cmdPos++] = (byte) Types.SubCmds.PARAMVAR.getValue();
                    parseStringSymbol();
                    if (errLevel != Types.ErrLevels.NONE) return Types.Tokens.CLIENTPORT;
                }
                // Up to two parameters, each a number or a global int32 scalar; the second is read
                // only when the first returned true.
                if (parseParameter()) parseParameter();
                return Types.Tokens.CLIENTPORT;
            }

            // Two address fields follow, separated by a comma; each is a literal or a global
            // string, and both use the EASYMAILTO sub-codes. The symbol stores the block offset as
            // clientport does.
            case "easymail" -> {
                String portName = readIdentifier();
                if (errLevel != Types.ErrLevels.NONE) return Types.Tokens.EASYMAIL;
                if (symbol.pass == 1) {
                    if (symbol.Exists(Types.SymTypes.EASYMAIL, portName)) {
                        listener.compilerStatusUpdate(new CompilerMessage(
                                String.format("File - %s Line %d, Error - Duplicate Symbol - %s",
                                        fileName, lineNumber, portName),
                                lineNumber, fileName, CompilerMessage.SYNTAX_ERROR));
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
                                lineNumber, fileName, CompilerMessage.SYNTAX_ERROR));
                        errLevel = Types.ErrLevels.ERROR; return Types.Tokens.EMAILPORT;
                    }
                    symbol.Add(new SymbolEntry(Types.SymTypes.EMAILPORT, portName, cmdPos));
                }
                dataBytes[cmdPos++] = (byte) Types.Tokens.EMAILPORT.getValue();
                // Only a quoted literal follows the opcode.
                parseStringLiteral();
                return Types.Tokens.EMAILPORT;
            }

            case "email" -> {
                if (!expectChar('.')) return Types.Tokens.ZILCH;
                token = readIdentifier();
                // Mail settings go to the start-up stream: ssl is reduced to 0 or 1, port is two
                // bytes, the rest are literals. A word not listed emits nothing.
                switch (token) {
                    case "ssl" -> {
                        dataBytes[cmdPos++] = (byte) Types.Tokens.EMAIL.getValue();
                        dataBytes[cmdPos++] = (byte) Types.SubCmds.EMAILSSL.getValue();
                        long sslVal = evalExpression(); if (sslVal != 0) sslVal = 1;
                        dataBytes[cmdPos++] = (byte) sslVal;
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

            // UTCport name source: a string variable followed by an int32 variable, or a literal
            // offset hours[:minutes] followed by one more constant stored as a byte.
            case "UTCport" -> {
                String portName = readIdentifier();
                if (errLevel != Types.ErrLevels.NONE) return Types.Tokens.UTCPORT;
                if (symbol.pass == 1) {
                    if (symbol.Exists(Types.SymTypes.UTCPORT, portName)) {
                        listener.compilerStatusUpdate(new CompilerMessage(
                                String.format("File - %s Line %d, Error - Duplicate Symbol - %s",
                                        fileName, lineNumber, portName),
                                lineNumber, fileName, CompilerMessage.SYNTAX_ERROR));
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
                    // The offset is stored in seconds and minutes take the sign of the hours: 5:30
                    // gives 19800, -3:30 gives -12600.
                    s = h * 3600;
                    skipWhitespace();
                    if (source.charAt(pos) == ':') {
                        pos++;
                        m = evalExpression();
                        if (errLevel != Types.ErrLevels.NONE) return Types.Tokens.UTCPORT;
                        if (m < 0) m = 0;
                        if (m > 59) m = 59;
                        s += (h < 0 ? -m : m) * 60;
                    }
                    dataBytes[cmdPos++] = (byte)(s >> 24);
                    dataBytes[cmdPos++] = (byte)(s >> 16);
                    dataBytes[cmdPos++] = (byte)(s >>  8);
                    dataBytes[cmdPos++] = (byte) s;
                    // The variable h is reused for the final constant, of which only the low byte
                    // is kept.
                    h = evalExpression();
                    dataBytes[cmdPos++] = (byte) h;
                }
                return Types.Tokens.UTCPORT;
            }

            // const name value defines a compile-time value used by constant expressions and
            // operands; no code is emitted.
            case "const" -> {
                parseConstant();
                return Types.Tokens.NUM1;
            }

            case "aes" -> {
                if (!expectChar('.')) return Types.Tokens.ZILCH;
                token = readIdentifier();
                switch (token) {
                    // aes.key goes to the start-up stream as a literal or string variable; encrypt
                    // and decrypt are program instructions built like tcpip.Read, with the
                    // string's type token replaced by the sub-command and a value expression after
                    // the comma.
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
                // Here the string's type token is overwritten with DNSLOOKUP itself, so no
                // separate opcode precedes it; the result variable must be an int32 scalar.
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
                // The FS instructions take int32 variables through emitVariable and string
                // operands through compileStringCommand, in source order.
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
                // Each round peeks at the next word without consuming it; a word found on a later
                // line counts as none, so the list ends with the line. Listed names must be int32
                // scalars, written as two-byte addresses, and the count stops at 8. The next three
                // statements use the same pattern.
                do {
                    int tmpPos = pos;
                    long tmpLine = lineNumber;
                    token = tryReadIdentifier();
                    if (lineNumber != tmpLine) token = "";
                    pos = tmpPos;
                    lineNumber = tmpLine;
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
                    long tmpLine = lineNumber;
                    token = tryReadIdentifier();
                    if (lineNumber != tmpLine) token = "";
                    pos = tmpPos;
                    lineNumber = tmpLine;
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
                    long tmpLine = lineNumber;
                    token = tryReadIdentifier();
                    if (lineNumber != tmpLine) token = "";
                    pos = tmpPos;
                    lineNumber = tmpLine;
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
                    long tmpLine = lineNumber;
                    token = tryReadIdentifier();
                    if (lineNumber != tmpLine) token = "";
                    pos = tmpPos;
                    lineNumber = tmpLine;
                    if (symbol.Exists(Types.SymTypes.VAR, token)) {
                        // setdsxinputs takes one-dimensional int16 arrays instead of int32
                        // scalars.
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
                // Any other word is an assignment, a call, or a port or object statement. Locals
                // are tried before the '(' test and before globals, so a local name shadows a
                // function or global of the same name.
                skipWhitespace();

                // Try stack variable (inside function)
                String qualName = String.format("%s_%s_", currentFunc, token);
                // Local scalars get the two-byte 0xc000 marker and local arrays the three-byte
                // 0xc00000 marker, matching the address width each assignment form emits.
                if (scopeLevel != 1 && symbol.Exists(Types.SymTypes.STKVAR, qualName)) {
                    emitAssignment(symbol.GetVal(Types.SymTypes.STKVAR, qualName)
                            | (symbol.GetDims(Types.SymTypes.STKVAR, qualName) == 0 ? 0xc000L : 0xc00000L),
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
                    // s[i] = ... assigns into one position of a string; otherwise the whole string
                    // is rebuilt from the right-hand side.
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
                else if (pos < source.length() && source.charAt(pos) == '(') {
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
                            lineNumber, fileName, CompilerMessage.SYNTAX_ERROR));
                    errLevel = Types.ErrLevels.ERROR;
                    return Types.Tokens.ZILCH;
                }
                // Every successful form here returns STRASSIGN.
                return Types.Tokens.STRASSIGN;
            }
        }

        // Reached only by threadsuspend and endthread; every other case returns inside the switch.
        codeBuf[codePos++] = (byte) Types.Tokens.THREADSUSPEND.getValue();
        if (errLevel != Types.ErrLevels.NONE) {
            return Types.Tokens.ZILCH;
        }
        return Types.Tokens.THREADSUSPEND;
    }

    /**
     * Builds IF, two bytes for the false-branch address and the condition in a local buffer, then
     * copies them to codeBuf. It then compiles the next statement through nextToken: 'then' leaves
     * the block open on the stack, anything else was a one-statement body, and the false-branch
     * address is filled with the position right after it.
     */
    private Types.Tokens compileIf() {
        byte opStack[] = new byte[1000];
        opStack[0] = (byte) Types.Tokens.IF.getValue();

        stack[++stackTop].token = Types.Tokens.IF;
        stack[stackTop].lineCnt = lineNumber;

        // Writing from index 3 leaves opStack[1..2] for the address; Eaddr = codePos + 1 is where
        // those bytes land after the copy, so IF at 0x0100 keeps its target at 0x0101-0x0102.
        int len = parseExpression(opStack, 3);
        stack[stackTop].Eaddr = codePos + 1;
        for (int j = 0; j < len; j++) {
            codeBuf[codePos++] = opStack[j];
        }
        if (nextToken() != Types.Tokens.THEN) {
            // single-line IF: patch the jump target to the current code position
            codeBuf[(int) stack[stackTop].Eaddr++] = (byte) (codePos >> 8);
            codeBuf[(int) stack[stackTop].Eaddr] = (byte) codePos;
            stackTop--;
            return Types.Tokens.IF;
        }
        else {
            return Types.Tokens.THEN;
        }
    }

    /**
     * Ends the previous body with a GOTO filled in later, points the previous condition's false
     * target past it, then emits ELSEIF, two address bytes and the new condition as compileIf
     * does. With if/elseif/elseif, the first body's GOTO is pointed at the second body's GOTO,
     * which endif points at the end, so the jumps chain.
     */
    private void compileElseIf() {
        int len;
        byte opStack[] = new byte[1000];

        if (stack[stackTop].token == Types.Tokens.ELSEIF) {
            codeBuf[(int) stack[stackTop].Vaddr++] = (byte) (codePos >> 8);
            codeBuf[(int) stack[stackTop].Vaddr] = (byte) codePos;
        }
        codeBuf[codePos++] = (byte) Types.Tokens.GOTO.getValue();
        stack[stackTop].Vaddr = codePos;
        codePos = codePos + 2;
        codeBuf[(int) stack[stackTop].Eaddr++] = (byte) (codePos >> 8);
        codeBuf[(int) stack[stackTop].Eaddr] = (byte) codePos;
        stack[stackTop].token = Types.Tokens.ELSEIF;
        stack[stackTop].lineCnt = lineNumber;
        opStack[0] = (byte) Types.Tokens.ELSEIF.getValue();
        len = parseExpression(opStack, 3);
        stack[stackTop].Eaddr = codePos + 1;
        for (int j = 0; j < len; j++) {
            codeBuf[codePos++] = opStack[j];
        }
    }

    /**
     * Returns true when a '#' directive was consumed. The word runs to the next whitespace, so
     * "#ifdef" must be followed by a blank. "#!#!#" is the file-marker line that names the next
     * file.
     */
    private boolean processDirective() {
        skipWhitespace();
        if (errLevel != Types.ErrLevels.NONE) {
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
    /**
     * #ifdef A || B: records the names and opens the section; isCodeSkipped decides per statement
     * whether text is compiled.
     */
    private void handleIfdef() {
        if (scopeLevel != 1) {
            listener.compilerStatusUpdate(new CompilerMessage(String.format("File - " + fileName + " Line %d, Error - #ifdef must be in global scope", lineNumber), lineNumber, fileName, CompilerMessage.SYNTAX_ERROR));
            errLevel = Types.ErrLevels.ERROR;
            return;
        }
        if (inIfdef) {
            listener.compilerStatusUpdate(new CompilerMessage(String.format("File - " + fileName + " Line %d, Error - nested #ifdef not allowed", lineNumber), lineNumber, fileName, CompilerMessage.SYNTAX_ERROR));
            errLevel = Types.ErrLevels.ERROR;
            return;
        }
        skipWhitespace();
        inIfdef = true;
        ifdefState = "ifdef";
        ifdefTaken = false;
        getIfdefValues();
    }

    private void handleElse() {
        if (scopeLevel != 1) {
            listener.compilerStatusUpdate(new CompilerMessage(String.format("File - " + fileName + " Line %d, Error - #else must be in global scope", lineNumber), lineNumber, fileName, CompilerMessage.SYNTAX_ERROR));
            errLevel = Types.ErrLevels.ERROR;
            return ;
        }
        if (!inIfdef)
        {
            listener.compilerStatusUpdate(new CompilerMessage(String.format("File - " + fileName + " Line %d, Error - #else with no #ifdef before it", lineNumber), lineNumber, fileName, CompilerMessage.SYNTAX_ERROR));
            errLevel = Types.ErrLevels.ERROR;
            return;
        }
        // Clearing the names makes the ifdef test irrelevant; the else section is compiled only
        // when ifdefTaken is still false.
        ifdefValues.clear();
        ifdefState = "else";
    }

    /**
     * All #ifdef state is reset, even after reporting an #endif without an #ifdef.
     */
    private void handleEndif() {
        if (scopeLevel != 1) {
            listener.compilerStatusUpdate(new CompilerMessage(String.format("File - " + fileName + " Line %d, Error - #endif must be in global scope", lineNumber), lineNumber, fileName, CompilerMessage.SYNTAX_ERROR));
            errLevel = Types.ErrLevels.ERROR;
            return ;
        }

        if (!inIfdef)
        {
            listener.compilerStatusUpdate(new CompilerMessage(String.format("File - " + fileName + " Line %d, Error - #endif found with no matching ifdef.", lineNumber), lineNumber, fileName, CompilerMessage.SYNTAX_ERROR));
            errLevel = Types.ErrLevels.ERROR;
        }
        inIfdef = false;
        ifdefState = "endif";
        ifdefValues.clear();
        ifdefTaken = false;
    }

    /**
     * True while text must be skipped. In the ifdef section, text is compiled when any listed name
     * is defined, and that is recorded in ifdefTaken; in the else section, text is compiled only
     * when ifdefTaken is false. Outside #ifdef nothing is skipped.
     */
    private boolean isCodeSkipped() {
        if ( !inIfdef) {
            return false;
        }

        switch (ifdefState)
        {
            case "ifdef":
                if (isAnyIfdefDefined()) {
                    ifdefTaken = true;
                    return false;
                }
                break;

            case "else":
                if (!ifdefTaken) {
                    return false;
                }
                break;
        }

        return true;
    }

    private boolean isAnyIfdefDefined() {
        for (String value : ifdefValues)
        {
            if (definedValues.isValueDefined(value)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Reads one name and, when "||" follows, recurses for the next: "#ifdef A || B" yields [A, B].
     * An empty or keyword name stops the list with ERROR.
     */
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

    /**
     * Rejects an empty name and a language keyword, reporting each as a syntax error.
     */
    public boolean isValidIfdefValue(String value) {
        if (value.isEmpty()) {
            listener.compilerStatusUpdate(new CompilerMessage(String.format("File - " + fileName + " Line %d, Error - expected value for #ifdef.", lineNumber), lineNumber, fileName, CompilerMessage.SYNTAX_ERROR));
            errLevel = Types.ErrLevels.ERROR;
            return false;
        }
        
        if (Keywords.isKeyword(value))
        {
   
            listener.compilerStatusUpdate(new CompilerMessage(String.format("File - " + fileName + " Line %d, Error - value " + value + " checked by #ifdef can not be a keyword.", lineNumber), lineNumber, fileName, CompilerMessage.SYNTAX_ERROR));
            errLevel = Types.ErrLevels.ERROR;
            return false;
        }
        return true;
    }
    /**
     * Checks that #define is global and that its name is present and not a keyword, consuming the
     * name.
     */
    private void handleDefine() {
        if (scopeLevel != 1)
        {
            listener.compilerStatusUpdate(new CompilerMessage(String.format("File - " +  fileName + " Line %d, Error - defined values must be in global scope.", lineNumber), lineNumber, fileName, CompilerMessage.SYNTAX_ERROR));
            errLevel = Types.ErrLevels.ERROR;
   
        }
        skipWhitespace();
        String value = readIdentifier();
        if (Keywords.isKeyword(value))  
        {
            listener.compilerStatusUpdate(new CompilerMessage(String.format("File - " + fileName + " Line %d, Error - can not use keyword " + value + " as a define value." , lineNumber), lineNumber, fileName, CompilerMessage.SYNTAX_ERROR));
            errLevel = Types.ErrLevels.ERROR;
        }
        if (value.isEmpty()) {
            listener.compilerStatusUpdate(new CompilerMessage(String.format("File - " + fileName + " Line %d, Error - expected value for #define", lineNumber), lineNumber, fileName, CompilerMessage.SYNTAX_ERROR));
            errLevel = Types.ErrLevels.ERROR;
            return;
        }
    }

    /**
     * Reads from the '#' up to the next whitespace or end of text, without skipping blanks first.
     */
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
        if (inIfdef)
        {
            listener.compilerStatusUpdate(new CompilerMessage(String.format("File - " +fileName+ " Line %d, Error - #ifdef with no matching #endif before end of file", lineNumber),(lineNumber - 1), fileName, CompilerMessage.SYNTAX_ERROR));
            errLevel = Types.ErrLevels.ERROR;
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

    /**
     * Skips blanks, then reads a letter followed by IsTextChar characters. A non-letter gives ""
     * with ERROR; end of text gives "" with errLevel left at EOF.
     */
    private String readIdentifier() {
        StringBuilder sb = new StringBuilder();
        skipWhitespace();
        if (errLevel != Types.ErrLevels.NONE)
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

        listener.compilerStatusUpdate(new CompilerMessage(String.format("File - " + fileName + " Line %d, Error - Unexpected Symbol - %c", lineNumber, source.charAt(pos)), lineNumber, fileName, CompilerMessage.SYNTAX_ERROR));
        errLevel = Types.ErrLevels.ERROR;
        return "";
    }
    /**
     * ASSERT, the source line as two bytes, the serial port's three-byte address, then either a
     * global scalar plus a decimal number, or a string operand optionally followed by quoted text
     * stored zero-terminated.
     */
    private void compileAssert() {
        codeBuf[codePos++] = (byte) Types.Tokens.ASSERT.getValue();
        codeBuf[codePos++] = (byte) (lineNumber >> 8);
        codeBuf[codePos++] = (byte) (lineNumber & 255);
        String serialPortName = readIdentifier();
        if (errLevel != Types.ErrLevels.NONE)
        {
            return;
        }
        if (symbol.Exists(Types.SymTypes.SERIALPORT, serialPortName)) {
            long portIndex = symbol.GetVal(Types.SymTypes.SERIALPORT, serialPortName);
            codeBuf[codePos++] = (byte) (portIndex >> 16);
            codeBuf[codePos++] = (byte) (portIndex >> 8);
            codeBuf[codePos++] = (byte) (portIndex & 255);
            if (isVariableAhead()) {
                compileVariableOperand();
                if (errLevel != Types.ErrLevels.NONE)
                {
                    return;
                }
                // The number after the variable is read as a decimal and emitted in the smallest
                // form emitNumber allows.
                codePos = emitNumber(this.codeBuf, this.codePos, parseDecimal());
            }
            else {
                if (isStringSymbol()) {
                    compileStringCommand(false);

                    skipWhitespace();
                    if (errLevel != Types.ErrLevels.NONE)
                    {
                        return;
                    }
                    // The quoted text is copied byte for byte up to the closing quote and then
                    // terminated with a zero.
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
            listener.compilerStatusUpdate(new CompilerMessage(String.format("File - " + fileName + " Line %d, Error - Serial port expected", lineNumber), lineNumber, fileName, CompilerMessage.SYNTAX_ERROR));
            errLevel = Types.ErrLevels.ERROR;
        }
    }
    /**
     * Peek-only test for a known integer variable: a local scalar or array reference inside a
     * function or thread, or any global VAR. pos is restored before any symbol is checked.
     */
    private boolean isVariableAhead() {
        int saved = pos;
        String vName = tryReadIdentifier();
        pos = saved;
        if (errLevel != Types.ErrLevels.NONE)
        {
            return false;
        }
        String localVar = "";
        if (scopeLevel != 1)
        {
            localVar = String.format("%s_%s_", currentFunc, vName);
        }
        if (scopeLevel != 1 && symbol.Exists(Types.SymTypes.STKVAR, localVar)) {
            return true;
        }
        if (scopeLevel != 1 && symbol.Exists(Types.SymTypes.ARRAYREF, localVar)) {
            return true;
        }
        if (symbol.Exists(Types.SymTypes.VAR, vName)) {
            return true;
        }

        return false;
    }
    /**
     * Emits a global scalar as its size token and two-byte address; arrays and unknown names are
     * reported as errors.
     */
    private void compileVariableOperand()

    {
        StringBuilder variableName = new StringBuilder();
        skipWhitespace();
        if (errLevel != Types.ErrLevels.NONE)
        {
            return;
        }
        while (IsTextChar(source.charAt(pos)))
        {
            variableName.append(source.charAt(pos++));
        }
        if (symbol.Exists(Types.SymTypes.VAR, variableName.toString()))
        {
            int vtype = symbol.GetSize(Types.SymTypes.VAR, variableName.toString());
            long offset = symbol.GetVal(Types.SymTypes.VAR, variableName.toString());
            int dims = symbol.GetDims(Types.SymTypes.VAR, variableName.toString());
            if (dims == 0)
            {
                if (vtype == 1)
                {
                    codeBuf[codePos++] = (byte) Types.Tokens.INT8.getValue();
                }
                else if (vtype == 2)
                {
                    codeBuf[codePos++] = (byte) Types.Tokens.INT16.getValue();
                }
                else if (vtype == 4)
                {
                    codeBuf[codePos++] = (byte) Types.Tokens.INT32.getValue();
                }
                codeBuf[codePos++] = (byte) (offset >> 8);
                codeBuf[codePos++] = (byte) (offset & 255);
            }
            else
            {
                listener.compilerStatusUpdate(new CompilerMessage(String.format("File - " + fileName + " Line %d, Error - only non-dimensioned vars allowed (%s)", lineNumber, variableName.toString()), lineNumber, fileName, CompilerMessage.SYNTAX_ERROR));
                errLevel = Types.ErrLevels.ERROR;
                return;
            }
        }
        else
        {
            listener.compilerStatusUpdate(new CompilerMessage(String.format("File - " + fileName + " Line %d, Error - Unknown Sub Command - %s", lineNumber, variableName.toString()), lineNumber, fileName, CompilerMessage.SYNTAX_ERROR));
            errLevel = Types.ErrLevels.ERROR;
        }
    }

	/**
	 * Emits the operand for a word inside an expression into buf at off and returns the new
	 * offset. Lookup order: local variable, local array reference, global variable, function
	 * return slot, then for non-strings the UTC fields, constants and option words, and last the
	 * string operands.
	 */
	private int compileIdentifier(byte[] buf, int off) {
		int size = 0;
		int dims = 0;
		int count = 0;
		int countPos = 0;
		long value = 0L;
		StringBuilder builder = new StringBuilder();
		skipWhitespace();
		if (errLevel != Types.ErrLevels.NONE) {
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
		if (scopeLevel != 1 && symbol.Exists(Types.SymTypes.STKVAR, scopedName)) {
			value = symbol.GetVal(Types.SymTypes.STKVAR, scopedName);
			size = symbol.GetSize(Types.SymTypes.STKVAR, scopedName);
			dims = symbol.GetDims(Types.SymTypes.STKVAR, scopedName);
			found = 1;
			scoped = 1;
		} else if (scopeLevel != 1 && symbol.Exists(Types.SymTypes.ARRAYREF, scopedName)) {
			value = symbol.GetVal(Types.SymTypes.ARRAYREF, scopedName);
			dims = -1;
			found = 1;
			scoped = 1;
		} else if (symbol.Exists(Types.SymTypes.VAR, name)) {
			size = symbol.GetSize(Types.SymTypes.VAR, name);
			value = symbol.GetVal(Types.SymTypes.VAR, name);
			dims = symbol.GetDims(Types.SymTypes.VAR, name);
			found = 1;
		}
		if (found != 0) {
			// Scalars are a size token and two-byte address with 0xC0 ORed into the high byte for
			// locals. Arrays are ARRAY or ARRAYREF, a three-byte address, a count byte for
			// references, then the index expressions and EVALBREAK.
			if (dims == 0) {
				if (size == 1) {
					buf[off++] = (byte) Types.Tokens.INT8.getValue();
				} else if (size == 2) {
					buf[off++] = (byte) Types.Tokens.INT16.getValue();
				} else {
					buf[off++] = (byte) Types.Tokens.INT32.getValue();
				}
			} else if (dims > 0) {
				buf[off++] = (byte) Types.Tokens.ARRAY.getValue();
			} else {
				buf[off++] = (byte) Types.Tokens.ARRAYREF.getValue();
			}
			if (dims == 0) {
				if (scoped != 0) {
					buf[off++] = (byte) (value >> 8 | 0xC0L);
				} else {
					buf[off++] = (byte) (value >> 8);
				}
				buf[off++] = (byte) (value & 0xFFL);
			} else {
				if (scoped != 0) {
					buf[off++] = (byte) (value >> 16 | 0xC0L);
				} else {
					buf[off++] = (byte) (value >> 16);
				}
				buf[off++] = (byte) (value >> 8);
				buf[off++] = (byte) (value & 0xFFL);
				if (dims < 0) {
					// A reference has no declared dimension count (dims -1), so the number of
					// indices actually given is written into the reserved byte; a declared array
					// must receive exactly its dimension count.
					countPos = off++;
				}
				if (!expectChar('[')) {
					listener.compilerStatusUpdate(new CompilerMessage(String.format("File - " + fileName + " Line %d, Error - '[' expected.", lineNumber), lineNumber, fileName, CompilerMessage.SYNTAX_ERROR));
					errLevel = Types.ErrLevels.ERROR;
					return off;
				}
				do {
					off = compileExpr(buf, off);
					count++;
					skipWhitespace();
					if (source.charAt(pos) != ',' && source.charAt(pos) != ']') {
						listener.compilerStatusUpdate(new CompilerMessage(String.format("File - " + fileName + " Line %d, Error - ',' or ']' expected", lineNumber), lineNumber, fileName, CompilerMessage.SYNTAX_ERROR));
						errLevel = Types.ErrLevels.ERROR;
						return off;
					}
				} while (source.charAt(pos++) == ',');
				buf[off++] = (byte) Types.Tokens.EVALBREAK.getValue();
				if (dims < 0) {
					buf[countPos] = (byte) count;
				} else if (dims != count) {
					listener.compilerStatusUpdate(new CompilerMessage(String.format("File - " + fileName + " Line %d, Error - %d dimensions provided, %d expected", lineNumber, count, dims), lineNumber, fileName, CompilerMessage.SYNTAX_ERROR));
					errLevel = Types.ErrLevels.ERROR;
					return off;
				}
			}
		} else if (symbol.Exists(Types.SymTypes.FUNCTION, builder.toString())) {
			int funcSize = symbol.GetSize(Types.SymTypes.VAR, builder.toString());
			long funcVal = symbol.GetVal(Types.SymTypes.VAR, builder.toString());
			if (funcSize == 1) {
				buf[off++] = (byte) Types.Tokens.INT8.getValue();
			} else if (funcSize == 2) {
				buf[off++] = (byte) Types.Tokens.INT16.getValue();
			} else if (funcSize == 4) {
				buf[off++] = (byte) Types.Tokens.INT32.getValue();
			}
			buf[off++] = (byte) (funcVal >> 8);
			buf[off++] = (byte) (funcVal & 0xFFL);
		} else if (!symbol.Exists(Types.SymTypes.STRING, name) && !symbol.Exists(Types.SymTypes.STRING, scopedName)
				&& !symbol.Exists(Types.SymTypes.STRINGREF, scopedName)) {
			// name.Year, .Month, .Day, .Wday, .Hour, .Minute or .Second on a UTC port become
			// UTCPROCESS and a field sub-command.
			if (symbol.Exists(Types.SymTypes.UTCPORT, name)) {
				if (!expectChar('.')) {
					return off;
				}
				buf[off++] = (byte) Types.Tokens.UTCPROCESS.getValue();
				skipWhitespace();
				String sub;
				switch ((sub = readIdentifier())) {
					case "Year":
						buf[off++] = (byte) Types.SubCmds.YEAR.getValue();
						break;
					case "Month":
						buf[off++] = (byte) Types.SubCmds.MONTH.getValue();
						break;
					case "Day":
						buf[off++] = (byte) Types.SubCmds.DAY.getValue();
						break;
					case "Wday":
						buf[off++] = (byte) Types.SubCmds.WDAY.getValue();
						break;
					case "Hour":
						buf[off++] = (byte) Types.SubCmds.HOUR.getValue();
						break;
					case "Minute":
						buf[off++] = (byte) Types.SubCmds.MINUTE.getValue();
						break;
					case "Second":
						buf[off++] = (byte) Types.SubCmds.SECOND.getValue();
						break;
					default:
						listener.compilerStatusUpdate(new CompilerMessage(String.format("File - " + fileName + " Line %d, Error - Unknown Sub Command - %s", lineNumber, name), lineNumber, fileName, CompilerMessage.SYNTAX_ERROR));
						errLevel = Types.ErrLevels.ERROR;
						break;
				}
			} else if (symbol.Exists(Types.SymTypes.CONST, name)) {
				off = emitNumber(buf, off, symbol.GetVal(Types.SymTypes.CONST, name));
			} else {
				// Any other word must be an option keyword; optionValue reports words it does not
				// know.
				off = emitNumber(buf, off, optionValue(name));
			}
		} else {
			// String operands: s[i] gives VARn (VARr for a reference), the address, the index
			// expression and EVALBREAK; s.Member gives VARx, the address and a member sub-command.
			// The function-qualified name is tried before the global one.
			byte varType = (byte) Types.Tokens.VARn.getValue();
			long strVal;
			if (symbol.Exists(Types.SymTypes.STRING, scopedName)) {
				strVal = symbol.GetVal(Types.SymTypes.STRING, scopedName);
			} else if (symbol.Exists(Types.SymTypes.STRING, name)) {
				strVal = symbol.GetVal(Types.SymTypes.STRING, name);
			} else {
				strVal = symbol.GetVal(Types.SymTypes.STRINGREF, scopedName);
				varType = (byte) Types.Tokens.VARr.getValue();
			}
			skipWhitespace();
			if (source.charAt(pos) == '[') {
				pos++;
				buf[off++] = varType;
				buf[off++] = (byte) (strVal >> 16);
				buf[off++] = (byte) (strVal >> 8);
				buf[off++] = (byte) (strVal & 0xFFL);
				skipWhitespace();
				if (errLevel != Types.ErrLevels.NONE) {
					return off;
				}
				off = compileExpr(buf, off);
				if (!expectChar(']')) {
					return off;
				}
				buf[off++] = (byte) Types.Tokens.EVALBREAK.getValue();
			} else if (source.charAt(pos) == '.') {
				pos++;
				buf[off++] = (byte) Types.Tokens.VARx.getValue();
				buf[off++] = (byte) (strVal >> 16);
				buf[off++] = (byte) (strVal >> 8);
				buf[off++] = (byte) (strVal & 0xFFL);
				skipWhitespace();
				String sub;
				switch ((sub = readIdentifier())) {
					case "Length":
						buf[off++] = (byte) Types.SubCmds.LENGTH.getValue();
						break;
					case "Size":
						buf[off++] = (byte) Types.SubCmds.SIZE.getValue();
						break;
					case "GetNumAscii":
						buf[off++] = (byte) Types.SubCmds.GETNUMASCII.getValue();
						if (!expectChar('(')) {
							return off;
						}
						off = emitVariable(buf, off);
						if (errLevel != Types.ErrLevels.NONE) {
							return off;
						}
						expectChar(')');
						break;
					case "Compare": {
						// The argument is written from the sub-command position, and its type
						// token is then overwritten with COMPARE, giving VARx, address, COMPARE,
						// argument address. A member access on the argument is rejected.
						int cmdStart = off;
						if (!expectChar('(')) {
							return off;
						}
						int argOff = off;
						// Read the string symbol given as argument
						StringBuilder argBuilder = new StringBuilder();
						skipWhitespace();
						if (errLevel == Types.ErrLevels.NONE) {
							while (IsTextChar(source.charAt(pos))) {
								argBuilder.append(source.charAt(pos++));
							}
							Boolean matched = Boolean.FALSE;
							String symName = argBuilder.toString();
							byte refType = (byte) Types.Tokens.STRING.getValue();
							long symVal = symbol.GetVal(Types.SymTypes.STRING, symName);
							if (scopeLevel != 1) {
								String scopedSym = String.format("%s_%s_", this.currentFunc, argBuilder.toString());
								if (symbol.Exists(Types.SymTypes.STRING, scopedSym)) {
									symName = scopedSym;
									symVal = symbol.GetVal(Types.SymTypes.STRING, symName);
									matched = Boolean.TRUE;
								}
								if (symbol.Exists(Types.SymTypes.STRINGREF, scopedSym)) {
									symName = scopedSym;
									refType = (byte) Types.Tokens.STRINGREF.getValue();
									symVal = symbol.GetVal(Types.SymTypes.STRINGREF, symName);
									matched = Boolean.TRUE;
								}
							}
							if (!matched && symbol.Exists(Types.SymTypes.STRING, symName)) {
								matched = Boolean.TRUE;
							}
							if (matched) {
								buf[argOff++] = refType;
								buf[argOff++] = (byte) (symVal >> 16);
								buf[argOff++] = (byte) (symVal >> 8);
								buf[argOff++] = (byte) (symVal & 0xFFL);
								skipWhitespace();
								if (source.charAt(pos) == '.') {
									listener.compilerStatusUpdate(new CompilerMessage(String.format("File - " + fileName + " Line %d, Error - Sub Command not permitted here - %s", lineNumber, symName),
											lineNumber, fileName, CompilerMessage.SYNTAX_ERROR));
									errLevel = Types.ErrLevels.ERROR;
								}
							} else {
								listener.compilerStatusUpdate(new CompilerMessage(String.format("File - " + fileName + " Line %d, Error - Unknown Symbol - %s", lineNumber, symName), lineNumber, fileName, CompilerMessage.SYNTAX_ERROR));
								errLevel = Types.ErrLevels.ERROR;
							}
						}
						off = argOff;
						if (errLevel != Types.ErrLevels.NONE) {
							return off;
						}
						buf[cmdStart] = (byte) Types.SubCmds.COMPARE.getValue();
						expectChar(')');
						break;
					}
					// GetNumBinary takes an int32 variable address and then a value expression.
					case "GetNumBinary": {
						buf[off++] = (byte) Types.SubCmds.GETNUMBINARY.getValue();
						if (!expectChar('(')) {
							return off;
						}
						int argOff = emitVariable(buf, off);
						if (errLevel != Types.ErrLevels.NONE) {
							return argOff;
						}
						expectChar(',');
						if (errLevel != Types.ErrLevels.NONE) {
							return argOff;
						}
						off = compileExpr(buf, argOff);
						expectChar(')');
						break;
					}
					case "Index":
						buf[off++] = (byte) Types.SubCmds.INDEX.getValue();
						break;
					case "BooleanEval":
						buf[off++] = (byte) Types.SubCmds.BOOLEVAL.getValue();
						if (!expectChar('(')) {
							return off;
						}
						expectChar(')');
						break;
					case "IsBool":
						buf[off++] = (byte) Types.SubCmds.ISBOOL.getValue();
						if (!expectChar('(')) {
							return off;
						}
						expectChar(')');
						break;
					case "CRC":
						buf[off++] = (byte) Types.SubCmds.CRC.getValue();
						if (!expectChar('(')) {
							return off;
						}
						off = compileExpr(buf, off);
						skipWhitespace();
						// Either one expression or five: the first is always compiled, and four
						// more are read only after a comma; otherwise four fixed values are
						// emitted in their place.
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
						listener.compilerStatusUpdate(new CompilerMessage(String.format("File - " + fileName + " Line %d, Error - Unknown Sub Command - %s", lineNumber,
								builder.toString()), lineNumber, fileName, CompilerMessage.SYNTAX_ERROR));
						errLevel = Types.ErrLevels.ERROR;
						break;
				}
			}
		}
		return off;
	}

	/**
	 * Skips blanks and consumes one character whether or not it matches; a mismatch reports "'ch'
	 * expected" and sets ERROR.
	 */
	private boolean expectChar(char ch) {
		skipWhitespace();
		if (source.charAt(pos++) != (byte) ch) {
			listener.compilerStatusUpdate(new CompilerMessage(String.format("File - " + fileName + " Line %d, Error - '%c' expected", lineNumber,
					ch), lineNumber, fileName, CompilerMessage.SYNTAX_ERROR));
			errLevel = Types.ErrLevels.ERROR;
			return false;
		}
		return true;
	}

	/**
	 * Compiles one value expression straight into codeBuf: an operand, then operator and operand
	 * pairs in source order, with brackets kept as OPENBRACKET and CLOSEBRACKET tokens. Bytes are
	 * gathered in a local buffer and copied at the end, while the code of embedded function calls
	 * goes to codeBuf at once, so it comes before the expression that uses their results.
	 */
	private void compileRvalue() {
		byte[] buf = new byte[1000];
		int len = 0;
		skipWhitespace();
		if (errLevel != Types.ErrLevels.NONE) {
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
				// In pass 1 three zero bytes stand in for the return-slot operand, a size token
				// plus two address bytes, so code offsets match later passes. Later passes emit
				// the real operand and rewind so compileFunctionCall reads the call from its name.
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
				listener.compilerStatusUpdate(new CompilerMessage(String.format("File - " + fileName + " Line %d, Error - Rvalue expected", lineNumber), lineNumber, fileName, CompilerMessage.SYNTAX_ERROR));
				errLevel = Types.ErrLevels.ERROR;
				return;
			}
			// A bracketed sub-expression is compiled after OPENBRACKET and must end with ')'.
			buf[0] = (byte) Types.Tokens.OPENBRACKET.getValue();
			pos++;
			len = compileExpr(buf, 1);
			if (errLevel != Types.ErrLevels.NONE) {
				return;
			}
			if (source.charAt(pos) != ')') {
				listener.compilerStatusUpdate(new CompilerMessage(String.format("File - " + fileName + " Line %d, Error - ')' expected", lineNumber), lineNumber, fileName, CompilerMessage.SYNTAX_ERROR));
				errLevel = Types.ErrLevels.ERROR;
				return;
			}
			buf[len++] = (byte) Types.Tokens.CLOSEBRACKET.getValue();
			pos++;
		} else {
			// Digits and a leading '-' are read as a decimal literal.
			len = emitNumber(buf, 0, parseDecimal());
		}
		skipWhitespace();
		if (errLevel != Types.ErrLevels.NONE) {
			return;
		}
		int opPos;
		// emitOperator returns 0 when no operator follows, which ends the expression; otherwise
		// compileExpr compiles the rest.
		if ((opPos = emitOperator(buf, len)) > 0) {
			len = compileExpr(buf, opPos);
		}
		for (int k = 0; k < len; k++) {
			codeBuf[codePos++] = buf[k];
		}
	}

	/**
	 * Same grammar as compileRvalue but writes into the caller's buffer at off and returns the new
	 * offset; each operator recurses into compileExpr for the rest of the expression.
	 */
	private int compileExpr(byte[] buf, int off) {
		skipWhitespace();
		if (errLevel != Types.ErrLevels.NONE) {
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
				listener.compilerStatusUpdate(new CompilerMessage(String.format("File - " + fileName + " Line %d, Error - Rvalue expected", lineNumber), lineNumber, fileName, CompilerMessage.SYNTAX_ERROR));
				errLevel = Types.ErrLevels.ERROR;
				return off;
			}
			buf[off++] = (byte) Types.Tokens.OPENBRACKET.getValue();
			pos++;
			off = compileExpr(buf, off);
			if (errLevel != Types.ErrLevels.NONE) {
				return off;
			}
			if (source.charAt(pos) != ')') {
				listener.compilerStatusUpdate(new CompilerMessage(String.format("File - " + fileName + " Line %d, Error - ')' expected", lineNumber), lineNumber, fileName, CompilerMessage.SYNTAX_ERROR));
				errLevel = Types.ErrLevels.ERROR;
				return off;
			}
			buf[off++] = (byte) Types.Tokens.CLOSEBRACKET.getValue();
			pos++;
		} else {
			off = emitNumber(buf, off, parseDecimal());
		}
		skipWhitespace();
		if (errLevel != Types.ErrLevels.NONE) {
			return off;
		}
		int opPos;
		if ((opPos = emitOperator(buf, off)) > 0) {
			off = compileExpr(buf, opPos);
		}
		return off;
	}

	/**
	 * Peek: true when the next word is a declared digital port; pos is restored.
	 */
	private boolean isDigitalPort() {
		int start = pos;
		boolean found = false;
		String name = tryReadIdentifier();
		if (symbol.Exists(Types.SymTypes.DIGITALPORT, name)) {
			found = true;
		}
		pos = start;
		return found;
	}

	/**
	 * Like readIdentifier but silent: a non-letter gives "" with pos left after the skipped
	 * blanks.
	 */
	private String tryReadIdentifier() {
		StringBuilder builder = new StringBuilder();
		skipWhitespace();
		if (errLevel != Types.ErrLevels.NONE) {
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

	// Member functions
	private int emitDigitalPort(byte[] codeSeg, int codePos) {
		String symbolName = tryReadIdentifier();
		long varAddr = symbol.GetVal(Types.SymTypes.DIGITALPORT, symbolName);
		codeSeg[codePos++] = (byte) Types.Tokens.DIGITALPORT.getValue();
		codeSeg[codePos++] = (byte) (varAddr & 0xff);
		return codePos;
	}

	/**
	 * Peek: true when the next word is a declared analog port; pos is restored.
	 */
	private boolean isAnalogPort() {
		int bookmark = pos;
		boolean isDigitalPort = false;

		String symbolName = tryReadIdentifier();

		if (symbol.Exists(Types.SymTypes.ANALOGPORT, symbolName)) {
			isDigitalPort = true;
		}

		/* Restore the read position; the caller decides what to do. */
		pos = bookmark;
		return isDigitalPort;
	}

	/**
	 * ANALOGPORT followed by the low byte of the port number.
	 */
	private int emitAnalogPort(byte[] codeSeg, int codePos) {
		String symbolName = tryReadIdentifier();
		long addr = symbol.GetVal(Types.SymTypes.ANALOGPORT, symbolName);
		codeSeg[codePos++] = (byte) Types.Tokens.ANALOGPORT.getValue();
		codeSeg[codePos++] = (byte) (addr & 0xff);
		return codePos;
	}

	private boolean isFlexPort() {
		int bookmark = pos;
		boolean isFlexPort = false;

		String symbolName = tryReadIdentifier();

		if (symbol.Exists(Types.SymTypes.FLEXPORT, symbolName)) {
			isFlexPort = true;
		}

		/* Restore the read position; the caller decides what to do. */
		pos = bookmark;
		return isFlexPort;
	}

	/**
	 * FLEXPORT followed by the low byte of the port number.
	 */
	private int emitFlexPort(byte[] codeSeg, int codePos) {
		String symbolName = tryReadIdentifier();
		long portOffset = symbol.GetVal(Types.SymTypes.FLEXPORT, symbolName);
		codeSeg[codePos++] = (byte) Types.Tokens.FLEXPORT.getValue();
		codeSeg[codePos++] = (byte) (portOffset & 0xff);
		return codePos;
	}

	/**
	 * Peek: true when the next word is a declared serial port followed by '.'; pos is restored.
	 */
	private boolean isSerialPort() {
		int bookmark = pos;
		boolean isSerialPort = false;
		String symbolName;

		symbolName = tryReadIdentifier();

		if (symbol.Exists(Types.SymTypes.SERIALPORT, symbolName)) {
			if (expectChar('.')) {
				isSerialPort = true;
			}
		}
		/* Restore the read position; the caller decides what to do. */
		pos = bookmark;
		return isSerialPort;
	}

	/**
	 * SERIAL, the port's three-byte block address, then a property sub-command chosen by the word
	 * after '.'.
	 */
	private int emitSerialPort(byte[] codeSeg, int codePos) {
		String symbolName = tryReadIdentifier();

		long addr = symbol.GetVal(Types.SymTypes.SERIALPORT, symbolName);
		codeSeg[codePos++] = (byte) Types.Tokens.SERIAL.getValue();
		codeSeg[codePos++] = (byte) (addr >> 16);
		codeSeg[codePos++] = (byte) (addr >> 8);
		codeSeg[codePos++] = (byte) addr;

		expectChar('.');
		symbolName = tryReadIdentifier();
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
				listener.compilerStatusUpdate(new CompilerMessage(String.format("File - " + fileName + " Line %d, Error - Unknown Serial Value - %s", lineNumber, symbolName), lineNumber, fileName, CompilerMessage.SYNTAX_ERROR));
				errLevel = Types.ErrLevels.ERROR;
				break;
		}
		return codePos;
	}

	// Check command type
	private boolean isTcpip() {
		int bookmark = pos;
		String symbolName;
		symbolName = tryReadIdentifier();

		if (symbolName.equals("tcpip")) {
			return true;
		}

		/* Restore the read position; the caller decides what to do. */
		pos = bookmark;
		return false;
	}

	/**
	 * TCPIP and, for .Length, the LENGTH sub-command.
	 */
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
				listener.compilerStatusUpdate(new CompilerMessage(String.format("File - " + fileName + " Line %d, Error - Unknown TCPIP Value - %s", lineNumber, symbolName), lineNumber, fileName, CompilerMessage.SYNTAX_ERROR));
				errLevel = Types.ErrLevels.ERROR;
				break;
		}
		return codePos;
	}

	// Check command type
	private boolean isSystem() {
		int bookmark = pos;
		String symbolName;
		symbolName = tryReadIdentifier();

		if (symbolName.equals("system")) {
			return true;
		}

		/* Restore the read position; the caller decides what to do. */
		pos = bookmark;
		return false;
	}

	/**
	 * SYSTEM and a sub-command for the property named after '.'; SleepTimer also takes a bracketed
	 * expression compiled by parseExpression.
	 */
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
				listener.compilerStatusUpdate(new CompilerMessage(String.format("File - " + fileName + " Line %d, Error - Unknown System Value - %s", lineNumber, symbolName), lineNumber, fileName, CompilerMessage.SYNTAX_ERROR));
				errLevel = Types.ErrLevels.ERROR;
				break;
		}
		return codePos;
	}

	// Check to see if any given symbol is the name of a function
	private boolean isFunctionCall() {
		// Any word followed by '(' counts, known function or not; pos and lineNumber are both
		// restored.
		int bookmark = pos;
		long savedLine = lineNumber;
		String symbolName;
		boolean isFunctionCall = false;

		symbolName = tryReadIdentifier();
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
		lineNumber = savedLine;
		return isFunctionCall;
	}

	// Parse a function call
	private void compileFunctionCall() {
		// Emits FUNCTION, the two-byte address, the callee's two-byte frame size, its parameter
		// count, then per argument the declared type code and the argument. Pass 2 also records
		// the call for the call tree and rejects unknown functions and wrong argument counts.
		// Everything is assembled in tmpBuf and copied only when no error occurred.
		byte[] tmpBuf = new byte[1000];
		int functionAddress = 0;
		int tmpIdx = 0;
		int argCount = 0;
		int stackSize;
		int paramCount;
		byte varType;
		int i;

		// Get the function name
		String symbolName = tryReadIdentifier();
		if (symbol.pass == 2) {
			if (symbol.Exists(Types.SymTypes.FUNCTION, symbolName)) {
				symbol.addCallToFunction(Types.SymTypes.FUNCTION, symbolName, currentFunc);
			} else {
				listener.compilerStatusUpdate(new CompilerMessage(String.format("File - " + fileName + " Line %d, Error - Undefined function.", lineNumber), lineNumber, fileName, CompilerMessage.SYNTAX_ERROR));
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
			// Steps over '(' on the first round and over ',' after each argument.
			pos++;   // Skip ( or , character

			skipWhitespace();
			if (source.charAt(pos) == ')') {
				break;
			}

			// String constants cannot be passed directly
			if (source.charAt(pos) == 34) {
				listener.compilerStatusUpdate(new CompilerMessage(String.format("File - " + fileName +" Line %d, Error - Cannot pass string constant. Instead, load into string variable and pass that.", lineNumber),
						lineNumber, fileName, CompilerMessage.SYNTAX_ERROR));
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

			if (errLevel != Types.ErrLevels.NONE)  // emitStringRef or parseExpression could have failed
			{
				return;
			}
			skipWhitespace();
		} while (source.charAt(pos) == ',');

		if (source.charAt(pos++) != ')') {
			listener.compilerStatusUpdate(new CompilerMessage(String.format("File - " + fileName + " Line %d, Error - ')' expected - %c", lineNumber,  source.charAt(pos)), lineNumber, fileName, CompilerMessage.SYNTAX_ERROR));
			errLevel = Types.ErrLevels.ERROR;
			return;
		}

		if (symbol.pass == 2) {
			// The argument count is checked only in pass 2, when every function's parameter list
			// is known.
			if (argCount != symbol.GetParamCount(Types.SymTypes.FUNCTION, symbolName)) {
				listener.compilerStatusUpdate(new CompilerMessage(String.format("File - " + fileName + " Line %d, Error - Parameter count (%d) does not match function definition (%d)",
						lineNumber, argCount, symbol.GetParamCount(Types.SymTypes.FUNCTION, symbolName)), lineNumber, fileName, CompilerMessage.SYNTAX_ERROR));
				errLevel = Types.ErrLevels.ERROR;
				return;
			}
		}

		// No errors so we can emit the entire call
		for (i = 0; i < tmpIdx; i++) {
			codeBuf[codePos++] = tmpBuf[i];
		}
	}

	// Parse and emit the bytecode for a constant number
	private static int emitNumber(byte[] codeSeg, int codePos, long value) {
		// Uses the smallest form that holds the value: NUM1 for -128..127, NUM2 for -32768..32767,
		// else NUM4, most significant byte first. Example: 200 gives NUM2 0x00 0xC8, -5 gives NUM1
		// 0xFB, 70000 gives NUM4 0x00 0x01 0x11 0x70.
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
	private long parseBinary() {
		StringBuilder sb = new StringBuilder();

		pos++;   // Skip the prefix character
		// Reads the 0 and 1 digits after the prefix: %1011 gives 11.
		while (source.charAt(pos) == '0' || source.charAt(pos) == '1')
			sb.append(source.charAt(pos++));

		return Long.parseLong(sb.toString(), 2);
	}

	// Convert hex string to number
	private long parseHex() {
		StringBuilder sb = new StringBuilder();
		// Called at '$' or at the '0' of "0x": the first step skips that character and a following
		// x is skipped too, so $1F and 0x1F both give 31.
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
		// 'A' gives 65; a missing closing quote is reported as an error.
		pos++; // skip quote character
		char ch = source.charAt(pos++);
		if (source.charAt(pos++) != '\'') {
			listener.compilerStatusUpdate(new CompilerMessage(String.format("File - " + fileName + " Line %d, Error - const number expected", lineNumber), lineNumber, fileName, CompilerMessage.SYNTAX_ERROR));
			errLevel = Types.ErrLevels.ERROR;
		}
		return ch;
	}

	// Parse decimal number from source code
	private int parseDecimal() {
		// Optional '-' then digits, parsed as an int: "-42" gives -42, and nothing read gives 0.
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
		// Writes one arithmetic or bitwise operator token and returns the offset after it, or 0
		// when none follows. Two-character operators are tested before their one-character
		// prefixes, "//" (modulus) before '/'. A '+' followed by a quoted string is left unread,
		// since that form belongs to string building.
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
		// Emits the two-byte address of an int32 scalar: local with 0xc000 (frame offset 8 becomes
		// 0xC008) or global as stored.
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
				listener.compilerStatusUpdate(new CompilerMessage(String.format("File - " + fileName + " Line %d, Error - Only a non-array int32 variable is allowed here. (%s)", lineNumber, sb.toString()), lineNumber, fileName, CompilerMessage.SYNTAX_ERROR));
				errLevel = Types.ErrLevels.ERROR;
				return codePos;
			} else if (varSize != 4) {
				listener.compilerStatusUpdate(new CompilerMessage(String.format("File - " + fileName + " Line %d, Error - Only a type int32 variable is allowed here. (%s)", lineNumber, sb.toString()), lineNumber, fileName, CompilerMessage.SYNTAX_ERROR));
				errLevel = Types.ErrLevels.ERROR;
				return codePos;
			} else {
				codeSeg[codePos++] = (byte) (varAddr >> 8);
				codeSeg[codePos++] = (byte) (varAddr & 0xFF);
			}

		} else {
			listener.compilerStatusUpdate(new CompilerMessage(String.format("File - " + fileName + " Line %d, Error - Unknown Symbol - %s", lineNumber, sb.toString()), lineNumber, fileName, CompilerMessage.SYNTAX_ERROR));
			errLevel = Types.ErrLevels.ERROR;
		}

		return codePos;
	}

	// Maps an option keyword to its numeric value, checking that the module supports it
	private int optionValue(String identifier) {
		// Maps option words to numbers: on, even, active, digitalpullup 1; off, none, inactive,
		// digitalnopullup 0; odd 2; and module-restricted words 3, 4, 5, 7 and 8. A disallowed or
		// unknown word sets ERROR and gives 0.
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
					listener.compilerStatusUpdate(new CompilerMessage(String.format("File - " + fileName + " Line %d, Error -invalid option for this module - %s", lineNumber, identifier), lineNumber, fileName, CompilerMessage.WARNING));
					errLevel = Types.ErrLevels.ERROR;
				} else
					return 3;
				break;
			case "analogref4":
				if (moduleId != (byte) Types.ModuleID.dS2824.getValue() && moduleId != (byte) Types.ModuleID.dS2832.getValue() && moduleId != (byte) Types.ModuleID.tcp184.getValue() && moduleId != 0) {
					listener.compilerStatusUpdate(new CompilerMessage(String.format("File - " + fileName + " Line %d, Error -invalid option for this module - %s", lineNumber, identifier), lineNumber, fileName, CompilerMessage.WARNING));
					errLevel = Types.ErrLevels.ERROR;
				} else
					return 4;
				break;
			case "analogref5":
				if (moduleId != (byte) Types.ModuleID.dS2824.getValue() && moduleId != (byte) Types.ModuleID.dS2832.getValue() && moduleId != (byte) Types.ModuleID.tcp184.getValue() && moduleId != 0) {
					listener.compilerStatusUpdate(new CompilerMessage(String.format("File - " + fileName + " Line %d, Error -invalid option for this module - %s", lineNumber, identifier), lineNumber, fileName, CompilerMessage.WARNING));
					errLevel = Types.ErrLevels.ERROR;
				} else
					return 5;
				break;
			case "counter":
				if (moduleId != (byte) Types.ModuleID.tcp184.getValue() && moduleId != 0) {
					listener.compilerStatusUpdate(new CompilerMessage(String.format("File - " + fileName + " Line %d, Error -invalid option for this module - %s", lineNumber, identifier), lineNumber, fileName, CompilerMessage.WARNING));
					errLevel = Types.ErrLevels.ERROR;
				} else
					return 7;
				break;
			case "counterpullup":
				if (moduleId != (byte) Types.ModuleID.tcp184.getValue() && moduleId != 0) {
					listener.compilerStatusUpdate(new CompilerMessage(String.format("File - " + fileName + " Line %d, Error -invalid option for this module - %s", lineNumber, identifier), lineNumber, fileName, CompilerMessage.WARNING));
					errLevel = Types.ErrLevels.ERROR;
				} else
					return 8;
				break;
			default:
				listener.compilerStatusUpdate(new CompilerMessage(String.format("File - " + fileName + " Line %d, Error - Unknown Symbol - %s", lineNumber, identifier), lineNumber, fileName, CompilerMessage.SYNTAX_ERROR));
				errLevel = Types.ErrLevels.ERROR;
		}
		return 0;
	}

	/**
	 * Peek: true for a global string, or inside a function or thread for a local string or string
	 * reference; pos is restored.
	 */
	private boolean isStringSymbol(){
		int oldPos;
		String varName;

		oldPos = pos;

		varName = tryReadIdentifier();
		pos = oldPos;

		if (errLevel != Types.ErrLevels.NONE){
			return false;	
		}
	
		if (symbol.Exists(Types.SymTypes.STRING, varName)){
			return true;
		}
	
		// outside the main scope a name may also be local to the current function
		if (scopeLevel != 1){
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

	/**
	 * Emits STRING or STRINGREF and the three-byte address for a string argument, trying the
	 * global name, then a local reference, then a local string. The parameter pos is the buffer
	 * offset and shadows the field, hence this.pos for the source cursor.
	 */
	private int emitStringRef(byte[] buf, int pos){

		StringBuilder varName = new StringBuilder();
		String tmp;
		int val;
		skipWhitespace();

		if (errLevel != Types.ErrLevels.NONE) return pos;
	
		while (IsTextChar(source.charAt(this.pos))){
			varName.append(source.charAt(this.pos++));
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
			 lineNumber, varName.toString()), lineNumber, fileName, CompilerMessage.SYNTAX_ERROR));
		    errLevel = Types.ErrLevels.ERROR;
	    }
	
	    return pos;
	}

	/**
	 * For an array argument: a local array reference is passed on as ARRAYREF, a local array as
	 * ARRAY with 0xc0 in the top address byte, and a global array as ARRAY.
	 */
	private int emitArrayRef(byte[] buf, int pos){

		StringBuilder varName = new StringBuilder();
		String tmp;
		int val;
	
		skipWhitespace();
		if (errLevel != Types.ErrLevels.NONE) return pos;
	
		while (IsTextChar(source.charAt(this.pos))){
			varName.append(source.charAt(this.pos++));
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
					lineNumber, fileName, CompilerMessage.SYNTAX_ERROR));
				errLevel = Types.ErrLevels.ERROR;
		}
		return pos;
	}

	/**
	 * Emits a string operand into codeBuf: STRING or STRINGREF and the three-byte address, with
	 * local names winning over globals. When advanced is true a member .ToUpper, .ToLower, .Mid or
	 * .GetText may follow; the type token then becomes STRINGSECTION and the member's sub-command
	 * and arguments are appended. Several callers later overwrite the first byte it wrote.
	 */
	private void compileStringCommand(boolean advanced){

		StringBuilder varName = new StringBuilder();
		byte tok;
		String symName;

		skipWhitespace();
		if (errLevel != Types.ErrLevels.NONE) return;
	
		while (IsTextChar(source.charAt(this.pos))){
			varName.append(source.charAt(this.pos++));
		}
	
		boolean isGood = false;
		symName = varName.toString();
		tok = (byte) Types.Tokens.STRING.getValue();
	
		int val32 = (int) symbol.GetVal(Types.SymTypes.STRING, symName);
	
		// outside the main scope a name may also be local to the current function
		if (scopeLevel != 1){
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
			int pBuf = codePos;
			codeBuf[codePos++] = tok;
			codeBuf[codePos++] = (byte) (val32 >> 16);
			codeBuf[codePos++] = (byte) (val32 >> 8);
			codeBuf[codePos++] = (byte) (val32 & 0xff);

			skipWhitespace();
			if (source.charAt(this.pos) == '.'){
				if (!advanced){
					listener.compilerStatusUpdate(new CompilerMessage(
						String.format("File - " + fileName + " Line %d, Error - Sub Command not permitted here - %s", 
						lineNumber, symName), lineNumber, fileName, CompilerMessage.SYNTAX_ERROR));
					errLevel = Types.ErrLevels.ERROR;
					return;
				}
	
				codeBuf[pBuf] = (byte) Types.Tokens.STRINGSECTION.getValue();
	
				this.pos++;
				skipWhitespace();

				varName.setLength(0);
	
				while (IsTextChar(source.charAt(this.pos))){
					varName.append(source.charAt(this.pos++));
				}

				switch(varName.toString()){
					case "ToUpper":
						codeBuf[codePos++] = (byte) Types.SubCmds.TOUPPER.getValue();
						ParseOptionalArgs();
						break;
					case "ToLower":
						codeBuf[codePos++] = (byte) Types.SubCmds.TOLOWER.getValue();
						ParseOptionalArgs();
						break;
					case "Mid":
						codeBuf[codePos++] = (byte) Types.SubCmds.MID.getValue();
						ParseOptionalArgs();
						break;
					case "GetText":
						codeBuf[codePos++] = (byte) Types.SubCmds.GETTEXT.getValue();
						if (!expectChar('(')) return;
			
						codePos = emitVariable(codeBuf, codePos);
						if (errLevel != Types.ErrLevels.NONE) return;
			
						expectChar(')');
			
						break;
					default:		
						listener.compilerStatusUpdate(new CompilerMessage(String.format(
							"File - " + fileName + " Line %d, Error - Unknown Sub Command - %s", 
							lineNumber, varName.toString()), lineNumber, fileName, CompilerMessage.SYNTAX_ERROR));
						errLevel = Types.ErrLevels.ERROR;
						return;
				}
			}
		}else{
			listener.compilerStatusUpdate(new CompilerMessage(String.format(
				"File - " + fileName + " Line %d, Error - Unknown Symbol - %s", 
				lineNumber, symName), lineNumber, fileName, CompilerMessage.SYNTAX_ERROR));
			errLevel = Types.ErrLevels.ERROR;
		}
	}
	
	/**
	 * Always emits exactly two operands: () gives 0, 0; (a) gives a, 0; (a, b) gives a, b.
	 */
	private void ParseOptionalArgs(){
	
		if (!expectChar('(')) return;
	
		skipWhitespace();
	
		if(source.charAt(pos) != ')'){
			compileRvalue();
			skipWhitespace();
	
			if(source.charAt(pos) == ','){
				pos++;
				compileRvalue();
			}else{
				codePos = emitNumber(codeBuf, codePos ,0L);
			}
		}else{
			codePos = emitNumber(codeBuf, codePos, 0L);
			codePos = emitNumber(codeBuf, codePos, 0L);
		}
	
		expectChar(')');
	}

	/**
	 * Allocates one variable or array in the area chosen by sType (1 EEPROM, 2 flash, 3 RAM, 4
	 * frame), records it in pass 1, lists it and advances that area's top. Returns the stored
	 * name, function-qualified for sType 4, even on error.
	 */
	private String declareVar(int sType, int varSize){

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
				base = eepromTop;
				maxAlloc = 512;
				break;
			case 2:
				base = flashTop;
				maxAlloc = 16896;
				break;
			case 4:  //stack variable
				base = stackOffset;
				maxAlloc = 10000;
				break;
			default:
				base = ramTop;
				maxAlloc = 65536;
				break;
		}
		
		varName = readIdentifier();
		tmpName = varName;
		
		if (sType == 4){
			tmpName = String.format("%s_%s_", currentFunc, varName);
		}
		
		if (errLevel != Types.ErrLevels.NONE) return tmpName;
		
		skipWhitespace();
		// Arrays emit CREATEARRAY, a three-byte base, the element size, a dimension-count byte
		// filled after the loop, and two bytes per dimension; frame arrays go into program code
		// with 0xc0 in the top address byte, the others into the start-up stream.
		if (source.charAt(this.pos) == '['){  //array
			int tmpSize;
			
			if (sType == 4){
				codeBuf[codePos++] = (byte) Types.Tokens.CREATEARRAY.getValue();
				codeBuf[codePos++] = (byte) ((base >> 16) | 0xc0);
				codeBuf[codePos++] = (byte) (base >> 8);
				codeBuf[codePos++] = (byte) (base);
				codeBuf[codePos++] = (byte) varSize;
				
				dimTokPos = codePos;  //current location
				codePos++;
				
			}else{
				this.dataBytes[this.cmdPos++] = (byte) Types.Tokens.CREATEARRAY.getValue();
				this.dataBytes[this.cmdPos++] = (byte) (base >> 16);
				this.dataBytes[this.cmdPos++] = (byte) (base >> 8);
				this.dataBytes[this.cmdPos++] = (byte) base;
				this.dataBytes[this.cmdPos++] = (byte) varSize;
			
				dimTokPos = this.cmdPos;  //current location
				this.cmdPos++;

			}
			
			do{
				this.pos++;
				tmpSize = (int)evalExpression();
				
				if (errLevel != Types.ErrLevels.NONE) return tmpName;
				
				// Dimension sizes are constant expressions, and their product is the element
				// count.
				size_elem = size_elem * tmpSize;
				
				if (sType == 4){
					this.codeBuf[codePos++] = (byte)(tmpSize >> 8);
					this.codeBuf[codePos++] = (byte)(tmpSize);
				}else{
					this.dataBytes[this.cmdPos++] = (byte)(tmpSize >> 8);
					this.dataBytes[this.cmdPos++] = (byte)(tmpSize);
				}
			
				dims++;
				
				skipWhitespace();
				if ((this.source.charAt(this.pos) != ',') && (this.source.charAt(this.pos) != ']')){
					listener.compilerStatusUpdate(new CompilerMessage(
							String.format("File - " + this.fileName + " Line %d, Error - ',' or ']' expected", 
								this.lineNumber), lineNumber, fileName, CompilerMessage.SYNTAX_ERROR));
					errLevel = Types.ErrLevels.ERROR;
					
					return tmpName;
				}	
			}while(this.source.charAt(this.pos) == ',');
			this.pos++;
			
			if (sType == 4){
				this.codeBuf[dimTokPos] = (byte) dims;
			}else{
				this.dataBytes[dimTokPos] = (byte) dims;
			}
			
			// More than 4 dimensions is rejected after the bytes are written; the ERROR set here
			// stops the pass.
			if (dims > 4){  //max 4 dimensions
				listener.compilerStatusUpdate(new CompilerMessage(
					String.format("File - " + fileName + " Line %d, Error - Too Many dimensions - %d, Max is 4", 
						lineNumber, dims), lineNumber, fileName, CompilerMessage.SYNTAX_ERROR));
				errLevel = Types.ErrLevels.ERROR;
				return tmpName;
			}
			
		}  //end of array
		
		if (dims == 0){
			// Scalar int32 outside a frame is aligned to 4: ramTop 0x4201 places it at 0x4204 and
			// moves the top to 0x4208.
			if ((varSize == 4) && (sType != 4)){  //long word
				while ((base & 3) > 0){
					base++;
				}
			}
		}
			
		if (this.symbol.pass == 1){
			if (symbol.Exists(sType == 4 ? Types.SymTypes.STKVAR : Types.SymTypes.VAR, tmpName)){
				listener.compilerStatusUpdate(new CompilerMessage(
					String.format("File - " + fileName + " Line %d, Error - Duplicate Symbol - %s", 
						lineNumber, varName), lineNumber, fileName, CompilerMessage.SYNTAX_ERROR));
				errLevel = Types.ErrLevels.ERROR;
				return tmpName;
			}else if (sType == 4){
				symbol.Add(new SymbolEntry(Types.SymTypes.STKVAR, tmpName, base, dims, varSize));
			}else{
				symbol.Add(new SymbolEntry(Types.SymTypes.VAR, tmpName, base, dims, varSize));
			}
		}
	
		listing.append(String.format("%04X   %s\n", base, tmpName));  //print base address
	
		// An array takes its elements plus 2 bytes per dimension and 2 more: int16 a[10,5] at
		// 0x4300 takes 100 + 6 bytes, moving the top to 0x436A.
		if (dims > 0){   //array
			size = base + (size_elem * varSize) + (dims * 2 + 2);
		}else{
			size = base + varSize;
		}
		
		// The limit is the end of the area: 512 for EEPROM, 16896 for flash, 10000 for a frame,
		// 65536 for RAM.
		if (size > maxAlloc){
			listener.compilerStatusUpdate(new CompilerMessage(String.format(
				"File - " + this.fileName + " Line %d, Error - Not enough remaining memory to allocate var - %d Required of %d Available", 
					this.lineNumber, size, maxAlloc), lineNumber, fileName, CompilerMessage.WARNING));
			errLevel = Types.ErrLevels.ERROR;
		}
		
		switch(sType){
			case 1:
				eepromTop = size;
				break;
			case 2:
				flashTop = size;
				break;
			case 3:
				ramTop = size;
				break;
			default:
				stackOffset = size;
				break;
		}
			
		return tmpName;
	}

	/**
	 * Evaluates a constant expression at compile time, strictly left to right with no precedence:
	 * 2+3*4 gives 20, 2+(3*4) gives 14. Operands are numbers, bracketed sub-expressions, constants
	 * and option words; any error gives 0.
	 */
	private long evalExpression(){
		long accum = 0;
		long operand = 0;
		Types.Tokens operator = Types.Tokens.ZILCH;
		skipWhitespace();
	
		if (errLevel != Types.ErrLevels.NONE) return 0;
	
		if(source.charAt(pos) == '('){
			pos++;
			accum = evalExpression();
	
			if (errLevel != Types.ErrLevels.NONE) return 0;
	
			if(!expectChar(')')){
				return 0;
			}
		}else if (source.charAt(pos) == '%'){
			accum = parseBinary();
		}else if (source.charAt(pos) == '$'){
			accum = parseHex();
		}else if((source.charAt(pos) == '0') && (source.charAt(pos+1) == 'x')){
			accum = parseHex();
		}else if (Character.isDigit(source.charAt(pos)) || (source.charAt(pos) == '-')){
			accum = parseDecimal();
		}else if (Character.isLetter(source.charAt(pos))){
			accum = EvalIdentifier();
		}
	
		if (errLevel != Types.ErrLevels.NONE) return 0;
	
		do{
			operator = ReadOperator();
	
			if (operator != Types.Tokens.ZILCH){
				skipWhitespace();
	
				if(source.charAt(pos) == '('){
					pos++;
					operand = evalExpression();
	
					if (errLevel != Types.ErrLevels.NONE) return 0;
	
					if(!expectChar(')')){
						return 0;
					}
				}else if (source.charAt(pos) == '%'){
					operand = parseBinary();
				}else if (source.charAt(pos) == '$'){
					operand = parseHex();
				}else if((source.charAt(pos) == '0') && (source.charAt(pos+1) == 'x')){
					operand = parseHex();
				}else if (Character.isDigit(source.charAt(pos)) || (source.charAt(pos) == '-')){
					operand = parseDecimal();
				}else if (Character.isLetter(source.charAt(pos))){
					operand = EvalIdentifier();
				}
	
				if (errLevel != Types.ErrLevels.NONE) return 0;
	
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

	/**
	 * A constant's stored value, or else the option word's number from optionValue, which reports
	 * unknown words.
	 */
	private long EvalIdentifier(){
		StringBuilder name = new StringBuilder();
		skipWhitespace();
	
		if (errLevel != Types.ErrLevels.NONE) return 0;
	
		while (IsTextChar(source.charAt(this.pos))){
			name.append(source.charAt(this.pos++));
		}
	
		if (symbol.Exists(Types.SymTypes.CONST, name.toString())){
			return symbol.GetVal(Types.SymTypes.CONST, name.toString());
		}
	
		return (long) optionValue(name.toString());
	}

	/**
	 * Same operators and testing order as emitOperator, returned as a token; '+' has no string
	 * exception here.
	 */
	private Types.Tokens ReadOperator(){

		skipWhitespace();
	
		if (errLevel != Types.ErrLevels.NONE) return Types.Tokens.ZILCH;
	
		if (source.charAt(pos) == '+'){
			pos++;
			return Types.Tokens.PLUS;
		}
		if (source.charAt(pos) == '-'){
			pos++;
			return Types.Tokens.MINUS;
		}
		if (source.charAt(pos) == '*'){
			pos++;
			return Types.Tokens.MULTIPLY;
		}
		if ((source.charAt(pos) == '/') && (source.charAt(pos + 1) == '/')){
			pos += 2;
			return Types.Tokens.MODULUS;
		}
		if (source.charAt(pos) == '/'){
			pos++;
			return Types.Tokens.DIVIDE;
		}
		if (source.charAt(pos) == '&'){
			pos++;
			return Types.Tokens.AND;  //bitwise & not logical
		}
		if (source.charAt(pos) == '|'){
			pos++;
			return Types.Tokens.OR; //bitwise | not logical
		}
		if (source.charAt(pos) == '^'){
			pos++;
			return Types.Tokens.XOR;
		}
		if ((source.charAt(pos) == '<') && (source.charAt(pos + 1) == '<')){
			pos += 2;
			return Types.Tokens.SHIFTLEFT;
		}
		if ((source.charAt(pos) == '>') && (source.charAt(pos + 1) == '>')){
			pos += 2;
			return Types.Tokens.SHIFTRIGHT;
		}
	
		return Types.Tokens.ZILCH;
	}

	/**
	 * Reads [expr] after a string name: name[40] gives 40.
	 */
	private long parseStringSize(){
		long value;
	
		skipWhitespace();
		if (errLevel != Types.ErrLevels.NONE) return 0;
	
		if (source.charAt(pos++) != '['){
			listener.compilerStatusUpdate(new CompilerMessage(
				String.format("File - " + fileName + " Line %d, Error - '[' expected", 
					lineNumber), lineNumber, fileName, CompilerMessage.SYNTAX_ERROR));
			errLevel = Types.ErrLevels.ERROR;
			return 0;
		}
	
		value = evalExpression();
		skipWhitespace();
	
		if (errLevel != Types.ErrLevels.NONE) return 0;
	
		if (source.charAt(pos++) != ']'){
			listener.compilerStatusUpdate(new CompilerMessage(
				String.format("File - " + fileName + " Line %d, Error - ']' expected", 
					lineNumber), lineNumber, fileName, CompilerMessage.SYNTAX_ERROR));
			errLevel = Types.ErrLevels.ERROR;
			return 0;
		}
	
		return value;
	}

	/**
	 * Reads a thread name and returns its number from the THREAD symbol, which threadstart emits
	 * as two bytes.
	 */
	private int threadSize(){
		String varName;

		varName = readIdentifier();
	
		if (errLevel != Types.ErrLevels.NONE) return 0;
	
		if (symbol.pass == 1)  return 0;
	
		if (symbol.Exists(Types.SymTypes.THREAD, varName)){
			return symbol.GetSize(Types.SymTypes.THREAD, varName);
		}
	
		listener.compilerStatusUpdate(new CompilerMessage(
			String.format("File - " + fileName + " Line %d, Error - Unknown thread - %s", 
				lineNumber, varName), lineNumber, fileName, CompilerMessage.SYNTAX_ERROR));
		errLevel = Types.ErrLevels.ERROR;
	
		return 0;
	}

    /**
     * Compiles 'target op expression' for a known integer destination. isForcedIndirect is the
     * dimension count: 0 gives INT8/16/32ASSIGN with a two-byte address, above 0 ARRAYASSIGN with
     * the indices checked against it, below 0 ARRAYREFASSIGN with the count of indices given
     * stored. The operator byte and right-hand expression follow, all built locally and copied
     * only without error.
     */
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
                // Any size other than 1 or 2 uses INT32ASSIGN.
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
                        lineNumber, fileName, CompilerMessage.SYNTAX_ERROR));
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
                            lineNumber, fileName, CompilerMessage.SYNTAX_ERROR));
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
                        lineNumber, fileName, CompilerMessage.SYNTAX_ERROR));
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
                    lineNumber, fileName, CompilerMessage.SYNTAX_ERROR));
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

    /**
     * Writes 'slot = expression' for 'return expression'. A slot size of 0, as for a function
     * declared without a type, is reported as returning data from a void function.
     */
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
                        lineNumber, fileName, CompilerMessage.SYNTAX_ERROR));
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

    /**
     * Returns the AssignTypes value for =, +=, -=, *=, /=, //=, &=, |=, ^=, <<= or >>=, or 0 when
     * none matches. "/=" is tested first but cannot take "//=", whose second character is '/'.
     */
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

    /**
     * Compiles a condition straight into codeBuf: value, optional comparison and value, repeated
     * while 'and' or 'or' joins another clause.
     */
    private void parseExpression() {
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

    /**
     * Buffer version: comparison and logical tokens are written at outPos and the next operand
     * starts one after. Trace from 3: operand to 6, "==" at 6, operand 7 to 9, "and" at 9, next
     * clause from 10. The opening decrement offsets the loop's first increment.
     */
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

    /**
     * "<=" and ">=" are tested before '<' and '>'; a single '=' is not a comparison and leaves pos
     * unchanged.
     */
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

    /**
     * Same tests as parseCompareOp, writing the token into the buffer at outPos without advancing
     * it.
     */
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

    /**
     * Matches the letters "or" or "and" at pos and emits the logical token.
     */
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

    /**
     * Buffer version of parseLogicalOp; the caller advances outPos past the token.
     */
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

    /**
     * True when a known string name is followed immediately by '['; readIdentifier is used, so a
     * non-word here reports an error.
     */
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

    /**
     * TCPIP, then cmdA and a literal when a quote follows, else cmdB and a global string
     * reference.
     */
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

    /**
     * Copies printable ASCII up to the closing quote into the start-up stream and adds a zero
     * byte; false when either quote is missing.
     */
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

    /**
     * Printable ASCII from space to '~', excluding the double quote.
     */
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

    /**
     * Only global strings are accepted; emits STRING and the three-byte address into the start-up
     * stream.
     */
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
                    lineNumber, fileName, CompilerMessage.SYNTAX_ERROR));
            errLevel = Types.ErrLevels.ERROR;
        }
    }

    /**
     * Like parseStringLiteral, also counting bytes written, terminator included: "abc" sets
     * passwordLen to 4.
     */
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

    /**
     * A literal becomes PARAMLIT and two bytes; otherwise PARAMVAR and the two-byte address of a
     * global int32 scalar.
     */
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
                            lineNumber, fileName, CompilerMessage.SYNTAX_ERROR));
                    errLevel = Types.ErrLevels.ERROR;
                    return false;
                } else if (size != 4) {
                    listener.compilerStatusUpdate(new CompilerMessage(
                            String.format("File - " + fileName
                                    + " Line %d, Error - Parameter must be an int32 type.", lineNumber),
                            lineNumber, fileName, CompilerMessage.SYNTAX_ERROR));
                    errLevel = Types.ErrLevels.ERROR;
                    return false;
                }
                dataBytes[cmdPos++] = (byte) (address >> 8);
                dataBytes[cmdPos++] = (byte) (address & 0x00FF);
            } else {
                listener.compilerStatusUpdate(new CompilerMessage(
                        String.format("File - " + fileName + " Line %d, Error - Unknown Symbol - %s", lineNumber,
                                text.toString()),
                        lineNumber, fileName, CompilerMessage.SYNTAX_ERROR));
                errLevel = Types.ErrLevels.ERROR;
            }
        }
        return true;
    }

    /**
     * Emits the two-byte address of a global int32 scalar into the start-up stream; other sizes,
     * arrays and unknown names are errors.
     */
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
                        lineNumber, fileName, CompilerMessage.SYNTAX_ERROR));
                errLevel = Types.ErrLevels.ERROR;
                return;
            }
            if (symbol.GetDims(Types.SymTypes.VAR, text.toString()) != 0) {
                listener.compilerStatusUpdate(new CompilerMessage(
                        String.format("File - " + fileName
                                + " Line %d, Error - Only a non-array int32 variable is allowed here. (%s)",
                                lineNumber, text.toString()),
                        lineNumber, fileName, CompilerMessage.SYNTAX_ERROR));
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
                    lineNumber, fileName, CompilerMessage.SYNTAX_ERROR));
            errLevel = Types.ErrLevels.ERROR;
        }
    }

    /**
     * Emits the two-byte address of a global one-dimensional int16 array into the start-up stream.
     */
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
                        lineNumber, fileName, CompilerMessage.SYNTAX_ERROR));
                errLevel = Types.ErrLevels.ERROR;
                return;
            }
            if (symbol.GetDims(Types.SymTypes.VAR, text.toString()) != 1) {
                listener.compilerStatusUpdate(new CompilerMessage(
                        String.format("File - " + fileName
                                + " Line %d, Error - Only a 1-dimension array variable is allowed here. (%s)",
                                lineNumber, text.toString()),
                        lineNumber, fileName, CompilerMessage.SYNTAX_ERROR));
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
                    lineNumber, fileName, CompilerMessage.SYNTAX_ERROR));
            errLevel = Types.ErrLevels.ERROR;
        }
    }

    /**
     * In pass 1 the value becomes a CONST symbol, checked only against VAR names for duplicates;
     * every pass lists it with its value in the address column.
     */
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
                        lineNumber, fileName, CompilerMessage.SYNTAX_ERROR));
                errLevel = Types.ErrLevels.ERROR;
                return;
            }
            symbol.Add(new SymbolEntry(Types.SymTypes.CONST, identifier, value));
        }

        listing.append(String.format("%04X   %s\n", value, identifier));

    }

    /**
     * system.Relays[i] = v and system.Schedules[i] = v: SYSTEMASSIGN, sub-command, index
     * expression, ASSIGNX, value expression. Any other assignment operator is rejected.
     */
    private void compileSystemAssign() {

        byte[] scratch = new byte[1000];
        int ptr;
        int scratchPtr;

        if (!expectChar('.')) return;

        scratch[0] = (byte) Types.Tokens.SYSTEMASSIGN.getValue();
        String word = tryReadIdentifier();
        switch (word) {

            case "Relays":
                scratch[1] = (byte) Types.SubCmds.RELAYS.getValue();
                if (!expectChar('[')) return;
                scratchPtr = compileExpr(scratch, 2);
                if (errLevel != Types.ErrLevels.NONE) return;
                if (!expectChar(']')) return;
                if ((ptr = parseAssignOp()) != 0) {
                    scratch[scratchPtr++] = (byte) ptr;
                } else {
                    listener.compilerStatusUpdate(new CompilerMessage(String.format("File - " + fileName + " Line %d, Error - System assignment operator expected.", lineNumber), lineNumber, fileName, CompilerMessage.SYNTAX_ERROR));
                    errLevel = Types.ErrLevels.ERROR;
                    return;
                }
                if (scratch[scratchPtr - 1] != (byte) Types.AssignTypes.ASSIGNX.getValue()) {
                    listener.compilerStatusUpdate(new CompilerMessage(String.format("File - " + fileName + " Line %d, Error - '=' operator expected.", lineNumber), lineNumber, fileName, CompilerMessage.SYNTAX_ERROR));
                    errLevel = Types.ErrLevels.ERROR;
                    return;
                }
                scratchPtr = compileExpr(scratch, scratchPtr);
                break;

            case "Schedules":
                scratch[1] = (byte) Types.SubCmds.SCHEDULES.getValue();
                if (!expectChar('[')) return;
                scratchPtr = compileExpr(scratch, 2);
                if (errLevel != Types.ErrLevels.NONE) return;
                if (!expectChar(']')) return;
                if ((ptr = parseAssignOp()) != 0) {
                    scratch[scratchPtr++] = (byte) ptr;
                } else {
                    listener.compilerStatusUpdate(new CompilerMessage(String.format("File - " + fileName + " Line %d, Error - System assignment operator expected.", lineNumber), lineNumber, fileName, CompilerMessage.SYNTAX_ERROR));
                    errLevel = Types.ErrLevels.ERROR;
                    return;
                }
                if (scratch[scratchPtr - 1] != (byte) Types.AssignTypes.ASSIGNX.getValue()) {
                    listener.compilerStatusUpdate(new CompilerMessage(String.format("File - " + fileName + " Line %d, Error - '=' operator expected.", lineNumber), lineNumber, fileName, CompilerMessage.SYNTAX_ERROR));
                    errLevel = Types.ErrLevels.ERROR;
                    return;
                }
                scratchPtr = compileExpr(scratch, scratchPtr);
                break;
            default:
                listener.compilerStatusUpdate(new CompilerMessage(String.format("File - " + fileName + " Line %d, Error - System variable expected - %s", lineNumber, word), lineNumber, fileName, CompilerMessage.SYNTAX_ERROR));
                errLevel = Types.ErrLevels.ERROR;
                return;
        }
        for (int i = 0; i < scratchPtr; i++) codeBuf[codePos++] = scratch[i];
    }

    /**
     * Lists bytes as listSource does but with no padding or source text; used for the closing jump
     * at end of file.
     */
    private void listBytes(int codeStart, int varStart) {

        if (codePos > codeStart) {
            codeListing.append(String.format("%04X ", codeStart));

            for (int i = codeStart; i < codePos; i++) {
                codeListing.append(String.format("%02X ", codeBuf[i]));
            }
        } else {
            if (cmdPos > varStart) {
                dataListing.append(String.format("%04X ", varStart + baseAddress));

                for (int i = varStart; i < cmdPos; i++) {
                    dataListing.append(String.format("%02X ", dataBytes[i]));
                }
            }
        }
    }

    /**
     * s[i] op value: opcode (the IND form for references), three-byte address, index, assignment
     * operator and value, copied to codeBuf only without error. pos++ steps over '['.
     */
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
        if (errLevel != Types.ErrLevels.NONE) return;


        // array index expression
        pos++;
        indexPtr = compileExpr(indexCalc, 4);
        if (!expectChar(']')) return;
        if ((ptr = parseAssignOp()) == 0) {
            listener.compilerStatusUpdate(new CompilerMessage(String.format("File - " + fileName + " Line %d, Error - Assignment operator expected", lineNumber),
                    lineNumber, fileName, CompilerMessage.SYNTAX_ERROR));
            errLevel = Types.ErrLevels.ERROR;
            return;
        }
        indexCalc[indexPtr++] = (byte) ptr;
        indexPtr = compileExpr(indexCalc, indexPtr);
        if (errLevel != Types.ErrLevels.NONE) return;
        for (int i = 0; i < indexPtr; i++) codeBuf[codePos++] = indexCalc[i];
    }

    /**
     * s = part ~ part ...: opcode, three-byte address, then parts joined by STRINGPLUS. Each part
     * may start with {fmt}: a B, D, H or C token, a fill byte '0' or ' ', and a width byte, so
     * {d05} gives DEC, '0', 5.
     */
    private void compileStringAssign(long variable, int strLength, boolean indirect) {

        boolean ok = false;
        int index = 0;

        // assignment token and variable address
        if (indirect) {
            codeBuf[codePos++] = (byte) Types.Tokens.STRASSIGNIND.getValue();
        } else {
            codeBuf[codePos++] = (byte) Types.Tokens.STRASSIGN.getValue();
        }
        codeBuf[codePos++] = (byte) (variable >> 16);
        codeBuf[codePos++] = (byte) (variable >> 8);
        codeBuf[codePos++] = (byte) (variable & 0xFF);


        // equals sign
        skipWhitespace();
        if (errLevel != Types.ErrLevels.NONE) return;
        if (source.charAt(pos++) != '=') {
            listener.compilerStatusUpdate(new CompilerMessage(String.format("File - " + fileName + " Line %d, Error - '=' expected", lineNumber), lineNumber, fileName, CompilerMessage.SYNTAX_ERROR));
            errLevel = Types.ErrLevels.ERROR;
            return;
        }

        // string expression
        do {
            skipWhitespace();
            if (errLevel != Types.ErrLevels.NONE) return;

            // optional format string
            if (source.charAt(pos) == '{') {
                pos++;
                switch (source.charAt(pos++)) {
                    case 'b':
                    case 'B':
                        codeBuf[codePos++] = (byte) Types.Tokens.BIN.getValue();
                        break;
                    case 'd':
                    case 'D':
                        codeBuf[codePos++] = (byte) Types.Tokens.DEC.getValue();
                        break;
                    case 'h':
                    case 'H':
                        codeBuf[codePos++] = (byte) Types.Tokens.HEX.getValue();
                        break;
                    case 'c':
                    case 'C':
                        codeBuf[codePos++] = (byte) Types.Tokens.CTL.getValue();
                        break;
                    default:
                        listener.compilerStatusUpdate(new CompilerMessage(String.format("File - " + fileName + " Line %d, Error - unknown format specifier", lineNumber),
                                lineNumber, fileName, CompilerMessage.SYNTAX_ERROR));
                        errLevel = Types.ErrLevels.ERROR;

                        return;
                }
                if (source.charAt(pos) == '0') {
                    pos++;
                    codeBuf[codePos++] = '0';
                } else {
                    codeBuf[codePos++] = ' ';
                }
                if (Character.isDigit(source.charAt(pos))) {
                    codeBuf[codePos++] = (byte) parseDecimal();
                } else {
                    codeBuf[codePos++] = 0;
                }
                if (!expectChar('}')) return;
                skipWhitespace();
            }

            // literal
            if (source.charAt(pos) == '"') {
                pos++;
                codeBuf[codePos++] = (byte) (Types.Tokens.LITSTR.getValue());
                // References have no known size, so their literal limit is 5000. index is not
                // reset between parts, so the limit covers all literal text in the statement.
                if (indirect) strLength = 5000;
                while (source.charAt(pos) != '"' && index < strLength) {
                    codeBuf[codePos++] = (byte) source.charAt(pos++);
                    index++;
                }
                codeBuf[codePos++] = 0;
                if (index == strLength) {
                    listener.compilerStatusUpdate(new CompilerMessage(String.format("File - " + fileName + " Line %d, Error - String overflow", lineNumber),
                            lineNumber, fileName, CompilerMessage.SYNTAX_ERROR));
                    errLevel = Types.ErrLevels.ERROR;
                    return;
                }
                pos++;
            } else if (Character.isDigit(source.charAt(pos)) || source.charAt(pos) == '-') {
                codePos = emitNumber(codeBuf, codePos, parseDecimal());

            } else if (isVariableAhead()) {
                compileRvalue();
            } else if (isStringSymbol()) {
                // An indexed string is compiled as a value; a plain one as a string operand that
                // may carry a member call.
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
            if (errLevel != Types.ErrLevels.NONE) return;

            skipWhitespace();
            if (errLevel != Types.ErrLevels.NONE) return;

            // '~' joins another part; anything else ends the string expression.
            if (source.charAt(pos) == '~') {
                pos++;
                codeBuf[codePos++] = (byte) (Types.Tokens.STRINGPLUS.getValue());
                ok = true;
            } else {
                ok = false;
            }
        } while (ok);
    }

    /**
     * Peek: true when a UTC port name is followed immediately by '.'; pos is restored.
     */
    private boolean isUtcPortAccess() {

        int saveIndex = pos;
        String symName = readIdentifier();
        char nextChar = source.charAt(pos);

        pos = saveIndex;

        if (errLevel != Types.ErrLevels.NONE) return false;

        if (symbol.Exists(Types.SymTypes.UTCPORT, symName) && nextChar == '.') {
            return true;
        }
        return false;
    }

    /**
     * Analog ports match on the name alone; serial ports need '.' right after the name.
     */
    private boolean isPortAccess() {

        int saveIndex = pos;
        String symName = tryReadIdentifier();
        char nextChar = source.charAt(pos);

        pos = saveIndex;

        if (errLevel != Types.ErrLevels.NONE) return false;

        if (symbol.Exists(Types.SymTypes.ANALOGPORT, symName)) {
            return true;
        }
        return symbol.Exists(Types.SymTypes.SERIALPORT, symName) && nextChar == '.';
    }

    /**
     * Peek: true when the next word is "system"; pos is restored.
     */
    private boolean isSystemRef() {

        int saveIndex = pos;
        boolean isSystem = false;

        if ("system".equals(tryReadIdentifier())) {
            isSystem = true;
        }
        pos = saveIndex;
        return isSystem;
    }

    /**
     * port = value: DIGITALPORT, port number byte, value expression.
     */
    private void compileDigitalPort(long nodeNum) {

        codeBuf[codePos++] = (byte) (Types.Tokens.DIGITALPORT.getValue());
        codeBuf[codePos++] = (byte) nodeNum;

        expectChar('=');
        if (errLevel != Types.ErrLevels.NONE) return;
        compileRvalue();
    }

    /**
     * port = value: FLEXPORT, port number byte, value expression.
     */
    private void compileFlexPort(long nodeNum) {

        codeBuf[codePos++] = (byte) (Types.Tokens.FLEXPORT.getValue());
        codeBuf[codePos++] = (byte) nodeNum;

        expectChar('=');
        if (errLevel != Types.ErrLevels.NONE) return;
        compileRvalue();
    }

    /**
     * Port statements after SERIAL and the block address: BaudRate = rate; Read(str, a, b) and
     * Write(str, a, b) with the string's type token replaced by the sub-command; StopBits = v;
     * Parity = v; SetBreak().
     */
    private void compileSerial(long baseAddr) {

        codeBuf[codePos++] = (byte) Types.Tokens.SERIAL.getValue();
        codeBuf[codePos++] = (byte) (baseAddr >> 16);
        codeBuf[codePos++] = (byte) (baseAddr >> 8);
        codeBuf[codePos++] = (byte) baseAddr;

        if (!expectChar('.')) return;
        String name = readIdentifier();
        switch (name) {
            case "BaudRate":
                codeBuf[codePos++] = (byte) Types.SubCmds.BAUDRATE.getValue();
                if (!expectChar('=')) return;
                compileBaudRate();
                break;
            case "Read":
                skipWhitespace();
                if (!expectChar('(')) return;
                int startPos = codePos;
                compileStringCommand(false);
                if (errLevel != Types.ErrLevels.NONE) return;
                codeBuf[startPos] = (byte) Types.SubCmds.SERIALREAD.getValue();
                if (!expectChar(',')) return;
                compileRvalue();
                if (!expectChar(',')) return;
                compileRvalue();
                expectChar(')');
                break;
            case "Write":
                skipWhitespace();
                if (!expectChar('(')) return;
                startPos = codePos;
                compileStringCommand(false);
                if (errLevel != Types.ErrLevels.NONE) return;
                codeBuf[startPos] = (byte) Types.SubCmds.SERIALWRITE.getValue();
                if (!expectChar(',')) return;
                compileRvalue();
                if (!expectChar(',')) return;
                compileRvalue();
                expectChar(')');
                break;
            case "StopBits":
                codeBuf[codePos++] = (byte) Types.SubCmds.STOPBITS.getValue();
                if (!expectChar('=')) return;
                compileRvalue();
                break;
            case "Parity":
                codeBuf[codePos++] = (byte) Types.SubCmds.PARITY.getValue();
                if (!expectChar('=')) return;
                compileRvalue();
                break;
            case "SetBreak":
                codeBuf[codePos++] = (byte) Types.SubCmds.BREAK.getValue();
                if (!expectChar('(')) return;
                if (!expectChar(')')) return;
                break;
            default:
                listener.compilerStatusUpdate(new CompilerMessage(String.format("File - " + fileName + " Line %d, Error - UnKnown function - %s", lineNumber, name),
                        lineNumber, fileName, CompilerMessage.SYNTAX_ERROR));
                errLevel = Types.ErrLevels.ERROR;
                return;
        }
    }

    /**
     * A baud keyword is replaced by a fixed number from the table below; anything else is compiled
     * as a value expression.
     */
    private void compileBaudRate() {

        int data = 0;

        skipWhitespace();
        if (Character.isLetter(source.charAt(pos))) {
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
                    listener.compilerStatusUpdate(new CompilerMessage(String.format("File - " + fileName + " Line %d, Error - UnKnown baud symbol - %s", lineNumber, name),
                            lineNumber, fileName, CompilerMessage.SYNTAX_ERROR));
                    errLevel = Types.ErrLevels.ERROR;
                    return;
            }
            // The chosen value goes out in emitNumber's smallest form: baud9600 gives NUM2 0x08
            // 0x22.
            if (data > 0) {
                codePos = emitNumber(codeBuf, codePos, data);
            }
        } else {
            compileRvalue();
        }
    }

    /**
     * client.Write(str, value, str, int32var): CLIENTWRITE, the client block's image address
     * (stored offset plus baseAddress), the operands, then CLIENTPROCESS after ')'.
     */
    private void compileClient(long clientIndex) {

        if (!expectChar('.')) return;
        switch (readIdentifier()) {
            case "Write":
                if (!expectChar('(')) return;
                clientIndex += baseAddress;
                codeBuf[codePos++] = (byte) Types.Tokens.CLIENTWRITE.getValue();
                codeBuf[codePos++] = (byte) (clientIndex >> 8);
                codeBuf[codePos++] = (byte) clientIndex;
                compileStringCommand(false);
                if (errLevel != Types.ErrLevels.NONE) return;
                if (!expectChar(',')) return;
                compileRvalue();
                if (errLevel != Types.ErrLevels.NONE) return;
                if (!expectChar(',')) return;
                compileStringCommand(false);
                if (errLevel != Types.ErrLevels.NONE) return;
                if (!expectChar(',')) return;
                codePos = emitVariable(codeBuf, codePos);
                expectChar(')');
                codeBuf[codePos++] = (byte) Types.Tokens.CLIENTPROCESS.getValue();
                break;
        }
    }

    /**
     * email.Send(str, str, int32var): EMAILWRITE, block image address, two strings, EMAILPROCESS,
     * then the variable's address.
     */
    private void compileEmail(long localEmailIndex) {

        if (!expectChar('.')) return;
        switch (readIdentifier()) {
            case "Send":
                if (!expectChar('(')) return;
                localEmailIndex += baseAddress;
                codeBuf[codePos++] = (byte) Types.Tokens.EMAILWRITE.getValue();
                codeBuf[codePos++] = (byte) (localEmailIndex >> 8);
                codeBuf[codePos++] = (byte) localEmailIndex;
                compileStringCommand(false);
                if (errLevel != Types.ErrLevels.NONE) return;
                if (!expectChar(',')) return;
                compileStringCommand(false);
                if (errLevel != Types.ErrLevels.NONE) return;
                codeBuf[codePos++] = (byte) Types.Tokens.EMAILPROCESS.getValue();
                if (!expectChar(',')) return;
                codePos = emitVariable(codeBuf, codePos);
                expectChar(')');
                break;
        }
    }


    /**
     * Send(str, str, int32var): EASYMAILWRITE, block image address, two strings, the variable's
     * address, then EASYMAILPROCESS.
     */
    private void compileEasyMail(long localEasyMailIndex) {

        if (!expectChar('.')) return;
        switch (readIdentifier()) {
            case "Send":
                if (!expectChar('(')) return;
                localEasyMailIndex += baseAddress;
                codeBuf[codePos++] = (byte) Types.Tokens.EASYMAILWRITE.getValue();
                codeBuf[codePos++] = (byte) (localEasyMailIndex >> 8);
                codeBuf[codePos++] = (byte) localEasyMailIndex;
                compileStringCommand(false);
                if (errLevel != Types.ErrLevels.NONE) return;
                if (!expectChar(',')) return;
                compileStringCommand(false);
                if (errLevel != Types.ErrLevels.NONE) return;
                if (!expectChar(',')) return;
                codePos = emitVariable(codeBuf, codePos);
                codeBuf[codePos++] = (byte) Types.Tokens.EASYMAILPROCESS.getValue();
                expectChar(')');
                break;
        }
    }
}
