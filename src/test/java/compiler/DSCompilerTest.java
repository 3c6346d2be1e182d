/*
 * Tests DSCompiler directly on single-file programs by checking what it emits: the bytes listed in
 * the map, the Ram map and stack-size sections, and the exact text of each error. Each source gets
 * a file marker so messages name t.dsc, and it is compiled for module 30 unless a test passes
 * another. Build keeps the messages, the compiler and its result together. Most byte checks find a
 * source line in the map with line, then compare through listedBytes and hex. Both of those render
 * bytes in the same "XX " form, so contains matches whole bytes only.
 */
package compiler;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

class DSCompilerTest {

    /** One compile of a program, through DSCompiler as Compiler creates it. */
    static class Build {
        final List<CompilerMessage> messages = new ArrayList<>();
        final DSCompiler compiler;
        final boolean ok;

        Build(String code, int moduleId) {
            compiler = new DSCompiler(code, moduleId, messages::add);
            ok = compiler.compile();
        }

        String map() {
            return compiler.getMap();
        }

        /** The map line that lists the given source line. */
        String line(String source) {
            for (String l : map().split("\n"))
                if (l.endsWith(source))
                    return l;
            // fail throws, so this return only satisfies the String result type, and a missing
            // line prints the whole map in the failure.
            return fail("no map line for " + source + " in\n" + map());
        }

        String text() {
            StringBuilder sb = new StringBuilder();
            for (CompilerMessage m : messages)
                sb.append(m.getMessage()).append('\n');
            return sb.toString();
        }
    }

    static Build compile(String code) {
        return compile(code, 30);
    }

    static Build compile(String code, int moduleId) {
        return new Build("#!#!# t.dsc\n" + code, moduleId);
    }

    static String hex(int... bytes) {
        StringBuilder sb = new StringBuilder();
        // Masking turns Java's signed bytes into 00 to FF, so -1 prints as FF, and an int above
        // 255 contributes only its low byte.
        for (int b : bytes)
            sb.append(String.format("%02X ", b & 0xFF));
        return sb.toString();
    }

    /** The bytes a map line lists after its address. */
    static String listedBytes(String line) {
        // Group 1 keeps each byte's trailing space exactly as hex writes it, and stops before the
        // source text that ends the line.
        Matcher m = Pattern.compile("^[0-9A-F]{4} ((?:[0-9A-F]{2} )+)").matcher(line);
        assertTrue(m.find(), line);
        return m.group(1);
    }

    static int tok(Types.Tokens t) {
        return t.getValue();
    }

    static int sub(Types.SubCmds s) {
        return s.getValue();
    }

    static final String MAIN = "thread main(const)\nendthread\n";

