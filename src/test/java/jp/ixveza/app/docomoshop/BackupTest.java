/*
 * Checks that the backup agent registers exactly one SharedPreferencesBackupHelper, under the key
 * "prefs", for the default preferences file. It also checks that starting the main screen for a
 * registered user marks backup data as changed. Private framework fields are read by reflection.
 */
package jp.ixveza.app.docomoshop;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.backup.BackupAgentHelper;
import android.app.backup.BackupManager;
import android.app.backup.SharedPreferencesBackupHelper;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class BackupTest {

    @Test
    public void j25_agentBacksUpTheDefaultPreferencesAndMainReportsChanges() throws Exception {
        Application app = Host.boot();
        // 保存と復元は SharedPreferencesBackupHelper のネイティブ処理が行う (ホストに無い) ので、
        // エージェントがどのファイルをその helper に任せたかを見る
        MyPrefsBackupAgent agent = Robolectric.buildBackupAgent(MyPrefsBackupAgent.class).create().get();
        // The first lookup names BackupAgentHelper because mDispatcher is declared there, not on
        // the agent subclass.
        Map<?, ?> helpers = (Map<?, ?>) field(field(agent, BackupAgentHelper.class, "mDispatcher"), null, "mHelpers");
        assertEquals(1, helpers.size());
        Object helper = helpers.get("prefs");
        assertTrue(helper instanceof SharedPreferencesBackupHelper);
        assertArrayEquals(new String[]{PreferenceManager.getDefaultSharedPreferencesName(app)},
                (String[]) field(helper, SharedPreferencesBackupHelper.class, "mPrefGroups"));

        Host.register("100000001");
        Robolectric.buildActivity(DocomoShopAppActivity.class).setup();
        // The condition holds once BackupManager has been told that data changed after
        // registration and main screen start.
        Host.until(() -> shadowOf(new BackupManager(app)).isDataChanged());
    }

    private static Object field(Object owner, Class<?> type, String name) throws Exception {
        // A null type looks the field up on the owner's runtime class. getDeclaredField sees only
        // fields declared on that exact class, not inherited ones.
        Field field = (type != null ? type : owner.getClass()).getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
