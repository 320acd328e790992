package cyvitix;

/** placeholder until its issue lands */
class SetMovieFrameParms {

  SetMovieFrameParms(ShowPicJPanel p, int n) { throw new UnsupportedOperationException("Exports, movie frames, click statistics and the raw .pic splitter"); }
  void flash() { throw new UnsupportedOperationException("Exports, movie frames, click statistics and the raw .pic splitter"); }
}
