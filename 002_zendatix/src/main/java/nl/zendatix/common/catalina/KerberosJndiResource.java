package nl.zendatix.common.catalina;

/** kerberos settings offered as JNDI resource */
public interface KerberosJndiResource
{
    String getKdc();

    void setKdc( String pKey);

    String getRealm();

    void setRealm( String pRealm);
}
