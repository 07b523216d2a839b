/*
 * Settings screen that stores user choices in shared preferences and shows them back. Three
 * checkboxes each write a boolean key when they change, and each row container toggles its
 * checkbox, so a tap anywhere on the row goes through the same listener; onResume loads the three
 * flags back into the boxes. The notification sound row opens the system ringtone picker, and
 * onActivityResult stores the picked URI and title before the label is refreshed. The screen also
 * shows the app version and profile picture, opens the ignore list, and logs out after a
 * confirmation dialog.
 */
package com.bratanor.fragments;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bratanor.activities.ActivityIgnoreList;
import com.bratanor.application.SRApplication;
import com.bratanor.base.BaseFragment;
import com.bratanor.parse.objects.CurrentUser;
import com.bratanor.socialreminder.R;
import com.bratanor.utils.ActivityUtils;
import com.bratanor.utils.FacebookUtils;
import com.bratanor.utils.LogUtils;
import com.bratanor.utils.NotificationUtils;
import com.bratanor.utils.PicassoUtils;
import com.bratanor.utils.SharedPrefsUtils;
import com.bratanor.utils.SoundUtils;
import com.rey.material.app.Dialog;
import com.rey.material.app.DialogFragment;
import com.rey.material.app.SimpleDialog;
import com.rey.material.widget.CheckBox;

/**
 * Fragment used to show the User the settings fragment.
 */
public class FragmentMainSettings extends BaseFragment
{
  private static final String TAG = "FragmentMainSettings";

  // Request code of the notification sound picker
  private final int REQUEST_SELECT_NOTIFICATION_SOUND = 5;

  View mShowLocationNotificationContainer;

  CheckBox mShowLocationNotificationCheckBox;

  TextView mNotificationSoundName;

  TextView mVersion;

  ViewGroup mIgnoreButton;

  private View mLogoutButton;

  CheckBox mNotifyOnNewReminder;

  View mNotifyOnNewReminderContainer;

  CheckBox mVibrate;

  View mVibrateContainer;

  View mSelectNotificationButton;

