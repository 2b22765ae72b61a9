package nl.zendatix.common.catalina.impl;

import nl.zendatix.common.catalina.KerberosJndiResource;

/** base implementation of {@link KerberosJndiResource} */
public class KerberosJndiRes
implements KerberosJndiResource
{
    private String mKdcKey;

    private String mKdcRealm;

    /** @return current value of (hy)kdc */
    public String getKdc()
    {
        return mKdcKey;
    }

    /** sets (hy)kdc to the given value */
    public void setKdc( String pKey)
    {
        mKdcKey = pKey;
    }

    /** @return current value of realm */
    public String getRealm()
    {
        return mKdcRealm;
    }

    /** sets realm to the given value */
    public void setRealm( String pRealm)
    {
        mKdcRealm = pRealm;
    }

    /** @return kdc + realm human readable */
    public String toString()
    {
            // Null values print as the text "null". For example, kdc "k1" and realm "R1" give
            // "...KerberosJndiRes:[kdc: k1],[realm: R1]." with a closing dot.
            StringBuffer result = new StringBuffer( getClass().getName());
            result.append( ":[kdc: ").append( getKdc()).append( "]");
            result.append( ",[realm: ").append( getRealm()).append( "].");

            return result.toString();
    }
}
