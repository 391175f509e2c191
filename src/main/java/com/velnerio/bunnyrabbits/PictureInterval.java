package com.velnerio.bunnyrabbits;

/**
 * A slideshow interval and the description that the interval preference stores for it.
 */
public class PictureInterval {
  public final int intervalDuration;
  public final String description;

  public PictureInterval(long intervalDuration, String description) {
    this.intervalDuration = (int) intervalDuration;
    this.description = description;
  }
}
