/*
 * Stand-in for org.delaman.ldap.DamlrPerson of the DAMLR LDAP library, which no package registry
 * serves. It is a DirContext that only carries the person's attributes, so that binding it
 * through JNDI stores an ordinary LDAP entry of object class damlrPerson (the directory's schema
 * must know that class and its attributes). Every other DirContext operation is not supported.
 */
package org.delaman.ldap;

import java.util.Hashtable;

import javax.naming.Binding;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameClassPair;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

public class DamlrPerson implements DirContext {

	private final Attributes mAttributes = new BasicAttributes(true);

	public DamlrPerson() {
		BasicAttribute oc = new BasicAttribute("objectClass", "top");
		oc.add("damlrPerson");
		mAttributes.put(oc);
	}

	private void set(String name, String value) {
		if (value == null) {
			mAttributes.remove(name);
		} else {
			mAttributes.put(name, value);
		}
	}

	public void setUserID(String val) { set("uid", val); }
	public void setDamlrPersonHostingInstitute(String val) { set("damlrPersonHostingInstitute", val); }
	public void setGivenName(String val) { set("givenName", val); }
	public void setSurname(String val) { set("sn", val); }
	public void setMail(String val) { set("mail", val); }

	public Attributes getAttributes(String name) throws NamingException {
		if (!name.isEmpty()) {
			throw new OperationNotSupportedException(name);
		}
		return (Attributes) mAttributes.clone();
	}

	public Attributes getAttributes(Name name) throws NamingException {
		return getAttributes(name.toString());
	}

	private static <T> T unsupported() throws NamingException {
		throw new OperationNotSupportedException("DamlrPerson only carries attributes");
	}

	public Attributes getAttributes(Name name, String[] ids) throws NamingException { return unsupported(); }
	public Attributes getAttributes(String name, String[] ids) throws NamingException { return unsupported(); }
	public void modifyAttributes(Name name, int op, Attributes a) throws NamingException { unsupported(); }
	public void modifyAttributes(String name, int op, Attributes a) throws NamingException { unsupported(); }
	public void modifyAttributes(Name name, ModificationItem[] mods) throws NamingException { unsupported(); }
	public void modifyAttributes(String name, ModificationItem[] mods) throws NamingException { unsupported(); }
	public void bind(Name name, Object obj, Attributes a) throws NamingException { unsupported(); }
	public void bind(String name, Object obj, Attributes a) throws NamingException { unsupported(); }
	public void rebind(Name name, Object obj, Attributes a) throws NamingException { unsupported(); }
	public void rebind(String name, Object obj, Attributes a) throws NamingException { unsupported(); }
	public DirContext createSubcontext(Name name, Attributes a) throws NamingException { return unsupported(); }
	public DirContext createSubcontext(String name, Attributes a) throws NamingException { return unsupported(); }
	public DirContext getSchema(Name name) throws NamingException { return unsupported(); }
	public DirContext getSchema(String name) throws NamingException { return unsupported(); }
	public DirContext getSchemaClassDefinition(Name name) throws NamingException { return unsupported(); }
	public DirContext getSchemaClassDefinition(String name) throws NamingException { return unsupported(); }
	public NamingEnumeration<SearchResult> search(Name name, Attributes match, String[] ret) throws NamingException { return unsupported(); }
	public NamingEnumeration<SearchResult> search(String name, Attributes match, String[] ret) throws NamingException { return unsupported(); }
	public NamingEnumeration<SearchResult> search(Name name, Attributes match) throws NamingException { return unsupported(); }
	public NamingEnumeration<SearchResult> search(String name, Attributes match) throws NamingException { return unsupported(); }
	public NamingEnumeration<SearchResult> search(Name name, String filter, SearchControls c) throws NamingException { return unsupported(); }
	public NamingEnumeration<SearchResult> search(String name, String filter, SearchControls c) throws NamingException { return unsupported(); }
	public NamingEnumeration<SearchResult> search(Name name, String filter, Object[] args, SearchControls c) throws NamingException { return unsupported(); }
	public NamingEnumeration<SearchResult> search(String name, String filter, Object[] args, SearchControls c) throws NamingException { return unsupported(); }
	public Object lookup(Name name) throws NamingException { return unsupported(); }
	public Object lookup(String name) throws NamingException { return unsupported(); }
	public void bind(Name name, Object obj) throws NamingException { unsupported(); }
	public void bind(String name, Object obj) throws NamingException { unsupported(); }
	public void rebind(Name name, Object obj) throws NamingException { unsupported(); }
	public void rebind(String name, Object obj) throws NamingException { unsupported(); }
	public void unbind(Name name) throws NamingException { unsupported(); }
	public void unbind(String name) throws NamingException { unsupported(); }
	public void rename(Name oldName, Name newName) throws NamingException { unsupported(); }
	public void rename(String oldName, String newName) throws NamingException { unsupported(); }
	public NamingEnumeration<NameClassPair> list(Name name) throws NamingException { return unsupported(); }
	public NamingEnumeration<NameClassPair> list(String name) throws NamingException { return unsupported(); }
	public NamingEnumeration<Binding> listBindings(Name name) throws NamingException { return unsupported(); }
	public NamingEnumeration<Binding> listBindings(String name) throws NamingException { return unsupported(); }
	public void destroySubcontext(Name name) throws NamingException { unsupported(); }
	public void destroySubcontext(String name) throws NamingException { unsupported(); }
	public Context createSubcontext(Name name) throws NamingException { return unsupported(); }
	public Context createSubcontext(String name) throws NamingException { return unsupported(); }
	public Object lookupLink(Name name) throws NamingException { return unsupported(); }
	public Object lookupLink(String name) throws NamingException { return unsupported(); }
	public NameParser getNameParser(Name name) throws NamingException { return unsupported(); }
	public NameParser getNameParser(String name) throws NamingException { return unsupported(); }
	public Name composeName(Name name, Name prefix) throws NamingException { return unsupported(); }
	public String composeName(String name, String prefix) throws NamingException { return unsupported(); }
	public Object addToEnvironment(String propName, Object propVal) throws NamingException { return unsupported(); }
	public Object removeFromEnvironment(String propName) throws NamingException { return unsupported(); }
	public Hashtable<?, ?> getEnvironment() throws NamingException { return unsupported(); }
	public void close() throws NamingException { }
	public String getNameInNamespace() throws NamingException { return unsupported(); }
}
