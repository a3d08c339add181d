public final class GameFactory {

	/**
	 * The only place the concrete engine class is chosen.
	 */
	public static GameEngine create() {
		return new Config();
	}

	/**
	 * These compare constant literals, so each result is fixed: trial false, emulator false, debug
	 * true.
	 */
	public static boolean isTrialBuild() {
		return ("true" == null);
	}

	public static boolean isEmulatorBuild() {
		return ("false" == null);
	}

	public static boolean isDebugBuild() {
		return ("true".equals("true"));
	}
}
