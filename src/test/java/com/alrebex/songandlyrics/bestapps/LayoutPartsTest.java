/*
 * Tests three layout pieces under Robolectric: an image view that sizes itself from its drawable's
 * aspect ratio, a grid layout manager that picks its column count from the available width, and
 * whether the preferences fragment can be hosted. The image view is given a 200x100 drawable, a
 * 2:1 ratio, and is measured with exact specs. The tests check which dimension it keeps and which
 * it derives, including a cap taken from an ancestor view's width. The grid tests check the count
 * before the first layout, after it, and after the view is attached again.
 */
package com.alrebex.songandlyrics.bestapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LayoutPartsTest {

    /**
     * A plain activity supplies the context the views are built with.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private AspectRatioImageView imageView(String lock, String ratio, String parentId) {
        Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.lockDimensions, lock);
        if (parentId != null) {
            // The same ratio is given for both the ancestor's width and its height.
            attrs.addAttribute(R.attr.parentViewId, parentId)
                    .addAttribute(R.attr.parentWidthRatio, ratio)
                    .addAttribute(R.attr.parentHeightRatio, ratio);
        }
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs.build());
        ShapeDrawable drawable = new ShapeDrawable();
        // A 200x100 drawable makes every derived height half the width.
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);
        return view;
    }

    private static void measure(AspectRatioImageView view, int width, int height) {
        // Both specs are EXACTLY, so any difference from the size asked for comes from the view
        // itself.
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    @Test
    public void aspectRatioFollowsTheLockedDimensionsAndTheAncestorCap() {
        AspectRatioImageView both = imageView("width|height", null, null);
        measure(both, 300, 300);
        assertEquals(300, both.getMeasuredWidth());
        // With both dimensions locked at 300, the width is kept and the height follows: 300 / 2 =
        // 150.
        assertEquals(150, both.getMeasuredHeight());

        AspectRatioImageView width = imageView("width", null, null);
        measure(width, 400, 50);
        assertEquals(400, width.getMeasuredWidth());
        // The width of 400 is kept, and the height becomes 400 / 2 = 200 in place of the 50 asked
        // for.
        assertEquals(200, width.getMeasuredHeight());

        // The ancestor's 1000 px width at a ratio of 0.5 caps the width the height is taken from.
        FrameLayout ancestor = new FrameLayout(activity);
        // The ancestor takes the id that the parentViewId attribute names.
        ancestor.setId(android.R.id.content);
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(1000, 1000));
        FrameLayout parent = new FrameLayout(activity);
        ancestor.addView(parent);
        AspectRatioImageView capped = imageView("width", "0.5", "@android:id/content");
        parent.addView(capped);
        measure(capped, 800, 50);
        // 1000 * 0.5 = 500 caps the asked 800, and half of 500 is 250.
        assertEquals(250, capped.getMeasuredHeight());
    }

    @Test
    public void columnCountComesCloseToTheThemeReferenceWidth() {
        RecyclerView recyclerView = new RecyclerView(activity);
        // 2 is the column count asked for, and it stands until a width is known.
        ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, 2);
        recyclerView.setLayoutManager(layoutManager);
        FrameLayout root = new FrameLayout(activity);
        // A fixed 480 px width makes the expected count exact.
        root.addView(recyclerView, new FrameLayout.LayoutParams(480, 400));
        activity.setContentView(root);

        // Attached before its first layout, the view has no width yet: the asked count stands.
        assertEquals(2, layoutManager.getSpanCount());

        // The theme's 160 px reference over 2 columns is 80 px, and 480 px holds six of those.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // 480 / 80 = 6 columns.
        assertEquals(6, layoutManager.getSpanCount());

        // Attached again at the same width, as after a return to the screen, it keeps that count.
        root.removeView(recyclerView);
        // Removing and adding the view again simulates a return to the screen.
        root.addView(recyclerView);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(6, layoutManager.getSpanCount());
    }

    @Test
    public void preferencesFragmentCanBeHosted() {
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        AndromoPreferencesFragment fragment = new AndromoPreferencesFragment();
        // commitNow attaches the fragment at once, so its list view exists when it is checked.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        assertNotNull(fragment.getListView());
    }
}
