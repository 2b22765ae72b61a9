package nl.zendatix.lat.auth.federation;

/**
 * A user known by a federated id.
 */
public interface FedUser {

    FedUID getFedUID();
}
