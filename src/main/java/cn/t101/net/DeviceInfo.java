/*
 * Mutable holder for a device's name, id, address, port, dtv flag, width and height.
 */
package cn.t101.net;

public class DeviceInfo {

    public String deviceName;
    public String deviceId;
    public String ip;
    public int port;
    public boolean dtv;
    public int width;
    public int height;
}
