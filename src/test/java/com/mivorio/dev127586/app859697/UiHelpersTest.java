package com.mivorio.dev127586.app859697;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class UiHelpersTest {

    @Test
    public void timeFormatShowsMinutesOrHours() {
        assertEquals("0:00", TimeFormat.format(-1));
        assertEquals("0:05", TimeFormat.format(5999));
        assertEquals("12:34", TimeFormat.format(754000));
        assertEquals("1:02:03", TimeFormat.format(3723000));
    }

    @Test
    public void blinkControllerTicksOnceAnIntervalAfterRepeatedStarts() {
        final int[] ticks = {0};
        BlinkController blink = new BlinkController(() -> ticks[0]++);
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        blink.start();
        blink.start();
        main.idleFor(Duration.ofMillis(BlinkController.INTERVAL_MS * 3));
        assertEquals(3, ticks[0]);
        blink.stop();
        blink.stop();
        main.idleFor(Duration.ofMillis(BlinkController.INTERVAL_MS * 3));
        assertEquals(3, ticks[0]);
    }
}
