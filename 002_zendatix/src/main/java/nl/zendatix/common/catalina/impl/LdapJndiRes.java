package nl.zendatix.common.catalina.impl;

import nl.zendatix.common.catalina.LdapJndiResource;

/** base implementation of {@link LdapJndiResource} */
public class LdapJndiRes
implements LdapJndiResource
{
    /**
     * Holds a class name as plain text; nothing here checks that such a class exists.
     */
    private String mContextFactory;

    private String mUrl;

    private String mPrincipal;

    /**
     * Setters store values as given, with no trimming or checking, and null is accepted.
     */
    private String mPassword;

    private String mUserPrefix;

    private String mUserSuffix;

    /** @return current value of contextFactory */
    public String getContextFactory()
    {
        return mContextFactory;
    }

    /** sets contextFactory to the given value */
    public void setContextFactory( String pClazzName)
    {
        mContextFactory = pClazzName;
    }

    /** @return current value url */
    public String getUrl()
    {
        return mUrl;
    }

    /** sets url to the given value */
    public void setUrl( String pUrl)
    {
        mUrl = pUrl;
    }

    /** @return current value principal */
    public String getPrincipal()
    {
        return mPrincipal;
    }

    /** sets principal to the given value */
    public void setPrincipal( String pPrincipal)
    {
        mPrincipal = pPrincipal;
    }

    /** @return current value password */
    public String getPassword()
    {
        return mPassword;
    }

    /** sets password to the given value */
    public void setPassword( String password)
    {
        mPassword = password;
    }

    /** @return current value of userPrefix */
    public String getUserPrefix()
    {
        return mUserPrefix;
    }

    /** sets userPrefix to the given value */
    public void setUserPrefix( String pUserPrefix)
    {
        mUserPrefix = pUserPrefix;
    }

    /** @return current value of userSuffix */
    public String getUserSuffix()
    {
        return mUserSuffix;
    }

    /** sets userSuffix to the given value */
    public void setUserSuffix( String pUserSuffix)
    {
        mUserSuffix = pUserSuffix;
    }

    /** @return url + principal human readable */
    public String toString()
    {
            // Only url and principal go into the text; password, context factory and user
            // prefix/suffix are never printed. Null values print as "null", for example
            // "...LdapJndiRes:[url: u],[pcpl: p]."
            StringBuffer result = new StringBuffer( getClass().getName());
            result.append( ":[url: ").append( getUrl()).append( "]");
            result.append( ",[pcpl: ").append( getPrincipal()).append( "].");

            return result.toString();
    }
}
