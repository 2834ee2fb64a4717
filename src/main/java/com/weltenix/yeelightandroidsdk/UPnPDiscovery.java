/*
 * Runs one SSDP search for bulbs on a background thread: it sends an M-SEARCH request, then
 * collects replies until a receive wait runs out or stopDiscovering is called. Each new sender
 * address with an HTTP 200 reply is published once through onProgressUpdate, which hands it to the
 * listener on the UI thread. onPostExecute then reports either the error, or the timeout followed
 * by the found set. onPreExecute resets the state, but as an AsyncTask the object can be executed
 * only once.
 */
package com.weltenix.yeelightandroidsdk;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.util.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.HashSet;
import java.util.Set;

class UPnPDiscovery extends AsyncTask<Integer, String, Void> {
    Context ctx;
    private DiscoveryListener mListener;
    private Set<String> mDevices;
    private Exception mException;
    /**
     * volatile because stopDiscovering writes it from another thread while the receive loop reads
     * it.
     */
    private volatile boolean mStop;
    /**
     * Set only when a receive times out, so onPostExecute can report the timeout before finishing.
     */
    private boolean mTimedOut;


    public UPnPDiscovery(Context ctx) {
        this.ctx = ctx;
        mDevices = new HashSet<>();
    }

    @Override
    protected void onPreExecute() {
        mException = null;
        mStop = false;
        mTimedOut = false;
        mDevices.clear();
        super.onPreExecute();
    }

    public void setListener(DiscoveryListener listener) {
        this.mListener = listener;
    }

    @Override
    protected Void doInBackground(Integer... integers) {
        Log.i("testgil","discovering");
        WifiManager wifi = (WifiManager) ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        if (wifi != null) {
            // Held while the search runs, so the Wi-Fi interface passes multicast traffic to the
            // app; it is released after the socket closes, on both the normal and the error path.
            WifiManager.MulticastLock lock = wifi.createMulticastLock("The Lock");
            lock.acquire();
            String s_search = "M-SEARCH * HTTP/1.1\r\n" +
                    "HOST: 239.255.255.250:1982\r\n" +
                    "MAN: \"ssdp:discover\"\r\n" +
                    "ST: wifi_bulb\r\n\r\n"; //SSDP search request for Yeelight bulbs
            DatagramSocket c = null;
            try {
                // The system property yeelight.discovery.address sends the search elsewhere, such
                // as to stand-in bulbs on this machine.
                InetAddress group = InetAddress.getByName(System.getProperty("yeelight.discovery.address", "239.255.255.250"));
                c = new DatagramSocket();
                c.setReuseAddress(true);
                // The timeout bounds each wait for a reply, not the whole search, so every reply
                // restarts it.
                c.setSoTimeout(integers[0]);
                c.send(new DatagramPacket(s_search.getBytes(), s_search.length(), group, 1982));

                while (!mStop) {
                    try {
                        // A reply longer than 1024 bytes is cut to that size.
                        byte[] buffer = new byte[1024];
                        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                        //wait for a response until the socket times out
                        c.receive(packet);
                        //if data came back turn it into a string
                        String s = new String(packet.getData(), 0, packet.getLength());

                        // Only answers with a 200 status line are kept; the match ignores case.
                        if(s.toUpperCase().contains("HTTP/1.1 200")) {
                            String ip = packet.getAddress().getHostAddress();
                            // Deduplicates by sender address, so a bulb that answers twice is
                            // reported once, with its first reply text.
                            if(!mDevices.contains(ip)) {
                                publishProgress(ip, s);
                                mDevices.add(ip);
                            }
                        }
                    } catch (SocketTimeoutException e) {
                        // A timeout is the normal end of a search, not an error.
                        mTimedOut = true;
                        break;
                    }
                }
            } catch (Exception e) {
                // Any other failure ends the search and is reported instead of the found set.
                mException = e;
            } finally {
                if (c != null) c.close();
            }
            lock.release();
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        // An error skips onDeviceDiscoveryFinished; without one, the timeout callback, if any,
        // comes first.
        if (mListener != null) {
            if (mException != null) mListener.onDeviceDiscoveryError(mException);
            else {
                if (mTimedOut) mListener.onDeviceDiscoveryTimeout();
                mListener.onDeviceDiscoveryFinished(mDevices);
            }
        }
    }

    @Override
    protected void onProgressUpdate(String... values) {
        super.onProgressUpdate(values);
        // values[0] is the sender IP and values[1] the raw reply, in the order publishProgress
        // passed them.
        if (mListener != null) mListener.onDeviceDiscovered(values[0],values[1]);
    }

    public void startDiscovering(int timeout) {
        execute(timeout);
    }
    public void stopDiscovering()
    {
        // The flag is checked only between receives, so the loop ends after the next reply or
        // receive timeout.
        mStop = true;
    }

    public interface DiscoveryListener {
        void onDeviceDiscovered(String ip, String data);
        void onDeviceDiscoveryFinished(Set<String> ips);
        void onDeviceDiscoveryTimeout();
        void onDeviceDiscoveryError(Exception e);
    }
}
