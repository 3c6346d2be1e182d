package compiler;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WebCompilerTest {

    /**
     * count is at 0x4200 (16896) and status at 0x4204 (16900). These are the decimal addresses the
     * page's symbols become.
     */
    static final String PROGRAM = "#!#!# w.dsc\nint32 count\nstring status[20]\ndigitalport led 3\nthread main(const)\nendthread\n";

    @TempDir
    Path web;

    final List<CompilerMessage> messages = new ArrayList<>();

    /** Compiles the program, then the web folder, in the order Compiler.compileAll takes. */
    WebCompiler build(String page) throws IOException {
        Files.writeString(web.resolve("index.htm"), page);
        Files.writeString(web.resolve("style.css"), "p { color: red; }\n");
        DSCompiler ds = new DSCompiler(PROGRAM, 30, messages::add);
        WebCompiler wc = new WebCompiler(web.toString(), messages::add);
        // The program is compiled before the web folder so that its symbols are known; wc.compile
        // is left to each test.
        assertTrue(ds.compile());
        return wc;
    }

    /** The image's files by name: their type and contents, read through the 16-byte header entries. */
    static Map<String, String[]> files(byte[] image) {
        Map<String, String[]> files = new LinkedHashMap<>();
        // Each entry is 16 bytes: the size at 0, the name's offset at 4 and the type at 8. A zero
        // type ends the table. The name ends in a zero byte, and size bytes of contents follow it.
        for (int h = 0; image[h + 8] != 0; h += 16) {
            int size = intAt(image, h), at = intAt(image, h + 4);
            int end = at;
            while (image[end] != 0)
                end++;
            String name = new String(image, at, end - at, StandardCharsets.US_ASCII);
            files.put(name, new String[] {String.valueOf(image[h + 8]),
                    new String(image, end + 1, size, StandardCharsets.US_ASCII)});
        }
        return files;
    }

    static int intAt(byte[] b, int i) {
        return ((b[i] & 0xFF) << 24) | ((b[i + 1] & 0xFF) << 16) | ((b[i + 2] & 0xFF) << 8) | (b[i + 3] & 0xFF);
    }

    @Test
    void buildsTheWebImage() throws IOException {
        WebCompiler wc = build("<html>\n<head><title>t</title></head>\n<body>\n"
                + "<p>~count~ ~status~ ~led~</p>\n<a href=\"dscript.cgi?count=1\">set</a>\n"
                + "<script>var c = getValue('count'); var s = getValue(\"status\");</script>\n</body>\n</html>\n");
        assertTrue(wc.compile(), messages.toString());
        Map<String, String[]> files = files(wc.getWeb());

        assertEquals(Set.of("index.htm", "index.xml", "style.css", "dscript.cgi", "dscript.js", "auth.htm",
                "_auth_failed.htm", "_nopw.htm", "_pw.htm", "_loggedout.htm"), files.keySet());
        String page = files.get("index.htm")[1];
        assertEquals("1", files.get("index.htm")[0]);
        // A variable becomes V or S plus its decimal address; a digital port becomes D plus its
        // number.
        assertTrue(page.contains("<p>~V16896~ ~S16900~ ~D3~</p>"), page);
        // Names in dscript.cgi links are rewritten the same way.
        assertTrue(page.contains("<a href=\"dscript.cgi?V16896=1\">"), page);
        int pageEnd = new String(wc.getWeb(), StandardCharsets.ISO_8859_1).indexOf(page) + page.length();
        assertNotEquals((byte) -1, wc.getWeb()[pageEnd], "the next file follows the page");
        // The dscript.js script tag is added just before </head>.
        assertTrue(page.startsWith("<html>\n<head><title>t</title><script src=\"dscript.js\" type=\"text/javascript\"></script>\n</head>"), page);
        // index.xml lists each name passed to getValue, in page order, whichever quote the name
        // uses.
        assertArrayEquals(new String[] {"2", "<response>\n<count>~V16896~</count>\n<status>~S16900~</status>\n</response>\n"},
                files.get("index.xml"));
        assertArrayEquals(new String[] {"5", "p { color: red; }\n"}, files.get("style.css"));
        assertEquals("9", files.get("dscript.js")[0]);
        assertTrue(files.get("dscript.js")[1].contains("function getValue(name)"));
        assertTrue(files.get("auth.htm")[1].contains("type=\"password\""));
        assertTrue(wc.getWebSize() > 0);

        wc = build("<html><body><!-- not closed\n</body></html>\n");
        assertTrue(wc.compile(), messages.toString());
        // An unclosed comment leaves the page unchanged.
        assertEquals("<html><body><!-- not closed\n</body></html>\n", files(wc.getWeb()).get("index.htm")[1]);
    }

    @Test
    void fileOfUnknownTypeIsLeftOutOfTheTable() throws IOException {
        // A .md file has no type, so it is left out of the table.
        Files.writeString(web.resolve("notes.md"), "# notes\n");
        WebCompiler wc = build("<html><body>~count~<script>getValue('count')</script></body></html>\n");
        assertTrue(wc.compile(), messages.toString());
        Map<String, String[]> files = files(wc.getWeb());

        assertEquals(Set.of("index.htm", "index.xml", "style.css", "dscript.cgi", "dscript.js", "auth.htm",
                "_auth_failed.htm", "_nopw.htm", "_pw.htm", "_loggedout.htm"), files.keySet());
        assertArrayEquals(new String[] {"1", "<html><body>~V16896~<script>getValue('count')</script></body></html>\n"},
                files.get("index.htm"));
        assertArrayEquals(new String[] {"2", "<response>\n<count>~V16896~</count>\n</response>\n"}, files.get("index.xml"));
        // dscript.cgi is type 3 and holds two spaces.
        assertArrayEquals(new String[] {"3", "  "}, files.get("dscript.cgi"));
        // The other built-in files are copied from resources beside WebCompiler; .js files are
        // type 9 and the rest type 1.
        for (String name : List.of("dscript.js", "auth.htm", "_auth_failed.htm", "_nopw.htm", "_pw.htm", "_loggedout.htm"))
            assertArrayEquals(new String[] {name.endsWith(".js") ? "9" : "1", new String(
                    WebCompiler.class.getResourceAsStream(name).readAllBytes(), StandardCharsets.US_ASCII)}, files.get(name));
    }

    @Test
    void pageNamingAnUndeclaredSymbolFails() throws IOException {
        WebCompiler wc = build("<html><body>~missing~</body></html>\n");
        assertFalse(wc.compile());
        CompilerMessage m = messages.get(messages.size() - 1);
        assertEquals("Err - Symbol 'missing' in file 'index.htm' not defined in program", m.getMessage());
        assertEquals(CompilerMessage.WEB_ERROR, m.getMessageType());

        WebCompiler lone = build("<p>about ~5 units</p>\n");
        // A lone tilde has no closing one, so the symbol runs to the end of the file. The timeout
        // fails the test rather than let a compile that never returns hang the run.
        assertFalse(assertTimeoutPreemptively(Duration.ofSeconds(10), lone::compile));
        assertEquals("Err - Symbol '5 units</p>\n' in file 'index.htm' not defined in program",
                messages.get(messages.size() - 1).getMessage());
    }

    @Test
    void fileTooLargeForTheImageFails() throws IOException {
        // A file of 2,100,000 bytes does not fit in the image.
        Files.write(web.resolve("big.png"), new byte[2100000]);
        WebCompiler wc = build("<html></html>\n");
        assertFalse(wc.compile());
        assertEquals("Err - File 'big.png' does not fit in the web image", messages.get(messages.size() - 1).getMessage());
    }
}
