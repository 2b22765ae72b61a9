package nl.zendatix.lat.auth.federation;

/**
 * Turns user ids into federated ids.
 */
public interface DamLrService {

    /**
     * @param id a plain uid or a federated id
     */
    FedUID newDamLrID(String id);
}
