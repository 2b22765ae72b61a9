package nl.zendatix.common.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This is an utility-class and all methods are static-methods.
 * This class helps to edit text and helps to check against Strings used. 
 * 
 *  
 */
public abstract class Text 
{

	/**
	 * Protected so subclasses such as RegEx log through the same logger.
	 */
	protected static Log _log = LogFactory.getLog(Text.class);

	/**
	 * "\r\n" is listed first so a CRLF pair counts as one break, not two.
	 */
	public static final String LINEBEAK_PATTERN = "\r\n|\n|\r";
	/**
	 * Also splits at <br>, <BR/> and <br /> in any letter case.
	 */
	public static final String LINEBEAK_BR_PATTERN = "\r\n|\n|\r|<[bB][rR]\\s*/?>";
	private static final String HEX_CHARSET = "UTF-8";
	/**
	 * Two hex digits per byte, matching the output of encodeHex.
	 */
	private static final Integer HEX_GRANULARITY = new Integer(2);

	/**
	 * Checks whether an Object is blank.
	 * 
	 * @param obj Object which could be empty
	 * @return true if the Object is null, otherwise depending of the content of the Object
	 * @exception IllegalArgumentException if the Object is neither a String nor a StringBuffer
	 */

	public static boolean empty (Object obj)
	{
		// Whitespace-only strings count as blank. Types other than String and StringBuffer throw
		// rather than being converted.
		if (obj == null) return true;
		else if (obj instanceof String)
		{
			return "".equals(((String) obj).trim());
		}
		else if (obj instanceof StringBuffer)
		{
			return empty(((StringBuffer) obj).toString());
		}
		else
		{
			throw new IllegalArgumentException (obj.getClass().getName() + " cannot be checked");
		}
	}

	/**
	 * Checks whether a StringBuffer is blank.
	 * 
	 * @param val input to check
	 * @return true if input is null or empty() also false
	 */
	public static boolean empty (StringBuffer val)
	{
		return val != null ? "".equals(val.toString().trim()): true;
	}


	/**
	 * Checks whether a String is blank.
	 * 
	 * @param val input to check
	 * @return true if input is null or empty() also false
	 */

	public static boolean empty (String val)
	{
		return val != null ? "".equals(val.trim()): true;
	}

	/**
	 * Checks whether a String is not blank.
	 * 
	 * @param obj input to check
	 * @return false if given obj is null or empty()
	 */

	public static boolean notEmpty (String obj)
	{
		return !empty(obj);
	}

	/**
	 * Checks whether a StringBuffer is not blank.
	 * 
	 * @param obj input to check
	 * @return false if given obj is null or empty()
	 */

	public static boolean notEmpty (StringBuffer obj)
	{
		return !empty(obj);
	}

	/**
	 * This method attaches a given item to a StringBuffer, if the given item is not blank.
	 * 
	 * @param target given StringBuffer
	 * @param item adding String
	 * @param sep separator used in case the <I>target</I> is not blank
	 */

	public static void append (StringBuffer target, Object item, Object sep)
	{
		if (target == null) throw new NullPointerException ("targetBuffer must not be null");
		// The item is tested through its toString, so any object may be passed.
		if (item == null || empty(item.toString())) return;
		// The separator is added only once the buffer has non-blank content, so the first item is
		// never prefixed.
		if (notEmpty (target)) target.append (sep);
		target.append(item);
	}

	/**
	 * This method attaches a given item to a StringBuffer with a comma as separator,
	 * if the given item is not blank.
	 * 
	 * @param target given StringBuffer
	 * @param item adding String
	 */

	public static void comma (StringBuffer target, Object item)
	{
		append(target,item,", ");
	}

	/**
	 * This method will convert multiple commas into a unique comma
	 * like: "abc,def,,,ghi, jkl ,mno" -&gt; "abc, def, ghi, jkl, mno"
	 * 
	 * @param target given String to reformat
	 * @return reformated String
	 */
	public static String fmtComma(String target)
	{
		if (target == null) return null;
		// Each run of commas with surrounding whitespace becomes one ", ", including at the ends:
		// ",a" gives ", a" and "a," gives "a, ".
		return target.replaceAll("\\s*(,\\s*)+",", ");
	}

	/**
	 * This method will convert a String into an InputStream.
	 * 
	 * @param string given String for transformation
	 * @param charsetName name of an existing charset to use during conversion
	 * @return an InputStream containing the given String
	 * @exception IOException if the input stream could not be set up
	 */

