/*
 * Binds the collapsed GPS notification layout, whose root is a LinearLayout, to three TextViews
 * and to the root itself. inflate builds the tree from R.layout.notification_gps_collapsed and
 * passes it to bind. bind looks up the child ids in order and either constructs the binding or
 * throws a NullPointerException naming the first id it did not find. The root is taken by cast
 * rather than by lookup, so a root of the wrong type fails with ClassCastException instead.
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

public final class NotificationGpsCollapsedBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView notifGpsAgeShort;

  /**
   * Refers to the same object as rootView. The root is exposed both as this named field and
   * through getRoot.
   */
  @NonNull
  public final LinearLayout notifRoot;

  @NonNull
  public final TextView notifStatus;

  @NonNull
  public final TextView notifSubtitle;

  /**
   * Private, so bind is the only way to create an instance, and every TextView argument has passed
   * its null check.
   */
  private NotificationGpsCollapsedBinding(@NonNull LinearLayout rootView,
      @NonNull TextView notifGpsAgeShort, @NonNull LinearLayout notifRoot,
      @NonNull TextView notifStatus, @NonNull TextView notifSubtitle) {
    this.rootView = rootView;
    this.notifGpsAgeShort = notifGpsAgeShort;
    this.notifRoot = notifRoot;
    this.notifStatus = notifStatus;
    this.notifSubtitle = notifSubtitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static NotificationGpsCollapsedBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static NotificationGpsCollapsedBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so the layout root is returned and bound. Any attaching happens
    // below, which requires a non-null parent.
    View root = inflater.inflate(R.layout.notification_gps_collapsed, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static NotificationGpsCollapsedBinding bind(@NonNull View rootView) {
    // Each lookup records its id first, so a missing view can be reported by name.
    int id;
    missingId: {
      id = R.id.notif_gps_age_short;
      TextView notifGpsAgeShort = ViewBindings.findChildViewById(rootView, id);
      if (notifGpsAgeShort == null) {
        break missingId;
      }

      // The root is taken by cast because the lookups search only below rootView, so no null check
      // applies. id is not changed, and a non-LinearLayout root throws ClassCastException here,
      // before notif_status is even checked.
      LinearLayout notifRoot = (LinearLayout) rootView;

      id = R.id.notif_status;
      TextView notifStatus = ViewBindings.findChildViewById(rootView, id);
      if (notifStatus == null) {
        break missingId;
      }

      id = R.id.notif_subtitle;
      TextView notifSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (notifSubtitle == null) {
        break missingId;
      }

      // rootView and notifRoot are passed as the same reference. The constructor stores it in both
      // the private root and the public field.
      return new NotificationGpsCollapsedBinding((LinearLayout) rootView, notifGpsAgeShort,
          notifRoot, notifStatus, notifSubtitle);
    }
    // Reached only when a break left id on the absent child. getResourceName converts it to a
    // readable name, or throws Resources.NotFoundException for an unknown id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
