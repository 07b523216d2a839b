/*
 * Turns app events into local broadcasts that the UI listens for. Each method builds an Intent on
 * the shared callback action, adds one event code from UICallbacksConstants and any payload, then
 * hands it to LocalBroadcastManager, so only receivers registered in this process get it. The
 * login, logout and sync notifiers commit their flag to SharedPrefsUtils before they broadcast, so
 * a receiver that reads preferences when the intent arrives already sees the new state. The four
 * object methods use the caller's Context; the rest reach the manager through the application
 * instance.
 */
package com.bratanor.utils;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.bratanor.application.SRApplication;
import com.bratanor.utils.Constants.UICallbacksConstants;

/**
 * Every UI event goes out as a local broadcast on the single action "com.bratanor.UICALLBACKS".
 * Receivers tell events apart by the integer under "com.bratanor.action", so each code here must
 * stay unique; 0 to 11 are in use.
 */
public class NotifyUtils {

    /**
     * Reports a group update; receivers read the id from the "objectId" extra.
     * LocalBroadcastManager queues the intent and delivers it on the main thread, so receivers run
     * after this call returns, not inside it.
     */
    public static void notifyUIOnNewGroup(String objectId, Context c) {
        Intent intent = new Intent("com.bratanor.UICALLBACKS");
        intent.putExtra(UICallbacksConstants.ACTION, UICallbacksConstants.ACTION_GROUP_UPDATED);
        intent.putExtra("objectId", objectId);
        LocalBroadcastManager.getInstance(c).sendBroadcast(intent);
    }

    /**
     * Same shape as the group notice, with the new-reminder code; objectId is passed on as given.
     */
    public static void notifyUIOnNewReminder(String objectId, Context c) {
        Intent intent = new Intent("com.bratanor.UICALLBACKS");
        intent.putExtra(UICallbacksConstants.ACTION, UICallbacksConstants.ACTION_NEW_REMINDER);
        intent.putExtra("objectId", objectId);
        LocalBroadcastManager.getInstance(c).sendBroadcast(intent);
    }

    public static void notifyUIOnReminderDeleted(String objectId, Context c) {
        Intent intent = new Intent("com.bratanor.UICALLBACKS");
        intent.putExtra(UICallbacksConstants.ACTION, UICallbacksConstants.ACTION_REMINDER_DELETED);
        intent.putExtra("objectId", objectId);
        LocalBroadcastManager.getInstance(c).sendBroadcast(intent);
    }

    public static void notifyUIOnGroupDeleted(String objectId, Context c) {
        Intent intent = new Intent("com.bratanor.UICALLBACKS");
        intent.putExtra(UICallbacksConstants.ACTION, UICallbacksConstants.ACTION_GROUP_DELETED);
        intent.putExtra("objectId", objectId);
        LocalBroadcastManager.getInstance(c).sendBroadcast(intent);
    }

    /**
     * Carries two extras: the reminder id and isActivatedInLocalDB, which tells the receiver which
     * way the activation changed.
     */
    public static void notifyUIOnReminderActivationChanged(String objectId, boolean isActivated) {
        Intent intent = new Intent("com.bratanor.UICALLBACKS");
        intent.putExtra(UICallbacksConstants.ACTION, UICallbacksConstants.ACTION_REMINDER_TRIGGER);
        intent.putExtra("objectId", objectId);
        intent.putExtra("isActivatedInLocalDB", isActivated);
        LocalBroadcastManager.getInstance(SRApplication.getInstance()).sendBroadcast(intent);
    }

    public static void notifyLoginCompletedToUI(boolean status) {
        // The flag is committed before the broadcast, so a receiver that reads KEY_IS_LOGGED_IN
        // sees this status. The same status also travels in the intent under
        // ACTION_LOGIN_COMPLETED_DATA.
        SharedPrefsUtils.put(SharedPrefsUtils.KEY_IS_LOGGED_IN, status);

        Intent intent = new Intent("com.bratanor.UICALLBACKS");
        intent.putExtra(UICallbacksConstants.ACTION, UICallbacksConstants.ACTION_LOGIN_COMPLETED);
        intent.putExtra(UICallbacksConstants.ACTION_LOGIN_COMPLETED_DATA, status);
        LocalBroadcastManager.getInstance(SRApplication.getInstance()).sendBroadcast(intent);
    }

    public static void notifyLogoutCompletedToUI() {
        // Logout always stores false, whatever the earlier state; the intent carries no payload,
        // and the stored flag holds the result.
        SharedPrefsUtils.put(SharedPrefsUtils.KEY_IS_LOGGED_IN, false);

        Intent intent = new Intent("com.bratanor.UICALLBACKS");
        intent.putExtra(UICallbacksConstants.ACTION, UICallbacksConstants.ACTION_LOGOUT_COMPLETED);
        LocalBroadcastManager.getInstance(SRApplication.getInstance()).sendBroadcast(intent);
    }

    public static void notifyRequestLoginToUI() {
        Intent intent = new Intent("com.bratanor.UICALLBACKS");
        intent.putExtra(UICallbacksConstants.ACTION, UICallbacksConstants.ACTION_REQUEST_LOGIN);
        LocalBroadcastManager.getInstance(SRApplication.getInstance()).sendBroadcast(intent);
    }

    public static void notifyFailedToSaveGroupToUI() {
        Intent intent = new Intent("com.bratanor.UICALLBACKS");
        intent.putExtra(UICallbacksConstants.ACTION, UICallbacksConstants.ACTION_GROUP_FAILED_TO_SEND);
        LocalBroadcastManager.getInstance(SRApplication.getInstance()).sendBroadcast(intent);
    }

    public static void notifySyncCompletedToUI(boolean status) {
        // Stores the sync result before broadcasting, as the login notice does, and also sends it
        // under ACTION_SYNC_COMPLETED_DATA.
        SharedPrefsUtils.put(SharedPrefsUtils.KEY_IS_SYNC_COMPLETED, status);

        Intent intent = new Intent("com.bratanor.UICALLBACKS");
        intent.putExtra(UICallbacksConstants.ACTION, UICallbacksConstants.ACTION_SYNC_COMPLETED);
        intent.putExtra(UICallbacksConstants.ACTION_SYNC_COMPLETED_DATA, status);
        LocalBroadcastManager.getInstance(SRApplication.getInstance()).sendBroadcast(intent);
    }

    /**
     * Connectivity is only broadcast; unlike login and sync, nothing is written to preferences
     * here.
     */
    public static void notifyConnectivityChangedToUI(boolean status) {
        Intent intent = new Intent("com.bratanor.UICALLBACKS");
        intent.putExtra(UICallbacksConstants.ACTION, UICallbacksConstants.ACTION_CONNECTIVITY_CHANGED);
        intent.putExtra(UICallbacksConstants.ACTION_CONNECTIVITY_CHANGED_DATA, status);
        LocalBroadcastManager.getInstance(SRApplication.getInstance()).sendBroadcast(intent);
    }

    public static void notifyUIOnReminderAddedToActivationList() {
        // Carries no id, so receivers read the activated list from SharedPrefsUtils;
        // addToActivatedRemindersList sends it after its commits.
        Intent intent = new Intent("com.bratanor.UICALLBACKS");
        intent.putExtra(UICallbacksConstants.ACTION, UICallbacksConstants.ACTION_REMINDER_ADDED_TO_TRIGGERED_LIST);
        LocalBroadcastManager.getInstance(SRApplication.getInstance()).sendBroadcast(intent);
    }

}