	public static InputStream string2InputStream (String string, String charsetName) throws IOException 
	{
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		// An unknown charsetName throws UnsupportedEncodingException. The whole string is encoded
		// into memory.
		OutputStreamWriter ow = new OutputStreamWriter(os,charsetName);
		ow.write(string,0,string.length());
		ow.flush();
		return new ByteArrayInputStream(os.toByteArray());
	}

    /** convert a string-representation of a date to an java.util.Date object by using the given parsePattern
     *
     * @param sDate string-representation of a date
     * @param parsePattern pattern using by java.text.SimpleDateFormat
     * @return java.util.Date object or null in case of invalid input
     *
     * @exception ParseException in case the pattern does not match the string
     */
    public static Date string2Date(String sDate, String parsePattern) throws ParseException {
        if (empty(sDate) || empty(parsePattern)) {
            _log.debug("caught invalid(null/empty) parameter");
            return null;
        }
        Date date = null;
        // A new SimpleDateFormat per call, since its instances are not thread-safe. parse reads
        // from the start and may leave trailing text unread.
        SimpleDateFormat sdf = new SimpleDateFormat(parsePattern);
        try {
            date = sdf.parse(sDate);
        } catch (ParseException pE) {
            _log.info("failed to parse date " + sDate, pE);
            throw pE;
        }
        return date;
    }

    /** convert a java.util.Date object back into its string-representation
     * 
     * @param date java.util.Date object
     * @param pattern pattern used by java.text.SimpleDateFormat
     * @return string-representation of java.util.Date object or null, in case that date is null
     * 
     * @see string2Date
     */
    public static String date2String(Date date,String pattern) {
		// The pattern is compiled before the null check, so an invalid pattern throws even for a
		// null date.
		SimpleDateFormat sdf = new SimpleDateFormat(pattern);
		if (date == null) return null;
		return sdf.format(date);
	}

	/**
	 * This method will encapsulate a String with a second String.
	 * 
	 * @param target input String
	 * @param clamp contains the text which will encapsulate the input String
	 * @return target will be returned as a StringBuffer which contains the target-String with on left side and one on the right side the clamp
	 */

	public static StringBuffer clamp (Object target, Object clamp)
	{
		if (target == null) target = new String();
		if (clamp == null) clamp = new String();

		// A StringBuffer target is changed in place and returned. Other objects are copied through
		// toString, and a null target or clamp acts as empty: clamp("x", "'") gives "'x'".
		StringBuffer result = target instanceof StringBuffer ? (StringBuffer) target : new StringBuffer (target.toString());
		result.insert(0,clamp);
		result.append (clamp);
		return result;
	}

	/**
	 * This method calls the <CODE>clamp</CODE>-method with ' as second parameter.
	 * 
	 * @see clamp (Object  target, Object  clamp)
	 */

	public static StringBuffer quote (Object target)
	{
		return clamp(target,"'");
	}

	/**
	 * This method calls the <CODE>clamp</CODE>-method with " as second parameter.
	 * 
	 * @see clamp (Object  target, Object  clamp)
	 */

	public static StringBuffer dquote (Object target)
	{
		return clamp(target,"\"");
	}
	
	/**
	 * This method substitutes an existing String with a substring from the start position to the end position.
	 * @param src input
	 * @param from begin position
	 * @param to end position
	 * @return substring from begin position to the end position
	 */
	public static String subString(String src, int from, int to) {
		if (src == null) return null;
		int len = src.length();
		// A to outside 1..length means the end. A from at or past the end becomes length-1, so
		// subString("abc", 5, 0) gives "c". A negative from, a from after to, or an empty src
		// still throws.
		to = to <= len && to > 0 ? to : len;
		from = from >= len ? len -1 : from;
		return src.substring(from,to);
	}
	
	/**
	 * <p>This method substitutes an existing String with a substring from the start position to the end position.
	 * If the substring exceeds the given length the tail will be added onto the sub string.</p>
	 *
	 * @param src input
	 * @param from begin position
	 * @param len length of the string
	 * @param tail attached in case src is longer than given length
	 * @return substring from begin position to the end position
	 * @exception StringIndexOutOfBoundsException if the tail has to be attached and len is not larger than the length of tail
	 */
	public static String limitString(String src, int from, int len, String tail) {
		if (src == null) return null;
		int srclen = src.length();
		int taillen = tail != null ? tail.length() : 0;
		// Example: limitString("abcdefgh", 0, 5, "...") cuts at 5, keeps 2 characters and appends
		// the tail, giving "ab...". The result is never longer than len.
		int to = from + len;
		to = to <= srclen && to > 0 ? to : srclen;
		
		String result = null;
		// The tail is added only when text is actually cut, and a blank tail is ignored.
		if (srclen > to && notEmpty(tail)) {
			if (len <= taillen) throw new StringIndexOutOfBoundsException("destined length must be larger than tail.length");
			StringBuffer result2 = new StringBuffer(subString(src,from,to-taillen));
			result2.append(tail);
			result = result2.toString();
		} else result = subString(src,from,to);
		return result;
	}

