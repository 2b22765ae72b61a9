package nl.zendatix.lat.ams.xmlrpc.ruleImport;

/**
 * The rule import calls offered over XML-RPC.
 */
public interface RuleImportSignature {

    String deleteRule(String nodeId, String userId, String right);
}
