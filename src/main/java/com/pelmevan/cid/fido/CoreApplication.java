package com.pelmevan.cid.fido;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.util.Log;

import android.support.multidex.MultiDexApplication;
import android.support.v4.content.LocalBroadcastManager;

import com.google.gson.Gson;

import com.qualevik.fido.client.sdk.core.IFidoSdk;
import com.qualevik.fido.client.sdk.model.UafRequestWithPolicy;
import com.qualevik.sdk.authenticator.Authenticator;
import com.qualevik.sdk.device.IXAFingerprintFactor;
import com.pelmevan.cid.fido.db.CidAccount;
import com.pelmevan.cid.fido.db.TinyDB;
import com.pelmevan.cid.fido.exception.CidFidoError;
import com.pelmevan.cid.fido.exception.CommunicationsException;
import com.pelmevan.cid.fido.exception.ServerError;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Core application helper and logic class to provide common elements. This is the base application
 * class for the application.
 */
public class CoreApplication extends MultiDexApplication {
	/**
	 * Process-wide state is held in static fields, so it is lost when the process dies. Only
	 * values written to SharedPreferences survive a restart.
	 */
	public static int userConfig;
	public static String USER_IDENTIFIER = "IdentityX_UserId";

	public static boolean  homeScreenlogoRefresh=false;

	public static boolean serverChangeRefresh=false;

	public static boolean vcardRefresh=false;
	public static boolean logoRefresh=false;
	public static boolean isLoggedin=false;
	public boolean needIdxRefresh = false;
	/**
	 * Extra passed to the LoginActivity specifying if the logout was due to the user timing out or
	 * not.
	 */
	public static String EXTRA_LOGOUT_TIMEOUT = "logoutTimeout";
	/**
	 * Extra passed to the LoginActivity specifying if the logout was performed successfully or not.
	 */
	public static String EXTRA_LOGOUT_SUCCESS = "logoutSuccess";
	/**
	 * Extra passed to the LoginActivity specifying the error code if the logout failed.
	 */
	public static String EXTRA_LOGOUT_ERROR_CODE = "logoutErrorCode";
	/**
	 * Extra passed to the LoginActivity specifying the error message of the logout failed.
	 */
	public static String EXTRA_LOGOUT_ERROR_MESSAGE = "logoutErrorMessage";

	/**
	 * Intent action name identifier for a logout broadcast event.
	 */
	public static String LOGOUT_BROADCAST_ACTION = "com.pelmevan.cid.fidosample.logout";

	/**
	 * The last logged in UID that has been successfully logged in.
	 */
	private static String loginUid;

	/**
	 * The last logged in cid profile name.
	 */
	private static String cidProfile;

	/**
	 * The application ID
	 */
	private static String appId;

	/**
	 * The current logged in session ID.
	 */
	private static String sessionId;

	/**
	 * Flag indicates the device supports FIDO capabilities.
	 */
	private static boolean fidoSupported;

	/**
	 * Flag indicates the device has an external FIDO Client installed.
	 */
	private static boolean hasExternalClient;

	/**
	 * The interface to the IdentityXServer via REST communications calls.
	 */
	private static IRelyingPartyComms relyingPartyComms;

	/**
	 * A JSON serialiser/de-serialiser
	 */
	private static Gson gson;

	/**
	 * The interface to the FIDO SDK.
	 */
	private static IFidoSdk fidoSdk;

	/**
	 * The number of milliseconds of user inactivity before the user will be automatically logged
	 * out.
	 */
	private static long LOGOUT_WAIT = 60_000 * 10;
	
	/**
	 * The countdown that logs the user out when it finishes.
	 */
	private static CountDownTimer logoutCountdown = new CountDownTimer(LOGOUT_WAIT, LOGOUT_WAIT) {
		public void onTick(long millisUntilFinished) {
		}

		// The tick interval equals the total time, so onTick has nothing to do. After LOGOUT_WAIT
		// (600,000 ms, which is 10 minutes) this runs a timeout logout. Callers must cancel and
		// start the timer through getLogoutCountdown to reset the idle period.
		public void onFinish() {
			doLogout(true);
		}
	};
	
