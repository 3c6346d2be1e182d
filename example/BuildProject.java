import compiler.Compiler;
import compiler.CompilerFileBuilder;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

/**
 * Builds a Dscript project as the IDE does: joins the source files, compiles them
 * and the web folder for one module, prints every message and writes the results.
 *
 * Usage: BuildProject moduleId webFolder file.dsc [file.dsc ...]
 */
public class BuildProject {
    public static void main(String[] args) throws Exception {
        int moduleId = Integer.parseInt(args[0]);
        String webFolder = args[1];
        // Arguments from index 2 on are the source files, joined in the order given.
        String code = new CompilerFileBuilder(Arrays.copyOfRange(args, 2, args.length)).getCode();

        Compiler compiler = new Compiler();
        compiler.addListener(msg -> System.out.println(String.format("%d %s:%d %s",
                msg.getMessageType(), msg.getFileName(), msg.getLineNumber(), msg.getMessage())));
        compiler.compileAll(code, webFolder, moduleId);
        // Every message has already been printed by the listener, so a failed build only exits
        // with status 1 and writes no files.
        if (!compiler.hasCompileSuceeded())
            System.exit(1);

        // Only the first getProgSize bytes of the pcode buffer belong to the program, and likewise
        // getWebSize for the web image.
        Files.write(Paths.get("program.bin"), Arrays.copyOf(compiler.getPCode(), compiler.getProgSize()));
        Files.write(Paths.get("web.bin"), Arrays.copyOf(compiler.getWeb(), compiler.getWebSize()));
        Files.write(Paths.get("program.map"), compiler.getMap().getBytes());
        System.out.println("Wrote program.bin, web.bin and program.map");
    }
}
