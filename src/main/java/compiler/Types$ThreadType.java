package compiler;

public enum Types$ThreadType
{
    CONST, TIMER, TCPIP, PINHIGH, PINLOW, PINTOG, VAR
    ;
    private final int value;

    private Types$ThreadType() {
        value = ThreadTypeCounter.counter++;
    }

    public final int getValue() {
        return value;
    }

}
