package cz.dorvezo.util;

public final class Normalizer {

	/**
	 * Return the NFD-decomposed string, or the input unchanged on failure
	 * 
	 * @param accented
	 *            string to normalize
	 * @return normalized string
	 */
	private static String normalize(String accented) {
		try {
			accented = java.text.Normalizer.normalize(accented, java.text.Normalizer.Form.NFD);
		} catch (Throwable e) {}
		return accented;
	}

	public static String removeAccents(String accented) {
			return normalize(accented).replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
	}
}
