/*
 * Packs every file of a web folder into one fixed-size byte image: a table of 16-byte header
 * entries at the start, then, for each entry, a zero-terminated name followed by its contents.
 * compileWeb walks the folder, writing headers through cursor n and names and data through
 * dptrs[1]. For HTML pages it rewrites ~symbol~ markers, dscript.cgi?symbol= queries and the
 * </head> tag using the inherited symbol table, then scans the stored page for getValue('symbol')
 * calls to build a companion XML entry. Classpath script and login pages are then appended by
 * writeEntry, which advances the same two cursors held in webPtrs.
 */
package compiler;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

import org.apache.commons.io.IOUtils;

import compiler.Types.SymTypes;
import lombok.SneakyThrows;

/**
 * Callers run compile() and then read getWeb() and getWebSize(); the image buffer is allocated
 * once per instance and refilled with 0xFF by each compile that has a folder.
 */
public class WebCompiler extends CompilerBase {
    /**
     * Offset just past the last data byte; reset to 0 at the start of compileWeb and set again
     * only when the whole image has been built.
     */
    private int webSize;
    /**
     * Size of the image in bytes; every fit check compares the data cursor against it, and
     * getWebUsed divides by it.
     */
    private int capacity = 2064383;
    private final String rootPrefix; // web folder name, prefixed to file names in error messages
    private final String webFolder;
    /**
     * The image itself; bytes never written during a compile keep the 0xFF fill value.
     */
    private byte[] web = new byte[capacity];
    /**
     * Bytes per header entry: 4 for the size, 4 for the data offset, 1 for the type code, 3 of
     * padding and 4 for the dynamic data size, all big-endian.
     */
    private final int headerSize = 16;
    /**
     * Read cursor into web for the getValue scan, shared by compileWeb and skipSpaces; end bounds
     * that scan to the current page.
     */
    private int pos;
    private int end;
    /**
     * Running count of extra bytes for a page; reset before each HTML page and again before its
     * XML pass.
     */
    private int dynamicBytes;

    /**
     * Holds the WebCompiler given at construction.
     */
    public static class directoryTable {
        private WebCompiler compiler;

        public directoryTable(WebCompiler compiler) {
            this.compiler = compiler;
        }
    }

    public WebCompiler(String webFolder, CompilerListener listener){
        this.webFolder = webFolder;
        // The last component of the folder path plus the separator, so error messages name a file
        // as that folder name followed by the file name.
        rootPrefix = FileUtil.getFileName(this.webFolder)+File.separator;
        this.listener = listener;
    }
    public byte[] getWeb(){
        return web;
    }
    public int getWebSize(){
        return webSize;
    }
    public int getWebUsed(){
        // Integer percentage, truncated: a webSize of 1032191 gives 103219100 / 2064383 = 49, not
        // 50; webSize * 100 stays well inside int range for this capacity.
        return (webSize * 100 / capacity);
    }

    @Override
    public boolean compile() throws IOException {
        return compileWeb();
    }

    /**
     * Walks the folder recursively, keeping regular files only; on any failure it reports a
     * warning and returns null, which compileWeb treats as a failed compile.
     */
    private String[] listFiles(){
        List<String> list = new ArrayList<>();
        try (Stream<Path> walk = Files.walk(Paths.get(webFolder))) {
            walk.filter(Files::isRegularFile)
                .forEach((Path path) -> {
                    // Only paths whose text contains the folder string are kept; the order is
                    // whatever Files.walk yields.
                    if(path.toString().contains(webFolder)){
                        list.add(path.toString());
                    }
                });
        } catch (Exception e) {
            listener.compilerStatusUpdate(new CompilerMessage(String.format("Unable to open web folder path - %s", webFolder), 0, CompilerMessage.WEB_WARNING));
            return null;
        }
        return list.toArray(new String[0]);
    }

