/*
 * Wraps the small driver-status layout in typed view references. The inflate overloads build the
 * tree from widget_driver_status and pass its root to bind, which looks up each required child by
 * id and hands all of them to the private constructor, which stores them in public final fields.
 * Callers either inflate a fresh tree or bind one that already exists, and either way getRoot
 * returns the top LinearLayout. If any required child is absent, binding stops with a
 * NullPointerException naming the first missing id, so a partly filled binding is never returned.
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

public final class WidgetDriverStatusBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView widgetBrand;

  @NonNull
  public final ImageView widgetLiveDot;

  @NonNull
  public final LinearLayout widgetMandeChip;

  @NonNull
  public final TextView widgetMandeValue;

  @NonNull
  public final LinearLayout widgetMetricsRow;

  @NonNull
  public final LinearLayout widgetPriorityChip;

  @NonNull
  public final TextView widgetPriorityValue;

  @NonNull
  public final LinearLayout widgetRoot;

  @NonNull
  public final LinearLayout widgetStationChip;

  @NonNull
  public final TextView widgetStationValue;

  @NonNull
  public final TextView widgetStatus;

  @NonNull
  public final ImageView widgetStatusBar;

  /**
   * Only bind calls this, and only after every lookup has succeeded, so each field below is
   * non-null for the life of the binding.
   */
  private WidgetDriverStatusBinding(@NonNull LinearLayout rootView, @NonNull TextView widgetBrand,
      @NonNull ImageView widgetLiveDot, @NonNull LinearLayout widgetMandeChip,
      @NonNull TextView widgetMandeValue, @NonNull LinearLayout widgetMetricsRow,
      @NonNull LinearLayout widgetPriorityChip, @NonNull TextView widgetPriorityValue,
      @NonNull LinearLayout widgetRoot, @NonNull LinearLayout widgetStationChip,
      @NonNull TextView widgetStationValue, @NonNull TextView widgetStatus,
      @NonNull ImageView widgetStatusBar) {
    this.rootView = rootView;
    this.widgetBrand = widgetBrand;
    this.widgetLiveDot = widgetLiveDot;
    this.widgetMandeChip = widgetMandeChip;
    this.widgetMandeValue = widgetMandeValue;
    this.widgetMetricsRow = widgetMetricsRow;
    this.widgetPriorityChip = widgetPriorityChip;
    this.widgetPriorityValue = widgetPriorityValue;
    this.widgetRoot = widgetRoot;
    this.widgetStationChip = widgetStationChip;
    this.widgetStationValue = widgetStationValue;
    this.widgetStatus = widgetStatus;
    this.widgetStatusBar = widgetStatusBar;
  }

  /**
   * Returns the same LinearLayout that bind cast from its argument, which is also the object held
   * in widgetRoot.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root gets no layout params from a container, and the caller
   * must add it somewhere itself.
   */
  @NonNull
  public static WidgetDriverStatusBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static WidgetDriverStatusBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passes the parent but never lets the inflater attach, so the parent can supply layout params
    // while attaching stays under the flag below.
    View root = inflater.inflate(R.layout.widget_driver_status, parent, false);
    // When attachToParent is true, parent must be non-null, or addView throws a
    // NullPointerException here.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * The view passed in must be a LinearLayout that contains all eleven child ids looked up below;
   * otherwise this throws instead of returning.
   */
  @NonNull
  public static WidgetDriverStatusBinding bind(@NonNull View rootView) {
    // Each lookup records its id first, so the first missing view can be named in the error.
    int id;
    // Any failed lookup breaks out of this labelled block with id still holding that lookup's id.
    // For example, if widget_live_dot and widget_status are both absent, the break comes at the
    // live dot, so the error names widget_live_dot.
    missingId: {
      id = R.id.widget_brand;
      TextView widgetBrand = ViewBindings.findChildViewById(rootView, id);
      if (widgetBrand == null) {
        break missingId;
      }

      id = R.id.widget_live_dot;
      ImageView widgetLiveDot = ViewBindings.findChildViewById(rootView, id);
      if (widgetLiveDot == null) {
        break missingId;
      }

      id = R.id.widget_mande_chip;
      LinearLayout widgetMandeChip = ViewBindings.findChildViewById(rootView, id);
      if (widgetMandeChip == null) {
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

      id = R.id.widget_priority_chip;
      LinearLayout widgetPriorityChip = ViewBindings.findChildViewById(rootView, id);
      if (widgetPriorityChip == null) {
        break missingId;
      }

      id = R.id.widget_priority_value;
      TextView widgetPriorityValue = ViewBindings.findChildViewById(rootView, id);
      if (widgetPriorityValue == null) {
        break missingId;
      }

      // The root is cast rather than looked up, so it never triggers the missing-id path; a root
      // that is not a LinearLayout fails here with a ClassCastException instead.
      LinearLayout widgetRoot = (LinearLayout) rootView;

      id = R.id.widget_station_chip;
      LinearLayout widgetStationChip = ViewBindings.findChildViewById(rootView, id);
      if (widgetStationChip == null) {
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

      // The cast root fills both the private rootView and the public widgetRoot, so both name one
      // object.
      return new WidgetDriverStatusBinding((LinearLayout) rootView, widgetBrand, widgetLiveDot,
          widgetMandeChip, widgetMandeValue, widgetMetricsRow, widgetPriorityChip,
          widgetPriorityValue, widgetRoot, widgetStationChip, widgetStationValue, widgetStatus,
          widgetStatusBar);
    }
    // This is reached only by a break. It turns the saved numeric id into a readable name of the
    // form package:id/entry for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
