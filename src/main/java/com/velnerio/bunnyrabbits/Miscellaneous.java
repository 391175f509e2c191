package com.velnerio.bunnyrabbits;

public class Miscellaneous {
  /**
   * @return the offset that centers a length of inner within a length of outer
   */
  public static int center(int outer, int inner) {
    return (outer - inner) / 2;
  }
}