    @SneakyThrows
    private boolean compileWeb() {
        char ch;
        int n,size,rpos,tsize,res,typ,fileStart;
        String line,str,sym,repl,ext;
        String[] paths;
        String xmlFile, xmlName;
        int[] dptrs = new int[2];
        // Cleared first so a compile that fails part way reports a size of 0.
        webSize = 0;

        // An empty folder name returns before the image is refilled, so web keeps whatever it
        // held.
        if("".equals(webFolder)){
            return true; // no web folder specified, succeed without error.
        }

        // obtain file paths
        if((paths=listFiles())==null){
            return false;
        }

        // header table comes first, file data follows it
        dptrs[1] =  (((2*(paths.length+1)) + 7) * headerSize);

        // Header cursor; each stored file advances it by 16, and an HTML page with an XML
        // companion advances it by 32.
        n = 0;

        // fill web image with 0xFF
        for (int i=0;i<capacity;i++)
            web[i] = -1;

        // compile web page
        for (String path : paths) {
            
            // skip unwanted files
            if(FileUtil.getFileName(path).charAt(0)=='.') continue;
            ext = FileUtil.getExtension(path);
            // These extensions are compared case-sensitively; a skipped file gets no header entry.
            if("db".equals(ext)
                    || "DS_Store".equals(ext)
                    || "lock".equals(ext)
                    || "log".equals(ext)) continue;
            
            // read file contents
            BufferedInputStream reader = null;
            // The size is taken from available() on the newly opened stream; if that throws, size
            // stays 0 and the file is still stored, while a missing file aborts the whole compile.
            size = 0;
            try {
                reader = new BufferedInputStream(new FileInputStream(path));
                size = reader.available();
            } catch (FileNotFoundException ex) {
                Logger.getLogger(WebCompiler.class.getName()).log(Level.SEVERE, null, ex);
                return false;
            } catch (IOException ex) {
                Logger.getLogger(WebCompiler.class.getName()).log(Level.SEVERE, null, ex);
            }

            // Each file starts a fresh XML body; it is used only when the file turns out to be
            // HTML.
            xmlFile = "<response>\n";

            // write web file header info (16 bytes)
            dptrs[0] = n;
            // Size is stored big-endian: 70000 (0x00011170) becomes 00 01 11 70. HTML pages
            // overwrite it later with their output length.
            web[n++] = (byte)((size >> 24));
            web[n++] = (byte)((size >> 16));
            web[n++] = (byte)((size >> 8));
            web[n++] = (byte)(size);
                
            // The offset points at the first byte of the file's name, not at its contents.
            web[n++] = (byte)((dptrs[1] >> 24));
            web[n++] = (byte)((dptrs[1] >> 16));
            web[n++] = (byte)((dptrs[1] >> 8));
            web[n++] = (byte)(dptrs[1]);            

            // file names
            str = FileUtil.getFileName(path);
            // Name for the companion XML entry: the path without its extension, with ".xml"
            // appended, reduced to a file name.
            xmlName = FileUtil.getFileName(FileUtil.removeExtension(path) + ".xml");
           
            try {
                // convert file type strings to file type number
                typ = getTypeCode(ext);
                // The type code also decides the rest of the flow: 1 selects HTML rewriting and
                // the getValue pass.
                web[n++] = (byte)typ;
                
            } catch (Exception ex) {
                // Rewinding n drops the 8 header bytes already written; the name has not been
                // written yet, so the data cursor is untouched and the file leaves no entry.
                n = dptrs[0];
                reader.close();
                Logger.getLogger(WebCompiler.class.getName()).log(Level.SEVERE, null, ex);
                continue;
            }
            
            // The padding bytes are skipped, not written, so they keep the 0xFF fill value.
            n+=3; //skip padding
            
            // dynamic data size (filled in later for html files)
            web[n++] = 0;
            web[n++] = 0;
            web[n++] = 0;
            web[n++] = 0;
            
            // extract file name
            for(char chName : str.toCharArray()){
                // Each char is cut to its low 8 bits, and the name is terminated by a zero byte.
                web[dptrs[1]++] = (byte) chName;
            }
            web[dptrs[1]++] = 0;
            // First content byte of this file; the getValue pass scans from here.
            fileStart = dptrs[1];

            // The fit test uses the source size and is made after the name has been written.
            if((dptrs[1]+size < capacity)){
                
                // compile html file types
                if(typ == 1){
                    
                    // rpos counts bytes written to the image, while size counts source bytes still
                    // unread; they differ wherever text is replaced.
                    rpos = 0;
                    dynamicBytes = 0;
                    boolean inComment = false;
                    // The label lets the comment scanner leave from inside its nested loops when
                    // the source runs out.
                    page: while(size > 0){
                        if(((ch = (char)reader.read()) == '<') && !inComment){
                            // Marks the stream so the three bytes after '<' can be inspected and
                            // then rewound if they do not open a comment.
                            reader.mark(10);
                            byte c1 = (byte)reader.read(); byte c2 = (byte)reader.read(); byte c3 = (byte)reader.read();
                            // A whole HTML comment is copied verbatim, so tildes, queries and tags
                            // inside it are never rewritten.
                            if((c1=='!') && (c2=='-') && (c3=='-')){
                                // comment block encountered - copy up to ending sequence
                                web[dptrs[1]++] = (byte)ch;
                                web[dptrs[1]++] = c1;
                                web[dptrs[1]++] = c2;
                                web[dptrs[1]++] = c3;
                                size -= 4;
                                rpos += 4;
                                byte b;
                                inComment = true;
                                while(inComment){
                                    // search up to next comment end sequence "-->"
                                    while((b=(byte)reader.read()) != '-'){
                                        // When the source is exhausted inside an unclosed comment,
                                        // the byte just read is dropped and the outer loop ends,
                                        // because size is no longer positive.
                                        if(size <= 0) continue page; // comment not closed before end of file
                                        web[dptrs[1]++] = b;
                                        size--;
                                        rpos++;
                                    }
                                    // possible end of comment found
                                    reader.mark(10);
                                    c1 = (byte)reader.read(); c2 = (byte)reader.read();
                                    if((c1=='-') && (c2=='>')){
                                        // yes. comment end sequence found - copy to output stream.
                                        inComment = false;
                                        web[dptrs[1]++] = b;
                                        web[dptrs[1]++] = c1;
                                        web[dptrs[1]++] = c2;
                                        size -= 3;
                                        rpos += 3;
                                        // The byte after "-->" is loaded into ch and falls through
                                        // to the checks below, so it is rewritten or copied like
                                        // any other byte.
                                        ch = (char)reader.read();
                                    } else {
                                        // false alarm - this dash is not end of comment. Copy char and continue search for comment end seq
                                        web[dptrs[1]++] = b;
                                        size--;
                                        rpos++;
                                        reader.reset();
                                    }
                                }
                            } else {
                                // Not a comment: the three bytes are unread, and the '<' in ch is
                                // copied by the final else.
                                reader.reset();
                            }
                        }

                        if(ch == '~'){
                            // substitute server variable symbol value (tildes)
                            sym = "";
                            ch = '\0';
                            // Collects bytes up to the closing tilde, which is consumed but not
                            // kept; the length is bounded by size - 1 so a missing closing tilde
                            // cannot read beyond the counted source.
                            while(ch != '~' && sym.length() < size - 1){
                                if((ch = (char)reader.read()) != '~'){
                                    sym += ch;
                                }
                            }
                            repl = "";
                            // check for reserved symbol (eg. R4 = current password length)
                            if((sym.length()==2) && (sym.charAt(0) == 'R')){
                                repl = String.format("~%s~", sym);
                                if("R4".equals(sym)){
                                    dynamicBytes += passwordLen;
                                } else {
                                    dynamicBytes += 9;
                                }
                            } else if(symbol.Exists(SymTypes.VAR, sym)){
                                // Scalar variables become ~J, ~K or ~V followed by the GetVal
                                // number for sizes 1, 2 and 4 and count 9 dynamic bytes; for
                                // example, a 2-byte scalar whose value is 12 becomes "~K12~".
                                // Arrays use L, M and N and count none.
                                if(symbol.GetDims(SymTypes.VAR, sym)==0) {
                                    // A size other than 1, 2 or 4 leaves repl empty, which the
                                    // undefined-symbol check below reports as an error.
                                    switch(symbol.GetSize(SymTypes.VAR, sym)){			
                                        case 1:
                                            repl = String.format("~J%d~", symbol.GetVal(SymTypes.VAR, sym));
                                            break;
                                        case 2:
                                            repl = String.format("~K%d~", symbol.GetVal(SymTypes.VAR, sym));
                                            break;
                                        case 4:
                                            repl = String.format("~V%d~", symbol.GetVal(SymTypes.VAR, sym));
                                            break;
                                    }
                                    dynamicBytes += 9;
                                } else {
                                    switch(symbol.GetSize(SymTypes.VAR, sym)){			
                                        case 1:
                                            repl = String.format("~L%d~", symbol.GetVal(SymTypes.VAR, sym));
                                            break;
                                        case 2:
                                            repl = String.format("~M%d~", symbol.GetVal(SymTypes.VAR, sym));
                                            break;
                                        case 4:
                                            repl = String.format("~N%d~", symbol.GetVal(SymTypes.VAR, sym));
                                            break;
                                    }
                                }
                            } else if(symbol.Exists(SymTypes.STRING, sym)){
                                // Strings count their declared size as dynamic bytes; digital and
                                // flex ports count none here, and analog ports count 2.
                                repl = String.format("~S%d~", symbol.GetVal(SymTypes.STRING, sym));
                                dynamicBytes += symbol.GetSize(SymTypes.STRING, sym);
                            } else if(symbol.Exists(SymTypes.DIGITALPORT, sym)){
                                repl = String.format("~D%d~", symbol.GetVal(SymTypes.DIGITALPORT, sym));
                            } else if(symbol.Exists(SymTypes.FLEXPORT, sym)){
                                repl = String.format("~F%d~", symbol.GetVal(SymTypes.FLEXPORT, sym));
                            } else if(symbol.Exists(SymTypes.ANALOGPORT, sym)){
                                repl = String.format("~A%d~", symbol.GetVal(SymTypes.ANALOGPORT, sym));
                                dynamicBytes += 2;
                            }

                            // copy replacement to output
                            if(repl == ""){
                                listener.compilerStatusUpdate(new CompilerMessage(String.format("Err - Symbol '%s' in file '%s' not defined in program", sym, str), 0, rootPrefix+str, CompilerMessage.WEB_ERROR));
                                reader.close();
                                return false;
                            }
                            for(int m=0;m<repl.length();m++){
                                web[dptrs[1]++] = (byte)repl.charAt(m);
                            }
                            // Output grows by the replacement while the source shrinks by the name
                            // plus two tildes: "~temp~" for a 4-byte scalar with value 3 writes
                            // "~V3~", so rpos rises by 4 and size drops by 6.
                            rpos += repl.length();
                            size -= (sym.length() + 2);
                        } else if((ch == '?') && 
                                (web[dptrs[1]-11] == 'd') &&
                                (web[dptrs[1]-10] == 's') &&
                                (web[dptrs[1]-9] == 'c') &&
                                (web[dptrs[1]-8] == 'r') &&
                                (web[dptrs[1]-7] == 'i') &&
                                (web[dptrs[1]-6] == 'p') &&
                                (web[dptrs[1]-5] == 't') &&
                                (web[dptrs[1]-4] == '.') &&
                                (web[dptrs[1]-3] == 'c') &&
                                (web[dptrs[1]-2] == 'g') &&
                                (web[dptrs[1]-1] == 'i')){
                            // replace symbol in form dscript.cgi?[symbol]=[value]
                            // copy up to ?
                            web[dptrs[1]++] = (byte)ch;
                            // copy symbol
                            sym = "";
                            ch = '\0';
                            // Reads up to '=' with no size bound; the '=' is consumed here and
                            // written back after the replacement.
                            while(ch != '='){
                                if((ch = (char)reader.read()) != '='){
                                    sym += ch;
                                }
                            }
                            repl = "";
                            // Only scalar variables may be written from a query; arrays abort the
                            // compile, and this path counts no dynamic bytes.
                            if(symbol.Exists(SymTypes.VAR,sym)){
                                if(symbol.GetDims(SymTypes.VAR, sym)==0){
                                    switch(symbol.GetSize(SymTypes.VAR, sym)){
                                        case 1:
                                            repl = String.format("J%d", symbol.GetVal(SymTypes.VAR, sym));
                                            break;
                                        case 2:
                                            repl = String.format("K%d", symbol.GetVal(SymTypes.VAR, sym));
                                            break;
                                        case 4:
                                            repl = String.format("V%d", symbol.GetVal(SymTypes.VAR, sym));
                                            break;
                                    }
                                } else {
                                    listener.compilerStatusUpdate(new CompilerMessage(String.format("Err - Array '%s' in file '%s' cannot be written from web page, use an int32/16/8 instead.", sym, str), 0, rootPrefix+str, CompilerMessage.WEB_ERROR));
                                    reader.close();
                                    return false;
                                }
                            } else if(symbol.Exists(SymTypes.STRING, sym)){
                                repl = String.format("S%d", symbol.GetVal(SymTypes.STRING, sym));
                            } else if(symbol.Exists(SymTypes.DIGITALPORT, sym)){
                                repl = String.format("D%d", symbol.GetVal(SymTypes.DIGITALPORT, sym));
                            } else if(symbol.Exists(SymTypes.FLEXPORT, sym)){
                                repl = String.format("F%d", symbol.GetVal(SymTypes.FLEXPORT, sym));
                            } else if(symbol.Exists(SymTypes.ANALOGPORT, sym)){
                                repl = String.format("A%d", symbol.GetVal(SymTypes.ANALOGPORT, sym));
                            }
                            if(repl == ""){
                                listener.compilerStatusUpdate(new CompilerMessage(String.format("Err - Symbol '%s' in file '%s' not defined in program", sym, str), 0, rootPrefix+str, CompilerMessage.WEB_ERROR));
                                reader.close();
                                return false;
                            }
                            for(int m=0;m<repl.length();m++){
                                web[dptrs[1]++] = (byte)repl.charAt(m);
                            }
                            // copy end '='
                            web[dptrs[1]++] = '=';
                            // The +2 covers the '?' and '=' written around the replacement; size
                            // drops by the name plus the same two bytes.
                            rpos += repl.length() + 2;
                            size -= sym.length() + 2;
                        } else if((ch == '>') && 
                                (web[dptrs[1]-6]=='<') &&
                                (web[dptrs[1]-5]=='/') &&
                                (web[dptrs[1]-4]=='h') &&
                                (web[dptrs[1]-3]=='e') &&
                                (web[dptrs[1]-2]=='a') &&
                                (web[dptrs[1]-1]=='d')){
                            // overwrite </head> tag with javascript def
                            dptrs[1] -= 6;
                            line = "<script src=\"dscript.js\" type=\"text/javascript\"></script>\n</head>";
                            for(int m=0;m<line.length();m++){
                                web[dptrs[1]++] = (byte)line.charAt(m);
                            }
                            // The six bytes "</head" were already copied and counted before the
                            // '>' arrived, so rewinding the cursor overwrites them and rpos adds
                            // only the remaining length of the inserted text.
                            rpos += line.length() - 6;
                            // Only the '>' is consumed from the source here.
                            size--;
                        } else {
                            // Any other byte, including a '<' that did not open a comment, is
                            // copied one for one.
                            web[dptrs[1]++] = (byte)ch;
                            size--;
                            rpos++;
                        }
                    } // end while size>0
                    
                    // write processed file size to header info
                    size = rpos;
                    // dptrs[0] still points at this entry's first byte, because only n advanced
                    // while the header was written.
                    web[dptrs[0]++] = (byte)((size >> 24) & 0xFF);
                    web[dptrs[0]++] = (byte)((size >> 16) & 0xFF);
                    web[dptrs[0]++] = (byte)((size >> 8) & 0xFF);
                    web[dptrs[0]++] = (byte)(size & 0xFF);
                    
                    // Skips the offset (4), type (1) and padding (3) to reach the dynamic size
                    // field.
                    dptrs[0] += 8;
                    
                    // number of bytes of dynamic data
                    dynamicBytes += size;
                    web[dptrs[0]++] = (byte)((dynamicBytes >> 24));
                    web[dptrs[0]++] = (byte)((dynamicBytes >> 16));           
                    web[dptrs[0]++] = (byte)((dynamicBytes >> 8));
                    web[dptrs[0]++] = (byte)(dynamicBytes);
                    
                } else {					
                    // read contents to web array
                    for(tsize = 0; (res = reader.read(web, dptrs[1] + tsize, size - tsize)) > 0; tsize += res){
                    }
                    // The cursor advances by the expected size, whatever the read loop actually
                    // delivered.
                    dptrs[1] += size;
                }
            } else {
                listener.compilerStatusUpdate(new CompilerMessage(String.format("Err - File '%s' does not fit in the web image", str), 0, rootPrefix+str, CompilerMessage.WEB_ERROR));
                reader.close();
                return false;
            }

            // The reader is closed before the getValue pass, which reads only from the image.
            reader.close();

            // for html files, build an xml response file from the getValue() symbols
            if(typ == 1) {
                
                // Bounds the scan to this page's stored bytes; dynamicBytes restarts so it counts
                // only what the XML entry adds.
                pos = fileStart;
                end = fileStart + size;
                dynamicBytes = 0;

                // Repeats until searchForCommand returns 0, each search resuming from where the
                // last one stopped.
                do {

                    // get position of next getValue call in file
                    pos = searchForCommand("getValue", pos, size - (pos - fileStart));

                    // expect getValue('symbol')
                    if(pos > 0){
                        // A match is never at offset 0 because the data area follows the header
                        // table, so 0 can mean "not found"; blanks are skipped, and anything other
                        // than '(' is ignored, with the search resuming from pos.
                        skipSpaces();
                        ch = (char)web[pos++];
                        if(ch == '('){
                            skipSpaces();
                            ch = (char)web[pos];
                            // Only a quoted argument is taken; the first run of bytes for which
                            // IsTextChar holds becomes the symbol name.
                            if((ch=='\"') || (ch=='\'')){
                                // extract variable/param alphanumerics
                                sym = "";
                                while(!IsTextChar((char)web[pos]) && (pos < end)) pos++;
                                if(pos < end){
                                    while(IsTextChar((char)web[pos])){
                                        sym += (char)web[pos];
                                        pos++;
                                    }
                                }
                                // Each symbol adds one element, e.g. getValue('temp') for a 1-byte
                                // scalar with value 5 yields "<temp>~J5~</temp>" and a newline.
                                if(sym.length() > 0){
                                    xmlFile += "<" + sym;
                                    repl = "";
                                    // Dynamic counts here differ from the tilde path: scalars 9,
                                    // arrays 0, strings their size, digital ports 1, flex and
                                    // analog ports 2.
                                    if(symbol.Exists(SymTypes.VAR, sym)){
                                        if(symbol.GetDims(SymTypes.VAR, sym)==0) {
                                            switch(symbol.GetSize(SymTypes.VAR, sym)){			
                                                case 1:
                                                    repl = String.format(">~J%d~</", symbol.GetVal(SymTypes.VAR, sym));
                                                    break;
                                                case 2:
                                                    repl = String.format(">~K%d~</", symbol.GetVal(SymTypes.VAR, sym));
                                                    break;
                                                case 4:
                                                    repl = String.format(">~V%d~</", symbol.GetVal(SymTypes.VAR, sym));
                                                    break;
                                            }
                                            dynamicBytes += 9;
                                        } else {
                                            switch(symbol.GetSize(SymTypes.VAR, sym)){			
                                                case 1:
                                                    repl = String.format(">~L%d~</", symbol.GetVal(SymTypes.VAR, sym));
                                                    break;
                                                case 2:
                                                    repl = String.format(">~M%d~</", symbol.GetVal(SymTypes.VAR, sym));
                                                    break;
                                                case 4:
                                                    repl = String.format(">~N%d~</", symbol.GetVal(SymTypes.VAR, sym));
                                                    break;
                                            }
                                        }
                                    } else if(symbol.Exists(SymTypes.STRING, sym)){
                                        repl = String.format(">~S%d~</", symbol.GetVal(SymTypes.STRING, sym));
                                        dynamicBytes += symbol.GetSize(SymTypes.STRING, sym);
                                    } else if(symbol.Exists(SymTypes.DIGITALPORT, sym)){
                                        repl = String.format(">~D%d~</", symbol.GetVal(SymTypes.DIGITALPORT, sym));
                                        dynamicBytes++;
                                    } else if(symbol.Exists(SymTypes.FLEXPORT, sym)){
                                        repl = String.format(">~F%d~</", symbol.GetVal(SymTypes.FLEXPORT, sym));
                                        dynamicBytes += 2;
                                    } else if(symbol.Exists(SymTypes.ANALOGPORT, sym)){
                                        repl = String.format(">~A%d~</", symbol.GetVal(SymTypes.ANALOGPORT, sym));
                                        dynamicBytes += 2;
                                    }

                                    // The reader is already closed, so this error path only
                                    // reports and returns.
                                    if("".equals(repl)){
                                        listener.compilerStatusUpdate(new CompilerMessage(String.format("Err - Symbol '%s' in file '%s' not defined in program", sym, str), 0, rootPrefix+str, CompilerMessage.WEB_ERROR));
                                        return false;
                                    } else {
                                        // replace var with value
                                        xmlFile += repl + sym + ">\n";
                                    }
                                }
                            }
                        }
                    }

                    // No further match: the XML body is closed and the page's scan ends.
                    if(pos <= 0){
                        xmlFile += "</response>\n";
                        // The XML entry is stored only when the counted dynamic bytes are
                        // positive; otherwise the text built above is discarded and the page has
                        // no companion.
                        if(dynamicBytes > 0){
                            // The second header entry goes at n, right after the page's entry; its
                            // offset is the current data cursor, where the XML name is written
                            // next.
                            web[n++] = (byte)((xmlFile.length() >> 24));
                            web[n++] = (byte)((xmlFile.length() >> 16));
                            web[n++] = (byte)((xmlFile.length() >> 8));
                            web[n++] = (byte)(xmlFile.length());
                            web[n++] = (byte)((dptrs[1] >> 24));
                            web[n++] = (byte)((dptrs[1] >> 16));				
                            web[n++] = (byte)((dptrs[1] >> 8));
                            web[n++] = (byte)(dptrs[1]);
                            // Type 2 matches getTypeCode's code for "xml"; adding 4 moves past the
                            // type byte and the three padding bytes, which keep 0xFF.
                            web[n] = 2; // type: xml
                            n += 4;
                            // number of bytes of dynamic data
                            dynamicBytes += xmlFile.length();
                            web[n++] = (byte)((dynamicBytes >> 24));
                            web[n++] = (byte)((dynamicBytes >> 16));				
                            web[n++] = (byte)((dynamicBytes >> 8));
                            web[n++] = (byte)(dynamicBytes);
                            
                            // add xml file to web file
                            // file name
                            for(char chName : xmlName.toCharArray()){
                                web[dptrs[1]++] = (byte) chName;
                            }
                            web[dptrs[1]++] = 0;
                            
                            // The fit test runs after the name is already stored.
                            if(dptrs[1]+xmlFile.length() < capacity){
                                // contents - xml
                                for(int q=0;q<xmlFile.length();q++){
                                    // No zero byte follows the XML text; the next entry's name
                                    // starts directly after it.
                                    web[dptrs[1]++] = (byte)xmlFile.charAt(q);
                                }
                            } else {
                                listener.compilerStatusUpdate(new CompilerMessage(String.format("Err - File '%s' does not fit in the web image", xmlName), 0, rootPrefix+xmlName, CompilerMessage.WEB_ERROR));
                                return false;
                            }
                        }
                        // Leaves the do-while once the entry, if any, is written.
                        break; // done
                    }

                } while (true);

            }
        }
        
        // Both cursors travel in one array so writeEntry can advance them in place across its
        // calls.
        int[] webPtrs = {n, dptrs[1]};

        // compile/append script.cgi file
        writeEntry("dscript.cgi", "  ", webPtrs);

        // append script file to web array
        InputStream in = WebCompiler.class.getResourceAsStream("dscript.js");
        // Resources are looked up relative to this class's package and decoded as US-ASCII, so
        // each char fits in one byte.
        String content = IOUtils.toString(in, "US-ASCII");
        in.close();
        writeEntry("dscript.js", content, webPtrs);

        // append web login and session pages to web array
        in = WebCompiler.class.getResourceAsStream("auth.htm");
        content = IOUtils.toString(in, "US-ASCII");
        writeEntry("auth.htm", content, webPtrs);
        in.close();
        in = WebCompiler.class.getResourceAsStream("_auth_failed.htm");
        content = IOUtils.toString(in, "US-ASCII");
        writeEntry("_auth_failed.htm", content, webPtrs);
        in.close();
        in = WebCompiler.class.getResourceAsStream("_nopw.htm");
        content = IOUtils.toString(in, "US-ASCII");
        writeEntry("_nopw.htm", content, webPtrs);
        in.close();
        in = WebCompiler.class.getResourceAsStream("_pw.htm");
        content = IOUtils.toString(in, "US-ASCII");
        writeEntry("_pw.htm", content, webPtrs);
        in.close();
        in = WebCompiler.class.getResourceAsStream("_loggedout.htm");
        content = IOUtils.toString(in, "US-ASCII");
        writeEntry("_loggedout.htm", content, webPtrs);
        in.close();

        // Reads back the cursors advanced by writeEntry; size now holds the end of all data.
        n = webPtrs[0];
        size = webPtrs[1];
        
        // zero-fill after the last header entry
        for(int h=0; h<9; h++){
            // The nine bytes after the last header entry are zeroed rather than left at 0xFF.
            web[n++] = 0;
        }
        // webSize is the offset where data ends, which includes the header table and the names,
        // not just the sum of file sizes.
        webSize = size;

        return true;
    }
    
