/*
 * Checks a remote timestamp in the background and posts a notification when it is later than the
 * last one seen. doWork reads the last stored timestamp from default shared preferences and queues
 * a Volley GET. When the response arrives, its listener parses both values with the dd/MM/yyyy
 * HH:mm pattern; if the fetched one is later, it saves it and shows a notification that opens
 * MainActivity. Requests go through one static queue that is created on first use and shared by
 * every worker instance.
 */
package com.dd20;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateWorker extends Worker {

    String TAG="DD20";
    /**
     * Fallback used when no "lastupdate" preference has been stored yet; the response listener
     * also overwrites it with each fetched text.
     */
    String updateDate="06/02/2020 10:58";
    /**
     * Static, so the queue outlives a single worker run and is reused by later instances.
     */
    static RequestQueue mRequestQueue;
    SharedPreferences preferences;


    Context mContext;

    public DateWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
        mContext = context;
        preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
    }


    @NonNull
    @Override
    public Result doWork() {
        try {

            final String URL="https://updates.example/adventures-date.txt?dl=1";
            Log.d(TAG,"Worker Loading: "+URL);
            final DateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm");
            final String lastupdate;
            // Read once, before the request is sent, so the listener compares against the value
            // stored when this run started.
            lastupdate=preferences.getString("lastupdate",updateDate);

            StringRequest stringRequest = new StringRequest(Request.Method.GET, URL,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            Log.d(TAG,"Worker Response: "+response);

                            try {
                                // DateFormat.parse(String) needs only the start of the text to
                                // match the pattern and ignores anything after it, such as a
                                // trailing newline.
                                Date newer = df.parse(response);
                                Date older = df.parse(lastupdate);

                                // Assigned before the comparison, so the field holds the response
                                // even when nothing is saved.
                                updateDate=response;

                                Log.d(TAG,"Worker: Current: "+older+"   Result: "+newer);
                                // Equal timestamps are not "after", so fetching the same value
                                // again neither saves it nor notifies.
                                if (newer.after(older)) {
                                    //Si es más reciente avisamos.
                                    //Y actualizamos a el nuevo
                                    preferences.edit().putString("lastupdate",updateDate).apply();

                                    Log.d(TAG,"Worker: Se quedo la fecha..."+ preferences.getString("lastupdate","vacio"));
                                    Log.d(TAG,"Worker: Avisamos hay nuevas aventuras!");

                                    Intent notificationIntent = new Intent(mContext, MainActivity.class);
                                    notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                                    PendingIntent notificationPendingIntent = PendingIntent.getActivity(mContext, 0,
                                            notificationIntent, 0);

                                    // Posts on channel id "DD20"; on Android 8 and later a channel
                                    // with that id must be registered for the notification to
                                    // appear.
                                    NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(mContext,"DD20")
                                            .setSmallIcon(R.drawable.ic_stat_dd20)
                                            .setContentTitle(mContext.getString(R.string.nuevas_aventuras))
                                            .setContentIntent(notificationPendingIntent);
                                    // The fixed id 999 makes each new notice replace the previous
                                    // one instead of stacking.
                                    NotificationManagerCompat.from(mContext).notify(999,mBuilder.build());


                                } else {
                                    //Fecha no posterior. Todo OK
                                    Log.d(TAG,"Worker: Estamos actualizados");
                                }


                            } catch (ParseException e) {
                                // A response in the wrong format leaves the stored preference
                                // unchanged.
                                Log.d(TAG,"Worker: Error con las fechas!!");
                                e.printStackTrace();
                            }

                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Network errors are only logged; by now doWork has already returned its
                    // result.
                    Log.d(TAG,"Worker: "+error);
                }
            });
            // Add the request to the RequestQueue.
            getRequestQueue().add(stringRequest);

        } catch (Exception e) {
            // Only exceptions thrown while building or queuing the request reach this point and
            // produce failure.
            Log.d(TAG,"Worker Error:"+e);
            return Result.failure();
        }
        // Returned as soon as the request is queued, before any response, so the HTTP outcome
        // never changes the worker's result.
        return Result.success();
    }

    /**
     * Created lazily from the application context, one queue shared by every run.
     */
    public RequestQueue getRequestQueue() {
        // Built from the application context so the shared queue holds no reference to this
        // worker's context.
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(mContext.getApplicationContext());
        }
        return mRequestQueue;
    }
}
