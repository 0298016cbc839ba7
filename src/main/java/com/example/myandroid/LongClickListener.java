/*
 * Shows the tracker's action bar again when a view is long-pressed; the event counts as consumed
 * only where an action bar exists.
 */
package com.example.myandroid;

import android.os.Build;
import android.view.View;

final class LongClickListener
  implements View.OnLongClickListener
{
  final CellTracker tracker;

  LongClickListener(CellTracker tracker)
  {
    this.tracker = tracker;
  }
  
  public final boolean onLongClick(View view)
  {
    // The action bar only exists from API 11 on
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
    {
      if (!this.tracker.actionBar.isShowing()) {
        this.tracker.actionBar.show();
      }
      // The press counts as handled even if the bar was already visible.
      return true;
    }
    return false;
  }
}
