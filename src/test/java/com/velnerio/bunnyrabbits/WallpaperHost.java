package com.velnerio.bunnyrabbits;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import android.view.Surface;
import com.android.internal.view.BaseSurfaceHolder;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start: plays Android's wallpaper system for the service. It creates the service and its
 * engine, hands the engine a bitmap-backed surface, shows it and lets Robolectric's time pass,
 * writing each frame that shows a new picture to target/frames. Run it with
 * {@code mvn -B -ntp test -Dtest=WallpaperHost}; surefire's default includes leave it out of the tests.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WallpaperHost {

  /**
   * Hands the engine a surface of the given size whose canvas draws into the returned bitmap, as
   * the system does when it attaches the engine to a window, and reports the size to the engine.
   */
  static Bitmap attachSurface(WallpaperService.Engine engine, int width, int height) {
    Bitmap frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    BaseSurfaceHolder holder = (BaseSurfaceHolder) engine.getSurfaceHolder();
    ReflectionHelpers.setField(holder, "mSurface", new Surface() {
      @Override
      public Canvas lockCanvas(Rect inOutDirty) {
        return new Canvas(frame);
      }

      @Override
      public void unlockCanvasAndPost(Canvas canvas) {}

      @Override
      public boolean isValid() {
        return true;
      }
    });
    holder.setSurfaceFrameSize(width, height);
    ReflectionHelpers.setField(engine, "mDrawingAllowed", true);
    engine.onSurfaceChanged(holder, PixelFormat.RGBA_8888, width, height);
    return frame;
  }

  @Test
  public void run() throws Exception {
    WallpaperSlideshowService service = Robolectric.setupService(WallpaperSlideshowService.class);
    WallpaperSlideshowService.WallpaperSlideshowEngine engine =
        (WallpaperSlideshowService.WallpaperSlideshowEngine) service.onCreateEngine();
    File dir = new File("target/frames");
    dir.mkdirs();
    Bitmap frame = attachSurface(engine, 720, 1280);
    engine.onVisibilityChanged(true);
    Bitmap shown = null;
    for (int second = 0; second <= 360; second++) {
      if (second == 330) frame = attachSurface(engine, 1280, 720);
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(second == 0 ? 0 : 1));
      if (engine.activeBitmap != shown) {
        shown = engine.activeBitmap;
        File file = new File(dir, String.format("%03ds-picture%d-%dx%d.png", second,
            engine.activeBitmapIndex, frame.getWidth(), frame.getHeight()));
        try (FileOutputStream out = new FileOutputStream(file)) {
          frame.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("picture " + engine.activeBitmapIndex + ": " + file);
      }
    }
  }
}
