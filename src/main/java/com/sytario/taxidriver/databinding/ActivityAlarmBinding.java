/*
 * Holds typed references to the views of the activity_alarm layout so callers can reach them
 * without doing their own lookups. Either inflate overload builds the view tree from
 * R.layout.activity_alarm and passes its root to bind. bind finds each required child by ID and
 * constructs the binding only if all fourteen are present; otherwise it throws, naming the first
 * missing ID. Instances never change once built, and getRoot hands back the ScrollView that bind
 * cast the root to.
 */
package com.sytario.taxidriver.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.sytario.taxidriver.R;

public final class ActivityAlarmBinding implements ViewBinding {
  /**
   * bind casts the root view to ScrollView, so a layout whose root has a different type fails
   * there with ClassCastException.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final Button aaBtGps;

  @NonNull
  public final Button aaBtInternet;

  @NonNull
  public final Button aaBtNotifications;

  @NonNull
  public final Button aaBtServer;

  @NonNull
  public final LinearLayout aaLlGps;

  @NonNull
  public final LinearLayout aaLlInternet;

  @NonNull
  public final LinearLayout aaLlNotifications;

  @NonNull
  public final LinearLayout aaLlServer;

  @NonNull
  public final ProgressBar aaPb;

  @NonNull
  public final TextView aaTvDesc;

  @NonNull
  public final TextView aaTvGpsStatus;

  @NonNull
  public final TextView aaTvInternetStatus;

  @NonNull
  public final TextView aaTvNotificationsStatus;

  @NonNull
  public final TextView aaTvTitle;

  /**
   * Private so that instances come only from bind, which has already checked every argument for
   * null.
   */
  private ActivityAlarmBinding(@NonNull ScrollView rootView, @NonNull Button aaBtGps,
      @NonNull Button aaBtInternet, @NonNull Button aaBtNotifications, @NonNull Button aaBtServer,
      @NonNull LinearLayout aaLlGps, @NonNull LinearLayout aaLlInternet,
      @NonNull LinearLayout aaLlNotifications, @NonNull LinearLayout aaLlServer,
      @NonNull ProgressBar aaPb, @NonNull TextView aaTvDesc, @NonNull TextView aaTvGpsStatus,
      @NonNull TextView aaTvInternetStatus, @NonNull TextView aaTvNotificationsStatus,
      @NonNull TextView aaTvTitle) {
    this.rootView = rootView;
    this.aaBtGps = aaBtGps;
    this.aaBtInternet = aaBtInternet;
    this.aaBtNotifications = aaBtNotifications;
    this.aaBtServer = aaBtServer;
    this.aaLlGps = aaLlGps;
    this.aaLlInternet = aaLlInternet;
    this.aaLlNotifications = aaLlNotifications;
    this.aaLlServer = aaLlServer;
    this.aaPb = aaPb;
    this.aaTvDesc = aaTvDesc;
    this.aaTvGpsStatus = aaTvGpsStatus;
    this.aaTvInternetStatus = aaTvInternetStatus;
    this.aaTvNotificationsStatus = aaTvNotificationsStatus;
    this.aaTvTitle = aaTvTitle;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    // Typed as ScrollView, a narrowing of the View return type that ViewBinding declares.
    return rootView;
  }

  @NonNull
  public static ActivityAlarmBinding inflate(@NonNull LayoutInflater inflater) {
    // Shorthand with no parent, so the tree is created detached and no parent is used to generate
    // layout params for the root.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityAlarmBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated with the attach flag false even when attaching, because LayoutInflater.inflate
    // returns the parent rather than the new view when it attaches. Passing parent still lets its
    // layout params be generated for the root.
    View root = inflater.inflate(R.layout.activity_alarm, parent, false);
    if (attachToParent) {
      // When attachToParent is true the parent must be non-null, since it is dereferenced here.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityAlarmBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // The labeled block lets any failed lookup jump past the constructor to the throw below. id
    // always holds the ID last tried, so the message names the first missing view in this order.
    missingId: {
      id = R.id.aa_bt_gps;
      Button aaBtGps = ViewBindings.findChildViewById(rootView, id);
      if (aaBtGps == null) {
        break missingId;
      }

      id = R.id.aa_bt_internet;
      Button aaBtInternet = ViewBindings.findChildViewById(rootView, id);
      if (aaBtInternet == null) {
        break missingId;
      }

      id = R.id.aa_bt_notifications;
      Button aaBtNotifications = ViewBindings.findChildViewById(rootView, id);
      if (aaBtNotifications == null) {
        break missingId;
      }

      id = R.id.aa_bt_server;
      Button aaBtServer = ViewBindings.findChildViewById(rootView, id);
      if (aaBtServer == null) {
        break missingId;
      }

      id = R.id.aa_ll_gps;
      LinearLayout aaLlGps = ViewBindings.findChildViewById(rootView, id);
      if (aaLlGps == null) {
        break missingId;
      }

      id = R.id.aa_ll_internet;
      LinearLayout aaLlInternet = ViewBindings.findChildViewById(rootView, id);
      if (aaLlInternet == null) {
        break missingId;
      }

      id = R.id.aa_ll_notifications;
      LinearLayout aaLlNotifications = ViewBindings.findChildViewById(rootView, id);
      if (aaLlNotifications == null) {
        break missingId;
      }

      id = R.id.aa_ll_server;
      LinearLayout aaLlServer = ViewBindings.findChildViewById(rootView, id);
      if (aaLlServer == null) {
        break missingId;
      }

      id = R.id.aa_pb;
      ProgressBar aaPb = ViewBindings.findChildViewById(rootView, id);
      if (aaPb == null) {
        break missingId;
      }

      id = R.id.aa_tv_desc;
      TextView aaTvDesc = ViewBindings.findChildViewById(rootView, id);
      if (aaTvDesc == null) {
        break missingId;
      }

      id = R.id.aa_tv_gps_status;
      TextView aaTvGpsStatus = ViewBindings.findChildViewById(rootView, id);
      if (aaTvGpsStatus == null) {
        break missingId;
      }

      id = R.id.aa_tv_internet_status;
      TextView aaTvInternetStatus = ViewBindings.findChildViewById(rootView, id);
      if (aaTvInternetStatus == null) {
        break missingId;
      }

      id = R.id.aa_tv_notifications_status;
      TextView aaTvNotificationsStatus = ViewBindings.findChildViewById(rootView, id);
      if (aaTvNotificationsStatus == null) {
        break missingId;
      }

      id = R.id.aa_tv_title;
      TextView aaTvTitle = ViewBindings.findChildViewById(rootView, id);
      if (aaTvTitle == null) {
        break missingId;
      }

      // Reached only when all fourteen lookups returned non-null.
      return new ActivityAlarmBinding((ScrollView) rootView, aaBtGps, aaBtInternet,
          aaBtNotifications, aaBtServer, aaLlGps, aaLlInternet, aaLlNotifications, aaLlServer, aaPb,
          aaTvDesc, aaTvGpsStatus, aaTvInternetStatus, aaTvNotificationsStatus, aaTvTitle);
    }
    // getResourceName turns the numeric ID into its package:type/name form for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
