package app.SPH.org;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;

import app.SPH.org.Utility.Database;
import app.SPH.org.Utility.WebServiceSPH;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedSystemClock;

import java.nio.file.Paths;
import java.time.Clock;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import hospital.HospitalService;

/** Test helpers: the web-service stand-in, and real time for the app's own threads. */
public final class StandIn {
    private static HospitalService service;

    /** The stand-in on the port the app's web_neturl names, with its data as shipped, no registrations and the real clock. */
    public static synchronized HospitalService start() throws Exception {
        if (service == null) service = HospitalService.start(18080, Paths.get("stubs/hospital-data.txt"));
        else service.reset();
        service.setClock(Clock.systemDefaultZone());
        return service;
    }

    public static synchronized void stop() {
        if (service != null) service.stop();
        service = null;
    }

    /** The app's start: the splash stores the sysdata row and hands over to HomePage; returns that row. */
    public static String[] splash() throws Exception {
        final MainActivity splash = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(until(() -> shadowOf(splash).peekNextStartedActivity() != null));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(HomePage.class.getName(), next.getComponent().getClassName());
        return new Database(splash).search("sysdata", new String[] { "no" }, new String[] { "0" })[0];
    }

    /**
     * Runs the main looper and lets the app's background threads run until the condition holds, for up to a
     * minute of real time: longer than the app's longest web-call timeout (40 s).
     */
    public static boolean until(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(60); System.nanoTime() < end; ) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            if (condition.getAsBoolean()) return true;
            Thread.sleep(20);
        }
        return false;
    }

    /** Lets the app's web calls that are still running end within this test, so that none runs on into the next. */
    public static void settle() throws InterruptedException {
        assertTrue(until(() -> Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream)
                .noneMatch(f -> f.getClassName().startsWith(WebServiceSPH.class.getName()))));
    }

    /** WebServiceSPH polls with SystemClock.sleep: let it really wait, so that a reply can arrive. */
    @Implements(value = SystemClock.class, isInAndroidSdk = false)
    public static class RealSleep extends ShadowPausedSystemClock {
        @Implementation
        protected static void sleep(long millis) {
            try {
                Thread.sleep(millis);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            ShadowPausedSystemClock.advanceBy(Duration.ofMillis(millis));
        }
    }
}
