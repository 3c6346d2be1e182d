package compiler;

import java.util.ArrayList;
import java.util.List;

public class DSCompiler extends CompilerBase
{
    private DefinedValues definedValues;
    private List pendingStatements = new ArrayList();
    private String fileName = "";

    private final String source;                            // This will contain the source parse stream
    private final StringBuilder codeListing = new StringBuilder();      // This will be a cross reference ASM listing
    private final StringBuilder dataListing = new StringBuilder();      // Listing of the start-up code
    private final StringBuilder listing = new StringBuilder();      // RAM map listing

    private int maxDepth = 3;

    private int maxCodeAddr = 65536;
    private int bufferSize = 512;
    private int codeSizeLimit = 16384;

    private int baseAddress2 = 16896; // RAM base address

    private int maxIterations = 10000;

    private int IndentLevel = 1;
    private int LevelSub = 2;
    private int LevelLocal = 3;

    private static int ifdefCount;
    private static int callDepthMax;

    private int scopeLevel;
    private String currentFunc;

    private int kindOne = 1;
    private int formatVersion = 2;
    private int intTypeCode = 3;
    private int defaultDims = 4;

    private static int codePos;

    private static int labelCount;
    private static int dataOffset;
    private static int elseCount; // index in memory in ram we have reached.

    private final byte[] dataBytes;  // start-up code, appended after the program
    private final byte[] codeBuf; // program code
    private long lineNumber;
    private long fileSize; // counts listing lines; alternates the padding character
    private int pos;
    private int cmdPos;
    private int argIndex;
    private int lastFlag;
    private int baseAddress;

    private final byte[] romBuf;
    private final byte moduleId;
    private Types$ErrLevels errLevel;
    private boolean hasWarning = false;
    private boolean done = false;

    private List ifdefValues = new ArrayList();
    private String prefix = "";

    DSCompiler(String source, int moduleId, CompilerListener listener) {
        this.moduleId = (byte) moduleId;
        this.definedValues = new DefinedValues(source, this.moduleId);

        this.romBuf = new byte[8];

        this.dataBytes= new byte[65536];
        this.codeBuf = new byte[65536];

        this.fileSize= 1L;
        this.lineNumber =  1L;
        this.source =source;

        this.listener =listener;
    }

    public int getErrLevel()
    {
      return this.errLevel.getValue();
    }

    public byte[] getPcode() {
        return this.codeBuf;
    }

    public String getMap() {
        return this.codeListing.toString();
    }

    public int getProgramSize() {
        return this.codePos;
    }

    public int getProgramUsed()
    {
        int intSize = this.codePos * 100;
        return intSize / 65536;

    }

    public int getRamSize() {
        return elseCount-16896;
    }

    public int getRamUsed() {
        int intSize = (elseCount-16896) * 100;
        return intSize / 65536;
    }

    public int getEEpromSize() {
        return labelCount;
    }

    public int getEEpromUsed() {
        int intSize = labelCount * 100;
        return intSize / 512;
    }

    public int getFlashVarSize() {
        return dataOffset-512;
    }

    public int getFlashVarUsed() {
        int intSize = (dataOffset-512)* 100;
        return intSize / 16384;
    }

