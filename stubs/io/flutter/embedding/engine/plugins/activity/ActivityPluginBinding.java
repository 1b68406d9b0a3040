// Stand-in for the Flutter engine's plug-in API, which no registry here serves.
package io.flutter.embedding.engine.plugins.activity;

import android.app.Activity;

/** What the engine hands an ActivityAware plug-in: the activity it runs in. */
public interface ActivityPluginBinding {

    Activity getActivity();
}
