/*
 * Stands in for the system VPN device under Robolectric, recording what the core asks of it in
 * static fields that tests read. Protected sockets, excluded apps and the final builder addresses,
 * routes and config go into shared lists and a string. The builder's String overloads parse each
 * address and pass it to the real builder. Establish can be held on a latch to mimic a slow system
 * and then hands back a pipe read end as the tunnel. Parcel descriptors give back their number and
 * turn datagram sockets into pipes.
 */
package com.belnenex.client;

import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowParcelFileDescriptor;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.util.ReflectionHelpers;

/**
 * The system's VPN device, which is the host's part (Robolectric ships none): protect records the
 * sockets the core protects, and the builder's String forms go to the InetAddress ones while
 * establish hands back a pipe's read end.
 */
@Implements(VpnService.class)
public class ShadowVpnDevice extends ShadowVpnService {
    /**
     * Copy-on-write lists, because core threads add to them while the test thread reads; they
     * outlive a test, so tests clear them.
     */
    public static final List<Integer> protectedSockets = new CopyOnWriteArrayList<>();
    public static volatile String lastConfig;
    /** When set, establish waits for it, as a system that is slow to bring the VPN up. */
    public static volatile CountDownLatch establishGate;
    public static final List<String> disallowedApps = new CopyOnWriteArrayList<>();

    @Implementation
    protected boolean protect(int socket) {
        // Every socket number is recorded, negative ones too, but only a non-negative one counts
        // as protected.
        protectedSockets.add(socket);
        return socket >= 0;
    }

    @Implements(VpnService.Builder.class)
    public static class Builder {
        @RealObject private VpnService.Builder realBuilder;

        @Implementation
        protected VpnService.Builder addAddress(String address, int prefixLength) throws IOException {
            // InetAddress.getByName on a literal only parses it, so the real builder validates and
            // stores it as on a device.
            return realBuilder.addAddress(InetAddress.getByName(address), prefixLength);
        }

        @Implementation
        protected VpnService.Builder addRoute(String address, int prefixLength) throws IOException {
            return realBuilder.addRoute(InetAddress.getByName(address), prefixLength);
        }

        @Implementation
        protected VpnService.Builder addDnsServer(String address) throws IOException {
            return realBuilder.addDnsServer(InetAddress.getByName(address));
        }

        @Implementation
        protected VpnService.Builder addDisallowedApplication(String packageName) throws PackageManager.NameNotFoundException {
            // Throws NameNotFoundException for a package the package manager does not know, before
            // anything is recorded.
            RuntimeEnvironment.getApplication().getPackageManager().getApplicationInfo(packageName, 0);
            disallowedApps.add(packageName);
            return realBuilder;
        }

        @Implementation
        protected ParcelFileDescriptor establish() throws IOException, InterruptedException {
            // The volatile field is read once, so a test resetting it to null between the check
            // and the wait has no effect.
            CountDownLatch gate = establishGate;
            if (gate != null) {
                // Blocks the calling thread until the test counts the latch down.
                gate.await();
            }
            // The real builder's private fields are read by reflection; the mtu part prints the
            // whole config object, which contains it.
            lastConfig = "addresses=" + ReflectionHelpers.getField(realBuilder, "mAddresses")
                    + " routes=" + ReflectionHelpers.getField(realBuilder, "mRoutes")
                    + " mtu=" + ReflectionHelpers.getField(realBuilder, "mConfig").toString();
            ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createPipe();
            // Closing the write end at once means reads from the returned end reach end of stream
            // instead of blocking.
            pipe[1].close();
            return pipe[0];
        }
    }

    /** Descriptors: the tunnel's descriptor handed over by number, and a socket's descriptor for protect. */
    @Implements(ParcelFileDescriptor.class)
    public static class Descriptors extends ShadowParcelFileDescriptor {
        @Implementation
        protected int detachFd() {
            // Hands back the number from the shadow, so the core receives a usable descriptor
            // number.
            return getFd();
        }

        @Implementation
        protected static ParcelFileDescriptor fromDatagramSocket(DatagramSocket socket) throws IOException {
            // Any datagram socket maps to a new pipe's read end, so the core gets a real
            // descriptor to pass to protect.
            return ParcelFileDescriptor.createPipe()[0];
        }
    }
}