	/**
	 * This method searches a sub-string within a string which is limited by a start- and a finish-string.
	 * 
	 * @param src input
	 * @param begin begin limiter
	 * @param end end limiter
	 * @return null if begin or end does not exist, otherwise the sub-string limited by begin- and end-string
	 */
	public static String subString (String src, String begin, String end) {
		// Returns null when begin or end is missing. End is searched from the start of begin, not
		// after it.
		int from = src.indexOf(begin);
		int to = src.indexOf(end,from);
		String result = null;
		if (from >= 0 && to >= 0) result = subString (src,from + begin.length(),to);
		return result;
	}

	/**
	 * This method splits a string into a collection over and around
	 * every occurance of one of the characters which match the <I>LINEBEAK_Pattern</I>.
	 * 
	 * @param src input
	 * @return Collection filled with every fragment of the splitted string
	 * 
	 * @see LINEBEAK_PATTERN
	 * @see LINEBEAK_BR_PATTERN
	 */
	public static Collection toLines(String src) {
		// String.split drops trailing empty strings: "a\n\nb\n" gives [a, , b]. The returned list
		// is fixed-size, and a null src throws.
		String[] lines = src.split(Text.LINEBEAK_PATTERN);
		return Arrays.asList(lines);
	}

	/**
	 * works like toLines(String) but also splits at &lt;br&gt;-tags
	 * 
	 * @see toLines(String)
	 */
	public static Collection toLinesBr(String src) {
		String[] lines = src.split(Text.LINEBEAK_BR_PATTERN);
		return Arrays.asList(lines);
	}

	/**
	 * This method checks the input agains a couple of well-known Strings
	 * which will push the boolean toggle.
	 * That are:
	 * <PRE>
	 * true, yes, y, on, enabled, 1
	 * </PRE> 
	 * 
	 * @param val input
	 * @return true if the <I>val</I> matches any of the known true-Strings
	 */
	public static boolean toBool(String val) {
		// Null, blank and any unlisted value give false. Matching is trimmed and case-insensitive.
		if (empty(val)) return false;
		val = val.trim();
		boolean result = val.equalsIgnoreCase("true") ||
						val.equalsIgnoreCase("yes") ||
						val.equalsIgnoreCase("y") ||
						val.equalsIgnoreCase("on") ||
						val.equalsIgnoreCase("enabled") ||
						val.equalsIgnoreCase("1");
		return result;
	}

	/**
	 * This method will encode some special characters of a string
	 * either to their corresponding HTML entity or to their percent-encoding.
	 * 
	 * @param val input which will be converted
	 * @param dec if true the input will be converted with HTML entities, otherwise percent-encoded
	 * @return converted input as String
	 */
	public static String escapeHtml (String val, boolean dec) {
		if (dec) {
			// '&' is replaced first so the entities added below are not escaped again.
			val = val.replace("&","&amp;");
			val = val.replace(">","&gt;");
			val = val.replace("<","&lt;");
			val = val.replace("\"","&quot;");
			val = val.replace("'","&apos;");
			val = val.replace("\u221a\u00ba","&uuml;");
			val = val.replace("\u221a\u00fa","&Uuml;");
			val = val.replace("\u221a\u00a7","&auml;");
			val = val.replace("\u221a\u00d1","&Auml;");
			val = val.replace("\u221a\u2202","&ouml;");
			val = val.replace("\u221a\u00f1","&Ouml;");
			val = val.replace("\u00ac\u00a9","&copy;");
			val = val.replace("\u00ac\u00c6","&reg;");
		} else {
			// '%' is replaced first so the escapes added below are not encoded again.
			val = val.replace("%","%25");
			val = val.replace("&","%26");
			val = val.replace(">","%3E");
			val = val.replace("<","%3C");
			val = val.replace("\"","%22");
			val = val.replace("'","%27");
			val = val.replace("\u221a\u00d1","%C4");
			val = val.replace("\u221a\u00f1","%D6");
			val = val.replace("\u221a\u00fa","%DC");
			val = val.replace("\u221a\u00a7","%E4");
			val = val.replace("\u221a\u2202","%F6");
			val = val.replace("\u221a\u00ba","%FC");
			val = val.replace("\u00ac\u00a9","%A9");
			val = val.replace("\u00ac\u00c6","%AE");
			val = val.replace("\u201a\u00c7\u00a8","%80");
			val = val.replace("$","%24");
			val = val.replace("#","%23");
		}
		return val;
	}

