/*
 * Drives the Compiler front end from start to finish. Each test writes a two-file project and a
 * web folder into a fresh temporary directory, then compiles the joined sources for one module. It
 * then checks the listener's messages and the program, web and map outputs. Messages arrive in the
 * order the compiler reports them, so tests read them by position.
 */
package compiler;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CompilerTest {

    @TempDir
    Path project;

    /**
     * JUnit creates a new test instance for each test method, so this list starts empty in every
     * test and index 0 is the first message reported.
     */
    final List<CompilerMessage> messages = new ArrayList<>();

    /** Builds the project's two files and web folder as the IDE does. */
    Compiler build(String main) throws IOException {
        Path io = Files.writeString(project.resolve("io.dsc"),
                "int32 count\nfunction int32 increment(int32 n)\n    return n + 1\nendfunction\n");
        Path mainFile = Files.writeString(project.resolve("main.dsc"), main);
        Path web = Files.createDirectory(project.resolve("web"));
        Files.writeString(web.resolve("index.htm"), "<html><head></head><body>~count~ <a href=\"dscript.cgi?count=0\">0</a>"
                + "<script>getValue('count')</script></body></html>\n");
        Compiler compiler = new Compiler();
        compiler.addListener(messages::add);
        compiler.compileAll(new CompilerFileBuilder(io.toString(), mainFile.toString()).getCode(), web.toString(),
                Types.ModuleID.dS3484.getValue());
        return compiler;
    }

    @Test
    void buildsAProjectOfTwoFilesAndAWebFolder() throws IOException {
        Compiler compiler = build("thread main(const)\n    count = increment(count)\nendthread\n");
        assertTrue(compiler.hasCompileSuceeded());
        assertEquals("Build success!", messages.get(0).getMessage());
        // A successful build reports exactly two messages, and the second begins with the program
        // size just built and a 0% share.
        assertTrue(messages.get(1).getMessage().startsWith("Memory Used - Program " + compiler.getProgSize() + " (0%), Ram "),
                messages.get(1).getMessage());
        assertEquals(2, messages.size());
        assertTrue(compiler.getProgSize() > 6);
        assertEquals(Types.Tokens.GOTO.getValue(), compiler.getPCode()[3]);
        assertTrue(compiler.getWebSize() > 0);
        assertTrue(compiler.getMap().contains("count = increment(count)"));
    }

    @Test
    void reportsAnErrorWithItsFileAndLine() throws IOException {
        Compiler compiler = build("; main\nthread main(const)\n    missing = 1\nendthread\n");
        assertFalse(compiler.hasCompileSuceeded());
        assertEquals(2, messages.size());
        assertEquals("main.dsc", messages.get(0).getFileName());
        assertEquals(3, messages.get(0).getLineNumber());
        assertEquals("File - main.dsc Line 3, Error - Unknown Symbol - missing", messages.get(0).getMessage());
        assertEquals("Build failed!", messages.get(1).getMessage());
        assertEquals(CompilerMessage.FAIL, messages.get(1).getMessageType());
    }
}
