/*
 * Imports authorization data sent as strings: licenses and rules are attached to or removed from
 * nodes and principals through injected services, and a whole XML document can be imported in one
 * call. Each operation parses its string ids into integers, looks up the matching node, principal,
 * license or rule, then saves or deletes through a DAO or service. Most operations catch every
 * exception and reply with a status string instead of throwing; the seven-argument importRule is
 * the one that lets exceptions escape. The six service fields must be wired through init or the
 * setters before any import, since every operation dereferences them.
 */
package nl.zendatix.lat.ams.xmlrpc.ruleImport.impl;

import java.io.File;
import java.io.FileWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.SortedSet;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import nl.zendatix.lat.ams.dao.NodeAuthorizationDao;
import nl.zendatix.lat.ams.dao.RuleDao;
import nl.zendatix.lat.ams.eval.CachedRuleEvalSrv;
import nl.zendatix.lat.ams.model.License;
import nl.zendatix.lat.ams.model.NodeAuth;
import nl.zendatix.lat.ams.model.NodeLicense;
import nl.zendatix.lat.ams.model.NodePcplRule;
import nl.zendatix.lat.ams.model.rule.AbstractRule;
import nl.zendatix.lat.ams.service.LicenseService;
import nl.zendatix.lat.ams.xmlrpc.ruleImport.RuleImportSignature;
import nl.zendatix.lat.auth.principal.LatPrincipal;
import nl.zendatix.lat.auth.principal.LatUser;
import nl.zendatix.lat.auth.principal.PrincipalService;
import nl.zendatix.lat.fabric.FabricService;
import nl.zendatix.lat.fabric.Node;
import nl.zendatix.lat.fabric.NodeID;
import nl.zendatix.latimpl.fabric.NodeIDImpl;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** 
 * 
 * import a set of rules coming from a xml file
 *  
 *
 */
public class RuleImport implements RuleImportSignature {

	/**
	 * Prefix for the copy of each received XML document; importRule appends the current time in
	 * milliseconds and ".xml", so a call at time 1000 writes /tmp/receivedXml1000.xml and each
	 * call gets its own file.
	 */
	private static final String receivedXmlContentFile = "/tmp/receivedXml";
	/**
	 * Status replies: success returns exactly this, while failures start with FAIL and, where an
	 * exception caused them, append ": " and the exception text.
	 */
	private final String INGESTION_COMPLETED = "OK";
	private final String INGESTION_ERROR = "FAIL";
	protected static Log _log = LogFactory.getLog(RuleImport.class);
	
	//the services to inject
	LicenseService licenseSrv = null;
	/**
	 * All collaborators start null; calling an operation before init or the setters gives a
	 * NullPointerException, which the catching operations turn into a failure reply.
	 */
	RuleDao ruleDao = null;
	NodeAuthorizationDao  nodeAuthDao = null;
	FabricService fabricSrv = null;
	PrincipalService principalSrv = null;
	CachedRuleEvalSrv cachedRuleEvalSrv = null;

	
	/**
	 * Parses both ids with Integer.valueOf, so "abc" gives a NumberFormatException and the reply
	 * "FAIL: java.lang.NumberFormatException: ..."; on success one new NodeLicense linking the
	 * node to the license is saved.
	 */
	public String importLicense(String nodeId, String licenseId) {
		try {
			//collecting the node
			NodeIDImpl nidimpl = new NodeIDImpl(Integer.valueOf(nodeId));
			_log.debug(nidimpl.toString());
			Node node = fabricSrv.getNode(nidimpl);
			//collecting the license
			License license = licenseSrv.getLicense(Integer.valueOf(licenseId));
			_log.debug(license.toString());
			//generates the NodeLicense
			NodeLicense nl1 = licenseSrv.newNodeLicense(node, license);
			_log.debug(nl1);
			// creation and modification date etc. have to be set manually
			nl1.setCreatedOn(new Date()); // creating a grant
			// The same user 0 is stamped as creator, last modifier and modifier, and both dates
			// use the moment of the call.
			LatUser creator = principalSrv.getUser(Integer.valueOf(0)); // the admin user created the synch
			nl1.setCreator(creator);
			nl1.setLastModOn(new Date());
			nl1.setLastModifier(creator);
			nl1.setModifier(creator);			
			_log.debug(nl1.toString());
			// save takes a list, so the single new license is wrapped in a one-element list.
			List<NodeLicense> nll = new LinkedList<NodeLicense>();
			nll.add(nl1);
			licenseSrv.save(nll);
			_log.debug("saved correctly");
			return INGESTION_COMPLETED;
		} catch (Exception e) {
			_log.error(e);
			return INGESTION_ERROR + ": " + e;
		}
	}
	
