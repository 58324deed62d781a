/*
 * Stand-in for the super-resolution SDK com.tencent.monet (stubs/, see README): not a class of
 * the SDK. The identity pass-through behind its interfaces.
 */
package com.tencent.monet.api;

import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.Surface;

import com.tencent.monet.api.inputstream.IMonetSurfaceInputStream;
import com.tencent.monet.api.inputstream.MonetSurfaceTexture;
import com.tencent.monet.api.module.IMonetSingleInputModule;
import com.tencent.monet.api.module.singleinput.IMonetModuleChain;
import com.tencent.monet.api.outputstream.IMonetSurfaceOutputStream;
import com.tencent.monet.api.outputstream.RenderFrameListener;


/**
 * run() starts a thread that takes each frame arriving on the input texture and, when an output
 * surface is set, posts it on unchanged (an untouched buffer) and tells the RenderFrameListener.
 * destroy() stops it and releases the input texture.
 */
final class PassThrough {
    private PassThrough() {
    }

    static final class Factory implements IMonetProxyFactory {
        @Override
        public IMonetProcessor createMonetProcessor() {
            return new Processor();
        }

        @Override
        public IMonetSurfaceInputStream createSurfaceInputStream(MonetContext context) {
            return new InputStream();
        }

        @Override
        public IMonetSurfaceOutputStream createSurfaceOutputStream(MonetContext context) {
            return new OutputStream();
        }

        @Override
        public IMonetSingleInputModule createSingleInputModule(MonetContext context, String moduleName) {
            if ("MonetModuleChain".equals(moduleName)) {
                return new Chain();
            }
            if ("MonetASRModule".equals(moduleName)) {
                return new IMonetSingleInputModule() {
                };
            }
            return null;
        }
    }

    static final class Chain implements IMonetModuleChain {
        @Override
        public void addSingleModule(IMonetSingleInputModule module) {
        }
    }

    static final class InputStream implements IMonetSurfaceInputStream {
        private MonetSurfaceTexture texture;

        @Override
        public synchronized MonetSurfaceTexture getRenderObject() {
            if (texture == null) {
                texture = new MonetSurfaceTexture();
            }
            return texture;
        }
    }

    static final class OutputStream implements IMonetSurfaceOutputStream {
        private volatile Surface surface;
        private volatile RenderFrameListener listener;

        @Override
        public void updateSurface(Surface surface) {
            this.surface = surface;
        }

        @Override
        public void setFrameRenderedListener(RenderFrameListener listener) {
            this.listener = listener;
        }
    }

    static final class Processor implements IMonetProcessor {
        private InputStream input;
        private OutputStream output;
        private HandlerThread thread;
        private boolean destroyed;

        @Override
        public MonetContext initialize() {
            return new MonetContext();
        }

        @Override
        public synchronized void loadModule(IMonetSingleInputModule module,
                                            IMonetSurfaceInputStream inputStream,
                                            IMonetSurfaceOutputStream outputStream) {
            input = (InputStream) inputStream;
            output = (OutputStream) outputStream;
        }

        @Override
        public synchronized void run() {
            if (destroyed || thread != null || input == null) {
                return;
            }
            thread = new HandlerThread("MonetPassThrough");
            thread.start();
            final OutputStream out = output;
            input.getRenderObject().setOnFrameAvailableListener(
                    new SurfaceTexture.OnFrameAvailableListener() {
                        @Override
                        public void onFrameAvailable(SurfaceTexture surfaceTexture) {
                            RenderFrameListener l = out.listener;
                            Surface target = out.surface;
                            if (target != null && !isDestroyed()) {
                                try {
                                    target.unlockCanvasAndPost(target.lockCanvas(null));
                                } catch (RuntimeException e) {
                                    return;
                                }
                                if (l != null) {
                                    l.onFrameRendered();
                                }
                            }
                        }
                    }, new Handler(thread.getLooper()));
        }

        private synchronized boolean isDestroyed() {
            return destroyed;
        }

        @Override
        public synchronized void destroy() {
            destroyed = true;
            if (input != null) {
                MonetSurfaceTexture texture = input.getRenderObject();
                texture.setOnFrameAvailableListener(null);
                texture.release();
            }
            if (thread != null) {
                thread.quitSafely();
                thread = null;
            }
        }
    }
}
