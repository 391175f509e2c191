/*
 * Drives the settings screen as a user would, turning shuffle on and choosing the 10 second
 * interval, then creates a fresh engine and checks that it follows those choices. The two sides
 * meet only through the default shared preferences, which the activity writes and the engine is
 * expected to read.
 */
package com.velnerio.bunnyrabbits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.WallpaperInfo;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.preference.DialogPreference;
import android.preference.Preference;
import android.service.wallpaper.WallpaperService;
import android.widget.ListView;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WallpaperSlideshowSettingsTest {

  @Test
  public void intervalAndShuffleChosenOnTheScreenReachTheEngine() throws Exception {
    Intent intent = new Intent(WallpaperService.SERVICE_INTERFACE);
    ResolveInfo wallpaper = RuntimeEnvironment.getApplication().getPackageManager()
        .queryIntentServices(intent, PackageManager.GET_META_DATA).get(0);
    // WallpaperInfo reads the first wallpaper service's metadata, whose settings activity must be
    // this class.
    assertEquals(WallpaperSlideshowSettings.class.getName(),
        new WallpaperInfo(RuntimeEnvironment.getApplication(), wallpaper).getSettingsActivity());

    WallpaperSlideshowSettings settings =
        Robolectric.buildActivity(WallpaperSlideshowSettings.class).setup().get();
    ListView list = settings.getListView();
    Preference shuffle = settings.findPreference("shuffle_preference");
    // Each preference's order serves as its list position and row id for the click.
    list.performItemClick(null, shuffle.getOrder(), shuffle.getOrder());
    Preference interval = settings.findPreference("picture_interval_preference");
    list.performItemClick(null, interval.getOrder(), interval.getOrder());
    AlertDialog dialog = (AlertDialog) ((DialogPreference) interval).getDialog();
    assertEquals(settings.getString(R.string.picture_interval_10_seconds),
        dialog.getListView().getItemAtPosition(0));
    // The dialog's first item is the 10 second interval; clicking it stores that choice, and idle
    // runs the work the click and the dismissal posted.
    dialog.getListView().performItemClick(null, 0, 0);
    dialog.dismiss();
    shadowOf(Looper.getMainLooper()).idle();

    WallpaperSlideshowService.WallpaperSlideshowEngine engine =
        (WallpaperSlideshowService.WallpaperSlideshowEngine)
            Robolectric.setupService(WallpaperSlideshowService.class).onCreateEngine();
    shadowOf(Looper.getMainLooper()).idle();
    int outOfOrder = 0;
    for (int change = 0; change < 5; change++) {
      int shown = engine.activeBitmapIndex;
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
      // Every 10 seconds brings a different picture, and at least one change out of sequence shows
      // that shuffle is on.
      assertNotEquals(shown, engine.activeBitmapIndex);
      if (engine.activeBitmapIndex != (shown + 1) % 10) outOfOrder++;
    }
    assertTrue(outOfOrder > 0);
  }
}
