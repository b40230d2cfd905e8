/*
 * Builds a Config that carries only a priority: newBuilder starts a builder whose priority field
 * the caller sets directly, and build copies that value into a new Config.
 */
package unnamed;

public final class Config {
    public int priority;

    public static ConfigBuilder newBuilder() {
        return new ConfigBuilder(null);
    }

    public static class ConfigBuilder {
        public String label;
        public int priority;

        public ConfigBuilder(Object token) {
            label = "";
        }

        public Config build() {
            Config Config = new Config();
            Config.priority = priority;
            return Config;
        }
    }
}