    @Test
    void compilesAProgramIntoPcodeAndMap() {
        Build b = compile("int32 x\nint16 arr[4]\nstring s[20]\nconst LIMIT 10\n\n"
                + "function int32 add(int32 a, int32 b)\n    return a + b\nendfunction\n\n"
                + "thread main(const)\n    int32 i\n    x = 5\n"
                + "    if x > 3 then\n        x = 1\n    elseif x == 2 then\n        x = 2\n    else\n        x = 3\n    endif\n"
                + "    for i = 0 to 3\n        arr[i] = i\n    next\n"
                + "    do while x < LIMIT\n        x = x + 1\n    loop\n"
                + "    select x\n        case 1\n            x = 2\n        else\n            x = 0\n    endselect\n"
                + "    x = add(x, 2)\n    s = \"v=\" ~ x\n    x = %11111111111111111111111111111111\nendthread\n");
        assertTrue(b.ok, b.text());
        byte[] pcode = b.compiler.getPcode();

        // the first six bytes are the three lines the compiler adds
        StringBuilder added = new StringBuilder();
        // All compiler-added map lines except the run scheduler are gathered, and together they
        // must list exactly the first six pcode bytes.
        for (String l : b.map().split("\n"))
            if (l.contains("Compiler added") && !l.contains("Run scheduler"))
                added.append(listedBytes(l));
        assertEquals(hex(pcode[0], pcode[1], pcode[2], pcode[3], pcode[4], pcode[5]), added.toString());
        assertEquals(tok(Types.Tokens.GOTO), pcode[3]);
        assertEquals(0x422C, ((pcode[1] & 0xFF) << 8) | (pcode[2] & 0xFF));
        // 15 is the length of "Start up Code:" plus its newline, so this begins at the first
        // address in that section, which must equal the GOTO operand bytes pcode[4] and pcode[5].
        String startUp = b.map().substring(b.map().indexOf("Start up Code:\n") + 15);
        assertEquals(String.format("%02X%02X", pcode[4], pcode[5]), startUp.substring(0, 4));

        // x is the first global, at 4200, so its address appears as 42 00, followed by the
        // assignment kind and a one-byte literal 5.
        assertTrue(b.line("x = 5").contains(hex(tok(Types.Tokens.INT32ASSIGN), 0x42, 0x00,
                Types.AssignTypes.ASSIGNX.getValue(), tok(Types.Tokens.NUM1), 5)));
        assertTrue(b.line("if x > 3 then").startsWith("0018 " + hex(tok(Types.Tokens.IF))));
        assertTrue(b.line("x = add(x, 2)").contains(hex(tok(Types.Tokens.FUNCTION), 0x00, 0x06)));
        // A binary literal of 32 ones needs the four-byte number form, FF FF FF FF.
        assertTrue(b.line("x = %11111111111111111111111111111111").contains(hex(tok(Types.Tokens.NUM4), 0xFF, 0xFF, 0xFF, 0xFF)));
        assertTrue(b.line("s = \"v=\" ~ x").contains(hex(tok(Types.Tokens.LITSTR), 'v', '=', 0, tok(Types.Tokens.STRINGPLUS))));
        // Globals take RAM in declaration order from 4200, the const LIMIT is listed with its
        // value 000A (10) instead of an address, and the function add gets an entry too.
        assertTrue(b.map().contains("\nRam map:\n4200   x\n4204   arr\n4210   s\n000A   LIMIT\n4228   add\n"));
        assertTrue(b.map().contains("\nFunction stack sizes:\nadd - 12 bytes\nmain - 20 bytes\n"));
    }

    @Test
    void conditionalCompilationTakesTheDefinedBranch() {
        // Module 34 makes the #ifdef DS2824 branch compile. Because A is defined, "A || B" keeps
        // y, and because C is not, the #else keeps d.
        Build b = compile("#define A\n#ifdef A || B\nint32 y\n#else\nint32 z\n#endif\n"
                + "#ifdef C\nint32 c\n#else\nint32 d\n#endif\n#ifdef DS2824\nint32 m\n#endif\n" + MAIN, 34);
        assertTrue(b.ok, b.text());
        assertTrue(b.map().contains("Ram map:\n4200   y\n4204   d\n4208   m\n420C   main\n"), b.map());
        // A #define placed after a global still governs the #ifdef that follows it, so e takes the
        // slot after a.
        b = compile("int32 a\n#define E\n#ifdef E\nint32 e\n#endif\n" + MAIN);
        assertTrue(b.map().contains("Ram map:\n4200   a\n4204   e\n"), b.map());
        DefinedValues source = new DefinedValues("int32 a\n#define B\nx = 1");
        assertTrue(source.isValueDefined("B"));
        assertEquals(2, source.getNumberOfLines());

        String[][] errors = {
                {"thread main(const)\n#ifdef A\nendthread\n", "Line 2, Error - #ifdef must be in global scope"},
                {"#ifdef A\n#ifdef B\n#endif\n" + MAIN, "Line 2, Error - nested #ifdef not allowed"},
                {"#else\n" + MAIN, "Line 1, Error - #else with no #ifdef before it"},
                {"#endif\n" + MAIN, "Line 1, Error - #endif found with no matching ifdef."},
                {"#define for\n" + MAIN, "Line 1, Error - can not use keyword for as a define value."},
        };
        // Each bad source must fail, and its first message must match exactly, including file and
        // line.
        for (String[] e : errors) {
            Build bad = compile(e[0]);
            assertFalse(bad.ok, e[0]);
            assertEquals("File - t.dsc " + e[1], bad.messages.get(0).getMessage());
        }
    }

