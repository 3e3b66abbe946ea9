/*
 * Tracks GPS speed and distance and reports them both to the app's screen and to a custom
 * notification. onStartCommand switches modes by intent action: "activityResumed" polls GPS every
 * 5 s and drops the notification, "start_notif" polls every 30 s and shows it in the foreground,
 * and ACTION_EXIT, sent by the notification's button, stops updates. Each location fix or provider
 * change goes through updateUI, which sends a local "mProvider" broadcast and re-posts the
 * notification while is_notif is set.
 */
package com.solrotor.speed;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.RemoteViews;

public class MyService extends Service implements LocationListener {
    // Location Manager
    LocationManager           mLocationManager;
    // Notification
    NotificationCompat.Builder  builder;
    // Notification Manager
    NotificationManager       notifManager;
    // Broadcast carrying the location data to the UI
    Intent                    mProviderIntent   = new Intent("mProvider");
    // Custom Notification
    RemoteViews               rv;


    /**
     * Action sent by neither the screen nor the notification's button; onStartCommand does not
     * check for it.
     */
    static final String ACTION_NOTIF  = "action.PLAY_STOP_NOTIF";
    static final String ACTION_EXIT   = "action.EXIT";

    // Location provider enabled/disabled
    Boolean                   isEnabled         = true;
    // locked forever until the app returns
    Boolean isStopping = false;
    // last location, to calculate the distance
    Location lastLocation;
    // Max km/h, Distance, Gauge
    int  kmphM = 0,dist = 0,kmph = 0;
    // remember state of notifications
    boolean is_notif = false;

    public MyService() {
    }

    /**
     * The service can only be started, never bound, because binding throws.
     */
    @Override
    public IBinder onBind(Intent intent) {
        // TODO: Return the communication channel to the service.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.mLocationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
        this.notifManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        createBuilder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Intents without an action are ignored, but the return value below still applies.
        if (intent != null && intent.getAction() != null)
            {
                String action = intent.getAction();
                if (action.equals(ACTION_EXIT)) {
                    // isStopping makes a later "start_notif" stop the service rather than resume
                    // polling, until "activityResumed" clears it.
                    this.isStopping = true;
                    stopForeground(true);
                    this.is_notif = false;
                    this.mLocationManager.removeUpdates(this);
                }
                else if (action.equals("start_notif")) {
                    if (this.isStopping)
                        stopSelf();
                    else {
                        // Removing first re-registers this listener with the new 30000 ms interval
                        // instead of adding a second registration; the minimum distance of 0 means
                        // fixes are not filtered by movement.
                        this.mLocationManager.removeUpdates(this);
                        this.mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 30000, 0, this);
                        updateUI();
                        // The foreground notification appears only while the GPS provider is
                        // enabled; is_notif lets updateUI replace it later under the same id 1.
                        if (this.isEnabled) {
                            this.is_notif = true;
                            startForeground(1, this.builder.build());
                        }
                    }
                }
                else if (action.equals("activityResumed")) {
                    this.mLocationManager.removeUpdates(this);
                    this.mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 0.0f, this);
                    updateUI();
                    stopForeground(true);
                    this.is_notif = false;
                    this.isStopping = false;
                }
            }
        // START_NOT_STICKY keeps the system from restarting the service on its own after it is
        // killed.
        return Service.START_NOT_STICKY;
    }




    @Override
    public void onLocationChanged(Location location) {
        // getSpeed is in m/s, and 3.6 converts it to km/h, truncated: 4.9 m/s gives 17.64, stored
        // as 17.
        kmph = (int) (location.getSpeed() * 3.6);
        if (kmph > kmphM)
            kmphM = kmph;
	    	/* Distance if we have an old location */
        if (this.lastLocation != null)
            dist += location.distanceTo(this.lastLocation);

	    	/* Save current location */
        this.lastLocation = location;
        updateUI();
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {
        this.isEnabled = true;
        updateUI();
    }

    @Override
    public void onProviderDisabled(String provider) {
        this.isEnabled = false;
        updateUI();
    }
    private void updateUI() {
        // Send data to the UI
        mProviderIntent.putExtra("isEnabled", this.isEnabled);
        mProviderIntent.putExtra("dist", this.dist);
        mProviderIntent.putExtra("speed", this.kmph);
        mProviderIntent.putExtra("max", this.kmphM);
        // Do a send broadcast
        LocalBroadcastManager.getInstance(this).sendBroadcast(mProviderIntent);

        // dist is metres shown as kilometres to one decimal: 1234 becomes "1.2\nkm".
        rv.setTextViewText(R.id.mybutton, String.format("%.1f", dist * 0.001f) + "\nkm");
        rv.setTextViewText(R.id.speed, String.valueOf(this.kmph) + "\nkm/h");
        rv.setTextViewText(R.id.maxspeed, String.valueOf(this.kmphM) + "\nMAX");
        // Without this check, a fix arriving after exit or while the screen is showing would post
        // the notification again.
        if(this.is_notif)
            notifManager.notify(1, builder.build());

    }
    private void createBuilder() {
        // A single RemoteViews is kept, and updateUI changes its text and rebuilds the
        // notification from the same builder.
        this.rv = new RemoteViews(getPackageName(), R.layout.notification);
        final PendingIntent pi_start_activity = PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);


        // The exit button starts this service again with ACTION_EXIT, so the tap reaches
        // onStartCommand.
        final PendingIntent pi_exit = PendingIntent.getService(this, 0,
                new Intent(this, MyService.class).setAction(ACTION_EXIT), PendingIntent.FLAG_UPDATE_CURRENT);
        this.rv.setOnClickPendingIntent(R.id.button2, pi_exit);
        // open the app on tap
        this.rv.setOnClickPendingIntent(R.id.root, pi_start_activity);
        this.builder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_plusone_tall_off_client)
                .setTicker(getString(R.string.notification_progress))
                .setContent(this.rv);
    }
    @Override
    public void onDestroy() {
        // Does the same teardown as ACTION_EXIT so that no GPS listener or foreground notification
        // outlives the service.
        stopForeground(true);
        isStopping = true;
        this.is_notif = false;
        this.mLocationManager.removeUpdates(this);

        super.onDestroy();
    }
}
