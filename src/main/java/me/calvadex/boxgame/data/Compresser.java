/*
 * Packs a level into a short string and unpacks it again. compress run-length encodes every line
 * but the last into a word of counts and block characters. It reads that word as a base-20 or
 * base-23 number, writes it in base 36 behind a one-digit prefix naming the base, then appends the
 * last line with its spaces turned into "$". decompress reverses this for prefixes 0 to 3, meaning
 * bases 16, 17, 20 and 23, of which compress produces only 2 and 3.
 */
package me.calvadex.boxgame.data;

import java.math.BigInteger;
import java.util.IllegalFormatException;

public class Compresser {
	private static final String short23 = "0123456789abcdefghijklm";
	private static final String shortened = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";

	public static String compress(String level) {
		try {
			// The trailing "$" flushes the last run, since a run is written only when a different
			// character follows; the "$" run itself is never written.
			String flat = level.substring(0, level.lastIndexOf("\n")).replace("\n", "") + "$";
			int count = 1;
			char current = '.';
			StringBuilder builder = new StringBuilder();
			for (char c : flat.toCharArray()) {
				if (current == c) {
					count++;
				} else {
					if (count != 1) {
						builder.append(count);
					}
					builder.append(current);
					current = c;
					count = 1;
				}
			}
			// Drops the placeholder '.' written for the starting value of current.
			String digits = builder.substring(1);
			// Base 20 accepts digits and a to j, while k, l or m need base 23; any other character
			// makes BigInteger throw, and the level is returned unchanged.
			if (digits.contains("k") || digits.contains("l") || digits.contains("m")) return "3" + new BigInteger(digits, 23).toString(36) + "$" + level.substring(level.lastIndexOf("\n") + 1).replace(" ", "$");
			return "2" + new BigInteger(digits, 20).toString(36) + "$" + level.substring(level.lastIndexOf("\n") + 1).replace(" ", "$");
		} catch (Exception ignore) {
			return level;
		}
	}

	public static String decompress(String comp) throws IllegalFormatException {
		if (comp.startsWith("0")) {
			comp = comp.substring(1);
			String number = comp.substring(0, comp.indexOf('$'));
			number = new BigInteger(number, 36).toString(16);
			String count = "";
			StringBuilder builder = new StringBuilder();
			for (char c : number.toCharArray()) {
				// Digits collect a count, and the next non-digit is repeated that many times; a
				// character with no count appears once, through parse.
				if (Character.isDigit(c)) count += c; else {
					for (int n = parse(count); n > 0; n--)
						builder.append(c);
					count = "";
				}
			}
			// The grid is cut back into lines of 32 characters, then the stored last line follows
			// with "$" restored to spaces.
			return builder.toString().replaceAll(".{32}", "$0\n") + comp.substring(comp.indexOf('$') + 1, comp.length()).replace("$", " ");
		} else if (comp.startsWith("1")) {
			comp = comp.substring(1);
			String number = comp.substring(0, comp.indexOf('$'));
			number = new BigInteger(number, 36).toString(17);
			String count = "";
			StringBuilder builder = new StringBuilder();
			for (char c : number.toCharArray()) {
				if (Character.isDigit(c)) count += c; else {
					for (int n = parse(count); n > 0; n--)
						builder.append(c);
					count = "";
				}
			}
			return builder.toString().replaceAll(".{32}", "$0\n") + comp.substring(comp.indexOf('$') + 1, comp.length()).replace("$", " ");
		} else if (comp.startsWith("2")) {
			comp = comp.substring(1);
			String number = comp.substring(0, comp.indexOf('$'));
			number = new BigInteger(number, 36).toString(20);
			String count = "";
			StringBuilder builder = new StringBuilder();
			for (char c : number.toCharArray()) {
				if (Character.isDigit(c)) count += c; else {
					for (int n = parse(count); n > 0; n--)
						builder.append(c);
					count = "";
				}
			}
			return builder.toString().replaceAll(".{32}", "$0\n") + comp.substring(comp.indexOf('$') + 1, comp.length()).replace("$", " ");
		} else if (comp.startsWith("3")) {
			comp = comp.substring(1);
			String number = comp.substring(0, comp.indexOf('$'));
			number = new BigInteger(number, 36).toString(23);
			String count = "";
			StringBuilder builder = new StringBuilder();
			for (char c : number.toCharArray()) if (Character.isDigit(c)) count += c; else {
				for (int n = parse(count); n > 0; n--) builder.append(c);
				count = "";
			}
			return builder.toString().replaceAll(".{32}", "$0\n") + comp.substring(comp.indexOf('$') + 1, comp.length()).replace("$", " ");
		} else throw new RuntimeException("Unsupported Code '" + comp.charAt(0) + "' from data :" + comp);
	}

	private static String toShortenedString(BigInteger x, String alphabet) {
		StringBuilder builder = new StringBuilder();
		char[] alph = alphabet.toCharArray();
		BigInteger alplen = BigInteger.valueOf(alph.length);
		while (true) {
			builder.append(alph[x.mod(alplen).intValue()]);
			x = x.divide(alplen);
			if (x.equals(BigInteger.ZERO)) return builder.reverse().toString();
		}
	}

	private static BigInteger fromShortenedString(String x, String alphabet) {
		BigInteger bx = BigInteger.ZERO;
		for (char c : x.toCharArray()) bx = bx.multiply(BigInteger.valueOf(alphabet.length())).add(BigInteger.valueOf(alphabet.indexOf(c)));
		return bx;
	}

	private static int parse(String count) {
		try {
			// An empty or null count means one, and an unreadable count falls back to one after
			// the stack trace is printed.
			return ((count != null) && !(count.equalsIgnoreCase("")) ? Integer.parseInt(count) : 1);
		} catch (Exception e) {
			e.printStackTrace();
			return 1;
		}
	}
}
