package nl.zendatix.common.util;

import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * This is an utility-class and all methods are static-methods.
 * All given Objects won't be synchronized.
 * This class supports methods for Collections, Enumerations and Maps.
 * 
 */
 	
public abstract class Register 
{

    /**
     * Private and abstract together, so the class cannot be instantiated.
     */
    private Register()
    	{
	}

	/**
	 * Checks whether a Collection is blank.
	 * 
	 * @param target input to check
	 * @return true if target is null or holds no values
	 */

	public static boolean empty (Collection target)
	{
		return target == null || target.isEmpty();
	}

	/**
	 * Checks whether a Collection is not blank.
	 * 
	 * @param target input to check
	 * @return true if target holds any values
	 */

	public static boolean notEmpty (Collection target)
	{
		return !empty(target);
	}

	/**
	 * Checks whether a Map is blank.
	 * 
	 * @param target input to check
	 * @return true if target is null or holds no values
	 */

	public static boolean empty (Map target)
	{
		return target == null || target.isEmpty();
	}

        /**
         * returns the inverse result of empty()
         *
         * @param target input to check
         *
         * @see empty
         */
	public static boolean notEmpty (Map target)
	{
		return !empty(target);
	}

	public static boolean empty (Object[] target)
	{
		return target == null || target.length <= 0;
	}

	public static boolean notEmpty (Object[] target)
	{
		return !empty(target);
	}
	
	public static boolean empty (Enumeration target)
	{
		// Only hasMoreElements is called, so no element is consumed.
		return target == null || target.hasMoreElements() == false;
	}

	public static boolean notEmpty (Enumeration target)
	{
		return !empty(target);
	}

	/**
	 * This method transforms a Collection into a string
	 * 
	 * @param list Collection filled with Objects
	 * @param sep seperator used to separate the objects
	 * @return string that contains every joined entry of the Collection seperated by the sep-String
	 */

	public static String toString (Collection list, String sep)
	{
		StringBuffer result = new StringBuffer();
		// A null list gives an empty string. Text.append skips null and blank entries and places
		// sep only between kept ones: [a, null, " ", b] with ", " gives "a, b".
		if (list == null) return result.toString();
		Iterator iter = list.iterator();
                while (iter.hasNext())
		{
			Text.append(result,iter.next(),sep);
		}
		return result.toString();
	}

        /**
         * returns the result of toString(Collection, String) from list seperated by ', '
         *
         * @param list
         *
         * @see toString(Collection, String)
         */
	public static String toString (Collection list)
	{
		return toString(list,", ");
	}
	
	/**
	 * Helper method for string-parsing.
	 * 
	 * @param target string to parse
	 * @param regEx string which contains the regular expression
	 * @return parsed string as a List&lt;String&gt;
	 */
	public static List<String> toList (String target, String regEx)
	{
		// Blank input yields an empty list, never null.
		Vector<String> result = new Vector<String>();
		Vector<String> stage = new Vector<String>();
		if (Text.notEmpty(target))
		{
			// String.split drops trailing empty tokens, and a null regEx fails here.
			stage.addAll(Arrays.asList(target.split(regEx)));			
			// drop duplicates case-insensitively
			HashMap<String,String> filter = new HashMap<String,String>();
			for (int ii=0;ii<stage.size();ii++)
			{
				// Tokens are trimmed before comparison, so " a" and "a" count as duplicates.
				String cur = stage.get(ii).trim();
				if (!filter.containsKey(cur.toLowerCase())) {
					filter.put(cur.toLowerCase(),null);
					// The first spelling of a value is kept and blank tokens are skipped: "A; b
					// ,a|" gives [A, b].
					if (!Text.empty(cur)) result.add(cur);
				}
			}
		}
		return result;
	}

	private static final String SPLIT_REGEX = "[,;|]";
        /**
         * This method splits an input-string by a fixed list of seperators (regular expression)
         * <PRE>
         * "[,;|]"
         * </PRE>
         *
         * @param string input-string
         * @return an Vector&lt;String&gt; which contains the split elements
         */
	public static List<String> toList (String string)
	{
		return toList(string,SPLIT_REGEX);
	}

	public static <T>List<T> toList (T[] objArr)
	{
		// Null stays null. Otherwise the list is fixed-size and writes through to the array.
		return objArr == null ? null : Arrays.asList(objArr);	
	}

	/**
	 * method as <I>toList</I> but returning an array
	 * 
	 * @param target string to parse
	 * @param regEx string which contains the regular expression
	 * 
	 * @see toList(String target, String regEx)
	 */
	public static String[] toArray (String target, String regEx)
	{
		List<String> list = toList(target,regEx);
		// Never null: blank input gives an empty array.
		String[] result = list.toArray(new String[0]);
		return result;
	}

	public static String[] toArray (String target)
	{
		return toArray(target,SPLIT_REGEX);
	}

	/**
	 * This method compares two Objects which could be null
	 * 
	 * @param val0 Object 1
	 * @param val1 Object 2
	 * @return 0 if Object 1 and Object 2 are null
	 * 			-1 if Object 2 is null
	 * 			1 if Object 1 is null
	 * 			<p>in any other case the result of Object 1's compareTo-method
	 * 			</p>
	 * 
	 * @see compareTo(Object)
	 */
	public static int compareToNull (Comparable val0, Comparable val1)
	{
		// Nulls sort after non-null values: compareToNull("a", null) is -1, compareToNull(null,
		// "a") is 1.
		int result = val0 != null ? val1 != null ? val0.compareTo(val1) : -1 : val1 == null ? 0 : 1;
		return result;
	}
}