    @Test
    void recursionNeedsAStackSizeAndCallersAddTheirCallees() {
        String f = "int32 x\nfunction int32 f(int32 n)\n    int32 y\n    y = f(n)\n    return y\nendfunction\n";
        Build b = compile(f + "thread main(const)\n    x = f(1)\nendthread\n");
        // f calls itself, so the build fails with this single message, which carries no file or
        // line prefix.
        assertFalse(b.ok);
        assertEquals("Thread main, Function f contains a recursive call, manual setting of stack size required.\n", b.text());
        // Giving main an explicit stack size of 200 lets the same recursive program build.
        assertTrue(compile(f + "thread main(const, 200)\n    x = f(1)\nendthread\n").ok);

        b = compile("int32 x\nfunction int32 h(int32 a, int32 b)\n    int32 t\n    return a\nendfunction\n"
                + "function int32 k(int8 a)\n    return a\nendfunction\n"
                + "function int32 g(int32 n)\n    int16 y\n    y = h(n, n)\n    return k(1)\nendfunction\n"
                + "thread main(const)\n    x = g(1)\nendthread\n");
        assertTrue(b.ok, b.text());
        // endsWith pins this section to the end of the map, in definition order, and each caller's
        // figure exceeds its callees': g's 26 is above h's 16 and k's 5, and main's 30 is above
        // g's.
        assertTrue(b.map().endsWith("Function stack sizes:\nh - 16 bytes\nk - 5 bytes\ng - 26 bytes\nmain - 30 bytes\n"), b.map());
    }

    @Test
    void variablesLandInTheirMemories() {
        Build b = compile("int8 a\nint32 b\neeint16 e1\neestring es[10]\nflint32 f1\nflstring fs[5]\n" + MAIN);
        assertTrue(b.ok, b.text());
        // Each memory is numbered separately: ee variables start at 0000 (e1 takes 2 bytes, so es
        // is at 0002) and fl variables at 0200 (f1 takes 4, so fs is at 0204).
        assertTrue(b.map().contains("Ram map:\n4200   a\n4204   b\n0000   e1\n0002   es\n0200   f1\n0204   fs\n"), b.map());

        Build big = compile("eestring es[600]\n" + MAIN);
        assertFalse(big.ok);
        // A 600-character string needs 604 bytes, more than the 512 reported as available.
        assertTrue(big.text().contains("Error - Not enough remaining memory to allocate string - 604 Required of 512 Available"), big.text());
        Build local = compile("thread main(const)\n  eeint8 z\nendthread\n");
        assertEquals("File - t.dsc Line 2, Error - Variable must be declared globally.\n", local.text());
        // The 32256-byte array pushes a up to C004, and the array operand is written as three
        // address bytes, 00 C0 04.
        Build high = compile("int8 big[32256]\nint16 a[4]\nthread main(const)\n  a[0] = a[1]\nendthread\n");
        assertTrue(high.map().contains("\nC004   a\n"), high.map());
        assertTrue(high.line("a[0] = a[1]").contains(hex(tok(Types.Tokens.ARRAYASSIGN), 0x00, 0xC0, 0x04)), high.map());
        Build dup = compile("int32 a\nint32 a\n" + MAIN);
        assertFalse(dup.ok);
        assertTrue(dup.text().contains("Error - Duplicate Symbol - a"), dup.text());
    }

