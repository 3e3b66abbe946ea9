/*
 * Drives MyService through the intents the app sends and checks what it shows, with Robolectric
 * shadows recording location requests, notifications and started services and letting tests push
 * GPS fixes. Each test starts the service with an action through start, or has serve deliver an
 * intent the app itself started. It then feeds fixes and idles the main looper before asserting.
 * The tests pin the expected modes: 30 s requests and a foreground notification in the background,
 * 5 s with the screen showing, and nothing after exit until the activity resumes.
 */
package com.solrotor.speed;

import static android.location.LocationManager.GPS_PROVIDER;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.location.*;
import android.os.Looper;
import android.view.View;
import android.widget.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.*;
import org.robolectric.shadows.*;

// MyService as the app joins it, with Robolectric as the host that hands on the started intents
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    ServiceController<MyService> controller = Robolectric.buildService(MyService.class);
    /**
     * Only create runs here, so no location request exists until a test sends the first action.
     */
    MyService service = controller.create().get();
    /**
     * The shadow keeps each location request per provider and lets fix push locations to them.
     */
    ShadowLocationManager gps = shadowOf((LocationManager) service.getSystemService(Context.LOCATION_SERVICE));
    ShadowNotificationManager notifications = shadowOf((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE));

    void idle() {
        // Runs the tasks queued on the main looper, such as local broadcasts, so their effects are
        // visible before any assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    void start(Intent intent) {
        controller.withIntent(intent).startCommand(0, 0);
        idle();
    }

    // The host's part: hands the intent that the app started to MyService
    String serve() {
        // Takes the oldest intent the app has started and not yet handed on.
        Intent intent = shadowOf(service.getApplication()).getNextStartedService();
        start(intent);
        return intent.getAction();
    }

    // Fix n lies n * 0.01 degrees north, 30 s after the one before, so that no requested interval drops it
    void fix(float speed, int n) {
        Location location = new Location(GPS_PROVIDER);
        location.setSpeed(speed);
        // Each step of 0.01 degrees latitude is about 1.1 km, which the distance assertions build
        // on.
        location.setLatitude(n * 0.01);
        // The time is in nanoseconds, so fix 2 lies at 60 s, 30 s after fix 1.
        location.setElapsedRealtimeNanos(n * 30_000_000_000L);
        gps.simulateLocation(location);
        idle();
    }

    long interval() {
        // Exactly one request shows that a mode change replaced the old request instead of adding
        // a second.
        assertEquals(1, gps.getLocationRequests(GPS_PROVIDER).size());
        return gps.getLocationRequests(GPS_PROVIDER).get(0).getIntervalMillis();
    }

    View notificationViews() {
        // The notification's RemoteViews are inflated into real views so their texts can be read
        // and their clicks fired.
        return notifications.getNotification(1).contentView.apply(service, new FrameLayout(service));
    }

    static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    @Test
    public void startNotifShowsReadingsInForegroundNotification() {
        start(new Intent("start_notif"));
        assertEquals(30000, interval());
        assertEquals(1, shadowOf(service).getLastForegroundNotificationId());
        Notification first = notifications.getNotification(1);
        fix(0, 1);
        // 5.3 m/s times 3.6 is 19.08, shown as 19 km/h; one step north adds 1.1 km.
        fix(5.3f, 2);
        // Each fix builds a new notification under the same id 1.
        assertNotSame(first, notifications.getNotification(1));
        View views = notificationViews();
        assertEquals("1.1\nkm", text(views.findViewById(R.id.mybutton)));
        assertEquals("19\nkm/h", text(views.findViewById(R.id.speed)));
        assertEquals("19\nMAX", text(views.findViewById(R.id.maxspeed)));
    }

    @Test
    public void exitButtonStopsUntilActivityResumes() {
        start(new Intent("start_notif"));
        // The click fires the button's pending intent, which the shadow records as a started
        // service for serve to deliver.
        notificationViews().findViewById(R.id.button2).performClick();
        serve();
        fix(10, 1);
        assertNull(notifications.getNotification(1));
        assertTrue(gps.getLocationRequests(GPS_PROVIDER).isEmpty());
        start(new Intent("start_notif"));
        // After exit, start_notif no longer brings the service back; it stops itself.
        assertTrue(shadowOf(service).isStoppedBySelf());
        start(new Intent("activityResumed"));
        // Only activityResumed lifts the exit, with the 5 s on-screen interval.
        assertEquals(5000, interval());
        start(new Intent("start_notif"));
        assertNotNull(notifications.getNotification(1));
        start(new Intent("activityResumed"));
        // Once the screen is back, the notification is taken away.
        assertNull(notifications.getNotification(1));
    }

    @Test
    public void tapOnNotificationOpensApp() {
        start(new Intent("start_notif"));
        notificationViews().findViewById(R.id.root).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(service.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void intentWithoutActionIsIgnored() {
        start(new Intent());
        assertTrue(gps.getLocationRequests(GPS_PROVIDER).isEmpty());
    }

    @Test
    public void launchResumesService() {
        // setup runs through onResume, which starts the service with activityResumed.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals("activityResumed", serve());
        assertEquals(5000, interval());
    }

    @Test
    public void fixesShowOnScreenAsSpeedTopSpeedAndDistance() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        serve();
        fix(10, 1);
        fix(0, 2);
        // Top speed stays at 10 m/s, which is 36 km/h; two steps north give 2.2 km.
        fix(5.3f, 3);
        assertEquals("19\nkm/h", text(activity.findViewById(R.id.speed)));
        assertEquals("36\nMAX", text(activity.findViewById(R.id.maxspeed)));
        assertEquals("2.2\nkm", text(activity.findViewById(R.id.dist)));
    }

    @Test
    public void gpsOffShowsOnScreenAndHoldsBackNotification() {
        View gpsOff = Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.gps_off);
        serve();
        assertEquals(View.GONE, gpsOff.getVisibility());
        gps.setProviderEnabled(GPS_PROVIDER, false);
        idle();
        assertEquals(View.VISIBLE, gpsOff.getVisibility());
        // With GPS off, start_notif leaves no notification.
        start(new Intent("start_notif"));
        assertNull(notifications.getNotification(1));
        gps.setProviderEnabled(GPS_PROVIDER, true);
        idle();
        assertEquals(View.GONE, gpsOff.getVisibility());
    }

    @Test
    public void leavingScreenShowsNotification() {
        ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class).setup();
        serve();
        // Pausing starts the service with start_notif, which serve hands on.
        activity.pause();
        assertEquals("start_notif", serve());
        assertNotNull(notifications.getNotification(1));
    }
}
