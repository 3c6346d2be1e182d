/*
 * Joins the given source files into one string in argument order. Each file's text is read with
 * the platform default charset and is preceded by a marker line holding the file's base name.
 */
package compiler;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 *
 * Creates piece of code from multiple files
 */
public class CompilerFileBuilder {
        private String code = "";
        
        public CompilerFileBuilder(String... files) throws IOException{
            //Read each file
            for(String file: files){
                String fileCode = new String(Files.readAllBytes(Paths.get(file)));
                // With "/" as the separator, "src/main.ds" gives the header "#!#!# main.ds".
                code += "#!#!# " + file.substring(file.lastIndexOf(File.separator)+1) + "\n" + fileCode + "\n";
            } 
        }
        
        public String getCode(){
            return this.code;
        }
}
