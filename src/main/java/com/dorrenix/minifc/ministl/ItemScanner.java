package com.dorrenix.minifc.ministl;

/**
 * Walks the items of an attribute list (see Attributes) in b[begin .. end-1]. After each next()
 * that returns true the item is b[itemStart .. itemEnd-1] and separator is the index of its first
 * key-value separator, or -1 when it has none.
 */
class ItemScanner {
	int itemStart, separator, itemEnd;

	private char[] b;
	private int i, end;
	private char itemSeparator, keyValueSeparator;

	ItemScanner(char[] b, int begin, int end, char itemSeparator, char keyValueSeparator) {
		this.b = b;
		i = begin;
		this.end = end;
		this.itemSeparator = itemSeparator;
		this.keyValueSeparator = keyValueSeparator;
	}

	boolean next() {
		itemStart = i;
		separator = -1;
		int depth = 0;
		for (; i <= end; i++) {
			char c = i < end ? b[i] : itemSeparator;
			if (c == '(')
				depth++;
			else if (c == ')' && depth > 0)
				depth--;
			else if (c == keyValueSeparator && separator == -1)
				separator = i;
			else if (c == itemSeparator && (depth == 0 || i == end)) {
				itemEnd = i++;
				return true;
			}
		}
		return false;
	}
}
