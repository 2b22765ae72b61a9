package nl.zendatix.lat.auth.principal;

import javax.mail.internet.InternetAddress;

import nl.zendatix.lat.auth.federation.FedUser;

/**
 * A user of the archive.
 */
public interface LatUser extends LatPrincipal, FedUser {

    /** the encrypted password, empty if the user is locked */
    String getPasswd();

    String getFirstName();

    /** the surname */
    String getName();

    String getEmail();

    /** the email address with the display name, null if there is no email */
    InternetAddress getEmailAds();

    String getDisplayName();
}
