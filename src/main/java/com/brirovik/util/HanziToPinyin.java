/*
 * Turns a string into one Token per char, using ICU Han-to-Latin then Latin-to-ASCII
 * transliteration through one shared, lazily made instance.
 */
package com.brirovik.util;

import android.icu.text.Transliterator;

import java.util.ArrayList;

/**
 * 汉字转拼音：每个汉字得一个拼音 Token（type 为 PINYIN），其余字符原样成 Token。
 */
public class HanziToPinyin {

	public static class Token {
		public static final int LATIN = 1;
		public static final int PINYIN = 2;
		public static final int UNKNOWN = 3;

		public int type;
		public String source;
		public String target;

		public Token(int type, String source, String target) {
			this.type = type;
			this.source = source;
			this.target = target;
		}
	}

	private static HanziToPinyin instance;
	private final Transliterator transliterator = Transliterator.getInstance("Han-Latin; Latin-Ascii");

	public static synchronized HanziToPinyin getInstance() {
		if (instance == null) {
			instance = new HanziToPinyin();
		}
		return instance;
	}

	public ArrayList<Token> get(String input) {
		ArrayList<Token> tokens = new ArrayList<Token>();
		// Null input gives an empty list rather than an exception.
		if (input == null) {
			return tokens;
		}
		// Works per UTF-16 char, so a character outside the basic plane yields two UNKNOWN tokens,
		// one per surrogate.
		for (int i = 0; i < input.length(); i++) {
			String c = input.substring(i, i + 1);
			// A Han char becomes a PINYIN token whose target is its transliteration, trimmed and
			// upper-cased. Any other char below 128 becomes LATIN and the rest become UNKNOWN,
			// both with target equal to source.
			if (Character.UnicodeScript.of(c.charAt(0)) == Character.UnicodeScript.HAN) {
				tokens.add(new Token(Token.PINYIN, c, transliterator.transliterate(c).trim().toUpperCase()));
			} else {
				tokens.add(new Token(c.charAt(0) < 128 ? Token.LATIN : Token.UNKNOWN, c, c));
			}
		}
		return tokens;
	}
}
