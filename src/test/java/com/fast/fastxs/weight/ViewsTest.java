/*
 * Robolectric tests that render the app's custom views into bitmaps and check pixels, texts and
 * listener calls. The draw helper measures and lays out a view at a fixed size before drawing it,
 * and every pixel check relies on that order. The list and offsets helpers build a RecyclerView of
 * blank fixed-height rows and read back each row's decoration insets. Native graphics mode makes
 * the canvases really rasterize, which the getPixel checks need. Other tests drive the download
 * button's states, an animated drawable's lifecycle on the paused main looper, view injection in a
 * screen activity, and the scroll position checks.
 */
package com.fast.fastxs.weight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.mvp.Screens.ScreenActivity;
import app.mvp.Screens.ScreenView;
import app.ui.recycler.ListDividerDecoration;
import app.ui.recycler.ListSpacingDecoration;

import com.bririvan.appstore.R;
import com.bririvan.appstore.util.ScrollUtils;
import com.bririvan.appstore.view.RingProgressBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The framework's views, drawables, list decorations, scroll checks and view injection. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Measure with EXACTLY specs, then layout, then draw; without layout the view's bounds stay at
     * zero and nothing lands in the bitmap. A new bitmap is fully transparent, so a pixel of 0
     * means nothing was drawn there.
     */
    private static Bitmap draw(View view, int width, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    @Test
    public void downloadButtonShowsEachStateAndReportsItsClick() {
        DownloadProgressButton button = new DownloadProgressButton(context);
        List<String> clicks = new ArrayList<>();
        button.setOnDownLoadClickListener(new DownloadProgressButton.DownloadClickListener() {
            public void clickDownload(DownloadProgressButton b) { clicks.add("get"); }
            public void clickFinish(DownloadProgressButton b) { clicks.add("install"); }
            public void clickOpenApp(DownloadProgressButton b) { clicks.add("open"); }
            public void clickPause(DownloadProgressButton b) { clicks.add("pause"); }
            public void clickResume(DownloadProgressButton b) { clicks.add("resume"); }
        });
        List<String> texts = new ArrayList<>();
        // States 1 to 6 are visited in order, each followed by a tap, so texts and clicks line up
        // index by index. State 2 taps to pause, state 3 resumes, and state 6 shows Update yet
        // reports the same download click as state 1.
        for (int state = 1; state <= 6; state++) {
            button.setState(state);
            // Progress is set after the state. 42.7 shows as 42%, so the percentage is cut, not
            // rounded.
            if (state == 2) button.setProgress(42.7f);
            texts.add(button.getText().toString());
            button.performClick();
        }
        assertEquals(Arrays.asList("Download", "42%", "Resume", "Install", "Open", "Update"), texts);
        assertEquals(Arrays.asList("get", "pause", "resume", "install", "open", "get"), clicks);

        button.setState(2);
        // Progress past 100 in the downloading state switches the text to Install, as in state 4.
        button.setProgress(150);
        assertEquals("Install", button.getText().toString());
        // resetState returns to the first state's text and to zero progress.
        button.resetState();
        assertEquals("Download 0.0", button.getText() + " " + button.getProgress());
    }

    @Test
    public void ringProgressBarDrawsItsArcClockwiseFromTheTop() {
        RingProgressBar ring = new RingProgressBar(context);
        // Progress above 100 is clamped to 100.
        ring.setProgress(150);
        assertEquals(100, ring.getProgress());
        ring.setProgress(25);
        // At 25 the arc covers only the top-right quarter: (82,18) has the progress colour,
        // (18,82) has the track colour, and the centre inside the ring stays transparent.
        Bitmap bitmap = draw(ring, 100, 100);
        assertEquals(0xFF3385FF, bitmap.getPixel(82, 18));
        assertEquals(0xFF4A4A4A, bitmap.getPixel(18, 82));
        assertEquals(0, bitmap.getPixel(50, 50));
    }

    @Test
    public void roundImageViewShapesFromAttrsAndSetters() {
        android.util.AttributeSet circleAttrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.circle, "true").addAttribute(R.attr.border_width, "4px")
                .addAttribute(R.attr.border_color, "#FFFF0000").addAttribute(R.attr.saturation, "40")
                .addAttribute(R.attr.text, "W").addAttribute(R.attr.text_size, "40px").build();
        RoundImageView circle = new RoundImageView(context, circleAttrs);
        circle.setImageDrawable(new ColorDrawable(0xFF808080));
        Bitmap bitmap = draw(circle, 100, 100);
        // (3,3) lies outside the circle, so it stays transparent, while (50,2) falls on the 4px
        // border at the top.
        assertEquals(0, Color.alpha(bitmap.getPixel(3, 3)));
        assertEquals(0xFFFF0000, bitmap.getPixel(50, 2));
        assertEquals(0xFFA8A8A8, bitmap.getPixel(20, 50));
        // At least three black pixels along the middle row, from x 30 to 69, show that the text W
        // was drawn over the image.
        int dark = 0;
        for (int x = 30; x < 70; x++) dark += bitmap.getPixel(x, 50) == Color.BLACK ? 1 : 0;
        assertTrue(dark > 2);

        // a corner whose own radius is 0 is drawn square; the others follow corner_radius
        android.util.AttributeSet roundAttrs = Robolectric.buildAttributeSet().addAttribute(R.attr.corner_radius, "20px")
                .addAttribute(R.attr.corner_radius_top_left, "20px").addAttribute(R.attr.corner_radius_bottom, "0px")
                .addAttribute(R.attr.text, "W").build();
        RoundImageView round = new RoundImageView(context, roundAttrs);
        round.setImageDrawable(new ColorDrawable(0xFF808080));
        bitmap = draw(round, 100, 100);
        // Both top corners follow the 20px radius and stay transparent. The bottom-right corner,
        // whose bottom radius is 0, keeps the image colour.
        assertEquals(0, Color.alpha(bitmap.getPixel(1, 1)));
        assertEquals(0, Color.alpha(bitmap.getPixel(98, 1)));
        assertEquals(0xFF808080, bitmap.getPixel(98, 98));
        // text without a text_size gets a readable default
        dark = 0;
        // The image's red channel is 0x80, so pixels below 0x60 in the central 40 by 40 area can
        // only come from the text.
        for (int x = 30; x < 70; x++) for (int y = 30; y < 70; y++) dark += Color.red(bitmap.getPixel(x, y)) < 0x60 ? 1 : 0;
        assertTrue(dark > 20);

        RoundImageView plain = new RoundImageView(context);
        plain.setImageDrawable(new ColorDrawable(0xFF808080));
        plain.setCornerRadius(20);
        plain.setBorderWidth(4);
        plain.setBorderColor(0xFF0000FF);
        bitmap = draw(plain, 100, 100);
        // The view built with setters clips its corner like the one built from attributes and
        // paints the border along the top edge.
        assertEquals(0, Color.alpha(bitmap.getPixel(1, 1)));
        assertEquals(0xFF0000FF, bitmap.getPixel(50, 2));
        assertEquals(0xFF0000FF, bitmap.getPixel(6, 6));   // the image's corner is rounded inside the border

        // a border wider than twice the radius is drawn
        plain.setCornerRadius(2);
        plain.setBorderWidth(10);
        assertEquals(0xFF0000FF, draw(plain, 100, 100).getPixel(50, 3));

        // a border set after the first draw rescales the image: its halves meet at 4 + 92 / 2 = 50
        Bitmap halves = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        // The source is red left of x 50 and blue right of it, so the boundary shows where the
        // image lands after rescaling.
        new Canvas(halves).drawColor(Color.RED);
        Paint blue = new Paint();
        blue.setColor(Color.BLUE);
        new Canvas(halves).drawRect(50, 0, 100, 100, blue);
        RoundImageView late = new RoundImageView(context);
        late.setImageBitmap(halves);
        late.setCornerRadius(20);
        // This first draw happens before any border exists, which is the case the check below
        // exercises.
        draw(late, 100, 100);
        late.setBorderWidth(4);
        assertEquals(Color.BLUE, draw(late, 100, 100).getPixel(52, 50));
    }

    @Test
    public void toolbarTakesTheTitleThroughBaseViewAndViewInjectorFillsViewIds() {
        // setup runs the activity through create, start and resume, so the injected fields and the
        // presenter's view exist before the checks.
        ActivityController<ScreenActivity> controller = Robolectric.buildActivity(ScreenActivity.class).setup();
        ScreenActivity activity = controller.get();
        ScreenView view = activity.presenter().view();
        // The injector fills activity.title and view.buttonBar with the views of those ids, on the
        // activity and on the screen view alike.
        assertSame(activity.findViewById(R.id.title), activity.title);
        assertSame(view.findViewById(R.id.buttonBar), view.buttonBar);

        // setTitle returns the TextView it puts into the toolbar, centred in its RelativeLayout
        // parent and given the text and colour passed in.
        TextView title = (TextView) view.setTitle("Store", Color.RED, 14);
        assertSame(view.toolbar(), title.getParent());
        assertEquals("Store", title.getText().toString());
        assertEquals(Color.RED, title.getCurrentTextColor());
        assertEquals(RelativeLayout.TRUE, ((RelativeLayout.LayoutParams) title.getLayoutParams()).getRule(RelativeLayout.CENTER_IN_PARENT));
        // A second title replaces the first: the toolbar still holds one child, and it is the new
        // view.
        TextView second = (TextView) view.setTitle("Apps", -1, 12);
        assertEquals(1, view.toolbar().getChildCount());
        assertSame(second, view.toolbar().getChildAt(0));
        // Tearing the activity down keeps it from outliving the test.
        controller.pause().stop().destroy();
    }

    /**
     * Test drawable that counts createAnimators calls and records each animated value. It draws
     * nothing, since only the animation lifecycle is checked.
     */
    static class Pulse extends AnimatedDrawable {
        int created;
        final List<Float> values = new ArrayList<>();

        @Override
        public ArrayList<ValueAnimator> createAnimators() {
            created++;
            ValueAnimator animator = ValueAnimator.ofFloat(0, 1);
            animator.setDuration(1000);
            animator.setRepeatCount(ValueAnimator.INFINITE);
            // The recorded values show whether the animator is running.
            putUpdateListener(animator, a -> values.add((Float) a.getAnimatedValue()));
            return new ArrayList<>(Arrays.asList(animator));
        }

        @Override
        public void drawShape(Canvas canvas, Paint paint) {
        }
    }

    @Test
    public void animatedDrawableStartsItsAnimatorsOnceRunsAndStops() {
        Pulse pulse = new Pulse();
        // A second start while already running creates no new animators.
        pulse.start();
        pulse.start();
        assertEquals(1, pulse.created);
        assertTrue(pulse.isRunning());
        // Robolectric's paused main looper drives the animator, so time passes only when the
        // looper is idled. 300 ms of a 1000 ms cycle yields several frames and a value past 0.1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(pulse.values.size() > 2 && pulse.values.get(pulse.values.size() - 1) > 0.1f);

        pulse.stop();
        assertFalse(pulse.isRunning());
        // After stop, idling adds no values. A new start reuses the animators created the first
        // time, and they run again.
        int seen = pulse.values.size();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(seen, pulse.values.size());
        pulse.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(1, pulse.created);
        assertTrue(pulse.values.size() > seen);
        pulse.stop();
    }

    /** A list of plain rows, each itemHeight high. */
    private RecyclerView list(int items, int itemHeight) {
        // Rows are plain Views with no background, so rows and gaps stay transparent when drawn;
        // only decorations paint.
        RecyclerView list = new RecyclerView(context);
        list.setLayoutManager(new LinearLayoutManager(context));
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
                View row = new View(parent.getContext());
                row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, itemHeight));
                return new RecyclerView.ViewHolder(row) {
                };
            }

            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            public int getItemCount() {
                return items;
            }
        });
        return list;
    }

    /** Each row's decoration insets as "left,top,right,bottom". */
    private static String offsets(RecyclerView list) {
        RecyclerView.LayoutManager lm = list.getLayoutManager();
        String s = "";
        for (int i = 0; i < list.getChildCount(); i++) {
            View c = list.getChildAt(i);
            s += " " + lm.getLeftDecorationWidth(c) + "," + lm.getTopDecorationHeight(c) + "," + lm.getRightDecorationWidth(c) + "," + lm.getBottomDecorationHeight(c);
        }
        // trim drops the leading space added before the first row.
        return s.trim();
    }

    @Test
    public void listDecorationsOffsetTheRowsAndPaintTheGaps() {
        RecyclerView spaced = list(3, 20);
        // With 5 at the sides, 8 between rows and 16 at the list's ends, the first row gets top
        // 16, the middle rows top 8, and the last row also gets bottom 16.
        spaced.addItemDecoration(new ListSpacingDecoration(5, 8, 16, -1));
        draw(spaced, 100, 200);
        assertEquals("5,16,5,0 5,8,5,0 5,8,5,16", offsets(spaced));
        // Row 1 starts at 16 + 20 + 8 = 44.
        assertEquals(44, spaced.getChildAt(1).getTop());

        RecyclerView divided = list(3, 20);
        divided.addItemDecoration(new ListDividerDecoration(0, 8, Color.RED));
        Bitmap bitmap = draw(divided, 100, 200);
        // The divider insets every row after the first by 8 at the top, and the last row by 8 at
        // the bottom.
        assertEquals("0,0,0,0 0,8,0,0 0,8,0,8", offsets(divided));
        // Row 0 spans 0 to 20 and row 1 starts at 28, so y 24 lies in the painted gap. y 10 is
        // inside the blank row 0 and stays 0.
        assertEquals(Color.RED, bitmap.getPixel(50, 24));
        assertEquals(0, bitmap.getPixel(50, 10));
    }

    @Test
    public void scrollUtilsTellTopAndBottom() {
        // Twenty 50px rows make 1000px of content in a 200px view, so the list can scroll both
        // ways.
        RecyclerView list = list(20, 50);
        draw(list, 100, 200);
        assertTrue(ScrollUtils.isRecyclerAtTop(list));
        assertFalse(ScrollUtils.isRecyclerAtBottom(list));
        // scrollToPosition takes effect only at the next layout, hence the second draw.
        list.scrollToPosition(19);
        draw(list, 100, 200);
        assertFalse(ScrollUtils.isRecyclerAtTop(list));
        assertTrue(ScrollUtils.isRecyclerAtBottom(list));
        // An empty list counts as at the top but not at the bottom.
        RecyclerView empty = list(0, 50);
        draw(empty, 100, 200);
        assertTrue(ScrollUtils.isRecyclerAtTop(empty));
        assertFalse(ScrollUtils.isRecyclerAtBottom(empty));
    }
}
