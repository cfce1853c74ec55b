/*
 * Checks that SetRingtoneService makes an asset the default sound for each RingtoneManager type
 * and answers each request with a local broadcast. The helper builds the intent with an AudioItem,
 * a folder name and a type, runs onHandleIntent on the test thread, then drains the main looper so
 * the answer reaches the receiver. The receiver has to be registered before the first call, or the
 * early answers are lost. The test sets tone.wav for ringtone, notification and alarm in turn,
 * then asks for a missing asset as alarm and expects the alarm default to stay the same and an
 * ERROR answer.
 */
package com.mivorio.dev127586.app859697;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** SetRingtoneService started with the extras the screens send. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Extra keys and action names are this prefix plus a suffix, and the receiver cuts it off
     * again, so a received prefix-plus-ERROR action is stored as "ERROR".
     */
    private static final String PREFIX = "com.mivorio.dev127586.app859697.SetRingtoneService.";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receiver in delivery order, one entry for each set call.
     */
    private final List<String> answers = new ArrayList<>();

    private void set(String file, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class)
                .putExtra(PREFIX + "AUDIO_ITEM", new AudioItem(file, "Tone", "", TrackType.ASSET))
                .putExtra(PREFIX + "AUDIO_FOLDER", "Radio243949")
                .putExtra(PREFIX + "RINGTONE_TYPE", type);
        // create() runs the service's onCreate, then onHandleIntent is called directly on the test
        // thread, so the work is finished when this line returns.
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        // LocalBroadcastManager delivers through the main looper, so the receiver runs only once
        // the looper is idled here, before the caller checks anything.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void setsAnAssetAsEachSoundTypeAndAnswersErrorForAMissingOne() {
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                answers.add(intent.getAction().substring(PREFIX.length()));
            }
        }, filter);
        List<Uri> sounds = new ArrayList<>();
        for (int type : new int[]{RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM}) {
            set("tone.wav", type);
            Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, type);
            assertNotNull(sound);
            // Each type must get its own default URI, so a service that wrote one shared setting
            // for all three would fail on the second pass.
            assertFalse(sounds.contains(sound));
            sounds.add(sound);
        }
        set("missing.wav", RingtoneManager.TYPE_ALARM);
        // Index 2 is the URI stored on the TYPE_ALARM pass, so the failed request must leave the
        // alarm default exactly as it was.
        assertEquals(sounds.get(2), RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
        // Four calls give four answers in call order: three successes, then the error for the
        // missing asset.
        assertEquals(List.of("RINGTONE_SET", "RINGTONE_SET", "RINGTONE_SET", "ERROR"), answers);
    }
}
