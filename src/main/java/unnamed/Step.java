/*
 * Declares a step run on a StringListModel with a StepContext, plus a readiness check.
 */
package unnamed;

public abstract class Step {

    public abstract void execute(StringListModel stringListModel, StepContext stepContext);

    public abstract boolean isReady();
}
