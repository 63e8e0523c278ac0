package com.vtiger.apps.gvtigerpro.common;

public class VersionComparator {

	/**
	 * Compares two version strings part by part (parts separated by '.', '_', '-' or '+').
	 * Letters and the digits attached to them are stripped before comparing.
	 * @param ver1 first version
	 * @param ver2 second version
	 * @return -1 if <code>ver1</code> is lower, 1 if it is higher, otherwise 0.
	 */
	public static int compare(Object ver1, Object ver2) {
		// Stays 0 unless a differing numeric part decides the order. Null input throws, is logged,
		// and also gives 0.
		int result = 0;
		try {
			
			String version1 = ver1.toString();
			String version2 = ver2.toString();
			// Letters and their digits are removed, so "6.0RC2" compares as "6.0".
			version1 = version1.replaceAll("([a-zA-Z])(\\d*)", "")
					.replaceAll("(\\d*)([a-zA-Z])", "");
			version2 = version2.replaceAll("([a-zA-Z])(\\d*)", "")
					.replaceAll("(\\d*)([a-zA-Z])", "");
			String[] version1Parts = version1.split("[\\._\\-\\+]");
			String[] version2Parts = version2.split("[\\._\\-\\+]");
			int index = 0;
			// Parts that differ but are not both numeric are skipped. When the first version is a
			// prefix of the second, as "1.2" is of "1.2.1", it is the lower one.
			for (; index < version1Parts.length && index < version2Parts.length; ) {
				if (!version1Parts[index].equals(version2Parts[index])) {
					boolean is1Number = isNumber(version1Parts[index]);
					boolean is2Number = isNumber(version2Parts[index]);
					if (is1Number && is2Number) {
						// Compared as numbers, so "1.10" is higher than "1.9". Parts that differ
						// as text but are numerically equal, like "01" and "1", end the comparison
						// with 0.
						if(Long.valueOf(version1Parts[index]).compareTo(Long.valueOf(version2Parts[index])) == 0) return 0;
						else if(Long.valueOf(version1Parts[index]).compareTo(Long.valueOf(version2Parts[index])) < 0) return -1;
						else if(Long.valueOf(version1Parts[index]).compareTo(Long.valueOf(version2Parts[index])) > 0) return 1;
					} 
				}
				index++;
			}
			if (index >= version1Parts.length && index < version2Parts.length) {
				result = -1;
			}

		} catch (Exception e) {
			Log.msg("Version Comparator", "Failed to compare version" + e.getMessage());
		}
		return result;
	}

	

	private static boolean isNumber(String str) {
		return  str.matches("\\d+"); //match digits only
	}
}
