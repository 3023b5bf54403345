/*
 * Binds the channel screen's tooltip layout and mode-switch button by view id for ButterKnife, and
 * clears both fields again on unbind.
 */
package com.lanronor.chuecamobile.fragment;

import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.lanronor.chuecamobile.R;

public class ConversationChannelFragment$$ViewBinder<T extends ConversationChannelFragment> implements ViewBinder<T> {
  @Override public Unbinder bind(Finder finder, final T target, Object source) {
    return new InnerUnbinder<>(target, finder, source);
  }

  protected static class InnerUnbinder<T extends ConversationChannelFragment> implements Unbinder {
    protected T target;

    protected InnerUnbinder(T target, Finder finder, Object source) {
      this.target = target;

      // Both views are required, so a layout that lacks either id fails here, before any later
      // code can use the fields.
      target.toolTip = finder.findRequiredViewAsType(source, R.id.tooltip, "field 'toolTip'", LinearLayout.class);
      target.changeModeActionButton = finder.findRequiredViewAsType(source, R.id.changeModeActionButton, "field 'changeModeActionButton'", FloatingActionButton.class);
    }

    @Override public void unbind() {
      T target = this.target;
      // Unbinding works once only: target is nulled at the end, so a second call throws instead of
      // doing nothing.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");

      target.toolTip = null;
      target.changeModeActionButton = null;

      this.target = null;
    }
  }
}
