package cn.t101.http;

/**
 * Converts the int that WifiInfo.getIpAddress() returns, whose lowest byte holds the first octet.
 */
public class IpUtils {

    public static String formatIp(int ip) {
        return (ip & 0xff) + "." + ((ip >> 8) & 0xff) + "." + ((ip >> 16) & 0xff) + "."
                + ((ip >> 24) & 0xff);
    }

    public static byte[] toBytes(int ip) {
        return new byte[] { (byte) ip, (byte) (ip >> 8), (byte) (ip >> 16), (byte) (ip >> 24) };
    }
}