    @Test
    void blocksMustCloseAndMatch() {
        // Each unclosed block is reported at the line that opens it, not at endthread, and that
        // one message must be the whole output.
        String[][] errors = {
                {"int32 x\nthread main(const)\n  do\n  x = 1\nendthread\n", "Line 3, Error - 'do' without closing 'loop'"},
                {"int32 x\nthread main(const)\n  for x = 1 to 2\n  x = 1\nendthread\n", "Line 3, Error - 'for' without closing 'next'"},
                {"int32 x\nthread main(const)\n  select x\nendthread\n", "Line 3, Error - 'select' without closing 'endselect'"},
                {"int32 x\nthread main(const)\n  if x > 1 then\n  x = 1\nendthread\n", "Line 3, Error - 'if/then' without closing 'endif'"},
                {"thread main(const)\n  loop\nendthread\n", "Line 2, Error - 'loop' out of context"},
                {"thread main(const)\n  next\nendthread\n", "Line 2, Error - 'next' does not have matching 'for'."},
                {"thread main(100)\nendthread\n", "Line 1, Error - 'main' must be declared as a CONST thread type."},
        };
        for (String[] e : errors) {
            Build b = compile(e[0]);
            assertFalse(b.ok, e[0]);
            assertEquals("File - t.dsc " + e[1] + "\n", b.text());
        }
        Build noMain = compile("thread other(const)\nendthread\n");
        // A missing main is reported with no file or line prefix and a trailing space before the
        // newline.
        assertEquals("Error - Cannot find 'main' \n", noMain.text());
    }

