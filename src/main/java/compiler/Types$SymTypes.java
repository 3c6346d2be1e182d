package compiler;

public enum Types$SymTypes
{
    LABEL, VAR, STKVAR, STRINGREF, ARRAYREF, STRING, THREAD, FUNCTION, SERIALPORT,
    ANALOGPORT, DIGITALPORT, FLEXPORT, CLIENTPORT, UTCPORT, EASYMAIL, EMAILPORT, CONST
    ;
    private final int value;

    private Types$SymTypes() {
        value = SymTypesCounter.counter++;
    }

    public final int getValue() {
        return value;
    }

}
