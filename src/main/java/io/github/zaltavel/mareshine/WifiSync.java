/*
 * Lets two devices on one local network swap a single hub zip over TCP, with a six-digit code
 * acting as the password. Host runs one worker thread that first syncs the local hub, then opens a
 * server socket on a free port, announces it over DNS-SD and serves GET and PUT requests one
 * connection at a time, posting its results to the main thread. Search discovers announced
 * services, resolves each to an address and port, and skips its own name. Peer is the client side,
 * used through Sync.Remote: read fetches the other hub and write sends ours. readLine and copy
 * frame the header line and the fixed-length body on both sides.
 */
package io.github.zaltavel.mareshine;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.Locale;
import java.util.UUID;

/**
 * Finds the other device on the local network and talks to it directly.
 * There is no server in the middle: one device listens and shows a code,
 * the other finds it on the same Wi-Fi, types the code in and both sides
 * swap their whole synchronization hub.
 *
 * The traffic is a minimal protocol over plain TCP:
 *
 *   client -> host   "MARESHINE 1 <CODE> GET\n"       | "MARESHINE 1 <CODE> PUT <length>\n" + zip
 *   host   -> client "OK <length> <id>\n" + zip        | "OK\n" | "NO\n"
 *
 * CODE is six random digits and serves as the password.
 */
final class WifiSync {

    /**
     * DNS-SD type used both by Host.announce to register and by Search.start to discover, so both
     * sides must use the same string.
     */
    static final String SERVICE = "_mareshine._tcp.";

    /**
     * The first two space-separated words of every request; handle rejoins head[0] and head[1] and
     * compares them with this, so it must stay exactly two words.
     */
    private static final String MAGIC = "MARESHINE 1";

    /** No hub is bigger than this. Anything larger is not ours. */
    private static final int MAX_ZIP = 1024 * 1024 * 1024;

    private WifiSync() {}

    /**
     * The name under which this device shows up to the others.
     */
    static String deviceName() {
        // The same string becomes the announced service name and the ownName that Search filters
        // out.
        String model = Build.MODEL;
        return model == null || model.isEmpty() ? "Android" : model;
    }

    /**
     * A stable id for this device. Recognizes a device even if its
     * displayed name changes. Not a secret: anyone on the network can
     * read it in a packet.
     */
    static String deviceId(Context context) {
        // Kept in the private "sync" preferences under "wifiId", so it survives restarts until app
        // data is cleared.
        SharedPreferences prefs = context.getSharedPreferences("sync", Context.MODE_PRIVATE);
        String id = prefs.getString("wifiId", null);
        if (id == null) {
            // The first 8 characters of a UUID string are its first group of hex digits, so the id
            // contains no hyphen.
            id = UUID.randomUUID().toString().substring(0, 8);
            // apply writes to disk in the background, but later reads in this process already see
            // the new value.
            prefs.edit().putString("wifiId", id).apply();
        }
        return id;
    }

    /**
     * The hub as a single file.
     */
    static File hub(Context context) {
        // Host serves GET from this file, replaces it on PUT and passes it to its own syncNow
        // calls.
        return new File(context.getFilesDir(), "wifi-sync-hub.zip");
    }