    /**
     * Matching ignores case, so "HTM" gives 1 as well; an unknown extension throws, so compileWeb
     * skips the file and writeEntry skips the entry.
     */
    private static int getTypeCode(String ext) throws Exception{
        switch(ext.toLowerCase()){
            case "htm":
            case "html":
                return 1;
            case "xml":
                return 2;
            case "cgi":
                return 3;
            case "txt":
                return 4;
            case "css":
                return 5;
            case "gif":
                return 6;
            case "png":
                return 7;
            case "jpg":
                return 8;
            case "js":
                return 9;
            default:
                throw new Exception("Unknown file type");
        }
    }

    /**
     * Advances pos past spaces and tabs only; it has no end bound.
     */
    private void skipSpaces(){
        while((web[pos] == ' ') || (web[pos] == '\t')){
            pos++;
        }
    }

    // finds the next occurrence of cmd outside //, /* */ and <!-- --> comments;
    // returns the position just after it, or 0 if not found
    private int searchForCommand(String cmd, int start, int len){
        boolean lineComment = false;
        boolean blockComment = false;
        boolean htmlComment = false;
        // p runs from start up to, but not including, start + len - cmd.length(): a 100-byte page
        // at 240 searched for the 8-letter name tests p from 240 to 331.
        for(int p = start; p < start + len - cmd.length(); p++){
            if(lineComment){
                if(web[p] != '\n')
                    continue;
                // At the newline the flag clears, and the newline itself then goes through the
                // checks below.
                lineComment = false;
            }
            if(blockComment){
                if((web[p] == '*') && (web[p+1] == '/'))
                    blockComment = false;
            } else if(htmlComment){
                if((web[p] == '-') && (web[p+1] == '-') && (web[p+2] == '>'))
                    htmlComment = false;
            } else if((web[p] == '/') && (web[p+1] == '/')){
                lineComment = true;
            } else if((web[p] == '/') && (web[p+1] == '*')){
                blockComment = true;
            } else if((web[p] == '<') && (web[p+1] == '!') && (web[p+2] == '-') && (web[p+3] == '-')){
                htmlComment = true;
            } else {
                boolean match = true;
                for(int k=0;k<cmd.length();k++){
                    if((web[p+k] == '/') && (web[p+k+1] == '/'))
                        lineComment = true;
                    if((web[p+k] == '/') && (web[p+k+1] == '*'))
                        blockComment = true;
                    if(web[p+k] != (byte)cmd.charAt(k)){
                        match = false;
                        break;
                    }
                }
                if(match)
                    return p + cmd.length();
            }
        }
        return 0;
    }
    
