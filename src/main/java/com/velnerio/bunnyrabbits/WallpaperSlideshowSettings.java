package com.velnerio.bunnyrabbits;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The wallpaper's settings, named by xml/wallpaper.xml: the slideshow, shuffle and interval
 * preferences that {@link WallpaperSlideshowService} reads.
 */
public class WallpaperSlideshowSettings extends PreferenceActivity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    addPreferencesFromResource(R.xml.preferences);
  }
}
