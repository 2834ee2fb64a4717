package com.weltenix.yeelightandroidsdk;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Waits for the SDK's background work, and forgets the Yeelight instance between tests. */
public class TestSupport {

    /**
     * Runs the main looper, where AsyncTask results arrive, until the condition holds or the time
     * is up; tells which.
     */
    public static boolean waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) return true;
            Thread.sleep(20);
        }
        return false;
    }

    /** Yeelight keeps its first context for good; each test has a new application. */
    public static void resetYeelight() throws ReflectiveOperationException {
        Field instance = Yeelight.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }
}