    @Test
    void portsAndModuleServicesEmitTheirCode() {
        // The globals x, n, r, ins and s sit at 4200, 4204, 4208, 420C and 4218, which is why
        // those address bytes recur below; strings are addressed with three bytes and ints with
        // two.
        Build b = compile("int32 x\nint32 n\nint32 r\nint16 ins[4]\nstring s[40]\n"
                + "digitalport led 1\nanalogport an1 2\nserialport com1 1 64 64\n"
                + "tcpip.ip \"192.0.2.10\"\ntcpip.port 8080\nhtml.port 80\nhtml.password \"pw\"\n"
                + "email.server \"mail\"\nemail.port 25\nemail.ssl 1\n"
                + "clientport cp \"host\" 80 5000\nemailport ep \"to@x\"\neasymail em \"to@x\", \"subj\"\n"
                + "UTCport utc 1:30 0\nUTCport west -5:30 0\naes.key \"0123456789abcdef\"\nsetcounters x n\nsetdsxinputs ins\n"
                + "thread main(const)\n    led = 1\n    x = an1\n    com1.BaudRate = 9600\n    com1.Write(s, 0, 5)\n"
                + "    cp.Write(s, 1, s, r)\n    ep.Send(s, s, r)\n    em.Send(s, s, r)\n    x = utc.Hour\n"
                + "    aes.encrypt(s, x)\n    FSopen(r, s)\n    FSread(r, s, n)\n    FSclose(r)\n"
                + "    system.Relays[0] = 1\n    x = system.ModuleID\n"
                + "    s = \"a=\" ~ an1 ~ \" n=\" ~ com1.BytesAvailable\nendthread\n", 34);
        assertTrue(b.ok, b.text());
        int tcpip = tok(Types.Tokens.TCPIP), http = tok(Types.Tokens.HTTP), email = tok(Types.Tokens.EMAIL);
        // Each pair is a source line and a byte run that must appear in its listing. Numbers are
        // big-endian, so 8080 is 1F 90 and 5000 is 13 88. The UTC offsets 1:30 and -5:30 become
        // the 32-bit seconds 5400 (00 00 15 18) and -19800 (FF FF B2 A8).
        String[][] expected = {
                {"serialport com1 1 64 64", hex(tok(Types.Tokens.SERIALINIT), 0x00, 0x42, 0x44, 1, 0, 0, 0x41, 0, 0, 0x41)},
                {"tcpip.ip \"192.0.2.10\"", hex(tcpip, sub(Types.SubCmds.IPSTR), '1', '9', '2', '.', '0')},
                {"tcpip.port 8080", hex(tcpip, sub(Types.SubCmds.TCPPORTSTR), 0x1F, 0x90)},
                {"html.port 80", hex(http, sub(Types.SubCmds.HTTPPORT), 0, 80)},
                {"html.password \"pw\"", hex(http, sub(Types.SubCmds.HTTPPASSWORD), 'p', 'w', 0)},
                {"email.server \"mail\"", hex(email, sub(Types.SubCmds.EMAILSERVER), 'm', 'a', 'i', 'l', 0)},
                {"email.port 25", hex(email, sub(Types.SubCmds.EMAILPORTNUM), 0, 25)},
                {"email.ssl 1", hex(email, sub(Types.SubCmds.EMAILSSL), 1)},
                {"clientport cp \"host\" 80 5000", hex(tok(Types.Tokens.CLIENTPORT), sub(Types.SubCmds.PARAMLIT), 'h', 'o', 's', 't', 0,
                        sub(Types.SubCmds.PARAMLIT), 0, 80, sub(Types.SubCmds.PARAMLIT), 0x13, 0x88)},
                {"emailport ep \"to@x\"", hex(tok(Types.Tokens.EMAILPORT), 't', 'o', '@', 'x', 0)},
                {"easymail em \"to@x\", \"subj\"", hex(tok(Types.Tokens.EASYMAIL), sub(Types.SubCmds.EASYMAILTOSTR), 't', 'o', '@', 'x', 0,
                        sub(Types.SubCmds.EASYMAILTOSTR), 's', 'u', 'b', 'j', 0)},
                {"UTCport utc 1:30 0", hex(tok(Types.Tokens.UTCPORT), sub(Types.SubCmds.PARAMLIT), 0, 0, 0x15, 0x18, 0)},
                {"UTCport west -5:30 0", hex(tok(Types.Tokens.UTCPORT), sub(Types.SubCmds.PARAMLIT), 0xFF, 0xFF, 0xB2, 0xA8, 0)},
                {"aes.key \"0123456789abcdef\"", hex(tok(Types.Tokens.AES), sub(Types.SubCmds.AESKEY), '0', '1')},
                {"setcounters x n", hex(tok(Types.Tokens.SETCOUNTERS), 2, 0x42, 0x00, 0x42, 0x04)},
                {"setdsxinputs ins", hex(tok(Types.Tokens.SETDSXINPUTS), 1, 0x42, 0x0C)},
                {"led = 1", hex(tok(Types.Tokens.DIGITALPORT), 1, tok(Types.Tokens.NUM1), 1)},
                {"x = an1", hex(tok(Types.Tokens.ANALOGPORT), 2)},
                {"com1.BaudRate = 9600", hex(tok(Types.Tokens.SERIAL), 0x00, 0x42, 0x44, sub(Types.SubCmds.BAUDRATE))},
                {"com1.Write(s, 0, 5)", hex(sub(Types.SubCmds.SERIALWRITE), 0x00, 0x42, 0x18)},
                {"cp.Write(s, 1, s, r)", hex(tok(Types.Tokens.CLIENTWRITE))},
                {"ep.Send(s, s, r)", hex(tok(Types.Tokens.EMAILWRITE))},
                {"em.Send(s, s, r)", hex(tok(Types.Tokens.EASYMAILWRITE))},
                {"x = utc.Hour", hex(tok(Types.Tokens.UTCPROCESS), sub(Types.SubCmds.HOUR))},
                {"aes.encrypt(s, x)", hex(tok(Types.Tokens.AES), sub(Types.SubCmds.AESENCRYPT), 0x00, 0x42, 0x18)},
                {"FSopen(r, s)", hex(tok(Types.Tokens.FSOPEN), 0x42, 0x08, tok(Types.Tokens.STRING), 0x00, 0x42, 0x18)},
                {"FSread(r, s, n)", hex(tok(Types.Tokens.FSREAD), 0x42, 0x08)},
                {"FSclose(r)", hex(tok(Types.Tokens.FSCLOSE), 0x42, 0x08)},
                {"system.Relays[0] = 1", hex(tok(Types.Tokens.SYSTEMASSIGN), sub(Types.SubCmds.RELAYS))},
                {"x = system.ModuleID", hex(tok(Types.Tokens.SYSTEM), sub(Types.SubCmds.MODULEID))},
                {"s = \"a=\" ~ an1 ~ \" n=\" ~ com1.BytesAvailable", hex(tok(Types.Tokens.STRINGPLUS), tok(Types.Tokens.ANALOGPORT), 2,
                        tok(Types.Tokens.STRINGPLUS))},
                {"s = \"a=\" ~ an1 ~ \" n=\" ~ com1.BytesAvailable", hex(tok(Types.Tokens.STRINGPLUS), tok(Types.Tokens.SERIAL), 0x00, 0x42, 0x44,
                        sub(Types.SubCmds.BYTESAVAIL))},
        };
        // Only the listed bytes are searched, so a match cannot come from the source text that
        // ends the map line.
        for (String[] e : expected)
            assertTrue(listedBytes(b.line(e[0])).contains(e[1]), e[0] + ": " + b.line(e[0]));
        // the client write names its start-up entry by address
        int client = Integer.parseInt(b.line("clientport cp \"host\" 80 5000").substring(0, 4), 16);
        // The first four characters of the clientport line are its hex address. hex keeps only the
        // low byte of each int, so client >> 8 and client yield that address's high and low bytes.
        assertTrue(b.line("cp.Write(s, 1, s, r)").contains(hex(tok(Types.Tokens.CLIENTWRITE), client >> 8, client)));

        Build noFlex = compile("flexport fx 2 3\n" + MAIN, 30);
        assertFalse(noFlex.ok);
        // Module 30 rejects flexport, which module 34 accepts in the next test.
        assertEquals("File - t.dsc Line 1, Error - Flexport not available on this module\n", noFlex.text());
    }

