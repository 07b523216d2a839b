// Stand-in for the app's own cloud code, written from its callers (ReminderObject.sendReminder, NewRemindersIntentService).
// params: channels (array of channel names), data (object) -> a push with {alert: data} to those channels
Parse.Cloud.define('sendpush', async req => {
  const { channels, data } = req.params;
  await Parse.Push.send({ channels, data: { alert: data } }, { useMasterKey: true });
  return 'sent';
});

// The Android SDK gets no GCM/FCM token here, and Parse Server only pushes to installations that have a
// deviceToken, so give every installation a stand-in token.
Parse.Cloud.beforeSave('_Installation', req => {
  if (!req.object.get('deviceToken')) {
    req.object.set('deviceToken', 'token-' + req.object.get('installationId'));
  }
});
