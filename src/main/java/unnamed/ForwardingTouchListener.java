/*
 * Lets a press on a source view be dragged into a popup. When the pointer leaves the view's bounds
 * plus the touch slop, the gesture is handed to the popup's content. onTouch keeps the forwarding
 * flag and the active pointer id across calls. Before forwarding, ACTION_DOWN posts two delayed
 * actions, and UP, CANCEL or a drag out removes them. When forwarding starts, the source is sent a
 * synthetic cancel. While forwarding, each event is converted into popup-content coordinates. An
 * up, cancel or refused event ends forwarding through stopForwarding. Detaching the view resets
 * the shared state.
 */
package unnamed;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

public abstract class ForwardingTouchListener implements View.OnTouchListener, View.OnAttachStateChangeListener {
  public final View source;
  public final float touchSlop;
  public final int tapTimeout;
  public final int longPressTimeout;
  /**
   * Reused buffer for screen locations, so no array is allocated for each forwarded event.
   */
  public final int[] tmpLocation = new int[2];
  public int activePointerId;
  public boolean forwarding;
  public PendingAction pendingTriggerLongPress;
  public PendingAction pendingDisallowIntercept;

  public ForwardingTouchListener(View source) {
    this.source = source;
    final var viewConfig = ViewConfiguration.get(source.getContext());
    touchSlop = viewConfig.getScaledTouchSlop();
    tapTimeout = ViewConfiguration.getTapTimeout();
    // Midway between the tap timeout and the long-press timeout. For example, with a tap timeout
    // of 100 ms and a long-press timeout of 400 ms, this is (100 + 400) / 2 = 250 ms.
    longPressTimeout = (tapTimeout + ViewConfiguration.getLongPressTimeout()) / 2;
    source.setLongClickable(true);
    source.addOnAttachStateChangeListener(this);
  }

  public abstract Popup getPopup();

  public abstract boolean onForwardingStarted();

  public final void cancelPendingTasks() {
    final var pendingTriggerLongPress = this.pendingTriggerLongPress;
    if(pendingTriggerLongPress != null) {
      source.removeCallbacks(pendingTriggerLongPress);
    }
    final var pendingDisallowIntercept = this.pendingDisallowIntercept;
    if(pendingDisallowIntercept != null) {
      source.removeCallbacks(pendingDisallowIntercept);
    }
  }

  /**
   * onTouch stores the negation of this result as its forwarding state. So the default true ends
   * forwarding, and an override returning false keeps it going.
   */
  public boolean stopForwarding() {
    final var popup = getPopup();
    if (popup != null && popup.isShowing()) {
      popup.dismiss();
    }
    return true;
  }

  // While forwarding, events go to the popup's content; otherwise a drag out of the view may start forwarding.
  @Override
  public final boolean onTouch(View v, MotionEvent event) {
    final boolean wasForwarding = forwarding;
    boolean handled;
    if (wasForwarding) {
        var forwarded = false;
        final var popup = getPopup();
        if (popup != null && popup.isShowing()) {
          final var popupContent = popup.getContentView();
          if (popupContent != null && popupContent.isShown()) {
            // The copy drops historical samples. It is shifted from source coordinates to screen
            // coordinates, then to popup-content coordinates. Example: with the source at
            // (100,200) and the content at (50,300), a point at (10,10) becomes (110,210) and then
            // (60,-90).
            final var popupEvent = MotionEvent.obtainNoHistory(event);
            final var tmpLoc = tmpLocation;
            source.getLocationOnScreen(tmpLoc);
            popupEvent.offsetLocation(tmpLoc[0], tmpLoc[1]);
            popupContent.getLocationOnScreen(tmpLoc);
            popupEvent.offsetLocation(-tmpLoc[0], -tmpLoc[1]);
            forwarded = popupContent.forwardTouch(popupEvent, activePointerId);
            popupEvent.recycle();
            final var action = event.getActionMasked();
            // An up or cancel ends forwarding even when the content accepted the event.
            if (forwarded && action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL) {
              handled = true;
            } else {
              forwarded = false;
            }
          }
        }
        if (!forwarded) {
          handled = !stopForwarding();
        } else {
          handled = true;
        }
    } else {
        handled = false;
        if (source.isEnabled()) {
          switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN -> {
              activePointerId = event.getPointerId(0);
              // Both actions are created lazily once and reposted on each down, so their callbacks
              // can later be removed by identity.
              if (pendingDisallowIntercept == null) {
                pendingDisallowIntercept = new PendingAction(this, (byte) 0);
              }
              source.postDelayed(pendingDisallowIntercept, tapTimeout);
              if (pendingTriggerLongPress == null) {
                pendingTriggerLongPress = new PendingAction(this, (byte) 1);
              }
              source.postDelayed(pendingTriggerLongPress, longPressTimeout);
            }
            case MotionEvent.ACTION_MOVE -> {
              final var activePointerIndex = event.findPointerIndex(activePointerId);
              if (activePointerIndex >= 0) {
                final var x = event.getX(activePointerIndex);
                final var y = event.getY(activePointerIndex);
                // The view accepts x from -touchSlop up to, but not including, width + touchSlop,
                // and the same for y. The negated comparisons also count NaN as outside. Example:
                // with width 200 and slop 16, x = 217 starts forwarding.
                if (!(x >= -touchSlop) || !(y >= -touchSlop) || !(x < (source.getRight() - source.getLeft()) + touchSlop) || !(y < (source.getBottom() - source.getTop()) + touchSlop)) {
                  cancelPendingTasks();
                  // Stops the parent from intercepting the rest of the gesture while it is
                  // forwarded.
                  source.getParent().requestDisallowInterceptTouchEvent(true);
                  if (onForwardingStarted()) {
                    handled = true;
                  }
                }
              }
            }
            case MotionEvent.ACTION_UP -> {
              cancelPendingTasks();
            }
            case MotionEvent.ACTION_CANCEL -> {
              cancelPendingTasks();
            }
          }
        }

        // The synthetic cancel makes the source view drop the gesture it was tracking once the
        // popup takes over.
        if (handled) {
          final long now = SystemClock.uptimeMillis();
          var cancelEvent = MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, 0.0f, 0.0f, 0);
          source.onTouchEvent(cancelEvent);
          cancelEvent.recycle();
        }
    }
    forwarding = handled;
    // Returning true when forwarding was active consumes the very event that ends forwarding.
    return handled || wasForwarding;
  }

  @Override
  public final void onViewAttachedToWindow(View v) {
  }

  @Override
  public final void onViewDetachedFromWindow(View v) {
    forwarding = false;
    // A pointer id of -1 makes findPointerIndex return -1, so later moves are ignored until the
    // next down.
    activePointerId = -1;
    if (pendingDisallowIntercept != null) {
      source.removeCallbacks(pendingDisallowIntercept);
    }
  }
}
