/*
 * Checks that RemotingListenerAdapter answers its fixed settings through getProperty and passes
 * each notify call on to its ServerListener with unchanged arguments. A dynamic proxy records
 * every call as its method name plus its arguments. A second test checks an unknown setting and an
 * adapter built without a listener.
 */
package JalmeRen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class RemotingListenerAdapterTest {
    private static void notifyAll(RemotingListenerAdapter adapter) {
        boolean[] flags = { true };
        adapter.notifyFlags(1, flags);
        adapter.notifyCode(2);
        adapter.notifyEvent("src", 3, 4, "msg", flags);
        adapter.notifyNames(new String[] { "n" }, flags);
        adapter.notifyValues(1, new String[] { "v" });
        adapter.notifyData(new byte[] { 9 }, "url", 5L, 6);
    }

    @Test
    void propertiesAreTheAdaptersSettingsAndNotificationsReachTheListener() {
        List<String> heard = new ArrayList<String>();
        // Each call to the proxy appends the method name and its deep-printed arguments, so the
        // order and values of the forwarded calls can be compared as strings.
        ServerListener listener = (ServerListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { ServerListener.class }, (p, m, args) -> heard.add(m.getName() + Arrays.deepToString(args)));
        RemotingListenerAdapter adapter = new RemotingListenerAdapter(listener);
        assertEquals("false", adapter.getProperty("PoolEnabled"));
        assertEquals("4", adapter.getProperty("references"));
        assertEquals("true", adapter.getProperty("Multithreads"));
        assertEquals("", adapter.getProperty("EndpointName"));
        // Reading settings must not reach the listener.
        assertEquals(List.of(), heard);
        notifyAll(adapter);
        assertEquals(List.of("notifyFlags[1, [true]]", "notifyCode[2]", "notifyEvent[src, 3, 4, msg, [true]]",
                "notifyNames[[n], [true]]", "notifyValues[1, [v]]", "notifyData[[9], url, 5, 6]"), heard);
    }

    @Test
    void unknownSettingThrowsAndNoListenerIsNoFailure() {
        // A null listener with an extra argument must still accept every notification without
        // throwing.
        RemotingListenerAdapter adapter = new RemotingListenerAdapter(null, new Object());
        assertThrows(RemotingRuntimeException.class, () -> adapter.getProperty("NoSuchSetting"));
        notifyAll(adapter);
    }
}
