/*
 * Getter and setter pairs for LDAP connection settings offered as a JNDI resource: context factory
 * class name, URL, principal, password, and user prefix and suffix.
 */
package nl.zendatix.common.catalina;

/** ldap connection settings offered as JNDI resource */
public interface LdapJndiResource
{
    String getContextFactory();

    void setContextFactory( String pClazzName);

    String getUrl();

    void setUrl( String pUrl);

    String getPrincipal();

    void setPrincipal( String pPrincipal);

    String getPassword();

    void setPassword( String password);

    String getUserPrefix();

    void setUserPrefix( String pUserPrefix);

    String getUserSuffix();

    void setUserSuffix( String pUserSuffix);
}
