/*
 * Binds MainActivity's six annotated views from the given source. Five tab views also get a
 * debouncing click listener that routes to onViewClicked, and the bottom bar is only bound. unbind
 * sets the six fields back to null.
 */
package com.taltenia.GongMing.UI.Activity;

import android.view.View;
import android.widget.LinearLayout;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.taltenia.GongMing.R;
import com.taltenia.GongMing.UI.Component.JHTabItemView;

public class MainActivity$$ViewBinder<T extends MainActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails with this description if the view id is absent, so a layout missing
    // any of these views fails at bind time.
    view = finder.findRequiredView(source, R.id.ll_bottomTabHome, "field 'llBottomTabHome' and method 'onViewClicked'");
    target.llBottomTabHome = finder.castView(view, R.id.ll_bottomTabHome, "field 'llBottomTabHome'");
    // ButterKnife's debouncing listener ignores further clicks until the main thread runs its
    // queue again, so a burst of taps is handled once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.ll_bottomTabFind, "field 'llBottomTabFind' and method 'onViewClicked'");
    target.llBottomTabFind = finder.castView(view, R.id.ll_bottomTabFind, "field 'llBottomTabFind'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.ll_bottomTabMessage, "field 'llBottomTabMessage' and method 'onViewClicked'");
    target.llBottomTabMessage = finder.castView(view, R.id.ll_bottomTabMessage, "field 'llBottomTabMessage'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.ll_bottomTabMyself, "field 'llBottomTabMyself' and method 'onViewClicked'");
    target.llBottomTabMyself = finder.castView(view, R.id.ll_bottomTabMyself, "field 'llBottomTabMyself'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.ll_bottomTabAdd, "field 'llBottomTabAdd' and method 'onViewClicked'");
    target.llBottomTabAdd = finder.castView(view, R.id.ll_bottomTabAdd, "field 'llBottomTabAdd'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    // The bottom bar is only bound to its field and gets no click listener.
    view = finder.findRequiredView(source, R.id.ll_bottomBar, "field 'llBottomBar'");
    target.llBottomBar = finder.castView(view, R.id.ll_bottomBar, "field 'llBottomBar'");
  }

  /**
   * Only the fields are cleared; the click listeners stay on the views.
   */
  @Override public void unbind(T target) {
    target.llBottomTabHome = null;
    target.llBottomTabFind = null;
    target.llBottomTabMessage = null;
    target.llBottomTabMyself = null;
    target.llBottomTabAdd = null;
    target.llBottomBar = null;
  }
}
