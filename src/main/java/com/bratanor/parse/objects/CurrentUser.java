package com.bratanor.parse.objects;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.bratanor.application.SRApplication;
import com.bratanor.custom.objects.GraphUser;
import com.bratanor.services.SyncService;
import com.bratanor.utils.CollectionUtils;
import com.bratanor.utils.FacebookUtils;
import com.bratanor.utils.LogUtils;
import com.bratanor.utils.NetworkUtils;
import com.bratanor.utils.NotifyUtils;
import com.bratanor.utils.ParseUtils;
import com.bratanor.utils.SharedPrefsUtils;
import com.bratanor.utils.ThreadsUtils;
import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A singleton wrapper that returns Parse data<br>
 * regarding the Current User.
 *
 */
public class CurrentUser {
	private static final String TAG = CurrentUser.class.getSimpleName();
	/**
	 * All state is in static fields, so it is shared however the instance is reached.
	 */
	private static CurrentUser INSTANCE = new CurrentUser();
	
	private static GraphUser mCachedUser;
	private static List<GraphUser> mCachedFriends;
	private static boolean mHasLoadedFriends;
	
	public static final String KEY_FB_ID = "facebookId";
	
	private final static String requestFields = "fields";
	private final static String requestParameters = "id,name";

	public static CurrentUser getInstance() {
		return INSTANCE;
	}
	
	public String getDisplayName() {
		String name = SharedPrefsUtils.get("key_c_user_name", "");
		
		if(!TextUtils.isEmpty(name))
			return name;
		
		GraphUser user = getFacebookUser();
		
		if (user != null) {
			return user.getName();
		}
		return "Unknown";
	}
	
	/**
	 * Lookup order is prefs, cached Facebook user, then the Parse user's facebookId; a found id is written
	 * back to prefs, and null means no source had one.
	 */
	public String getFacebookId() {
		String id = SharedPrefsUtils.get("key_c_user_fid", "");
		
		if(!TextUtils.isEmpty(id))
			return id;
		
		GraphUser user = getFacebookUser();
		
		if (user != null){
			id = user.getId();
			SharedPrefsUtils.put("key_c_user_fid", id);				
			return id;
		}
		
		// Fall back to the id stored on the Parse user.
		try {
			// With no Parse user logged in, the resulting exception is caught below and null is
			// returned.
			id = ParseUser.getCurrentUser().getString(KEY_FB_ID);

			if (id != null) {
				SharedPrefsUtils.put("key_c_user_fid", id);				
				return id;
			}
		} catch (Exception e) {
			LogUtils.d(TAG, null, e.getMessage() + " - nothing important");
		}
		return null;
	}

	public String getImageUri() {
		String facebookId = getFacebookId();
		if (!TextUtils.isEmpty(facebookId))
			return FacebookUtils.getImageUrl(facebookId);
		return null;
	}

	
	public boolean isLoadingUserName(){
		// Each call may read prefs and the Parse user, since getFacebookId does not cache a null.
		return (CurrentUser.getInstance().getFacebookId() == null);
	}
	
	public GraphUser getFacebookUser() {
		return mCachedUser;
	}
	
	public ParseUser getParseUser() {
		return ParseUser.getCurrentUser();
	}
	
	public void cacheFacebookUser(GraphUser user) {
		mCachedUser = user;
	}
	
	public static boolean hasLoggedInInThePast(){
		return SharedPrefsUtils.get("k_is_logged_i", false);
	}
	
	// Returns true if a Parse user is logged in.
	public static boolean isLoggedInToParse(){
		return (ParseUser.getCurrentUser() != null);
	}
	
	public static boolean hasLoadedFriends(){
		return mHasLoadedFriends;
	}
	
