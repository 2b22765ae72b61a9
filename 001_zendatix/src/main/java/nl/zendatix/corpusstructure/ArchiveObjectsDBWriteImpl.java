package nl.zendatix.corpusstructure;

/**
 * Write access to the archive objects of an archive database.
 */
public class ArchiveObjectsDBWriteImpl extends ArchiveObjectsDBImpl implements ArchiveObjectsDBWrite {

    /**
     *@param dbName     jdbc URL or JNDI name of a DataSource
     *@param bootstrap  unused here: archive objects are matched by URL in every mode
     *@param user       login or null
     *@param passwd     password or null
     */
    public ArchiveObjectsDBWriteImpl(String dbName, boolean bootstrap, String user, String passwd) {
        super(dbName, true, user, passwd);
    }
}
