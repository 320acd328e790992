package cyvitix;

/** placeholder until its issue lands */
class SegmenterNode {

  boolean diags; int rasCols, rasRows;
  static void talk(String s) { System.out.println(s); }
}
