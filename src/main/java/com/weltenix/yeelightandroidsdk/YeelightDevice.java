/*
 * Represents one bulb at an IP address and sends it commands, each run on its own AsyncTask
 * through a SocketHelper bound to that address. A device built from a discovery reply fills its
 * fields from the reply's header lines and uses port 55443. The public constructor takes any port
 * and leaves those fields unset. Command helpers build set_bright, set_power and set_rgb requests,
 * and each result goes to the listener passed with the call, or else to the device listener.
 * Commands never update the stored fields.
 */
package com.weltenix.yeelightandroidsdk;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.AsyncTask;
import android.util.Log;

import java.util.List;
import java.util.Objects;

public class YeelightDevice {
    private static final String EFFECT_SUDDEN = "sudden";
    private static final String EFFECT_SMOOTH = "smooth";

    //#region yeelight fields
    private final String ip;
    private String id;
    private String model;
    private String firmware_version;
    private String[] support;
    private boolean power;
    private final int COLOR_MODE_COLOR = 1;
    private final int COLOR_MODE_COLOR_TEMP = 2;
    private final int COLOR_MODE_HSV = 3;
    private int brightness;
    private int color_mode;
    private int colorTemperature;
    private int rgb;
    private int hue;
    private int saturation;
    private String name;
    //#endregion

    private SocketHelper mSocketHelper;

    private YeelightDeviceListener mListener;

    public YeelightDevice(String ip, int port) {
        this.ip = ip;
        init(port);
    }

    YeelightDevice(String ip, String data) {
        this.ip = ip;
        parseResponse(data);
        // Discovered bulbs are always reached on port 55443, ignoring any port in the reply text.
        init(55443);
    }

    private void init(int port){
        mSocketHelper = new SocketHelper(ip,port);
    }

    private void parseResponse(String data) {
        Log.i("testgil","s="+data);
        // On Android the separator is "\n", so the "\r" left at the end of each CRLF line is
        // removed later by trim.
        String[] params = data.split(System.getProperty("line.separator"));
        for (String par : params) {
            // A line that splits into anything but two parts is skipped, so a value holding a
            // colon, such as a URL with a port, is dropped. Keys must match exactly and
            // case-sensitively. A non-numeric value under a numeric key makes Integer.parseInt
            // throw out of the constructor.
            String[] p = par.split(":");
            if (p.length!=2) continue;
            switch (p[0]){
                case "id":              this.id = p[1].trim();                          break;
                case "name":            this.name = p[1].trim();                        break;
                case "model":           this.model = p[1].trim();                       break;
                case "fw_ver":          this.firmware_version = p[1].trim();            break;
                case "support":         this.support = p[1].trim().split(" ");          break;
                case "power":           this.power = p[1].trim().equals("on");          break;
                case "color_mode":      this.color_mode = Integer.parseInt(p[1].trim());break;
                case "bright":          this.brightness = Integer.parseInt(p[1].trim());break;
                case "ct":              this.colorTemperature = Integer.parseInt(p[1].trim());break;
                case "rgb":             this.rgb = Integer.parseInt(p[1].trim());       break;
                case "hue":             this.hue = Integer.parseInt(p[1].trim());       break;
                case "sat":             this.saturation = Integer.parseInt(p[1].trim());break;
            }
        }
    }

    public void sendCommand(YeelightCommand command) {
        sendCommand(command,null);
    }
    @SuppressLint("StaticFieldLeak")
    public void sendCommand(final YeelightCommand command, final YeelightCommandListener listener) {
        // Each call runs a new task, because an AsyncTask executes only once; all of these tasks
        // share this device's SocketHelper.
        AsyncTask<Void,Void,List<String>> task = new AsyncTask<Void, Void, List<String>>() {
            Exception mException;

            @Override
            protected List<String> doInBackground(Void... voids) {
                List<String> result = null;
                try {
                    result = mSocketHelper.sendCommand(command);
                } catch (Exception e) {
                    // The error is held until onPostExecute, which reports it on the UI thread
                    // instead of a result.
                    mException = e;
                }
                return result;
            }

            @Override
            protected void onPostExecute(List<String> strings) {
                // A listener passed with the call takes priority; the device listener is used only
                // when none was passed, and with neither the outcome is dropped.
                if (listener != null){
                    if (mException == null) listener.onYeelighDeviceCommand(YeelightDevice.this,strings);
                    else  listener.onYeelighDeviceError(YeelightDevice.this,mException);
                }
                else if (mListener != null){
                    if (mException == null) mListener.onYeelighDeviceCommand(YeelightDevice.this,strings);
                    else  mListener.onYeelighDeviceError(YeelightDevice.this,mException);
                }
            }
        };
        task.execute();
    }

