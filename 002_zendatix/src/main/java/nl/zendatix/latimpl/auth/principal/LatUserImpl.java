/*
 * Immutable user principal holding the values of its principal row; the uid is parsed into a
 * FedUID once, at construction. getEmailAds pairs the email with getDisplayName, which falls back
 * to the uid when no name is set.
 */
package nl.zendatix.latimpl.auth.principal;

import java.io.UnsupportedEncodingException;

import javax.mail.internet.InternetAddress;

import nl.zendatix.common.util.Text;
import nl.zendatix.lat.auth.federation.FedUID;
import nl.zendatix.lat.auth.principal.LatUser;

/**
 * A user as kept in the principal table.
 */
public class LatUserImpl implements LatUser {

    private final Integer mID;
    private final FedUID mFedUID;
    private final String mPasswd;
    private final String mFirstName;
    private final String mName;
    private final String mEmail;

    public LatUserImpl(Integer id, String uid, String passwd, String firstName, String name, String email) {
        mID = id;
        mFedUID = new FedUID(uid);
        mPasswd = passwd;
        mFirstName = firstName;
        mName = name;
        mEmail = email;
    }

    public Integer getID() {
        return mID;
    }

    public FedUID getFedUID() {
        return mFedUID;
    }

    public String getPasswd() {
        return mPasswd;
    }

    public String getFirstName() {
        return mFirstName;
    }

    public String getName() {
        return mName;
    }

    public String getEmail() {
        return mEmail;
    }

    public InternetAddress getEmailAds() {
        // When Text.empty reports the email as empty, there is no address to build.
        if (Text.empty(mEmail)) {
            return null;
        }
        try {
            return new InternetAddress(mEmail, getDisplayName());
        } catch (UnsupportedEncodingException e) {
            // InternetAddress declares an encoding failure for the personal name; it is rethrown
            // unchecked so that this method declares nothing.
            throw new IllegalStateException(e);
        }
    }

    /** first name and surname, the uid if the user has neither */
    public String getDisplayName() {
        // Missing parts count as empty before trimming: first name Ann with no surname gives "Ann
        // " and then Ann; with neither name the result is empty and the uid, such as jdoe@home, is
        // returned.
        String result = ((mFirstName == null ? "" : mFirstName) + " " + (mName == null ? "" : mName)).trim();
        return result.length() > 0 ? result : mFedUID.getValue();
    }

    @Override
    public String toString() {
        return "User[" + mID + ", " + mFedUID + "]";
    }
}