    public boolean compile() {
        this.codeListing.setLength(0);
        this.dataListing.setLength(0);
        this.listing.setLength(0);
        if(source.length()== 0)
        {

            listener.compilerStatusUpdate(new CompilerMessage("Error - No code to compile!", 0L, this.fileName, -1));
            return false;
        }

        this.symbol.Clear();
        codePos = 0;
        this.scopeLevel = 1;
        cmdPos = 0;
        baseAddress = 0;
        argIndex = 1;
        pos = 0;
        lastFlag = 0;
        elseCount =  16896;
        labelCount =   0;
        dataOffset =    512;
        lineNumber = 0L;
        this.symbol.pass = 1;

        this.errLevel = Types$ErrLevels.NONE;

        codeBuf[codePos++] = (byte)argIndex;
        codeBuf[codePos++] = 0;
        codeBuf[codePos++] = 0;
        codeBuf[codePos++] = (byte)Types$Tokens.GOTO.getValue();
        codeBuf[codePos++] = 0;
        codeBuf[codePos++] = 0;
        argIndex++;

        compileStatements();
        if (checkUnclosedBlocks())
            return false;
        this.dataBytes[this.cmdPos++] = (byte)Types$Tokens.RUNSCHEDULER.getValue();
        if(this.errLevel== Types$ErrLevels.EOF)
        {
            if(this.scopeLevel != 1) {
                this.listener.compilerStatusUpdate(new CompilerMessage(String.format((new StringBuilder()).append("File - ")
                        .append(this.fileName).append(" Line %d, Error - Unexpected End of File").toString(), this.lineNumber), this.lineNumber, this.fileName, -1));
                this.errLevel = Types$ErrLevels.ERROR;
                return false;
            }

            codeListing.setLength(0);
            dataListing.setLength(0);
            listing.setLength(0);
            errLevel = Types$ErrLevels.NONE;

            baseAddress =codePos;
            cmdPos =0;
            codePos =0;
            int startPos =0;
            int startCmd =cmdPos;
            codeBuf[codePos++]=(byte)argIndex;
            listNote(startPos,  startCmd, "Compiler added: Number of threads in 1st program byte \n");

            startPos = codePos;
            startCmd =cmdPos;
            while((elseCount & 0x3)>0)
                elseCount +=1;

            codeBuf[codePos++]=(byte)(elseCount >> 8);
            codeBuf[codePos++]=(byte)elseCount ;

            listNote(startPos,  startCmd, "Compiler added: Top of RAM index \n");

            argIndex = 1;
            pos = 0;
            lastFlag = 0;
            elseCount =  16896;
            labelCount = 0;
            dataOffset = 512;
            lineNumber = 0L;
            symbol.pass =2;

            startPos = codePos;
            startCmd =cmdPos;
            codeBuf[codePos++] =(byte)Types$Tokens.GOTO.getValue();
            codeBuf[codePos++] = (byte)(baseAddress >> 8);
            codeBuf[codePos++] = (byte)(baseAddress);
            listNote(startPos,  startCmd, "Compiler added:  Jump to start-up code \n\n");

            argIndex++;
            compileStatements();
            if (checkUnclosedBlocks())
                return false;

            try {
                this.symbol.calculateCallTree();
            }
            catch (DSRecursiveError ex) {

                for(String error: (List<String>) ex.getFunctionNames())
                {
                    listener.compilerStatusUpdate(new CompilerMessage(error, 0L,this.fileName,-2));
                }
                this.errLevel = Types$ErrLevels.ERROR;
                return false;
            }

            codeListing.setLength(0);
            dataListing.setLength(0);
            listing.setLength(0);
            errLevel = Types$ErrLevels.NONE;

            baseAddress =codePos;
            cmdPos =0;
            codePos =0;
            startPos =0;
            startCmd =cmdPos;
            codeBuf[codePos++]=(byte)argIndex;
            listNote(startPos,  startCmd, "Compiler added: Number of threads in 1st program byte \n");

            startPos = codePos;
            startCmd =cmdPos;
            while((elseCount & 0x3)>0)
                elseCount +=1;

            codeBuf[codePos++]=(byte)(elseCount >> 8);
            codeBuf[codePos++]=(byte)elseCount ;

            listNote(startPos,  startCmd, "Compiler added: Top of RAM index \n");

            argIndex = 1;
            pos = 0;
            lastFlag = 0;
            elseCount =  16896;
            labelCount = 0;
            dataOffset = 512;
            lineNumber = 0L;
            symbol.pass =3;

            startPos = codePos;
            startCmd =cmdPos;
            codeBuf[codePos++] =(byte)Types$Tokens.GOTO.getValue();
            codeBuf[codePos++]=(byte)(baseAddress >> 8);
            codeBuf[codePos++]=(byte)(baseAddress);
            listNote(startPos,  startCmd, "Compiler added:  Jump to start-up code \n\n");

            argIndex++;

            compileStatements();

            startPos = codePos;
            startCmd =cmdPos;
            this.dataBytes[cmdPos++] = (byte)Types$Tokens.RUNSCHEDULER.getValue();

            listNote(startPos,  startCmd, "Compiler added: Run scheduler code \n");

            // Append the start-up code after the program
            pos=0;
            for(;cmdPos>pos;pos++)
                codeBuf[codePos++]=this.dataBytes[pos];

            this.codeListing.append("\nStart up Code:\n");
            this.codeListing.append(this.dataListing.toString());
            this.codeListing.append("\nRam map:\n");
            this.codeListing.append(this.listing.toString());
            this.codeListing.append("\nFunction stack sizes:\n");
            for(FunctionCallTree astRef: (List<FunctionCallTree>) this.symbol.getAllFunctionRefs())
            {
                this.codeListing.append(astRef.name+" - "+ astRef.total_stack +" bytes\n");
            }

            if (checkUnclosedBlocks())
                return false;

            if(this.errLevel== Types$ErrLevels.EOF)
                return true;


        }
        return false;
    }

