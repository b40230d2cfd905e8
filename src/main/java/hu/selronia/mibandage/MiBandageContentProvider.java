/*
 * Serves to mark, at provider creation, that this process hosts the provider. onCreate fills
 * MiBandageApp's settings and appComponent through their lazy getters and sets
 * contentProviderAttached, which MiBandageApp.onCreate and getDefaultPreferences read afterwards.
 * Every data operation throws UnsupportedOperationException, so any resolver call for query,
 * insert, update, delete or type fails.
 */
package hu.selronia.mibandage;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

/**
 * Mi Band content provider class.
 */
public class MiBandageContentProvider extends ContentProvider {

    @Override
    public int delete(
            final Uri uri,
            final String selection,
            final String[] selectionArgs
    ) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public String getType(
            final Uri uri
    ) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public Uri insert(
            final Uri uri,
            final ContentValues values
    ) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public boolean onCreate() {
        // Relies on MiBandageApp.attachBaseContext having already set instance, which Android does
        // before it creates providers; otherwise the lines below would throw NullPointerException.
        MiBandageApp application = MiBandageApp.getInstance();
        application.settings = MiBandageApp.getSettings();
        application.appComponent = MiBandageApp.getAppComponent();
        application.contentProviderAttached = true;
        return false;
    }

    @Override
    public Cursor query(
            final Uri uri,
            final String[] projection,
            final String selection,
            final String[] selectionArgs,
            final String sortOrder
    ) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public int update(
            final Uri uri,
            final ContentValues values,
            final String selection,
            final String[] selectionArgs
    ) {
        throw new UnsupportedOperationException("Not yet implemented");
    }
}
