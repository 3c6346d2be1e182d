/*
 * Runs the DS compiler and then the web compiler with the same listener, and stops at the first
 * failure. If both succeed, it copies their outputs (pcode, web image, map, sizes and error level)
 * into fields and reports a one-line memory usage summary. The getters only read these fields, so
 * they hold nothing useful until a compileAll call has succeeded. A failed run returns before any
 * field is assigned, so the outputs of an earlier successful run stay in place.
 */
package compiler;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Compiler
{
	private byte[] 		pcode;
	private byte[] 		web;
	private int			webSize;
	private int			progSize;
	private String		map;
	private boolean		compileSucceeded = false;
	private int			errLevel;
	
	
	private CompilerListener listener;
	
	//----------------------------------------------------------------
	public Compiler() {
	}

	//----------------------------------------------------------------
	public void addListener(CompilerListener listener){
		// Only one listener is kept, and a second call replaces the first. compileAll calls it
		// without a null check, so a listener must be set before compiling.
		this.listener = listener;
	}
	
	//----------------------------------------------------------------
	/**
	 * Compiles both DS and Web code and stores pcode and web arrays
	 * 
	 * @param dsCode DS code, as CompilerFileBuilder joins it
	 * @param webPath Path to Web code
	 * @param moduleId Module id (Types.ModuleID)
	 */
	public void compileAll(String dsCode,String webPath,int moduleId){
		DSCompiler dsCompiler = new DSCompiler(dsCode,moduleId,listener);
		WebCompiler webCompiler = new WebCompiler(webPath,listener);
		
		// The DS code is compiled first; if that fails, the web compiler never runs and no output
		// field changes.
		if(!dsCompiler.compile()){
			listener.compilerStatusUpdate(new  CompilerMessage("Build failed!",0,CompilerMessage.FAIL));
			this.compileSucceeded = false;
			return;
		}
		// An IOException from the web compile is reported to the listener as the same "Build
		// failed!" as a false result, and is also logged.
		try {
			if(!webCompiler.compile()){
				listener.compilerStatusUpdate(new  CompilerMessage("Build failed!",0,CompilerMessage.FAIL));
				this.compileSucceeded = false;
				return;
			}
		} catch (IOException ex) {
			listener.compilerStatusUpdate(new  CompilerMessage("Build failed!",0,CompilerMessage.FAIL));
			Logger.getLogger(Compiler.class.getName()).log(Level.SEVERE, null, ex);
			this.compileSucceeded = false;
			return;
		}
		// Results are copied only after both compilers have succeeded, so the size, map and code
		// fields always come from the same build.
		this.errLevel = dsCompiler.getErrLevel();
		this.map = dsCompiler.getMap();
		pcode = dsCompiler.getPcode();
		web = webCompiler.getWeb();
		this.progSize = dsCompiler.getProgramSize();
		this.webSize = webCompiler.getWebSize();
		String progStr,ramStr,eEpromStr,flashStr,webStr;
		// Sizes of 1000 or more are printed in thousands with a zero-padded three-digit remainder:
		// 12345 gives "12.345k" and 1005 gives "1.005k". Smaller sizes are printed as plain
		// numbers.
		if(dsCompiler.getProgramSize()>=1000){
			progStr = String.format("Memory Used - Program %d.%03dk (%d%%), ", dsCompiler.getProgramSize()/1000,dsCompiler.getProgramSize()%1000,dsCompiler.getProgramUsed());
		}else{
			progStr = String.format("Memory Used - Program %d (%d%%), ", dsCompiler.getProgramSize(),dsCompiler.getProgramUsed());
		}
		if(dsCompiler.getRamSize()>=1000){
			ramStr = String.format("Ram %d.%03dk (%d%%), ", dsCompiler.getRamSize()/1000,dsCompiler.getRamSize()%1000,dsCompiler.getRamUsed());
		}else{
			ramStr = String.format("Ram %d (%d%%), ", dsCompiler.getRamSize(),dsCompiler.getRamUsed());
		}
		if(dsCompiler.getEEpromSize()>=1000){
			eEpromStr = String.format("EEprom %d.%03dk (%d%%), ",dsCompiler.getEEpromSize()/1000,dsCompiler.getEEpromSize()%1000,dsCompiler.getEEpromUsed());
		}else{
			eEpromStr = String.format("EEprom %d (%d%%), ",dsCompiler.getEEpromSize(),dsCompiler.getEEpromUsed());
		}
		if(dsCompiler.getFlashVarSize()>=1000){
			flashStr = String.format("FlashVars %d.%03dk (%d%%), ",dsCompiler.getFlashVarSize()/1000,dsCompiler.getFlashVarSize()%1000,dsCompiler.getFlashVarUsed());
		}else{
			flashStr = String.format("FlashVars %d (%d%%), ",dsCompiler.getFlashVarSize(),dsCompiler.getFlashVarUsed());
		}
		if(webCompiler.getWebSize()>=1000){
			webStr = String.format("Website %d.%03dk (%d%%)",webCompiler.getWebSize()/1000,webCompiler.getWebSize()%1000,webCompiler.getWebUsed());
		}else{
			// Website is the last part of the summary, so it has no trailing comma and separator,
			// unlike the other parts.
			webStr = String.format("Website %d (%d%%)",webCompiler.getWebSize(),webCompiler.getWebUsed());
		}
		// Two OK messages are sent: first the status, then the summary built from the five
		// concatenated parts.
		listener.compilerStatusUpdate(new  CompilerMessage("Build success!",0,CompilerMessage.OK));
		listener.compilerStatusUpdate(new  CompilerMessage(progStr+ramStr+eEpromStr+flashStr+webStr,0,CompilerMessage.OK));
		compileSucceeded = true;
		
		

	}
        //----------------------------------------------------------------
        public boolean hasCompileSuceeded(){
            // False until a compileAll completes, and set back to false by any failed run.
            return this.compileSucceeded;
        }


        //----------------------------------------------------------------
        public String getMap(){
            return this.map;
        }
        //----------------------------------------------------------------
        public byte[] getPCode(){
            return pcode;
        }
        //----------------------------------------------------------------
        public byte[] getWeb(){
            return web;
        }
        //----------------------------------------------------------------
        public int getWebSize(){
            return webSize;
        }
        //----------------------------------------------------------------
        public int getProgSize(){
            return progSize;
        }
        //----------------------------------------------------------------
        public int getErrLevel(){
            return errLevel;
        }
}
