/*
 * Wraps an inflated new-trip layout whose root is a ScrollView and keeps direct references to 28
 * of its descendant views, so callers read fields instead of repeating id lookups. Instances come
 * from inflate, which builds the tree from R.layout.activity_main_new_trip and hands it to bind,
 * or from bind called on a tree that already exists. bind looks up every id in a fixed order. It
 * then either builds the binding with all of the views or throws a NullPointerException that names
 * the first id it could not find. Field references never change after construction.
 */
package com.sytario.taxidriver.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.Guideline;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.sytario.taxidriver.R;

/**
 * Implementing ViewBinding lets generic code reach the layout root through getRoot without knowing
 * any of the concrete child fields.
 */
public final class ActivityMainNewTripBinding implements ViewBinding {
  /**
   * Kept private and exposed only through getRoot, which returns it typed as ScrollView.
   */
  @NonNull
  private final ScrollView rootView;

  /**
   * Every public view field is non-null by construction, because the only path to the constructor
   * runs after all 28 lookups have passed their null checks.
   */
  @NonNull
  public final CheckBox amntAmanatiCb;

  @NonNull
  public final Button amntBtAccept;

  @NonNull
  public final Button amntBtReject;

  @NonNull
  public final TextView amntCounterTv;

  @NonNull
  public final CheckBox amntDarEkhtiarCb;

  @NonNull
  public final TextView amntDescTv;

  @NonNull
  public final TextView amntDescTvTitle;

  @NonNull
  public final TextView amntDestTv;

  @NonNull
  public final TextView amntDestTvTitle;

  @NonNull
  public final TextView amntHourTv;

  @NonNull
  public final CheckBox amntKhadamatCb;

  @NonNull
  public final ProgressBar amntLoadinPb;

  @NonNull
  public final TextView amntLoadinTv;

  @NonNull
  public final TextView amntPassengerTv;

  @NonNull
  public final TextView amntSourceTv;

  @NonNull
  public final TextView amntSourceTvTitle;

  @NonNull
  public final TextView amntStationTv;

  @NonNull
  public final TextView amntStationTvTitle;

  @NonNull
  public final TextView amntTripCountTv;

  @NonNull
  public final TextView amntTripCountTvTitle;

  @NonNull
  public final TextView amntTypeTv;

  @NonNull
  public final View amntTypeV;

  /**
   * The two Guideline fields are looked up like any other child, so bind also fails if either
   * guideline2 or guideline3 is absent from the layout.
   */
  @NonNull
  public final Guideline guideline2;

  @NonNull
  public final Guideline guideline3;

  @NonNull
  public final View view;

  @NonNull
  public final View viewPurple1;

  @NonNull
  public final View viewPurple2;

  @NonNull
  public final View viewPurple3;

  /**
   * Private, so bind is the only way to create an instance, and each argument has already been
   * checked against null.
   */
  private ActivityMainNewTripBinding(@NonNull ScrollView rootView, @NonNull CheckBox amntAmanatiCb,
      @NonNull Button amntBtAccept, @NonNull Button amntBtReject, @NonNull TextView amntCounterTv,
      @NonNull CheckBox amntDarEkhtiarCb, @NonNull TextView amntDescTv,
      @NonNull TextView amntDescTvTitle, @NonNull TextView amntDestTv,
      @NonNull TextView amntDestTvTitle, @NonNull TextView amntHourTv,
      @NonNull CheckBox amntKhadamatCb, @NonNull ProgressBar amntLoadinPb,
      @NonNull TextView amntLoadinTv, @NonNull TextView amntPassengerTv,
      @NonNull TextView amntSourceTv, @NonNull TextView amntSourceTvTitle,
      @NonNull TextView amntStationTv, @NonNull TextView amntStationTvTitle,
      @NonNull TextView amntTripCountTv, @NonNull TextView amntTripCountTvTitle,
      @NonNull TextView amntTypeTv, @NonNull View amntTypeV, @NonNull Guideline guideline2,
      @NonNull Guideline guideline3, @NonNull View view, @NonNull View viewPurple1,
      @NonNull View viewPurple2, @NonNull View viewPurple3) {
    this.rootView = rootView;
    this.amntAmanatiCb = amntAmanatiCb;
    this.amntBtAccept = amntBtAccept;
    this.amntBtReject = amntBtReject;
    this.amntCounterTv = amntCounterTv;
    this.amntDarEkhtiarCb = amntDarEkhtiarCb;
    this.amntDescTv = amntDescTv;
    this.amntDescTvTitle = amntDescTvTitle;
    this.amntDestTv = amntDestTv;
    this.amntDestTvTitle = amntDestTvTitle;
    this.amntHourTv = amntHourTv;
    this.amntKhadamatCb = amntKhadamatCb;
    this.amntLoadinPb = amntLoadinPb;
    this.amntLoadinTv = amntLoadinTv;
    this.amntPassengerTv = amntPassengerTv;
    this.amntSourceTv = amntSourceTv;
    this.amntSourceTvTitle = amntSourceTvTitle;
    this.amntStationTv = amntStationTv;
    this.amntStationTvTitle = amntStationTvTitle;
    this.amntTripCountTv = amntTripCountTv;
    this.amntTripCountTvTitle = amntTripCountTvTitle;
    this.amntTypeTv = amntTypeTv;
    this.amntTypeV = amntTypeV;
    this.guideline2 = guideline2;
    this.guideline3 = guideline3;
    this.view = view;
    this.viewPurple1 = viewPurple1;
    this.viewPurple2 = viewPurple2;
    this.viewPurple3 = viewPurple3;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    // Returns the same ScrollView instance that bind cast from its argument, on every call.
    return rootView;
  }

