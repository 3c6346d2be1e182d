/*
 * Groups the compiler's enums, each of whose constants carries an int code read through getValue.
 * The codes come from a static counter in a separate package class that each constructor reads and
 * increments while the enum initializes, so a plain constant gets the next number in declaration
 * order, and inserting or reordering constants shifts every later code. ErrLevels, ModuleID and
 * the first Tokens constant first set the counter, so their codes start from a chosen value.
 */
package compiler;

public class Types {

    public static enum AssignTypes
    {
        NUFFIN, ASSIGNX, ASSIGNPLUS, ASSIGNMINUS, ASSIGNMULT, ASSIGNDIV,
        ASSIGNMOD, ASSIGNAND, ASSIGNOR, ASSIGNXOR, ASSIGNSHIFTLEFT, ASSIGNSHIFTRIGHT

        ;
        private final int value;

        /**
         * Java forbids an enum constructor from reading its own enum's non-constant static fields,
         * whereas a static field of another class is allowed, so the counter lives in
         * AssignTypesCounter.
         */
        private AssignTypes() {
            value = AssignTypesCounter.counter++;
        }

        public final int getValue() {
            return value;
        }

    }

    public static enum ErrLevels {
        ERROR(-1), NONE(0), EOF(1);
        private final int value;

        /**
         * Setting the counter to value and then post-incrementing makes each code equal its
         * argument: ERROR(-1) takes -1 and leaves the counter at 0, NONE takes 0, and EOF takes 1.
         */
        private ErrLevels(int value) {
            ErrLevelsCounter.counter = value;
            this.value = ErrLevelsCounter.counter++;
        }

        public final int getValue() {
            return value;
        }

    }

    public static enum ModuleID
    {
       dS3484 (30), dS1242 (31), dS2242 (32), dS378 (35), dS2824 (34), tcp184 (36), dS2832 (42), dS3462 (53);
        private final int value;

        /**
         * As with ErrLevels, the code equals the argument, so dS3484 has 30 and dS3462 has 53; the
         * counter's leftover value is never used for the next constant.
         */
        private ModuleID(int value) {
            ModuleIDCounter.counter = value;
            this.value = ModuleIDCounter.counter++;
        }

        public final int getValue() {
            return value;
        }

    }

    public static enum SubCmds
    {
        NONE, INSTDESPATCH, BOOTTMR, MODULEID, VERH, VERL, FLASHPENDING, RANDOM,
        RELAYS, FLAGS, SCHEDULES, MYIP, RESTART, THREADIDX, SLEEPTIMER, TRIGGERPORT,
        INHIBIT_USBLOCK, SERIALREAD, SERIALWRITE, BYTESTOREAD, BYTESTOWRITE,
        BYTESAVAIL, BAUDRATE, STOPBITS, PARITY, BREAK, HOSTNAMESTR, IPSTR, MASKSTR,
        GATEWAYSTR, DNS1STR, DNS2STR, TCPPORTSTR, SNTPSTR, HOSTNAMEVAR, IPVAR, MASKVAR,
        GATEWAYVAR, DNS1VAR, DNS2VAR, TCPPORTVAR, DHCPCONST, DHCPVAR, SNTPVAR, TCPREAD,
        TCPWRITE, TCPREADMAC, TCPPING, AESKEY, AESKEYVAR, AESENCRYPT, AESDECRYPT, HTTPPORT,
        HTTPPASSWORD, HTTPSETUP, HTTPPORTVAR, HTTPPASSVAR, HTTPSETVAR, EMAILSERVER, EMAILUSERNAME,
        EMAILPASSWORD, EMAILPORTNUM, EMAILSSL, EMAILFROM, EASYMAILTOSTR, EASYMAILTOVAR, PARAMLIT, PARAMVAR,
        LENGTH, SIZE, INDEX, GETNUMASCII, GETNUMBINARY, GETTEXT, TOLOWER, TOUPPER, MID, BOOLEVAL, ISBOOL, CRC,COMPARE,
        YEAR, MONTH, DAY, WDAY, HOUR, MINUTE, SECOND
        ;
        private final int value;

        /**
         * Codes follow declaration order from NONE at 0, so a new subcommand added anywhere but
         * the end renumbers everything after it.
         */
        private SubCmds() {
            value = SubCmdsCounter.counter++;
        }

        public final int getValue() {
            return value;
        }

    }

