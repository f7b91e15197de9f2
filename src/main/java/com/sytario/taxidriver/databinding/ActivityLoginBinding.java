/*
 * Gives typed, non-null access to the twenty-two child views of the activity_login layout together
 * with its ScrollView root. Callers either inflate the layout through one of the inflate
 * overloads, which pass the new root to bind, or call bind on a view tree they already own. bind
 * looks up each child by ID in a fixed order and builds the binding only when every lookup
 * succeeds, so a caller never holds a partly filled instance. Text inputs appear as pairs of a
 * TextInputLayout and its TextInputEditText, and both halves are exposed as separate fields.
 */
package com.sytario.taxidriver.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.sytario.taxidriver.R;

public final class ActivityLoginBinding implements ViewBinding {
  /**
   * Kept private and exposed only through getRoot. It is typed as ScrollView because bind casts
   * the root to that class.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final TextView backToMobileInput;

  @NonNull
  public final TextView backToUsernameLogin;

  @NonNull
  public final MaterialButton loginButton;

  @NonNull
  public final MaterialCardView loginCard;

  /**
   * Typed as plain View, so bind accepts any view class carrying this ID.
   */
  @NonNull
  public final View loginDecorGlow;

  /**
   * Only the reference is stored; which child the flipper shows is left entirely to callers.
   */
  @NonNull
  public final ViewFlipper loginFlipper;

  @NonNull
  public final TextView loginFooterTV;

  @NonNull
  public final ImageView loginLogo;

  @NonNull
  public final TextInputEditText loginMobileET;

  @NonNull
  public final TextInputLayout loginMobileLayout;

  @NonNull
  public final TextInputEditText loginOtpET;

  @NonNull
  public final TextInputLayout loginOtpLayout;

  @NonNull
  public final TextInputEditText loginPasswordET;

  @NonNull
  public final TextInputLayout loginPasswordLayout;

  @NonNull
  public final TextView loginSubtitleTV;

  @NonNull
  public final TextView loginTitleTV;

  @NonNull
  public final TextInputEditText loginUsernameET;

  @NonNull
  public final TextInputLayout loginUsernameLayout;

  @NonNull
  public final TextView otpDescTV;

  @NonNull
  public final MaterialButton sendOtpButton;

  @NonNull
  public final TextView switchToMobileLogin;

  @NonNull
  public final MaterialButton verifyOtpButton;

  private ActivityLoginBinding(@NonNull ScrollView rootView, @NonNull TextView backToMobileInput,
      @NonNull TextView backToUsernameLogin, @NonNull MaterialButton loginButton,
      @NonNull MaterialCardView loginCard, @NonNull View loginDecorGlow,
      @NonNull ViewFlipper loginFlipper, @NonNull TextView loginFooterTV,
      @NonNull ImageView loginLogo, @NonNull TextInputEditText loginMobileET,
      @NonNull TextInputLayout loginMobileLayout, @NonNull TextInputEditText loginOtpET,
      @NonNull TextInputLayout loginOtpLayout, @NonNull TextInputEditText loginPasswordET,
      @NonNull TextInputLayout loginPasswordLayout, @NonNull TextView loginSubtitleTV,
      @NonNull TextView loginTitleTV, @NonNull TextInputEditText loginUsernameET,
      @NonNull TextInputLayout loginUsernameLayout, @NonNull TextView otpDescTV,
      @NonNull MaterialButton sendOtpButton, @NonNull TextView switchToMobileLogin,
      @NonNull MaterialButton verifyOtpButton) {
    this.rootView = rootView;
    this.backToMobileInput = backToMobileInput;
    this.backToUsernameLogin = backToUsernameLogin;
    this.loginButton = loginButton;
    this.loginCard = loginCard;
    this.loginDecorGlow = loginDecorGlow;
    this.loginFlipper = loginFlipper;
    this.loginFooterTV = loginFooterTV;
    this.loginLogo = loginLogo;
    this.loginMobileET = loginMobileET;
    this.loginMobileLayout = loginMobileLayout;
    this.loginOtpET = loginOtpET;
    this.loginOtpLayout = loginOtpLayout;
    this.loginPasswordET = loginPasswordET;
    this.loginPasswordLayout = loginPasswordLayout;
    this.loginSubtitleTV = loginSubtitleTV;
    this.loginTitleTV = loginTitleTV;
    this.loginUsernameET = loginUsernameET;
    this.loginUsernameLayout = loginUsernameLayout;
    this.otpDescTV = otpDescTV;
    this.sendOtpButton = sendOtpButton;
    this.switchToMobileLogin = switchToMobileLogin;
    this.verifyOtpButton = verifyOtpButton;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    // The same object bind received, cast to ScrollView.
    return rootView;
  }

