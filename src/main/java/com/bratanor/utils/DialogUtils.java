/*
 * Builds and shows three dialogs with the rey material SimpleDialog.Builder, each wrapped in a
 * DialogFragment and shown on the activity's support fragment manager without a tag. Each builder
 * is an anonymous subclass whose onBuildDone sizes the dialog to full width and wires its views.
 * The views are found by id in the layout passed to contentView, so the layout and the ids must
 * match. The new-reminder dialog starts ActivityAddReminderFlow with a flow code. The share dialog
 * drives the soft keyboard and sends text through a chooser. The confirmation dialog forwards its
 * Yes and Cancel clicks to a callback interface.
 */
package com.bratanor.utils;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import com.bratanor.activities.ActivityAddReminderFlow;
import com.bratanor.application.SRApplication;
import com.bratanor.base.BaseActivity;
import com.bratanor.socialreminder.R;
import com.rey.material.app.Dialog;
import com.rey.material.app.DialogFragment;
import com.rey.material.app.SimpleDialog;

public class DialogUtils {

    /**
     * Implemented by callers of showConfirmationDialog. Each method runs after the library's own
     * handling of the matching action button.
     */
    public interface ConfirmationDialogCallbacks {
        void onPositiveClicked();

        void onNegativeClicked();
    }

    public static void showNewReminderDialog(final AppCompatActivity activity) {
        Dialog.Builder builder = new SimpleDialog.Builder(R.style.SRDialogTheme) {
            @Override
            protected void onBuildDone(final Dialog dialog) {
                // Full width and wrap-content height, so the dialog spans the screen horizontally
                // and sizes to its content vertically.
                dialog.layoutParams(DrawerLayout.LayoutParams.MATCH_PARENT,
                        DrawerLayout.LayoutParams.WRAP_CONTENT);
                dialog.backgroundColor(SRApplication.getInstance().getResources().getColor(R.color.theme_primary));
                // Both cards come from popup_view_new_reminder. Each click handler dismisses the
                // dialog first and then starts the flow activity. The REQUEST_FLOW extra carries
                // the same flow value that FlowsUtils.createIntent sets for that flow.
                View lay_location = dialog.findViewById(R.id.mf_card_new_location_reminder);
                View lay_timer = dialog.findViewById(R.id.mf_card_new_time_reminder);
                lay_timer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                        Intent intent = new Intent(activity, ActivityAddReminderFlow.class);
                        intent.putExtra(IRequestCodes.REQUEST_FLOW, IRequestCodes.FLOW_CREATE_TIMED_REMINDER);
                        activity.startActivity(intent);
                    }
                });
                lay_location.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                        Intent intent = new Intent(activity, ActivityAddReminderFlow.class);
                        intent.putExtra(IRequestCodes.REQUEST_FLOW, IRequestCodes.FLOW_CREATE_LOCATION_REMINDER);
                        activity.startActivity(intent);
                    }
                });
            }
        };

        // The layout must contain both card ids. If either lookup in onBuildDone returns null,
        // setOnClickListener throws a NullPointerException.
        builder.contentView(R.layout.popup_view_new_reminder);

        DialogFragment fragment = DialogFragment.newInstance(builder);
        fragment.show(activity.getSupportFragmentManager(), null);
    }

    public static void showShareDialog(final BaseActivity activity) {
        Dialog.Builder builder = new SimpleDialog.Builder(R.style.SRDialogTheme) {
            @Override
            protected void onBuildDone(final Dialog dialog) {
                // The keyboard starts hidden when the window opens. The delayed post below then
                // shows it 500 ms later, once the EditText is on screen.
                dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
                dialog.layoutParams(DrawerLayout.LayoutParams.MATCH_PARENT,
                        DrawerLayout.LayoutParams.WRAP_CONTENT);
                dialog.backgroundColor(activity.getResources().getColor(R.color.theme_primary));
                View lay_back = dialog.findViewById(R.id.pvs_back);
                View lay_send = dialog.findViewById(R.id.pvs_send);
                final EditText shareMessage = (EditText) dialog.findViewById(R.id.pvs_share_message);
                // Touching outside does not cancel the dialog, so the dialog closes only through
                // Back, Send or the system back key.
                dialog.setCanceledOnTouchOutside(false);
                shareMessage.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        SoftKeyboardUtils.showSoftKeyboard(shareMessage);
                    }
                }, 500);
                // Hiding the keyboard on dismiss covers every way of closing the dialog, not only
                // the two buttons.
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        SoftKeyboardUtils.hideSoftKeyboard(shareMessage);
                    }
                });
                lay_back.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // This delayed hide runs 500 ms after the dismiss below, on top of the
                        // hide in the dismiss listener.
                        view.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                SoftKeyboardUtils.hideSoftKeyboard(shareMessage);
                            }
                        }, 500);
                        dialog.dismiss();
                    }
                });
                lay_send.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The text is read before dismiss, and the final copy is captured for the
                        // delayed Runnable.
                        final String text = shareMessage.getText().toString();
                        SoftKeyboardUtils.hideSoftKeyboard(shareMessage);
                        dialog.dismiss();
                        // The chooser opens 400 ms after the dismiss. The message is the typed
                        // text, a newline and the app_link string, so typing "Hi" sends "Hi"
                        // followed by that link on the next line. If no activity can handle
                        // ACTION_SEND with text/plain, nothing is started and nothing is shown.
                        view.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Intent sendIntent = new Intent();
                                sendIntent.setAction(Intent.ACTION_SEND);
                                String messageText = text + "\n" + activity.getString(R.string.app_link);
                                sendIntent.putExtra(Intent.EXTRA_TEXT, messageText);
                                sendIntent.setType("text/plain");
                                if (sendIntent.resolveActivity(activity.getPackageManager()) != null) {
                                    activity.startActivity(Intent.createChooser(sendIntent, activity.getResources().getText(R.string.send_to)));
                                }
                            }
                        }, 400);
                    }
                });
            }
        };

        builder.contentView(R.layout.popup_view_share);

        DialogFragment fragment = DialogFragment.newInstance(builder);
        fragment.show(activity.getSupportFragmentManager(), null);

    }

    public static void showConfirmationDialog(final AppCompatActivity activity, CharSequence title, final ConfirmationDialogCallbacks callbacks) {
        Dialog.Builder builder = new SimpleDialog.Builder(R.style.SRDialogTheme) {
            @Override
            protected void onBuildDone(final Dialog dialog) {
                // Only this builder calls super.onBuildDone, so the library's default setup for
                // the title and actions runs before the resize.
                super.onBuildDone(dialog);
                dialog.layoutParams(DrawerLayout.LayoutParams.MATCH_PARENT,
                        DrawerLayout.LayoutParams.WRAP_CONTENT);
            }

            @Override
            public void onPositiveActionClicked(DialogFragment fragment) {
                // super runs the library's default handling of the action first. The caller's
                // callback is invoked afterwards.
                super.onPositiveActionClicked(fragment);
                callbacks.onPositiveClicked();
            }

            @Override
            public void onNegativeActionClicked(DialogFragment fragment) {
                super.onNegativeActionClicked(fragment);
                callbacks.onNegativeClicked();
            }
        };

        // No content view is set. The dialog shows only the title and two actions labelled with
        // the yes and cancel strings.
        builder.title(title)
                .positiveAction(activity.getString(R.string.yes))
                .negativeAction(activity.getString(R.string.cancel));

        DialogFragment fragment = DialogFragment.newInstance(builder);
        fragment.show(activity.getSupportFragmentManager(), null);
    }
}
