package com.bravivik.protocols.mqtt.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;

import com.bravivik.protocols.mqtt.impl.MqttConnectOptions;
import com.bravivik.protocols.mqtt.impl.MqttException;
import com.bravivik.protocols.mqtt.impl.MqttMessage;
import com.bravivik.protocols.mqtt.impl.MqttPersistenceException;
import com.bravivik.protocols.mqtt.impl.MqttTopic;
import com.bravivik.protocols.mqtt.impl.paho.PahoMqttClientFactory;
import com.bravivik.protocols.mqtt.interfaces.IMqttCallback;
import com.bravivik.protocols.mqtt.interfaces.IMqttClient;
import com.bravivik.protocols.mqtt.interfaces.IMqttClientFactory;
import com.bravivik.protocols.mqtt.interfaces.IMqttConnectOptions;
import com.bravivik.protocols.mqtt.interfaces.IMqttMessage;
import com.bravivik.protocols.mqtt.interfaces.IMqttPersistence;
import com.bravivik.protocols.mqtt.interfaces.IMqttTopic;
import com.gardarex.phonegap.plugin.backgroundservice.sample.EncryptTest;
import com.sf.intercelcloud.Profiles;

import java.io.File;
import java.lang.ref.WeakReference;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.chromium.ui.R;
import org.json.JSONException;
import org.json.JSONObject;

public class MqttService extends Service implements IMqttCallback {

	/**
	 * The ordinal of each constant is broadcast as MQTT_STATUS_CODE, so the order matters.
	 */
	public enum ConnectionStatus {
		INITIAL, CONNECTING, CONNECTED, NOTCONNECTED_WAITINGFORINTERNET, NOTCONNECTED_USERDISCONNECT, NOTCONNECTED_DATADISABLED, NOTCONNECTED_UNKNOWNREASON
	}

	// this is the log tag
	public String TAG = "bravivik";

	// the broker hostname and port we will be connecting to
	private String brokerHostName = "";
	private List<IMqttTopic> topics = new ArrayList<IMqttTopic>();
	private int brokerPortNumber = 13579;

	private IMqttPersistence usePersistence = null;
	private boolean cleanStart = true;

	// how often the app will ping the server to keep the connection alive
	private short keepAliveSeconds = 20;

	// MQTT username
	private String username = "YOUR_MQTT_USERNAME";
	// MQTT password
	private char[] password = "YOUR_MQTT_PASSWORD".toCharArray();

	// you shouldn't need to change these
	public static final String APP_ID = "com.bravivik.services.mqtt";
	/**
	 * Filled lazily by getClientId and then reused.
	 */
	private String mqttClientId = null;

	// constants used to notify the Activity UI of received messages
	public static final String MQTT_MSG_RECEIVED_INTENT = APP_ID
			+ ".MSGRECVD";
	public static final String MQTT_MSG_RECEIVED_TOPIC = APP_ID
			+ ".MSGRECVD_TOPIC";
	public static final String MQTT_MSG_RECEIVED_MSG = APP_ID
			+ ".MSGRECVD_MSG";
	public static final String MQTT_PUBLISH_MSG_INTENT = APP_ID
			+ ".SENDMSG";
	public static final String MQTT_PUBLISH_MSG_TOPIC = APP_ID
			+ ".SENDMSG_TOPIC";
	public static final String MQTT_PUBLISH_MSG = APP_ID
			+ ".SENDMSG_MSG";

	// constant used internally to schedule the next ping event
	public static final String MQTT_PING_ACTION = APP_ID + ".PING";

	// constant used to notify the Activity UI of connection status updates
	public static final String MQTT_STATUS_INTENT = APP_ID
			+ ".STATUS";
	public static final String MQTT_STATUS_CODE = APP_ID
			+ ".STATUS_CODE";
	public static final String MQTT_STATUS_MSG = APP_ID
			+ ".STATUS_MSG";

	// note that MQTT also requires a Client ID to be set, but we generate it
	// automatically
	// to make the code a bit more portable
	public static final int MAX_MQTT_CLIENTID_LENGTH = 22;

	// constants for notifying the user about some events via the Notification
	// area of their device
	public static final int MQTT_NOTIFICATION_ONGOING = 1;
	public static final int MQTT_NOTIFICATION_UPDATE = 2;

	// all the classes the service uses for connecting to, and receiving
	// data from, the broker
	private IMqttClientFactory mqttClientFactory;
	private IMqttClient mqttClient = null;
	private NetworkConnectionIntentReceiver netConnReceiver;
	private PingSender pingSender;

	private Profiles profilesObj;
	private ExecutorService executor;
	private Timer timer;

	public static final String PREFS_NAME = "NativeStorage";
	private SharedPreferences sharedPref;
	private SharedPreferences.Editor editor;
	// Binder given to clients
	private LocalBinder<MqttService> mBinder;

	private ConnectionStatus connectionStatus = ConnectionStatus.INITIAL;
	private Timestamp connectionStatusChangeTime;

	/************************************************************************/
	/* METHODS - core Service lifecycle methods */
	/************************************************************************/