    /**
     * Our own address on the local network, for manual connection if
     * discovery does not work.
     */
    static String localAddress() {
        try {
            // Returns the first site-local IPv4 address on the first interface that is up and not
            // loopback, in the order the system lists them.
            for (NetworkInterface nic : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!nic.isUp() || nic.isLoopback()) continue;
                for (InetAddress address : Collections.list(nic.getInetAddresses())) {
                    if (address instanceof Inet4Address && address.isSiteLocalAddress()) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception ignored) {}
        // No match and any enumeration error both give null, and the activity then leaves out the
        // address line.
        return null;
    }

    // --- finding other devices

    /**
     * Arranges for this device to be found by the others.
     */
    static final class Host {

        private final Context appContext;
        private final HostListener listener;
        private final Handler ui = new Handler(Looper.getMainLooper());

        /**
         * Volatile because the worker thread writes these while the main thread reads them in
         * stop() and code().
         */
        private volatile ServerSocket server;
        private volatile boolean running;
        private volatile String code;
        /**
         * Wrong guesses since the last newCode; only handle touches it, on the worker thread.
         */
        private int wrong;
        /**
         * Set by announce and cleared by stop, both on the main thread.
         */
        private NsdManager nsd;
        private NsdManager.RegistrationListener reg;

        Host(Context context, HostListener listener) {
            this.appContext = context.getApplicationContext();
            this.listener = listener;
        }

        String code() { return code; }

        /**
         * Call once per Host. The first sync, the socket and every connection run on a new thread,
         * and each listener callback is posted to the main thread.
         */
        void start() {
            running = true;
            new Thread(() -> {
                try {
                    // Take stock first, there may already be saves.
                    Sync.syncNow(appContext, new Sync.LocalFile(hub(appContext), "hub"));
                    // Port 0 lets the system choose any free port. That port is then both
                    // advertised and shown for manual entry.
                    server = new ServerSocket(0);
                    // stop() may have come during the first sync, before there was a socket to close.
                    if (!running) { server.close(); return; }
                    // The code must exist before ready is posted, because the callback passes it
                    // on.
                    newCode();
                    int port = server.getLocalPort();
                    ui.post(() -> {
                        // stop() may run between the post and this callback; the check keeps a
                        // stopped host from registering with NSD.
                        if (!running) return;
                        announce(port);
                        listener.ready(code, port);
                    });
                    while (running) {
                        Socket socket;
                        try {
                            // accept blocks until a client connects. Closing the socket in stop()
                            // makes it throw, which ends the thread.
                            socket = server.accept();
                        } catch (IOException ended) {
                            return; // stop() was called
                        }
                        // Handled inline, so connections are served strictly one after another.
                        handle(socket);
                    }
                } catch (Exception error) {
                    // After stop() the closed socket causes errors that are not reported.
                    // String.valueOf turns a null message into "null".
                    if (running) ui.post(() -> listener.failed(String.valueOf(error.getMessage())));
                }
            }, "WifiSyncHost").start();
        }

        /**
         * On the main thread; handle also posts it after too many wrong codes. Because reg is set
         * to null, a second call skips unregistering.
         */
        void stop() {
            running = false;
            try {
                if (server != null) server.close();
            } catch (IOException ignored) {}
            if (nsd != null && reg != null) {
                try { nsd.unregisterService(reg); } catch (Exception ignored) {}
            }
            reg = null;
        }

        private void newCode() {
            // nextInt gives 0 to 999999, and the format pads it to six digits, so 4217 becomes
            // "004217". Locale.US keeps the digits ASCII.
            code = String.format(Locale.US, "%06d", new SecureRandom().nextInt(1000000));
            wrong = 0;
        }

        /**
         * Runs on the main thread. Registration results are not tracked, and discovery failing
         * only hides this device from Search.
         */
        private void announce(int port) {
            NsdServiceInfo info = new NsdServiceInfo();
            info.setServiceName(deviceName());
            info.setServiceType(SERVICE);
            info.setPort(port);
            nsd = (NsdManager) appContext.getSystemService(Context.NSD_SERVICE);
            reg = new NsdManager.RegistrationListener() {
                @Override public void onServiceRegistered(NsdServiceInfo info) {}
                @Override public void onRegistrationFailed(NsdServiceInfo info, int error) {}
                @Override public void onServiceUnregistered(NsdServiceInfo info) {}
                @Override public void onUnregistrationFailed(NsdServiceInfo info, int error) {}
            };
            try {
                nsd.registerService(info, NsdManager.PROTOCOL_DNS_SD, reg);
            } catch (Exception error) {
                // Without discovery the typed address still works.
                reg = null;
            }
        }

        /**
         * Reads one header line, checks it, then serves GET or PUT. Any exception closes the
         * socket without a reply.
         */
        private void handle(Socket socket) {
            try (Socket s = socket) {
                // A 60-second read timeout keeps a stalled client from holding the single accept
                // loop forever.
                s.setSoTimeout(60_000);
                InputStream in = new BufferedInputStream(s.getInputStream());
                OutputStream out = s.getOutputStream();

                // For example, "MARESHINE 1 004217 PUT 5000" splits into five parts, with the
                // length in head[4].
                String[] head = readLine(in).split(" ");
                // Malformed headers get no reply and do not count as wrong guesses.
                if (head.length < 4 || !(head[0] + " " + head[1]).equals(MAGIC)) return;
                if (!head[2].equals(code)) {
                    out.write("NO\n".getBytes("UTF-8"));
                    // Anyone who guesses a code gets a few tries, then sharing stops until the
                    // screen is opened again.
                    if (++wrong >= 5) {
                        // Setting this now makes the accept loop end as soon as handle returns.
                        running = false;
                        ui.post(() -> {
                            // stop() is posted because nsd and reg are used on the main thread.
                            stop();
                            listener.failed(L.t("wrong code"));
                        });
                    }
                    return;
                }

                File hub = hub(appContext);
                if (head[3].equals("GET")) {
                    // A missing hub is announced as length 0 with no body, and Peer.read then
                    // returns false.
                    long length = hub.isFile() ? hub.length() : 0;
                    // The id lets the client tell this device apart even if its name changes.
                    out.write(("OK " + length + " " + deviceId(appContext) + "\n").getBytes("UTF-8"));
                    if (length > 0) {
                        try (InputStream file = new FileInputStream(hub)) {
                            copy(file, out, length);
                        }
                    }
                    out.flush();
                } else if (head[3].equals("PUT") && head.length >= 5) {
                    long length = Long.parseLong(head[4]);
                    // Lengths of zero or less, or above MAX_ZIP, are rejected before anything is
                    // written. A non-numeric length throws and is dropped by the outer catch.
                    if (length <= 0 || length > MAX_ZIP) return;
                    // The other hub becomes ours, then it is merged here.
                    File incoming = new File(appContext.getCacheDir(), "wifi-sync-in.zip");
                    // The body goes to a cache file first, so a transfer that breaks in copy
                    // leaves the hub untouched.
                    try (OutputStream file = new FileOutputStream(incoming)) {
                        copy(in, file, length);
                    }
                    // renameTo can fail when the target exists, so the old hub is deleted and the
                    // rename is tried again.
                    if (!incoming.renameTo(hub)) {
                        // Retry after removing the old hub.
                        hub.delete();
                        incoming.renameTo(hub);
                    }
                    // OK is sent before the merge, so the client's write returns without waiting
                    // for syncNow.
                    out.write("OK\n".getBytes("UTF-8"));
                    out.flush();
                    String summary;
                    // Stays true when the merge throws, so a failure is reported as changed.
                    boolean changed = true;
                    try {
                        Sync.Result result = Sync.syncNow(appContext, new Sync.LocalFile(hub, "hub"));
                        summary = result.summary(appContext);
                        changed = result.changed();
                    } catch (Exception error) {
                        summary = L.t("Sync failed: %s", String.valueOf(error.getMessage()));
                    }
                    // Copied into final locals so the posted lambda can capture them.
                    String text = summary;
                    boolean moved = changed;
                    ui.post(() -> listener.synced(text, moved));
                }
            } catch (Exception ignored) {}
        }
    }

    /**
     * Host posts every callback to the main thread.
     */
    interface HostListener {
        void failed(String error);
        void ready(String code, int port);
        void synced(String summary, boolean changed);
    }

    /**
     * Watches the network for other Mareshine devices.
     */
    static final class Search {

        private final NsdManager nsd;
        private final Handler ui = new Handler(Looper.getMainLooper());
        private final NsdManager.DiscoveryListener disc;
        /**
         * True only after discoverServices succeeded, so stop() calls stopServiceDiscovery only
         * for a discovery that started.
         */
        private boolean on;

        /**
         * NSD invokes the listener on its own threads, so found and lost are posted to the main
         * thread.
         */
        Search(Context context, String ownName, Found f) {
            nsd = (NsdManager) context.getSystemService(Context.NSD_SERVICE);
            disc = new NsdManager.DiscoveryListener() {
                @Override public void onServiceLost(NsdServiceInfo info) {
                    ui.post(() -> f.lost(info.getServiceName()));
                }
                @Override public void onServiceFound(NsdServiceInfo info) {
                    // Skips the announcement whose name equals ownName, which the activity sets to
                    // this device's name.
                    if (info.getServiceName().equals(ownName)) return;
                    try {
                        // Each found service is resolved to get its address and port. Resolve
                        // failures and rejected calls drop that service silently.
                        nsd.resolveService(info, new NsdManager.ResolveListener() {
                            @Override public void onResolveFailed(NsdServiceInfo info, int error) {}
                            @Override public void onServiceResolved(NsdServiceInfo resolved) {
                                // A service that resolves without a host has nothing to connect
                                // to, so it is not reported.
                                if (resolved.getHost() == null) return;
                                String host = resolved.getHost().getHostAddress();
                                ui.post(() -> f.found(resolved.getServiceName(), host, resolved.getPort()));
                            }
                        });
                    } catch (Exception ignored) {}
                }
                @Override public void onDiscoveryStarted(String type) {}
                @Override public void onDiscoveryStopped(String type) {}
                @Override public void onStartDiscoveryFailed(String type, int error) {}
                @Override public void onStopDiscoveryFailed(String type, int error) {}
            };
        }

        void start() {
            try {
                nsd.discoverServices(SERVICE, NsdManager.PROTOCOL_DNS_SD, disc);
                on = true;
            } catch (Exception ignored) {}
        }

        void stop() {
            if (!on) return;
            on = false;
            try {
                nsd.stopServiceDiscovery(disc);
            } catch (Exception ignored) {}
        }
    }

    /**
     * Both are called on the main thread. found can repeat for the same name.
     */
    interface Found {
        void found(String name, String host, int port);
        void lost(String name);
    }

    /**
     * The other device from here: fetch its hub, give ours.
     */
    static final class Peer implements Sync.Remote {

        private final String host;
        private final int port;
        private final String code;
        /**
         * Stays "unknown" until a read gets the host's id, so key() changes after the first
         * successful GET.
         */
        private String id = "unknown";

        Peer(String host, int port, String code) {
            this.host = host;
            this.port = port;
            this.code = code;
        }

        @Override
        public String key() {
            // For example, id "a1b2c3d4" gives "wifi-a1b2c3d4".
            return "wifi-" + id;
        }

        @Override
        public boolean read(File target) throws Exception {
            try (Socket s = connect()) {
                OutputStream out = s.getOutputStream();
                out.write((MAGIC + " " + code + " GET\n").getBytes("UTF-8"));
                out.flush();
                InputStream in = new BufferedInputStream(s.getInputStream());
                String[] head = answer(in);
                long length = Long.parseLong(head[1]);
                // Keeps only letters, digits and hyphens, so the id can be used inside key().
                if (head.length > 2) id = head[2].replaceAll("[^A-Za-z0-9-]", "");
                if (length <= 0) return false;
                if (length > MAX_ZIP) throw new IOException("too large");
                try (OutputStream file = new FileOutputStream(target)) {
                    copy(in, file, length);
                }
                return true;
            }
        }

        @Override
        public void write(File source) throws Exception {
            try (Socket s = connect()) {
                OutputStream out = s.getOutputStream();
                // The header carries the exact byte count, and the host reads exactly that many
                // bytes.
                out.write((MAGIC + " " + code + " PUT " + source.length() + "\n").getBytes("UTF-8"));
                try (InputStream file = new FileInputStream(source)) {
                    copy(file, out, source.length());
                }
                out.flush();
                // Waits for the host's OK, which comes after the hub is stored but before it is
                // merged. A NO reply throws.
                answer(new BufferedInputStream(s.getInputStream()));
            }
        }

        private Socket connect() throws IOException {
            Socket s = new Socket();
            // Gives 8 seconds to connect, then 120 seconds for each read.
            s.connect(new InetSocketAddress(host, port), 8000);
            s.setSoTimeout(120_000);
            return s;
        }

        private static String[] answer(InputStream in) throws IOException {
            String line = readLine(in);
            // NO means the code was wrong. Any other line not starting with OK is treated as no
            // answer.
            if (line.equals("NO")) throw new IOException(L.t("wrong code"));
            String[] parts = line.split(" ");
            if (!parts[0].equals("OK")) throw new IOException(L.t("the other device did not answer"));
            return parts;
        }
    }

    // --- protocol helpers

    private static String readLine(InputStream in) throws IOException {
        // Reads bytes up to a newline or end of stream, one char per byte, so only ASCII headers
        // read as sent. End of stream returns whatever was read, possibly an empty string.
        StringBuilder line = new StringBuilder();
        int b;
        while ((b = in.read()) >= 0 && b != '\n') {
            // The check runs before each append, so lines up to 201 bytes pass and the 202nd byte
            // throws.
            if (line.length() > 200) throw new IOException("bad request");
            line.append((char) b);
        }
        return line.toString().trim();
    }

    /**
     * Moves exactly length bytes in chunks of up to 64 KiB; with full reads, 150000 bytes go as
     * 65536, 65536 and 18928. It neither flushes nor closes the streams.
     */
    private static void copy(InputStream in, OutputStream out, long length) throws IOException {
        byte[] block = new byte[64 * 1024];
        long left = length;
        while (left > 0) {
            int read = in.read(block, 0, (int) Math.min(block.length, left));
            // The stream ending before length bytes arrive means a truncated transfer.
            if (read < 0) throw new IOException("connection closed");
            out.write(block, 0, read);
            left -= read;
        }
    }
}