	// Asynchronous.
	// Delivers the cached friends list to the callback, or loads it from
	// the me/friends request when nothing is cached yet.
	// When a cached list exists and there is connectivity, the list is
	// requested again to detect newly added friends.
	public synchronized void getCachedFriends(final GraphFriendsListCallback callback, boolean calledByMe) {
		
		// Calls from the login flow stay silent on an invalid token; other callers get a login
		// prompt and still receive a cached list if one exists.
		if(ParseUtils.isAccessTokenInvalid()){
			if(calledByMe)
				return;
			else{
				NotifyUtils.notifyRequestLoginToUI();
				if(CollectionUtils.isEmpty(mCachedFriends)){
					if(callback != null)
						callback.onError();
					return;
				}
			}
		}
		
		// Does app have connection?	
		final boolean hasConnectivity = NetworkUtils.hasConnectivity(SRApplication.getInstance());

		if (CollectionUtils.isEmpty(mCachedFriends)) {
			if (!hasConnectivity){
				if(callback != null)
					callback.onError();
				return;
			}
			
			GraphRequest requestFriendRequest = GraphRequest.newMyFriendsRequest(
							AccessToken.getCurrentAccessToken(),
				new GraphRequest.GraphJSONArrayCallback() {
					@Override
					public void onCompleted(final JSONArray friends,
							GraphResponse response) {
						// A null friends array is reported as onDone(null), not as onError.
						if (friends == null) {
							if (callback != null) {
								callback.onDone(null);
							}
							return;
						}
						final ArrayList<GraphUser> users = new ArrayList<GraphUser>();
						// Adds users in the first page.
						AddUsersFromArray(friends, users);
						final GraphRequest nextPageRequest = response.getRequestForPagedResults(GraphResponse.PagingDirection.NEXT);
						// The pager calls onDone once, after the last page has been fetched.
						if (nextPageRequest != null) {
							// There are more pages.
							// Will continue adding pages in background, delivering
							// results to the main callback as it goes.
							FacebookRequestPager pager = new FacebookRequestPager(
									users, nextPageRequest, callback);
							pager.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						} else {
							// This is all the users.
							if (!CollectionUtils.isEmpty(users)) {
								saveCachedFriends(users);
							}
							// Set even when the list is empty; an empty list is not cached, so the
							// next call loads again.
							mHasLoadedFriends = true;
							if (callback != null) {
								callback.onDone(users);
							}
						}
					}
				});

			Bundle params = new Bundle();
			params.putString(requestFields, requestParameters);
			requestFriendRequest.setParameters(params);
			requestFriendRequest.executeAsync();
		}
		// Callback to caller, and ask for new friends anyway if have connectivity.
		else { 
			// Repeated call:
			if (callback != null){
				// The cached list is delivered at once; later changes arrive only through
				// onFriendsAdded.
				callback.onDone(mCachedFriends);
				if (!hasConnectivity){
					return;
				}
				GraphRequest requestFriendRequest = GraphRequest.newMyFriendsRequest(
								AccessToken.getCurrentAccessToken(),
					new GraphRequest.GraphJSONArrayCallback() {
						@Override
					public void onCompleted(final JSONArray friends,
							GraphResponse response) {
						if (friends == null || response == null) {
							return;
						}
						final ArrayList<GraphUser> users = new ArrayList<GraphUser>();
						// Adds users in the first page.
						AddUsersFromArray(friends, users);
						final GraphRequest nextPageRequest = response.getRequestForPagedResults(GraphResponse.PagingDirection.NEXT);
						if (nextPageRequest != null) {
							FacebookResolverPager pager = new FacebookResolverPager(
									users, nextPageRequest, callback);
							pager.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						} 
						// This is all the users.
						else {
							if(!CollectionUtils.isEmpty(users)){
								int newSize = users.size();
								// An equal count is treated as no change, even if the members
								// differ. A logout meanwhile has cleared the cache: nothing to compare.
								if (mCachedFriends == null || newSize == mCachedFriends.size()){
									return;
								}
								// The size changed, so look for newly added friends.
								NewFriendsResolverAsync resolver = new NewFriendsResolverAsync(
										users, mCachedFriends, callback);
								resolver.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
							}
						}
					}
				});	

				Bundle params = new Bundle();
				params.putString(requestFields, requestParameters);
				requestFriendRequest.setParameters(params);
				requestFriendRequest.executeAsync();
			}
		}
	}

