/*
 * Checks two custom controls under Robolectric: CustomCheckboxPreference lifting the single-line
 * limit on its title when bound, and ColumnGridLayoutManager's column count on large and normal
 * screens. showGrid places a 1600 by 400 px RecyclerView in a fresh activity and sets the layout
 * manager either before the first layout pass or after it, so both paths are covered.
 */
package com.ixvovel.ahadite.kodssiya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.RecyclerView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ControlsTest {

  @Test
  public void checkboxPreferenceLetsALongTitleWrap() {
    Context context = RuntimeEnvironment.getApplication();
    LinearLayout item = new LinearLayout(context);
    TextView title = new TextView(context);
    title.setId(android.R.id.title);
    // The title view carries android.R.id.title and starts single-line, so the checks below show
    // that binding changed it.
    title.setSingleLine(true);
    item.addView(title);
    CustomCheckboxPreference preference = new CustomCheckboxPreference(context);
    preference.setTitle("A title long enough to need a second line on a narrow screen");

    preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(item));

    assertFalse(title.isSingleLine());
    // Integer.MAX_VALUE as max lines means no line limit.
    assertEquals(Integer.MAX_VALUE, title.getMaxLines());
  }

  /** A grid 1600 px wide on an 800 px screen, given 2 columns. */
  private static RecyclerView showGrid(boolean layoutManagerFirst) {
    Activity activity = Robolectric.setupActivity(Activity.class);
    RecyclerView grid = new RecyclerView(activity);
    if (layoutManagerFirst) {
      grid.setLayoutManager(new ColumnGridLayoutManager(activity, 2));
    }
    FrameLayout frame = new FrameLayout(activity);
    frame.addView(grid, new FrameLayout.LayoutParams(1600, 400));
    activity.setContentView(frame);
    // Draining the looper lets the activity lay out the frame, so when the manager is set
    // afterwards the grid already has its width.
    shadowOf(Looper.getMainLooper()).idle();
    if (!layoutManagerFirst) {
      grid.setLayoutManager(new ColumnGridLayoutManager(activity, 2));
    }
    return grid;
  }

  private static int spanCount(RecyclerView grid) {
    return ((ColumnGridLayoutManager)grid.getLayoutManager()).getSpanCount();
  }

  @Test
  @Config(qualifiers = "w800dp-h1000dp-large-mdpi")
  public void onALargeScreenColumnsAreAsWideAsTheScreenOverTheGivenCount() {
    // target 800 / 2 = 400 px: 1600 / 4 columns
    RecyclerView laidOut = showGrid(false);
    assertEquals(4, spanCount(laidOut));
  }

  @Test
  @Config(qualifiers = "w800dp-h1000dp-large-mdpi")
  public void aGridNotLaidOutYetGetsItsColumnsAfterTheFirstLayout() {
    // Setting the manager before layout gives the same 4 columns once the grid has been laid out.
    assertEquals(4, spanCount(showGrid(true)));
  }

  @Test
  @Config(qualifiers = "w800dp-h1000dp-normal-mdpi")
  public void onANormalScreenTheGivenCountStays() {
    // On a normal screen the given 2 columns stay, whichever order is used.
    assertEquals(2, spanCount(showGrid(false)));
    assertEquals(2, spanCount(showGrid(true)));
  }
}
