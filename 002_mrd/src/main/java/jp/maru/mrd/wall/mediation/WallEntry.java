package jp.maru.mrd.wall.mediation;

/**
 * One line of the mediation settings: provider name, weight, then the provider's parameters,
 * separated by tabs.
 */
class WallEntry {
	private final String[] _fields;

	WallEntry(String line) {
		if (line.endsWith("\r")) {
			line = line.substring(0, line.length() - 1);
		}
		_fields = line.split("\t", -1);
	}

	String getProviderName() {
		return _fields[0];
	}

	/** @return the weight, 0 when it is missing or malformed, so the entry is never picked */
	int getWeight() {
		if (_fields.length < 2) {
			return 0;
		}
		try {
			return Math.max(0, Integer.parseInt(_fields[1].trim()));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** @return the provider's n-th parameter, null when absent */
	String getParam(int n) {
		return (n >= 0 && n + 2 < _fields.length) ? _fields[n + 2] : null;
	}
}
