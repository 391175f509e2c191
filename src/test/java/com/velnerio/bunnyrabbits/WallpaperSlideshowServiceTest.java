/*
 * Checks the slideshow engine under Robolectric's paused main looper: start creates the service
 * and an engine, and each test then advances simulated time with pass and checks which picture
 * index the engine shows. Tests change behaviour by writing the default SharedPreferences that the
 * engine is expected to read, and they feed synthetic MotionEvents to onTouchEvent through touch.
 * Frames come from WallpaperHost.attachSurface, so drawn pixels can be read back as bitmaps.
 * Private engine members are reached with ReflectionHelpers.
 */
package com.velnerio.bunnyrabbits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.WindowManager;
import java.time.Duration;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WallpaperSlideshowServiceTest {
  private WallpaperSlideshowService service;
  private WallpaperSlideshowService.WallpaperSlideshowEngine engine;
  private SharedPreferences prefs;

  @Before
  public void start() {
    service = Robolectric.setupService(WallpaperSlideshowService.class);
    prefs = PreferenceManager.getDefaultSharedPreferences(service);
    engine = (WallpaperSlideshowService.WallpaperSlideshowEngine) service.onCreateEngine();
    // pass(0) runs the work posted while the engine was created without advancing the clock, so
    // each test begins with picture 0 shown.
    pass(0);
  }

  private static void pass(int seconds) {
    // idleFor moves the paused main looper's clock forward and runs every message that falls due
    // on the way; with 0 it runs only what is already due.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
  }

  @Test
  public void startShowsPictureZeroAndTheHostFindsTheWallpaper() {
    assertEquals(0, engine.activeBitmapIndex);
    assertTrue(picture(0).sameAs(engine.activeBitmap));
    // Resolving the wallpaper interface within this package checks the manifest entry the system
    // lists wallpapers by: exactly one service, guarded by BIND_WALLPAPER, whose metadata points
    // at R.xml.wallpaper.
    Intent intent = new Intent(WallpaperService.SERVICE_INTERFACE).setPackage(service.getPackageName());
    List<ResolveInfo> found =
        service.getPackageManager().queryIntentServices(intent, PackageManager.GET_META_DATA);
    assertEquals(1, found.size());
    ServiceInfo info = found.get(0).serviceInfo;
    assertEquals(WallpaperSlideshowService.class.getName(), info.name);
    assertEquals(Manifest.permission.BIND_WALLPAPER, info.permission);
    assertEquals(R.xml.wallpaper, info.metaData.getInt(WallpaperService.SERVICE_META_DATA));
  }

  private Bitmap picture(int index) {
    // Decodes the same resource the engine's preference entry names, so sameAs and getPixel
    // compare the engine's output with the source picture.
    return BitmapFactory.decodeResource(service.getResources(), engine.bitmapPreferences[index].id);
  }

  private static void assertCovered(Bitmap frame) {
    int[] pixels = new int[frame.getWidth() * frame.getHeight()];
    frame.getPixels(pixels, 0, frame.getWidth(), 0, 0, frame.getWidth(), frame.getHeight());
    // Shifting an ARGB pixel right by 24 leaves its alpha, so 0xFF in every pixel means the
    // picture left no transparent spot and covers the whole frame.
    for (int pixel : pixels) assertEquals(0xFF, pixel >>> 24);
  }

  /** Hands the engine a new surface just before the next picture shows, and gives its frame. */
  private Bitmap nextFrame(int width, int height) {
    // With the 60 second default, 59 seconds keeps the current picture; the new surface is
    // attached then, so the next picture is the first drawn into it.
    pass(59);
    Bitmap frame = WallpaperHost.attachSurface(engine, width, height);
    pass(1);
    assertCovered(frame);
    return frame;
  }

  @Test
  public void drawCoversTheSurfaceAndPlacesThePictureByItsAlignment() {
    // The placeholders are a round shape centred on a plain ground. A tall surface shows only a
    // narrow band of each picture's width: its left end for picture 1, its middle for picture 2.
    Bitmap frame = nextFrame(100, 400);
    // Only ground lies at picture 1's left edge, so the frame's right edge showing that colour
    // means the visible band was taken from the picture's left end, not from the centred shape.
    assertEquals(picture(1).getPixel(0, 50), frame.getPixel(99, 200));
    frame = nextFrame(100, 400);
    int shape = picture(2).getPixel(50, 75);
    // The shape's colour at both edges of the frame means the band shown comes from the middle of
    // picture 2.
    assertEquals(shape, frame.getPixel(0, 200));
    assertEquals(shape, frame.getPixel(99, 200));
    // Landscape scales picture 3 by its width, so only a band of its height shows.
    frame = nextFrame(400, 100);
    // The frame's centre shows the shape, as a band cut from the middle of picture 3's height
    // would.
    assertEquals(picture(3).getPixel(50, 75), frame.getPixel(200, 50));
  }

  @Test
  public void slideshowShowsTheNextPictureEachIntervalAndWraps() {
    pass(59);
    assertEquals(0, engine.activeBitmapIndex);
    pass(1);
    assertEquals(1, engine.activeBitmapIndex);
    // Eight more intervals reach index 9 and one more wraps to 0, so the engine cycles through ten
    // pictures.
    pass(8 * 60);
    assertEquals(9, engine.activeBitmapIndex);
    pass(60);
    assertEquals(0, engine.activeBitmapIndex);
  }

  @Test
  public void storedIntervalIsUsedAndAnUnknownOneKeepsIt() {
    // The preference holds the interval's description string, so storing the 10 second resource
    // string selects that interval.
    prefs.edit().putString("picture_interval_preference",
        service.getString(R.string.picture_interval_10_seconds)).commit();
    pass(9);
    assertEquals(0, engine.activeBitmapIndex);
    pass(1);
    assertEquals(1, engine.activeBitmapIndex);
    // An unrecognised description leaves the 10 second interval in force: ten more seconds advance
    // exactly one picture.
    prefs.edit().putString("picture_interval_preference", "7 fortnights").commit();
    pass(10);
    assertEquals(2, engine.activeBitmapIndex);
  }

  @Test
  public void shuffleNeverRepeatsThePictureShown() {
    prefs.edit().putBoolean("shuffle_preference", true).commit();
    int outOfOrder = 0;
    for (int change = 0; change < 30; change++) {
      int shown = engine.activeBitmapIndex;
      pass(60);
      assertNotEquals(shown, engine.activeBitmapIndex);
      // A change that is not the sequential successor modulo 10 counts as out of order; requiring
      // at least one in 30 shows shuffle is doing more than stepping.
      if (engine.activeBitmapIndex != (shown + 1) % 10) outOfOrder++;
    }
    assertTrue(outOfOrder > 0);
  }

  private void touch(long downTime, long time, int action, float x, float y) {
    MotionEvent event = MotionEvent.obtain(downTime, time, action, x, y, 0);
    engine.onTouchEvent(event);
    // Events from obtain are pooled, so each is recycled once the engine has handled it.
    event.recycle();
  }

  private void doubleTap() {
    long t = SystemClock.uptimeMillis();
    // Two 50 ms taps at one point, starting 120 ms apart, make a double tap; pass(0) then runs
    // anything the gesture posted.
    touch(t, t, MotionEvent.ACTION_DOWN, 50, 200);
    touch(t, t + 50, MotionEvent.ACTION_UP, 50, 200);
    touch(t + 120, t + 120, MotionEvent.ACTION_DOWN, 50, 200);
    touch(t + 120, t + 170, MotionEvent.ACTION_UP, 50, 200);
    pass(0);
  }

  @Test
  public void doubleTapTurnsTheSlideshowOffAndOn() {
    // The window must not carry FLAG_NOT_TOUCHABLE, or the touches these tests send would not be
    // delivered.
    int flags = ReflectionHelpers.getField(engine, "mWindowFlags");
    assertEquals(0, flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

    doubleTap();
    assertFalse(prefs.getBoolean("slideshow_preference", true));
    assertEquals(service.getString(R.string.slideshow_disabled), ShadowToast.getTextOfLatestToast());
    // While the slideshow is off, 300 seconds pass with no picture change.
    pass(300);
    assertEquals(0, engine.activeBitmapIndex);

    doubleTap();
    assertTrue(prefs.getBoolean("slideshow_preference", false));
    assertEquals(service.getString(R.string.slideshow_enabled), ShadowToast.getTextOfLatestToast());
    // Turning the slideshow back on shows the next picture at once, without waiting an interval.
    assertEquals(1, engine.activeBitmapIndex);
  }

  /**
   * Sends a one-finger swipe from (x0, y0) to (x1, y1), moving every 10 ms, as time passes. It
   * lasts 200 ms or more, so its moves fill Robolectric's velocity tracker, whose clear() keeps
   * the samples of earlier swipes.
   */
  private void fling(float x0, float y0, float x1, float y1, int millis) {
    long t = SystemClock.uptimeMillis();
    touch(t, t, MotionEvent.ACTION_DOWN, x0, y0);
    for (int ms = 10; ms <= millis; ms += 10) {
      // f is the fraction of the swipe elapsed: for 200 ms from y 100 to 400 there are 20 moves of
      // 15 px each.
      float f = (float) ms / millis;
      touch(t, t + ms, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * f, y0 + (y1 - y0) * f);
    }
    touch(t, t + millis, MotionEvent.ACTION_UP, x1, y1);
    // Lets the swipe's duration pass on the clock so the next swipe starts later.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
  }

  @Test
  public void verticalFlingShowsTheNextOrPreviousPicture() {
    // Starting 30 seconds into the interval, a downward swipe (y increasing) shows the next
    // picture.
    pass(30);
    fling(100, 100, 100, 400, 200);
    assertEquals(1, engine.activeBitmapIndex);
    // The fling restarted the interval.
    pass(59);
    // 30 + 59 seconds would have passed 60 without the restart, yet the picture stays at 1.
    assertEquals(1, engine.activeBitmapIndex);
    fling(100, 400, 100, 100, 200);
    // An upward swipe goes back one picture, and from 0 wraps to 9.
    assertEquals(0, engine.activeBitmapIndex);
    fling(100, 400, 100, 100, 200);
    assertEquals(9, engine.activeBitmapIndex);

    // Covers 80 px, too short to count as a fling.
    fling(100, 100, 100, 180, 200); // short
    // Covers 300 px but over 4 seconds, too slow.
    fling(100, 100, 100, 400, 4000); // slow
    // Moves 300 px across and only 150 px down, so it is mostly horizontal.
    fling(100, 100, 400, 250, 200); // mostly horizontal
    assertEquals(9, engine.activeBitmapIndex);
  }

  @Test
  public void hiddenOrDestroyedSurfaceStopsTheTicks() {
    engine.onVisibilityChanged(false);
    // While hidden, 300 seconds pass without a change; becoming visible then advances one picture
    // at once, not five.
    pass(300);
    assertEquals(0, engine.activeBitmapIndex);
    engine.onVisibilityChanged(true);
    pass(0);
    assertEquals(1, engine.activeBitmapIndex);
    pass(60);
    assertEquals(2, engine.activeBitmapIndex);
    // After the surface is destroyed, no further pictures are shown.
    engine.onSurfaceDestroyed(engine.getSurfaceHolder());
    pass(300);
    assertEquals(2, engine.activeBitmapIndex);
  }

  private boolean fits(int width, int height) {
    return ReflectionHelpers.callInstanceMethod(engine, "bitmapFitsInMemory",
        ClassParameter.from(Size.class, new Size(width, height)));
  }

  @Test
  public void largePicturesAreScaledToAPowerOfTwoThatFits() {
    assertTrue(fits(4000, 3000));
    // Its pixels alone outgrow the heap.
    int side = (int) Math.sqrt(Runtime.getRuntime().maxMemory() / 3) + 1;
    assertFalse(fits(side, side));

    for (Size picture : new Size[] {new Size(8000, 4000), new Size(4000, 8000)}) {
      Size scaled = ReflectionHelpers.callInstanceMethod(engine, "getNewBitmapSize",
          ClassParameter.from(Size.class, picture));
      // The scaled short side must be a power of two, the long side twice it as in the 2:1 inputs,
      // and the orientation kept.
      assertEquals(1, Integer.bitCount(Math.min(scaled.width, scaled.height)));
      assertEquals(2 * Math.min(scaled.width, scaled.height), Math.max(scaled.width, scaled.height));
      assertEquals(picture.width > picture.height, scaled.width > scaled.height);
      assertTrue(fits(scaled.width, scaled.height));
      // Doubling both sides must no longer fit, so the scaled size is the largest such power of
      // two.
      assertFalse(fits(2 * scaled.width, 2 * scaled.height));
    }
  }
}
