/*
 * A live wallpaper that cycles through ten raw image resources, drawing the current one scaled to
 * cover the surface and swapping it when a chosen interval passes. The drawRunner posted on a
 * Handler calls update, then draw, and draw reposts it one second later while the slideshow
 * preference is on and the wallpaper is visible. When a full decode of an image is estimated not
 * to fit, setBitmap decodes it downsampled to a size from getNewBitmapSize. Shared preferences
 * hold the shuffle flag, the interval description and the slideshow flag, and they are reread on
 * every tick. A double tap toggles the slideshow, and a vertical fling jumps at once to the next
 * or previous image.
 */
package com.velnerio.bunnyrabbits;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.os.Debug;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.widget.Toast;

import java.util.Random;
import java.util.concurrent.TimeUnit;

/**
 * The service keeps no state of its own; each engine it creates holds its own bitmap, timers and
 * preference cache.
 */
public class WallpaperSlideshowService extends WallpaperService {

  @Override
  public Engine onCreateEngine() {
    return new WallpaperSlideshowEngine();
  }

  /**
   * The engine is its own gesture and double-tap listener, so the GestureDetector built in
   * initialize routes taps and flings back into this object.
   */
  protected class WallpaperSlideshowEngine extends WallpaperService.Engine implements GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener {
    
    /**
     * A Handler made without a Looper binds to the constructing thread's looper, so every tick
     * posted on it runs on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * One tick: update may swap the image, then draw renders it and decides whether another tick
     * is scheduled.
     */
    private final Runnable drawRunner = new Runnable() {
      @Override
      public void run() {
        update();
        draw();
      }
    };
    /**
     * Cleared when the wallpaper is hidden or the surface is destroyed; draw reschedules itself
     * only while this is true.
     */
    private boolean visible = true;
    /**
     * Index into bitmapPreferences; it is -1 until the first setBitmap call picks an image.
     */
    public Bitmap activeBitmap;
    public int activeBitmapIndex;
    /**
     * Timestamp in milliseconds of the last image change; update compares it against
     * updateInterval.
     */
    public long updateTime;
    public long slideshowDisabledInterval;
    public int updateInterval;
    public boolean shuffleEnabled;
    /**
     * Becomes true the first time onOffsetsChanged reports an xOffset other than 0 or 0.5, and
     * nothing resets it afterwards.
     */
    public boolean offsetChangedWorking = false;
    /**
     * Sixteen fixed choices; setUpdateInterval finds the one whose description equals the stored
     * preference string.
     */
    private PictureInterval[] pictureIntervals = new PictureInterval[16];
    /**
     * Ten entries, each a raw resource id with four alignment bytes that getBitmapX and getBitmapY
     * read by orientation.
     */
    public BitmapPreference[] bitmapPreferences = new BitmapPreference[10];
    public Random random;
    public GestureDetector gestureDetector;
    private final static byte RANDOM_ORDER = 0;
    private final static byte SEQUENTIAL_ORDER = 1;
    private final static byte REVERSE_ORDER = 2;
    /**
     * Sixty seconds, used until setUpdateInterval finds a matching description.
     */
    private final static int DEFAULT_SHOW_INTERVAL = 60000;
    /**
     * Holds the launcher's fractional page offset once offsets are known to move, and touch
     * coordinates before that.
     */
    PointF screenOffset;
    PointF screenOffsetStep;
    Point pixelOffset;
    private int width;
    int height;
    /**
     * Only x is computed, in setBitmapRenderOffset, from screenOffset.x.
     */
    Point bitmapRenderOffset;
    /**
     * Used for determining if a gesture is considered a fling or a swipe
     */
    private static final int SWIPE_VELOCITY_THRESHOLD = 100;
    /**
     * Minimum vertical travel in pixels for a fling to change the image.
     */
    private static final int SWIPE_DISTANCE_THRESHOLD = 100;
    
