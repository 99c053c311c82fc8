/*
 * Robolectric shadow for Activity that sends showDialog(id, args) and removeDialog(id) straight to
 * the real Activity code through a reflector, so onCreateDialog gets the args as it does on a
 * device. The ManagedDialogs interface declares both methods, and @Direct makes each call skip the
 * shadow and run the framework's own implementation.
 */
package com.branolix;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Robolectric's ShadowActivity.showDialog(id, args) calls onCreateDialog(id) and drops the args,
 * where a device calls onCreateDialog(id, args). This runs the framework's own managed dialogs.
 */
@Implements(Activity.class)
public class ShadowManagedDialogs extends ShadowActivity {
    /**
     * The activity this shadow is attached to, injected by Robolectric.
     */
    @RealObject
    private Activity activity;

    @Implementation
    @Override
    protected boolean showDialog(int id, Bundle args) {
        return reflector(ManagedDialogs.class, activity).showDialog(id, args);
    }

    @Implementation
    @Override
    protected void removeDialog(int id) {
        reflector(ManagedDialogs.class, activity).removeDialog(id);
    }

    @ForType(Activity.class)
    interface ManagedDialogs {
        @Direct
        boolean showDialog(int id, Bundle args);

        @Direct
        void removeDialog(int id);
    }
}
