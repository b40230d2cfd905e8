/*
 * Callbacks for changes of step enabled state, count, goal and unit.
 */
package unnamed;

public interface StepCountListener {
    void onEnabledChanged(boolean enabled);
    void onStepsChanged(int steps);
    void onGoalChanged(int goal);
    void onUnitChanged(int unit);
}
