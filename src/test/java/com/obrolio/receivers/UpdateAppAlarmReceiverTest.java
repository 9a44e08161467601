/*
 * Robolectric test of the daily login refresh. After a user logs in, a boot broadcast sent to
 * CommandReciever must change the stored SSO login JSON and schedule a repeating alarm with a
 * one-day interval. Firing that alarm's PendingIntent must change the stored login again.
 * storedLogin reads that JSON from UserRepository, so each step compares against the value stored
 * before it.
 */
package com.obrolio.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import com.obrolio.TestSupport;
import com.obrolio.storage.database.UserRepository;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UpdateAppAlarmReceiverTest {

    private static String storedLogin(String user) {
        return UserRepository.getUserByUserName(user).getSsoUserJson();
    }

    /** After a boot the daily alarm is set; it logs every stored user in again and keeps the new session. */
    @Test
    public void bootSetsTheDailyAlarmThatRefreshesStoredLogins() throws Exception {
        String server = TestSupport.server();
        // nanoTime makes the user unique on the shared server.
        String company = "alarm" + System.nanoTime(), user = company + "@example.com";
        TestSupport.request("PUT", server + "admin/users/" + user, "{\"password\":\"pw1\"}");
        assertNotNull(TestSupport.logIn(user, "pw1"));
        // A condition that never holds makes this a plain 1000 ms wait before the stored login is
        // read.
        TestSupport.waitFor(() -> false, 1000);
        String atLogin = storedLogin(user);

        Context context = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // setClass sends the boot broadcast straight to CommandReciever.
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setClass(context, CommandReciever.class));
        assertTrue(TestSupport.waitFor(() -> !storedLogin(user).equals(atLogin), 5000));
        // The next scheduled alarm is expected to be the one the boot set.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);

        TestSupport.waitFor(() -> false, 500);
        String atBoot = storedLogin(user);
        // Sending the alarm's PendingIntent runs the refresh at once instead of after a day.
        alarm.operation.send();
        assertTrue(TestSupport.waitFor(() -> !storedLogin(user).equals(atBoot), 5000));
    }
}
