package com.velnerix.vpn;

import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * The device's tun for tests (named in robolectric.properties): on the JVM the Builder's string
 * methods need Android's InetAddress.parseNumericAddress and establish has no system service.
 * It records each tunnel's values and establishes a FIFO as the tun, with its real fd number.
 */
@Implements(VpnService.Builder.class)
public class TunDeviceShadow {
    /**
     * This is static and shared by every test in the JVM, so tests clear it before use.
     */
    public static final List<String> tun = new ArrayList<>();
    @RealObject VpnService.Builder self;

    @Implementation protected VpnService.Builder addAddress(String a, int p) { tun.add("address " + a + "/" + p); return self; }
    @Implementation protected VpnService.Builder addRoute(String a, int p) { tun.add("route " + a + "/" + p); return self; }
    @Implementation protected VpnService.Builder addDnsServer(String a) { tun.add("dns " + a); return self; }
    @Implementation protected VpnService.Builder setMtu(int m) { tun.add("mtu " + m); return self; }
    // As on a device, an app that is not installed can't be excluded.
    @Implementation protected VpnService.Builder addDisallowedApplication(String p) throws PackageManager.NameNotFoundException {
        // This throws NameNotFoundException for an unknown package before anything is recorded.
        RuntimeEnvironment.getApplication().getPackageManager().getApplicationInfo(p, 0);
        tun.add("disallow " + p); return self; }

    @Implementation
    protected ParcelFileDescriptor establish() throws Exception {
        // A fresh temp directory gives every tunnel its own FIFO path.
        File fifo = new File(Files.createTempDirectory("tun").toFile(), "tun");
        // mkfifo needs a Unix host. The wait makes sure the FIFO exists before it is opened.
        new ProcessBuilder("mkfifo", fifo.getPath()).start().waitFor();
        // Opening the FIFO read-write does not block waiting for a second end to open, as it does
        // on Linux.
        RandomAccessFile device = new RandomAccessFile(fifo, "rw");
        int fd = -1;
        // The descriptor number is found by matching /proc/self/fd link targets against the FIFO's
        // path. It stays -1 if no link matches.
        for (File link : new File("/proc/self/fd").listFiles()) {
            try {
                if (Files.readSymbolicLink(link.toPath()).toString().equals(fifo.getPath())) fd = Integer.parseInt(link.getName());
            } catch (IOException ignored) {
            }
        }
        int tunFd = fd;
        tun.add("up");
        // The wrapped read-only temp file only gives the object a valid descriptor. getFd reports
        // the FIFO's number, and close closes the FIFO.
        return new ParcelFileDescriptor(ParcelFileDescriptor.open(File.createTempFile("pfd", null), ParcelFileDescriptor.MODE_READ_ONLY)) {
            @Override public int getFd() { return tunFd; }
            @Override public void close() throws IOException { device.close(); }
        };
    }
}
