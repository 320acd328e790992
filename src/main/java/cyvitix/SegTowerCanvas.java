package cyvitix;

/** placeholder until its issue lands */
class SegTowerCanvas extends java.awt.Canvas {
}
