/*
 * Wraps the activity_scan layout, whose root view is itself the PreviewView, so getRoot and
 * previewView return the same object. inflate always inflates without attaching and adds the view
 * to parent afterwards only when attachToParent is true. bind casts the given root to PreviewView
 * and throws NullPointerException on a null root.
 */
package com.dordemex.frontandroidbridge.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.camera.view.PreviewView;
import androidx.viewbinding.ViewBinding;

import com.dordemex.frontandroidbridge.R;

public final class ActivityScanBinding implements ViewBinding {
  @NonNull
  private final PreviewView rootView;

  @NonNull
  public final PreviewView previewView;

  private ActivityScanBinding(@NonNull PreviewView rootView, @NonNull PreviewView previewView) {
    this.rootView = rootView;
    this.previewView = previewView;
  }

  @Override
  @NonNull
  public PreviewView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityScanBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityScanBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false keeps the inflater from attaching the view, so the view is added at most once, in the
    // step below.
    View root = inflater.inflate(R.layout.activity_scan, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityScanBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // The cast throws ClassCastException if the layout's root is not a PreviewView.
    PreviewView previewView = (PreviewView) rootView;

    return new ActivityScanBinding(previewView, previewView);
  }
}
