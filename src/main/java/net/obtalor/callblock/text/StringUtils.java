/*
 * Null-tolerant string helpers used to compare phone numbers and intent actions; null and
 * whitespace-only strings count as blank.
 */
package net.obtalor.callblock.text;

import java.util.Locale;

public class StringUtils {

	/**
	 * After removing whitespace, uppercasing and dropping one leading '0', true when either string
	 * contains the other: "0 301 234" and "+49301234" give "301234" inside "+49301234". A lone "0"
	 * becomes empty and so matches any non-null number.
	 */
	public static boolean isSameNumber(String num1, String num2) {
		if (num1 == null || num2 == null) {
			return false;
		}

		num1 = num1.replaceAll("[\\s\\t]", "").trim().toUpperCase(Locale.US);
		num2 = num2.replaceAll("[\\s\\t]", "").trim().toUpperCase(Locale.US);

		if (num1.startsWith("0")) {
			num1 = num1.substring(1);
		}

		if (num2.startsWith("0")) {
			num2 = num2.substring(1);
		}

		return num1.contains(num2) || num2.contains(num1);
	}

	public static boolean equalsIgnoreCaseTrimmed(String a, String b) {
		// Returns false when either side is blank, even when both are.
		if (isBlank(a) || isBlank(b)) {
			return false;
		}

		a = a.toUpperCase(Locale.US).trim();
		b = b.toUpperCase(Locale.US).trim();

		return a.equals(b);
	}

	public static boolean isBlank(String str) {
		return str == null || str.trim().length() == 0;
	}

	public static boolean isNotBlank(String str) {
		return !isBlank(str);
	}

	public static boolean containsText(String test, String contains) {
		if (test == null || contains == null) {
			return false;
		}

		return test.contains(contains);
	}

}
