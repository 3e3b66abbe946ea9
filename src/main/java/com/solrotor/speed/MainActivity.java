/*
 * Shows the speed, top speed and distance that arrive in local broadcasts with action "mProvider",
 * and a GPS-off hint, only while the screen is resumed. onResume registers the receiver and starts
 * MyService with "activityResumed"; onPause unregisters it and starts the service with
 * "start_notif", so the readings move to the notification.
 */
package com.solrotor.speed;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;

public class MainActivity extends Activity {
    // Shows the readings that MyService broadcasts, in the units of its notification
    BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing "isEnabled" extra counts as enabled, so the GPS-off hint stays hidden.
            findViewById(R.id.gps_off).setVisibility(intent.getBooleanExtra("isEnabled", true) ? View.GONE : View.VISIBLE);
            ((TextView) findViewById(R.id.speed)).setText(intent.getIntExtra("speed", 0) + "\nkm/h");
            ((TextView) findViewById(R.id.maxspeed)).setText(intent.getIntExtra("max", 0) + "\nMAX");
            ((TextView) findViewById(R.id.dist)).setText(String.format("%.1f", intent.getIntExtra("dist", 0) * 0.001f) + "\nkm");
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
    }

    @Override
    protected void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, new IntentFilter("mProvider"));
        startService(new Intent(this, MyService.class).setAction("activityResumed"));
    }

    @Override
    protected void onPause() {
        // Pairs with the registration in onResume, so no broadcast reaches these views while the
        // screen is paused.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
        // In the background the service takes over with its notification
        startService(new Intent(this, MyService.class).setAction("start_notif"));
        super.onPause();
    }
}