    /**
     * shuffleEnabled is still false here, so initialize takes the sequential path and the first
     * image is index 0; this matters because random is not created until
     * initializeNonImageResources.
     */
    public WallpaperSlideshowEngine () {
	super();
	screenOffset = new PointF();
	screenOffsetStep = new PointF();
	pixelOffset = new Point();
	bitmapRenderOffset = new Point();
	bitmapPreferences[0] = new BitmapPreference(
	    R.raw.wallpaper0,
	    (byte) 0,
	    (byte) 0,
	    (byte) 0,
	    (byte) 0);
	bitmapPreferences[1] = new BitmapPreference(
	    R.raw.wallpaper1,
	    (byte) 0,
	    (byte) 0,
	    (byte) 1,
	    (byte) 0);
	bitmapPreferences[2] = new BitmapPreference(
	    R.raw.wallpaper2,
	    (byte) 0,
	    (byte) 0,
	    (byte) 0,
	    (byte) 0);
	bitmapPreferences[3] = new BitmapPreference(
	    R.raw.wallpaper3,
	    (byte) 0,
	    (byte) 0,
	    (byte) 0,
	    (byte) 0);
	bitmapPreferences[4] = new BitmapPreference(
	    R.raw.wallpaper4,
	    (byte) 0,
	    (byte) 0,
	    (byte) 0,
	    (byte) 0);
	bitmapPreferences[5] = new BitmapPreference(
	    R.raw.wallpaper5,
	    (byte) 0,
	    (byte) 0,
	    (byte) 0,
	    (byte) 0);
	bitmapPreferences[6] = new BitmapPreference(
	    R.raw.wallpaper6,
	    (byte) 0,
	    (byte) 0,
	    (byte) 0,
	    (byte) 0);
	bitmapPreferences[7] = new BitmapPreference(
	    R.raw.wallpaper7,
	    (byte) 0,
	    (byte) 0,
	    (byte) 0,
	    (byte) 0);
	bitmapPreferences[8] = new BitmapPreference(
	    R.raw.wallpaper8,
	    (byte) 0,
	    (byte) 0,
	    (byte) 0,
	    (byte) 0);
	bitmapPreferences[9] = new BitmapPreference(
	    R.raw.wallpaper9,
	    (byte) 0,
	    (byte) 0,
	    (byte) 1,
	    (byte) 0);
	// bitmapPreferences must be filled before this, since setBitmap decodes
	// bitmapPreferences[activeBitmapIndex].
	initialize();
    }
    
    protected void initialize() {
      // Without touch events onTouchEvent is never called and no double tap or fling is detected.
      setTouchEventsEnabled(true);
      gestureDetector = new GestureDetector(WallpaperSlideshowService.this, this);
      gestureDetector.setOnDoubleTapListener(this);
      // Starting at -1 makes setNextSequentialBitmapIndex wrap to 0 on the first step.
      activeBitmapIndex = -1;
      if (shuffleEnabled) setBitmap(RANDOM_ORDER);
      else setBitmap(SEQUENTIAL_ORDER);
      initializeNonImageResources();
    }
    
    protected void initializeNonImageResources() {
      bitmapRenderOffset.set(0, 0);
      // setUpdateInterval falls back to the current value when no description matches, so this
      // default must be set first.
      updateInterval = DEFAULT_SHOW_INTERVAL;
      // The intervals must exist before setUpdateInterval loops over them, or reading a
      // description of a null entry throws.
      initializePictureIntervals();
      setUpdateInterval();
      random = new Random(System.currentTimeMillis());
      // Stamping the current time makes the first image stay up for a full interval.
      updateTime = System.currentTimeMillis();
      slideshowDisabledInterval = 0;
      // Starts the tick loop; from here draw keeps it going.
      handler.post(drawRunner);
    }
    