	@Override
	public void onCreate() {
		super.onCreate();
		initLog();
		// This sets connectionStatusChangeTime before any status broadcast reads it.
		changeStatus(ConnectionStatus.INITIAL);

		mBinder = new LocalBinder<MqttService>(this);
		brokerHostName = "mqtt-broker.example";

		checkProfiles();
		mqttClientFactory = new PahoMqttClientFactory();

		executor = Executors.newFixedThreadPool(2);
	}

	/**
	 * @param intent
	 *            startId
	 */
	@Override
	@Deprecated
	public void onStart(final Intent intent, final int startId) {
		Log.i(TAG, "onStart: intent=" + intent + ", startId=" + startId);
		doStart(intent, startId);
	}

	/**
	 * @param intent
	 *            flags startId
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags,
			final int startId) {
		Log.i(TAG, "onStartCommand: intent=" + intent + ", flags=" + flags
				+ ", startId=" + startId);
		doStart(intent, startId);

		return Service.START_STICKY;
	}

	/**
	 * Creates the client if needed and runs the start handling on the
	 * executor.
	 */
	private void doStart(final Intent intent, final int startId) {
		// ensure the client object is created
		initMqttClient();

		executor.submit(new Runnable() {
			@Override
			public void run() {
				Log.i(TAG, "doStart running");
				// do most of the start up work in a separate thread
				handleStart(intent, startId);
			}
		});

	}

	protected void onConnect() {
		resetProfilesStates();
	}

	/**
	 * The executor has two threads. Being synchronized, two start requests cannot run a connect at
	 * the same time.
	 */
	synchronized void handleStart(Intent intent, int startId) {
		Log.i(TAG, "handleStart");
		if (mqttClient == null) {
			Log.i(TAG, "handleStart: mqttClient == null");
			stopSelf();
		} else {
			// if the user explicitly disconnected, don't reconnect
			if (connectionStatus == ConnectionStatus.NOTCONNECTED_USERDISCONNECT) {
				resetProfilesStates();
				setSharedPreference("serviceConnected", "false");
			}

			// don't try connecting unless background data is enabled
			else if (!isBackgroundDataEnabled()) {
				changeStatus(ConnectionStatus.NOTCONNECTED_DATADISABLED);
				resetProfilesStates();
				setSharedPreference("serviceConnected", "false");
				broadcastServiceStatus("Not connected - background data disabled @ "
						+ getConnectionChangeTimestamp());
			}

			else {

				// if we're already connected, don't do anything
				if (isConnected()) {

				}

				// try to connect
				else {
					changeStatus(ConnectionStatus.CONNECTING);
					if (isOnline()) {
						if (connectToBroker()) {
							onConnect();
						}
					} else {
						changeStatus(ConnectionStatus.NOTCONNECTED_WAITINGFORINTERNET);
						resetProfilesStates();
						setSharedPreference("serviceConnected", "false");
						broadcastServiceStatus("Waiting for network connection @ "
								+ getConnectionChangeTimestamp());
					}
				}

				// changes to the phone's network - such as bouncing between
				// WiFi
				// and mobile data networks - can break the MQTT connection
				// the MQTT connectionLost can be a bit slow to notice, so we
				// put
				// in place an additional check using an IntentReceiver
				// if we've not already done so
				if (netConnReceiver == null) {
					// Receivers are registered once. disconnectFromBroker unregisters them and
					// nulls the fields, so the next start registers them again.
					netConnReceiver = new NetworkConnectionIntentReceiver();
					registerReceiver(
							netConnReceiver,
							new IntentFilter(
									ConnectivityManager.CONNECTIVITY_ACTION));
				}

				if (pingSender == null) {
					pingSender = new PingSender();
					registerReceiver(pingSender, new IntentFilter(
							MQTT_PING_ACTION));
				}

				if (!handleStartAction(intent)) {
					rebroadcastStatus();
				}
			}
		}
	}

	private boolean handleStartAction(Intent intent) {
		// receivers restart the service without an intent
		if (intent == null) {
			return false;
		}
		String action = intent.getAction();
		if (action == null) {
			return false;
		}

		if (action.equalsIgnoreCase(MQTT_PUBLISH_MSG_INTENT)) {
			Log.i(TAG, "handleStartAction: action == MQTT_PUBLISH_MSG_INTENT");
			handlePublishMessageIntent(intent);
		}

		// Any non-null action counts as handled, even an unrecognised one, and then the status is
		// not rebroadcast.
		return true;
	}

	@Override
	public void onDestroy() {
		Log.i(TAG, "onDestroy");
		getProfiles();
		timer.cancel();
		executor.shutdown();
		disconnectFromBroker();
		broadcastServiceStatus("Disconnected @ "
				+ getConnectionChangeTimestamp());
		if (mBinder != null) {
			mBinder.close();
			mBinder = null;
		}
		super.onDestroy();
	}

