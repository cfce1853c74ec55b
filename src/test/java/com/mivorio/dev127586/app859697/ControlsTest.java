/*
 * Robolectric checks of the app's custom views and helpers, each built inside a plain Activity:
 * Glide's configuration, a manifest receiver, a RecyclerView that drops its adapter when detached,
 * scrim layouts that paint their insets, a text view that keeps focus, selective list dividers, an
 * attribute-driven panel duration and state-dependent image tints. field() reads private fields by
 * reflection, so those checks break when a field is renamed.
 */
package com.mivorio.dev127586.app859697;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ControlsTest {

    /**
     * JUnit makes a new test instance per method, so each test gets a freshly set-up Activity.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private static Object field(Object target, Class<?> cls, String name) throws Exception {
        // getDeclaredField only sees fields declared on cls itself, which is why callers pass the
        // declaring class explicitly.
        Field f = cls.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }

    @Test
    public void glideReadsTheModuleFromTheManifest() throws Exception {
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        // Glide.get builds the singleton from the app's configuration, and its private
        // decodeFormat must come out as PREFER_ARGB_8888.
        assertEquals(DecodeFormat.PREFER_ARGB_8888, field(glide, Glide.class, "decodeFormat"));
    }

    @Test
    public void soundboardReceiverIsDeclaredAndIgnoresWhatItReceives() throws Exception {
        // getReceiverInfo throws NameNotFoundException when the receiver is not declared, so the
        // lookup itself checks the declaration.
        android.content.pm.ActivityInfo info = activity.getPackageManager().getReceiverInfo(
                new android.content.ComponentName(activity, SoundboardIntentReceiver.class), 0);
        assertFalse(info.exported);
        // An arbitrary action must start neither a service nor an activity.
        new SoundboardIntentReceiver().onReceive(activity, new android.content.Intent("any"));
        assertNull(org.robolectric.Shadows.shadowOf(activity).getNextStartedService());
        assertNull(org.robolectric.Shadows.shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void detachingRecyclerViewDropsItsAdapter() {
        FrameLayout root = new FrameLayout(activity);
        // The list must be in a laid-out window hierarchy, so that removing it triggers its detach
        // handling.
        activity.setContentView(root);
        DetachingRecyclerView list = new DetachingRecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(new Rows(3, null));
        root.addView(list);
        assertNotNull(list.getAdapter());
        root.removeView(list);
        assertNull(list.getAdapter());
    }

    /** Records the rectangles a scrim drawable paints. */
    static class RecordingCanvas extends Canvas {
        final List<Rect> rects = new ArrayList<>();
        RecordingCanvas() { super(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)); }
        @Override public void drawRect(Rect r, Paint paint) { rects.add(new Rect(r)); }
    }

    @Test
    public void scrimLayoutsPaintTheirInsetsOnly() {
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.insetForeground, "#80ff0000").build();
        View[] views = {new ScrimInsetsFrameLayout(activity, attrs),
                new ScrimInsetsLinearLayout(activity, attrs), new ScrimInsetsRelativeLayout(activity, attrs)};
        for (View v : views) {
            v.layout(0, 0, 100, 100);
            RecordingCanvas before = new RecordingCanvas();
            v.draw(before);
            // With no insets set, nothing is painted.
            assertTrue(before.rects.isEmpty());
            // Top inset 24 and bottom inset 10 on a 100 by 100 view give a top strip from 0 to 24
            // and a bottom strip from 90 to 100.
            Rect insets = new Rect(0, 24, 0, 10);
            if (v instanceof ScrimInsetsFrameLayout) ((ScrimInsetsFrameLayout) v).fitSystemWindows(insets);
            if (v instanceof ScrimInsetsLinearLayout) ((ScrimInsetsLinearLayout) v).fitSystemWindows(insets);
            if (v instanceof ScrimInsetsRelativeLayout) ((ScrimInsetsRelativeLayout) v).fitSystemWindows(insets);
            RecordingCanvas canvas = new RecordingCanvas();
            v.draw(canvas);
            assertTrue(canvas.rects.contains(new Rect(0, 0, 100, 24)));
            assertTrue(canvas.rects.contains(new Rect(0, 90, 100, 100)));
        }
    }

    @Test
    public void scrollingTextViewStaysFocused() {
        ScrollingTextView text = new ScrollingTextView(activity);
        text.onWindowFocusChanged(false);
        text.clearFocus();
        // The view must still report focus after losing window focus and after clearFocus.
        assertTrue(text.isFocused());
    }

    /**
     * With divide null, rows get plain holders that the decoration cannot query; otherwise each
     * Holder takes its flag by position, so divide must be at least count long. Each row is 100 by
     * 10.
     */
    static class Rows extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        final int count;
        final boolean[] divide;
        Rows(int count, boolean[] divide) { this.count = count; this.divide = divide; }
        @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
            View v = new View(parent.getContext());
            v.setLayoutParams(new RecyclerView.LayoutParams(100, 10));
            return divide == null ? new RecyclerView.ViewHolder(v) {} : new Holder(v);
        }
        @Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof Holder) ((Holder) holder).dividable = divide[position];
        }
        @Override public int getItemCount() { return count; }
    }

    static class Holder extends RecyclerView.ViewHolder implements SelectiveDividerItemDecoration.Dividable {
        boolean dividable;
        Holder(View v) { super(v); }
        @Override public boolean isDividable() { return dividable; }
    }

    @Test
    public void dividersOnlyWhereAHolderAsks() {
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        // Rows 0 and 2 ask for a divider and row 1 does not.
        list.setAdapter(new Rows(3, new boolean[]{true, false, true}));
        SelectiveDividerItemDecoration decoration =
                new SelectiveDividerItemDecoration(activity, null, LinearLayout.VERTICAL);
        list.addItemDecoration(decoration);
        list.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 100, 200);
        int padding = activity.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        Rect out = new Rect();
        // The same out Rect is reused; each getItemOffsets call overwrites it. The state argument
        // is passed as null.
        decoration.getItemOffsets(out, list.getChildAt(1), list, null);
        assertEquals(padding, out.top);
        decoration.getItemOffsets(out, list.getChildAt(2), list, null);
        // Row 2 asks for a divider, so its top offset must exceed the plain padding that row 1
        // gets.
        assertTrue(out.top > padding);
        assertEquals(padding, out.bottom);
    }

    @Test
    public void slidingPanelReadsItsDuration() throws Exception {
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.duration, "750").build();
        assertEquals(750, field(new SlidingPanel(activity, attrs), SlidingPanel.class, "duration"));
        // Without attributes the duration falls back to 300.
        assertEquals(300, field(new SlidingPanel(activity, null), SlidingPanel.class, "duration"));
    }

    @Test
    public void tintableImageViewTintsByState() {
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.tintList, "#ff00ff00").build();
        TintableImageView image = new TintableImageView(activity, attrs);
        // A single colour given as tintList already yields a PorterDuffColorFilter of that colour.
        assertEquals(0xff00ff00, ((PorterDuffColorFilter) image.getColorFilter()).getColor());
        ColorStateList states = new ColorStateList(
                new int[][]{{android.R.attr.state_pressed}, {}}, new int[]{0xffff0000, 0xff0000ff});
        // The colour is picked for the current state right away: unpressed gives the default
        // entry, blue, and pressing switches it to red.
        image.setTint(states, PorterDuff.Mode.SRC_IN);
        assertEquals(0xff0000ff, ((PorterDuffColorFilter) image.getColorFilter()).getColor());
        image.setPressed(true);
        assertEquals(0xffff0000, ((PorterDuffColorFilter) image.getColorFilter()).getColor());
    }
}
