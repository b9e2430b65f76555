/*
 * Builds a pre-sized ArrayList holding the given varargs elements.
 */
package com.pelsavio.virdroid.util;

import java.util.ArrayList;
import java.util.Collections;

public class CollectionUtil {

	public static <E> ArrayList<E> newArrayList(E... elements) {
		// Capacity is 110% of the count plus 5, so 10 elements give 16 slots.
		int capacity = (elements.length * 110) / 100 + 5;
		ArrayList<E> list = new ArrayList<E>(capacity);
		Collections.addAll(list, elements);
		return list;
	}
}
