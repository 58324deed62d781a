/*
 * Gives typed access to the view_gamepadbutton layout: its root FrameLayout, the gamepad
 * FrameLayout and two buttons. inflate builds the view tree and passes it to bind. bind checks the
 * children in a fixed order, gamepad, then gamepadButton, then resetSlideRotationButton, and stops
 * at the first one missing.
 */
package com.tencent.tcr.tcrardemo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.tencent.tcr.tcrardemo.R;

public final class ViewGamepadbuttonBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final FrameLayout gamepad;

  @NonNull
  public final Button gamepadButton;

  @NonNull
  public final Button resetSlideRotationButton;

  private ViewGamepadbuttonBinding(@NonNull FrameLayout rootView, @NonNull FrameLayout gamepad,
      @NonNull Button gamepadButton, @NonNull Button resetSlideRotationButton) {
    this.rootView = rootView;
    this.gamepad = gamepad;
    this.gamepadButton = gamepadButton;
    this.resetSlideRotationButton = resetSlideRotationButton;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewGamepadbuttonBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewGamepadbuttonBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is done by hand after inflation so that parent layout parameters still apply;
    // passing attachToParent true with a null parent fails at addView.
    View root = inflater.inflate(R.layout.view_gamepadbutton, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewGamepadbuttonBinding bind(@NonNull View rootView) {
    // Example: if gamepad and gamepadButton are found but resetSlideRotationButton is not, id
    // still equals R.id.resetSlideRotationButton when the block is left, so the message carries
    // that resource name.
    int id;
    missingId: {
      id = R.id.gamepad;
      FrameLayout gamepad = ViewBindings.findChildViewById(rootView, id);
      if (gamepad == null) {
        break missingId;
      }

      id = R.id.gamepadButton;
      Button gamepadButton = ViewBindings.findChildViewById(rootView, id);
      if (gamepadButton == null) {
        break missingId;
      }

      id = R.id.resetSlideRotationButton;
      Button resetSlideRotationButton = ViewBindings.findChildViewById(rootView, id);
      if (resetSlideRotationButton == null) {
        break missingId;
      }

      // The root must be a FrameLayout, or this cast throws ClassCastException.
      return new ViewGamepadbuttonBinding((FrameLayout) rootView, gamepad, gamepadButton,
          resetSlideRotationButton);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
