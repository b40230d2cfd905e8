/*
 * Abstract state base; its nested DefaultState holds a Holder built from a null argument.
 */
package unnamed;

public abstract class BaseState {

    public static final class DefaultState extends BaseState {
        public final Holder holder = new Holder.Builder(null);
    }

}
