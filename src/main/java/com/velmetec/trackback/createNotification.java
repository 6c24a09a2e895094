/*
 * Sends one push notification through the Firebase Cloud Messaging HTTP v1 send endpoint as a side
 * effect of construction. The constructor stores the text and topic and requests the Firebase
 * instance ID. When that task succeeds, the listener builds the message JSON and starts the inner
 * send task. The task obtains an OAuth token from a service-account asset, posts the JSON and logs
 * the reply. The message combines a topic-addressed notification with Android and APNs override
 * blocks; if the instance-ID request fails, nothing is sent.
 */
package com.velmetec.trackback;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.api.client.googleapis.auth.oauth2.GoogleCredential;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Scanner;

import org.json.JSONException;
import org.json.JSONObject;

public class createNotification {

    //firebase and messaging data
    private static final String PROJECT_ID  ="YOUR_PROJECT_ID";
    private static final String BASE_URL = "https://fcm.googleapis.com";
    private static final String FCM_SEND_ENDPOINT = "/v1/projects/" + PROJECT_ID + "/messages:send";
    private static final String MESSAGING_SCOPE = "https://www.googleapis.com/auth/firebase.messaging";
    /**
     * Scope list handed to createScoped when the service-account credential is built.
     */
    private static final String[] SCOPES = { MESSAGING_SCOPE };

    private String TITLE = "";
    private String BODY = "";
    private String topic = "";
    /**
     * Top-level key under which buildNotificationMessage nests the message and where
     * buildOverrideMessage looks it up again.
     */
    public static String MESSAGE_KEY = "message";
    /**
     * Set from the instance-ID result in the completion listener; the send task only logs whether
     * it is non-null, and its Authorization header comes from getAccessToken instead.
     */
    String ACCESS_TOKEN;
    String toDevice = "";
    Context context;

