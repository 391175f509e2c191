package com.velnerio.bunnyrabbits;

/**
 * A wallpaper picture's raw resource and where it is placed when it overflows the screen.
 * X alignments: 0 centers, 1 aligns left, 3 aligns right. Y alignments: 0 centers, 2 aligns top,
 * 4 aligns bottom.
 */
public class BitmapPreference {
  public final int id;
  public final byte landscapeAlignmentX;
  public final byte landscapeAlignmentY;
  public final byte portraitAlignmentX;
  public final byte portraitAlignmentY;

  public BitmapPreference(int id, byte landscapeAlignmentX, byte landscapeAlignmentY,
      byte portraitAlignmentX, byte portraitAlignmentY) {
    this.id = id;
    this.landscapeAlignmentX = landscapeAlignmentX;
    this.landscapeAlignmentY = landscapeAlignmentY;
    this.portraitAlignmentX = portraitAlignmentX;
    this.portraitAlignmentY = portraitAlignmentY;
  }
}