    /**
     * Descriptions come from string resources, so a stored preference value that equals none of
     * them leaves the interval unchanged.
     */
    protected void initializePictureIntervals() {
      pictureIntervals[0] = new PictureInterval(
	TimeUnit.SECONDS.toMillis(10), getString(R.string.picture_interval_10_seconds));
      pictureIntervals[1] = new PictureInterval(
	TimeUnit.SECONDS.toMillis(30), getString(R.string.picture_interval_30_seconds));
      pictureIntervals[2] = new PictureInterval(
	TimeUnit.MINUTES.toMillis(1), getString(R.string.picture_interval_1_minute));
      pictureIntervals[3] = new PictureInterval(
	TimeUnit.MINUTES.toMillis(3), getString(R.string.picture_interval_3_minutes));
      pictureIntervals[4] = new PictureInterval(
	TimeUnit.MINUTES.toMillis(5), getString(R.string.picture_interval_5_minutes));
      pictureIntervals[5] = new PictureInterval(
	TimeUnit.MINUTES.toMillis(10), getString(R.string.picture_interval_10_minutes));
      pictureIntervals[6] = new PictureInterval(
	TimeUnit.MINUTES.toMillis(15), getString(R.string.picture_interval_15_minutes));
      pictureIntervals[7] = new PictureInterval(
	TimeUnit.MINUTES.toMillis(20), getString(R.string.picture_interval_20_minutes));
      pictureIntervals[8] = new PictureInterval(
	TimeUnit.MINUTES.toMillis(30), getString(R.string.picture_interval_30_minutes));
      pictureIntervals[9] = new PictureInterval(
	TimeUnit.HOURS.toMillis(1), getString(R.string.picture_interval_1_hour));
      pictureIntervals[10] = new PictureInterval(
	TimeUnit.HOURS.toMillis(2), getString(R.string.picture_interval_2_hours));
      pictureIntervals[11] = new PictureInterval(
	TimeUnit.HOURS.toMillis(3), getString(R.string.picture_interval_3_hours));
      pictureIntervals[12] = new PictureInterval(
	TimeUnit.HOURS.toMillis(4), getString(R.string.picture_interval_4_hours));
      pictureIntervals[13] = new PictureInterval(
	TimeUnit.HOURS.toMillis(6), getString(R.string.picture_interval_6_hours));
      pictureIntervals[14] = new PictureInterval(
	TimeUnit.HOURS.toMillis(12), getString(R.string.picture_interval_12_hours));
      pictureIntervals[15] = new PictureInterval(
	TimeUnit.DAYS.toMillis(1), getString(R.string.picture_interval_1_day));
    }
    
    @Override
    public void onVisibilityChanged(boolean visible) {
      this.visible = visible;
      // Posting resumes the loop when shown; removing callbacks stops it when hidden, so no ticks
      // run off screen.
      if (visible)
	handler.post(drawRunner);
      else
	handler.removeCallbacks(drawRunner);
    }

    @Override
    public void onSurfaceDestroyed(SurfaceHolder holder) {
      super.onSurfaceDestroyed(holder);
      // Stopping the loop here keeps draw from locking a canvas on a surface that no longer
      // exists.
      this.visible = false;
      handler.removeCallbacks(drawRunner);
    }
    
    @Override
    public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
      // Stored before super so the scaling and alignment in draw use the new dimensions.
      this.width = width;
      this.height = height;
      super.onSurfaceChanged(holder, format, width, height);
    }
    
    @Override
    public void onOffsetsChanged(float xOffset, float yOffset, float xOffsetStep, float yOffsetStep,
		    int xPixelOffset, int yPixelOffset) {
      
      // Offsets of exactly 0 or 0.5 do not count as movement; the first other xOffset sets the
      // flag, and only then are offsets copied.
      if (!offsetChangedWorking &&
	!(xOffset == 0.0F || xOffset == 0.5F))
	offsetChangedWorking = true;
      if (offsetChangedWorking) {
	screenOffset.set(xOffset, yOffset);
	screenOffsetStep.set(xOffsetStep, yOffsetStep);
	pixelOffset.set(xPixelOffset, yPixelOffset);
      }
    }
    
    /**
     * Find the coordinates of the top left corner of the {@link #activeBitmap} to make the
     * {@link #activeBitmap} move left or right as the user swipes between home screens
     * @param c The {@link Canvas} used to draw on the active bitmap
     */
    private void setBitmapRenderOffset(Canvas c) {
      // Example: width 1080, scaled bitmap width 2160, screenOffset.x 0.25 gives (1080 - 2160) *
      // 0.75 = -810; an offset of 0 gives -1080 and an offset of 1 gives 0.
      if (c != null && activeBitmap != null) {
	bitmapRenderOffset.x = (int)
	  ((width - activeBitmap.getScaledWidth(c)) * (1 - screenOffset.x));
      }
    }

    @Override
    public void onTouchEvent(MotionEvent event) {
      // Until offsets are known to move, screenOffset holds raw touch coordinates in pixels rather
      // than a 0 to 1 fraction.
      if (!offsetChangedWorking) {
	screenOffset.set(event.getX(), event.getY());
      }
      // Every event goes to the detector so double taps and flings can be recognized across the
      // whole gesture.
      gestureDetector.onTouchEvent(event);
      super.onTouchEvent(event);
    }
    
    private void update() {
      // shuffleEnabled is refreshed by setUpdateInterval at the end of each update, so a
      // preference change takes effect on the following tick.
      if (shuffleEnabled) {
	update(RANDOM_ORDER);
      }
      else {
	update(SEQUENTIAL_ORDER);
      }
    }
    
