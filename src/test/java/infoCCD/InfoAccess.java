package infoCCD;

/** lets the tests see whether a channel's info window shows */
public class InfoAccess {
	public static boolean isShowing(int channel) { return Info.frames[channel] != null && Info.frames[channel].isVisible(); }
}
