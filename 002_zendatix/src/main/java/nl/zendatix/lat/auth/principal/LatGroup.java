package nl.zendatix.lat.auth.principal;

/**
 * A group of users.
 */
public interface LatGroup extends LatPrincipal {
}