  /**
   * Delegates with a null parent and attachToParent false, so the root gets no layout params from
   * a parent and stays detached until the caller adds it to a hierarchy.
   */
  @NonNull
  public static ActivityMainNewTripBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainNewTripBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the inflater can create layout params for the root.
    // attachToRoot is always false so that the call returns the layout root rather than the
    // parent, and attaching is done separately below.
    View root = inflater.inflate(R.layout.activity_main_new_trip, parent, false);
    // When attachToParent is true, parent must be non-null, because addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * rootView must be the root of this layout, a ScrollView, or the cast at construction throws
   * ClassCastException. The lookups search the views below rootView.
   */
  @NonNull
  public static ActivityMainNewTripBinding bind(@NonNull View rootView) {
    // Each lookup records its id first, so a missing view can be reported by name.
    int id;
    // A failed null check breaks out of this labeled block with id still holding that lookup's id.
    // A successful pass returns from inside the block, so the code after it runs only on failure.
    // For example, if amnt_bt_reject is absent, the first two lookups succeed, id becomes
    // R.id.amnt_bt_reject, and the error message names that entry.
    missingId: {
      id = R.id.amnt_amanati_cb;
      CheckBox amntAmanatiCb = ViewBindings.findChildViewById(rootView, id);
      if (amntAmanatiCb == null) {
        break missingId;
      }

      id = R.id.amnt_bt_accept;
      Button amntBtAccept = ViewBindings.findChildViewById(rootView, id);
      if (amntBtAccept == null) {
        break missingId;
      }

      id = R.id.amnt_bt_reject;
      Button amntBtReject = ViewBindings.findChildViewById(rootView, id);
      if (amntBtReject == null) {
        break missingId;
      }

      id = R.id.amnt_counter_tv;
      TextView amntCounterTv = ViewBindings.findChildViewById(rootView, id);
      if (amntCounterTv == null) {
        break missingId;
      }

      id = R.id.amnt_dar_ekhtiar_cb;
      CheckBox amntDarEkhtiarCb = ViewBindings.findChildViewById(rootView, id);
      if (amntDarEkhtiarCb == null) {
        break missingId;
      }

      id = R.id.amnt_desc_tv;
      TextView amntDescTv = ViewBindings.findChildViewById(rootView, id);
      if (amntDescTv == null) {
        break missingId;
      }

      id = R.id.amnt_desc_tv_title;
      TextView amntDescTvTitle = ViewBindings.findChildViewById(rootView, id);
      if (amntDescTvTitle == null) {
        break missingId;
      }

      id = R.id.amnt_dest_tv;
      TextView amntDestTv = ViewBindings.findChildViewById(rootView, id);
      if (amntDestTv == null) {
        break missingId;
      }

      id = R.id.amnt_dest_tv_title;
      TextView amntDestTvTitle = ViewBindings.findChildViewById(rootView, id);
      if (amntDestTvTitle == null) {
        break missingId;
      }

      id = R.id.amnt_hour_tv;
      TextView amntHourTv = ViewBindings.findChildViewById(rootView, id);
      if (amntHourTv == null) {
        break missingId;
      }

      id = R.id.amnt_khadamat_cb;
      CheckBox amntKhadamatCb = ViewBindings.findChildViewById(rootView, id);
      if (amntKhadamatCb == null) {
        break missingId;
      }

      id = R.id.amnt_loadin_pb;
      ProgressBar amntLoadinPb = ViewBindings.findChildViewById(rootView, id);
      if (amntLoadinPb == null) {
        break missingId;
      }

      id = R.id.amnt_loadin_tv;
      TextView amntLoadinTv = ViewBindings.findChildViewById(rootView, id);
      if (amntLoadinTv == null) {
        break missingId;
      }

      id = R.id.amnt_passenger_tv;
      TextView amntPassengerTv = ViewBindings.findChildViewById(rootView, id);
      if (amntPassengerTv == null) {
        break missingId;
      }

      id = R.id.amnt_source_tv;
      TextView amntSourceTv = ViewBindings.findChildViewById(rootView, id);
      if (amntSourceTv == null) {
        break missingId;
      }

      id = R.id.amnt_source_tv_title;
      TextView amntSourceTvTitle = ViewBindings.findChildViewById(rootView, id);
      if (amntSourceTvTitle == null) {
        break missingId;
      }

      id = R.id.amnt_station_tv;
      TextView amntStationTv = ViewBindings.findChildViewById(rootView, id);
      if (amntStationTv == null) {
        break missingId;
      }

      id = R.id.amnt_station_tv_title;
      TextView amntStationTvTitle = ViewBindings.findChildViewById(rootView, id);
      if (amntStationTvTitle == null) {
        break missingId;
      }

      id = R.id.amnt_trip_count_tv;
      TextView amntTripCountTv = ViewBindings.findChildViewById(rootView, id);
      if (amntTripCountTv == null) {
        break missingId;
      }

      id = R.id.amnt_trip_count_tv_title;
      TextView amntTripCountTvTitle = ViewBindings.findChildViewById(rootView, id);
      if (amntTripCountTvTitle == null) {
        break missingId;
      }

      id = R.id.amnt_type_tv;
      TextView amntTypeTv = ViewBindings.findChildViewById(rootView, id);
      if (amntTypeTv == null) {
        break missingId;
      }

      id = R.id.amnt_type_v;
      View amntTypeV = ViewBindings.findChildViewById(rootView, id);
      if (amntTypeV == null) {
        break missingId;
      }

      id = R.id.guideline2;
      Guideline guideline2 = ViewBindings.findChildViewById(rootView, id);
      if (guideline2 == null) {
        break missingId;
      }

      id = R.id.guideline3;
      Guideline guideline3 = ViewBindings.findChildViewById(rootView, id);
      if (guideline3 == null) {
        break missingId;
      }

      id = R.id.view;
      View view = ViewBindings.findChildViewById(rootView, id);
      if (view == null) {
        break missingId;
      }

      id = R.id.view_purple1;
      View viewPurple1 = ViewBindings.findChildViewById(rootView, id);
      if (viewPurple1 == null) {
        break missingId;
      }

      id = R.id.view_purple2;
      View viewPurple2 = ViewBindings.findChildViewById(rootView, id);
      if (viewPurple2 == null) {
        break missingId;
      }

      id = R.id.view_purple3;
      View viewPurple3 = ViewBindings.findChildViewById(rootView, id);
      if (viewPurple3 == null) {
        break missingId;
      }

      // The root is cast only here, after every lookup has succeeded. A root of the wrong type
      // therefore surfaces as ClassCastException only when all children were found.
      return new ActivityMainNewTripBinding((ScrollView) rootView, amntAmanatiCb, amntBtAccept,
          amntBtReject, amntCounterTv, amntDarEkhtiarCb, amntDescTv, amntDescTvTitle, amntDestTv,
          amntDestTvTitle, amntHourTv, amntKhadamatCb, amntLoadinPb, amntLoadinTv, amntPassengerTv,
          amntSourceTv, amntSourceTvTitle, amntStationTv, amntStationTvTitle, amntTripCountTv,
          amntTripCountTvTitle, amntTypeTv, amntTypeV, guideline2, guideline3, view, viewPurple1,
          viewPurple2, viewPurple3);
    }
    // getResourceName turns the numeric id into its package:type/entry name for the message. It
    // throws Resources.NotFoundException if the resources do not know the id.
    String missingId = rootView.getResources().getResourceName(id);
    // Binding stops here, so a partially filled binding is never returned.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
