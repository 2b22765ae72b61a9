package nl.zendatix.lat.auth.principal;

import nl.zendatix.lat.auth.federation.FedUID;

/**
 * A user or a group that rules are granted to.
 */
public interface LatPrincipal {

    Integer getID();

    FedUID getFedUID();
}
