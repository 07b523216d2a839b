/*
 * Keeps a floating pop-up window on screen as a started service that cannot be bound. onCreate
 * builds the FloatingWindowPopUp and keeps its root view. Each start command then either opens the
 * pop-up's content layout or adds the reminder whose objectId the intent carries. The pop-up can
 * end the service through its callback, and onDestroy then removes the root view from the
 * WindowManager. startChatHeads is the static helper that starts the service for one reminder.
 */
package com.bratanor.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.IBinder;
import android.view.View;
import android.view.WindowManager;

import com.bratanor.application.SRApplication;
import com.bratanor.custom.views.FloatingWindowPopUp;

public class FloatingWindowService extends Service {

    private static final String TAG = "FloatingWindowService";

    private View mRootView;

    private FloatingWindowPopUp mFloatingWindow = null;

    @Override
    public void onCreate() {
        super.onCreate();
        startFloatingWindow();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    /**
     * Called from onCreate, so mFloatingWindow is set before any onStartCommand runs. The callback
     * lets the pop-up stop the service, which leads to onDestroy removing the view.
     */
    public void startFloatingWindow() {

        mFloatingWindow = new FloatingWindowPopUp(this, new FloatingWindowPopUp.ServiceCallback() {
            @Override
            public void requestToStopService() {
                stopSelf();
            }
        });

        mRootView = mFloatingWindow.getRootView();
    }



    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Because the service returns START_STICKY, the system can restart it with a null intent;
        // with no reminder to show, the service stops itself.
        if(intent != null) {

            if(intent.hasExtra("popupopencontent")){

                if (mFloatingWindow != null) {

                    try {
                        mFloatingWindow.openContentLayout();
                    } catch (Exception ce) {
                        ce.printStackTrace();
                    }
                }
            } else {

                String objectId = intent.getStringExtra("objectId");
                mFloatingWindow.addReminder(objectId);

            }
        } else {
            stopSelf();
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if(mRootView != null) {
            WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            try { wm.removeView(mRootView);
            } catch (Exception e) {}
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        mFloatingWindow.onConfigurationChanged(newConfig);
    }

    /*
     ************************************************* HELPERS ********************************************************************
     */

    public static void startChatHeads(String objectId) {

        Intent intent = new Intent(SRApplication.getInstance(), FloatingWindowService.class);
        intent.putExtra("objectId", objectId);
        SRApplication.getInstance().startService(intent);
    }
}