	// Refreshes the Facebook access token and then reloads the friends list
	// into the callback.
	public void refreshFacebookAccessToken(final GraphFriendsListCallback callback){
		
		// Off the UI thread the refresh fails at once through onError.
		if(!ThreadsUtils.isUIThread()){
			if (callback != null) {
				callback.onError();
			}
			return;
		}
		
		if(!NetworkUtils.hasConnectivity(SRApplication.getInstance())){
			if(callback != null)
				callback.onError();
			return;
		}

		final AccessTokenTracker accessTokenRefreshTracker = new AccessTokenTracker() {
			
			@Override
			protected void onCurrentAccessTokenChanged(final AccessToken oldAccessToken, final AccessToken currentAccessToken) {
				// Stopping here makes the tracker handle only the first token change after the
				// refresh.
				stopTracking();
				
				if(currentAccessToken != null){
					// Called with calledByMe false, so an invalid token still prompts the user to
					// log in.
					CurrentUser.this.getCachedFriends(callback, false);
				}
				else if (callback != null) {
					callback.onError();
				}
			}
		};

		// Tracking starts before the refresh so that the token change is not missed. A failed
		// refresh changes no token, so there the tracker is stopped and the caller told.
		accessTokenRefreshTracker .startTracking();
		AccessToken.refreshCurrentAccessTokenAsync(new AccessToken.AccessTokenRefreshCallback() {

			@Override
			public void OnTokenRefreshed(AccessToken accessToken) {
			}

			@Override
			public void OnTokenRefreshFailed(FacebookException exception) {
				accessTokenRefreshTracker.stopTracking();
				if (callback != null) {
					callback.onError();
				}
			}
		});

	}

	// Parses the name/id pairs of a Graph friends array into the list.
	public static void AddUsersFromArray(JSONArray friendsArray,
			ArrayList<GraphUser> array) {
		// Entries that fail to parse are skipped; a missing name or id becomes an empty string.
		for (int i = 0; i < friendsArray.length(); i++) {
			try {
				JSONObject user = friendsArray.getJSONObject(i);
				String name = user.optString("name");
				String id = user.optString("id");
				GraphUser friend = new GraphUser(id, name, null);
				array.add(friend);
			} catch (JSONException e) {
				LogUtils.e(TAG, "parseJsonArrayFriendsList", e);
			}

		}
	}
	
	private static void saveCachedFriends(List<GraphUser> friends){
		mCachedFriends = friends;
	}

	/**
	 * Clears the local databases and the cached user off the main thread, then logs out of Parse.
	 */
	private static class LogoutAsync extends AsyncTask<Void, Void, Void> {

		LogOutCallback mCallback;

		/**
		 * Constructor.
		 * 
		 * @param callback
		 *            A callback for when the logout process has completed.
		 */
		public LogoutAsync(LogOutCallback callback) {
			mCallback = callback;
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Remove all database entries.
			ReminderObject.clearRemindersDatabase();
			GroupObject.clearGroupsDatabase();
			LocationObject.clearLocationsDatabase();
			IgnoreListObject.clearIgnoreListDatabase();
			mCachedUser = null;
			// clean parse user data
			ParseUser.logOut();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// The caller's callback runs before the UI is notified of the logout.
			super.onPostExecute(result);
			if (mCallback != null) {
				mCallback.onLogOutFinished();
			}
			NotifyUtils.notifyLogoutCompletedToUI();
		}

	}

