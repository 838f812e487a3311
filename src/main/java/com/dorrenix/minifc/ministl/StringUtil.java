package com.dorrenix.minifc.ministl;

public class StringUtil {
	/**
	 * Plain concatenation: the directory ends with '/' when one is meant, and ("/gui/movie",
	 * "1.gif") gives "/gui/movie1.gif". Asset paths do not resolve "..", so a "dir/../" step is
	 * dropped here: "/scenes/Yukon/../common/a.gif" gives "/scenes/common/a.gif".
	 */
	public static String makeFullResourceName(String dirOrCategory, String path) {
		String name = dirOrCategory + path;
		int up;
		while ((up = name.indexOf("/../")) > 0)
			name = name.substring(0, name.lastIndexOf('/', up - 1) + 1) + name.substring(up + 4);
		return name;
	}

	/**
	 * The parts between separators, each a new StrBuf owned by the caller; "a;;b" gives "a", ""
	 * and "b".
	 */
	public static StrBuf[] split(StrBuf s, char separator) {
		int count = 1;
		for (int i = 0; i < s.length(); i++) {
			if (s.charAt(i) == separator)
				count++;
		}
		StrBuf[] parts = new StrBuf[count];
		int start = 0;
		for (int k = 0; k < count; k++) {
			int end = start;
			while (end < s.length() && s.charAt(end) != separator)
				end++;
			parts[k] = s.substring(start, end);
			start = end + 1;
		}
		return parts;
	}
}
