package ads;

/**
 * Percent-encodes the characters that a url can't carry as they are, and turns them back. Nothing
 * else is touched, so escaping twice gives the same url.
 */
public final class TextUtil {
	private static final String UNSAFE = " \"<>{}|\\^`";

	public static String escape(String url) {
		if (url == null) {
			return null;
		}
		StringBuilder escaped = new StringBuilder();
		for (char c : url.toCharArray()) {
			if (UNSAFE.indexOf(c) >= 0) {
				escaped.append(encode(c));
			} else {
				escaped.append(c);
			}
		}
		return escaped.toString();
	}

	/**
	 * Trims the white space around the text (VAST puts urls in CDATA on lines of their own) and
	 * decodes what escape encodes.
	 */
	public static String unescape(String text) {
		if (text == null) {
			return null;
		}
		String unescaped = text.trim();
		for (char c : UNSAFE.toCharArray()) {
			unescaped = unescaped.replace(encode(c), String.valueOf(c))
					.replace(encode(c).toLowerCase(), String.valueOf(c));
		}
		return unescaped;
	}

	private static String encode(char c) {
		return String.format("%%%02X", (int) c);
	}
}
