/*
 * Sends one text message to a STOMP queue named after the current cab number on a background
 * thread, then reacts on the UI thread. doInBackground checks the cab number and message, opens a
 * Client with broker settings from resources, registers itself as error listener, sends, and in
 * finally unregisters and disconnects. A swipe message's failures only set swipeFailed, which
 * onPostExecute turns into an error dialog; other failures show a toast through the application's
 * current activity. A swipe send that did not set swipeFailed finishes the activity given to the
 * constructor.
 */
package com.brilator.backseat;

import android.app.Activity;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import com.brilator.stomp.Client;
import com.brilator.util.UserInterfaceUtils;

import java.util.Map;

import net.ser1.stomp.Listener;

public class MessageSender extends AsyncTask<String,Void,Void> implements Listener
{
    private static final String TAG = MessageSender.class.getSimpleName();

    /**
     * Written on the background thread or by the client's error callback, and read in
     * onPostExecute, which AsyncTask runs after doInBackground returns.
     */
    private volatile boolean swipeFailed = false;
    /**
     * Chooses between recording failures in swipeFailed for a dialog later and showing a toast at
     * once, and decides whether onPostExecute finishes the activity.
     */
    private boolean isSwipeMessage = false;

    /**
     * Used only in onPostExecute; toasts go through MyApplication.getActivity() instead.
     */
    private Activity activity;

    public MessageSender(Activity activity, boolean isSwipeMessage)
    {
        this.activity = activity;
        this.isSwipeMessage = isSwipeMessage;
    }

    @Override
    protected Void doInBackground(final String... strings)
    {
        // Only the first argument is sent; with none the task sends nothing, yet a swipe task
        // still finishes the activity because swipeFailed stays false.
        if (strings!=null && strings.length > 0)
        {
            final String fleetId = FareActivity.getCabNumber();
            final String message = strings[0];

            // The cab number names the destination, so a cab number of "42" sends to "/queue/42".
            if (fleetId != null && !"".equals(fleetId.trim()))
            {
                // A blank message shows a toast even for a swipe and leaves swipeFailed false, so
                // a swipe task then finishes the activity.
                if (message != null && !"".equals(message.trim()))
                {
                    Client client = null;
                    try
                    {
                        Resources resources = MyApplication.getActivity().getResources();
                        client = new Client(
                                resources.getString(R.string.mq_host),
                                resources.getInteger(R.integer.mq_port),
                                resources.getString(R.string.mq_user),
                                resources.getString(R.string.mq_pass),
                                null,
                                0L
                        );

                        // Registered before sending so that errors the client reports through
                        // message() also count as a failed send.
                        client.addErrorListener(this);

                        client.send("/queue/"+fleetId, message);

                    }
                    catch (Exception e)
                    {
                        if (isSwipeMessage)
                        {
                            swipeFailed = true;
                        } else
                        {
                            showToast("Send Error: "+e.getMessage(), false);
                        }
                    }
                    finally
                    {
                        // client is null when the constructor threw, and then there is nothing to
                        // release.
                        if (client!=null)
                        {
                            try
                            {
                                client.delErrorListener(this);
                                client.disconnect();
                            }
                            catch (Exception e)
                            {
                                // Errors while releasing the client are only logged and never
                                // reported as a failed send.
                                Log.e(TAG, "Failed to disconnect", e);
                            }
                        }
                    }
                }
                else
                {
                    showToast("Cannot send empty message!", false);
                }
            }
            else
            {
                if (isSwipeMessage)
                {
                    swipeFailed = true;
                }
                else
                {
                    showToast("Cab number not available, message failed!", false);
                }
            }
        }


        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid)
    {
        super.onPostExecute(aVoid);
        try
        {
            // A recorded swipe failure takes precedence and shows the dialog; otherwise a swipe
            // task finishes the activity.
            if (swipeFailed && activity!=null)
            {
                UserInterfaceUtils.showSwipeErrorDialog(
                        "No Connection, Please Instruct Driver to Process Manually",
                        20000L
                );

            } else if (isSwipeMessage && activity!=null)
            {
                activity.finish();
            }
        }
        catch (Exception e)
        {
            // A failure in this UI step is only logged as a warning.
            Log.w(TAG, "swipe failed", e);
        }
    }

    private void showToast(final String message, final boolean isError)
    {
        // Runs on the UI thread because this is called from doInBackground or from the client's
        // error callback, neither of which is the UI thread.
        if (MyApplication.getActivity()!=null)
        {
            MyApplication.getActivity().runOnUiThread(
                    new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            Toast toast = Toast.makeText(MyApplication.getActivity(), message, Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                        }
                    }
            );
        } else
        {
            Log.e(TAG, "activity is null, failed to show toast message ["+message+"]");
        }
    }

    /**
     * Error callback from the STOMP client while this task is registered as a listener. A swipe
     * send reports it through onPostExecute's dialog, as for a failure thrown during the send.
     */
    @Override
    public void message(Map headers, String body)
    {
        if (isSwipeMessage)
        {
            swipeFailed = true;
        }
        else
        {
            showToast("Failed to send message, error in connection",false);
        }
    }
}
