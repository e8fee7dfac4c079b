/*
 * Drives the launcher end to end under Robolectric: the service is created and bound, the activity
 * started, the notification and wake lock checked, then enrollment against CloudStandIn and two
 * increments. It ends by closing the activity right after a press and checks that statuses
 * arriving after the service is destroyed leave the wake lock released. Button presses go through
 * the same call path as on a device, and the status line is the value asserted.
 */
package io.rallanix.counter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class CounterActivityTest {
    @Test public void theLauncherStartsTheServiceAndItsButtonsReachTheTerminal() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        // Robolectric plays Android's part: it creates the service that the activity starts and binds.
        ServiceController<CounterService> service = Robolectric.buildService(CounterService.class).create();
        // Registers this service's binder, so the activity's bindService connects to the same
        // instance the test controls.
        shadowOf(application).setComponentNameAndServiceForBindService(
            new ComponentName(application, CounterService.class), service.get().onBind(null));
        ActivityController<CounterActivity> activity = Robolectric.buildActivity(CounterActivity.class).setup();
        // The activity itself started the service, as onCreate does before binding.
        assertEquals(CounterService.class.getName(), shadowOf(application).getNextStartedService().getComponent().getClassName());
        // onStartCommand renews the lease and starts the terminal.
        service.startCommand(0, 1);
        // Runs the main-thread tasks the service and binding have posted.
        shadowOf(Looper.getMainLooper()).idle();

        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertNotNull(notification);
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        // No counter state yet, so the notification shows the waiting text.
        assertEquals("En attente", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

        TextView status = activity.get().findViewById(R.id.status);
        activity.get().findViewById(R.id.increment).performClick();
        // Before enrollment the press ends in UNAVAILABLE, shown after the waiting text.
        CounterLauncher.run(() -> status.getText().toString().contains("UNAVAILABLE"));
        assertEquals("En attente \u00b7 UNAVAILABLE", status.getText().toString());

        try (CloudStandIn cloud = new CloudStandIn("PRIMAIRE", "CAISSE")) {
            CounterLauncher.trust(cloud);
            ((EditText) activity.get().findViewById(R.id.origin)).setText(cloud.origin());
            ((EditText) activity.get().findViewById(R.id.code)).setText(cloud.primaryCode);
            ((EditText) activity.get().findViewById(R.id.endpoint)).setText("ws://127.0.0.1:" + CounterTerminalTest.freePort() + "/counter/v1");
            activity.get().findViewById(R.id.enroll).performClick();
            // After enrollment the counter text starts with 0.
            CounterLauncher.run(() -> status.getText().toString().startsWith("0"));
            activity.get().findViewById(R.id.increment).performClick();
            CounterLauncher.run(() -> status.getText().toString().startsWith("1"));
            // The changed text also replaced the foreground notification.
            assertEquals("1", shadowOf(application.getSystemService(NotificationManager.class))
                .getNotification(CounterNotification.ID).extras.getCharSequence(Notification.EXTRA_TEXT).toString());

            // Closed right after Suivant: the statuses this press brings arrive after the service is gone.
            activity.get().findViewById(R.id.increment).performClick();
            // Gives the press time to go out before the activity is finished.
            Thread.sleep(300);
            // finish makes isFinishing true, so onDestroy unbinds and stops the service.
            activity.get().finish();
            activity.pause().stop().destroy();
            assertEquals(CounterService.class.getName(), shadowOf(application).getNextStoppedService().getComponent().getClassName());
            // Sets the destroyed flag; statuses the press brings after this are dropped without
            // renewing the lease.
            service.destroy();
            Thread.sleep(300);
            shadowOf(Looper.getMainLooper()).idle();
            // The late statuses did not take the wake lock again.
            assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        } finally {
            // Trust store properties are process-wide, so they are cleared even if the test fails.
            System.clearProperty("javax.net.ssl.trustStore");
            System.clearProperty("javax.net.ssl.trustStorePassword");
            System.clearProperty("javax.net.ssl.trustStoreType");
        }
    }
}