    public createNotification(final Context context, String body, String title, String topic, String toDeviceID){
        this.topic = topic;
        this.BODY = body;
        this.TITLE = title;
        this.toDevice = toDeviceID;
        this.context = context;
        // Task listeners added this way run on the main thread, which is where AsyncTask.execute
        // has to be called from.
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(@NonNull  Task<InstanceIdResult> instanceIdResultTask) {
                        if (!instanceIdResultTask.isSuccessful()) {
                            Log.e("DEBUG MESSAGES", "instance id failed: " + instanceIdResultTask.getException());
                            return;
                        }
                        ACCESS_TOKEN = instanceIdResultTask.getResult().getToken();
                        Log.e("DEBUG MESSAGES", "ACCESS_TOKEN received: "+ (ACCESS_TOKEN != null) );
                        Log.e("DEBUG MESSAGES", "ACCESS_TOKEN Result: "+ instanceIdResultTask.getResult().toString() );
                        // The inner class instance is bound to this object, so the task can read
                        // context, TITLE, BODY and topic; the JSON is built here, after the
                        // instance ID arrives.
                        new createNotification.send(buildOverrideMessage()).execute();


                    }
                });


    }

    public void onButtonPressed(Uri uri) {
    }


    /*
     * Constructs the entire FCM message format, and return it as a JSONObject
     * The JSON object being created represents the following:
     *  "message": {
     *      "notification": {...},
     *      "topic" : topic,
     *      "android": {...}
     *      "apns": {...}
     *  }
     */
    private JSONObject buildOverrideMessage() {
        // Relies on buildNotificationMessage having stored a JSONObject under MESSAGE_KEY and adds
        // the android and apns blocks to that same object; on a JSONException the message is
        // returned as built up to that point.
        JSONObject messagePayload = buildNotificationMessage();
        JSONObject apnsOverridePayload = new JSONObject();
        try {
            JSONObject messagePayloadContent = (JSONObject) messagePayload.get(MESSAGE_KEY);
            messagePayloadContent.put("android", buildAndroidOverridePayload());
            apnsOverridePayload.put("payload", buildApsOverridePayload());
            apnsOverridePayload.put("headers", buildApnsHeadersOverridePayload());
            messagePayloadContent.put("apns", apnsOverridePayload);
            messagePayload.put(MESSAGE_KEY, messagePayloadContent);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return messagePayload;
    }

    /**
     * Lines are appended with no separator, so a multi-line response body comes back as one line.
     */
    private static String inputstreamToString(InputStream inputStream) throws IOException {
        StringBuilder result = new StringBuilder();
        Scanner scanner = new Scanner(inputStream);
        while (scanner.hasNext()) {
            result.append(scanner.nextLine());
        }
        scanner.close();
        return result.toString();
    }

    //Get an access token from the service account JSON
    private String getAccessToken() throws IOException {
        // Reads the service-account asset on every call, and refreshToken makes a network request,
        // so this must run off the main thread; it is only called from doInBackground.
        GoogleCredential googleCredential = GoogleCredential.fromStream(context.getAssets().open("service-account.json"))
                .createScoped(Arrays.asList(SCOPES));
        googleCredential.refreshToken();
        return googleCredential.getAccessToken();
    }



    /*
     * Constructs the notification android specific fields. The JSON object being
     * created represents the following:
     *  "android": {
     *      "notification": {
     *          "click_action":"android.intent.action.MAIN"
     *      }
     *  }
     */
    private static JSONObject buildAndroidOverridePayload() {
        JSONObject androidNotification = new JSONObject();
        JSONObject androidNotificationPayload = new JSONObject();
        try {
            androidNotification.put("click_action", "android.intent.action.MAIN");
            androidNotificationPayload.put("notification", androidNotification);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return androidNotificationPayload;
    }

    /*
     * Constructs the notification apns specific headers. The JSON object being
     * created represents the following:
     *  "headers": {
     *      "apns-priority":"5"
     *  }
     */
    private static JSONObject buildApnsHeadersOverridePayload() {
        JSONObject apnsHeaders = new JSONObject();
        try {
            apnsHeaders.put("apns-priority", "5");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return apnsHeaders;
    }

    /*
     * Constructs the notification aps specific fields. The JSON object being
     * created represents the following:
     *  "payload": {
     *      "aps": {
     *          "badge" : 1
     *      }
     *  }
     */
    private static JSONObject buildApsOverridePayload() {
        JSONObject apsPayload = new JSONObject();

        JSONObject apsNotificationPayload = new JSONObject();
        try {
            // In the APNs aps dictionary, badge sets the app icon badge number.
            apsPayload.put("badge", 1);
            apsNotificationPayload.put("aps", apsPayload);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return apsNotificationPayload;
    }

    /*
     * Construct the bulk of the FCM message format, and return it as a JSONObject
     * The JSON object being created represents the following:
     *  "message": {
     *      "notification": {
     *          "title": TITLE,
     *          "body": BODY
     *      },
     *      "topic" : topic,
     *  }
     */
    private JSONObject buildNotificationMessage() {
        JSONObject notificationMessage = new JSONObject();
        JSONObject notificationPayloadBody = new JSONObject();
        JSONObject notificationPayload = new JSONObject();
        try {
            notificationPayloadBody.put("title", TITLE);
            notificationPayloadBody.put("body", BODY);
            notificationMessage.put("notification", notificationPayloadBody);
            notificationMessage.put("topic", topic);
            notificationPayload.put(MESSAGE_KEY, notificationMessage);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return notificationPayload;
    }

    /**
     * doInBackground runs on a worker thread and its return value is passed to onPostExecute on
     * the main thread; that value is the response body, or null after an IOException.
     */
    class send extends AsyncTask<Void, Void, String> {

        private JSONObject fcmMessage;

        public send(JSONObject message) {
            fcmMessage = message;
        }

        @Override
        protected String doInBackground(Void... voids) {
            HttpURLConnection connection = null;
            try {
                Log.e("DEBUG MESSAGES", "ACCESS_TOKEN received: "+ (ACCESS_TOKEN != null) );
                final URL url = new URL(BASE_URL + FCM_SEND_ENDPOINT);
                connection = (HttpURLConnection)url.openConnection();
                // A fresh access token is fetched for every send, which blocks this worker thread
                // until the credential refresh finishes.
                connection.setRequestProperty("Authorization", "Bearer " + getAccessToken());
                connection.setRequestProperty("Content-Type", "application/json; UTF-8");

                // Enabling output makes HttpURLConnection issue the request as a POST.
                connection.setDoOutput(true);
                final DataOutputStream dataOutputStream = new DataOutputStream( connection.getOutputStream());
                dataOutputStream.write(fcmMessage.toString().getBytes("UTF-8"));
                dataOutputStream.flush();
                dataOutputStream.close();

                // Reading the response code completes the request; a non-200 reply is read from
                // the error stream so its body is still logged.
                final int responseCode = connection.getResponseCode();
                String response ="";
                if(responseCode == HttpURLConnection.HTTP_OK) {
                    response = inputstreamToString(connection.getInputStream());
                } else {
                    String errorMessage = "Unable to send message to Firebase:" + connection.getErrorStream() ;
                    response = inputstreamToString(connection.getErrorStream());
                }
                return response;
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Runs on success and on failure, releasing the connection either way.
                if (connection != null) connection.disconnect();
            }
            return  null;

        }


        @Override
        protected void onPostExecute( String res) {
            Log.e("DEBUG", "response: " + res);
        }
    }
}