    //#region Getters
    public String getIp() {
        return ip;
    }
    public String getId() {
        return id;
    }
    public String getModel() {
        return model;
    }
    public String getModelName(){
        // Needs a model from a discovery reply; an unknown model returns the raw model string.
        switch (this.model.toLowerCase()){
            case "mono": return "Smart LED White Bulb";
            case "color": return "Smart LED Color Bulb";
            case "stripe": return "Smart LED Stripe";
            case "ceiling": return "Ceiling Light";
            case "bslamp": return "Bedside Lamp";
            case "desklamp": return "Desk Lamp";
            default:
                return this.model;
        }
    }
    public String getFirmware_version() {
        return firmware_version;
    }
    public String[] getSupport() {
        return support;
    }
    public boolean isPower() {
        return power;
    }
    public int getBrightness() {
        return brightness;
    }
    public int getColor_mode() {
        return color_mode;
    }
    public int getColorTemperature() {
        return colorTemperature;
    }
    public int getRgb() {
        return rgb;
    }
    public int getHue() {
        return hue;
    }
    public int getSaturation() {
        return saturation;
    }
    public String getName() {
        return name;
    }
    //#endregion

    //#region Commands
    public void toggle() {
        sendCommand(new YeelightCommand("toggle"));
    }
    public void setBrightnessSudden(int brightness){
        // Sudden changes pass a duration of 0, and the smooth overloads without a duration use
        // 500.
        setBrightness(brightness,EFFECT_SUDDEN,0);
    }
    public void setBrightnessSmooth(int brightness){
        setBrightness(brightness,EFFECT_SMOOTH,500);
    }
    public void setBrightnessSmooth(int brightness, int duration){
        setBrightness(brightness,EFFECT_SMOOTH,duration);
    }
    public void setBrightness(int bright, String effect, int duration){
        sendCommand(new YeelightCommand("set_bright",bright,effect,duration));
    }
    public void setPowerSudden(boolean power){
        setPower(power, EFFECT_SUDDEN,0);
    }
    public void setPowerSmooth(boolean power){
        setPower(power, EFFECT_SMOOTH,500);
    }
    public void setPowerSmooth(boolean power, int duration){
        setPower(power, EFFECT_SMOOTH,duration);
    }
    public void setPower(boolean power,String effect, int duration){
        // Power is sent as the string "on" or "off".
        sendCommand(new YeelightCommand("set_power",power?"on":"off",effect,duration));
    }
    public void setColorSudden(String color){
        setColor(color, EFFECT_SUDDEN,0);
    }
    public void setColorSmooth(String color){
        setColor(color, EFFECT_SMOOTH,500);
    }
    public void setColorSmooth(String color, int duration){
        setColor(color,EFFECT_SMOOTH,duration);
    }
    public void setColor(String color, String effect, int duration){
        // For example, "#FF8000" parses and packs to 255*65536+128*256+0 = 16744448, with alpha
        // dropped; an unrecognized string makes Color.parseColor throw on the calling thread.
        sendCommand(new YeelightCommand("set_rgb",Utils.getRGBFromAndroidColor(Color.parseColor(color)),effect,duration));
    }
    public void setColorSudden(int color){
        setColor(color, EFFECT_SUDDEN,0);
    }
    public void setColorSmooth(int color){
        setColor(color, EFFECT_SMOOTH,500);
    }
    public void setColorSmooth(int color, int duration){
        setColor(color,EFFECT_SMOOTH,duration);
    }
    public void setColor(int color, String effect, int duration){
        sendCommand(new YeelightCommand("set_rgb",Utils.getRGBFromAndroidColor(color),effect,duration));
    }
    //#endregion

    public void setListener(YeelightDeviceListener listener)
    {
        mListener = listener;
    }
    //#region defaults
    // currently does nothing
    public void listenForUpdates(){}
    //#endregion

    @Override
    public int hashCode() {
        // Uses only id, to match equals; all devices without an id hash to 0.
        return Objects.hashCode(this.id);
    }
    /**
     * Devices with the same id are the same bulb; one without an id equals only itself.
     */
    @Override
    public boolean equals(Object obj) {
        return this == obj || obj instanceof YeelightDevice && this.id != null && this.id.equals(((YeelightDevice) obj).id);
    }
    public boolean supports(String feature){
        // Needs a support list from a discovery reply; feature names are compared ignoring case.
        for (int i = 0; i < support.length; i++)
            if (support[i].equalsIgnoreCase(feature))
                return true;
        return false;
    }

    public void setKeepConnection(boolean keepConnectionFlag){
        // Takes effect when the next command finishes: with the flag off, the socket closes after
        // each reply.
        mSocketHelper.setKeepConnectionOpen(keepConnectionFlag);
    }
    public void disconnect(){
        // Closes a kept-open connection; the next command reconnects.
        mSocketHelper.disconnect();
    }
}
