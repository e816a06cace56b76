package com.brilator.stomp;

import android.util.Log;

import java.io.OutputStream;

import net.ser1.stomp.Command;
import net.ser1.stomp.MessageReceiver;

public class HeartbeatSender extends Thread
{
    private static final String TAG = HeartbeatSender.class.getSimpleName();

    private OutputStream out;

    private MessageReceiver receiver;

    private long interval = 30000;

    public HeartbeatSender(MessageReceiver receiver, OutputStream out, long interval)
    {
        this.out = out;
        this.receiver = receiver;
        this.interval = interval;
    }

    public void setInterval(long interval)
    {
        this.interval = interval;
    }

    public void run()
    {
        while (true)
        {
            try
            {
                out.write("\n\u0000".getBytes("US-ASCII"));
                out.flush();
                Thread.sleep(interval);
            }
            catch (InterruptedException ie)
            {
                break;
            }
            catch (Exception e)
            {
                Log.w(TAG, "error occured!", e);
                if (receiver != null)
                {
                    receiver.receive(Command.ERROR, null, e.getMessage());
                }
                break;
            }
        }

        Log.i(TAG, "Heartbeat sender stopped!");
    }
}