	/**
	 * Scans every NodeLicense of the node and deletes only the first whose license id equals
	 * licenseId; with licenses 3 and 7 on the node and licenseId "7", the second is deleted and OK
	 * returned.
	 */
	public String deleteLicense(String nodeId, String licenseId) {
		// removes a license from a node
		try {
			Integer intLicenseId = Integer.valueOf(licenseId);
			NodeIDImpl nidimpl = new NodeIDImpl(Integer.valueOf(nodeId));
			_log.debug(nidimpl);
			List<NodeLicense> nll = licenseSrv.getNodeLicenses(nidimpl);
			_log.debug(nll.size());
			
			Iterator<NodeLicense> iter = nll.iterator();
			while(iter.hasNext()) {
				NodeLicense nl1 = iter.next();
				Integer nlLicenseId = nl1.getLicense().getID();
				_log.debug(nlLicenseId);
				//deleting the first nodeLicense whose licenseId matches
				if(nlLicenseId.compareTo(intLicenseId) == 0) {
					_log.debug("to be deleted: " + nl1);
					LinkedList<NodeLicense> delMe = new LinkedList<NodeLicense>();
					delMe.add(nl1);
					_log.debug(delMe);
					licenseSrv.delete(delMe);
					_log.debug("deleted");
					return INGESTION_COMPLETED;
				}
			}
			// Reached when the node has no license with that id, including when it has no licenses
			// at all.
			return INGESTION_ERROR + ": no deletion took place!";
		}catch (Exception e) {
			_log.error(e);
			return INGESTION_ERROR + ": " + e;
		}
	}

	
	/**
	 * Here right is the rule id; the method finds the NodeAuth for this node and principal, takes
	 * its first NodePcplRule pointing at that rule, and deletes that rule's parent NodeAuth. If no
	 * rule matches, toBeDeleted stays null, the dereference below throws, and the catch replies
	 * FAIL.
	 */
	@Override
	public String deleteRule(String nodeId, String userId, String right) {
		try {
			
			NodePcplRule toBeDeleted = null;
			Integer ruleId = Integer.valueOf(right);
			
			NodeIDImpl nidimpl = new NodeIDImpl(Integer.valueOf(nodeId));
			_log.debug(nidimpl.getMpiNumericID());
		    Integer pcplID = Integer.valueOf(userId);
		    _log.debug(pcplID);
		    // Keyed by the numeric node id and principal id; a null result makes getRules throw
		    // and the reply becomes FAIL.
		    NodeAuth noa = nodeAuthDao.getNodeAuth(nidimpl.getMpiNumericID(), pcplID);
		    _log.debug(noa);
		    SortedSet<NodePcplRule> nprSet = noa.getRules();
		    
		    _log.debug(nprSet.size());
		    Iterator<NodePcplRule> iter = nprSet.iterator();
		    while(iter.hasNext()) {
		    	NodePcplRule npr = iter.next();
		    	_log.debug(npr);
		    	AbstractRule ar = npr.getRule();
		    	_log.debug(ar);
		    	if(ar.getID().compareTo(ruleId) == 0) {
		    		_log.debug("to be deleted: " + npr);
		    		toBeDeleted = npr;
		    		break;
		    	}
		    }
		    //deleting the node auth that owns the matching rule
		    NodeAuth deleting = nodeAuthDao.load(toBeDeleted.getParent().getID());
		    _log.debug(deleting);
		    // The whole parent NodeAuth goes, together with every rule it holds, not just the
		    // matching NodePcplRule.
		    nodeAuthDao.delete(deleting);
		    _log.debug("properly deleted");
			return INGESTION_COMPLETED;
		}catch (Exception e) {
			_log.error(e);
			return INGESTION_ERROR + ": " + e;
		}
	}

	
	/**
	 * Strings: right is the rule id, nature and priority are integers, lastModDate and expiration
	 * are epoch milliseconds, and expiration may be the literal "null". There is no catch here, so
	 * any parse or lookup failure propagates to the caller.
	 */
	public String importRule(String nodeId, String userId, String right, String nature, 
			String priority, String lastModDate, String expiration) {   
		_log.debug(nodeId + " " + userId + " " + right + " " + nature + " " + priority + " " +  lastModDate + " " + expiration);
	    Date now = new Date();
	    //collecting the node
	    NodeIDImpl nidimpl = new NodeIDImpl(Integer.valueOf(nodeId));
	    _log.debug(nidimpl.toString());
	    Node node = fabricSrv.getNode(nidimpl);
	    _log.debug(node.toString());
	    
	    //collecting the principal
	    LatPrincipal pcpl = null;
	    // The id is tried as a user first; only when getUser throws is it looked up as a general
	    // principal, which may be a group.
	    try {
	    	//collecting the user
	    	pcpl = principalSrv.getUser(Integer.valueOf(userId));
	    } catch (Exception e) {
	    	_log.debug(e);
	      	//collecting the group
	    	pcpl = principalSrv.getPrincipal(Integer.valueOf(userId));
	    	if(pcpl != null) {
	    		_log.debug(pcpl);
	    	}else {
	    		_log.debug("unable to retrieve the principal for " + userId);
		    }
	    }
   
	    //collecting the entry in NodeAuth that match the node and the principal
	    //if the NodeAuth exists then it means that the NodePcplRule can be added,
	    //otherwise a new NodeAuth object has to be created
	    NodeAuth datasource = null;
	    _log.debug("collecting the datasource");
	    // A lookup that throws is treated like one that finds nothing: datasource stays null and a
	    // new one is built below. The principal must be non-null here, as both the lookup and its
	    // warning read its id.
	    try {
	    	datasource = nodeAuthDao.getNodeAuth(nidimpl.getMpiNumericID(), pcpl.getID());
	    } catch (Exception e) {
	    	_log.warn("unable to collect the datasource for " + nidimpl.getMpiNumericID() + ", " + pcpl.getID() + " because of: " + e);
	    }
	    // Only a newly created NodeAuth gets node and principal set; an existing one keeps the
	    // ones it was loaded with.
	    if (datasource == null) { //creating a new node auth to store the node pcpl rule in it
	    	_log.debug("datasource has not been created yet => creating a new one");
	    	datasource = nodeAuthDao.newDataSource();
	    	_log.debug("setting the node " + node + "for the new datasource");
	    	datasource.setNode(node);
	    	_log.debug("setting the principal " + pcpl + "for the new datasource");
	    	datasource.setPcpl(pcpl);
	    } else {
	    	_log.debug(datasource);
	    }
	    //setting the creator: the user with id 0 performs importing operations
	    LatUser creator = principalSrv.getUser(Integer.valueOf(0));
	    _log.debug(creator.toString());
	    datasource.setCreator(creator);
	    //retrieving the abstractRule:
	    AbstractRule ar = ruleDao.load(Integer.valueOf(right));
	    _log.debug(ar.toString());
	    NodePcplRule npRule = new NodePcplRule();
	    _log.debug(npRule.getID() != null);
	    npRule.setRule(ar);
	    _log.debug("AbstractRule added to NodePcplRule");
	    // The rule is added to the NodeAuth before its priority, dates and nature are filled in;
	    // all of those are set before the save below.
	    datasource.addRule(npRule);
	    _log.debug(datasource);
	    _log.debug(priority);
	    npRule.setPriority(Integer.valueOf(priority));
	    _log.debug("next is last mod date");
	    _log.debug(lastModDate);
	    // Unlike expiration, lastModDate has no "null" case, so the text "null" throws
	    // NumberFormatException; "86400000" becomes a date one day after the epoch.
	    npRule.setLastModOn(new Date(Long.valueOf(lastModDate).longValue())); //when the modification is due
	    _log.debug("next is setting created on");
	    npRule.setCreatedOn(now); //when the creation is due
	    _log.debug(nature);
	    npRule.setNature(Integer.valueOf(nature));
	    _log.debug(expiration);
	    // Any text other than "null" must parse as a long, so an empty expiration also throws.
	    if(expiration.compareTo("null") != 0) { //the rule 'll expire!
	    	npRule.setExpireOn(new Date(Long.valueOf(expiration).longValue()));
	    }
	    _log.debug("creator");
	    npRule.setCreator(creator);
	    _log.debug("modifier");
	    npRule.setLastModifier(creator);
	    _log.debug(npRule.toString());
	    // The NodeAuth's created and last-modified dates are reset to now even when it already
	    // existed.
	    datasource.setCreatedOn(now); //when the creation is due
	    datasource.setLastModOn(now);
	    datasource.setLastModifier(creator);
	    _log.debug("storing " + datasource);
	    // Saved through the cached rule evaluation service rather than the DAO, and this save is
	    // the only write in this method.
	    cachedRuleEvalSrv.save(datasource);
	    _log.debug("properly saved");
		return INGESTION_COMPLETED;
	}
	
