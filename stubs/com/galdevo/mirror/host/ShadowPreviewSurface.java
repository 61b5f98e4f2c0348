/*
 * Stand-in for the device's SurfaceView surface under Robolectric, whose own holder has no surface
 * and no frame (getSurface and getSurfaceFrame return null). Registered by shadows= in
 * robolectric.properties; on a phone the real SurfaceView does this.
 */
package com.galdevo.mirror.host;

import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

@Implements(SurfaceView.class)
public class ShadowPreviewSurface extends ShadowSurfaceView {
    private final SurfaceFrameHolder holder = new SurfaceFrameHolder();

    @Implementation
    @Override
    protected SurfaceHolder getHolder() {
        return holder;
    }

    @Override
    public FakeSurfaceHolder getFakeSurfaceHolder() {
        return holder;
    }

    /** A holder with a surface whose frame takes the size that the host lays it out at. */
    public static class SurfaceFrameHolder extends FakeSurfaceHolder {
        private final Rect frame = new Rect();
        private final Surface surface = new Surface();

        @Override
        public void emitSurfaceChanged(int format, int width, int height) {
            frame.set(0, 0, width, height);
            super.emitSurfaceChanged(format, width, height);
        }

        @Override
        public Rect getSurfaceFrame() {
            return frame;
        }

        @Override
        public Surface getSurface() {
            return surface;
        }
    }
}