	private void broadcastServiceStatus(String statusDescription) {
		// inform the app (for times when the Activity UI is running /
		// active) of the current MQTT connection status so that it
		// can update the UI accordingly
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(MQTT_STATUS_INTENT);
		// Limits delivery to receivers in this app's own package.
		broadcastIntent.setPackage(getPackageName());

		// The code sent is the enum ordinal (for example CONNECTED is 2), so reordering
		// ConnectionStatus changes what receivers get.
		int status = connectionStatus.ordinal();
		broadcastIntent.putExtra(MQTT_STATUS_CODE, status);
		broadcastIntent.putExtra(MQTT_STATUS_MSG, statusDescription);
		sendBroadcast(broadcastIntent);
	}

	private void broadcastReceivedMessage(String topic, byte[] message) {
		// pass a message received from the MQTT server on to the Activity UI
		// (for times when it is running / active) so that it can be displayed
		// in the app GUI
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(MQTT_MSG_RECEIVED_INTENT);
		broadcastIntent.setPackage(getPackageName());
		broadcastIntent.putExtra(MQTT_MSG_RECEIVED_TOPIC, topic);
		broadcastIntent.putExtra(MQTT_MSG_RECEIVED_MSG, message);
		sendBroadcast(broadcastIntent);
	}

	private void notifyUser(String alert, String title, String body) {
		Log.i(TAG, "notifyUser: alert=" + alert + ", title=" + title
				+ ", body=" + body);
	}

	/************************************************************************/
	/* METHODS - core Service methods used to provide the service via a Binder */
	/************************************************************************/

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	public ConnectionStatus getConnectionStatus() {
		return connectionStatus;
	}

	public void rebroadcastStatus() {
		String status = "";

		switch (connectionStatus) {
		case INITIAL:
			status = "Please wait";
			break;
		case CONNECTING:
			status = "Connecting @ " + getConnectionChangeTimestamp();
			break;
		case CONNECTED:
			status = "Connected @ " + getConnectionChangeTimestamp();
			break;
		case NOTCONNECTED_WAITINGFORINTERNET:
			status = "Not connected - waiting for network connection @ "
					+ getConnectionChangeTimestamp();
			break;
		case NOTCONNECTED_USERDISCONNECT:
			status = "Disconnected @ " + getConnectionChangeTimestamp();
			break;
		case NOTCONNECTED_DATADISABLED:
			status = "Not connected - background data disabled @ "
					+ getConnectionChangeTimestamp();
			break;
		case NOTCONNECTED_UNKNOWNREASON:
			status = "Unable to connect @ " + getConnectionChangeTimestamp();
			break;
		}

		broadcastServiceStatus(status);
	}

	public void disconnect() {
		// disconnect immediately
		disconnectFromBroker();
		changeStatus(ConnectionStatus.NOTCONNECTED_USERDISCONNECT);
		setSharedPreference("serviceConnected", "false");
		resetProfilesStates();
		broadcastServiceStatus("Disconnected");
	}

	/************************************************************************/
	/* METHODS - MQTT methods inherited from MQTT classes */
	/************************************************************************/

	@Override
	public void connectionLost(Throwable t) {
		// we got disconnected - perhaps a network glitch

		// acquire a wakelock
		PowerManager pm = (PowerManager) getSystemService(Service.POWER_SERVICE);
		// The partial wake lock keeps the CPU running while profile states are reset and the
		// status is broadcast.
		PowerManager.WakeLock wl = pm.newWakeLock(
				PowerManager.PARTIAL_WAKE_LOCK, "MQTT");
		wl.acquire();
		resetProfilesStates();

		if (!isOnline()) {
			changeStatus(ConnectionStatus.NOTCONNECTED_WAITINGFORINTERNET);
			broadcastServiceStatus("Connection lost - no network connection");

			// inform the user (for times when the Activity UI isn't running)
			// that we're no longer able to receive messages
			notifyUser("Connection lost - no network connection", "MQTT",
					"Connection lost - no network connection");
		} else {
			Log.i(TAG, "connection lost, trying to reconnect");
			changeStatus(ConnectionStatus.NOTCONNECTED_UNKNOWNREASON);
			broadcastServiceStatus("Connection lost - reconnecting...");
		}

		wl.release();
	}

	@Override
	public void messageArrived(IMqttTopic topic, IMqttMessage message)
			throws Exception {

		PowerManager pm = (PowerManager) getSystemService(Service.POWER_SERVICE);
		PowerManager.WakeLock wl = pm
				.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MQTT");
		wl.acquire();

		// we received a message from the mqtt broker

		try {
			// inform the app (for times when the MainActivity UI is running /
			// active) of the received message so it can update the UI
			// accordingly
			broadcastReceivedMessage(topic.getName(), message.getPayload());

			// Decoded with the platform default charset before decryption.
			checkPayloadStatus(topic.getName(), new String(message.getPayload()));
		} catch (MqttException e) {
			e.printStackTrace();
		}

		// The PendingIntent is always the same one, so this replaces the pending alarm. Pings
		// therefore fire only after keepAliveSeconds with no incoming message.
		scheduleNextPing();

		wl.release();
	}

	/************************************************************************/
	/* METHODS - wrappers for some of the MQTT methods that we use */
	/************************************************************************/

