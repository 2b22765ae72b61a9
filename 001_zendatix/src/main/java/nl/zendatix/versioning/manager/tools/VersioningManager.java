package nl.zendatix.versioning.manager.tools;

import java.io.File;
import java.net.MalformedURLException;
import java.util.Vector;

import nl.zendatix.corpusstructure.ArchiveAccessContext;
import nl.zendatix.corpusstructure.ArchiveObjectsDB;
import nl.zendatix.corpusstructure.CorpusStructureDBImpl;
import nl.zendatix.corpusstructure.NodeIdUtils;
import nl.zendatix.corpusstructure.UnknownNodeException;
import nl.zendatix.imdi.api.IMDIDom;
import nl.zendatix.imdi.api.IMDIEdit;
import nl.zendatix.imdi.api.IMDILink;
import nl.zendatix.util.OurURL;
import nl.zendatix.versioning.manager.VersioningAPI;
import nl.zendatix.versioning.manager.VersioningAPIImpl;

import org.w3c.dom.Document;

/**
 * Utility wrapper around the VersioningAPI that can function as a command line tool 
 * or as part of a larger tool. 
 * Can provide a list of replaced nodeIds and their version relations on basis of 
 * a version database and a AO database. 
 * The output can either be text or IMDI.
**/
public class VersioningManager {
    /** Create an URL for the local file that a node probably is copied to */
    private static String getNodeURL(ArchiveObjectsDB aodb, String nodeId){
			String url = "notyet://nodeid/"+nodeId;
	    if(NodeIdUtils.isNodeId(nodeId) && aodb != null){
		    try{
		        // The file URL context makes the link point at the local copy of the node.
		        OurURL where = aodb.getObjectURL(nodeId, ArchiveAccessContext.getFileUrlContext());
				if(where == null){
			    url = "notyet://nullurl/"+nodeId;
				}
				else{ // we have an URL
					url = where.toString();
				}
		    }
	      catch (UnknownNodeException une)
	      {
				url = "notyet://unknownid/"+nodeId;
	      }
	    }
		  return url;
  	}

	/** show info about the version relations of the given nodeId */
    private static String showVersionInfo(VersioningAPI vdb, String nodeId) {
            // Builds e.g. "supersedes: A oldest: B replacedby: C newest: D date: ...". Each part
            // appears only when that relation exists; the date always does.
            StringBuffer result = new StringBuffer();
			String older = null;
			String oldest = null;
			String newer = null;
			String newest = null;
			// check for older versions
			older = vdb.getOlderVersion(nodeId);
			if(older != null){
				result.append("supersedes: ").append(older);
				oldest  = vdb.getOldestVersion(nodeId);
				if(! older.equals(oldest)){ // only if we have more than two levels back
					result.append(" oldest: ").append(oldest);
				}
			}
			// check for newer versions
			newer = vdb.getNewerVersion(nodeId);
			if(newer != null){
				if(older != null){ // only if while going back we also have gone forward
					result.append(" ");
				}
				result.append("replacedby: ").append(newer);
				newest  = vdb.getNewestVersion(nodeId);
				if(! newer.equals(newest)){ // only if we have more than two levels forward
					result.append(" newest: ").append(newest);
				}
			}
			// always show date
			java.sql.Timestamp when = vdb.getDateOfVersion(nodeId);
			// Rounds to the nearest 100 ms, halves up. For example, 1234 ms plus 50 is 1284, minus
			// 84 gives 1200; 1250 becomes 1300.
			when.setTime(when.getTime()+50 - (when.getTime()+50)%100); // round off something below 100 ms
			result.append(" date: ").append(when);
			// return all together
            return result.toString();
    }