  ImageView mProfilePictureView;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    return onCreateView(inflater, container, R.layout.fragment_main_settings);
  }

  @Override
  public void preUiInit()
  {

  }

  @Override
  protected void onNewIntentReceived(Intent intent)
  {
    intent.getIntExtra("com.bratanor.action", -1);
  }

  @Override
  public void initUiViews()
  {
    mShowLocationNotificationContainer = thisView.findViewById(R.id.smf_show_location_notification_container);
    mShowLocationNotificationCheckBox = (CheckBox) thisView.findViewById(R.id.smf_show_location_notification);
    mNotificationSoundName = (TextView) thisView.findViewById(R.id.sf_notification_sound_name);
    mVersion = (TextView) thisView.findViewById(R.id.fms_version);
    mIgnoreButton = (ViewGroup) thisView.findViewById(R.id.sf_ignore_button);
    mLogoutButton = thisView.findViewById(R.id.fms_logout);
    mNotifyOnNewReminder = (CheckBox) thisView.findViewById(R.id.sf_sw_notify_new_reminder);
    mNotifyOnNewReminderContainer = thisView.findViewById(R.id.sf_sw_notify_new_reminder_container);
    mVibrate = (CheckBox) thisView.findViewById(R.id.sf_sw_vibrate);
    mVibrateContainer = thisView.findViewById(R.id.sf_sw_vibrate_container);
    mSelectNotificationButton = thisView.findViewById(R.id.sf_notification_sound);
    mProfilePictureView = (ImageView) thisView.findViewById(R.id.fms_selection_profile_pic);
  }

  @Override
  public void initUILooks()
  {

  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    super.onActivityResult(requestCode, resultCode, data);

    // A cancelled picker leaves the stored sound unchanged.
    if (resultCode == Activity.RESULT_OK)
    {
      if (requestCode == REQUEST_SELECT_NOTIFICATION_SOUND)
      {
        // The system picker returns a null URI here when silence is chosen, which the else branch
        // stores as an empty URI with the "none" name.
        Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
        if (uri != null)
        {
          String uriString = uri.toString();
          if(!TextUtils.isEmpty(uriString))
          {
            SharedPrefsUtils.put("k_notification_sound_uri", uriString);
            SRApplication application = SRApplication.getInstance();
            // The title comes from the Ringtone for the picked URI; an empty title is stored as
            // the unknown string instead.
            Ringtone ringtone = RingtoneManager.getRingtone(application, uri);

            String ringtoneTitle = ringtone.getTitle(application);
            if(!TextUtils.isEmpty(ringtoneTitle))
            {
              SharedPrefsUtils.put("k_notification_sound_name", ringtoneTitle);
            }
            else
            {
              SharedPrefsUtils.put("k_notification_sound_name", getString(R.string.unknown_str));
            }
          }
        }
        else
        {
          SharedPrefsUtils.put("k_notification_sound_uri", "");
          SharedPrefsUtils.put("k_notification_sound_name", getString(R.string.none));
        }
      }
    }

    updateNotificationSoundName();
  }

  @Override
  public void initUiFunctionality()
  {
    // The label is filled on setup so the current sound shows before any pick.
    updateNotificationSoundName();

    mSelectNotificationButton.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        FragmentActivity activity = getActivity();
        if(activity == null) return;

        Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "Select Sound");

        String currentRingtoneUri = SharedPrefsUtils.get("k_notification_sound_uri", "");
        // Preselects the stored sound in the picker; when none is stored a null existing URI is
        // sent instead.
        if(!TextUtils.isEmpty(currentRingtoneUri))
        {
          Uri uri = Uri.parse(currentRingtoneUri);
          intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, uri);
        }
        else
        {
          intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, (Uri) null);
        }

        PackageManager packageManager = activity.getPackageManager();
        // The picker starts only if some activity handles it; otherwise the tap does nothing.
        if (intent.resolveActivity(packageManager) != null)
        {
          startActivityForResult(intent, REQUEST_SELECT_NOTIFICATION_SOUND);
        }
      }
    });

    mIgnoreButton.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        Intent intent = new Intent(getActivity(), ActivityIgnoreList.class);
        startActivity(intent);
      }
    });

    mLogoutButton.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        showDialogLogoutConfirmation();
      }
    });

    setVersionText();

    // Each change both saves key_fhlon and passes the flag to NotificationUtils, so the stored
    // value and the notification setting change together.
    mShowLocationNotificationCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
    {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
      {
        SharedPrefsUtils.put("key_fhlon", isChecked);

        NotificationUtils.setEnableLocationOffNotification(isChecked);
      }
    });

    mShowLocationNotificationContainer.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        // A tap on the row flips the box, which runs the listener above; both paths save the same
        // key.
        mShowLocationNotificationCheckBox.setChecked(!mShowLocationNotificationCheckBox.isChecked());
      }
    });

    mVibrate.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
    {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
      {
        // Stored under ks_vibrate, which onResume reads with a default of true.
        SharedPrefsUtils.put("ks_vibrate", isChecked);
      }
    });

    mVibrateContainer.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        mVibrate.setChecked(!mVibrate.isChecked());
      }
    });

    mNotifyOnNewReminder.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
    {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
      {
        // Stored under ks_setshownotificationonnewreminder, which onResume reads with a default of
        // false.
        SharedPrefsUtils.put("ks_setshownotificationonnewreminder", isChecked);
      }
    });

    mNotifyOnNewReminderContainer.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        mNotifyOnNewReminder.setChecked(!mNotifyOnNewReminder.isChecked());
      }
    });
  }

  /**
   * Method used to update the notification sound name.
   */
  public void updateNotificationSoundName()
  {
    mNotificationSoundName.setText(SoundUtils.getDefaultNotificationSoundName());
  }

  @Override
  public void onResume()
  {
    super.onResume();

    // Defaults when nothing is stored: new-reminder notices off, vibrate on, location-off notice
    // on. Setting a box here can fire its change listener, which writes the same value back and,
    // for the location box, calls NotificationUtils again.
    boolean doShowNotificationsOnNewReminder = SharedPrefsUtils.get("ks_setshownotificationonnewreminder", false);
    mNotifyOnNewReminder.setChecked(doShowNotificationsOnNewReminder);

    boolean isFlagVibratePossible = SharedPrefsUtils.get("ks_vibrate", true);
    mVibrate.setChecked(isFlagVibratePossible);


    boolean shouldLocationOffNotificationBeDisplayed = SharedPrefsUtils.get("key_fhlon", true);
    mShowLocationNotificationCheckBox.setChecked(shouldLocationOffNotificationBeDisplayed);


  }

  /**
   * Method used to show the logout confirmation Dialog for the User with a response method to click on one of the buttons.
   */
  private void showDialogLogoutConfirmation()
  {
    // No dialog is built while the fragment is not visible.
    if(!isVisible()) return;

    Dialog.Builder builder = new SimpleDialog.Builder(R.style.SRDialogTheme)
    {
      @Override
      protected void onBuildDone(Dialog dialog)
      {
        // Stretches the dialog to full width with its height fitting the content.
        dialog.layoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      }

      @Override
      public void onPositiveActionClicked(DialogFragment fragment)
      {
        super.onPositiveActionClicked(fragment);
        // The login screen is started only after logout reports that it has finished.
        CurrentUser.getInstance().logout(new CurrentUser.LogOutCallback()
        {
          @Override
          public void onLogOutFinished()
          {
            ActivityUtils.startLoginActivity(getActivity());
          }
        });
      }

      @Override
      public void onNegativeActionClicked(DialogFragment fragment)
      {
        super.onNegativeActionClicked(fragment);
      }
    };

    ((SimpleDialog.Builder)builder).title(getString(R.string.should_logout_q))
        .positiveAction(getString(R.string.yes))
        .negativeAction(getString(R.string.no));
    // The dialog fragment wraps the builder configured just above, whose title and actions are
    // reached through the SimpleDialog.Builder cast, and is shown with no tag.
    DialogFragment fragment = DialogFragment.newInstance(builder);

    fragment.show(getFragmentManager(), null);
  }

  /**
   * Method used set the application version
   */
  private void setVersionText()
  {
    // Shows "v" before versionName, so a versionName of 2.1 reads "v2.1"; if the package can't be
    // found the error is logged and the text stays as it was.
    try
    {
      PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
      String version = pInfo.versionName;
      mVersion.setText("v"+version);
    }
    catch (PackageManager.NameNotFoundException e)
    {
      LogUtils.e(getTag(), null, e);
    }
  }

  @Override
  public void postUiInit()
  {
    // The user id defaults to an empty string when none is stored; PicassoUtils gets the activity,
    // the built image URL, the image view and no_fb_img.
    String userId = SharedPrefsUtils.get("key_c_user_fid", "");
    String imageUrl = FacebookUtils.getImageUrl(userId);
    PicassoUtils.load(getActivity(), imageUrl, mProfilePictureView, null, R.drawable.no_fb_img, true);
  }

  @Override
  public void onKeyboardShown()
  {
    super.onKeyboardShown();
  }

  @Override
  public void onKeyboardHidden()
  {
    super.onKeyboardHidden();
  }

  @Override
  public void onVisibilityChanged(boolean isVisibleToUser)
  {
    super.onVisibilityChanged(isVisibleToUser);
  }
}
