/*
 * Pairs a start and an end version with a migrate step that subclasses apply to a
 * CloseableResource.
 */
package unnamed;

public abstract class Migration {

    public final int startVersion;

    public final int endVersion;


    public Migration(int startVersion, int endVersion) {
        this.startVersion = startVersion;
        this.endVersion = endVersion;
    }


    public abstract void migrate(CloseableResource database);
}