    private void update(byte mode) {
      long currentTime = System.currentTimeMillis();
      // Example: interval 60000, updateTime 1000, now 61000 gives 60000, so the image changes;
      // onFling and onDoubleTap move updateTime back by one interval to force this.
      if (currentTime - updateTime >= this.updateInterval) {
	updateTime = currentTime;
	setBitmap(mode);
      }
      // Runs on every tick, about once a second, so interval and shuffle changes are picked up
      // without restarting.
      setUpdateInterval();
    }
    
    private void setBitmap(byte mode) {
      // Kept so that a failed decode restores the previous index and the next step continues from
      // it.
      int cachedBitmapIndex = activeBitmapIndex;
      switch (mode) {
	case RANDOM_ORDER:
	  setRandomBitmapIndex();
	  break;
	case SEQUENTIAL_ORDER:
	  setNextSequentialBitmapIndex();
	  break;
	case REVERSE_ORDER:
	  setPreviousSequentialBitmapIndex();
	  break;
      }
      try {
	Size bitmapSize = getBitmapSize();
	// Example: a 3000x2000 image with 12,000,000 bytes free gets a 1536x1024 target from
	// getNewBitmapSize, traced there.
	if (!bitmapFitsInMemory(bitmapSize)) {
	  Size newBitmapSize = getNewBitmapSize(bitmapSize);
	  // The old bitmap is recycled before the decode so its pixels are freed before the new
	  // allocation.
	  if (activeBitmap != null) activeBitmap.recycle();
	  BitmapFactory.Options newBitmapOptions = new BitmapFactory.Options();
	  newBitmapOptions.inPurgeable = true;
	  newBitmapOptions.inInputShareable = true;
	  // Rounded ratio of heights; for 2000 over 1024 this is 1.95 + 0.5, giving 2.
	  newBitmapOptions.inSampleSize = (int)(
	    ((float)bitmapSize.height / newBitmapSize.height) + 0.5F);
	  // Raises the sample size until the integer-divided height fits; for 5000 over 2048 the
	  // rounded value 2 gives 2500, too tall, so it becomes 3 and gives 1666.
	  while (bitmapSize.height / newBitmapOptions.inSampleSize > newBitmapSize.height)
	    newBitmapOptions.inSampleSize++;
	  activeBitmap = BitmapFactory.decodeResource(
	    getResources(),
	    bitmapPreferences[activeBitmapIndex].id,
	    newBitmapOptions);
	}
	else {
	  if (activeBitmap != null) activeBitmap.recycle();
	  activeBitmap = BitmapFactory.decodeResource(
	    getResources(),
	    bitmapPreferences[activeBitmapIndex].id);
	}
      }
      catch (Exception e) {
	e.printStackTrace();
	// Any decode failure, including an out-of-memory error wrapped as an exception, falls back to
	// the previous index.
	activeBitmapIndex = cachedBitmapIndex;
      }
    }
    
    /**
     * Redraws while the pick equals the current index, so shuffle never shows the same image twice
     * in a row; from -1 any index is accepted.
     */
    private void setRandomBitmapIndex() {
      int newIndex;
      do {
	newIndex = random.nextInt(bitmapPreferences.length);
      } while (activeBitmapIndex == newIndex);
      activeBitmapIndex = newIndex;
    }
    
    /**
     * Wraps 9 to 0, and an index of -1 or beyond the end also restarts at 0.
     */
    private void setNextSequentialBitmapIndex() {
      if (activeBitmapIndex >= 0 && activeBitmapIndex < bitmapPreferences.length - 1)
	activeBitmapIndex++;
      else activeBitmapIndex = 0;
    }
    
    /**
     * Index 0 or -1 wraps to the last entry, 9.
     */
    private void setPreviousSequentialBitmapIndex() {
      if (activeBitmapIndex <= 0)
	activeBitmapIndex = bitmapPreferences.length - 1;
      else activeBitmapIndex--;
    }
    
    /**
     * inJustDecodeBounds reads only the header dimensions without allocating pixels; (-1, -1) is
     * returned if the call throws.
     */
    private Size getBitmapSize() {
      Size size = new Size(-1, -1);
      try {
	BitmapFactory.Options options = new BitmapFactory.Options();
	options.inJustDecodeBounds = true;
	BitmapFactory.decodeResource(getResources(),
	  bitmapPreferences[activeBitmapIndex].id, options);
	size.width = options.outWidth;
	size.height = options.outHeight;
      }
      catch (Exception e) {
	e.printStackTrace();
      }
      return size;
    }
    
