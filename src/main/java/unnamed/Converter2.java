package unnamed;

/**
 * A simple function that takes one parameter and returns a value.
 *
 * @param <T> The type of the input to the operation
 * @param <U> The type of the result of the operation
 */
public interface Converter2<T, U> {
    /**
     * Converts the parameter to a result.
     * @param t The parameter to convert from.
     * @return The converted result.
     */
    U apply(T t);
}
