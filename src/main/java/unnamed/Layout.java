package unnamed;

/**
 * Screen positions that GameCanvas reads and that nothing else sets; they are taken from the
 * screen size, which is known before the first screen that uses them is painted.
 */
public final class Layout {
    /**
     * Bottom edge of the opponent portrait on the intro screens (5 and 14): the screen's bottom.
     */
    public static int portraitY = GameCanvas.screenHeight;
}
