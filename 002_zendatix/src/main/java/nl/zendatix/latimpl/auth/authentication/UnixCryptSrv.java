package nl.zendatix.latimpl.auth.authentication;

import nl.zendatix.lat.auth.authentication.EncryptionService;

import org.apache.commons.codec.digest.Crypt;

/**
 * UNIX crypt(3) implementation: the stored password carries its salt (DES, $1$, $5$ or $6$).
 */
public class UnixCryptSrv implements EncryptionService {

    public boolean matches(String crypted, String plain) {
        return crypted.equals(Crypt.crypt(plain, crypted));
    }
}
