package compiler;

public enum Types$AssignTypes
{
    NUFFIN, ASSIGNX, ASSIGNPLUS, ASSIGNMINUS, ASSIGNMULT, ASSIGNDIV,
    ASSIGNMOD, ASSIGNAND, ASSIGNOR, ASSIGNXOR, ASSIGNSHIFTLEFT, ASSIGNSHIFTRIGHT

    ;
    private final int value;

    private Types$AssignTypes() {
        value = AssignTypesCounter.counter++;
    }

    public final int getValue() {
        return value;
    }

}
