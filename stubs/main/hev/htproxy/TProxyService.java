// Stand-in for the TProxy engine (hev.htproxy.TProxyService), which forwards the tun descriptor's
// traffic into the core's SOCKS5 inbound. This plain replacement moves no packets: it checks that the
// config file exists and keeps the running flag.
package hev.htproxy;

import java.io.File;

public class TProxyService {
    private static volatile boolean running;

    private TProxyService() {}

    public static boolean TProxyStartService(String configPath, int fd) {
        running = fd >= 0 && new File(configPath).isFile();
        return running;
    }

    public static boolean TProxyIsRunning() {
        return running;
    }

    public static void TProxyStopService() {
        running = false;
    }
}