    /**
     * Estimates assume three bytes per pixel.
     */
    private final static int DEFAULT_BITMAP_DEPTH = 24;
    /**
     * Fraction of the maximum heap kept free as padding when estimating
     * how much memory is available for a bitmap.
     */
    private final static float HEAP_PADDING_FACTOR = 0.3F;
    private final static int BITS_PER_BYTE = 8;
    
    /**
     * <p>
     * Estimate if the bitmap will be too large to be loaded in memory as is.
     * </p>
     * @param bitmapSize the size of the bitmap
     * @return <code>true</code> if the bitmap will fit in memory;
     * <code>false</code> if the bitmap will not
     */
    private boolean bitmapFitsInMemory(Size bitmapSize) {
      // Example: 4000x3000 needs 36,000,000 bytes; with maxMemory 268,435,456, padding 80,530,636
      // and 50,000,000 native bytes allocated, the total 166,530,636 is below the limit, so it
      // fits.
      long requestedBitmapMemorySize =
	(long)bitmapSize.width * bitmapSize.height * DEFAULT_BITMAP_DEPTH / BITS_PER_BYTE;
      long allocatedNativeHeap = Debug.getNativeHeapAllocatedSize();
      long heapPadding = (long)(Runtime.getRuntime().maxMemory() * HEAP_PADDING_FACTOR);
      long requiredMemorySize = requestedBitmapMemorySize + allocatedNativeHeap + heapPadding;
      return (requiredMemorySize < Runtime.getRuntime().maxMemory());
    }
    
    /**
     * <p>
     * Get the maximum dimensions that the given bitmap can be scaled to,
     * approximately preserving its aspect ratio. The new bitmap's dimensions
     * are then reduced to a lower power of 2, heightwise or widthwise
     * depending on the aspect ratio.
     * </p><p>
     * For example, given the width and the height of an image with aspect ratio
     * 1:1, and a possible new bitmap of (9216, 9216), the estimated dimensions
     * to be supplied into the new bitmap are 8192, 8192
     * </p>
     * @param bitmapSize the size of the bitmap
     * @return the maximum dimensions that the given bitmap can be scaled to
     * while preserving the same aspect ratio as the original bitmap
     */
    private Size getNewBitmapSize(Size bitmapSize) {
      // Free memory is maxMemory less the padding and the allocated native heap, the same terms
      // bitmapFitsInMemory adds up.
      long heapPadding = (long)(Runtime.getRuntime().maxMemory() * HEAP_PADDING_FACTOR);
      long availableBitmapMemory =
	Runtime.getRuntime().maxMemory() -
	heapPadding -
	Debug.getNativeHeapAllocatedSize();
      float aspectRatio = (float)bitmapSize.width / bitmapSize.height;
      Size newBitmapSize = new Size(0, 0);
      // Solves bytes = height * height * aspectRatio * 3; with 12,000,000 bytes and aspect 1.5
      // this gives 2,666,666, whose root is height 1632 and width 2448.
      float squaredHeight = (float)(availableBitmapMemory * BITS_PER_BYTE) /
		DEFAULT_BITMAP_DEPTH /
		aspectRatio;
      // The estimate goes negative when the native heap plus the padding exceed maxMemory. No
      // memory is left then, so it becomes 0, which keeps Math.sqrt defined.
      if (squaredHeight < 0) squaredHeight = 0;
      newBitmapSize.height = (int)Math.sqrt(squaredHeight);
      newBitmapSize.width = (int)(newBitmapSize.height * aspectRatio);
    
      // The loop doubles to the first power of two not below the target and halves it, giving the
      // largest power of two strictly below; 1632 gives 1024, an exact 1024 gives 512, and a
      // target of 0 or 1 gives 0.
      int width = 1;
      int height = 1;
      if (newBitmapSize.width >= newBitmapSize.height) {
	while (height < newBitmapSize.height) height <<= 1;
	height /= 2;
	// The other side follows from the aspect ratio, so 1024 at aspect 1.5 gives width 1536.
	width = (int)(height * aspectRatio);
      }
      else {
	while (width < newBitmapSize.width) width <<= 1;
	width /= 2;
	height = (int)(width / aspectRatio);
      }
      newBitmapSize.width = width;
      newBitmapSize.height = height;
      return newBitmapSize;
    }
    
