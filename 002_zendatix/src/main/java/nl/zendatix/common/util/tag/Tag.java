package nl.zendatix.common.util.tag;

import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.text.html.HTML;

import nl.zendatix.common.util.Text;

public class Tag extends HTML.Tag {

	/** tag border */
	public final static String OC = "<"; // open
	public final static String CC = ">"; // close
	public final static String END = "/"; // end, use like OC + END contains CC
	public final static String LINEBREAK = "\n";
	public final static String TAB = "\t";

	/** 'ident' */
	private String mID;
	/** simple attributes */
	private Collection<Attribute> mAttributes;
	/** content */
	private StringBuffer mContent;

	/** formatting option */
	private String mIndent; // content lines

	// valid HTML.Tag
	public Tag(String id) {
		super(id);
		// restrict to valid tag id
		int sep = id.indexOf(" ");
		mID = sep >= 0 ? id.substring(0, sep) : id;
	}

	/**
	 * Create for with simple content.
	 *
	 * @param  id       tag id
	 * @param  content  simple text content
	 */
	public Tag(String id, String content) {
		this(id);
		setContent(content);
	}

	/**
	 * Create for with nested content.
	 *
	 * @param  id       tag id
	 * @param  content  tags as content
	 */
	// it's virtually nested
	public Tag(String id, Tag content) {
		this(id);
		addContent(content);
	}

	/**
	 * String representation.
	 * Nested tags might be indented.
	 *
	 * @return  the tag as text
	 *
	 * @see #setIndent
	 * @see #getContent
	 * @see #toStringBuf
	 */
	@Override
	public String toString() {
        StringBuffer result = toStringBuf();
        return result.toString();
    }

    /**
     * Pretty print.
     *
     * @return  to
     *
     * @see    #toString
     */
    public StringBuffer toStringBuf() {
        StringBuffer result = toOpen(true);
		if (hasNested()) {
            boolean fmt = mIndent != null;
            if(fmt){
                result.append(LINEBREAK).append(mIndent); // leading for this tag; TABS from nested contents
            }
			result.append(mContent);
            if(fmt){
			    result.append(LINEBREAK); // closing newline
            }
			result.append(toClose());
		}
        return result;
    }

    /**
     * String representation (only the open part).
     * The close identifier is never printed inline.
     *
     * @return  open represent
     *
     * @see #toClose
     */
    public StringBuffer toOpen() {
        return toOpen(false);
    }
    /**
     * String representation (only the open part).
     *
     * @param checkClose  specifies if close id must not be used if there was a content (nested or simple) set
     * @return open represent
     *
     * @see #toClose
     */
    private StringBuffer toOpen(boolean checkClose) {
        StringBuffer result = new StringBuffer(OC); //open
		result.append(mID);
		if (mAttributes != null) { //attributes
			Iterator iter = mAttributes.iterator();
			while(iter.hasNext()) {
				Attribute att = (Attribute)iter.next();
				// att - val <space> if phrase
				result.append(" ").append(att);
			}
			result.append(" ");
		}
		if(checkClose && !hasNested()) {
			result.append(END); //close
		}
		result.append(CC); //close

        return result;
    }

	/**
	 * String representation (only the closing part).
	 *
	 * @return  <i>close</i>
	 *
	 * @see #toOpen
	 */
    //TODO: tag has attributes, constraint to no attribute if closing
    public StringBuffer toClose() {
		StringBuffer result = new StringBuffer(OC); //open
		return result.append(END).append(mID).append(CC);
	}

	/**
	 * Check for nested tags.
	 *
	 * @return  true if there is any content
	 */
	public boolean hasNested() {
		return mContent != null;
	}

	/**
	 * Access the simple attributes.
	 *
	 * @return  null if no attribute is set
	 *
	 * @uml.property  name="mAttributes"
	 */
	public Collection getAttributes() {
		return mAttributes;
	}

	/**
	 * Adds simple attribute.
	 *
	 * @param  att  a new attribute
	 */
	public void addAttribute(Attribute att) {
		if(mAttributes == null) {
			mAttributes = new Vector<Attribute>();
		}
		mAttributes.add(att);
	}

	/**
	 * Adds a new attribute for given id and object representation.
	 *
	 * @param  attName      attribute id
	 * @param  value attribute representation
	 */
	public void addAttribute(String attName, Object value) {
		addAttribute(new Attribute(attName, value));
	}

	/**
	 * Accesses the inner content as text.
	 *
	 * @return the content, null if none is set
	 */
	public String getContent() {
		return mContent != null ? mContent.toString() : null;
	}

	/**
	 * Sets content: null clears it, otherwise the text is appended.
	 *
	 * @param pContent content
	 */
	public void setContent(String pContent) {
        if(pContent == null){
            mContent = null;
            return;
        }
		addContent(pContent);
	}

	/**
	 * Adds content pendant.
	 *
	 * @param  val  additional simple content pendant
	 */
	public void addContent(String val) {
        if(val == null) return;
        if (mContent == null) {
			mContent = new StringBuffer();
		}
		// make final add
		mContent.append(val);

	}

	/**
	 * Adds a nested tag.
	 * Inserts a newline preliminary if this is the first content.
	 *
	 * @param  tag  nested tag
	 */
	public void addContent(Tag tag) {
		StringBuffer val = tag.toStringBuf();
		// first nested tag gets a leading line break
		if (Text.empty(getContent())) {
			val.insert(0, LINEBREAK);
		}
		// start new for direct follower
		val.append(LINEBREAK);
		addContent(val.toString());
	}

	/**
	 * Adds nested content.
	 * Works iterative and calls address each content pendant
	 * for it's inclusion.
	 *
	 * @param  tags  tag collection
	 *
	 * @see #addContent
	 */
	public void addContent(Collection<Tag> tags) {
        if(tags == null) return;
		Iterator<Tag> iter = tags.iterator();
		while(iter.hasNext()) {
			addContent(iter.next());
		}
	}

	/**
	 * Formatting option: indent for this tag.
	 *
	 * @return  insert raw
	 */
	public String getIndent() {
		return mIndent;
	}

	/**
	 * Formatting option: indent specifier.
	 * This is only relevant for the <i>nested tags</i> when calling
	 * toString which builds the whole tree. The easy way to indent is
	 * to call #setAutoIndent to have the default tab.<br>
	 * Note that contained content still stays untouched!
	 *
	 * @param  indent  to tag insert
	 */
	public void setIndent(String indent) {
		mIndent = indent;
	}

	/**
	 * Indent specifier.
	 * This method dispatches on #setIndent.
	 *
	 * @param  autoIndent  indent yes / no
	 *
	 * @see #setIndent
	 */
	public void setAutoIndent(boolean autoIndent) {
		setIndent(autoIndent ? TAB : null);
	}

}// end of class