    private boolean checkUnclosedBlocks() {
        if(this.errLevel == Types$ErrLevels.ERROR)
            return true;

        if(this.lastFlag > 0)

            switch(this.stack[this.lastFlag].token) {
                case DO:
                    this.lineNumber = this.stack[this.lastFlag].lineCnt;
                    this.listener.compilerStatusUpdate(new CompilerMessage(String.format((new StringBuilder()).append("File - ").append(this.fileName).append(" Line %d, Error - 'do' without closing 'loop'").toString(), this.lineNumber), this.lineNumber, this.fileName, -1));
                    this.errLevel = Types$ErrLevels.ERROR;
                    return true;
                case DOWHILE:
                    this.lineNumber = this.stack[this.lastFlag].lineCnt;
                    this.listener.compilerStatusUpdate(new CompilerMessage(String.format((new StringBuilder()).append("File - ").append(this.fileName).append(" Line %d, Error - 'do/while' without closing 'loop'").toString(), this.lineNumber), this.lineNumber, this.fileName, -1));
                    this.errLevel = Types$ErrLevels.ERROR;
                    return true;
                case DOUNTIL:
                    this.lineNumber = this.stack[this.lastFlag].lineCnt;
                    this.listener.compilerStatusUpdate(new CompilerMessage(String.format((new StringBuilder()).append("File - ").append(this.fileName).append(" Line %d, Error - 'do/until' without closing 'loop'").toString(), this.lineNumber), this.lineNumber, this.fileName, -1));
                    this.errLevel = Types$ErrLevels.ERROR;
                    return true;
                case FOR:
                    this.lineNumber = this.stack[this.lastFlag].lineCnt;
                    this.listener.compilerStatusUpdate(new CompilerMessage(String.format((new StringBuilder()).append("File - ").append(this.fileName).append(" Line %d, Error - 'for' without closing 'next'").toString(), this.lineNumber), this.lineNumber, this.fileName, -1));
                    this.errLevel = Types$ErrLevels.ERROR;
                    return true;
                case SELECT:
                    this.lineNumber = this.stack[this.lastFlag].lineCnt;
                    this.listener.compilerStatusUpdate(new CompilerMessage(String.format((new StringBuilder()).append("File - ").append(this.fileName).append(" Line %d, Error - 'select' without closing 'endselect'").toString(), this.lineNumber), this.lineNumber, this.fileName, -1));
                    this.errLevel = Types$ErrLevels.ERROR;
                    return true;
                case IF:
                    this.lineNumber = this.stack[this.lastFlag].lineCnt;
                    this.listener.compilerStatusUpdate(new CompilerMessage(String.format((new StringBuilder()).append("File - ").append(this.fileName).append(" Line %d, Error - 'if/then' without closing 'endif'").toString(), this.lineNumber), this.lineNumber, this.fileName, -1));
                    this.errLevel = Types$ErrLevels.ERROR;
                    return true;
                case ELSEIF:
                    this.lineNumber = this.stack[this.lastFlag].lineCnt;
                    this.listener.compilerStatusUpdate(new CompilerMessage(String.format((new StringBuilder()).append("File - ").append(this.fileName).append(" Line %d, Error - 'elseif' without closing 'endif'").toString(), this.lineNumber), this.lineNumber, this.fileName, -1));
                    this.errLevel = Types$ErrLevels.ERROR;
                    return true;
                case ELSE:
                    this.lineNumber = this.stack[this.lastFlag].lineCnt;
                    this.listener.compilerStatusUpdate(new CompilerMessage(String.format((new StringBuilder()).append("File - ").append(this.fileName).append(" Line %d, Error - 'else' without closing 'endif'").toString(), this.lineNumber), this.lineNumber, this.fileName, -1));
                    this.errLevel = Types$ErrLevels.ERROR;
                    return true;
                case CASE:
                    this.lineNumber = this.stack[this.lastFlag].lineCnt;
                    this.listener.compilerStatusUpdate(new CompilerMessage(String.format((new StringBuilder()).append("File - ").append(this.fileName).append(" Line %d, Error - 'case' without closing 'endselect'").toString(), this.lineNumber), this.lineNumber, this.fileName, -1));
                    this.errLevel = Types$ErrLevels.ERROR;
                    return true;
                case CASEELSE:
                    this.lineNumber = this.stack[this.lastFlag].lineCnt;
                    this.listener.compilerStatusUpdate(new CompilerMessage(String.format((new StringBuilder()).append("File - ").append(this.fileName).append(" Line %d, Error - 'else' without closing 'endselect'").toString(), this.lineNumber), this.lineNumber, this.fileName, -1));
                    this.errLevel = Types$ErrLevels.ERROR;
                    return true;
            }

        return false;
    }


