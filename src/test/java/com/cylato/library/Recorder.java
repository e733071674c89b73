/*
 * Wraps any callback interface in a dynamic proxy that writes each call as text into one
 * thread-safe queue. A test reads the calls in order with next and checks for silence with
 * assertNoMore. Calls may come from any thread. Readers block until a call arrives or the time
 * runs out.
 */
package com.cylato.library;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A library Callback that records each call as "name [arguments]", from whichever thread makes it.
 */
public final class Recorder {
    private final BlockingQueue<String> mCalls = new LinkedBlockingQueue<>();

    public <T> T callback(Class<T> type) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type},
                (proxy, method, args) -> {
                    // Object methods also pass through the proxy. They are answered here, so
                    // equals compares by identity and none of them is recorded.
                    if (method.getDeclaringClass() == Object.class) {
                        return method.getName().equals("equals") ? proxy == args[0] : System.identityHashCode(proxy);
                    }
                    // Arrays.toString gives "null" for a call with no arguments, which produces
                    // entries like "onDiscoveryStarted null".
                    mCalls.add(method.getName() + " " + Arrays.toString(args));
                    return null;
                }));
    }

    /**
     * Waits for the next call and returns it.
     */
    public String next() throws InterruptedException {
        String call = mCalls.poll(5, TimeUnit.SECONDS);
        if (call == null) {
            fail("no callback within 5 s");
        }
        return call;
    }

    public void assertNoMore() throws InterruptedException {
        // Only calls that arrive within 200 ms count against this check.
        assertNull(mCalls.poll(200, TimeUnit.MILLISECONDS));
    }
}
