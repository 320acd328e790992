package cyvitix;

/** placeholder until its issue lands */
class Tools {

  static String getString(String p, java.awt.Color c) { throw new UnsupportedOperationException("Exports, movie frames, click statistics and the raw .pic splitter"); }
}
