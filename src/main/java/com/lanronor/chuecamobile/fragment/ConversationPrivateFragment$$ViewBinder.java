/*
 * Binds and clears the views of ConversationPrivateFragment for ButterKnife: bind creates an
 * InnerUnbinder whose constructor looks up the toolbar and image views in source and stores them
 * in the target's fields. unbind later sets those fields and its own target reference to null.
 */
package com.lanronor.chuecamobile.fragment;

import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.lanronor.chuecamobile.R;

import de.hdodenhof.circleimageview.CircleImageView;

public class ConversationPrivateFragment$$ViewBinder<T extends ConversationPrivateFragment> implements ViewBinder<T> {
    @Override
    public Unbinder bind(Finder finder, T target, Object source) {
        return new InnerUnbinder<>(target, finder, source);
    }

    protected static class InnerUnbinder<T extends ConversationPrivateFragment> implements Unbinder {
        protected T target;

        protected InnerUnbinder(T target, Finder finder, Object source) {
            this.target = target;

            target.toolbar = finder.findRequiredViewAsType(source,
                    R.id.toolbar, "field \'toolbar\'", Toolbar.class);
            target.image = finder.findRequiredViewAsType(source,
                    R.id.image, "field \'image\'", CircleImageView.class);
        }

        @Override
        public void unbind() {
            // A second unbind call finds target already null and throws, so each binding can be
            // cleared only once.
            if (target == null)
                throw new IllegalStateException("Bindings already cleared.");

            target.toolbar = null;
            target.image = null;

            target = null;
        }
    }
}
