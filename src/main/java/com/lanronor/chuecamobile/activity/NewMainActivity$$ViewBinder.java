/*
 * Looks up the activity's views by id in the given source, stores them in the target's fields and
 * wires two click handlers, then releases all of it on unbind. bind only creates an InnerUnbinder,
 * and its constructor does every lookup. The two clickable views are kept in fields so that unbind
 * can detach their listeners. Only the first unbind succeeds; later calls find target cleared and
 * throw.
 */
package com.lanronor.chuecamobile.activity;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.github.florent37.materialviewpager.MaterialViewPager;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.lanronor.chuecamobile.R;
import com.wang.avi.AVLoadingIndicatorView;

public class NewMainActivity$$ViewBinder<T extends NewMainActivity> implements ViewBinder<T> {
  @Override public Unbinder bind(final Finder finder, final T target, Object source) {
    return new InnerUnbinder<>(target, finder, source);
  }

  protected static class InnerUnbinder<T extends NewMainActivity> implements Unbinder {
    protected T target;

    private View indicatorConnectionView;
    private View showroomsView;

    protected InnerUnbinder(final T target, Finder finder, Object source) {
      this.target = target;

      target.mViewPager = finder.findRequiredViewAsType(source, R.id.materialViewPager, "field 'mViewPager'", MaterialViewPager.class);
      // Fetched once as a plain View so the same instance can be cast into the field and also
      // given the listener that calls showAds.
      View indicatorConnectionView = finder.findRequiredView(source, R.id.indicatorconection, "field 'indicatorConnection' and method 'showAds'");
      target.indicatorConnection = (AVLoadingIndicatorView) finder.castView(indicatorConnectionView, R.id.indicatorconection, "field 'indicatorConnection'");
      this.indicatorConnectionView = indicatorConnectionView;
      indicatorConnectionView.setOnClickListener(new DebouncingOnClickListener() {
        @Override public void doClick(View p0) {
          target.showAds();
        }
      });
      View showroomsView = finder.findRequiredView(source, R.id.showrooms, "field 'showrooms' and method 'OnShowRooms'");
      target.showrooms = (FloatingActionButton) finder.castView(showroomsView, R.id.showrooms, "field 'showrooms'");
      this.showroomsView = showroomsView;
      showroomsView.setOnClickListener(new DebouncingOnClickListener() {
        @Override public void doClick(View p0) {
          target.OnShowRooms();
        }
      });
      // splash gets no listener, so unbind only clears its field.
      target.splash = finder.findRequiredView(source, R.id.splash, "field 'splash'");
    }

    @Override public void unbind() {
      T target = this.target;
      if (target == null) throw new IllegalStateException("Bindings already cleared.");

      target.mViewPager = null;
      target.indicatorConnection = null;
      target.showrooms = null;
      target.splash = null;

      // Detaching the listeners drops the anonymous classes that capture target, so the views no
      // longer refer to the activity.
      indicatorConnectionView.setOnClickListener(null);
      indicatorConnectionView = null;
      showroomsView.setOnClickListener(null);
      showroomsView = null;

      this.target = null;
    }
  }
}