    private void compileStatements() {
        for (int i = 0; i < 8; i++)
            this.romBuf[i] = 0;

        int codeSize;

        while(this.errLevel == Types$ErrLevels.NONE) {
                // Skip whitespace/comments
            int romIndex =this.pos;
            this.skipWhitespace();
            if(this.errLevel == Types$ErrLevels.EOF)
            {
                this.errLevel = Types$ErrLevels.NONE;
                pos=romIndex;
            }

            int srcPos = this.pos;

            codeSize = this.codePos;

            romIndex = this.cmdPos;

            this.nextToken();

           if(!isCodeActive())
                listSource(codeSize, romIndex, srcPos);

            // At end of file, end with a jump to itself and check that 'main' exists
            if(this.errLevel== Types$ErrLevels.EOF)
            {
                codeSize = this.codePos;
                int codePtr = this.codePos;

                this.codeBuf[this.codePos++] = (byte)Types$Tokens.GOTO.getValue();
                this.codeBuf[this.codePos++] = (byte)(codeSize >> 8);
                this.codeBuf[this.codePos++] = (byte)(codeSize);

                this.listBytes(codePtr, romIndex);
                this.codeListing.append('\n');
                if(!this.symbol.Exists(Types$SymTypes.THREAD,"main")) {
                    this.listener.compilerStatusUpdate(new CompilerMessage(String.format("Error - Cannot find 'main' "), 0L, this.fileName, -1));
                    this.errLevel = Types$ErrLevels.ERROR;
                }
            }
            if(this.errLevel == Types$ErrLevels.ERROR)
                return;
        }

    }

    private void listSource(int codeStart,int romStart, int srcPos) {
        int column = 5;
        this.fileSize += 1L;// alternate padding character per line
        if(srcPos >= this.source.length())
            return;

        if(this.codePos > codeStart) {
            this.codeListing.append(String.format("%04X ", codeStart));
            for(int y = codeStart; y < this.codePos; column += 3) {
                this.codeListing.append(String.format("%02X ", this.codeBuf[y]));
                ++y;
            }

            while(column < 80) {
                if((this.fileSize & 1L) == 0L)
                    this.codeListing.append(' ');
                else
                    this.codeListing.append('.');
                ++column;
            }
            char c;
            do {
                c = this.source.charAt(srcPos++);
                this.codeListing.append(c);
            }  while(c != '\n' && srcPos != this.source.length());
            if (srcPos==this.source.length())
                this.codeListing.append('\n');
        }
        else if(cmdPos>romStart)
        {
            this.dataListing.append(String.format("%04X ", romStart+baseAddress));
            for(int y=romStart; y < cmdPos; y++) {
                this.dataListing.append(String.format("%02X ", this.dataBytes[y]));
                column += 3;
            }

            while(column < 80) {
                if((this.fileSize & 1L) == 0L)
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
            for(int i = 0; i < 80; i++) {
                if((this.fileSize & 1L) == 0L)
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

    private void listNote(int codeStart, int romStart, String note) {
        int column = 5;
        this.fileSize += 1L;// alternate padding character per line

        if(this.codePos <= codeStart)
        {
            if(cmdPos>romStart)
            {
                this.dataListing.append(String.format("%04X ", romStart));
                for(int y=romStart; y < cmdPos; y++) {
                    this.dataListing.append(String.format("%02X ", this.dataBytes[y]));
                    column += 3;
                }

                while(column < 80) {
                    if((this.fileSize & 1L) == 0L)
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
            if((this.fileSize & 1L) == 0L)
                this.codeListing.append(' ');
            else
                this.codeListing.append('.');
            ++column;
        }

        this.codeListing.append(note);
    }

    private boolean hasMoreOnLine() {
        int final_ = -1;
        int old_pos = this.pos;

        do {
            if(this.pos == this.source.length())
                final_ = 0;
            else if(this.source.charAt(this.pos) == ';')
                final_ = 0;
            else if(this.source.charAt(this.pos) == '\n')
                final_ = 0;
            else if(this.source.charAt(this.pos) == '\r')
                final_ = 0;
            else if(this.source.charAt(this.pos) == ' ')
                ++this.pos;
            else if(this.source.charAt(this.pos) == '\t')
                ++this.pos;
            else
                final_ = 1;
        }while(final_ < 0);

        this.pos = old_pos;

        return final_ == 1;
    }

    // This function will skip comment and white space blocks
    private void skipWhitespace() {
        boolean inComment = false;
        if(this.pos == this.source.length()) {
            this.errLevel = Types$ErrLevels.EOF;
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

            this.errLevel = Types$ErrLevels.EOF;
        }
    }

    private void reportGlobalVarError() {
        this.listener.compilerStatusUpdate(new CompilerMessage(String.format((new StringBuilder()).append("File - ").append(this.fileName).append(" Line %d, Error - Variable must be declared globally.").toString(), this.lineNumber),this.lineNumber, this.fileName, -1 ));
        this.errLevel = Types$ErrLevels.ERROR;
    }
}
