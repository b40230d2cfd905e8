package unnamed;

/**
 * Today's totals as the band's tracker reports them; the goal alert compares them with the goal rows.
 */
public class GoalSettings {
    public final long steps;
    /** Meters. */
    public final long distance;
    /** Kilocalories. */
    public final long calories;

    public GoalSettings(long steps, long distance, long calories) {
        this.steps = steps;
        this.distance = distance;
        this.calories = calories;
    }
}