	/**
	 * The number of milliseconds that the GPS will be left running for before being automatically
	 * shutdown.
	 */
	private static long GPS_TIMEOUT_WAIT = 60_000;

	/**
	 * The countdown that is triggered when the GPS is started to ensure it is stopped after a
	 * certain time.
	 */
	private static CountDownTimer gpsTimeoutCountdown =
			new CountDownTimer(GPS_TIMEOUT_WAIT, GPS_TIMEOUT_WAIT) {
				public void onTick(long millisUntilFinished) {
				}

				// Runs GPS_TIMEOUT_WAIT (60,000 ms) after the last startGps call.
				public void onFinish() {
					getFidoSdk().stopLocator();
				}
			};

	/**
	 * The preferences key used to store the app id
	 */
	private static String KEY_APP_ID = "currentAppId";

	/**
	 * The preferences key used to store the last logged in user
	 */
	private static String KEY_LAST_LOGGED_IN_USER_ACCOUNT = "lastLoggedInUserAccount";

	/**
	 * The preferences key used to store all the registered FIDO accounts
	 */
	private static String KEY_REGISTERED_FIDO_ACCOUNTS = "registeredFidoAccounts";

	/**
	 * The preferences key used to store the last logged in cid profile name
	 */
	private static String KEY_LAST_LOGGED_IN_CIDPROFILE = "currentCidProfile";

	/**
	 * The preferences key used to store the last logged in cid uid
	 */
	private static String KEY_LAST_LOGGED_IN_CIDUID = "currentCidUid";

	/**
	 * Reference to the user logout task.
	 */
	private static UserLogoutTask userLogoutTask;

	/**
	 * Singleton instance of the application
	 */
	private static CoreApplication singleton;

	/**
	 * Getter for the singleton instance of the application
	 *
	 * @return the singleton instance of the application
	 */
	public CoreApplication getInstance() {
		return singleton;
	}

	/**
	 * Called when the application is starting, before any other application objects have been
	 * created.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		// getInstance returns null until this line has run.
		singleton = this;
	}

	/**
	 * Sets whether the device is a supported FIDO device.
	 *
	 * @param supported true if the device supports the FIDO API.
	 */
	public static void setFIDOSupported(boolean supported) {
		fidoSupported = supported;
	}

	/**
	 * Sets whether the device has an external FIDO client installed.
	 *
	 * @param external true if the device has an external client.
	 */
	public static void setHasExternalClient(boolean external) {
		hasExternalClient = external;
	}

	/**
	 * Returns if the device has support for FIDO capabilities or not.
	 *
	 * @return true if the device supports FIDO capabilities, otherwise false.
	 */
	public static boolean isFIDOSupported() {
		return fidoSupported;
	}

	/**
	 * Returns whether the given authenticator factor is supported on this device.
	 *
	 * @return true if the factor is supported, otherwise false.
	 */
	public static boolean isFactorSupported(Authenticator.Factor factor) {
		// EYE is always reported as unsupported and FINGERPRINT is checked on the device. Every
		// other factor is reported as supported. This needs setContext to have been called.
		if (factor == Authenticator.Factor.EYE) {
			return false;
		} else if (factor == Authenticator.Factor.FINGERPRINT) {
			return IXAFingerprintFactor.isSupported(getContext(), 0);
		}
		return true;
	}

	/**
	 * Returns the JSON serialiser, creating it on first use.
	 *
	 * @return the JSON serialiser.
	 */
	private static Gson getGson() {
		// Created on first use and then reused for every later parse and serialisation.
		if (gson == null) {
			gson = new Gson();
		}
		return gson;
	}

	/**
	 * Sets a reference to the application context.
	 *
	 * @param con the application context.
	 */
	public static void setContext(Context con) {
		// Every preference helper in this class reads this context, so it must be set before any
		// of them is called.
		context = con;
	}

	/**
	 * Returns a reference to the application context.
	 *
	 */
	public static Context getContext() {
		return context;
	}

	/**
	 * The application context.
	 *
	 */
	private static Context context;

