package nl.zendatix.common.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.apache.oro.text.perl.Perl5Util;
import org.apache.oro.text.regex.MatchResult;

/**
 * This is an utility-class. All methods are static-methods. 
 * This class provides methods for working with regular expression.
 *  
 */

public abstract class RegEx extends Text {
	/**
	 * Perl5 syntax with slash delimiters, as Perl5Util expects. Group 1 is the whole link, which
	 * must start with a scheme followed by "://" or with "www".
	 */
	private static final String URL_PATTERN = "/((((\\w+):\\/\\/)|www)+[-_~:\\w\\d\\.\\/\\?&=#]+)/";
	/**
	 * Java regex alternation: each whitespace character, '*', ':', '/', '|', '<' and '>' is
	 * replaced on its own.
	 */
	private static final String FILE_PATTERN = "\\s|\\*|:|/|\\||<|>";

	/**
	 * This method finds links within a given text, each found link will be stored within a List.
	 * 
	 * @param text input
	 * @return all found links as List&lt;String&gt;
	 */
	public static List<String> parseLinks(String text) {
		// Blank text yields an empty list, never null.
		Vector<String> result = new Vector<String>();
		if (empty(text)) return result;
		Perl5Util perl = new Perl5Util();
		Collection<String> lines = new ArrayList<String>();
		// Splits at single whitespace characters, so each token is tested on its own and gives at
		// most one link. A link can never contain spaces.
		perl.split(lines,"/\\s/",text);
		
		MatchResult matchResult = null;
		String link = null;
		Iterator<String> iter = lines.iterator();
		String line = null;
		while (iter.hasNext()) {
			line = iter.next();
			if (perl.match(URL_PATTERN,line)) {
				matchResult = perl.getMatch();
				link = matchResult.group(1).trim();
				result.add(link);
			}
		}		
		return result;
	}
	
	public static String plain2Html(String plain) {
		String result = null;
		// Links are built before line breaks. toHtmlLinks escapes angle brackets, so "<br />" tags
		// added first would be escaped. It also rejoins lines with "\n" for the next step to
		// convert.
		result = toHtmlLinks(plain);
		result = toHtmlLinebreaks(result);
		return result;
	}
	
	public static String toHtmlLinebreaks(String plain) {
		String result = null;
		// Null or blank input is returned unchanged.
		if (empty(plain)) return plain;
		result = plain.replaceAll(LINEBEAK_PATTERN,"<br />");		
		return result;
	}
	
	
	/**
	* This method transforms a plain text into a text, which contains html links.
	*
	* @param plain input
	* @return plain text with converted links
	*/
	public static String toHtmlLinks(String plain) {
		StringBuffer result = new StringBuffer();
		String line = null;
                
		if (empty(plain)) return plain;
		try {
			Perl5Util perl = new Perl5Util();
			String pattern = null;
			boolean matched = false;
			MatchResult matchResult = null;
			String match = null;
			// Angle brackets and double quotes are escaped before any tags are inserted, so only
			// the anchors added here reach the output as markup.
			Collection lines = Text.toLines(escapeTags(plain));
			
			Iterator iter = lines.iterator();
			while (iter.hasNext()) {
				line = (String) iter.next();
				// prefix bare www-addresses with a protocol
				pattern = "/((^www|[\\s]www)\\.[-\\d\\w\\.\\/]+)/";
				if (perl.match(pattern,line)) {
					matchResult = perl.getMatch();
					match = matchResult.group(1).trim();
					match = match.replaceAll("\\/","\\\\\\/");
					line = perl.substitute("s"+pattern+ " http:\\/\\/" + match + "/",line);
				}
				pattern = "/([\\w]*:\\/\\/[:\\-_~&?=\\w\\d\\.\\/]+)/";			
				if (perl.match(pattern,line)) {
					matchResult = perl.getMatch();
					match = matchResult.group(1).trim();
					// strip trailing punctuation from the link target
					String link = perl.substitute("s/([,.;:-])$//",match);
					match = match.replaceAll("\\/","\\\\\\/");
					link = link.replaceAll("\\/","\\\\\\/");
					result.append(perl.substitute("s"+pattern+ "<a href='"+link+"'>"+match+"<\\/a>/", line + "\n"));
					matched = true;
				}
				
				pattern = "/([-_\\w\\d.]+@[-_\\w\\d.]+)/";
				if (perl.match(pattern,line)) {
					// $1 is the captured address, used for both the href and the link text.
					result.append(perl.substitute("s"+pattern+ "<a href='mailto:$1'>$1<\\/a>/", line + "\n"));
					matched = true;		
				}
							
				// A line without any hit is copied once. The flag is reset for the next line.
				if (!matched) {
					result.append(line).append("\n");
				}
				matched = false;
			}
		} catch (Exception ex) {
			// On failure the output built so far is returned, and the log names the line being
			// processed.
			_log.warn("error during converting text to links, text: "+line,ex);
		}
		return result.toString();
	}
	