	/**
	 * Initializes the needed daos and services from the given list.
	 * 
	 *  #	Object
	 * ---------------------------------------------------------------------------------------------------
	 *  0	LicenseService
	 *  1	RuleDao
	 *  2	NodeAuthorizationDao
	 *  3	FabricService
	 *  4	PrincipalService
	 *  5	CachedRuleEvalSrv
	 * 
	 * !!!!! The list order matters very much here !!!!!
	 */
	public void init(List<Object> o) throws Exception {
		// The list must hold at least six entries in the documented order; a shorter list throws
		// IndexOutOfBoundsException and a misplaced entry throws ClassCastException, both passed
		// to the caller.
		_log.debug("List size = " + o.size());
		setLicenseSrv((LicenseService) o.get(0));
		_log.debug("LicenseService OK");
		setRuleDao((RuleDao) o.get(1));
		_log.debug("RuleService OK");
		setNodeAuthDao((NodeAuthorizationDao) o.get(2));
		_log.debug("NodeAuthorizationDao OK");
		setFabricSrv((FabricService) o.get(3));
		_log.debug("FabricService OK");
		setPrincipalSrv((PrincipalService) o.get(4));
		_log.debug("PrincipalService OK");
		setCachedRuleEvalSrv((CachedRuleEvalSrv) o.get(5));
		_log.debug("AbstractAuthorizationSrv OK");
		
	}
	
	
	/**
	 * The XML is written to a new file, parsed back, and handled in three passes: each node's
	 * rules go through the seven-argument importRule, each node's npRule elements go through
	 * saveNpRule, and the generalRules entries are inserted with plain JDBC. ret starts as OK and
	 * each problem overwrites it, so the last problem wins: an invalid node sets ERROR, and a
	 * later failing rule replaces that with "WARN: ...".
	 */
	public String importRule(String xmlFileContent) {
		_log.debug("starting");
        String ret = INGESTION_COMPLETED;
        // nid and userId carry over between rules and between nodes; the npRule pass of a node
        // uses whatever userId the last processed rule left behind.
        NodeID nid = null;
        String userId = null;
		try {
			_log.debug("saving the xml content received");
			Date now = new Date();
			File f = new File(receivedXmlContentFile + now.getTime() + ".xml");
			FileWriter fw = new FileWriter(f);
			fw.append(xmlFileContent);
			fw.flush();
			fw.close();
			_log.debug("content saved in " + f.getAbsolutePath());
			//parsing the xml		
			DocumentBuilderFactory docFactory =  DocumentBuilderFactory.newInstance();
			//no external entities or DTDs are resolved
			docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			docFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			// setFeature throws ParserConfigurationException when the parser lacks a feature,
			// which the outer catch turns into "ERROR: ..." before anything is imported.
			docFactory.setExpandEntityReferences(false);
			DocumentBuilder parser = null;
			parser = docFactory.newDocumentBuilder();
			_log.debug("loading the xml file just saved");
			// The saved file is parsed, not the string argument, so the copy on disk is exactly
			// what gets imported.
			Document doc = parser.parse(f);
			// getElementsByTagName searches all descendants in document order, so nested node
			// elements are listed as well.
			NodeList nodes = doc.getElementsByTagName("node");
			_log.debug(nodes.getLength());
			for(int nIndex=0; nIndex < nodes.getLength(); nIndex++){
				Element node = (Element) nodes.item(nIndex);
				NodeList rList = node.getElementsByTagName("rules");
				// Exactly one rules element per node is processed; zero or several skip both the
				// node's rules and its npRule elements, with only several counting as an error in
				// ret.
				if(rList.getLength() > 1) {//the file cannot be used
					_log.error("the xml file to import on node: " + node.getNodeValue() + " is not valid!");
					ret = "ERROR: not all the rules were properly ingested";
				} else if (rList.getLength() == 0) { //no rules set in the current file!
					_log.warn("the xml file to import on node: " + node.getNodeValue() + " has no rules set");
				} else {
					
					Element rules  = (Element) rList.item(0);
		        	  _log.debug(rules);
		        	  //analyzing each rule set
					NodeList ruleList = rules.getElementsByTagName("rule");
					_log.debug(ruleList.getLength());
					for(int rIndex=0; rIndex < ruleList.getLength(); rIndex++) {
						Element currRule = (Element) ruleList.item(rIndex);
						NodeList userElem = currRule.getElementsByTagName("user");
						// Rules with no user element are skipped entirely.
						if(userElem.getLength() == 0) {
							_log.warn("the xml file to import on node: " + node.getNodeValue() + " for the " + rIndex + "-rule has too many user set");
						} else {
							try {
								// The user id is the text of the first child of the first user
								// element; if that read fails, userId keeps the previous rule's
								// value and the rule is still imported with it.
								userId = userElem.item(0).getFirstChild().getTextContent();
							} catch (Exception e) { //TODO combine this treatment with the above
								_log.error("skipping the current rule " + e);
							}
							// The id attribute is wrapped in a NodeIDImpl and turned back into a
							// numeric string for importRule.
							nid = new NodeIDImpl(node.getAttribute("id")); //TODO maybe put it above???
							// Fields that are absent stay the literal "null"; importRule accepts
							// that only for expiration, so a missing id, priority, nature or
							// lastModification makes the import of this rule fail.
							String right = "null";
							String lastModDate = "null";
							String expiration = "null";
							String nodeId = String.valueOf(nid.getMpiNumericID());
							String priority = "null";
							String nature = "null";
							NodeList nl1 = currRule.getChildNodes();
							_log.debug(nl1.getLength());
							// Children are matched by tag name, and a repeated tag overwrites the
							// earlier one, so with two priority elements the last one is used.
							for(int i=0; i < nl1.getLength(); i++) {
								Element elem = null;
								try {
									elem = (Element) nl1.item(i);
								} catch (Exception e) { //formatting text nodes are not elements
									_log.warn(e);
									continue;
								}
								String elemName = elem.getNodeName();
								if(elemName.compareTo("user") == 0) { // useless for a first ingestion!
									_log.debug("user is not set");
								} else {
									if(elemName.compareTo("id") == 0) {
										right = elem.getTextContent();
									}
									if(elemName.compareTo("priority") ==0) {
										priority = elem.getTextContent();
									}
									if(elemName.compareTo("lastModification") == 0) {
										lastModDate = elem.getTextContent();
									}
									if(elemName.compareTo("expiration") == 0) {
										expiration = elem.getTextContent();
									}
									if(elemName.compareTo("nature") == 0) {
										nature = elem.getTextContent();
									}
								}
							}
							// A failing rule sets ret to "WARN: " plus the exception and the loop
							// moves on to the next rule.
							try {
								importRule(nodeId,  userId,  right,  nature, priority,  lastModDate,  expiration);
							} catch (Exception e) {
								_log.debug(e);
								ret = "WARN: " + e;
							}
							_log.debug("current rule executed");
						}
					}//done with all the rules for a node
					NodeList npRules = node.getElementsByTagName("npRule");
					// userId must hold a number here; if no rule of this node set it,
					// Integer.valueOf throws outside any inner catch and the outer catch ends the
					// whole import with "ERROR: ...".
					Integer pcplID = Integer.valueOf(userId);
					_log.debug("npRules.size = " + npRules.getLength());
					//handling the rules : the only place the new ids would become equals to the previous is during the 
					//first storing, by storing later on the ids do change!
					for(int j=0; j < npRules.getLength(); j++) {
						Element mainElem = (Element) npRules.item(j);
							try {
								String lastModOn = null;
								String lastModifier = null;
								String createdOn = null;
								String creator = null;
								String usedStorageDb = null;
								String maxStorageDb = null;
								String expiredOf = null;
								String priority = null;
								String nature = null;
								String npRuleId = null;
								
								NodeList children = mainElem.getChildNodes();
								for(int i=0; i < children.getLength() ; i++) {
									// Every child is cast to Element with no per-child catch, so
									// whitespace text between the npRule children throws and the
									// catch below skips the whole npRule.
									Element elem = (Element) children.item(i);
									String elemName = elem.getNodeName();
									if(elemName != null) {
										_log.debug(elemName);
									} else {_log.debug("elemName is null!");};
									if(elemName.compareTo("npRuleId") == 0) {
										npRuleId = elem.getTextContent();
										_log.debug(elem.getTextContent());
									} else if(elemName.compareTo("nature") == 0) {
										nature = elem.getTextContent();
										_log.debug(elem.getTextContent());
									} else if(elemName.compareTo("priority") == 0) {
										priority = elem.getTextContent();
										_log.debug(elem.getTextContent());
									} else if(elemName.compareTo("expiredOf") == 0) {
										// The text "null" leaves the optional value null, which
										// saveNpRule reads as absent.
										if(elem.getTextContent().compareTo("null") != 0) {
											expiredOf = elem.getTextContent();
											_log.debug(elem.getTextContent());
										} else {_log.debug("expired is null");};
									}else if(elemName.compareTo("maxStorageDb") == 0) {
										if(elem.getTextContent().compareTo("null") != 0) {
											maxStorageDb = elem.getTextContent();
											_log.debug(elem.getTextContent());
										} else {_log.debug("maxStorage is null");};
									} else if(elemName.compareTo("usedStorageDb") == 0) {
										if(elem.getTextContent().compareTo("null") != 0) {
											usedStorageDb = elem.getTextContent();
											_log.debug(elem.getTextContent());
										} else {_log.debug("usedStorage in null");}; 
									} else if(elemName.compareTo("creator") == 0) {
										creator = elem.getTextContent();
									} else if(elemName.compareTo("createdOn") == 0) {
										createdOn = elem.getTextContent();
									} else if(elemName.compareTo("lastModifier") == 0) {
										lastModifier = elem.getTextContent();
									} else if(elemName.compareTo("lastModOn") == 0) {
										lastModOn = elem.getTextContent();
									}
								}
								_log.debug("calling the save");
								// The node and principal ids let saveNpRule fall back to the
								// node/principal NodeAuth when npRuleId does not load one.
								saveNpRule(npRuleId, nature, priority, expiredOf, maxStorageDb, usedStorageDb, creator, 
										createdOn, lastModifier, lastModOn, nid.getMpiNumericID(), pcplID);
							} catch (Exception e) {
								_log.error("Unable to save a node auth: " + e);
							}
							
					} //done with each npRule
				} // doing with the rules, loading next node
			} //done with the nodes, yet the general rules to load...
			/*
			 
				  <generalRules>
					  <gRule>
					      <nprId>36</nprId>
					      <rule_id>1</rule_id>
					      <nature>0</nature>
					      <priority>10</priority>
					      <expire>1425508800752</expire>
					      <maxStorage>50</maxStorage>
					      <usedStorage>10</usedStorage>
					      <creator>16</creator>
					      <created>1423353600725</created>
					      <lastModif>1404172800725</lastModif>
					      <modifier>26</modifier>
					      <node_auth>1</node_auth>
					    </gRule>
					  </generalRules>
				  
			  
			 */			  
			Element generalRulesRoot  = null;
			// General rules are optional: without a generalRules element item(0) is null, the
			// dereference throws, and the catch below only logs it, leaving ret unchanged.
			PreparedStatement prepStat = null;
			try {
				generalRulesRoot = (Element) doc.getElementsByTagName("generalRules").item(0);
				NodeList generalRules = generalRulesRoot.getElementsByTagName("gRule");
				  // The connection comes from a session opened on the node authorization DAO's
				  // session factory, and one prepared statement is reused for every row.
				  Connection conn = nodeAuthDao.getSessionFactory().openSession().connection();
				  // The twelve parameters follow the table's column order; the second column is
				  // always bound to NULL.
				  String insert = "insert into nodepcpl_rule values (?,?,?,?,?,?,?,?,?,?,?,?)";
				  prepStat = conn.prepareStatement(insert);
				  for(int index=0; index < generalRules.getLength(); index++) {
					  Element curr = (Element) generalRules.item(index);
					  // Each field is read from the first matching child; a missing child throws
					  // outside the per-row catch, which stops all remaining general rules.
					  String nprId = curr.getElementsByTagName("nprId").item(0).getTextContent();
					  String rule_id = curr.getElementsByTagName("rule_id").item(0).getTextContent();
					  String nature = curr.getElementsByTagName("nature").item(0).getTextContent();
					  String  priority = curr.getElementsByTagName("priority").item(0).getTextContent();
					  String expire = curr.getElementsByTagName("expire").item(0).getTextContent();
					  // The text "null" becomes "" here and "" becomes SQL NULL at bind time;
					  // created and lastModif are not mapped from "null", so only empty text gives
					  // NULL there and "null" makes the row fail.
					  if(expire.compareTo("null") == 0) {
						  expire = "";
					  }
					  String maxStorage = curr.getElementsByTagName("maxStorage").item(0).getTextContent();
					  if(maxStorage.compareTo("null") == 0) {
						  maxStorage = "";
					  }
					  String usedStorage = curr.getElementsByTagName("usedStorage").item(0).getTextContent();
					  if(usedStorage.compareTo("null") == 0) {
						  usedStorage = "";
					  }
					  String creator =  curr.getElementsByTagName("creator").item(0).getTextContent();
					  String created = curr.getElementsByTagName("created").item(0).getTextContent();
					  String lastModif = curr.getElementsByTagName("lastModif").item(0).getTextContent();
					  String modifier = curr.getElementsByTagName("modifier").item(0).getTextContent();
					  try {
						  // Dates are epoch milliseconds wrapped in java.sql.Date, so expire
						  // "1000" binds one second after the epoch.
						  prepStat.setInt(1, Integer.valueOf(nprId));
						  prepStat.setNull(2, java.sql.Types.INTEGER);
						  prepStat.setInt(3, Integer.valueOf(rule_id));
						  prepStat.setInt(4, Integer.valueOf(nature));
						  prepStat.setInt(5, Integer.valueOf(priority));
						  
						  if(expire.compareTo("") == 0) {
							  prepStat.setDate(6, null);
						  } else {
							  prepStat.setDate(6, new java.sql.Date(Long.valueOf(expire)));
						  }
						  if(maxStorage.compareTo("") != 0) {
							  prepStat.setInt(7, Integer.valueOf(maxStorage));
						  } else {
							  prepStat.setNull(7, java.sql.Types.INTEGER);
						  }
						  if(usedStorage.compareTo("") != 0) {
							  prepStat.setInt(8, Integer.valueOf(usedStorage));
						  } else {
							  prepStat.setNull(8, java.sql.Types.INTEGER);
						  }
						  prepStat.setInt(9, Integer.valueOf(creator));
						  
						  if(created.compareTo("") == 0) {
							  prepStat.setDate(10, null);
						  } else {
							  prepStat.setDate(10, new java.sql.Date(Long.valueOf(created)));
						  }
						  prepStat.setInt(11, Integer.valueOf(modifier));
						  if(lastModif.compareTo("") == 0) {
							  prepStat.setDate(12, null);
						  } else {
							  prepStat.setDate(12, new java.sql.Date(Long.valueOf(lastModif)));
						  }
						  _log.debug(prepStat.toString());
						  
						  // Each row executes on its own; a bind or execute failure is logged at
						  // info level and the next row is still tried.
						  prepStat.execute();	
					  } catch (Exception e) {
						  _log.info(e); //useless to raise any exception in this context
					  }
				  }
				
			} catch (Exception e) {
				_log.debug(e);
			} finally {
				// Runs on every path; if close throws, the outer catch turns it into an "ERROR:
				// ..." reply.
				if(prepStat != null) {prepStat.close();}
			}			
		} catch (Exception e) {
	    	// Anything not caught by an inner handler, such as file writing, parsing or a missing
	    	// userId, ends here, and the rest of the document is not processed.
	    	ret =  "ERROR: " + e;
	    }
		return ret;
	}
	
		
	//TODO when in doubt, log and exit 
	private void saveNpRule( String npRuleId, 
			String nature, 
			String priority, 
			String expiredOf, 
			String maxStorageDb, 
			String usedStorageDb, 
			String creator, 
			String createdOn, 
			String lastModifier, 
			String lastModOn, 
			Integer nodeID, 
			Integer pcplID) throws Exception {
		//TODO parse all entries
		long expiredOfLong = Long.MAX_VALUE;
		// Builds one NodePcplRule from the npRule strings and stores it in a NodeAuth; expiredOf,
		// maxStorageDb and usedStorageDb may be null, while createdOn, lastModOn, nature,
		// priority, creator and lastModifier must parse, since Long.valueOf and Integer.valueOf
		// throw NumberFormatException on null or non-numeric text.
		if(expiredOf != null) {
			expiredOfLong = Long.valueOf(expiredOf);
		} 
		long createdOnLong = Long.valueOf(createdOn);
		long lastModOnLong = Long.valueOf(lastModOn);
		
		//retrieving the stuff necessary to store the information:
		NodeAuth nodeAuth = null;
		try {
			// npRuleId is first tried as a NodeAuth id, so "36" loads NodeAuth 36 when it exists;
			// a throw or null result falls back to the node/principal lookup.
			nodeAuth = nodeAuthDao.load(Integer.valueOf(npRuleId));
		} catch (Exception e) {
			_log.debug("node_principal relation is not yet set");
		}
		if(nodeAuth == null) {
			// If this fallback also returns null, addRule below throws and the exception goes back
			// to the caller, which logs it and skips this npRule.
			nodeAuth = nodeAuthDao.getNodeAuth(nodeID, pcplID);
		}
		
		NodePcplRule npr = new NodePcplRule();
		npr.setNature(Integer.valueOf(nature));
		npr.setPriority(Integer.valueOf(priority));
		
		if(expiredOf != null) {
			    npr.setExpireOn(new Date(expiredOfLong));
		} else {npr.setExpireOn(null);}
		
		if(maxStorageDb != null) {
			npr.setMaxStorageMB(Integer.valueOf(maxStorageDb));
		} else {
			npr.setMaxStorageMB(null);
		}
		if(usedStorageDb != null) {
			npr.setUsedStorageMB(Integer.valueOf(usedStorageDb));
		} else {
			npr.setUsedStorageMB(null);
		}
		
		//setting the user
		_log.debug("collecting the creator");
		// Unknown users are stored as a null creator or modifier rather than rejected.
		LatUser pcpl = principalSrv.getUser(Integer.valueOf(creator));
		if(pcpl != null){
			 npr.setCreator(pcpl);
		}else {
			npr.setCreator(null);
		}
		npr.setCreatedOn(new Date(createdOnLong));
		_log.debug("collecting the modifier");
		LatUser modifier = principalSrv.getUser(Integer.valueOf(lastModifier));
		if(modifier != null) {
			npr.setLastModifier(modifier);
		} else {
			npr.setLastModifier(null);
		}
		npr.setLastModOn(new Date(lastModOnLong));
		nodeAuth.addRule(npr);
		_log.debug("saving");
		// Stored directly through the DAO, unlike importRule, which saves through the cached rule
		// evaluation service.
		nodeAuthDao.store(nodeAuth);
	}



//	   ----------------------------- SETTER/GETTERS ---------------------------

