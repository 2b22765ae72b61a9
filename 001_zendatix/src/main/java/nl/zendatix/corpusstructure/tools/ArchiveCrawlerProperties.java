package nl.zendatix.corpusstructure.tools;

import javax.swing.ProgressMonitor;

import nl.zendatix.util.OurURL;

/**
 * Mutable holder of crawler settings with no validation. Each setter stores its argument
 * unchanged, null included, and unset fields keep the Java defaults of null or false.
 */
public class ArchiveCrawlerProperties {

    private String dbname;
    private boolean simpleSearchIndex;
    private String user;
    private String passwd;
    /**
     * The URL object is stored by reference, so later changes by the caller are visible through
     * the getter.
     */
    private OurURL topNodeURL;
    private boolean bootstrap;
    private boolean followHTTP;
    /**
     * A Swing component, so updates to it belong on the event dispatch thread.
     */
    private ProgressMonitor progressMonitor;
    private String mdSearchServletURL;
    private boolean checkHTTP;
    private boolean alwaysUpdateImdi;
    private boolean verifyCertificate;
    private String amsURL;

    /**
     * @return the dbname
     */
    public String getDbname() {
	return dbname;
    }

    /**
     * @param dbname the dbname to set
     */
    public void setDbname(String dbname) {
	this.dbname = dbname;
    }

    /**
     * @return the simpleSearchIndex
     */
    public boolean isSimpleSearchIndex() {
	return simpleSearchIndex;
    }

    /**
     * @param simpleSearchIndex the simpleSearchIndex to set
     */
    public void setSimpleSearchIndex(boolean simpleSearchIndex) {
	this.simpleSearchIndex = simpleSearchIndex;
    }

    /**
     * @return the user
     */
    public String getUser() {
	return user;
    }

    /**
     * @param user the user to set
     */
    public void setUser(String user) {
	this.user = user;
    }

    /**
     * @return the passwd
     */
    public String getPasswd() {
	return passwd;
    }

    /**
     * @param passwd the passwd to set
     */
    public void setPasswd(String passwd) {
	this.passwd = passwd;
    }

    /**
     * @return the topNodeURL
     */
    public OurURL getTopNodeURL() {
	return topNodeURL;
    }

    /**
     * @param topNodeURL the topNodeURL to set
     */
    public void setTopNodeURL(OurURL topNodeURL) {
	this.topNodeURL = topNodeURL;
    }

    /**
     * @return the bootstrap
     */
    public boolean isBootstrap() {
	return bootstrap;
    }

    /**
     * @param bootstrap the bootstrap to set
     */
    public void setBootstrap(boolean bootstrap) {
	this.bootstrap = bootstrap;
    }

    /**
     * @return the followHTTP
     */
    public boolean isFollowHTTP() {
	return followHTTP;
    }

    /**
     * @param followHTTP the followHTTP to set
     */
    public void setFollowHTTP(boolean followHTTP) {
	this.followHTTP = followHTTP;
    }

    /**
     * @return the progressMonitor
     */
    public ProgressMonitor getProgressMonitor() {
	return progressMonitor;
    }

    /**
     * @param progressMonitor the progressMonitor to set
     */
    public void setProgressMonitor(ProgressMonitor progressMonitor) {
	this.progressMonitor = progressMonitor;
    }

    /**
     * @return the mdSearchServletURL
     */
    public String getMdSearchServletURL() {
	return mdSearchServletURL;
    }

    /**
     * @param mdSearchServletURL the mdSearchServletURL to set
     */
    public void setMdSearchServletURL(String mdSearchServletURL) {
	this.mdSearchServletURL = mdSearchServletURL;
    }

    /**
     * @return the checkHTTP
     */
    public boolean isCheckHTTP() {
	return checkHTTP;
    }

    /**
     * @param checkHTTP the checkHTTP to set
     */
    public void setCheckHTTP(boolean checkHTTP) {
	this.checkHTTP = checkHTTP;
    }

    /**
     * @return the alwaysUpdateImdi
     */
    public boolean isAlwaysUpdateImdi() {
	return alwaysUpdateImdi;
    }

    /**
     * @param alwaysUpdateImdi the alwaysUpdateImdi to set
     */
    public void setAlwaysUpdateImdi(boolean alwaysUpdateImdi) {
	this.alwaysUpdateImdi = alwaysUpdateImdi;
    }

    /**
     * @return the verifyCertificate
     */
    public boolean isVerifyCertificate() {
	return verifyCertificate;
    }

    /**
     * @param verifyCertificate the verifyCertificate to set
     */
    public void setVerifyCertificate(boolean verifyCertificate) {
	this.verifyCertificate = verifyCertificate;
    }

    /**
     * @return the amsURL
     */
    public String getAmsURL() {
	return amsURL;
    }

    /**
     * @param amsURL the amsURL to set
     */
    public void setAmsURL(String amsURL) {
	this.amsURL = amsURL;
    }
}
