package compiler;

public enum Types$ThreadStatus
{
    ENDOFTHREADS, RUNNING, STOPPED, SUSPENDED
    ;

    private final int value;

    private Types$ThreadStatus() {
        value = ThreadStatusCounter.counter++;
    }

    public final int getValue() {
        return value;
    }

}
