/*
 * Callback whose one method receives a Config.
 */
package unnamed;

public interface ResultCallback2 {
    void onResult(Config config);
}
