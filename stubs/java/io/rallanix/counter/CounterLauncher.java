/*
 * STAND-IN HOST: Robolectric plays Android on these machines, and this launcher does the host's
 * part. It starts the cloud stand-in, launches CounterActivity as the launcher icon would, lets it
 * start and bind CounterService, then fills in the enrollment form with the stand-in's primary
 * code, presses Enrôler and Suivant, and prints what the screen and the notification show.
 * Run it with the command in the README.
 */
package io.rallanix.counter;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class CounterLauncher {
    @Test public void launch() throws Exception {
        try (CloudStandIn cloud = new CloudStandIn("PRIMAIRE", "CAISSE")) {
            trust(cloud);
            Application application = RuntimeEnvironment.getApplication();
            ServiceController<CounterService> service = Robolectric.buildService(CounterService.class).create();
            shadowOf(application).setComponentNameAndServiceForBindService(
                new ComponentName(application, CounterService.class), service.get().onBind(null));
            ActivityController<CounterActivity> activity = Robolectric.buildActivity(CounterActivity.class).setup();
            service.startCommand(0, 1);
            CounterActivity screen = activity.get();
            TextView status = screen.findViewById(R.id.status);
            show(screen, "started");
            ((EditText) screen.findViewById(R.id.origin)).setText(cloud.origin());
            ((EditText) screen.findViewById(R.id.code)).setText(cloud.primaryCode);
            ((EditText) screen.findViewById(R.id.endpoint)).setText("ws://127.0.0.1:" + CounterTerminalTest.freePort() + "/counter/v1");
            screen.findViewById(R.id.enroll).performClick();
            run(() -> status.getText().toString().startsWith("0"));
            show(screen, "enrolled");
            screen.findViewById(R.id.increment).performClick();
            run(() -> status.getText().toString().startsWith("1"));
            show(screen, "after Suivant");
            Notification notification = shadowOf(service.get()).getLastForegroundNotification();
            System.out.println("notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                + " | " + shadowOf(application.getSystemService(android.app.NotificationManager.class))
                    .getNotification(CounterNotification.ID).extras.getCharSequence(Notification.EXTRA_TEXT));
            screen.finish();
            activity.pause().stop().destroy();
            service.destroy();
        }
    }

    private static void show(CounterActivity screen, String when) {
        System.out.println("screen (" + when + "): " + ((TextView) screen.findViewById(R.id.status)).getText());
    }

    /** The terminal's own HTTPS client trusts the stand-in's certificate through the JVM's trust store. */
    static void trust(CloudStandIn cloud) throws Exception {
        System.setProperty("javax.net.ssl.trustStore", cloud.trustStore().getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
    }

    /** Lets the main thread and the clock run, as the device would, until the screen shows it. */
    static void run(java.util.function.BooleanSupplier shown) throws InterruptedException {
        for (int round = 0; round < 200 && !shown.getAsBoolean(); round++) {
            Thread.sleep(50);
            ShadowSystemClock.advanceBy(Duration.ofMillis(50));
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