	/**
	 * Create/configure the MQTT client class
	 */
	private void initMqttClient() {
		if (mqttClient == null) {
			try {
				mqttClient = mqttClientFactory.create(brokerHostName,
						brokerPortNumber, getClientId(), usePersistence);
				mqttClient.setCallback(this);
			} catch (MqttException e) {
				mqttClient = null;
				changeStatus(ConnectionStatus.NOTCONNECTED_UNKNOWNREASON);
				resetProfilesStates();
				broadcastServiceStatus("Invalid connection parameters");
				notifyUser("Unable to connect", "MQTT",
						"Unable to connect");
			}
		}
	}

	/**
	 * Connect to the broker.
	 */
	private boolean connectToBroker() {
		try {
			IMqttConnectOptions options = new MqttConnectOptions();
			options.setCleanSession(cleanStart);
			options.setKeepAliveInterval(keepAliveSeconds);
			options.setUserName(username);
			options.setPassword(password);
			// Do the connection
			mqttClient.connect(options);
			changeStatus(ConnectionStatus.CONNECTED);
			setSharedPreference("serviceConnected", "true");
			broadcastServiceStatus("Connected @ "
					+ getConnectionChangeTimestamp());
			// The alarm is scheduled on success and on failure as well. On failure, PingSender
			// later calls doStart when online but not connected, which retries every
			// keepAliveSeconds.
			scheduleNextPing();
		} catch (MqttException e) {
			// something went wrong!
			changeStatus(ConnectionStatus.NOTCONNECTED_UNKNOWNREASON);
			setSharedPreference("serviceConnected", "false");
			resetProfilesStates();
			broadcastServiceStatus("Unable to connect @ "
					+ getConnectionChangeTimestamp());
			notifyUser("Unable to connect", "MQTT",
					"Unable to connect - will retry later");
			// schedule a reconnect using the alarm manager.

			scheduleNextPing();
			return false;
		}

		return true;
	}