    @Test
    void numberAfterASettingIsNotTakenForAName() {
        Build b = compile("tcpip.dhcp 1\nhtml.setup 0\nflexport fx 2 3\n" + MAIN, 34);
        assertTrue(b.ok, b.text());
        // The number after each setting is written as a raw byte instead of being looked up as a
        // symbol.
        assertTrue(b.line("tcpip.dhcp 1").contains(hex(tok(Types.Tokens.TCPIP), sub(Types.SubCmds.DHCPCONST), 1)));
        assertTrue(b.line("html.setup 0").contains(hex(tok(Types.Tokens.HTTP), sub(Types.SubCmds.HTTPSETUP), 0)));
        assertTrue(b.line("flexport fx 2 3").contains(hex(tok(Types.Tokens.FLEXPORTINIT), 2, tok(Types.Tokens.NUM1), 3)));
    }

    @Test
    void lineNumbersStayRightAfterAVariableList() {
        Build b = new Build("#!#!# a.dsc\nint32 c1\nint32 c2\nsetcounters c1 c2\n\nthread main(const)\n  c1 = 1\n  c3 = 1\nendthread\n", 30);
        assertEquals(1, b.messages.size());
        assertEquals("a.dsc", b.messages.get(0).getFileName());
        assertEquals(7, b.messages.get(0).getLineNumber());
        assertEquals("File - a.dsc Line 7, Error - Unknown Symbol - c3", b.messages.get(0).getMessage());
        b = compile("int32 c1\nint32 c2\nsetcounters c1\nc2 = 5\n" + MAIN);
        assertTrue(b.ok, b.text());
        // A one-variable list gives a count of 1 followed by c1's address 42 00, and the next line
        // is compiled as its own assignment instead of joining the list.
        assertEquals(hex(tok(Types.Tokens.SETCOUNTERS), 1, 0x42, 0x00), listedBytes(b.line("setcounters c1")));
        assertTrue(b.line("c2 = 5").contains(hex(tok(Types.Tokens.INT32ASSIGN), 0x42, 0x04)), b.map());
    }

    @Test
    void runSchedulerIsListedAtItsAddress() {
        Build b = compile("string s[20]\n" + MAIN);
        assertTrue(b.ok, b.text());
        String line = b.line("Compiler added: Run scheduler code ");
        int addr = Integer.parseInt(line.substring(0, 4), 16);
        // The run scheduler token is the program's last byte, so its map line must carry the
        // address programSize - 1.
        assertEquals(b.compiler.getProgramSize() - 1, addr);
        assertEquals(tok(Types.Tokens.RUNSCHEDULER), b.compiler.getPcode()[addr]);
    }

    @Test
    void undeclaredNameOnTheLastLineIsReported() {
        Build b = compile("int32 x\n" + MAIN + "foo");
        assertFalse(b.ok);
        assertEquals("File - t.dsc Line 4, Error - Unknown Symbol - foo\n", b.text());
    }
}