    /**
     * Appends one entry: a 16-byte header at webPtrs[0], then at webPtrs[1] the name and contents,
     * each followed by a zero byte; the stored size counts neither zero.
     */
    private void writeEntry(String name, String contents, int[] webPtrs){
        // add header info
        int size = contents.length();
        web[webPtrs[0]++] = (byte)((size >> 24));
        web[webPtrs[0]++] = (byte)((size >> 16));
        web[webPtrs[0]++] = (byte)((size >> 8));
        web[webPtrs[0]++] = (byte)(size);

        web[webPtrs[0]++] = (byte)((webPtrs[1] >> 24));
        web[webPtrs[0]++] = (byte)((webPtrs[1] >> 16));
        web[webPtrs[0]++] = (byte)((webPtrs[1] >> 8));
        web[webPtrs[0]++] = (byte)(webPtrs[1]);

        String ext = FileUtil.getExtension(name);
        try {
            web[webPtrs[0]++] = (byte)getTypeCode(ext);
        } catch (Exception ex) {
            Logger.getLogger(WebCompiler.class.getName()).log(Level.SEVERE, null, ex);
            return;
        }

        // The padding bytes are skipped and keep the 0xFF fill.
        webPtrs[0] += 3; // skip padding

        // dynamic data size
        int dynSize = 0;
        // Dynamic size is 0 except for auth.htm (length + 27) and _pw.htm (length + 83 + 27):
        // 1000-character files give 1027 and 1110.
        if("auth.htm".equals(name)){
            dynSize = size + 27;
        }
        if("_pw.htm".equals(name)){
            dynSize = size + 83+27;
        }

        web[webPtrs[0]++] = (byte)(dynSize >> 24);
        web[webPtrs[0]++] = (byte)(dynSize >> 16);
        web[webPtrs[0]++] = (byte)(dynSize >> 8);
        web[webPtrs[0]++] = (byte)(dynSize);

        // filename field
        for(char ch : name.toCharArray()){
            web[webPtrs[1]++] = (byte)ch;
        }
        web[webPtrs[1]++] = 0;

        // file contents field
        for(char ch : contents.toCharArray()){
            web[webPtrs[1]++] = (byte)ch;
        }
        // Contents stored here end with a zero byte, unlike files copied from the folder.
        web[webPtrs[1]++] = 0;
    }
}
