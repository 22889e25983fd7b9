/*
 * Keeps one MQTT client connected to a fixed broker, subscribes to each stored profile's kalive
 * topic and turns the messages received there into stored state and Android notifications.
 * Profiles, controls and the allSubscriptionsSet flag are JSON text in the NativeStorage
 * preferences, rewritten whole by doWork, the MQTT callbacks and the helpers. doWork connects when
 * there is no client or it has dropped, otherwise subscribes every profile once per connection,
 * then refreshes alive flags and raises pending alerts. Incoming messages pass through
 * checkPayloadStatus, which flags inputs, notifies on output changes and stores the payload with a
 * timestamp for checkAlive.
 */
package com.gardarex.phonegap.plugin.backgroundservice.sample;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;

import com.dorletor.plugin.mqtt.IntercellMqttAsyncClient;
import com.gardarex.phonegap.plugin.backgroundservice.BackgroundService;

import java.io.IOException;

import org.chromium.ui.R;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.MqttPingSender;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Background service that keeps an MQTT connection to the cloud broker,
 * tracks the stored profiles and raises notifications for their alerts.
 *
 */
public class IntercellService extends BackgroundService {
    
    private static final String TAG = IntercellService.class.getSimpleName();
    /**
     * Shared-preferences file that holds the profiles and controls JSON and the
     * allSubscriptionsSet flag; every helper opens it in private mode.
     */
    public static final String PREFS_NAME="NativeStorage";
    /**
     * Null until the first doWork run and replaced on every connect call; onDestroy shuts it down.
     */
    public IntercellMqttAsyncClient client; 
    /**
     * Written by connect and its callbacks; doWork decides whether to reconnect from
     * client.isConnected() rather than from this flag.
     */
    public boolean connected;

    /**
     * Returns the "profiles" preference as a JSON object keyed by profile id. When nothing is
     * stored, the default text "null" does not parse as an object, so the JSONException is
     * swallowed and an empty object comes back, which makes doWork skip its work.
     */
    protected JSONObject getProfiles(){
    	JSONObject result = new JSONObject();
		try {
			
			SharedPreferences sharedPref = getSharedPreferences(PREFS_NAME,Context.MODE_PRIVATE);
		    result = new JSONObject(sharedPref.getString("profiles", "null"));
		
		} catch (JSONException e) {
		}
    	return result;
    }
    
    /**
     * Returns the entry stored under controlId in the "controls" preference; a missing preference
     * or id yields an empty object, so a caller's later getJSONObject on it throws into that
     * caller's own catch block.
     */
    protected JSONObject getControl(String controlId){
    	JSONObject result = new JSONObject();
		try {
			SharedPreferences sharedPref = getSharedPreferences(PREFS_NAME,Context.MODE_PRIVATE);
		    JSONObject controls = new JSONObject(sharedPref.getString("controls", "null"));
		    result = controls.getJSONObject(controlId);
		} catch (JSONException e) {
		}
    	return result;
    }
    