	private void resetProfilesStates() {

		JSONObject profiles = getProfiles();

		// Sets every stored profile to state 0, so the timer resubscribes each one after the next
		// connect. Each changeProfileStatus call re-reads and rewrites the whole "profiles"
		// string.
		for (int i = 0; i < profiles.length(); i++) {
			try {
				// Re-parsing the value gives a separate copy, so changes to profile do not alter
				// profiles.
				JSONObject profile = new JSONObject(profiles.get(
						profiles.names().getString(i)).toString());

				Log.i(TAG, "changing status " + profile.getString("name"));
				changeProfileStatus(profile, Profiles.STATE_SYNC);

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Subscribe to a topic on the broker.
	 */
	private void subscribeToTopics() {
		boolean subscribed = false;

		if (isConnected()) {

			try {
				mqttClient.subscribe(topics.toArray(new IMqttTopic[topics
						.size()]));
				subscribed = true;
			} catch (IllegalArgumentException e) {
				subscribed = false;
			} catch (MqttException e) {
				subscribed = false;
			}
		}

		if (!subscribed) {
			// unable to subscribe - the topic was probably invalid

			broadcastServiceStatus("Unable to subscribe @ "
					+ getConnectionChangeTimestamp());
			notifyUser("Unable to subscribe", "MQTT",
					"Unable to subscribe");

		}

	}

	private void checkProfiles() {
		Log.i(TAG, "starting checkProfiles");
		final Handler handler = new Handler();
		timer = new Timer();
		resetProfilesStates();
		TimerTask doAsynchronousTask = new TimerTask() {

			@Override
			public void run() {
				// subscribe, check alerts or remove each stored profile
				// according to its state
				Log.i(TAG, "checking profiles");
				JSONObject profiles = getProfiles();
				String enc_live = "";
				// getProfiles gives an empty object when nothing is stored, so the length test
				// covers that case.
				if (profiles.length() <= 0) {
					return;
				}
				try {

					JSONObject profile;
					IMqttClient client = mqttClient;
					Log.i(TAG, "isConnected? " + isConnected());
					if (client != null && client.isConnected()) {
						for (int i = 0; i < profiles.length(); i++) {
							profile = new JSONObject(profiles.get(
									profiles.names().getString(i)).toString());

							// The keep-alive topic is client_id, cloud_user and "/kalive",
							// encrypted with client_id as the key. subscribe and unsubscribe use
							// the same string.
							enc_live = EncryptTest.encrypt(profile
									.get("client_id")
									+ profile.get("cloud_user").toString()
									+ "/kalive", profile.get("client_id")
									.toString(), "topic");

							// Profile state machine. 0 subscribes to the keep-alive topic, moves
							// to 1 and asks the device to refresh. 1 checks alerts. 2 deletes the
							// profile and unsubscribes. Other values are left alone.
							switch (profile.getInt("state")) {
							case Profiles.STATE_SYNC:
								// The subscribe comes before the state change. If it throws, the
								// state stays 0 and the next tick tries again. An MqttException
								// here or at the unsubscribe below ends the whole tick, including
								// checkAlive.
								client.subscribe(new MqttTopic(enc_live));
								changeProfileStatus(profile, Profiles.STATE_SUBSCRIBED);
								// Publishes a refresh command to the device's command topic so
								// that it answers on its keep-alive topic. The command is skipped
								// unless the device is online and connected.
								forceKalive(profile);
								break;
							case Profiles.STATE_SUBSCRIBED:
								checkAlerts(profile, i);
								break;
							case Profiles.STATE_DELETED:
								removeProfile(profile);

								client.unsubscribe(new MqttTopic(enc_live));
								break;
							default:

								break;
							}
						}

					} else {
						// While disconnected, every tick puts all profiles back to state 0, so
						// they are subscribed again once a connection exists.
						setSharedPreference("serviceConnected", "false");
						resetProfilesStates();
					}
					// Runs on every tick after the profile loop, whether or not the client is
					// connected.
					checkAlive();

				} catch (JSONException e) {
					e.printStackTrace();
				} catch (MqttException e) {
					e.printStackTrace();
				}

			}

		};
		// Runs on the Timer's own thread, first after 300 ms and then every 5000 ms, independently
		// of the executor and the connection state.
		timer.schedule(doAsynchronousTask, 300, 5000);

	}

	private void forceKalive(JSONObject profile) {
		try {
			String enc_payload = EncryptTest
					.encrypt(
							"{\"cmd\":\"refresh\",\"arg1\":\"\",\"arg2\":\"\",\"arg3\":\"\"}",
							profile.getString("client_id"), "payload");

			// The command topic is the client_id plus a fixed suffix, encrypted with client_id as
			// the key.
			String enc_topic = EncryptTest.encrypt(
					profile.getString("client_id") + "nitrogeno/cmdIn",
					profile.getString("client_id"), "topic");

			MqttMessage message = new MqttMessage(enc_payload.getBytes());
			IMqttClient client = mqttClient;

			boolean isOnline = isOnline();

			boolean isConnected = client != null && client.isConnected();

			if (isOnline && isConnected) {

				try {
					client
							.publish(new MqttTopic(enc_topic), message);

				} catch (MqttException e) {
					// something went wrong!
					Log.i(TAG, e.getMessage());

					e.printStackTrace();

				}

			} else {
				Log.i(TAG, "handlePublishMessageIntent: isOnline()=" + isOnline
						+ ", isConnected()=" + isConnected);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public synchronized void checkPayloadStatus(String topic, String payload)
			throws JSONException {
		try {
			JSONObject profiles = getProfiles();
			// This is an empty object when no profile's enc_kalive matches the topic. The
			// get("client_id") below then throws JSONException, so the message is neither checked
			// nor saved.
			JSONObject profile = getProfileByKaliveTopic(topic);
			JSONObject payload_dec = new JSONObject(EncryptTest.decrypt(
					payload, profile.get("client_id").toString()));
			JSONObject last_payload = null;
			if (!profile.getString("payload").equals("null")) {
				last_payload = new JSONObject(profile.get("payload").toString());
			}

			JSONObject control = getControl(profile.get("id").toString());

			for (int i = 1; i <= 2; i++) {
				Log.i(TAG, "Perfil " + profile.getString("name")
						+ ": estado in" + i + ": "
						+ payload_dec.get("in" + i).toString());
				// The value is compared as text, so both numeric 1 and "1" raise the alert. Only
				// in1 and in2 set inNAlert, which checkAlerts later turns into a notification.
				if (payload_dec.get("in" + i).toString().equals("1")) {
					Log.i(TAG, "Disparo in" + i);
					profiles.getJSONObject(profile.get("id").toString()).put(
							"in" + i + "Alert", true);
					setSharedPreference("profiles", profiles.toString());
				}
			}

			// Change notices go only to user_type 1 and need an earlier payload. The first payload
			// after a profile is stored only gets saved.
			if (last_payload != null && profile.getInt("user_type") == 1) {
				String last_pgm2 = last_payload.get("pgm2").toString();
				if (!payload_dec.get("pgm2").toString().equals(last_pgm2)) {
					Log.i(TAG, "Cambio pgm2");
					sendNotification(
							profile,
							control.getJSONObject("btnsOut")
									.getJSONObject("btnsOutData")
									.getJSONObject(String.valueOf(2)), "pgm",
							3);
				}

				String last_in3 = last_payload.get("in3").toString();
				if (!payload_dec.get("in3").toString().equals(last_in3)) {
					Log.i(TAG, "Cambio in3");
					sendNotification(
							profile,
							control.getJSONObject("btnsOut")
									.getJSONObject("btnsOutData")
									.getJSONObject(String.valueOf(1)), "pgm",
							4);
				}
			}

			// This must stay after the pgm2 and in3 comparisons, because it replaces the stored
			// "payload" that they compare against. It re-reads the profiles, so alert flags
			// written above are kept.
			savePayload(topic, payload);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public synchronized void savePayload(String topic, String payload) {
		Log.i(TAG, "saving payload");
		try {
			JSONObject profile = getProfileByKaliveTopic(topic);
			JSONObject payload_dec = new JSONObject(EncryptTest.decrypt(
					payload, profile.get("client_id").toString()));
			JSONObject profiles = getProfiles();
			// Local arrival time in milliseconds, which checkAlive measures against.
			payload_dec.put("time", System.currentTimeMillis());
			profiles.getJSONObject(profile.get("id").toString()).put("payload",
					payload_dec.toString());
			profiles.getJSONObject(profile.get("id").toString()).put("alive",
					true);
			setSharedPreference("profiles", profiles.toString());
		} catch (JSONException e) {

		}
	}

	/**
	 * Returns an empty object when no profile matches or the stored profiles cannot be read.
	 */
	public JSONObject getProfileByKaliveTopic(String topic) {
		JSONObject result = new JSONObject();
		try {
			JSONObject profiles = getProfiles();
			JSONObject profile;
			for (int i = 0; i < profiles.length(); i++) {
				profile = new JSONObject(profiles.get(
						profiles.names().getString(i)).toString());
				String p_kalive = profile.get("enc_kalive").toString();
				if (p_kalive.equals(topic)) {
					result = profile;
					break;
				}
			}
			return result;
		} catch (JSONException e) {
			return result;
		}
	}

	public synchronized void changeProfileStatus(JSONObject profile, int status)
			throws JSONException {
		JSONObject profiles = getProfiles();
		profiles.getJSONObject(profile.get("id").toString()).put("state",
				status);
		Log.i(TAG, "changestatus " + profiles.toString());
		setSharedPreference("profiles", profiles.toString());
	}

	public synchronized void removeProfile(JSONObject profile) throws JSONException {
		Log.i(TAG, "removing profile: " + profile.getString("name"));
		JSONObject profiles = getProfiles();
		String p_id = profile.getString("id");

		profiles.remove(p_id);

		setSharedPreference("profiles", profiles.toString());
	}

	public JSONObject getProfiles() {
		JSONObject result = new JSONObject();
		SharedPreferences sharedPref = getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		try {
			// The default "null" is not a JSON object, so parsing throws and the empty object is
			// returned.
			result = new JSONObject(sharedPref.getString("profiles", "null"));
		} catch (JSONException e) {
			// no stored profiles, an empty object is returned
		}
		return result;
	}

	public synchronized void checkAlive() {
		Log.i(TAG, "trying start checkAliveRunnable");
		JSONObject profiles = getProfiles();
		long waitTime;
		JSONObject profile;
		try {
			for (int i = 0; i < profiles.length(); i++) {
				profile = new JSONObject(profiles.get(
						profiles.names().getString(i)).toString());
				// isNull covers a missing key and JSON null, and the string test covers a stored
				// literal "null".
				if (profile.isNull("payload")
						|| profile.getString("payload").equals("null")) {
					Log.i(TAG, "setting not alive because payload is null");
					profiles.getJSONObject(profile.get("id").toString()).put(
							"alive", false);
					setSharedPreference("profiles", profiles.toString());
					continue;
				}
				JSONObject payload = new JSONObject(
						profile.getString("payload"));
				if (payload.isNull("time")) {
					Log.i(TAG, "setting not alive because time is null");
					profiles.getJSONObject(profile.get("id").toString()).put(
							"alive", false);
					setSharedPreference("profiles", profiles.toString());
					continue;
				}

				// The deadline is the stamped arrival time plus the payload's kaTime (added as
				// milliseconds) plus 5000 ms of grace. For example, time 1,000,000 and kaTime
				// 20,000 give 1,025,000, so the profile stays alive until the clock passes
				// 1,025,000.
				waitTime = payload.getLong("time") + payload.getInt("kaTime")
						+ 5000;

				Log.i(TAG, waitTime + " " + System.currentTimeMillis());

				if (waitTime < System.currentTimeMillis()) {
					Log.i(TAG, "set not alive because time difference");
					profiles.getJSONObject(profile.get("id").toString()).put(
							"alive", false);
					setSharedPreference("profiles", profiles.toString());
				} else {
					profiles.getJSONObject(profile.get("id").toString()).put(
							"alive", true);
					setSharedPreference("profiles", profiles.toString());
				}

			}
		} catch (JSONException e) {
		}

	}

	protected void setSharedPreference(String key, String value) {
		SharedPreferences sharedPref = getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);

		SharedPreferences.Editor editor = sharedPref.edit();
		Log.i(TAG, "setShared " + "key: " + key + " value: " + value);
		editor.putString(key, value);
		// commit writes synchronously, and the value replaces the whole stored string for that
		// key.
		editor.commit();
	}

	public void checkAlerts(JSONObject profile, int index) {
		try {
			JSONObject control = getControl(profile.get("id").toString());
			for (int n = 1; n <= 2; n++) {
				if (profile.get("in" + n + "Alerted").toString().equals("false")
						&& profile.get("in" + n + "Alert").toString()
								.equals("true")) {
					Log.i(TAG, "Enviando alerta");
					// This concatenates the digits rather than adding them, so index 3 and n 2
					// give 32, and index 12 and n 1 give 121. Because n is a single digit,
					// different pairs never collide. Index 0 gives 1 and 2, and the result is
					// never 3 or 4, which are the ids used for the pgm2 and in3 change notices.
					int notiId = Integer.parseInt("" + index + n);
					sendNotification(
							profile,
							control.getJSONObject("btnsIn")
									.getJSONObject("btnsInData")
									.getJSONObject(String.valueOf(n)), "in",
							notiId);
				}
			}

		} catch (JSONException e) {

			e.printStackTrace();

		}
	}

	protected JSONObject getControl(String id) {
		JSONObject result = new JSONObject();
		try {
			SharedPreferences sharedPref = getSharedPreferences(PREFS_NAME,
					Context.MODE_PRIVATE);
			// With no stored controls, or an unknown id, this returns an empty object. Callers
			// then fail on getJSONObject and catch the JSONException.
			JSONObject controls = new JSONObject(sharedPref.getString(
					"controls", "null"));

			result = controls.getJSONObject(id);

		} catch (JSONException e) {
		}
		return result;
	}

	/************************************************************************/
	/* METHODS - internal utility methods */
	/************************************************************************/

	private void sendNotification(JSONObject profile, JSONObject control,
			String type, int id) {
		try {
			Intent intent = getPackageManager().getLaunchIntentForPackage(
					"com.sf.intercelcloud");
			// The request code comes from the clock, so each notification gets its own
			// PendingIntent rather than updating an earlier one.
			PendingIntent pIntent = PendingIntent.getActivity(this,
					(int) System.currentTimeMillis(), intent, 0);
			NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			String more_info;
			// Callers pass "in" for input alerts and "pgm" for output changes.
			if (type.contains("in")) {
				more_info = "Perfil "
						+ profile.get("name").toString()
						+ ": Señal "
						+ control.get("name").toString()
						+ " ";
			} else {
				more_info = "Perfil "
						+ profile.get("name").toString()
						+ ": "
						+ control.get("name").toString()
						+ " "
						+ (control.get("state").toString().equals("off") ? "ACTIVADA"
								: "DESACTIVADA");
			}

			Uri soundUri;

			if (type.contains("in")) {
				soundUri = Uri.parse("android.resource://" + getPackageName()
						+ "/" + com.sf.intercelcloud.R.raw.alarm);
			} else {
				soundUri = RingtoneManager
						.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			}
			Notification noti = new Notification.Builder(this)
					.setContentTitle("Alerta Intercell Cloud")
					.setContentText(more_info)
					.setSmallIcon(com.sf.intercelcloud.R.drawable.smallicon)
					.setLargeIcon(
							BitmapFactory.decodeResource(getResources(),
									R.drawable.verify_checkmark))
					.setContentIntent(pIntent).setSound(soundUri)
					.setAutoCancel(true).build();

			noti.flags |= Notification.FLAG_AUTO_CANCEL;
			notificationManager.notify(id, noti);
		} catch (JSONException e) {
		}
	}

	/**
	 * Disconnect from the broker.
	 */
	private void disconnectFromBroker() {
		try {
			resetProfilesStates();
			setSharedPreference("serviceConnected", "false");
			// remove the network connection listener
			if (netConnReceiver != null) {
				unregisterReceiver(netConnReceiver);
				netConnReceiver = null;

			}

			// remove the ping sender
			if (pingSender != null) {
				unregisterReceiver(pingSender);
				pingSender = null;

			}
		} catch (Exception e) {
		}

		// disconnect from the broker
		try {
			if (mqttClient != null) {
				if (mqttClient.isConnected()) {
					mqttClient.disconnect();

				}
			}
		} catch (MqttPersistenceException e) {

		} catch (MqttException e) {

		} finally {
			// Clearing the client here makes the next doStart build a new one through
			// initMqttClient.
			mqttClient = null;
		}

		NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Cancels every notification this app has posted, including profile alerts.
		nm.cancelAll();
	}

	/**
	 * Schedules the next keep-alive ping keepAliveSeconds from now using the
	 * alarm manager.
	 */
	private void scheduleNextPing() {
		// schedules the next keep-alive message
		PendingIntent pendingIntent = PendingIntent
				.getBroadcast(
						MqttService.this,
						0,
						new Intent(MqttService.MQTT_PING_ACTION),
						PendingIntent.FLAG_UPDATE_CURRENT);
		Calendar wakeUpTime = Calendar.getInstance();
		// keepAliveSeconds is 20, so the alarm is set for 20 s from now.
		wakeUpTime.add(Calendar.SECOND, keepAliveSeconds);

		AlarmManager aMgr = (AlarmManager) getSystemService(ALARM_SERVICE);
		// An equal PendingIntent (request code 0, same action) replaces any earlier alarm, so at
		// most one ping is pending.
		aMgr.set(AlarmManager.RTC_WAKEUP, wakeUpTime.getTimeInMillis(),
				pendingIntent);
	}

	/**
	 * Checks if the MQTT client thinks it has an active connection
	 * 
	 * @return
	 */
	private boolean isConnected() {
		return mqttClient != null && mqttClient.isConnected();
	}

	/**
	 * Checks if background data is enabled; from API level 14 on it always is,
	 * as Android no longer has the setting
	 * 
	 * @return true if ALL conditions are met, else false
	 */
	private boolean isBackgroundDataEnabled() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		// Before API level 14 this reads the background data setting. A missing network is
		// handled by the caller, which then waits for one.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			return cm.getBackgroundDataSetting();
		}

		return true;
	}

	/**
	 * Checks if the device has an available Internet connection
	 * 
	 * @return true if ALL conditions are met, else false
	 */
	private boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = cm.getActiveNetworkInfo();
		if (networkInfo != null && networkInfo.isAvailable()
				&& networkInfo.isConnected()) {
			return true;
		}

		return false;
	}

	/**
	 * Gets the client id
	 * 
	 * @return String - the client id that is used by the MQTT connection
	 * 
	 *         The client id is the device's ANDROID_ID, cut to at most
	 *         MAX_MQTT_CLIENTID_LENGTH characters
	 */
	private String getClientId() {
		if (mqttClientId == null) {
			mqttClientId = Settings.Secure.getString(getContentResolver(),
					Settings.Secure.ANDROID_ID);
			// Keeps at most the first 22 characters, so a 30-character id loses its last 8.
			if (mqttClientId.length() > MAX_MQTT_CLIENTID_LENGTH) {
				mqttClientId = mqttClientId.substring(0,
						MAX_MQTT_CLIENTID_LENGTH);
			}

		}

		return mqttClientId;
	}

	/**
	 * Record a change to the connection status
	 * 
	 * @param status
	 *            ConnectionStatus - the new status
	 */
	private void changeStatus(ConnectionStatus status) {
		connectionStatus = status;
		connectionStatusChangeTime = new Timestamp((new Date()).getTime());
	}

	/**
	 * Get the timestamp indicating when the connection status last changed
	 * 
	 * @return String - a formatted date created from the timestamp
	 */
	private String getConnectionChangeTimestamp() {
		return connectionStatusChangeTime.toString();
	}

	/************************************************************************/
	/* METHODS - broadcast receivers, to be organized */
	/************************************************************************/

	private class NetworkConnectionIntentReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context ctx, Intent intent) {
			// we protect against the phone switching off
			// by requesting a wake lock - we request the minimum possible wake
			// lock
			// - just enough to keep the CPU running until we've finished
			PowerManager pm = (PowerManager) getSystemService(Service.POWER_SERVICE);
			PowerManager.WakeLock wl = pm.newWakeLock(
					PowerManager.PARTIAL_WAKE_LOCK, "MQTT");
			wl.acquire();

			// A null intent makes handleStartAction return false, so the status gets rebroadcast
			// after the reconnect attempt.
			if (isOnline() && !isConnected()) {
				doStart(null, -1);
			}
			wl.release();

		}
	}

	/**
	 * Each alarm either reconnects, pings, or drops and restarts a connection whose ping failed.
	 * It always reschedules, so the chain keeps going while the receiver is registered.
	 */
	public class PingSender extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Note that we don't need a wake lock for this method (even though
			// it's important that the phone doesn't switch off while we're
			// doing this).
			// According to the docs, "Alarm Manager holds a CPU wake lock as
			// long as the alarm receiver's onReceive() method is executing.

			if (isOnline() && !isConnected()) {
				doStart(null, -1);
			} else {
				if (isOnline()) {
					// don't bother pinging if we have no connectivity - even
					// if we DID initiate a ping, it's likely to fail
					try {
						// This is reached only when online and connected, so mqttClient is
						// non-null here.
						mqttClient.ping();
					} catch (MqttException e) {
						// close the connection first, then reconnect
						try {
							mqttClient.disconnect();
						} catch (MqttPersistenceException e1) {
						} catch (MqttException e2) {
						}
						doStart(null, -1);
					}

				}
			}

			scheduleNextPing();
		}

	}

