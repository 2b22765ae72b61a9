package nl.zendatix.lat.auth.authentication;

/**
 * Compares plain passwords with stored encrypted ones.
 */
public interface EncryptionService {

    /**
     * @param crypted the stored encrypted password
     * @param plain   the candidate password
     * @return true if plain encrypts to crypted
     */
    boolean matches(String crypted, String plain);
}
