/*
 * Sends one JSON command line to a bulb over TCP and turns the reply line into a list of strings
 * or a YeelightCommandException. The socket is opened lazily on the first send and again after any
 * close. keepConnectionOpen decides whether the socket stays open for the next command, and
 * disconnect closes it. A failure while writing or reading closes the socket, so the next call
 * reconnects.
 */
package com.weltenix.yeelightandroidsdk;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

public class SocketHelper {
    /**
     * Used as both the connect wait and the read wait, in milliseconds; a bulb silent for 1000 ms
     * makes readLine throw SocketTimeoutException.
     */
    private static int SOCKET_TIMEOUT = 1000;
    private String ip;
    private int port;
    private Socket socket;
    private BufferedWriter socketWriter;
    private BufferedReader socketReader;

    private boolean keepConnectionOpen = false;

    public boolean isKeepConnectionOpen() {
        return keepConnectionOpen;
    }

    public void setKeepConnectionOpen(boolean keepConnectionOpen) {
        this.keepConnectionOpen = keepConnectionOpen;
    }

    public SocketHelper(String ip,int port) {
        this.ip = ip;
        this.port = port;
    }

    private void initSocketAndStreams() throws IOException {
        InetSocketAddress socketAddress = new InetSocketAddress(ip, port);
        socket = new Socket();
        socket.connect(socketAddress,SOCKET_TIMEOUT);
        socket.setSoTimeout(SOCKET_TIMEOUT);
        socket.setKeepAlive(true);
        socketReader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
        socketWriter = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));
    }

    public List<String> sendCommand(YeelightCommand cmd) throws YeelightCommandException, IOException {
        if (socket==null || socket.isClosed())
            initSocketAndStreams();
        // CRLF ends the command, and the reply is likewise read back as a single line.
        String command = cmd.toJson()+"\r\n";
        String result;
        try {
            socketWriter.write(command);
            socketWriter.flush();
            result = socketReader.readLine();
            // Notifications that the device pushes to an open connection carry a method; the reply
            // is the first line without one.
            while (result != null && Utils.GSON.fromJson(result, JsonObject.class).has("method"))
                result = socketReader.readLine();
            // A null line means the peer closed the stream before replying, reported with error
            // code 0.
            if (result==null)
                throw new YeelightCommandException(0,"Connection rejected");
        } catch (Exception e) {
            // Without a reply the connection is dead or out of step, so the next command opens a
            // new one.
            socket.close();
            throw e;
        }

        // The reply is already in memory, so the socket can close before parsing.
        if (!keepConnectionOpen)
            socket.close();
        JsonObject responseJson = Utils.GSON.fromJson(result,JsonElement.class).getAsJsonObject();
        // An error object becomes an exception with its code and message; otherwise each element
        // of the result array is returned as a string, so ["ok"] gives a one-item list.
        if (responseJson.has("error")){
            JsonObject errorJson = responseJson.get("error").getAsJsonObject();
            int code = errorJson.get("code").getAsInt();
            String msg = errorJson.get("message").getAsString();
            throw new YeelightCommandException(code, msg);
        }
        List<String> result_to_return = new ArrayList<>();
        for (JsonElement element : responseJson.get("result").getAsJsonArray())
            result_to_return.add(element.getAsString());
        return result_to_return;
    }

    public void disconnect(){
        // A null or already closed socket needs nothing, and errors from close are ignored.
        if (socket!=null && !socket.isClosed())
            try {
                socket.close();
            } catch (IOException e) {
            }
    }
    
}