	private static String escapeTags(String plain) {
		return plain.replace("<","&lt;").replace(">","&gt;").replace("\"","&quot;");
	}
	
	/**
	* This method substitutes each character within a String, which is matching 
	* the regular expression FILE_PATTERN with a underscore
	*
	* @param pFilename input
	* @return substituted String
	*/
	public static String convertFilename(String pFilename) {
		String result = null;
		if (empty(pFilename)) return pFilename;
		result = pFilename.replaceAll(FILE_PATTERN,"_");
		return result;		
	}
	
	/**
	* This method checks if both bit-patterns hold the same bit
	* on any position, ignoring wildcard positions ('?').
	*
	* @param target pattern which will be compared
	* @param bitPattern bitpattern which contains '0', '1' or '?'
	* @param adaptLength if the length of both patterns does not match,
	* 					 adaptLength set to true will result into matching length,
	* 					 false will break up further processing.
	* @return true if one bit matches
	*/
	public static boolean matchOrBit(String target, String bitPattern, boolean adaptLength) {
		if (!bitPattern.matches("[10?]*")) 
			throw new IllegalArgumentException("bitpattern must only exist of '0', '1' or '?'");
		
		String regPat = bitPattern;
		String wildcard = "?";
		String blackcard = "!";
		// The shorter string is padded on the left, so bits stay aligned at the right end. With
		// adaptLength the padding is '?', which matches anything. Otherwise it is '!': in the
		// pattern this ends the scan with false, and in the target it never equals a bit.
		int diff = target.length() - bitPattern.length();
		if (diff!=0) {
			boolean direction = diff>0;
			diff = Math.abs(diff);
			StringBuffer newTarget = new StringBuffer();
			for (int ii=0;ii<diff;ii++) {
				newTarget.append(adaptLength ? wildcard : blackcard);
			}
			if (direction) { //target is bigger
				newTarget.append(regPat);
				regPat = newTarget.toString();
			} else { //bitPattern is bigger
				newTarget.append(target);
				target = newTarget.toString();
			}
		}
		// walk reverse through target
		boolean result = false;
		// Scans from the rightmost position and returns true at the first position where both hold
		// the same 0 or 1. Example: target "0110" with pattern "10", padded to "??10", is true at
		// the last position.
		for (int ii=regPat.length()-1;ii>=0;ii--) {
			// position in map
			String mapBit = regPat.substring(ii,ii+1);
			// incompatible
			if (mapBit.equals(blackcard)) return false;
			String targetBit = target.substring(ii,ii+1);
			// any bit match
			if (mapBit.equals(wildcard) || targetBit.equals(wildcard)) continue;
			// one bit match
			if (mapBit.equals(targetBit)) return true;
		}
		return result;
	}
	
	/**
	* overloaded matchOrBit-method
	* 
	* @see matchOrBit(String target, String bitPattern, boolean adaptLength)
	*/
	public static boolean matchOrBit(String target, Integer bitPat, boolean adaptLength) {
		// The binary form has no leading zeros, so 5 gives "101". A negative value gives all 32
		// bits, and a null Integer fails on unboxing.
		String bitPattern = Integer.toBinaryString(bitPat);
		return matchOrBit(target,bitPattern,adaptLength);
	}
	
	
}