	/**
	 * Returns the relying party communications interface.
	 *
	 * @return the relying party communications interface.
	 */
	public static IRelyingPartyComms getRelyingPartyComms() {
		return relyingPartyComms;
	}

	/**
	 * Returns the logged in UID.
	 *
	 * @return the current logged in UID.
	 */
	public static String getLoginUid() {
		return loginUid;
	}

	/**
	 * Returns the last logged in cid profile name.
	 *
	 * @return the current cid profile name.
	 */
	public static String getCidProfile() {
		return cidProfile;
	}

	/**
	 * Returns the current session ID.
	 *
	 * @return the current session ID.
	 */
	public static String getSessionId() {
		return sessionId;
	}

	/**
	 * Sets the logged in UID.
	 *
	 * @param uid the logged in UID.
	 */
	public static void setLoginUid(String uid) {
		loginUid = uid;
	}

	/**
	 * commit writes synchronously, so the stored profile is on disk before the in-memory field
	 * changes.
	 */
	public static void setCidProfile(String profile) {
		SharedPreferences.Editor editor =
				PreferenceManager.getDefaultSharedPreferences(context).edit();
		editor.putString(KEY_LAST_LOGGED_IN_CIDPROFILE, profile);
		editor.commit();

		cidProfile = profile;
	}

	/**
	 * Storing null under a SharedPreferences key removes it, so getAppId returns null afterwards.
	 * The static appId field is left unchanged.
	 */
	public static void clearAppIdWithServerChanged() {
		SharedPreferences.Editor editor =
				PreferenceManager.getDefaultSharedPreferences(context).edit();
		editor.putString(KEY_APP_ID,null);
		editor.commit();
	}

