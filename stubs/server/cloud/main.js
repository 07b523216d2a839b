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

// Parse's query rules on array fields, which the PostgreSQL storage of parse-server does not follow: equality with a
// value means "the array contains it", and "not equal" also matches objects where the array is missing. The app's
// sync queries reminders this way (recipients_ids == me, deleted_users_list != me), so such clauses are rewritten.
function arrayRules(where, arrayFields) {
  const clauses = [];
  for (const key of Object.keys(where)) {
    const value = where[key];
    if (key === '$or' || key === '$and') {
      value.forEach(sub => arrayRules(sub, arrayFields));
    } else if (arrayFields.includes(key) && typeof value !== 'object') {
      where[key] = { $all: [value] };
    } else if (arrayFields.includes(key) && value && value.$ne !== undefined && typeof value.$ne !== 'object') {
      delete where[key];
      clauses.push({ $or: [{ [key]: { $exists: false } }, { [key]: { $ne: value.$ne } }] });
    }
  }
  if (clauses.length) {
    where.$and = (where.$and || []).concat(clauses);
  }
}

Parse.Cloud.beforeFind('ReminderObject', async req => {
  const schema = await new Parse.Schema('ReminderObject').get({ useMasterKey: true });
  const arrayFields = Object.keys(schema.fields).filter(name => schema.fields[name].type === 'Array');
  arrayRules(req.query._where, arrayFields);
  return req.query;
});
