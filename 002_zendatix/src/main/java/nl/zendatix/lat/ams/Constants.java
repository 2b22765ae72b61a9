package nl.zendatix.lat.ams;

public class Constants {
    
    /** Constants for all Bean references */

    /**
     * The bean name for the integrated authentication service.
     */
    public static final String BEAN_INTEGRATED_AUTHENTICATION_SRV = "integratedAuthenticationSrv";

    /**
     * The bean name for the basic user authorization service.
     */
    public static final String BEAN_AUTHORIZATION_SRV = "authorizationSrv";

    /**
     * The bean name for the cached access to the rule evaluation service.
     */
    public static final String BEAN_CACHED_RULE_EVAL_SRV = "cachedRuleEvalSrv";

    /**
     * The bean name for the principal service.
     */
    public static final String BEAN_PRINCIPAL_SRV = "principalSrv";

    /**
     * The bean name for the basic authentication fabric service.
     */
    public static final String BEAN_FABRIC_SRV = "fabricSrv";

    /**
     * The bean name for the basic rule service.
     */
    public static final String BEAN_RULE_SRV = "ruleSrv";

    /**
     * The bean name for the license management service.
     */
    public static final String BEAN_LICENSE_SRV = "licenseSrv";

    /**
     * The bean name for single sign on service.
     */
    public static final String BEAN_SSO_SRV = "ssoSrv";
    
    /**
     * The bean name for the corpus structure database.
     */
    public static final String BEAN_CSDB = "corpusStructureDB";	
    /**
     * The bean name for the nnsi corpus structure database.
     */
    public static final String BEAN_NNSI_CSDB = "corpusStructureDB-NNSI";
    
    /**
     * The bean name for the versioning database.
     */
    public static final String BEAN_VERSIONDB = "versioningDB";	
    
    /**
     * The bean name for the nnsi versioning database.
     */
    public static final String BEAN_NNSI_VERSIONDB = "versioningDB-NNSI";
    
    /**
     * The bean name for the corpus structure database export service.
     */
    public static final String BEAN_CSDB_EXPORT_SRV = "corpusDbExportSrv";

    /**
     * The bean name for the bootstrap service.
     */
    public static final String BEAN_BOOTSTRAP_SRV = "bootstrapSrv";


    /**
     * The bean name for the encryption service.
     */
    public static final String BEAN_ENCRYPTION_SRV = "encryptionSrv";

    /**
     * The bean name for the UNIX <code>crypt(3)</code> implementation.
     */
    public static final String BEAN_UNIX_CRYPT = "UnixCryptSrv";

}
