/*
 * Creates a FrameworkOpenHelper from the context, name, version and error handler carried in the
 * creation parameters.
 */
package unnamed;

public final class ItemFactory implements DatabaseHelper.ViewFactory {
    @Override
    public DatabaseHelper create(DatabaseHelper.CreateParams createParams) {
        return new FrameworkOpenHelper(createParams.context, createParams.name, createParams.version, createParams.errorHandler);
    }
}
