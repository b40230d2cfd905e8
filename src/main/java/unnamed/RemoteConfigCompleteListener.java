package unnamed;

import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.sqlite.db.SupportSQLiteDatabase;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import hu.selronia.mibandage.MiBandageApp;

import java.util.HashMap;

/**
 * After a successful fetch, all local data is wiped when activating the fetched config turns
 * CLEAR_DATA_FLAG from true to false.
 */
public class RemoteConfigCompleteListener implements OnCompleteListener<Void> {

    public final MainActivity2 host;

    public final SharedPreferences preferences;


    public RemoteConfigCompleteListener(MainActivity2 mainActivity, SharedPreferences preferences) {
        this.host = mainActivity;
        this.preferences = preferences;
    }


    @Override
    public void onComplete(@NonNull Task<Void> task) {
        // A failed fetch changes nothing.
        if (task.isSuccessful()) {
            FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();

            HashMap<String, Object> defaults = new HashMap<>();
            // With a default of true, a missing key reads as true.
            defaults.put(MainActivity2.CLEAR_DATA_FLAG, true);
            // The older SDK's setDefaults was synchronous: the default is in place before it is read.
            try {
                Tasks.await(remoteConfig.setDefaultsAsync(defaults));
            } catch (Exception e) {
                MiBandageApp.logError("RemoteConfigCompleteListener.onComplete()", e);
                return;
            }

            // The value is read before activation. Comparing before and after means only the
            // activation that turns the flag off triggers a wipe, and later runs see false both
            // times.
            final boolean clearData = remoteConfig.getBoolean(MainActivity2.CLEAR_DATA_FLAG);

            // Activate the most recently fetched config. This listener runs off the main thread,
            // so it waits for the activation before the value is read again.
            try {
                Tasks.await(FirebaseRemoteConfig.getInstance().activate());
            } catch (Exception e) {
                MiBandageApp.logError("RemoteConfigCompleteListener.onComplete()", e);
                return;
            }

            // Wipe all stored data when the activated config switched the flag off
            if (clearData && !remoteConfig.getBoolean(MainActivity2.CLEAR_DATA_FLAG)) {
                MiBandageApp.getAppComponent().deleteAllCorrections();
                MiBandageApp.getAppComponent().deleteAllNotifications();
                MiBandageApp.getAppComponent().deleteAllGroups();

                DisconnectedAgentDb disconnectedAgentDb = new DisconnectedAgentDb(this.host);
                disconnectedAgentDb.clearAll();
                disconnectedAgentDb.close();

                PulseDatabase pulseDatabase = new PulseDatabase(this.host);
                pulseDatabase.database.getWritableDatabase().delete("pulse", null, null);
                pulseDatabase.close();

                StepDatabaseHelper stepDatabaseHelper = new StepDatabaseHelper(host);
                stepDatabaseHelper.helper.getWritableDatabase().delete("step", null, null);
                stepDatabaseHelper.clearGoals();
                stepDatabaseHelper.close();

                TimeDatabaseHelper timeDatabaseHelper = new TimeDatabaseHelper(host);
                timeDatabaseHelper.deleteAllAlarms();
                timeDatabaseHelper.close();

                MiBandPreferences mibandPreferences = MiBandageApp.getSettings();
                // The preference rows are deleted while holding the MiBandPreferences lock.
                synchronized (mibandPreferences) {
                    PreferenceSQLiteHelper openHelper = mibandPreferences.prefStore;
                    SupportSQLiteDatabase database = openHelper.getWritableDatabase();
                    database.delete("preference", null, null);
                    openHelper.closeWritableDatabase(database);
                }

                // commit() writes synchronously, so the cleared preferences are stored before the
                // method continues.
                preferences.edit().clear().commit();

                // A null value removes the user property.
                FirebaseAnalytics.getInstance(MiBandageApp.instance).setUserProperty(MainActivity2.USER_PROPERTY_NAME, null);
            }
        }
    }
}
