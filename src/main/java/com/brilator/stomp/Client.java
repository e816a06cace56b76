package com.brilator.stomp;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.security.auth.login.LoginException;

import net.ser1.stomp.Command;
import net.ser1.stomp.MessageReceiver;
import net.ser1.stomp.Receiver;
import net.ser1.stomp.Stomp;

public class Client extends Stomp implements MessageReceiver
{
    private static final String TAG = Client.class.getSimpleName();

    private Thread heartbeatSender;

    // Basic communication objects
    private Socket sock = new Socket();
    private InputStream in;
    private OutputStream out;
    private Thread receiver;

    public Client(String host, int port, String login, String passcode, Map<String, String> headers, long heartbeat) throws IOException, LoginException
    {
        sock.connect(new InetSocketAddress(host, port), 5000);
        in = sock.getInputStream();
        out = sock.getOutputStream();
        receiver = new Receiver(this, in);
        receiver.start();

        if (headers == null)
        {
            headers = new HashMap<String, String>();
        }

        headers.put("login", login);
        headers.put("passcode", passcode);

        if (heartbeat > 0)
        {
            headers.put("accept-version", "1.1");
            headers.put("heart-beat", heartbeat + ",0");
        }

        transmit(Command.CONNECT, headers, null);

        // Wait a bit for the connection, up to 5 seconds. If not
        // connected, check for an error on the queue.
        String error = null;
        int waited = 0;

        try
        {
            while (!isConnected())
            {
                error = nextError();
                if (error != null)
                {
                    break;
                }
                if (waited >= 5000)
                {
                    sock.close();
                    throw new SocketTimeoutException("no answer from server " + host + ":" + port);
                }

                Thread.sleep(100);
                waited += 100;
            }

            if (error != null)
            {
                sock.close();
                throw new LoginException(error);
            }
        }
        catch (InterruptedException ie)
        {
            Log.w(TAG, "interuppted while trying to connect to server", ie);
        }

        // Start heartbeat thread
        if (heartbeat > 0)
        {
            heartbeatSender = new HeartbeatSender(this, out, heartbeat);
            heartbeatSender.start();
        }
    }

    public Client(String host, int port, String login, String passcode) throws IOException, LoginException
    {
        this(host, port, login, passcode, null, 0);
    }


    public boolean isClosed()
    {
        return sock.isClosed();
    }

    /**
     * Disconnects from a STOMP server: sends a DISCONNECT frame, stops the
     * receiver and heartbeat threads and closes the socket. It does not wait
     * for the server to confirm the disconnection.
     *
     * @param props headers pair to be included the DISCONNECT frame.
     */
    public void disconnect(Map props)
    {
        // Abort conditions
        if (!isConnected())
        {
            Log.d(TAG, "ignored disconnect request, already disconnected");
            return;
        }

        // We first send a DISCONNECT STOMP message
        transmit(Command.DISCONNECT, props, null);

        // Then interrupt the receiver
        receiver.interrupt();

        // Stop heartbeat sender
        if (heartbeatSender != null)
        {
            try
            {
                heartbeatSender.interrupt();
            }
            catch (Exception e)
            {
                Log.w(TAG, "Failed to stop heartbeat sender: " + e.getMessage());
            }
        }

        Thread.yield();

        // Closing socket
        try
        {
            in.close();
        }
        catch (IOException ioe)
        {}
        try
        {
            out.close();
        }
        catch (IOException ioe)
        {}
        try
        {
            sock.close();
        }
        catch (IOException ioe)
        {}

        _connected = false;
    }

    public void transmit(Command command, Map headers, String body)
    {
        try
        {
            StringBuffer frame = new StringBuffer(command.toString());
            frame.append("\n");
            if (headers != null)
            {
                for (Iterator<Map.Entry<Object, Object>> it = headers.entrySet().iterator(); it.hasNext();)
                {
                    Map.Entry<Object, Object> pairs = it.next();
                    frame.append(pairs.getKey()).append(":").append(pairs.getValue()).append("\n");
                }
            }

            frame.append("\n");
            if (body != null)
            {
                frame.append(body);
            }
            frame.append("\u0000");

            out.write(frame.toString().getBytes("UTF-8"));
        }
        catch (Exception e)
        {
            Log.w(TAG, "error during tramitting message to server, error [" + e.getMessage() + "]");
            receive(Command.ERROR, null, e.getMessage());
        }
    }

    public void receive(Command command, Map headers, String body)
    {
        if (command == Command.CONNECTED)
        {
            Log.d(TAG, "CONNECTED, headers [" + headers + "] body [" + body + "]");
            _connected = true;
        }
        else
        {
            super.receive(command, headers, body);
        }
    }

}
