/*
 * Binds the taxi layout, whose root is a ConstraintLayout, to a refresh Button and a WebView.
 * inflate builds the tree from R.layout.activity_main_taxi and passes it to bind. bind looks up
 * the two ids in order and either constructs the binding or throws a NullPointerException naming
 * the first id it did not find.
 */
package com.sytario.taxidriver.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.sytario.taxidriver.R;

public final class ActivityMainTaxiBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button amtBtRefresh;

  @NonNull
  public final WebView webView;

  /**
   * Private, so bind is the only way to create an instance, and it does so only after both views
   * were found.
   */
  private ActivityMainTaxiBinding(@NonNull ConstraintLayout rootView,
      @NonNull Button amtBtRefresh, @NonNull WebView webView) {
    this.rootView = rootView;
    this.amtBtRefresh = amtBtRefresh;
    this.webView = webView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainTaxiBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainTaxiBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so the returned view is the layout root. A non-null parent only
    // supplies layout params.
    View root = inflater.inflate(R.layout.activity_main_taxi, parent, false);
    // parent must be non-null whenever attachToParent is true.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainTaxiBinding bind(@NonNull View rootView) {
    // Each lookup records its id first, so a missing view can be reported by name.
    int id;
    // If amt_bt_refresh is present but web_view is not, id holds R.id.web_view at the break, so
    // the message names that entry.
    missingId: {
      id = R.id.amt_bt_refresh;
      Button amtBtRefresh = ViewBindings.findChildViewById(rootView, id);
      if (amtBtRefresh == null) {
        break missingId;
      }

      id = R.id.web_view;
      WebView webView = ViewBindings.findChildViewById(rootView, id);
      if (webView == null) {
        break missingId;
      }

      // The root must be a ConstraintLayout, or this cast throws ClassCastException.
      return new ActivityMainTaxiBinding((ConstraintLayout) rootView, amtBtRefresh, webView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