    /**
     * <p>
     * Renders the {@link #activeBitmap} to the surface that hosts the wallpaper.
     * </p><p> 
     * To avoid any kind of jumpiness around the edges when displaying the
     * {@link #activeBitmap}, it's better to stretch it to the size of the screen.
     * Otherwise, the screen will show a background (black, white, etc.). Depending
     * on {@link #activeBitmap}'s dimensions relative to the device's screen size,
     * it's either widthwise or heightwise that needs to be stretched.
     * </p>
     */
    private void draw() {
      final SurfaceHolder holder = getSurfaceHolder();
      Canvas c = null;
      try {
	// lockCanvas can return null when the surface is not ready; nothing is drawn then, but the
	// loop is still rescheduled below.
	c = holder.lockCanvas();
	if (c != null && activeBitmap != null) {
	  setBitmapRenderOffset(c);
	  float scale;
	  // Picks the scale that makes both sides reach the screen. Example portrait 1080x1920 with a
	  // 3000x2000 image: 1.78 exceeds 0.67, so scale is 1920 / 2000 = 0.96, giving 2880x1920 with
	  // the width overflowing.
	  if (landscapeOriented(width, height)) {
	    float screenAspectRatio = getAspectRatio(width, height);
	    float bitmapAspectRatio = getAspectRatio(activeBitmap.getWidth(), activeBitmap.getHeight());
	    if (screenAspectRatio > bitmapAspectRatio)
	      scale = (float)width / activeBitmap.getWidth();
	    else
	      scale = (float)height / activeBitmap.getHeight();
	  }
	  else {
	    float screenAspectRatio = getAspectRatio(height, width);
	    float bitmapAspectRatio = getAspectRatio(activeBitmap.getHeight(), activeBitmap.getWidth());
	    if (screenAspectRatio > bitmapAspectRatio)
	      scale = (float)height / activeBitmap.getHeight();
	    else
	      scale = (float)width / activeBitmap.getWidth();
	  }
	  Matrix matrix = new Matrix();
	  // A scaled copy is built on every tick and recycled right after drawing, so only
	  // activeBitmap persists between ticks.
	  matrix.postScale(scale, scale);
	  int bitmapWidth = activeBitmap.getWidth();
	  int bitmapHeight = activeBitmap.getHeight();
	  // Adding 0.5 rounds the scaled sizes to the nearest pixel before the alignment math.
	  int x = getBitmapX((int)(bitmapWidth * scale + 0.5F));
	  int y = getBitmapY((int)(bitmapHeight * scale + 0.5F));
	  if (bitmapWidth > 0 && bitmapHeight > 0) {
	    Bitmap scaledImage = Bitmap.createBitmap(
	      activeBitmap,
	      0,
	      0,
	      bitmapWidth,
	      bitmapHeight,
	      matrix,
	      false);
	    c.drawBitmap(scaledImage, x, y, null);
	    scaledImage.recycle();
	  }
	}
      }
      finally {
	// Unlocking in finally releases the canvas even if scaling or drawing throws.
	if (c != null) holder.unlockCanvasAndPost(c);
      }
      // Dropping pending posts first leaves at most one queued tick, even after several
      // handler.post calls.
      handler.removeCallbacks(drawRunner);
      SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(
	WallpaperSlideshowService.this);
      // When the slideshow is off the loop stops after this tick; showing the wallpaper again
      // posts one tick, which draws once and does not reschedule.
      boolean slideshowEnabled = prefs.getBoolean("slideshow_preference", true);
      if (slideshowEnabled && visible) {
	handler.postDelayed(drawRunner, 1000);
      }
    }
    
    // Alignment values: 0 centers, 1 aligns left, 3 aligns right
    private int getBitmapX(int w) {
      if (w == width)
	return 0;
      if (activeBitmapIndex >= 0) {
	byte alignmentX;
	if (width >= height)
	  alignmentX = bitmapPreferences[activeBitmapIndex].landscapeAlignmentX;
	else
	  alignmentX = bitmapPreferences[activeBitmapIndex].portraitAlignmentX;
	switch (alignmentX) {
	  case 0:
	    return Miscellaneous.center(width, w);
	  case 1:
	    return 0;
	  case 3:
	    return width - w;
	}
      }
      return Miscellaneous.center(width, w);
    }
    
