/*
 * Gives typed access to the views of the activity_main layout, whose root is a LinearLayout
 * holding seven buttons and three text views. Both inflate methods build the view tree and pass it
 * to bind. bind looks up every required view by id and creates the binding only when all of them
 * are found. Callers then read the public final fields directly and use getRoot for the top-level
 * view.
 */
package com.dordemex.frontandroidbridge.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dordemex.frontandroidbridge.R;

public final class ActivityMainBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button configButton;

  @NonNull
  public final Button exitButton;

  @NonNull
  public final TextView ipAndPort;

  @NonNull
  public final TextView log;

  @NonNull
  public final Button minimizeButton;

  @NonNull
  public final Button printButtton;

  @NonNull
  public final Button readCardButton;

  @NonNull
  public final Button scanButton;

  @NonNull
  public final TextView version;

  @NonNull
  public final Button writeCardButton;

  /**
   * Private, so instances come only from bind, which passes each argument only after finding it as
   * a non-null view in the same tree.
   */
  private ActivityMainBinding(@NonNull LinearLayout rootView, @NonNull Button configButton,
      @NonNull Button exitButton, @NonNull TextView ipAndPort, @NonNull TextView log,
      @NonNull Button minimizeButton, @NonNull Button printButtton, @NonNull Button readCardButton,
      @NonNull Button scanButton, @NonNull TextView version, @NonNull Button writeCardButton) {
    this.rootView = rootView;
    this.configButton = configButton;
    this.exitButton = exitButton;
    this.ipAndPort = ipAndPort;
    this.log = log;
    this.minimizeButton = minimizeButton;
    this.printButtton = printButtton;
    this.readCardButton = readCardButton;
    this.scanButton = scanButton;
    this.version = version;
    this.writeCardButton = writeCardButton;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates with attachment off and adds the view afterwards. This way the value
    // returned is the layout's LinearLayout, not the parent group that inflate returns when it
    // attaches.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      // A null parent with attachToParent set to true fails here with a NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Checks the ids in declaration order and stops at the first one not found, so the error names
   * only that view even if several are absent.
   */
  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Any missing view breaks out of the block with its id left in "id".
    int id;
    missingId: {
      id = R.id.configButton;
      Button configButton = ViewBindings.findChildViewById(rootView, id);
      if (configButton == null) {
        break missingId;
      }

      id = R.id.exitButton;
      Button exitButton = ViewBindings.findChildViewById(rootView, id);
      if (exitButton == null) {
        break missingId;
      }

      id = R.id.ipAndPort;
      TextView ipAndPort = ViewBindings.findChildViewById(rootView, id);
      if (ipAndPort == null) {
        break missingId;
      }

      id = R.id.log;
      TextView log = ViewBindings.findChildViewById(rootView, id);
      if (log == null) {
        break missingId;
      }

      id = R.id.minimizeButton;
      Button minimizeButton = ViewBindings.findChildViewById(rootView, id);
      if (minimizeButton == null) {
        break missingId;
      }

      id = R.id.printButtton;
      Button printButtton = ViewBindings.findChildViewById(rootView, id);
      if (printButtton == null) {
        break missingId;
      }

      id = R.id.readCardButton;
      Button readCardButton = ViewBindings.findChildViewById(rootView, id);
      if (readCardButton == null) {
        break missingId;
      }

      id = R.id.scanButton;
      Button scanButton = ViewBindings.findChildViewById(rootView, id);
      if (scanButton == null) {
        break missingId;
      }

      id = R.id.version;
      TextView version = ViewBindings.findChildViewById(rootView, id);
      if (version == null) {
        break missingId;
      }

      id = R.id.writeCardButton;
      Button writeCardButton = ViewBindings.findChildViewById(rootView, id);
      if (writeCardButton == null) {
        break missingId;
      }

      // Reached only when all ten lookups succeeded. The cast assumes the given root is a
      // LinearLayout and throws ClassCastException otherwise.
      return new ActivityMainBinding((LinearLayout) rootView, configButton, exitButton, ipAndPort,
          log, minimizeButton, printButtton, readCardButton, scanButton, version, writeCardButton);
    }
    // Turns the numeric id into its full resource name, in the package:type/entry form, so the
    // message is readable.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