	private void initLog() {
		File externalLoc, logDir, logFile;

		externalLoc = Environment.getExternalStorageDirectory();
		logDir = new File(externalLoc.getPath() + "/log");

		if (!logDir.exists()) {
			logDir.mkdirs();
		}

		logFile = new File(logDir.getPath(), "MqttService.csv");
	}

	/**
	 * Class allows activity to bound and communicate with this service
	 * 
	 * @param <S>
	 */
	public class LocalBinder<S> extends Binder {
		/**
		 * A weak reference, so a bound client does not keep the service object reachable. After
		 * close() the field is null, so getService must not be called once the service is
		 * destroyed.
		 */
		private WeakReference<S> mService;

		public LocalBinder(S service) {
			mService = new WeakReference<S>(service);
		}

		public S getService() {
			return mService.get();
		}

		public void close() {
			mService = null;
		}
	}

	/**
	 * The payload from the intent goes to a fixed topic. When offline or not connected it is
	 * dropped.
	 */
	private void handlePublishMessageIntent(Intent intent) {
		boolean isOnline = isOnline();

		boolean isConnected = isConnected();

		if (isOnline && isConnected) {
			byte[] payload = intent.getByteArrayExtra(MQTT_PUBLISH_MSG);

			try {
				mqttClient.publish(new MqttTopic("test-topic"),
						new MqttMessage(payload));
			} catch (MqttException e) {
				e.printStackTrace();
			}

		}
	}
}