	/**
	 *  Clears all data cached about the current user <br>
	 *  and logs out in the background.
	 * 
	 */
	public void logout(LogOutCallback callback) {
		// Must run before LogoutAsync, which sets the cached Facebook user to null.
		ParseUtils.unSetupInstallation(CurrentUser.getInstance().getFacebookUser());

		// Friends are cleared at once; the cached user is cleared only in the background task.
		mCachedFriends = null;		
		SharedPrefsUtils.onLogout();
		LogoutAsync logoutAsync = new LogoutAsync(callback);
		logoutAsync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	public interface LogOutCallback {
		public void onLogOutFinished();
	}
	
	/**
	 * Fetches id and name, stores them, sets up the installation, caches the user, loads friends
	 * silently, reports login success and starts the initial sync.
	 */
	public void finishLogin(final ParseUser parseUser){

		LogUtils.d("yaadm", "login", "finishLogin");
		
		GraphRequest meRequest = GraphRequest.newMeRequest(
				AccessToken.getCurrentAccessToken(),
				new GraphRequest.GraphJSONObjectCallback() {
				
				@Override
					public void onCompleted(JSONObject object, GraphResponse response) {
						// With no response object the UI gets no login result at all.
						if (object == null){
							return;
						}

						LogUtils.d("yaadm", "MeResponse",
								object.toString());
						final String name = object.optString("name");
						final String id = object.optString("id");
						final GraphUser facebookUser = new GraphUser(id, name, null);
						
						if (parseUser.isNew()) {
							LogUtils.d(TAG, LogUtils.TAG_FLOW_LOGIN, "user is new");
	
							// Only new users are checked here; on failure the Parse session is
							// dropped and login is reported as failed.
							if (!parseUser.isAuthenticated()) {
								LogUtils.d(TAG, LogUtils.TAG_FLOW_LOGIN, "Parse user not authenticated");
								// Facebook login failed
								ParseUser.logOutInBackground();
								NotifyUtils.notifyLoginCompletedToUI(false);
								return;
							}
	
							// Facebook login was successful
							parseUser.put(KEY_FB_ID, id);
							parseUser.saveEventually();
						}
						
						SharedPrefsUtils.put("key_c_user_fid", id);	
						SharedPrefsUtils.put("key_c_user_name", facebookUser.getName());

						// The following actions are completed by both first-time login,
						// and also new-token-initiating logins.
						ParseUtils.setupInstallation(facebookUser);
						CurrentUser.getInstance().cacheFacebookUser(facebookUser);
						// A null callback with calledByMe true only fills the cache on a first
						// load.
						CurrentUser.getInstance().getCachedFriends(null, true);
						
						// Notifies the UI that the login has completed.
						NotifyUtils.notifyLoginCompletedToUI(true);
	
						// Initial sync: existing users download their data, new users have nothing to sync.
						if (SharedPrefsUtils.get("k_initial_sync", true)) {
							
							// Existing users download their data through SyncService; new users
							// are reported as synced at once.
							if (!parseUser.isNew()) 
							{
								SRApplication app = SRApplication.getInstance();
								app.startService(new Intent(app, SyncService.class));
							}
							else if (parseUser.isNew()) 
							{
								NotifyUtils.notifySyncCompletedToUI(true);
							}
						}
					}
				});

		Bundle parameters = new Bundle();
		parameters.putString(requestFields, requestParameters);
		meRequest.setParameters(parameters);
		meRequest.executeAsync();
	}
	
	// Logs in to Parse with Facebook and finishes the login on success.
	public void login(final FragmentActivity activity, CallbackManager callbackManager) {
		LogUtils.d("yaadm", "login", "login");
		ParseUtils.ParseFacebookLogin(activity, callbackManager,
				new LogInCallback() {

					@Override
					public void done(ParseUser user, ParseException err) {
						LogUtils.d("yaadm", "login", "login result");
						// A null user and a Parse error are both reported as a failed login.
						if (user == null || err != null) {
							LogUtils.e(TAG, LogUtils.TAG_FLOW_LOGIN, err);
							NotifyUtils.notifyLoginCompletedToUI(false);
							return;
						}
						else {
							finishLogin(user);
						}
					}
				});
	}
	
	public interface GraphFriendsListCallback {
		public void onDone(List<GraphUser> list);
		public void onError();
		public void onFriendsAdded(List<GraphUser> newFriends);
		public void onFriendsRemoved(List<GraphUser> removedFriends);
	}
	
	/**
	 * Fetches the remaining pages synchronously in the background, appending to the first page's
	 * list; it stops on a null response or when no next page remains.
	 */
	private static class FacebookRequestPager extends
			AsyncTask<Void, Void, Void> {

		GraphRequest mNextPageRequest;
		GraphFriendsListCallback mCallback;
		ArrayList<GraphUser> mUsers;

		public FacebookRequestPager(ArrayList<GraphUser> users,
				GraphRequest nextPageRequest, GraphFriendsListCallback callback) {
			mNextPageRequest = nextPageRequest;
			mCallback = callback;
			mUsers = users;
		}

		@Override
		protected Void doInBackground(Void... params) {

			while (mNextPageRequest != null) {

				GraphResponse response = mNextPageRequest.executeAndWait();
				if (response == null) {
					break;
				}
				JSONArray friends = null;
				try {
					JSONObject jsonObject = response.getJSONObject();
					friends = jsonObject != null ? jsonObject
							.getJSONArray("data") : null;
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (Exception e) {
					LogUtils.e(TAG, FacebookRequestPager.class.getSimpleName(), e);
				}
				if (friends != null) {
					AddUsersFromArray(friends, mUsers);
				}

				mNextPageRequest = response.getRequestForPagedResults(GraphResponse.PagingDirection.NEXT);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			// An empty result is not cached, but onDone is still called with it.
			if (!CollectionUtils.isEmpty(mUsers)) {
				// Cache the full list of users:
				saveCachedFriends(mUsers);

			}
			if (mCallback != null)
				mCallback.onDone(mUsers);
		}
	}

	/**
	 * Fetches the remaining pages like FacebookRequestPager, but never calls onDone and reports
	 * only additions against the cache.
	 */
	private static class FacebookResolverPager extends
			AsyncTask<Void, Void, Void> {

		GraphRequest mNextPageRequest;
		GraphFriendsListCallback mCallback;
		ArrayList<GraphUser> mUsers;

		public FacebookResolverPager(ArrayList<GraphUser> users,
				GraphRequest nextPageRequest, GraphFriendsListCallback callback) {
			mNextPageRequest = nextPageRequest;
			mCallback = callback;
			mUsers = users;
		}

		@Override
		protected Void doInBackground(Void... params) {
			while (mNextPageRequest != null) {
				GraphResponse response = mNextPageRequest.executeAndWait();
				JSONArray data = null;
				if (response != null) {
					try {
						JSONObject jsonObject = response.getJSONObject();
						data = jsonObject != null ? jsonObject
								.getJSONArray("data") : null;
					} catch (JSONException e) {
						e.printStackTrace();
					} catch (Exception e) {
						LogUtils.e(TAG, FacebookResolverPager.class.getSimpleName(), e);
					}
					if (data != null) {
						AddUsersFromArray(data, mUsers);
					}
				}

				mNextPageRequest = response.getRequestForPagedResults(GraphResponse.PagingDirection.NEXT);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (!CollectionUtils.isEmpty(mUsers)) {
				int newSize = mUsers.size();
				// Runs on the main thread and reads the shared cache at that moment; a logout
				// meanwhile has cleared it, and then there is nothing to compare.
				if (mCachedFriends == null || newSize == mCachedFriends.size())
					return;

				// Look for newly added friends asynchronously.
				NewFriendsResolverAsync resolver = new NewFriendsResolverAsync(
						mUsers, mCachedFriends, mCallback);
				resolver.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				// also adds them to the cached list on its own.
			}

		}
	}

	/**
	 * Membership uses List.contains, so it depends on GraphUser equality.
	 */
	private static class NewFriendsResolverAsync extends
			AsyncTask<Void, Void, List<GraphUser>> {

		List<GraphUser> mNewUsersList;
		List<GraphUser> mCachedUsersList;
		GraphFriendsListCallback mCallback;

		public NewFriendsResolverAsync(List<GraphUser> newUsers,
				List<GraphUser> cachedUsers,
				GraphFriendsListCallback callback) {
			mNewUsersList = newUsers;
			mCachedUsersList = cachedUsers;
			mCallback = callback;
		}

		@Override
		protected List<GraphUser> doInBackground(Void... params) {
			// Compile new friend array list:
			ArrayList<GraphUser> newFriends = new ArrayList<GraphUser>();

			for (GraphUser newUser : mNewUsersList) {
				if (!mCachedUsersList.contains(newUser)) {
					newFriends.add(newUser);
				}
			}

			return newFriends;
		}

		@Override
		protected void onPostExecute(final List<GraphUser> newFriends) {
			super.onPostExecute(newFriends);

			if (!CollectionUtils.isEmpty(newFriends)) {
				// Appends to the list it was given, which is the shared cached friends list, here
				// on the main thread, where the lists handed out by onDone are read.
				mCachedUsersList.addAll(newFriends);
				// Deliver the new friends:
				if (mCallback != null)
					mCallback.onFriendsAdded(newFriends);
			}
		}
	}

}
