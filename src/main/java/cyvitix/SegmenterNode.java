package cyvitix;

/**
 * One stage of the segmentation tower: a filter, its parameters and its inputs. An input is a
 * channel (0 red, 1 green, 2 blue) or the output of an earlier node (3 the first node, 4 the
 * second, ...). ThreshAnd and Thresh_Or take two inputs; NiceBalls takes its gray picture from the
 * second.
 */
class SegmenterNode
{
	static String[] filterNames = {"BlkWht", "DimEdges", "Erode", "Focus", "gapFill", "Thicken",
		"ThreshAnd", "Thresh_Or", "ZGrad", "NiceBalls", "NiceTubes"};
	static String[][] paramNames = {{"thresh"}, {"thresh", "iter8"}, {"thresh", "iter8"}, {"rad"}, {"iter8"},
		{"fill", "Nnghb", "iter8"}, {"Athresh", "Bthresh"}, {"Athresh", "Bthresh"},
		{"botBoost", "topBoost", "midDepth", "midBoost"}, {"maxrad", "passingScore"},
		{"spotthresh", "linetol", "maxtubewidth"}};
	static double[][] paramDefaults = {{128}, {128, 1}, {128, 1}, {3}, {1}, {255, 5, 1}, {100, 100}, {100, 100},
		{1, 1, 0, 1}, {10, 150}, {5, 2, 4}};
	static boolean[] twoInputs = {false, false, false, false, false, false, true, true, false, true, false};

	int filter;
	int inputA, inputB;
	double[] params;
	boolean diags = false;
	int rasCols, rasRows;
	short[] outras = null;

	SegmenterNode(int filter, int inputA, int inputB, double[] params) {
		this.filter = filter; this.inputA = inputA; this.inputB = inputB; this.params = params.clone();
	}

	static void talk(String stg) { System.out.println(stg); }

	/** has the node's filter print what it does */
	void tellWhatYouDo() {
		switch (filter) {
			case 0: new BlackWhiteFltr(this).tellWhatYouDo(); break;
			case 1: new DimEdgesFltr(this).tellWhatYouDo(); break;
			case 2: new ErodeFltr(this).tellWhatYouDo(); break;
			case 3: new FocusFltr(this).tellWhatYouDo(); break;
			case 4: new HolePatcher(this).tellWhatYouDo(); break;
			case 5: new ThickenFltr(this).tellWhatYouDo(); break;
			case 6: new ThreshAndFltr(this).tellWhatYouDo(); break;
			case 7: new ThreshFltr(this).tellWhatYouDo(); break;
			case 8: new ZGradFltr(this).tellWhatYouDo(); break;
			case 9: new NiceBalls(this).tellWhatYouDo(); break;
			default: new NiceTubes(this).tellWhatYouDo();
		}
	}

	String describe() {
		StringBuilder b = new StringBuilder(filterNames[filter]+"(");
		for (int i = 0; i < params.length; i++) b.append(i == 0 ? "" : ", ").append(paramNames[filter][i]).append("=").append(params[i]);
		return b.append(")").toString();
	}

	/**
	 * Runs the filter on the sources (the channels, then the earlier nodes' outputs), all
	 * rasCols by rasRows, into a new output raster; false, and a message, when the filter refuses.
	 */
	boolean run(short[][] sources, int sectnum, int nsects, boolean ifXYsect) {
		outras = new short[rasCols*rasRows];
		short[] a = (inputA < sources.length && sources[inputA] != null) ? sources[inputA].clone() : null;
		short[] b = (inputB < sources.length && sources[inputB] != null) ? sources[inputB].clone() : null;
		int c = rasCols, r = rasRows;
		double[] p = params;
		boolean ok;
		if (a == null) ok = false;
		else switch (filter) {
			case 0: ok = new BlackWhiteFltr(this).doit(a, c, r, (int) p[0], outras); break;
			case 1: ok = new DimEdgesFltr(this).doit(a, c, r, (int) p[0], (int) p[1], outras); break;
			case 2: ok = new ErodeFltr(this).doit(a, c, r, (int) p[0], (int) p[1], outras); break;
			case 3: ok = new FocusFltr(this).doit(a, c, r, (int) p[0], outras); break;
			case 4: ok = new HolePatcher(this).doit(a, c, r, (int) p[0], outras); break;
			case 5: ok = new ThickenFltr(this).doit(a, c, r, (int) p[0], (int) p[1], (int) p[2], outras); break;
			case 6: ok = new ThreshAndFltr(this).doit(a, c, r, (int) p[0], b, c, r, (int) p[1], outras); break;
			case 7: ok = new ThreshFltr(this).doit(a, c, r, (int) p[0], b, c, r, (int) p[1], outras); break;
			case 8: ok = new ZGradFltr(this).doit(a, c, r, p[0], p[1], (int) p[2], p[3], nsects, sectnum, ifXYsect, outras); break;
			case 9: ok = b != null && new NiceBalls(this).doit(a, c, r, (int) p[0], p[1], b, r, c, outras); break;
			default: ok = new NiceTubes(this).doit(a, c, r, (int) p[0], p[1], p[2], outras);
		}
		if (!ok) talk("node "+describe()+" failed: an input is missing or its size is wrong");
		return ok;
	}
}
