// Stand-in for the radio neighbourhood: the reader devices in reach, by Bluetooth address, which
// the Robolectric shadows consult for names, links, bonding and discovery.
package host.reader;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Readers {
    private static final Map<String, ReaderDevice> byAddress = new LinkedHashMap<>();
    private static Object application;

    private Readers() {
    }

    /** Readers belong to the test that added them: a new test's application finds none. */
    private static void fresh() {
        Object now = RuntimeEnvironment.getApplication();
        if (now != application) {
            clear();
            application = now;
        }
    }

    /** Puts a reader in reach; one already at its address goes away. */
    public static synchronized void add(ReaderDevice d) {
        fresh();
        ReaderDevice old = byAddress.put(d.address.toUpperCase(), d);
        if (old != null && old != d)
            old.drop();
    }

    /** Takes every reader away, closing their links. */
    public static synchronized void clear() {
        for (ReaderDevice d : byAddress.values())
            d.drop();
        byAddress.clear();
    }

    public static synchronized ReaderDevice at(String address) {
        fresh();
        return address == null ? null : byAddress.get(address.toUpperCase());
    }

    static synchronized List<ReaderDevice> all() {
        fresh();
        return new ArrayList<>(byAddress.values());
    }
}
