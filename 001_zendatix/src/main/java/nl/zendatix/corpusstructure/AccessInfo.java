package nl.zendatix.corpusstructure;

/**
 * Read and write access rights of an archive object: user lists such as "everybody", "nobody" or "cleared".
 */
public class AccessInfo {

    private final String readRights;
    private final String writeRights;

    private AccessInfo(String readRights, String writeRights) {
        this.readRights = readRights;
        this.writeRights = writeRights;
    }

    public static AccessInfo create(String readRights, String writeRights) {
        return new AccessInfo(readRights, writeRights);
    }

    public String getReadRights() {
        return readRights;
    }

    public String getWriteRights() {
        return writeRights;
    }
}
