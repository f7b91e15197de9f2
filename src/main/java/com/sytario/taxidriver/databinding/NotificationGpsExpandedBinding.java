/*
 * Binds the expanded GPS notification layout, whose root is a LinearLayout. It holds five
 * TextViews, three nested LinearLayout containers and the root itself under its own name. inflate
 * builds the tree from R.layout.notification_gps_expanded and passes it to bind. bind looks up the
 * child ids in a fixed order and either constructs the binding or throws a NullPointerException
 * naming the first id it could not find. The constructor is private, so every instance has passed
 * all of these checks.
 */
package com.sytario.taxidriver.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.sytario.taxidriver.R;

public final class NotificationGpsExpandedBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView notifBigGpsAge;

  @NonNull
  public final TextView notifBigGpsState;

  /**
   * Same object as rootView, exposed under its own name in addition to getRoot.
   */
  @NonNull
  public final LinearLayout notifBigRoot;

  @NonNull
  public final TextView notifBigStatus;

  /**
   * notifChipsRow, notifPriorityChip and notifStationChip are bound as LinearLayout. The lookup
   * result is assigned to that type, so a view of another type under the same id throws
   * ClassCastException instead of being bound.
   */
  @NonNull
  public final LinearLayout notifChipsRow;

  @NonNull
  public final LinearLayout notifPriorityChip;

  @NonNull
  public final TextView notifPriorityValue;

  @NonNull
  public final LinearLayout notifStationChip;

  @NonNull
  public final TextView notifStationValue;

  /**
   * Private, so bind is the only way to create an instance, and only after each child lookup
   * returned a view.
   */
  private NotificationGpsExpandedBinding(@NonNull LinearLayout rootView,
      @NonNull TextView notifBigGpsAge, @NonNull TextView notifBigGpsState,
      @NonNull LinearLayout notifBigRoot, @NonNull TextView notifBigStatus,
      @NonNull LinearLayout notifChipsRow, @NonNull LinearLayout notifPriorityChip,
      @NonNull TextView notifPriorityValue, @NonNull LinearLayout notifStationChip,
      @NonNull TextView notifStationValue) {
    this.rootView = rootView;
    this.notifBigGpsAge = notifBigGpsAge;
    this.notifBigGpsState = notifBigGpsState;
    this.notifBigRoot = notifBigRoot;
    this.notifBigStatus = notifBigStatus;
    this.notifChipsRow = notifChipsRow;
    this.notifPriorityChip = notifPriorityChip;
    this.notifPriorityValue = notifPriorityValue;
    this.notifStationChip = notifStationChip;
    this.notifStationValue = notifStationValue;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static NotificationGpsExpandedBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static NotificationGpsExpandedBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so the returned view is the layout root itself. The parent, if any,
    // only shapes the root's layout params.
    View root = inflater.inflate(R.layout.notification_gps_expanded, parent, false);
    // With attachToParent true, parent must be non-null, because addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static NotificationGpsExpandedBinding bind(@NonNull View rootView) {
    // Each lookup records its id first, so a missing view can be reported by name.
    int id;
    // Lookups run in field order, and the first absent id ends the block. For example, if both
    // notif_priority_value and notif_station_value are absent, the break happens at
    // notif_priority_value, because it is checked first. The message then names only that entry.
    missingId: {
      id = R.id.notif_big_gps_age;
      TextView notifBigGpsAge = ViewBindings.findChildViewById(rootView, id);
      if (notifBigGpsAge == null) {
        break missingId;
      }

      id = R.id.notif_big_gps_state;
      TextView notifBigGpsState = ViewBindings.findChildViewById(rootView, id);
      if (notifBigGpsState == null) {
        break missingId;
      }

      // The cast runs before the notif_big_status lookup. A root that is not a LinearLayout
      // therefore throws ClassCastException even if later ids would also be absent. id still holds
      // R.id.notif_big_gps_state here, but that does not matter because this step cannot break to
      // the error path.
      LinearLayout notifBigRoot = (LinearLayout) rootView;

      id = R.id.notif_big_status;
      TextView notifBigStatus = ViewBindings.findChildViewById(rootView, id);
      if (notifBigStatus == null) {
        break missingId;
      }

      id = R.id.notif_chips_row;
      LinearLayout notifChipsRow = ViewBindings.findChildViewById(rootView, id);
      if (notifChipsRow == null) {
        break missingId;
      }

      id = R.id.notif_priority_chip;
      LinearLayout notifPriorityChip = ViewBindings.findChildViewById(rootView, id);
      if (notifPriorityChip == null) {
        break missingId;
      }

      id = R.id.notif_priority_value;
      TextView notifPriorityValue = ViewBindings.findChildViewById(rootView, id);
      if (notifPriorityValue == null) {
        break missingId;
      }

      id = R.id.notif_station_chip;
      LinearLayout notifStationChip = ViewBindings.findChildViewById(rootView, id);
      if (notifStationChip == null) {
        break missingId;
      }

      id = R.id.notif_station_value;
      TextView notifStationValue = ViewBindings.findChildViewById(rootView, id);
      if (notifStationValue == null) {
        break missingId;
      }

      // notifBigRoot and the cast rootView are the same reference. The constructor stores it both
      // as the private root and as the public notifBigRoot field.
      return new NotificationGpsExpandedBinding((LinearLayout) rootView, notifBigGpsAge,
          notifBigGpsState, notifBigRoot, notifBigStatus, notifChipsRow, notifPriorityChip,
          notifPriorityValue, notifStationChip, notifStationValue);
    }
    // Converts the id left by the break into its package:type/entry name. It throws
    // Resources.NotFoundException if the resources do not define that id.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing here means callers never receive a binding in which any field is null.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
