/*
 * Checks the app's custom views and its Glide setup against a plain Activity built and resumed by
 * Robolectric. The scrim layouts are checked by drawing them into a bitmap and reading pixels
 * inside and outside the insets they were given. The recycler view check watches what happens to
 * its adapter when it is detached. The text view check looks at how it reports focus after losing
 * window focus. The grid manager check lays out a full-window RecyclerView and reads the span
 * count it chose under different screen qualifiers. The Glide check reads the decode format
 * through reflection.
 */
package com.mivorio.dev706653.app1030015;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Method;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CustomViewsTest {
    /**
     * JUnit creates a fresh instance for each test, so each test gets a new resumed Activity.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void scrimLayoutsKeepInsetsAndDrawTheScrimOverThem() throws Exception {
        // An opaque red foreground, so that drawn scrim pixels compare exactly with Color.RED.
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.insetForeground, "#ffff0000").build();
        View[] layouts = {new ScrimInsetsFrameLayout(activity, attrs),
                new ScrimInsetsLinearLayout(activity, attrs), new ScrimInsetsRelativeLayout(activity, attrs)};
        for (View layout : layouts) {
            // Before any insets arrive the layout has drawing turned off.
            assertTrue(layout.willNotDraw());
            Rect insets = new Rect(0, 10, 0, 20);
            // fitSystemWindows is protected, so it is called through reflection.
            Method fit = View.class.getDeclaredMethod("fitSystemWindows", Rect.class);
            fit.setAccessible(true);
            assertTrue((Boolean) fit.invoke(layout, insets));
            // The caller's Rect is zeroed after the call, yet drawing still uses the top 10 and
            // bottom 20, so each layout must keep its own copy of the insets.
            insets.set(0, 0, 0, 0);
            assertFalse(layout.willNotDraw());

            layout.layout(0, 0, 100, 200);
            Bitmap bitmap = Bitmap.createBitmap(100, 200, Bitmap.Config.ARGB_8888);
            layout.draw(new Canvas(bitmap));
            // y=5 lies in the top inset (0 to 10), y=100 lies in the content and stays
            // transparent, and y=190 lies in the bottom inset (180 to 200).
            assertEquals(layout.getClass().getSimpleName(), Color.RED, bitmap.getPixel(50, 5));
            assertEquals(Color.TRANSPARENT, bitmap.getPixel(50, 100));
            assertEquals(Color.RED, bitmap.getPixel(50, 190));
        }
    }

    @Test
    public void detachingRecyclerViewDropsItsAdapterWhenDetached() {
        FrameLayout content = new FrameLayout(activity);
        activity.setContentView(content);
        RecyclerView recycler = new DetachingRecyclerView(activity);
        RecyclerView.Adapter<?> adapter = new EmptyAdapter();
        recycler.setAdapter(adapter);
        content.addView(recycler);
        assertSame(adapter, recycler.getAdapter());
        content.removeView(recycler);
        // Taking the view out of the window alone clears its adapter.
        assertNull(recycler.getAdapter());
    }

    @Test
    public void scrollingTextViewReportsFocusSoItsMarqueeRuns() {
        ScrollingTextView text = new ScrollingTextView(activity);
        activity.setContentView(text);
        // Window focus is reported lost, but the view must still answer isFocused with true while
        // hasFocus is false.
        text.onWindowFocusChanged(false);
        assertFalse(text.hasFocus());
        assertTrue(text.isFocused());
    }

    @Test
    public void columnCountStaysInPortrait() {
        // Under the default portrait qualifiers the manager keeps the two columns given to its
        // constructor.
        assertEquals(2, laidOutSpanCount());
    }

    @Test
    @Config(qualifiers = "w470dp-h320dp-land")
    public void columnCountAdaptsToTheWidthInLandscape() {
        // base width 320 / 2 columns = 160 wanted; 470 / 3 = 156 is the closest
        assertEquals(3, laidOutSpanCount());

        // attached again, it adapts from the same 2 columns, not from the 3 it chose
        ViewGroup content = (ViewGroup)activity.findViewById(android.R.id.content);
        // The RecyclerView that laidOutSpanCount set as the content view.
        RecyclerView recycler = (RecyclerView)content.getChildAt(0);
        content.removeView(recycler);
        content.addView(recycler);
        shadowOf(Looper.getMainLooper()).idle();
        // It still chooses 3 after being attached again.
        assertEquals(3, ((ColumnGridLayoutManager)recycler.getLayoutManager()).getSpanCount());
    }

    private int laidOutSpanCount() {
        RecyclerView recycler = new RecyclerView(activity);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 2);
        recycler.setLayoutManager(manager);
        recycler.setAdapter(new EmptyAdapter());
        // MATCH_PARENT makes the recycler as wide as the window, which is the width the column
        // count is worked out from.
        activity.setContentView(recycler, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Runs the pending layout pass, in which the span count is chosen.
        shadowOf(Looper.getMainLooper()).idle();
        return manager.getSpanCount();
    }

    @Test
    public void glideAppliesTheManifestModule() throws Exception {
        // getDecodeFormat is not public; reading it shows which format the Glide instance was
        // configured with.
        Method decodeFormat = Glide.class.getDeclaredMethod("getDecodeFormat");
        decodeFormat.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.invoke(Glide.get(activity)));
    }

    /**
     * Holds zero items, so no holder is ever bound; it exists only so that RecyclerView has an
     * adapter and runs layout.
     */
    private static class EmptyAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new RecyclerView.ViewHolder(new View(parent.getContext())) { };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        }

        @Override
        public int getItemCount() {
            return 0;
        }
    }
}
