package com.zalvator.harness;

import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * As on a device, a SurfaceView's holder (the game view's) has a Surface, not yet valid while
 * nothing renders into it; Robolectric's holder has none. Listed in robolectric.properties.
 */
@Implements(SurfaceView.class)
public class DeviceSurfaceView extends ShadowSurfaceView {
    private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
        final Surface surface = new Surface(new SurfaceTexture(0));
        { surface.release(); }
        @Override public Surface getSurface() { return surface; }
    };

    @Implementation @Override protected SurfaceHolder getHolder() { return holder; }
}
