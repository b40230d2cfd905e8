/*
 * Declares no methods, only input and result type parameters.
 */
package unnamed;

public interface Converter<TInput, TResult> {

}
