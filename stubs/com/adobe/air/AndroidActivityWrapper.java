// Stand-in for the Adobe AIR runtime's AndroidActivityWrapper. The host hands in the AIR activity
// with setActivity; its lifecycle reaches the state change listeners as ActivityState values.
package com.adobe.air;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class AndroidActivityWrapper {

    public enum ActivityState { STARTED, RESTARTED, RESUMED, PAUSED, STOPPED, DESTROYED }

    private static final AndroidActivityWrapper instance = new AndroidActivityWrapper();
    private final List<StateChangeCallback> stateChangeListeners = new ArrayList<>();
    private Activity activity;

    public static AndroidActivityWrapper GetAndroidActivityWrapper() {
        return instance;
    }

    /** The host side: hands in the AIR activity and follows its lifecycle. */
    public static void setActivity(final Activity airActivity) {
        instance.activity = airActivity;
        instance.stateChangeListeners.clear();
        airActivity.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            private void tell(Activity a, ActivityState state) {
                if (a == airActivity) {
                    for (StateChangeCallback listener : new ArrayList<>(instance.stateChangeListeners)) {
                        listener.onActivityStateChanged(state);
                    }
                }
            }
            public void onActivityCreated(Activity a, Bundle b) { }
            public void onActivityStarted(Activity a) { tell(a, ActivityState.STARTED); }
            public void onActivityResumed(Activity a) { tell(a, ActivityState.RESUMED); }
            public void onActivityPaused(Activity a) { tell(a, ActivityState.PAUSED); }
            public void onActivityStopped(Activity a) { tell(a, ActivityState.STOPPED); }
            public void onActivitySaveInstanceState(Activity a, Bundle b) { }
            public void onActivityDestroyed(Activity a) { tell(a, ActivityState.DESTROYED); }
        });
    }

    public Activity getActivity() {
        return activity;
    }

    public View getView() {
        return activity.getWindow().getDecorView();
    }

    public void addActivityStateChangeListner(StateChangeCallback listener) {
        stateChangeListeners.add(listener);
    }
}
