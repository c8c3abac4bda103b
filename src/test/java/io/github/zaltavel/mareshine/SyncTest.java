/*
 * Exercises save synchronisation between data folders. device calls DataDir.set to switch which
 * folder counts as this device, so one process can act as two devices in turn against a single
 * hub. save writes a file under saves/ with a chosen modification time, because the newer time
 * decides which side wins, and read returns a file's text. The tests cover a hub file shared on
 * disk, the Wi-Fi host and peer with the code check and the stop after five misses, and Sync.run
 * calling back once on failure or when nothing is configured.
 */
package io.github.zaltavel.mareshine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    private final Context c = RuntimeEnvironment.getApplication();

    private File device(String name) {
        File dir = new File(c.getCacheDir(), name);
        // All later Sync calls use this folder until device is called again.
        DataDir.set(c, dir);
        return dir;
    }

    private static void save(File data, String name, String text, long time) throws IOException {
        File f = new File(data, "saves/" + name);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        // Times are in milliseconds and are set explicitly, since the tests depend on which side
        // is newer.
        f.setLastModified(time);
    }

    private static String read(File data, String name) throws IOException {
        return new String(Files.readAllBytes(new File(data, "saves/" + name).toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void twoDataFoldersMeetThroughAHubFile() throws Exception {
        // One hub file serves both devices. Only the current DataDir changes between syncs.
        Sync.Remote hub = new Sync.LocalFile(new File(c.getCacheDir(), "shared/hub.zip"), "folder");
        File a = device("a");
        save(a, "gms01.sav", "first", 1_000_000_000L);
        // A first sync with no hub yet writes one.
        Sync.Result first = Sync.syncNow(c, hub);
        // Worked case: A has one save and there is no hub yet, so one file goes there and nothing
        // changes locally.
        assertFalse(first.changed());
        assertEquals(1, first.there);

        File b = device("b");
        save(b, "states/slot1.state", "b's state", 1_500_000_000L);
        Sync.Result second = Sync.syncNow(c, hub);
        assertTrue(second.changed());
        assertEquals("first", read(b, "gms01.sav"));
        // The copy keeps the original modification time rather than the time of copying.
        assertEquals(1_000_000_000L, new File(b, "saves/gms01.sav").lastModified());
        // B plays on: its newer save wins over the older one at A.
        save(b, "gms01.sav", "second", 2_000_000_000L);
        Sync.syncNow(c, hub);

        device("a");
        Sync.Result back = Sync.syncNow(c, hub);
        // here counts files brought into A. These are the newer gms01.sav and B's state file,
        // which makes 2.
        assertEquals(2, back.here);
        assertEquals("second", read(a, "gms01.sav"));
        assertEquals("b's state", read(a, "states/slot1.state"));
        // Nothing newer on either side: nothing moves.
        Sync.Result again = Sync.syncNow(c, hub);
        // An immediate second sync moves nothing in either direction.
        assertEquals(0, again.here + again.there);
        assertEquals("Saves are already in sync.", again.summary(c));
    }

    @Test
    public void wifiSyncMovesTheSavesOnlyWithTheCode() throws Exception {
        File a = device("host");
        save(a, "gms01.sav", "host save", 1_000_000_000L);
        List<String> events = new ArrayList<>();
        WifiSync.Host host = new WifiSync.Host(c, new WifiSync.HostListener() {
            @Override public void failed(String error) { events.add("failed " + error); }
            // The ready event holds only the port, as "ready " followed by digits. The parse below
            // relies on that form.
            @Override public void ready(String code, int port) { events.add("ready " + port); }
            @Override public void synced(String summary, boolean changed) { events.add("synced " + summary); }
        });
        host.start();
        try {
            Wait.until(() -> !events.isEmpty());
            // substring(6) drops the six characters of "ready ".
            int port = Integer.parseInt(events.get(0).substring(6));
            // Picks a six-digit code that differs from the host's real one.
            String wrong = host.code().equals("111111") ? "222222" : "111111";
            try {
                Sync.syncNow(c, new WifiSync.Peer("127.0.0.1", port, wrong));
                fail("a wrong code was let in");
            } catch (IOException e) {
                // A wrong code fails with an IOException whose message is exactly "wrong code".
                assertEquals("wrong code", e.getMessage());
            }

            File b = device("peer");
            save(b, "gms02.sav", "peer save", 1_200_000_000L);
            Sync.Result result = Sync.syncNow(c, new WifiSync.Peer("127.0.0.1", port, host.code()));
            assertTrue(result.changed());
            assertEquals("host save", read(b, "gms01.sav"));
            // The host reports its own synced event after serving the peer, so the test waits for
            // the second event.
            Wait.until(() -> events.size() > 1);
            assertTrue(events.get(1), events.get(1).startsWith("synced"));

            // The host's hub now holds the peer's save, which the host's own folder takes.
            device("host");
            // Syncing with WifiSync.hub as a local file shows that the peer's save reached the
            // host's hub.
            Sync.syncNow(c, new Sync.LocalFile(WifiSync.hub(c), "hub"));
            assertEquals("peer save", read(a, "gms02.sav"));

            // Four more misses make five: sharing stops, and not even the code gets in any more.
            for (int i = 0; i < 4; i++) {
                try {
                    Sync.syncNow(c, new WifiSync.Peer("127.0.0.1", port, wrong));
                } catch (IOException expected) {
                }
            }
            // The failure event arrives asynchronously, so the test waits for it before trying the
            // right code.
            Wait.until(() -> events.contains("failed wrong code"));
            try {
                Sync.syncNow(c, new WifiSync.Peer("127.0.0.1", port, host.code()));
                fail("the code was let in after five misses");
            } catch (IOException expected) {
            }
        } finally {
            // Stopping in finally shuts the host down even when an assertion fails.
            host.stop();
        }
    }

    @Test
    public void aFailedSyncCallsBackOnce() {
        // A plain activity is enough to host the callback.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<String> calls = new ArrayList<>();
        Sync.run(activity, new Sync.Remote() {
            @Override public String key() { return "broken"; }
            // A remote whose read throws makes the sync fail with that exception's message.
            @Override public boolean read(File target) throws Exception { throw new IOException("no way"); }
            @Override public void write(File source) {}
        }, (message, changed) -> calls.add(message + " " + changed));
        Wait.until(() -> !calls.isEmpty());
        Wait.until(() -> true);
        // The message is prefixed with "Sync failed: " and changed is false.
        assertEquals(List.of("Sync failed: no way false"), calls);
        // Nothing configured: the callback still comes, with no message.
        Sync.run(activity, (message, changed) -> calls.add(message + " " + changed));
        Wait.until(() -> calls.size() > 1);
        assertEquals("null false", calls.get(1));
    }
}