    public static enum SymTypes
    {
        LABEL, VAR, STKVAR, STRINGREF, ARRAYREF, STRING, THREAD, FUNCTION, SERIALPORT,
        ANALOGPORT, DIGITALPORT, FLEXPORT, CLIENTPORT, UTCPORT, EASYMAIL, EMAILPORT, CONST
        ;
        private final int value;

        /**
         * LABEL is 0, FUNCTION 7 and CONST 16, following declaration order.
         */
        private SymTypes() {
            value = SymTypesCounter.counter++;
        }

        public final int getValue() {
            return value;
        }

    }

    public static enum ThreadStatus
    {
        ENDOFTHREADS, RUNNING, STOPPED, SUSPENDED
        ;

        private final int value;

        /**
         * ENDOFTHREADS gets 0, then RUNNING 1, STOPPED 2 and SUSPENDED 3.
         */
        private ThreadStatus() {
            value = ThreadStatusCounter.counter++;
        }

        public final int getValue() {
            return value;
        }

    }

    public static enum ThreadType
    {
        CONST, TIMER, TCPIP, PINHIGH, PINLOW, PINTOG, VAR
        ;
        private final int value;

        /**
         * Because ThreadTypeCounter starts at 1, no ThreadType has code 0.
         */
        private ThreadType() {
            value = ThreadTypeCounter.counter++;
        }

        public final int getValue() {
            return value;
        }

    }

    public static enum Tokens {
        ZILCH (0, 0),
        /**
         * These take 1, 2, 3 and onward because ZILCH has already reset the counter and taken 0.
         */
        INT8,INT8ASSIGN,INT16,INT16ASSIGN,INT32,INT32ASSIGN,
        CREATEARRAY,ARRAY,ARRAYASSIGN,ARRAYREF,ARRAYREFASSIGN,
        CREATESTRING,STRING,STRASSIGN,STRARYASSIGN,STRASSIGNIND,STRARYASSIGNIND,LITSTR,STRINGREF,STRINGSECTION,STRINGPLUS,

        SYSTEM,SYSTEMASSIGN,

        VARn,VARr,VARx,
        NUM1,NUM2,NUM4,BIN,DEC,HEX,CTL,
        OPENBRACKET,PLUS,MINUS,MULTIPLY,DIVIDE,MODULUS,

        SHIFTLEFT,SHIFTRIGHT,AND,OR,XOR,CLOSEBRACKET,
        EVALBREAK,LESS,GREATEROREQ,LESSOREQ,EQUAL,NOTEQUAL,GREATER,LOGICALAND,LOGICALOR,

        ASSERT,
        GOTO,GOSUB,RETURN,FOR,NEXT,
        IF,THEN,ELSEIF,ELSE,ENDIF,
        DO,DOWHILE,DOUNTIL,LOOP,LOOPWHILE,LOOPUNTIL,
        SELECT,CASE,IS,TO,CASEELSE,ENDSELECT,

        SELECT2,CASE2,


        THREAD,CREATETHREAD,RUNSCHEDULER,THREADSTART,THREADSUSPEND,THREADSLEEP,ENDTHREAD,
        ANALOGPORT,
        DIGITALPORT,
        FLEXPORT,FLEXPORTINIT,
        SERIALINIT,SERIAL,
        TCPIP,HTTP,EMAIL,AES,
        EASYMAIL,EASYMAILWRITE,EASYMAILPROCESS,
        EMAILPORT,EMAILWRITE,EMAILPROCESS,
        CLIENTPORT,CLIENTWRITE,CLIENTPROCESS,
        UTCPORT,UTCPROCESS,
        DNSLOOKUP,
        FSOPEN,FSCLOSE,FSREAD,
        SETCOUNTERS,SETPINGTIMERS,SETKOUTPUTS,SETDSXINPUTS,
        FUNCTION,ENDFUNCTION,

        STRINGPTR
        ;

        private final int value;


        private Tokens()
        {
            value = TokensCounter.counter++;
        }

        /**
         * Both arguments are ignored: the counter is forced to 0, so ZILCH gets 0, and because
         * ZILCH is declared first, the reset happens before any other token is numbered.
         */
        private Tokens(int setVal, int lastVal){
            TokensCounter.counter = 0;
            this.value = TokensCounter.counter++;
        }

        public final int getValue() {
            return value;
        }
    }

}