  @NonNull
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and no attaching. The resulting tree stays detached until a
    // caller adds getRoot to a window or container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The third argument stays false because inflating with attach true would return parent
    // instead of the new layout root, and bind needs the root. The parent, if given, still
    // supplies layout params.
    View root = inflater.inflate(R.layout.activity_login, parent, false);
    // Attaching is done by hand afterwards; a null parent with attachToParent true throws
    // NullPointerException here.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind throws if the layout lacks any required ID, so an inflate that returns normally has
    // every field set.
    return bind(root);
  }

  @NonNull
  public static ActivityLoginBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each step writes id before its lookup, so on break the variable names exactly the view that
    // was absent. For example, if loginCard is missing, the first three lookups succeed, the
    // message reports the loginCard ID, and no later IDs are tried.
    missingId: {
      id = R.id.backToMobileInput;
      TextView backToMobileInput = ViewBindings.findChildViewById(rootView, id);
      if (backToMobileInput == null) {
        break missingId;
      }

      id = R.id.backToUsernameLogin;
      TextView backToUsernameLogin = ViewBindings.findChildViewById(rootView, id);
      if (backToUsernameLogin == null) {
        break missingId;
      }

      id = R.id.loginButton;
      MaterialButton loginButton = ViewBindings.findChildViewById(rootView, id);
      if (loginButton == null) {
        break missingId;
      }

      id = R.id.loginCard;
      MaterialCardView loginCard = ViewBindings.findChildViewById(rootView, id);
      if (loginCard == null) {
        break missingId;
      }

      id = R.id.loginDecorGlow;
      View loginDecorGlow = ViewBindings.findChildViewById(rootView, id);
      if (loginDecorGlow == null) {
        break missingId;
      }

      id = R.id.loginFlipper;
      ViewFlipper loginFlipper = ViewBindings.findChildViewById(rootView, id);
      if (loginFlipper == null) {
        break missingId;
      }

      id = R.id.loginFooterTV;
      TextView loginFooterTV = ViewBindings.findChildViewById(rootView, id);
      if (loginFooterTV == null) {
        break missingId;
      }

      id = R.id.loginLogo;
      ImageView loginLogo = ViewBindings.findChildViewById(rootView, id);
      if (loginLogo == null) {
        break missingId;
      }

      id = R.id.loginMobileET;
      TextInputEditText loginMobileET = ViewBindings.findChildViewById(rootView, id);
      if (loginMobileET == null) {
        break missingId;
      }

      id = R.id.loginMobileLayout;
      TextInputLayout loginMobileLayout = ViewBindings.findChildViewById(rootView, id);
      if (loginMobileLayout == null) {
        break missingId;
      }

      id = R.id.loginOtpET;
      TextInputEditText loginOtpET = ViewBindings.findChildViewById(rootView, id);
      if (loginOtpET == null) {
        break missingId;
      }

      id = R.id.loginOtpLayout;
      TextInputLayout loginOtpLayout = ViewBindings.findChildViewById(rootView, id);
      if (loginOtpLayout == null) {
        break missingId;
      }

      id = R.id.loginPasswordET;
      TextInputEditText loginPasswordET = ViewBindings.findChildViewById(rootView, id);
      if (loginPasswordET == null) {
        break missingId;
      }

      id = R.id.loginPasswordLayout;
      TextInputLayout loginPasswordLayout = ViewBindings.findChildViewById(rootView, id);
      if (loginPasswordLayout == null) {
        break missingId;
      }

      id = R.id.loginSubtitleTV;
      TextView loginSubtitleTV = ViewBindings.findChildViewById(rootView, id);
      if (loginSubtitleTV == null) {
        break missingId;
      }

      id = R.id.loginTitleTV;
      TextView loginTitleTV = ViewBindings.findChildViewById(rootView, id);
      if (loginTitleTV == null) {
        break missingId;
      }

      id = R.id.loginUsernameET;
      TextInputEditText loginUsernameET = ViewBindings.findChildViewById(rootView, id);
      if (loginUsernameET == null) {
        break missingId;
      }

      id = R.id.loginUsernameLayout;
      TextInputLayout loginUsernameLayout = ViewBindings.findChildViewById(rootView, id);
      if (loginUsernameLayout == null) {
        break missingId;
      }

      id = R.id.otpDescTV;
      TextView otpDescTV = ViewBindings.findChildViewById(rootView, id);
      if (otpDescTV == null) {
        break missingId;
      }

      id = R.id.sendOtpButton;
      MaterialButton sendOtpButton = ViewBindings.findChildViewById(rootView, id);
      if (sendOtpButton == null) {
        break missingId;
      }

      id = R.id.switchToMobileLogin;
      TextView switchToMobileLogin = ViewBindings.findChildViewById(rootView, id);
      if (switchToMobileLogin == null) {
        break missingId;
      }

      id = R.id.verifyOtpButton;
      MaterialButton verifyOtpButton = ViewBindings.findChildViewById(rootView, id);
      if (verifyOtpButton == null) {
        break missingId;
      }

      // All twenty-two references are passed in the constructor's parameter order. The cast to
      // ScrollView fails if the layout root has another type.
      return new ActivityLoginBinding((ScrollView) rootView, backToMobileInput,
          backToUsernameLogin, loginButton, loginCard, loginDecorGlow, loginFlipper, loginFooterTV,
          loginLogo, loginMobileET, loginMobileLayout, loginOtpET, loginOtpLayout, loginPasswordET,
          loginPasswordLayout, loginSubtitleTV, loginTitleTV, loginUsernameET, loginUsernameLayout,
          otpDescTV, sendOtpButton, switchToMobileLogin, verifyOtpButton);
    }
    // Reached only through a break out of the labeled block above.
    String missingId = rootView.getResources().getResourceName(id);
    // The exception carries the resource name rather than the raw integer, so the failing view can
    // be identified from the message alone.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
