/*
 * Wraps the large driver-status layout in typed view references, following the same
 * inflate-then-bind path as the small widget binding but with more views: a title, a GPS text, a
 * live label and its row, and cards in place of chips. The inflate overloads build the tree from
 * widget_driver_status_large and give the root to bind. Bind checks fifteen child ids in a fixed
 * order, then hands them with the cast root to the private constructor, which stores them in
 * public final fields. A missing child aborts binding with a NullPointerException that names it,
 * and getRoot exposes the top LinearLayout.
 */
package com.sytario.taxidriver.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.sytario.taxidriver.R;

public final class WidgetDriverStatusLargeBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView widgetBrand;

  @NonNull
  public final TextView widgetGps;

  @NonNull
  public final ImageView widgetLiveDot;

  @NonNull
  public final TextView widgetLiveLabel;

  @NonNull
  public final LinearLayout widgetLiveRow;

  @NonNull
  public final LinearLayout widgetMandeCard;

  @NonNull
  public final TextView widgetMandeValue;

  @NonNull
  public final LinearLayout widgetMetricsRow;

  @NonNull
  public final LinearLayout widgetPriorityCard;

  @NonNull
  public final TextView widgetPriorityValue;

  @NonNull
  public final LinearLayout widgetRoot;

  @NonNull
  public final LinearLayout widgetStationCard;

  @NonNull
  public final TextView widgetStationValue;

  @NonNull
  public final TextView widgetStatus;

  @NonNull
  public final ImageView widgetStatusBar;

  @NonNull
  public final TextView widgetTitle;

  /**
   * Reached only from bind after all fifteen lookups have returned views, so no field here is ever
   * null. The constructor stores references only and does not change the views.
   */
  private WidgetDriverStatusLargeBinding(@NonNull LinearLayout rootView,
      @NonNull TextView widgetBrand, @NonNull TextView widgetGps, @NonNull ImageView widgetLiveDot,
      @NonNull TextView widgetLiveLabel, @NonNull LinearLayout widgetLiveRow,
      @NonNull LinearLayout widgetMandeCard, @NonNull TextView widgetMandeValue,
      @NonNull LinearLayout widgetMetricsRow, @NonNull LinearLayout widgetPriorityCard,
      @NonNull TextView widgetPriorityValue, @NonNull LinearLayout widgetRoot,
      @NonNull LinearLayout widgetStationCard, @NonNull TextView widgetStationValue,
      @NonNull TextView widgetStatus, @NonNull ImageView widgetStatusBar,
      @NonNull TextView widgetTitle) {
    this.rootView = rootView;
    this.widgetBrand = widgetBrand;
    this.widgetGps = widgetGps;
    this.widgetLiveDot = widgetLiveDot;
    this.widgetLiveLabel = widgetLiveLabel;
    this.widgetLiveRow = widgetLiveRow;
    this.widgetMandeCard = widgetMandeCard;
    this.widgetMandeValue = widgetMandeValue;
    this.widgetMetricsRow = widgetMetricsRow;
    this.widgetPriorityCard = widgetPriorityCard;
    this.widgetPriorityValue = widgetPriorityValue;
    this.widgetRoot = widgetRoot;
    this.widgetStationCard = widgetStationCard;
    this.widgetStationValue = widgetStationValue;
    this.widgetStatus = widgetStatus;
    this.widgetStatusBar = widgetStatusBar;
    this.widgetTitle = widgetTitle;
  }

  /**
   * Returns the root passed to bind, the same object as widgetRoot, for callers that need the
   * whole tree, such as to add it to a container.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Builds the tree without a parent, so the result is detached and has no parent-derived layout
   * params until the caller adds it.
   */
  @NonNull
  public static WidgetDriverStatusLargeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static WidgetDriverStatusLargeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is given only so the inflater can derive layout params; attaching is left to the
    // flag below, so the view is never added twice.
    View root = inflater.inflate(R.layout.widget_driver_status_large, parent, false);
    // A true flag with a null parent fails at addView with a NullPointerException, so callers
    // pairing true with a parent must pass a real container.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * The view passed in must be a LinearLayout holding every id checked below; if a child is
   * missing this throws, and if the root has another type the later cast fails.
   */
  @NonNull
  public static WidgetDriverStatusLargeBinding bind(@NonNull View rootView) {
    // Each lookup records its id first, so the first missing view can be named in the error.
    int id;
    // Each check below either moves on or breaks out with id set to the id just tried. The first
    // gap in lookup order is what gets reported; for example, a layout lacking widget_gps and
    // widget_title reports widget_gps.
    missingId: {
      id = R.id.widget_brand;
      TextView widgetBrand = ViewBindings.findChildViewById(rootView, id);
      if (widgetBrand == null) {
        break missingId;
      }

      id = R.id.widget_gps;
      TextView widgetGps = ViewBindings.findChildViewById(rootView, id);
      if (widgetGps == null) {
        break missingId;
      }

      id = R.id.widget_live_dot;
      ImageView widgetLiveDot = ViewBindings.findChildViewById(rootView, id);
      if (widgetLiveDot == null) {
        break missingId;
      }

      id = R.id.widget_live_label;
      TextView widgetLiveLabel = ViewBindings.findChildViewById(rootView, id);
      if (widgetLiveLabel == null) {
        break missingId;
      }

      id = R.id.widget_live_row;
      LinearLayout widgetLiveRow = ViewBindings.findChildViewById(rootView, id);
      if (widgetLiveRow == null) {
        break missingId;
      }

      id = R.id.widget_mande_card;
      LinearLayout widgetMandeCard = ViewBindings.findChildViewById(rootView, id);
      if (widgetMandeCard == null) {
        break missingId;
      }

      id = R.id.widget_mande_value;
      TextView widgetMandeValue = ViewBindings.findChildViewById(rootView, id);
      if (widgetMandeValue == null) {
        break missingId;
      }

      id = R.id.widget_metrics_row;
      LinearLayout widgetMetricsRow = ViewBindings.findChildViewById(rootView, id);
      if (widgetMetricsRow == null) {
        break missingId;
      }

      id = R.id.widget_priority_card;
      LinearLayout widgetPriorityCard = ViewBindings.findChildViewById(rootView, id);
      if (widgetPriorityCard == null) {
        break missingId;
      }

      id = R.id.widget_priority_value;
      TextView widgetPriorityValue = ViewBindings.findChildViewById(rootView, id);
      if (widgetPriorityValue == null) {
        break missingId;
      }

      // The root is taken from the argument rather than searched for, so it cannot hit the
      // missing-id branch. A non-LinearLayout root throws ClassCastException here, but only if the
      // ten earlier lookups succeeded.
      LinearLayout widgetRoot = (LinearLayout) rootView;

      id = R.id.widget_station_card;
      LinearLayout widgetStationCard = ViewBindings.findChildViewById(rootView, id);
      if (widgetStationCard == null) {
        break missingId;
      }

      id = R.id.widget_station_value;
      TextView widgetStationValue = ViewBindings.findChildViewById(rootView, id);
      if (widgetStationValue == null) {
        break missingId;
      }

      id = R.id.widget_status;
      TextView widgetStatus = ViewBindings.findChildViewById(rootView, id);
      if (widgetStatus == null) {
        break missingId;
      }

      id = R.id.widget_status_bar;
      ImageView widgetStatusBar = ViewBindings.findChildViewById(rootView, id);
      if (widgetStatusBar == null) {
        break missingId;
      }

      id = R.id.widget_title;
      TextView widgetTitle = ViewBindings.findChildViewById(rootView, id);
      if (widgetTitle == null) {
        break missingId;
      }

      // The same cast root goes in as both rootView and widgetRoot, so getRoot and widgetRoot
      // return one object.
      return new WidgetDriverStatusLargeBinding((LinearLayout) rootView, widgetBrand, widgetGps,
          widgetLiveDot, widgetLiveLabel, widgetLiveRow, widgetMandeCard, widgetMandeValue,
          widgetMetricsRow, widgetPriorityCard, widgetPriorityValue, widgetRoot, widgetStationCard,
          widgetStationValue, widgetStatus, widgetStatusBar, widgetTitle);
    }
    // Only a break reaches here. The saved numeric id is resolved to its resource name, for
    // example package:id/widget_title, so the exception message says which view the layout lacked.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
