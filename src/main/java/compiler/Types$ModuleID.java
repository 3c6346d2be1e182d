package compiler;

public enum Types$ModuleID
{
   dS3484 (30), dS1242 (31), dS2242 (32), dS378 (35), dS2824 (34), tcp184 (36), dS2832 (42), dS3462 (53);
    private final int value;

    private Types$ModuleID(int value) {
        ModuleIDCounter.counter = value;
        this.value = ModuleIDCounter.counter++;
    }

    public final int getValue() {
        return value;
    }

}