	/** Main, prints usage when no JDBC URL is given as 1st option */
    public static void main(String[] args) {
				// check for the use from the command line
        if (args.length == 0 || args[0] == null || ! (args[0].startsWith("jdbc") || args[0].startsWith("java")) ) {
          // Reached when there are no arguments or the first does not start with "jdbc" or "java".
          System.out.println("Running VersioningAPI as command line tool requires a JDBC URL as 1st option");
					System.out.println("Example: jdbc:postgresql://SERVER.archive.example:5432/corpusstructure");
          System.out.println("Optional 2nd option: Directory for creation of version lists as IMDI");
					System.out.println("Note: Will use the same JDBC URL to fetch URIDs and URLs");
					return;
        }
				// check if we have also a target dir for the output of retired and versioned lists
				File targetDir = null;
				IMDIEdit iEdit = null;
				Document retiredIMDI = null; 
				Document versionedIMDI = null;
				OurURL baseURL = null;
				ArchiveObjectsDB aodb = null;
				// Only exactly two arguments enable IMDI output; with any other count only the
				// text listing is printed.
				if(args.length == 2){
					targetDir = new File(args[1]);
					if(! (targetDir.canWrite() && targetDir.isDirectory())){
						System.out.println("2nd option, if given, must be a writeable directory");
						return;
					}
					iEdit = new IMDIDom();
					retiredIMDI = iEdit.createIMDIDOM(2);
					iEdit.setIMDIValue(retiredIMDI, "Corpus.Name", "RetiredNodes");
					iEdit.setIMDIValue(retiredIMDI, "Corpus.Title", "List of retired nodes known in the versioning database");
					versionedIMDI = iEdit.createIMDIDOM(2);
					iEdit.setIMDIValue(versionedIMDI, "Corpus.Name", "VersionedNodes");
					iEdit.setIMDIValue(versionedIMDI, "Corpus.Title", "List of version relations listed in the versioning database");
					try {
						// A URL for a file inside targetDir serves as the base for the links. That
						// file itself is never written here.
						baseURL = new OurURL(new File(targetDir,"any.imdi").toURL());
					} catch (MalformedURLException mue){
						System.out.println("Malformed target dir URL, maybe bad chars in '"+targetDir+"'?");
						return;						
					}
					// The same JDBC URL serves both the AO database and the versioning database.
					aodb = new CorpusStructureDBImpl(args[0]);
				 	IMDILink.setResolver(aodb, ArchiveAccessContext.getFileUrlContext(), true);
				}
		    // start working
			System.out.println("Versioning info from database: " + args[0]);
			VersioningAPI vdb = new VersioningAPIImpl(args[0]);
			System.out.println("\nRetired:"); // get all replaced nodeIds and show them.
			// true lists the retired nodeIds; false, used below, lists the active ones that
			// replace them.
			Vector allv = vdb.listAllVersions(true);
			String nodeId;
			String infoText;
			String nodeURL;
			for(int i=0; i < allv.size(); i++){
				nodeId = (String) allv.elementAt(i);
				infoText = VersioningManager.showVersionInfo(vdb, nodeId);
				System.out.println(nodeId + " retired:   " + infoText);
				// Links are added only when the second argument set up the IMDI documents;
				// otherwise the output is text alone.
				if(retiredIMDI != null && aodb != null && iEdit != null){
					nodeURL = getNodeURL(aodb, nodeId);
					iEdit.createIMDILink(retiredIMDI,baseURL,nodeURL,"Retired "+infoText, 3,"Corpus");
				}
			}
			System.out.println("\nActive:"); // get all active nodeIds that replace a retired one also show them.
			allv = vdb.listAllVersions(false);
			for(int i=0; i < allv.size(); i++){
				nodeId = (String) allv.elementAt(i);
				infoText = VersioningManager.showVersionInfo(vdb, nodeId);
				System.out.println(nodeId + " " + infoText);						
				if(versionedIMDI != null && aodb != null && iEdit != null){
					nodeURL = getNodeURL(aodb, nodeId);
					iEdit.createIMDILink(versionedIMDI,baseURL,nodeURL,infoText, 3,"Corpus");
				}
			}
			// Closed before writing the files, which need only the documents built above.
			vdb.close();
			if(targetDir != null && iEdit != null && retiredIMDI != null && versionedIMDI != null){
				// writeDOM reports failure by returning false, so a failure on one file does not
				// stop the other from being written.
				if(! iEdit.writeDOM(retiredIMDI, new File(targetDir,"retired-versions.imdi"), true)){
					System.out.println("Failed to write retired-versions.imdi to "+targetDir);
				}
				if(! iEdit.writeDOM(versionedIMDI, new File(targetDir,"version-relations.imdi"), true)){
					System.out.println("Failed to write version-relations.imdi to "+targetDir);
				}
			}
    }
}
