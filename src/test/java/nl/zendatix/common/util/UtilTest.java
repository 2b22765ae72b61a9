/*
 * These checks cover the static text, list, regex and tag helpers. Each one feeds in small literal
 * inputs and compares exact outputs, so the expected strings record how the helpers treat blanks,
 * nulls, separators and escaping. The tests share no state and need no setup.
 */
package nl.zendatix.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Vector;

import nl.zendatix.common.util.tag.Tag;

import org.junit.Test;

public class UtilTest {

	@Test
	public void textRules() {
		// Whitespace-only text counts as empty both as a String and through the Object overload
		// with a StringBuffer.
		assertTrue(Text.empty(" \t") && Text.empty((Object) new StringBuffer(" ")));
		StringBuffer buf = new StringBuffer();
		// append skips blank and null values and puts the separator only between real values, so
		// of the four calls only "a" and "b" remain: "a, b".
		Text.append(buf, " ", ", ");
		Text.append(buf, "a", ", ");
		Text.append(buf, null, ", ");
		Text.append(buf, "b", ", ");
		assertEquals("a, b", buf.toString());
		// Empty entries between commas are dropped and the remaining ones are trimmed.
		assertEquals("a, b, c", Text.fmtComma("a,,, b ,c"));
		assertEquals("mid", Text.subString("[mid]", "[", "]"));
		// A missing closing mark gives null rather than the rest of the text.
		assertNull(Text.subString("[mid", "[", "]"));
		// The limit includes the suffix: with a limit of 5 and "...", two characters are kept,
		// giving "ab...". Text of 5 characters or fewer is returned unchanged.
		assertEquals("ab...", Text.limitString("abcdefgh", 0, 5, "..."));
		assertEquals("abc", Text.limitString("abc", 0, 5, "..."));
		assertTrue(Text.toBool(" Yes ") && Text.toBool("1") && !Text.toBool("no"));
		// An existing entity is escaped again: its '&' becomes "&amp;", so "&lt;" turns into
		// "&amp;lt;".
		assertEquals("&amp;lt;&lt;&apos;", Text.escapeXml("&lt;<'"));
		// With false, '%' and '&' are percent-encoded, so "%26&" becomes "%2526%26".
		assertEquals("%2526%26", Text.escapeHtml("%26&", false));
		// The hex is taken over the UTF-8 bytes: é is c3 a9 and the newline is 0a.
		assertEquals("c3a90a", Text.encodeHex("\u00e9\n"));
		assertEquals("\u00e9\n", Text.decodeHex("c3a90a"));
		assertEquals("cba", Text.reverse("abc"));
		assertNull(Text.reverse(" "));
		// Both \r\n and \n end a line, an empty middle line is kept, and nothing follows the final
		// newline.
		assertEquals(Arrays.asList("a", "", "b"), Text.toLines("a\r\n\nb\n"));
		// The break tag is matched regardless of case and of a trailing slash or space.
		assertEquals(3, Text.toLinesBr("a<BR/>b<br >c").size());
	}

	@Test
	public void registerRules() {
		// ';', ',' and '|' all split the text, blanks are dropped, and "a" is dropped as a repeat
		// of "A", which shows duplicates are compared without regard to case.
		assertEquals(Arrays.asList("A", "b"), Register.toList("A; b ,a| ;"));
		// With the separator pattern given, only ';' splits, so "x y" stays whole.
		assertEquals(Arrays.asList("x y", "z"), Register.toList("x y;z", "[;]"));
		assertEquals("a; b", Register.toString(Arrays.asList("a", null, " ", "b"), "; "));
		assertEquals("", Register.toString(null));
		assertEquals(0, Register.toArray(" ").length);
		// notEmpty must not consume an element: the single element is still returned afterwards.
		Enumeration<String> en = new Vector<String>(Collections.singleton("x")).elements();
		assertTrue(Register.notEmpty(en));
		assertEquals("x", en.nextElement());
		assertTrue(Register.empty(en));
		// null sorts after any non-null value, and two nulls compare equal.
		assertEquals(-1, Register.compareToNull("a", null));
		assertEquals(1, Register.compareToNull(null, "a"));
		assertEquals(0, Register.compareToNull(null, null));
		assertTrue(Register.compareToNull("a", "b") < 0);
	}

	@Test
	public void regExLinks() {
		// The trailing comma after the bare www link is not part of the link.
		assertEquals(Arrays.asList("http://a.org/x?y=1", "www.b.com"),
			RegEx.parseLinks("see http://a.org/x?y=1 and\nwww.b.com, or none"));
		assertTrue(RegEx.parseLinks(" ").isEmpty());

		// toHtmlLinks escapes '<' and '>', turns addresses into mailto links, and ends every line
		// with \n. A trailing period stays in the link text but is left out of the href.
		assertEquals("go <a href='http://a.org/x'>http://a.org/x.</a>\n"
			+ "&lt;b&gt; <a href='mailto:jo@a.org'>jo@a.org</a>\n"
			+ "plain\n",
			RegEx.toHtmlLinks("go http://a.org/x.\n<b> jo@a.org\nplain"));
		assertEquals("see <a href='http://www.a.org'>http://www.a.org</a> now\n",
			RegEx.toHtmlLinks("see www.a.org now"));
		// Every newline becomes "<br />", and one more is added at the end.
		assertEquals("a<br />b<br />", RegEx.plain2Html("a\nb"));
		assertEquals("a_b_c", RegEx.convertFilename("a b:c"));
	}

	@Test
	public void regExMatchOrBit() {
		// The expected results depend on both the boolean flag and the operand order. The Integer
		// case covers the numeric overload, and a '2' in the pattern must raise
		// IllegalArgumentException.
		assertTrue(RegEx.matchOrBit("0110", "10", true));
		assertFalse(RegEx.matchOrBit("1001", "10", false));
		assertTrue(RegEx.matchOrBit("10", "0110", false));
		assertFalse(RegEx.matchOrBit("0101", "1010", true));
		assertTrue(RegEx.matchOrBit("0?01", "?001", true));
		assertFalse(RegEx.matchOrBit("??", "01", true));
		assertTrue(RegEx.matchOrBit("100", Integer.valueOf(5), true));
		try {
			RegEx.matchOrBit("1", "2", true);
			throw new AssertionError("pattern accepted");
		} catch (IllegalArgumentException iaE) {
			// expected
		}
	}

	@Test
	public void tagRendering() {
		Tag img = new Tag("img");
		// A tag without attributes or content closes itself with no space before "/>". Once it has
		// attributes, a space comes before "/>".
		assertEquals("<img/>", img.toString());
		img.addAttribute("src", "a.png");
		img.addAttribute("width", 10);
		assertEquals("<img src=\"a.png\" width=\"10\" />", img.toString());

		Tag ul = new Tag("ul", new Tag("li", "one"));
		ul.addContent(new Tag("li", "two"));
		// Each child tag is rendered on its own line between the parent's open and close tags.
		assertEquals("<ul>\n<li>one</li>\n<li>two</li>\n</ul>", ul.toString());
		ul.setAutoIndent(true);
		assertEquals("<ul>\n\t\n<li>one</li>\n<li>two</li>\n\n</ul>", ul.toString());
		// toOpen renders only the opening tag, without children or closing tag.
		assertEquals("<ul>", ul.toOpen().toString());

		// Only the text before the space is used as the tag name, and setContent(null) removes the
		// content, so the tag renders as "<p/>".
		Tag p = new Tag("p class", "x");
		p.setContent(null);
		assertEquals("<p/>", p.toString());
	}
}