    /**
     * commit writes synchronously, so a getProfiles call made right after sees the new value.
     */
    protected void setSharedPreference(String key, String value){
    	SharedPreferences sharedPref = getSharedPreferences(PREFS_NAME,Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putString(key, value);
		editor.commit();
    }
    
    /**
     * Runs the base service's cleanup first, then forcibly disconnects and closes the client;
     * failures are only printed.
     */
    @Override
    public void onDestroy() 
    {
    	Log.i(TAG, "releasing locks");
    	super.onDestroy();
    	if (client != null) {
    		try {
    			client.disconnectForcibly(0, 0, false);
    			client.close();
    		} catch (MqttException e) {
    			e.printStackTrace();
    		}
    	}
    }


	@Override
    protected JSONObject initialiseLatestResult() {
    	return null;
    }

    
    /**
     * Pings a public host, connects to the broker or sets up the subscriptions
     * of all profiles, then updates the alive state and the alerts.
     *
     * @return An empty JSONObject
     */
    @Override
    protected JSONObject doWork() { 
       
    	// Stays empty; doWork's effects go to preferences and notifications, not to its return
    	// value.
    	JSONObject result = new JSONObject();
    	Log.i(TAG, "iniciando doWork");
    	// Connectivity is only logged here and does not decide whether the rest runs.
    	Log.i(TAG, "servicio internet online? = " + isOnline());
    	Runtime runtime = Runtime.getRuntime();
    	try
    	{
    	    // Runs one ping to a public host and waits for it; the exit value is only logged and
    	    // does not gate connecting or the checks below.
    	    Process pingProcess = runtime.exec("/system/bin/ping -c 1 google.com");
    	    int exitValue = pingProcess.waitFor();
    	    pingProcess.destroy();
    	    Log.i("pingIntercell"," mExitValue "+exitValue);
    	}
    	catch (InterruptedException e)
    	{
    	    e.printStackTrace();
    	    System.out.println(" Exception:"+e);
    	}
    	catch (IOException e)
    	{
    	    e.printStackTrace();
    	    System.out.println(" Exception:"+e);
    	}
	    JSONObject profiles = getProfiles();
	    
	    
	    if(profiles != null){
	    // With no stored profiles, nothing is connected, subscribed or checked.
	    if(profiles.length() > 0){
	    	
	    	try{
		
				// The first run has no client yet, so it only starts an asynchronous connect;
				// subscriptions follow on a later run, once the client reports connected.
				if(client == null){
						Log.i(TAG, "connecting!");
						// Connects with keep-alive 10 s, clean session, a 30 s connection timeout,
						// no will and MQTT 3.1.1; the client id argument is null here.
						connect("tcp://mqtt.example:13579", null, 10, true, 30, "YOUR_MQTT_USERNAME", "YOUR_MQTT_PASSWORD", 
						null,
						null, 0, false, "3.1.1");
				}else{
									
					Log.i(TAG, client.getClientId());
					
					//Checkear si esta conectado
					if(client.isConnected() == false){
						// Clearing the flag before reconnecting makes the first run after the link
						// returns resubscribe every profile.
						setSharedPreference("allSubscriptionsSet", "0");
						connect("tcp://mqtt.example:13579", null, 10, true, 30, "YOUR_MQTT_USERNAME", "YOUR_MQTT_PASSWORD", 
							null,
							null, 0, false, "3.1.1");
					}else{
						SharedPreferences sharedPref = getSharedPreferences(PREFS_NAME,Context.MODE_PRIVATE);
						Log.i("allsubstat",sharedPref.getString("allSubscriptionsSet", "null"));
						//Checkear si las subscripciones estan seteadas si no lo estan
						
						if(sharedPref.getString("allSubscriptionsSet", "null").equals("1") == false){
							for(int i = 0; i < profiles.length(); i++){
								// Each profile is stored under its id and is copied into a fresh
								// object through its text form before use.
								JSONObject profile = new JSONObject(profiles.get(profiles.names().getString(i)).toString());
								subscribe(profile);
								forceKalive(profile);
							}
							// Set right after the asynchronous subscribe requests are issued; a
							// failure callback in subscribe can later put it back to "0", so the
							// next run retries.
							setSharedPreference("allSubscriptionsSet", "1");
						}
					}
				
				}
				
				// Locks the service, the same monitor checkPayloadStatus holds, so rewriting alive
				// flags cannot interleave with a message handler rewriting the same profiles
				// preference.
				synchronized (this) {
					// Reloads profiles instead of reusing the earlier copy, so payloads saved by
					// message handlers since the start of this run are included.
					checkAlive(getProfiles());
				}
				// Runs even right after a connect attempt, because alerts depend only on stored
				// profile flags.
				checkAlerts(profiles);
			} catch (JSONException e) {
				e.printStackTrace();
			}
	    
	    }
	    }
	    
	    return result;
    }
    
    
    /**
     * True only when an active network exists and is both available and connected; doWork uses it
     * only for a log line.
     */
    private boolean isOnline() {
        ConnectivityManager cm =
            (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isAvailable() && netInfo.isConnected()) {
            return true;
        }
        return false;
    }

    
    /**
     * Asks the device behind a profile to report at once by publishing a refresh command to its
     * cmdIn topic. Both the command text and the topic go through EncryptTest.encrypt with the
     * profile's client_id and a "payload" or "topic" label. The message is sent at QoS 0, not
     * retained, and the outcome is only logged.
     */
    private void forceKalive(JSONObject profile){
    	
    	MqttMessage payload = new MqttMessage();
		try {
			try {
				String dataIn = EncryptTest.encrypt("{\"cmd\":\"refresh\",\"arg1\":\"\",\"arg2\":\"\",\"arg3\":\"\"}", profile.getString("client_id"), "payload");
				String topic = EncryptTest.encrypt(profile.getString("client_id") + 
						"nitrogeno/cmdIn", profile.getString("client_id"), "topic");
				payload.setPayload(dataIn.getBytes());
				payload.setQos(0);
				payload.setRetained(false);
						
				client.publish(topic, payload, null, new IMqttActionListener() {

					@Override
					public void onSuccess(IMqttToken asyncActionToken) {
						Log.i(TAG, "kalive forced");
					}

					@Override
					public void onFailure(IMqttToken asyncActionToken,
							Throwable exception) {
						Log.i(TAG, "couldnt force kalive");
					}
					
				});
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} catch (MqttException e) {
			e.printStackTrace();
		}
    }
    
    
    /**
     * For each profile and for inputs 1 and 2, notifies when inNAlert is "true" while inNAlerted
     * is "false". The notification id joins the profile index and input number as digits: profile
     * 0, input 2 gives "02", which is 2; profile 1, input 1 gives 11. Button data comes from the
     * control's btnsIn.btnsInData entry keyed by input number; a JSONException ends the loop for
     * all later profiles.
     */
    private void checkAlerts(JSONObject profiles){
    	
		try {
			for(int i = 0; i < profiles.names().length(); i++){

				JSONObject profile = new JSONObject(profiles.get(profiles.names().getString(i)).toString());
				
				
				//Check alerts
				JSONObject control = getControl(profile.get("id").toString());
				
				for(int n = 1; n <= 2; n++){
					if(profile.get("in" + n + "Alerted").toString().equals("false")){
						if(profile.get("in" + n + "Alert").toString().equals("true")){
							Log.i(TAG, "Enviando alerta");
							String notiId = "" + i + n ;
							Log.i(TAG, notiId);
							sendNotification(profile, control.getJSONObject("btnsIn").getJSONObject("btnsInData").getJSONObject(String.valueOf(n)), "in", Integer.parseInt(notiId));
						}
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
    }
    
    /**
     * Subscribes at QoS 0 to the profile's encrypted kalive topic, built from client_id,
     * cloud_user, "/" and "kalive". An unsubscribe request for the same topic is issued first. A
     * failed subscribe resets allSubscriptionsSet, so doWork tries again.
     */
    private void subscribe(final JSONObject profile) throws JSONException{

		try {
			Log.v(TAG, profile.get("client_id").toString());
			String topic = EncryptTest.encrypt( profile.get("client_id").toString() + 
									profile.get("cloud_user").toString() + '/' + 
									"kalive",profile.get("client_id").toString(), "topic");
			unsubscribe(profile);
			client.subscribe(topic, 0, null, new IMqttActionListener(){

				@Override
				public void onSuccess(IMqttToken asyncActionToken) {
					Log.v(TAG, "subscripto");
				}

				@Override
				public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
					Log.v(TAG, "no se pudo subscribir");
					setSharedPreference("allSubscriptionsSet", "0");
				}
				
			});
		} catch (MqttException e) {
			e.printStackTrace();
		}
    }
    
    /**
     * Requests removal of the same encrypted kalive topic that subscribe builds; the callbacks
     * only log the outcome with the profile's name.
     */
    private void unsubscribe(final JSONObject profile) throws JSONException{
    	try {
			String topic = EncryptTest.encrypt( profile.get("client_id").toString() + 
							profile.get("cloud_user").toString() + '/' + 
							"kalive",profile.get("client_id").toString(), "topic");
			client.unsubscribe(topic, null, new IMqttActionListener(){

				@Override
				public void onSuccess(IMqttToken asyncActionToken) {
					try {
						try {
							Log.i(TAG, "unsubscribed " + profile.getString("name"));
						} catch (JSONException e) {
							e.printStackTrace();
						}
						asyncActionToken.waitForCompletion();
					} catch (MqttException e) {
						e.printStackTrace();
					}
				}

				@Override
				public void onFailure(IMqttToken asyncActionToken,
						Throwable exception) {
					try {
						try {
							Log.i(TAG, "cannot unsubscribe " + profile.getString("name"));
						} catch (JSONException e) {
							e.printStackTrace();
						}
						asyncActionToken.waitForCompletion();
					} catch (MqttException e) {
						e.printStackTrace();
					}
				}
				
			});
		} catch (MqttException e) {
			e.printStackTrace();
		}
    }
    
    
    
    
    /**
     * Builds a new client and starts an asynchronous connect. Results arrive only through the
     * listener, which sets connected and resets allSubscriptionsSet to "0" on success and on
     * failure, so subscriptions are redone after any connect attempt.
     */
    public void connect(String url, String cid, int ka,
                boolean cleanSess, int connTimeOut, String uname,
                String pass, final String willTopic, final String willPayload, int willQos,
                boolean willRetain, String version){
        // You connection options
    	MemoryPersistence persistence = new MemoryPersistence();
        MqttConnectOptions connOpts = new MqttConnectOptions();
        connected = false;
        try {
        	String androidId = Settings.Secure.getString(getContentResolver(),
        	                Settings.Secure.ANDROID_ID);
			
        	
        Log.i(TAG, "client id: " + androidId);
        //Check if client id is null
        if(androidId == null){
        		androidId = IntercellMqttAsyncClient.generateClientId();
        }
	        connOpts.setCleanSession(cleanSess);
	        connOpts.setKeepAliveInterval(ka);
        
		Log.i(TAG, "username " + uname);
        
        // The previous client is forcibly disconnected and closed before the field points at a new
        // one.
        if (client != null) {
        	client.disconnectForcibly(0, 0, false);
        	client.close();
        }
        MqttPingSender pingSender = new MqttPingSenderAlarm(this);
        client = new IntercellMqttAsyncClient(url,androidId,persistence, pingSender);
        
        // A lost link clears connected and the subscription flag; each arriving message goes to
        // checkPayloadStatus.
        client.setCallback(new MqttCallback(){

				@Override
				public void connectionLost(Throwable cause) {
					connected = false;
					setSharedPreference("allSubscriptionsSet", "0");
					Log.i(TAG, "connection lost");
					Log.i(TAG, cause.toString());
				}

				@Override
				public void messageArrived(String topic, MqttMessage message)
						throws Exception {
					checkPayloadStatus(topic, message.toString());
					
				}

				@Override
				public void deliveryComplete(IMqttDeliveryToken token) {
						try {
							Log.i(TAG, "se completo el delivery.");
							token.waitForCompletion();
						} catch (MqttException e) {
							e.printStackTrace();
						}

				}
        	
        });

	        
	        // A last-will message is set only when topic and payload are both given and willQos is
	        // 0 or more; doWork passes nulls, so no will is set there.
	        if(willTopic != null && willPayload != null && willQos > -1){
	        	connOpts.setWill(willTopic, willPayload.getBytes(), willQos, willRetain);
	        }
	        
	        // Credentials are skipped only when both arguments are the literal text "null";
	        // otherwise both are applied.
	        if(uname.equals("null") && pass.equals("null")){
				Log.i(TAG, "not applying creds");
			}else{
				Log.i(TAG, "applying creds");
			   connOpts.setUserName(uname);
	           connOpts.setPassword(pass.toCharArray());
			}
	        
	        // Any version text other than "3.1.1" selects MQTT 3.1.
	        connOpts.setMqttVersion(version.equals("3.1.1") ? MqttConnectOptions.MQTT_VERSION_3_1_1 : MqttConnectOptions.MQTT_VERSION_3_1);
	        connOpts.setConnectionTimeout(connTimeOut);
	        // With automatic reconnect off, doWork's isConnected check is what starts a new
	        // connection after a lost link.
	        connOpts.setAutomaticReconnect(false);
            Log.i(TAG, connOpts.toString());
            client.connect(connOpts,null,new IMqttActionListener() {
            
            @Override
            public void onSuccess(IMqttToken asyncActionToken) {
                // We are connected
                connected = true;
                Log.i(TAG, "Service MQTT Connected");  
                setSharedPreference("allSubscriptionsSet", "0");
                
            }

            @Override
            public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                // Something went wrong e.g. connection timeout or firewall problems
        	connected = false;
        	setSharedPreference("allSubscriptionsSet", "0");
                Log.i(TAG, "connection failure");

            }
        });
		} catch (MqttException e1) {
			e1.printStackTrace();
		}
    }
    
    /**
     * Decrypts the payload with the matching profile's client_id, stamps it with the current time
     * in milliseconds and stores it as text in that profile with alive=true. An unknown topic
     * gives an empty profile whose client_id lookup throws, so nothing is saved.
     */
    private void savePayload(String topic, String encPayload){
    	try {
    		JSONObject profile = getProfileByKaliveTopic(topic);
			JSONObject payload = new JSONObject(EncryptTest.decrypt(encPayload, profile.get("client_id").toString()));
			
			//savePayload
			JSONObject profiles = getProfiles();
			Log.i(TAG, "saving payload");
			
			payload.put("time", System.currentTimeMillis());
			profiles.getJSONObject(profile.get("id").toString()).put("payload", payload.toString());
			profiles.getJSONObject(profile.get("id").toString()).put("alive", true);
			setSharedPreference("profiles",profiles.toString());
		} catch (JSONException e) {
		}
    }
    
    
    
    /**
     * Handles one kalive message. It is synchronized with doWork's checkAlive block because both
     * rewrite the whole profiles preference. The previous payload is read before savePayload
     * overwrites it at the end, so the comparisons below see the old state. Any JSONException,
     * such as one from an unknown topic, drops the message without a trace.
     */
    private synchronized void checkPayloadStatus(String topic,String encPayload){
    	JSONObject payload;
    	try {
    		JSONObject profiles = getProfiles();
			JSONObject profile = getProfileByKaliveTopic(topic);
			payload = new JSONObject(EncryptTest.decrypt(encPayload, profile.get("client_id").toString()));
			JSONObject lastSavedPayload = null;
			if(profile.getString("payload").equals("null") == false){
				lastSavedPayload = new JSONObject(profile.get("payload").toString());
			}
			JSONObject control = getControl(profile.get("id").toString());
			
			for(int i = 1; i <= 2; i++){
				
				Log.i(TAG, "Perfil "+ profile.getString("name") +": estado in" + i + ": " + payload.get("in" + i).toString());
				
				// An input reading "1" sets inNAlert=true and saves it immediately; checkAlerts
				// later turns that flag into a notification.
				if(payload.get("in" + i).toString().equals("1")){
					Log.i(TAG, "Disparo in" + i);
					profiles.getJSONObject(profile.get("id").toString()).put("in" + i + "Alert", true);
					setSharedPreference("profiles",profiles.toString());
				}
			}
			
			//Check for changes against the last saved payload
			if(lastSavedPayload != null){
				// Change notifications happen only for user_type 1 profiles and only when an
				// earlier payload exists, so the first message after an empty payload never
				// notifies.
				if(profile.getInt("user_type") == 1){
					
					//Check pgm2
					String prevPgm2State = lastSavedPayload.get("pgm2").toString();
					
					if(payload.get("pgm2").toString().equals(prevPgm2State) == false){
						Log.i(TAG, "Cambio pgm2");
						// A pgm2 change uses output button 2's data with the fixed notification id
						// 3, and an in3 change below uses button 1 with id 4, so repeated changes
						// replace the same notification.
						sendNotification(profile, control.getJSONObject("btnsOut").getJSONObject("btnsOutData").getJSONObject(String.valueOf(2)), "pgm", 3);
					}
					
					//Check in3
					String prevIn3State= lastSavedPayload.get("in3").toString();
					
					if(payload.get("in3").toString().equals(prevIn3State) == false){
						Log.i(TAG, "Cambio in3");
						sendNotification(profile, control.getJSONObject("btnsOut").getJSONObject("btnsOutData").getJSONObject(String.valueOf(1)), "pgm", 4);
					}
				}
			}
			
			// savePayload decrypts again and reloads profiles from preferences, so the inNAlert
			// flags committed above are kept in what it saves.
			savePayload(topic,encPayload);
		} catch (JSONException e) {
		}
    }
    
    
    
    /**
     * Marks each profile alive or not from its stored payload. A profile is alive only if its
     * payload has a time and time + kaTime + 5000 (kaTime added as milliseconds) is not before
     * now. For example, time 1,000,000 and kaTime 30,000 give 1,035,000, so a check at 1,040,000
     * sets alive=false. Each decision is committed at once.
     */
    private void checkAlive(JSONObject profiles){
    	try {
    		Log.i(TAG, "trying start checkAliveRunnable");
    		Log.i(TAG, "starting checkAliveRunnable");
			
			for(int i = 0; i < profiles.names().length(); i++){
				JSONObject profile = new JSONObject(profiles.get(profiles.names().getString(i)).toString());
				// Both a JSON null and the text "null" count as no payload.
				if(profile.isNull("payload") == false && profile.getString("payload").equals("null") == false){
						JSONObject payload = new JSONObject(profile.getString("payload"));
						
						if(payload.isNull("time") == false){
							long waitTime = payload.getLong("time") + payload.getInt("kaTime") + 5000;
							
							Log.i(TAG, waitTime + " " + System.currentTimeMillis());
							if(waitTime < System.currentTimeMillis()){
								Log.i(TAG, "set not alive because time difference");
								profiles.getJSONObject(profile.get("id").toString()).put("alive", false);
								setSharedPreference("profiles", profiles.toString());
							}else{
								profiles.getJSONObject(profile.get("id").toString()).put("alive", true);
								setSharedPreference("profiles", profiles.toString());
							}
						}else{
							Log.i(TAG, "setting not alive because time is null");
							profiles.getJSONObject(profile.get("id").toString()).put("alive", false);
							setSharedPreference("profiles", profiles.toString());
						}
				}else{
						Log.i(TAG, "setting not alive because payload is null");
						profiles.getJSONObject(profile.get("id").toString()).put("alive", false);
						setSharedPreference("profiles", profiles.toString());
				}
			}
			
		} catch (JSONException e) {
		}
    }
    
    
    /**
     * Builds and posts one notification. Input alerts name the signal and play the app's alarm
     * sound. Other types name the output as ACTIVADA when its stored state is "off" and
     * DESACTIVADA otherwise, with the default notification sound. Posting the same id again
     * replaces the earlier notification.
     */
    private void sendNotification(JSONObject profile, JSONObject control, String type, int id){
    	try {
			 Intent intent = this.getPackageManager().getLaunchIntentForPackage("com.sf.intercelcloud");
			 
			 // The request code is the current time truncated to int, so each notification gets
			 // its own pending intent.
			 PendingIntent pIntent = PendingIntent.getActivity(this, (int) System.currentTimeMillis(), intent, 0);
			 NotificationManager notificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
			 String message = "";
			 // Matches "in" anywhere in type; the "pgm" type used by checkPayloadStatus does not
			 // match.
			 if(type.contains("in")){
				 message = "Perfil " +  profile.get("name").toString() + ": Se\u00f1al " + control.get("name").toString() + " ";
			 }else{
				message = "Perfil " +  profile.get("name").toString() + ": " + control.get("name").toString() + " " + (control.get("state").toString().equals("off") ? "ACTIVADA" : "DESACTIVADA") ;
			 }
			 Uri soundUri = (type.contains("in") ? Uri.parse("android.resource://"+this.getPackageName()+"/" + com.sf.intercelcloud.R.raw.alarm) : RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
			 Notification noti = new Notification.Builder(this)
			 .setContentTitle("Alerta Intercell Cloud").setContentText(message).setSmallIcon(R.drawable.verify_checkmark)
			 .setLargeIcon(BitmapFactory.decodeResource(this.getResources(),R.drawable.verify_checkmark))		
			 .setContentIntent(pIntent)
			 .setSound(soundUri)
			 .setAutoCancel(true).build(); 
			 noti.flags |= Notification.FLAG_AUTO_CANCEL;
			 notificationManager.notify(id, noti);
        } catch (JSONException e) {
		}
    }
    
    
    
   /**
    * Returns the first profile whose stored enc_kalive text equals the incoming topic; with no
    * match, or on a parse failure, an empty object is returned.
    */
   private JSONObject getProfileByKaliveTopic(String topic){
	   JSONObject result = new JSONObject();
	   
	   try {
		   
		   JSONObject profiles = getProfiles();
		   
	    	for(int i= 0; i < profiles.length(); i++){

				JSONObject profile = new JSONObject(profiles.get(profiles.names().getString(i)).toString());
				
	    		String profileTopic = profile.get("enc_kalive").toString();
    		
	    		if(profileTopic.equals(topic)){
	    			result = profile;
	    			break;
	    		}
	    	}
		} catch (JSONException e) {
			
		}
	return result;
   }

	
	/**
	 * No configuration is exposed: getConfig returns null and setConfig ignores its argument.
	 */
	@Override
	protected JSONObject getConfig() {
		return  null;
	}

	@Override
	protected void setConfig(JSONObject config) {
		
	}

	/**
	 * Enabling or disabling the timer needs no extra handling here.
	 */
	@Override
	protected void onTimerEnabled() {
		
	}

	@Override
	protected void onTimerDisabled() {
		
	}
}
