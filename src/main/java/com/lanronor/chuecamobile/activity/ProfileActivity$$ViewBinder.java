/*
 * Binds a ProfileActivity to its views. The nickname field and the toolbar are looked up and
 * assigned to its fields, and the refresh and save views get debouncing click listeners that call
 * refreshName and onSave. InnerUnbinder keeps the target and both clickable views, so unbind can
 * later clear those fields and detach the listeners.
 */
package com.lanronor.chuecamobile.activity;

import android.view.View;

import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.google.android.material.textfield.TextInputEditText;
import com.lanronor.chuecamobile.R;

public class ProfileActivity$$ViewBinder<T extends ProfileActivity> implements ViewBinder<T> {
  @Override public Unbinder bind(Finder finder, T target, Object source) {
    return new InnerUnbinder<>(target, finder, source);
  }

  protected static class InnerUnbinder<T extends ProfileActivity> implements Unbinder {
    protected T target;

    private View view2131296648;

    private View view2131296694;

    /**
     * Every lookup here is a required one, so the layout being bound must contain all four ids.
     */
    protected InnerUnbinder(T target, Finder finder, Object source) {
      this.target = target;

      target.nickName = finder.findRequiredViewAsType(source, R.id.nickname, "field 'nickName'", TextInputEditText.class);
      target.toolbar = finder.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
      view2131296648 = finder.findRequiredView(source, R.id.refresh, "method 'refreshName'");
      view2131296648.setOnClickListener(new DebouncingOnClickListener() {
        @Override public void doClick(View view) {
          target.refreshName();
        }
      });
      view2131296694 = finder.findRequiredView(source, R.id.save, "method 'onSave'");
      view2131296694.setOnClickListener(new DebouncingOnClickListener() {
        @Override public void doClick(View view) {
          target.onSave();
        }
      });
    }

    @Override public void unbind() {
      T target = this.target;
      // target doubles as the bound flag. It is nulled last, so a second unbind fails here instead
      // of touching views that were already cleared.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");

      target.nickName = null;
      target.toolbar = null;

      view2131296648.setOnClickListener(null);
      view2131296648 = null;
      view2131296694.setOnClickListener(null);
      view2131296694 = null;

      this.target = null;
    }
  }
}
