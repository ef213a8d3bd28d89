package unnamed;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.*;
import android.widget.FrameLayout;
import androidx.core.widget.NestedScrollView;
import com.google.android.material.behavior.SwipeDismissBehavior;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

/** View helpers. */
@RunWith(RobolectricTestRunner.class)
public class ViewHelpersTest {
  final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

  static MotionEvent event(int action, float x) { return MotionEvent.obtain(0, 0, action, x, 50, 0); }

  // A drag past the slop or a held press forwards the gesture to the popup; lifting ends it.
  @Test
  public void forwardingTouchListener() {
    FrameLayout root = new FrameLayout(activity);
    activity.setContentView(root);
    View source = new View(activity);
    root.addView(source, 100, 100);
    shadowOf(Looper.getMainLooper()).idle();
    Popup popup = new Popup(new PopupListView(activity));
    ForwardingTouchListener listener = new ForwardingTouchListener(source) {
      public Popup getPopup() { return popup; }
      public boolean onForwardingStarted() { popup.showAtLocation(root, 0, 0, 0); return true; }
    };
    assertFalse(listener.onTouch(source, event(MotionEvent.ACTION_DOWN, 50)));
    assertFalse(listener.onTouch(source, event(MotionEvent.ACTION_MOVE, 99 + listener.touchSlop)));
    assertTrue(listener.onTouch(source, event(MotionEvent.ACTION_MOVE, 101 + listener.touchSlop)));
    assertTrue(listener.onTouch(source, event(MotionEvent.ACTION_MOVE, 150)));
    assertTrue(listener.forwarding && popup.isShowing());
    assertTrue(listener.onTouch(source, event(MotionEvent.ACTION_UP, 150)));
    assertFalse(listener.forwarding || popup.isShowing());
    listener.onTouch(source, event(MotionEvent.ACTION_DOWN, 50));
    shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(listener.longPressTimeout));
    assertTrue(listener.forwarding && popup.isShowing());
  }

  // Start/end sides follow the layout direction; dp margins round to the nearest pixel.
  @Test
  public void barrier() {
    Barrier barrier = new Barrier(activity);
    barrier.helper = new ConstraintHolder();
    for (int[] testCase : new int[][] {{5, 0, 0}, {6, 0, 1}, {5, 1, 1}, {6, 1, 0}, {3, 1, 3}}) {
      barrier.setType(testCase[0]);
      barrier.resolveRtl(barrier.helper, testCase[1] == 1);
      assertEquals(testCase[2], barrier.helper.barrierType);
    }
    activity.getResources().getDisplayMetrics().density = 2.75f;
    barrier.setDpMargin(10);
    assertEquals(28, barrier.getMargin());
  }

  // Swipe-dismiss moves the view out toward its side and tells its listener; fling and scroll drive the scroller.
  @Test
  public void swipeFlingAndScroll() {
    boolean[] rtl = {false};
    View view = new View(activity) {
      public int getLayoutDirection() { return rtl[0] ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR; }
    };
    SwipeDismissBehavior<View> behavior = new SwipeDismissBehavior<>();
    int[] dismissed = {0};
    behavior.listener = v -> dismissed[0]++;
    NotificationParams swipe = new NotificationParams(behavior);
    for (int[] testCase : new int[][] {{0, 0, 300}, {0, 1, -300}, {1, 0, -300}, {1, 1, 300}}) {
      view.layout(0, 0, 300, 50);
      behavior.swipeDirection = testCase[0];
      rtl[0] = testCase[1] == 1;
      assertTrue(swipe.slideOutView(view));
      assertEquals(testCase[2], view.getLeft());
    }
    assertEquals(0f, view.getAlpha(), 0f);
    view.setVisibility(View.INVISIBLE);
    assertFalse(swipe.slideOutView(view));
    assertEquals(4, dismissed[0]);

    NestedScrollView scroll = new NestedScrollView(activity);
    scroll.addView(new View(activity), 100, 5000);
    scroll.layout(0, 0, 100, 100);
    NotificationParams fling = new NotificationParams(scroll);
    assertTrue(fling.fling(3000f));
    assertFalse(fling.fling(0f));
    assertFalse(scroll.mScroller.isFinished());
    fling.stopFling();
    assertTrue(scroll.mScroller.isFinished());
    assertEquals(-ViewConfiguration.get(activity).getScaledVerticalScrollFactor(), fling.getScrollFactor(), 0f);
  }
}
