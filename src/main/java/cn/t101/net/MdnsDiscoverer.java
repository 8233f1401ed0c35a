package cn.t101.net;

import android.content.Context;
import android.net.wifi.WifiManager;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import cn.t101.http.IpUtils;
import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;

/**
 * Shared discoverer. While running, its thread checks the Wi-Fi address every 5 seconds and
 * rebuilds the lookup on a changed address.
 */
public class MdnsDiscoverer implements Runnable {

    private static final MdnsDiscoverer instance = new MdnsDiscoverer();

    public static MdnsDiscoverer getInstance() {
        return instance;
    }

    private MdnsDiscoverer() {
    }

    public interface ServiceListener {

        void onResolved(DeviceInfo deviceInfo);

        void onRemoved(DeviceInfo deviceInfo);
    }

    private WifiManager wifiManager;
    private WifiManager.MulticastLock multicastLock;
    // Written by the lookup's callbacks and cleared by stop(), on different threads.
    private Map<String, DeviceInfo> services =
            Collections.synchronizedMap(new HashMap<String, DeviceInfo>());
    private boolean running;
    private volatile Thread thread;
    private Integer ipAddress;
    private ServiceListener listener;

    public synchronized void start(Context context) {
        wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

        // Wi-Fi drops multicast packets unless this lock is held. It is acquired once until stop()
        // releases it, so repeated start() calls don't stack acquisitions.
        if (multicastLock == null) {
            multicastLock = wifiManager.createMulticastLock("HeeereDnssdLock");
            multicastLock.setReferenceCounted(true);
            multicastLock.acquire();
        }

        // A second start() while the thread is alive leaves that thread running.
        if (thread == null || !thread.isAlive()) {
            running = true;
            thread = new Thread(this);
            thread.start();
        }
    }

    public void setListener(ServiceListener listener) {
        this.listener = listener;
    }

    /**
     * Known devices are forgotten without onRemoved() being called.
     */
    public synchronized void stop() {
        running = false;
        if (thread != null) {
            thread.interrupt();
            thread = null;
        }
        services.clear();
        if (multicastLock != null) {
            multicastLock.release();
            multicastLock = null;
        }
        wifiManager = null;
    }

    @Override
    public void run() {
        // stop() interrupts the sleep; the loop then exits and closes its instance, also when a
        // start() right after has already made the next thread. An instance is kept while the
        // address stays the same: jmdns reports a device that leaves only when its record reaper,
        // every 10 seconds, removes the device's goodbye records. Each thread closes only the
        // instance that it made, since a restart may already run the next thread.
        JmDNS lookup = null;
        while (running && thread == Thread.currentThread()) {
            try {
                int address = wifiManager.getConnectionInfo().getIpAddress();
                if (lookup == null || !ipAddress.equals(address)) {
                    close(lookup);
                    ipAddress = address;

                    System.out.println("Create jmdns at " + IpUtils.formatIp(ipAddress));

                    lookup = JmDNS.create(InetAddress.getByAddress(IpUtils.toBytes(ipAddress)));
                    lookup.addServiceListener("_prcp._tcp.local.", serviceListener);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                Thread.sleep(5000);
            } catch (InterruptedException e) {
                // interrupted by stop(); the loop condition ends the thread
            }
        }
        close(lookup);
    }

    private static void close(JmDNS lookup) {
        if (lookup != null) {
            try {
                lookup.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private javax.jmdns.ServiceListener serviceListener = new javax.jmdns.ServiceListener() {

        @Override
        public void serviceAdded(ServiceEvent event) {
            System.out.println("Service added: " + event.getInfo());
            // asks the instance that saw the service, which the loop may have replaced since
            event.getDNS().requestServiceInfo(event.getType(), event.getName(), 5000L);
        }

        @Override
        public void serviceRemoved(ServiceEvent event) {
            System.out.println("Service removed: " + event.getInfo());
            // Entries are keyed by the service name; a removal for an unknown name is ignored.
            DeviceInfo removedDevice = services.remove(event.getName());
            if (removedDevice != null && listener != null) {
                listener.onRemoved(removedDevice);
            }
        }

        @Override
        public void serviceResolved(ServiceEvent event) {
            ServiceInfo serviceInfo = event.getInfo();
            System.out.println("Service resolved: " + serviceInfo);

            DeviceInfo deviceInfo = new DeviceInfo();

            // the service name has the form "<name>@<id>"
            String name = event.getName();
            if (name == null) {
                return;
            }
            // "tv@42" gives name "tv" and id "42"; with no "@" the service is skipped, and parts
            // after a second "@" are ignored.
            String[] parts = name.split("@");
            if (parts.length < 2) {
                return;
            }
            InetAddress[] addresses = serviceInfo.getInetAddresses();
            if (addresses == null || addresses.length == 0) {
                return;
            }
            deviceInfo.deviceId = parts[1];
            deviceInfo.deviceName = parts[0];
            // Only the first address is used.
            deviceInfo.ip = addresses[0].getHostAddress();
            deviceInfo.port = serviceInfo.getPort();
            // Anything but exactly "1" leaves dtv false.
            if ("1".equals(serviceInfo.getPropertyString("dtv"))) {
                deviceInfo.dtv = true;
            }
            try {
                // A non-numeric width or height drops the device without recording it.
                deviceInfo.width = Integer.parseInt(serviceInfo.getPropertyString("width"));
                deviceInfo.height = Integer.parseInt(serviceInfo.getPropertyString("height"));
            } catch (NumberFormatException e) {
                e.printStackTrace();
                return;
            }

            // Resolving the same name again replaces the entry and notifies the listener again.
            services.put(event.getName(), deviceInfo);

            if (listener != null) {
                listener.onResolved(deviceInfo);
            }
        }
    };
}
