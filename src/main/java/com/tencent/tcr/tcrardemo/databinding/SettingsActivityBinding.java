/*
 * Wraps the settings_activity layout so callers get typed references to its root LinearLayout, its
 * connect button and its settings FrameLayout without repeated lookups. Either inflate the layout,
 * which hands the new view to bind, or call bind on a view that already exists; bind resolves each
 * required child and throws if one is absent.
 */
package com.tencent.tcr.tcrardemo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.tencent.tcr.tcrardemo.R;

public final class SettingsActivityBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button connectToCloudxrButton;

  @NonNull
  public final FrameLayout settings;

  private SettingsActivityBinding(@NonNull LinearLayout rootView,
      @NonNull Button connectToCloudxrButton, @NonNull FrameLayout settings) {
    this.rootView = rootView;
    this.connectToCloudxrButton = connectToCloudxrButton;
    this.settings = settings;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SettingsActivityBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SettingsActivityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching so the parent still supplies layout parameters, then attaches by
    // hand; attachToParent true therefore needs a non-null parent.
    View root = inflater.inflate(R.layout.settings_activity, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SettingsActivityBinding bind(@NonNull View rootView) {
    // id always holds the last ID tried, so after a break out of the labelled block the exception
    // names the exact child that was not found.
    int id;
    missingId: {
      id = R.id.connect_to_cloudxr_button;
      Button connectToCloudxrButton = ViewBindings.findChildViewById(rootView, id);
      if (connectToCloudxrButton == null) {
        break missingId;
      }

      id = R.id.settings;
      FrameLayout settings = ViewBindings.findChildViewById(rootView, id);
      if (settings == null) {
        break missingId;
      }

      // The root must itself be a LinearLayout, or this cast throws ClassCastException.
      return new SettingsActivityBinding((LinearLayout) rootView, connectToCloudxrButton, settings);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