	/**
	 * Returns the stored app ID.
	 *
	 * @return the app ID.
	 */
	public static String getAppId() {
		// Reads from preferences rather than the appId field, so it reflects the last committed
		// value.
		return PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_APP_ID, null);
	}

	/**
	 * Accounts are stored under "CIDACT" plus the profile name; for example, profile "work"
	 * becomes key "CIDACTwork". The list "allCIDACTS" indexes those keys.
	 */
	public static CidAccount getCidAccount(String profile , Context context) {
		TinyDB tinydb = new TinyDB(context);
		return tinydb.getObject("CIDACT" + profile, CidAccount.class);
	}

	/**
	 * Returned in index order. An index entry written twice yields that account twice.
	 */
	public static ArrayList<CidAccount> getAllCidAccounts(Context context) {
		TinyDB tinydb = new TinyDB(context);
		ArrayList<String> nodeNames = tinydb.getListString("allCIDACTS");
		ArrayList<CidAccount> notes = new ArrayList<>();
		for (String node1name : nodeNames) {
			CidAccount note = tinydb.getObject(node1name, CidAccount.class);
			notes.add(note);
		}
		return notes;
	}

	/**
	 * The name is appended to the index without checking for it first, so inserting the same
	 * profile twice duplicates it in getAllCidAccounts. Use updateCidAccount for an existing
	 * profile.
	 */
	public static void insertCidAccount(CidAccount note, Context context) {
		TinyDB tinydb = new TinyDB(context);
		tinydb.putObject("CIDACT" + note.getCidProfile(), note);

		ArrayList<String> nodeNames =tinydb.getListString("allCIDACTS");
		nodeNames.add("CIDACT" + note.getCidProfile());
		tinydb.putListString("allCIDACTS", nodeNames);

	}

	public static void deleteCidAccount(String profile, Context context) {
		TinyDB tinydb = new TinyDB(context);
		tinydb.remove("CIDACT" + profile);

		ArrayList<String> nodeNames = tinydb.getListString("allCIDACTS");
		// List.remove(Object) drops only the first occurrence, so one copy remains after a
		// duplicate insert.
		nodeNames.remove("CIDACT" + profile);
		tinydb.putListString("allCIDACTS",nodeNames);
	}


	/**
	 * Rewrites only the stored object and leaves the index alone. The profile appears in
	 * getAllCidAccounts only if it was inserted first.
	 */
	public static void updateCidAccount(CidAccount note, Context context) {
		TinyDB tinydb = new TinyDB(context);
		tinydb.putObject("CIDACT" + note.getCidProfile(), note);
	}

	/**
	 * Extracts the app ID from the given UAF policy request JSON and stores it.
	 *
	 * @param json the UAF requests with policy, as JSON.
	 */
	public static void setAppId(String json) {
		// Only the first request is read, so the JSON must hold at least one element; an empty
		// array throws. Its policy's disallowed list is cleared on the parsed object.
		UafRequestWithPolicy[] policyRequests =
				getGson().fromJson(json, UafRequestWithPolicy[].class);
		if (policyRequests != null) {
			policyRequests[0].policy.disallowed = null;
			appId = policyRequests[0].header.appID;
			SharedPreferences.Editor editor =
					PreferenceManager.getDefaultSharedPreferences(context).edit();
			editor.putString(KEY_APP_ID, appId);
			editor.commit();
		}
	}

	public static void setAppIdByRPSA(String appid) {
		appId = appid;
		SharedPreferences.Editor editor =
				PreferenceManager.getDefaultSharedPreferences(context).edit();
		editor.putString(KEY_APP_ID, appId);
		editor.commit();
	}

	public static String getCurrentCidFidoRPurl() {
		SharedPreferences sharedpref =
				PreferenceManager.getDefaultSharedPreferences(getContext());

		return sharedpref.getString("pref_cidfidorpurl", null);
	}

	public static String getRpUrlByClientEnvId(String envid, Context context){

		for (CidAccount profile : getAllCidAccounts(context)) {
			// First match wins. The method returns null when no account has this environment id.
			if ( profile.getClientEnvId().compareTo(envid) == 0 ) {
				return profile.getClientRPurl();
			}
		}
		return null;
	}

	/**
	 * Stores the argument value of the relying party communications interface.
	 *
	 * @param rpComms the relying party communications interface.
	 */
	public static void setRelyingPartyComms(IRelyingPartyComms rpComms) {
		relyingPartyComms = rpComms;
	}

	/**
	 * Stores the current session ID.
	 *
	 * @param session the session ID.
	 */
	public static void setSessionId(String session) {
		sessionId = session;
	}

	/**
	 * Derives the server preferences from rpUrl. For example, scheme https with host h, path /p and
	 * no port stores server url "h/p", port "443" and secure true. A URI without a port under any
	 * other scheme stores port "-1". Query and fragment are dropped. If parsing fails, the error
	 * is printed and nothing is stored.
	 */
	public static void setCidServerEnv(String clientEnvId, String rpUrl) {
		Log.d("CidAuthCore", String.format("SetCIDServerENV %s %s", clientEnvId, rpUrl));

		if (rpUrl != null) {
			try {
				URI rpURI = new URI(rpUrl);

				String strport = String.valueOf(rpURI.getPort());
				String strhost = rpURI.getHost();

				String fullhost = strhost + rpURI.getPath();
				String protocol = rpURI.getScheme();
				boolean secure;

				if (protocol.compareToIgnoreCase("https") == 0) {
					secure = true;
					if (rpURI.getPort() == -1) {
						strport = "443";
					}
				} else {
					secure = false;
				}

				SharedPreferences.Editor editor =
						PreferenceManager.getDefaultSharedPreferences(context).edit();

				editor.putString("pref_cidfidoenv", clientEnvId);
				editor.putString("pref_cidfidorpurl", rpUrl);

				editor.putString("pref_server_url", fullhost);
				editor.putString("pref_server_port", strport);
				editor.putBoolean("pref_server_secure", secure);
				editor.commit();

			} catch (URISyntaxException e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * Same derivation as setCidServerEnv, with the environment id fixed to "DEFAULT".
	 */
	public static void setSponsorCidEnv(String rpUrl) {
		Log.d("CidAuCore", String.format("SetCIDServerENV %s %s", "DEFAULT", rpUrl));

		if (rpUrl != null) {
			try {
				URI rpURI = new URI(rpUrl);

				String strport = String.valueOf(rpURI.getPort());
				String strhost = rpURI.getHost();

				String fullhost = strhost + rpURI.getPath();
				String protocol = rpURI.getScheme();
				boolean secure;

				if (protocol.compareToIgnoreCase("https") == 0) {
					secure = true;
					if (rpURI.getPort() == -1) {
						strport = "443";
					}
				} else {
					secure = false;
				}

				SharedPreferences.Editor editor =
						PreferenceManager.getDefaultSharedPreferences(context).edit();

				editor.putString("pref_cidfidoenv", "DEFAULT");
				editor.putString("pref_cidfidorpurl", rpUrl);

				editor.putString("pref_server_url", fullhost);
				editor.putString("pref_server_port", strport);
				editor.putBoolean("pref_server_secure", secure);
				editor.commit();

			} catch (URISyntaxException e) {
				e.printStackTrace();
			}

		}
	}

	public static void setCidServerEnvByCidProfile(String cidprofile, Context context) {

		// Applies the first account whose profile name matches. If none matches, the stored server
		// settings stay unchanged.
		for (CidAccount profile : getAllCidAccounts(context)) {
			if ( profile.getCidProfile().compareTo(cidprofile) == 0 ) {
				//found, now retrieve its detail info, including envid and rp url
				CoreApplication.setCidServerEnv(profile.getClientEnvId(), profile.getClientRPurl());

				break;
			}
		}

	}

	/**
	 * Returns the current CID server environment ID.
	 *
	 */
	public static String getCidServerEnv() {
		SharedPreferences sharedpref =
				PreferenceManager.getDefaultSharedPreferences(getContext());

		// Falls back to the bundled default environment when none has been stored.
		return sharedpref.getString("pref_cidfidoenv", getDefaultCidServerEnv());
	}

	public static String getCidServerRPUrl() {
		SharedPreferences sharedpref =
				PreferenceManager.getDefaultSharedPreferences(getContext());

		return sharedpref.getString("pref_cidfidorpurl", null);
	}

	public static String getDefaultCidServerEnv() {
		return getContext().getResources().getString(R.string.default_server_env);
	}

	public static IFidoSdk getFidoSdk() {
		return fidoSdk;
	}

	public static void setFidoSdk(IFidoSdk sdk) {
		fidoSdk = sdk;
	}

	public static CountDownTimer getLogoutCountdown() {
		return logoutCountdown;
	}

	public static CountDownTimer getGpsTimeoutCountdown() {
		return gpsTimeoutCountdown;
	}

	/**
	 * There is no duplicate check, so adding a uid twice stores it twice.
	 * removeRegisteredFidoAccount removes one copy per call.
	 */
	public static void addRegisteredFidoAccount(String uid) {
		String[] registeredUsers = getRegisteredFidoAccounts();
		List<String> userList = new ArrayList<String>();
		if (registeredUsers != null) {
			userList.addAll(Arrays.asList(registeredUsers));
		}
		userList.add(uid);
		storeRegisteredFidoAccounts(userList);
	}

	public static boolean removeRegisteredFidoAccount(String uid) {
		String[] registeredUsers = getRegisteredFidoAccounts();
		// Returns false when nothing is stored. Otherwise the list is written back even when uid
		// was not in it.
		if (registeredUsers == null) {
			return false;
		}
		List<String> userList = new ArrayList<String>();
		userList.addAll(Arrays.asList(registeredUsers));
		boolean removed = userList.remove(uid);
		storeRegisteredFidoAccounts(userList);
		return removed;
	}

	public static String[] getRegisteredFidoAccounts() {
		String json = PreferenceManager.getDefaultSharedPreferences(context)
				.getString(KEY_REGISTERED_FIDO_ACCOUNTS, null);
		if (json == null) {
			return null;
		}
		return getGson().fromJson(json, String[].class);
	}

	public static void clearRegisteredFidoAccounts() {
		SharedPreferences.Editor editor =
				PreferenceManager.getDefaultSharedPreferences(context).edit();
		editor.remove(KEY_REGISTERED_FIDO_ACCOUNTS);
		// apply updates the in-memory preferences at once and writes to disk later, so reads right
		// after this already see the removal.
		editor.apply();
	}

	/**
	 * Cancel then start, so the locator stops 60 s after the most recent call. Does nothing while
	 * no SDK is set.
	 */
	public static void startGps() {
		if (getFidoSdk() != null) {
			getFidoSdk().startLocator(null);
			getGpsTimeoutCountdown().cancel();
			getGpsTimeoutCountdown().start();
		}
	}

	public static boolean hasExternalClient() {
		return hasExternalClient;
	}

	private static void storeRegisteredFidoAccounts(List<String> users) {
		String json = getGson().toJson(users.toArray(new String[users.size()]));
		SharedPreferences.Editor editor =
				PreferenceManager.getDefaultSharedPreferences(context).edit();
		editor.putString(KEY_REGISTERED_FIDO_ACCOUNTS, json);
		editor.apply();
	}

	public static void doLogout(boolean timeout) {
		Log.d("CidFido", "doLogout with timeout: " + timeout);
		// Only one logout runs at a time. Calls made while a task is pending are dropped, along
		// with their timeout flag. The reference is cleared in onPostExecute and onCancelled.
		if (userLogoutTask == null) {
			userLogoutTask = new UserLogoutTask(timeout);
			userLogoutTask.execute();
		}
	}

	/**
	 * An asynchronous task that is used to asynchronously log the user out by deleting the session
	 */
	public static class UserLogoutTask extends
			AsyncTask<Void, Void, ServerOperationResult<Boolean>> {
		private final boolean timeout;

		public UserLogoutTask(boolean timeout) {
			Log.d("CidFido", "init UserLogoutTask with timeout: " + timeout);
			this.timeout = timeout;
		}

		@Override
		protected void onCancelled() {
			userLogoutTask = null;
		}

		@Override
		protected ServerOperationResult<Boolean> doInBackground(Void... params) {
			ServerOperationResult<Boolean> result;

			try {

				Log.d("CidFido", "Call deleteSession()");
				// Uses whatever session id is current when the background thread runs, not when
				// the task was created.
				getRelyingPartyComms().deleteSession(sessionId);

				result = new ServerOperationResult<>(true);

			} catch (ServerError e) {
				result = new ServerOperationResult<>(e.getError());
			} catch (CommunicationsException e) {
				result = new ServerOperationResult<>(e.getError());
			}

			return result;
		}

		@Override
		protected void onPostExecute(final ServerOperationResult<Boolean> result) {
			Log.d("CidFido", "deleteSession() complete with timeout: " + timeout);
			// Cleared before the broadcast, so a receiver may start a new logout.
			userLogoutTask = null;

			Intent intent = new Intent(LOGOUT_BROADCAST_ACTION);
			intent.putExtra(EXTRA_LOGOUT_TIMEOUT, timeout);

			// Success means the session is gone. A server reply of expired or unknown session
			// counts as logged out too, so only other errors carry an error code and message.
			if (result.isSuccessful()) {
				Log.d("CidFido", "deleteSession() Success");
				intent.putExtra(EXTRA_LOGOUT_SUCCESS, true);
			}
			else if (result.getError().getCode() == CidFidoError.EXPIRED_SESSION.getCode()
					|| result.getError().getCode() ==
					CidFidoError.UNKNOWN_SESSION_IDENTIFIER.getCode()){
				Log.d("CidFido", "deleteSession() Failed with expired session so success");
				intent.putExtra(EXTRA_LOGOUT_SUCCESS, true);
			}
			else {
				Log.d("CidFido", "deleteSession() Failed. Code: " + result.getError().getCode() +
						", Message: " + result.getError().getMessage());
				intent.putExtra(EXTRA_LOGOUT_SUCCESS, false);
				intent.putExtra(EXTRA_LOGOUT_ERROR_CODE, result.getError().getCode());
				intent.putExtra(EXTRA_LOGOUT_ERROR_MESSAGE, result.getError().getMessage());
			}

			Log.d("CidFido", "Broadcast logout intent.");
			// Every broadcast carries the timeout flag and the success flag. The error code and
			// message are present only on failure.
			LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
		}
	}
}
