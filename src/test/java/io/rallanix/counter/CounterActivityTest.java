package io.rallanix.counter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.os.Looper;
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
        shadowOf(application).setComponentNameAndServiceForBindService(
            new ComponentName(application, CounterService.class), service.get().onBind(null));
        ActivityController<CounterActivity> activity = Robolectric.buildActivity(CounterActivity.class).setup();
        assertEquals(CounterService.class.getName(), shadowOf(application).getNextStartedService().getComponent().getClassName());
        service.startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();

        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertNotNull(notification);
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals("En attente", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

        activity.get().findViewById(R.id.increment).performClick();
        TextView status = activity.get().findViewById(R.id.status);
        for (int round = 0; round < 100 && !status.getText().toString().contains("UNAVAILABLE"); round++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("En attente \u00b7 UNAVAILABLE", status.getText().toString());

        activity.get().finish();
        activity.pause().stop().destroy();
        assertEquals(CounterService.class.getName(), shadowOf(application).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }
}
