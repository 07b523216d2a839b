/*
 * A screen with two buttons. One opens the system location settings, and the other turns off the
 * location-off notification. Either button closes the screen once it has acted.
 */
package com.bratanor.activities;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.bratanor.socialreminder.R;
import com.bratanor.utils.NotificationUtils;
import com.bratanor.utils.SharedPrefsUtils;

public class LocationOffActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location_off);
        Toolbar toolbar = (Toolbar) findViewById(R.id.clo_toolbar);
        setSupportActionBar(toolbar);

        View turnOnButton = findViewById(R.id.clo_location_button);
        View hideNotification = findViewById(R.id.clo_hide_notification_button);

        hideNotification.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The stored false under this key and the utility call both turn the notification
                // off before the screen closes.
                SharedPrefsUtils.put("key_fhlon", false);
                NotificationUtils.setEnableLocationOffNotification(false);
                finish();
            }
        });

        turnOnButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final String locationServiceAction = Settings.ACTION_LOCATION_SOURCE_SETTINGS;
                Intent intent = new Intent(locationServiceAction);

                // The settings screen opens only if some activity resolves the intent. Otherwise
                // the button just closes this screen.
                if (intent.resolveActivity(getPackageManager()) != null) {
                    // The intent is given a new-task flag before it starts.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
                finish();
            }
        });

    }
}
