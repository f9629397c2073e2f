package jp.ixveza.app.docomoshop;

import android.app.backup.BackupAgentHelper;
import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.app.backup.SharedPreferencesBackupHelper;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.util.Objects;

/**
 * Backs up and restores the preferences file named by PREFS through the platform backup framework.
 */
public class MyPrefsBackupAgent extends BackupAgentHelper {
    // A key to uniquely identify the set of backup data
    static final String PREFS_BACKUP_KEY = "prefs";
    /**
     * Built from this class's package plus "_preferences", e.g.
     * "jp.ixveza.app.docomoshop_preferences". requireNonNull fails class loading if the
     * package is unavailable.
     */
    static final String PREFS = Objects.requireNonNull(MyPrefsBackupAgent.class.getPackage()).getName() + "_preferences";
    // Synchronize on an object for thread safety
    static final Object sDataLock = new Object();

    public void onCreate() {
        String pref_file = PREFS;
        Log.d("Backup", "pref_file = " + pref_file);
        SharedPreferencesBackupHelper helper = new SharedPreferencesBackupHelper(this, pref_file);
        addHelper(PREFS_BACKUP_KEY, helper);
    }

    public void onBackup(ParcelFileDescriptor oldState, BackupDataOutput data, ParcelFileDescriptor newState) {
        Log.d("Backup","Backup...");
        // Hold the lock while the backup helper performs backup
        synchronized (sDataLock) {
            try {
                super.onBackup(oldState, data, newState);
            } catch(Exception e) {
                Log.d("Backup","Backup error" + e.getMessage());
            }

        }
    }

    public void onRestore(BackupDataInput data, int appVersionCode, ParcelFileDescriptor newState) {
        Log.d("Backup","Restore...");
        // Hold the lock while the backup helper restores the data
        synchronized (sDataLock) {
            try {
                super.onRestore(data, appVersionCode, newState);
            } catch (Exception e) {
                Log.d("Backup", "Restore error:" + e.getMessage());
            }
        }
    }
}
