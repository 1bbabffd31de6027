/*
 * Routes push broadcasts to the main activity's web view. When the activity is running and on top,
 * a PUSH_ACTION extra goes straight to the PUSH_CBK callback; otherwise SMainActivity is started,
 * carrying PUSH_ACTION and NOTI_CLICK when it was not running, or with a delayed web view delivery
 * scheduled on the UI thread when it runs in the background. sendWebView consumes the extras it
 * forwards.
 */
package com.sylanor.ssem.comm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.sylanor.ssem.SMainActivity;
import com.sylanor.ssem.ui.SSEMWebView;

import org.json.JSONObject;

public class SSEMBroadCastReciv extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        SSEMLogger.print("MY1 :: Receive BroadCase");
        if (isOnTop()) {
            if (intent != null && intent.getStringExtra("PUSH_ACTION") != null) {
                sendWebView(intent);
            }
        } else {
            //MAIN ACTIVITY NOT ON TOP
            Intent activityIntent = new Intent(context, SMainActivity.class);

            if (isRunning()) {
                SSEMLogger.print("MY1 :: Receive BroadCase :: RUN ON BACKGROUND");
                SMainActivity.getActivity().runOnUiThread(
                        new Runnable() {
                            @Override
                            public void run() {

                                // The Handler is created inside run, on the main thread, so it
                                // binds to the main looper; the block runs about 2000 ms after
                                // posting.
                                new Handler().postDelayed(() -> {
                                    if (intent.getStringExtra("PUSH_ACTION") != null) {
                                        activityIntent.putExtra("PUSH_ACTION", intent.getStringExtra("PUSH_ACTION"));
                                    }
                                    if(intent.getStringExtra("NOTI_CLICK") != null){
                                        activityIntent.putExtra("NOTI_CLICK", intent.getStringExtra("NOTI_CLICK"));
                                    }

                                    sendWebView(intent);
                                }, 2000);
                            }
                        });
                // A receiver's context is not an activity, so starting an activity from it
                // requires FLAG_ACTIVITY_NEW_TASK.
                activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            } else {

                SSEMLogger.print("MY1 :: Receive BroadCase :: NOT RUNNING");


                if (intent.getStringExtra("PUSH_ACTION") != null) {
                    activityIntent.putExtra("PUSH_ACTION", intent.getStringExtra("PUSH_ACTION"));
                }
                if(intent.getStringExtra("NOTI_CLICK") != null){
                    activityIntent.putExtra("NOTI_CLICK", intent.getStringExtra("NOTI_CLICK"));
                }

                activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }

            context.startActivity(activityIntent);
        }
    }


    private void sendWebView(Intent intent) {
        SSEMLogger.print("MY1 :: sendWebView :: " + intent.getStringExtra("PUSH_ACTION"));
        // The callback payload holds ACTION and, only when PUSH_ACTION is present, NOTI_CLICK.
        JSONObject param = new JSONObject();
        if (intent.getStringExtra("PUSH_ACTION") != null) {
            JSON.setString(param, "ACTION", intent.getStringExtra("PUSH_ACTION"));
            // Removing each extra after reading it means a second sendWebView on the same intent
            // sends nothing.
            intent.removeExtra("PUSH_ACTION");
            if(intent.getStringExtra("NOTI_CLICK") != null) {
                JSON.setString(param, "NOTI_CLICK", intent.getStringExtra("NOTI_CLICK"));
                intent.removeExtra("NOTI_CLICK");
            }
            SSEMWebView.getInstance().runCallback("PUSH_CBK", param);
            SMainActivity.getActivity().clearBadge();
        }
    }

    /**
     * Being on top implies running; running() and onTop() are called only once the activity
     * reference is non-null.
     */
    private static boolean isOnTop() {
        return SMainActivity.getActivity() != null && SMainActivity.getActivity().running() && SMainActivity.getActivity().onTop();
    }

    private static boolean isRunning() {
        return SMainActivity.getActivity() != null && SMainActivity.getActivity().running();
    }
}
