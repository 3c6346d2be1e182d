package compiler;

public enum Types$ErrLevels {
    ERROR(-1), NONE(0), EOF(1);
    private final int value;

    private Types$ErrLevels(int value) {
        ErrLevelsCounter.counter = value;
        this.value = ErrLevelsCounter.counter++;
    }

    public final int getValue() {
        return value;
    }

}