	public CachedRuleEvalSrv getAbstractAuthSrv() {
		// Returns the cached rule evaluation service under a different name from its setter.
		return cachedRuleEvalSrv;
	}

	/**
	 * Setters are what init calls; they can also be called directly to wire the collaborators one
	 * by one.
	 */
	public void setCachedRuleEvalSrv(CachedRuleEvalSrv cachedRuleEvalSrv) {
		this.cachedRuleEvalSrv = cachedRuleEvalSrv;
	}




	public PrincipalService getPrincipalSrv() {
		return principalSrv;
	}


	public void setPrincipalSrv(PrincipalService principalSrv) {
		this.principalSrv = principalSrv;
	}


	public FabricService getFabricSrv() {
		return fabricSrv;
	}


	public void setFabricSrv(FabricService fabricSrv) {
		this.fabricSrv = fabricSrv;
	}


	public NodeAuthorizationDao getNodeAuthDao() {
		return nodeAuthDao;
	}
	
	/**
	 * Despite the get prefix this assigns the DAO, with the same effect as setNodeAuthDao.
	 */
	public void getNodeAuthDao(NodeAuthorizationDao nau) {
		this.nodeAuthDao = nau;
	}

	public void setNodeAuthDao(NodeAuthorizationDao nodeAuthDao) {
		this.nodeAuthDao = nodeAuthDao;
	}

	


	public LicenseService getLicenseSrv() {
		return licenseSrv;
	}


	public void setLicenseSrv(LicenseService licenseSrv) {
		this.licenseSrv = licenseSrv;
	}



	public RuleDao getRuleDao() {
		return ruleDao;
	}


	public void setRuleDao(RuleDao ruleDao) {
		this.ruleDao = ruleDao;
	}




}