    // Alignment values: 0 centers, 2 aligns top, 4 aligns bottom
    private int getBitmapY(int h) {
      if (h == height)
	return 0;
      if (activeBitmapIndex >= 0) {
	byte alignmentY;
	if (width >= height)
	  alignmentY = bitmapPreferences[activeBitmapIndex].landscapeAlignmentY;
	else
	  alignmentY = bitmapPreferences[activeBitmapIndex].portraitAlignmentY;
	switch (alignmentY) {
	  case 0:
	    return Miscellaneous.center(height, h);
	  case 2:
	    return 0;
	  case 4:
	    return height - h;
	}
      }
      return Miscellaneous.center(height, h);
    }
    
    /**
     * Reads shuffle and the interval description on every call; the loop has no break, so the last
     * matching description wins, and the default is the one-minute string.
     */
    private void setUpdateInterval() {
      SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(
	  WallpaperSlideshowService.this);
      shuffleEnabled = sp.getBoolean("shuffle_preference", false);
      String newUpdateInterval = sp.getString(
	"picture_interval_preference",
	getString(R.string.picture_interval_1_minute));
      int intervalDuration = updateInterval;
      for (int i = 0; i < pictureIntervals.length; i++) {
	if (pictureIntervals[i].description.equals(newUpdateInterval)) {
	  intervalDuration = pictureIntervals[i].intervalDuration;
	}
      }
      updateInterval = intervalDuration;
    }
    
    private boolean landscapeOriented(int width, int height) {
      // A square screen counts as landscape, matching the width >= height checks in getBitmapX and
      // getBitmapY.
      return width >= height;
    }
    
    private float getAspectRatio(int width, int height) {
      return (float)width / height;
    }
    
    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
      // do nothing
      return false;
    }
    
    /**
     * Disabling cancels the pending tick; enabling moves updateTime back one interval so the tick
     * posted here changes the image at once. apply updates the in-memory preferences immediately,
     * so the next draw sees the new flag.
     */
    @Override
    public boolean onDoubleTap(MotionEvent e) {
      SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(
	WallpaperSlideshowService.this);
      boolean slideshowEnabled = prefs.getBoolean("slideshow_preference", true);
      SharedPreferences.Editor editor = prefs.edit();
      int toastTextID;
      if (slideshowEnabled) {
	editor.putBoolean("slideshow_preference", false);
	toastTextID = R.string.slideshow_disabled;
	handler.removeCallbacks(drawRunner);
      }
      else {
	editor.putBoolean("slideshow_preference", true);
	toastTextID = R.string.slideshow_enabled;
	setUpdateInterval();
	updateTime = System.currentTimeMillis() - updateInterval;
	handler.post(drawRunner);
      }
      editor.apply();
      Toast.makeText(WallpaperSlideshowService.this, toastTextID, Toast.LENGTH_SHORT).show();
      return false;
    }
    
    /**
     * The remaining listener callbacks do nothing; only onDoubleTap and onFling act on gestures.
     */
    @Override
    public boolean onDoubleTapEvent(MotionEvent e) {
      return false;
    }
    
    @Override
    public boolean onDown(MotionEvent e) {
      return false;
    }
    @Override
    public void onShowPress(MotionEvent e) { }
    
    @Override
    public boolean onSingleTapUp(MotionEvent e) {
      return false;
    }
    
    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
	    float distanceY) {
      return false;
    }
    @Override
    public void onLongPress(MotionEvent e) { }
    /**
     * A fling counts only when vertical travel dominates and both distance and speed pass 100;
     * with screen y growing downward, a downward swipe from y 300 to y 600 shows the next image
     * and an upward swipe shows the previous one.
     */
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
	    float velocityY) {

      float distanceX = e2.getX() - e1.getX();
      float distanceY = e2.getY() - e1.getY();
      if (Math.abs(distanceY) > Math.abs(distanceX) &&
	  Math.abs(distanceY) > SWIPE_DISTANCE_THRESHOLD &&
	  Math.abs(velocityY) > SWIPE_VELOCITY_THRESHOLD) {
	// Backdating updateTime makes update swap right away; the tick posted after it finds the fresh
	// timestamp and does not swap again.
	updateTime = System.currentTimeMillis() - updateInterval;
	if (distanceY > 0) {
	  update(SEQUENTIAL_ORDER); 
	}
	else
	  update(REVERSE_ORDER);
	handler.removeCallbacks(drawRunner);
	handler.post(drawRunner);
      }
      return true;
    }
  }
}