	/**
	 * This method encodes a string into the XML entity notation.
	 * 
	 * @param val input
	 * @return the transformed VAL using the entity notation
	 */
	public static String escapeXml (String val) {
		// '&' goes first so the entities added below are not escaped again.
		val = val.replace("&","&amp;");
		val = val.replace(">","&gt;");
		val = val.replace("<","&lt;");
		val = val.replace("\"","&quot;");
		val = val.replace("'","&apos;");
		return val;
	}

	/**
	 * This method transforms a given unencoded String into a hex-number based notation.
	 * 
	 * @param unencoded ByteString which will be transformed
	 * @return transformed hex-string
	 * 
	 * @see decodeHex(String hex, Integer granularity)
	 * @see decodeHex(String hex)
	 */

	public static String encodeHex (String unencoded)
	{
		StringBuffer encoded = null;
		try
		{
			// Multibyte characters give several hex pairs: "é" gives "c3a9". UTF-8 is always
			// supported by the platform, so the catch below is not expected to run.
			byte bytes[] = unencoded.getBytes(HEX_CHARSET);
			encoded = new StringBuffer();
			for (int ii=0; ii<bytes.length; ii++)
			{
				Byte bval = bytes[ii];
				// Masking with 0xff reads the byte as unsigned. A negative byte would otherwise
				// print as eight digits, such as "ffffffc3".
				Integer ival = bval.intValue() & 0xff;
				String hex = Integer.toHexString(ival);
				// keep two digits per byte
				if (hex.length() < 2) encoded.append('0');
				encoded.append(hex);
			}
		}
		catch (UnsupportedEncodingException ueE)
		{
			_log.error("failed to encode string2hex " + unencoded, ueE);
		}

		return encoded.toString();
	} 

	/**
	 * This method decodes a Hex-based text into a string of bytes.
	 * 
	 * @return decoded ByteString from a given hex-String
	 * @exception IllegalArgumentException in case granularity and string length dont match
	 * @param hex String which contains the hex-values to be reverted
	 * @param granularity normally this will be HEX_GRANULARITY, which is two
	 * 
	 * @see HEX_GRANULARITY
	 */

	public static String decodeHex (String hex, Integer granularity)
	{
		// The length must be a multiple of granularity. A granularity of 0 throws
		// ArithmeticException, and non-hex chunks throw NumberFormatException.
		if (hex.length() % granularity != 0) throw new IllegalArgumentException ("string legth and granularity do not match");
	
		String result = null;
		byte[] bytes = new byte[hex.length() / granularity];

		int ii=0;
		int nn = 0;
		while (ii< hex.length())
		{
			String hval = hex.substring(ii,ii + granularity);
			// The "#" prefix makes Integer.decode read the chunk as hex, so "c3" gives 195.
			Integer ival = Integer.decode("#" + hval);
			// byteValue keeps the low 8 bits, so 195 becomes -61, the same byte as 0xC3.
			Byte bval = ival.byteValue();
			bytes[nn] = bval;
			ii += granularity; nn++;
		}

		try
		{
			result = new String (bytes, HEX_CHARSET);
		}
		catch (UnsupportedEncodingException ueE)
		{
			_log.error("failed to encode hex-string " + hex, ueE);
		}
		return result;
	}

	/**
	 * This method calls the <I>decodeHex</I>-method with granularity set to two.
	 * 
	 * @see decodeHex(String hex, Integer granularity)
	 * @see HEX_GRANULARITY
	 */

	public static String decodeHex (String hex)
	{
		return decodeHex (hex, HEX_GRANULARITY);
	}

	/**
	 * This method reverts a string.
	 * If the given string is blank, null will be returned.
	 * 
	 * @param target string to revert
	 * @return reverted string
	 */

	public static String reverse (String target)
	{
		// Blank input, including whitespace-only, gives null rather than an empty string.
		if (empty(target)) return null;

		StringBuffer result = new StringBuffer();
		// nn stays one ahead of ii, so each step appends one char. Surrogate pairs come out
		// swapped.
		for (int ii=target.length()-1, nn=target.length(); ii>=0; ii--,nn--)
		{
			result.append(target.substring(ii,nn));
		}

		return result.toString();
	}

}
