/*
 * Stores a named place as a Parse row holding the creator's id and name, a geo point and a label.
 * getSuggestionsForRecipients asks the server for places made by the given recipients.
 * getMySuggestions and isLocationExists read only the local datastore, which syncMyLocationObjects
 * fills page by page with the current user's places. saveLocationToServer sets an ACL and writes
 * one place, and clearLocationsDatabase unpins the local copies.
 */
package com.bratanor.parse.objects;

import com.google.android.gms.maps.model.LatLng;
import com.bratanor.custom.objects.FriendObject;
import com.bratanor.services.SyncService;
import com.bratanor.utils.CollectionUtils;
import com.bratanor.utils.LogUtils;
import com.parse.CountCallback;
import com.parse.FindCallback;
import com.parse.ParseACL;
import com.parse.ParseClassName;
import com.parse.ParseException;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.util.ArrayList;
import java.util.List;

@ParseClassName("LocationObject")
public class LocationObject extends ParseObject {

    private static final String FIELD_LO_CREATOR_ID = "LocationObjectCreator";
    private static final String FIELD_LO_CREATOR_NAME = "LocationObjectCreatorName";
    private static final String FIELD_LO_LOCATION = "LocationObjectLocation";
    private static final String FIELD_LO_LOCATION_NAME = "LocationObjectLocationName";

    /**
     * Paging state shared by the recursive syncMyLocationObjects calls. While it is null, the next
     * call starts a new run at the first page.
     */
    private static ParseQuery<LocationObject> query;
    private static final String TAG = LocationObject.class.getSimpleName();

    private static ParseQuery<LocationObject> getQuery() {
        return ParseQuery.getQuery(TAG);
    }

    public void setCreatorId(String creatorId) {
        put(FIELD_LO_CREATOR_ID, creatorId);
    }

    public String getCreatorId() {
        return getString(FIELD_LO_CREATOR_ID);
    }

    public void setCreatorName(String creatorName) {
        put(FIELD_LO_CREATOR_NAME, creatorName);
    }

    public String getCreatorName() {
        return getString(FIELD_LO_CREATOR_NAME);
    }

    public void setLocationName(String locationName) {
        put(FIELD_LO_LOCATION_NAME, locationName);

    }

    public String getLocationName() {
        return getString(FIELD_LO_LOCATION_NAME);
    }

    public LatLng getLocation() {
        ParseGeoPoint geoPoint = getParseGeoPoint(FIELD_LO_LOCATION);
        // A row without a point yields null rather than a LatLng.
        if (geoPoint == null)
            return null;

        return new LatLng(geoPoint.getLatitude(), geoPoint.getLongitude());
    }

    public void setLocation(LatLng latLan) {
        // Copies the LatLng into a ParseGeoPoint, so latLan must not be null.
        ParseGeoPoint location = new ParseGeoPoint();
        location.setLatitude(latLan.latitude);
        location.setLongitude(latLan.longitude);
        put(FIELD_LO_LOCATION, location);
    }

    public static void getSuggestionsForRecipients(ArrayList<FriendObject> recipients, FindCallback<LocationObject> findCallback) {

        if (CollectionUtils.isEmpty(recipients)) {
            // Null or empty recipients get an empty list and no error at once, without any query.
            findCallback.done(CollectionUtils.<LocationObject> getEmptyList(), null);

        } else {
            ArrayList<String> ids = new ArrayList<String>();
            for (FriendObject friend : recipients) {
                // The current user's own id is skipped, so the results are other people's places.
                // This query goes to the server, not to the local store.
                if (!friend.getId().equals(CurrentUser.getInstance().getFacebookId()))
                    ids.add(friend.getId());
            }

            ParseQuery<LocationObject> query = getQuery();
            query.whereContainedIn(FIELD_LO_CREATOR_ID, ids);
            query.findInBackground(findCallback);
        }
    }

    public static void getMySuggestions(FindCallback<LocationObject> findCallback) {
        ParseQuery<LocationObject> query = getQuery();
        query.fromLocalDatastore();
        // Returns every pinned location, which after a sync includes the current user's own
        // places.
        query.findInBackground(findCallback);
    }

    public static void isLocationExists(LatLng latlan, CountCallback callback) {
        if (latlan == null) {
            // A null point is reported as a count of 1 without any query, so callers that test for
            // a positive count treat it as already present.
            callback.done(1, null);
            return;
        }

        ParseGeoPoint location = new ParseGeoPoint();
        location.setLatitude(latlan.latitude);
        location.setLongitude(latlan.longitude);

        ParseQuery<LocationObject> query = getQuery();
        query.fromLocalDatastore();
        // Both corners of the box are the same point, so the box spans only the given coordinates.
        query.whereWithinGeoBox(FIELD_LO_LOCATION, location, location);
        query.countInBackground(callback);
    }

    public void saveLocationToServer(boolean publicReadable) {

        // Only the creator can write. Public read is granted only when publicReadable is true.
        ParseACL acl = new ParseACL(ParseUser.getCurrentUser());
        if (publicReadable) {
            // other people can read the location
            // but only its creator can edit/delete it
            acl.setPublicReadAccess(true);
        } else {
            acl.setPublicReadAccess(false);

        }
        acl.setPublicWriteAccess(false);
        setACL(acl);

        saveInBackground(new SaveCallback() {

            @Override
            public void done(ParseException e) {
                if (e != null)
                    saveEventually();
            }
        });
    }

    public static boolean syncMyLocationObjects(SyncService syncService) {
        // The static query persists across recursive calls and is cleared after a page shorter
        // than the limit, or an error.
        if (query == null) {
            String creator = CurrentUser.getInstance().getFacebookId();
            query = getQuery();
            // The creator filter uses the current user's Facebook id, read once when a run starts.
            query.whereEqualTo(FIELD_LO_CREATOR_ID, creator);
            query.setLimit(1000);
        }

        List<LocationObject> results = null;

        try {
            results = query.find();
        } catch (com.parse.ParseException e) {
            LogUtils.e(TAG, LogUtils.TAG_FETCH_LOCATION_LIST, e);
            query = null;
            return false;
        }

        if (!CollectionUtils.isEmpty(results)) {
            try {

                ParseObject.pinAll(results);

            } catch (com.parse.ParseException e) {
                LogUtils.e(TAG, LogUtils.TAG_SAVE_LOCATION_TO_LOCAL_DB, e);
                query = null;
                return false;
            }
        }

        // For example, a page of 1000 rows moves skip to 1000 and calls again, while a later page
        // of 0 to 999 rows ends the run.
        if (results.size() == query.getLimit()) {
            query.setSkip(query.getSkip() + query.getLimit());

            return syncMyLocationObjects(syncService);
        } else {

            query = null;

            return true;
        }
    }

    public static void clearLocationsDatabase() {

        try {
            // An unpin failure is only printed, so callers cannot tell whether local copies
            // remain.
            LocationObject.unpinAll();
        } catch (ParseException e) {
            e.printStackTrace();
        }

    }

}
