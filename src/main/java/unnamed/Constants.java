package unnamed;

public final class Constants {
    /**
     * Taken from the result row table, so it changes whenever that table's eighth entry does.
     */
    public static final int DEFAULT_LEVEL = GameLogic.resultRows[7];
}
