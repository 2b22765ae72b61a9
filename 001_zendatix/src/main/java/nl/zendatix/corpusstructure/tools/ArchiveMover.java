/*
 * Moves archive files, wildcard matches or whole directories to a new location while keeping one
 * or more archive object databases, and the IMDI metadata files that link to the moved items, in
 * step with the files. The constructor drives the whole run: parseOptions opens the database
 * writers and sets the flags, then the target and sources are checked and expanded into the
 * ordered sources list and the targets map. In -dbonly mode updateOnlyDB only rewrites URLs in the
 * databases and the program exits. Otherwise collectAffectedIMDI gathers the IMDI nodes that are
 * moved or that link to moved items, and these are rewritten once to add URIDs. Each file is then
 * moved and its database entries updated in list order, and the same IMDI files are rewritten a
 * second time to update their links. The archive roots taken from the first database are shared by
 * all writers and by every file-to-URI conversion.
 */
package nl.zendatix.corpusstructure.tools;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import nl.zendatix.bcarchive.spider.IMDIContentHandler;
import nl.zendatix.bcarchive.spider.IMDINodeHandler;
import nl.zendatix.bcarchive.spider.tools.URIDNodeHandler;
import nl.zendatix.corpusstructure.ArchiveAccessContext;
import nl.zendatix.corpusstructure.ArchiveObjectsDB;
import nl.zendatix.corpusstructure.ArchiveObjectsDBWrite;
import nl.zendatix.corpusstructure.ArchiveObjectsDBWriteImplHS;
import nl.zendatix.corpusstructure.CorpusStructureDB;
import nl.zendatix.corpusstructure.CorpusStructureDBWriteImpl;
import nl.zendatix.corpusstructure.UnknownNodeException;
import nl.zendatix.imdi.api.IMDILink;
import nl.zendatix.util.OurURL;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>Title: ArchiveMover </p>
 * <p>Description: moves archive files while updating the archive object databases</p>
 */

public class ArchiveMover {
    /**
     * Receives the per-pair warnings and errors; most user-facing fatal messages go to System.out
     * instead, followed by System.exit.
     */
    private Logger logger = LoggerFactory.getLogger(ArchiveMover.class.getName());
    /**
     * Archive roots read from the first -csdb writer and pushed into every later writer;
     * getURIofFile and normalizedURI use it for all string-to-URI conversion, so it must be set
     * before any pair is collected.
     */
    private ArchiveAccessContext aac = null;
    /**
     * Set only by a -csdb option; collectAffectedIMDI and updateSomeIMDI use it to find parent
     * nodes and node types.
     */
    private CorpusStructureDB csdb = null;
    /**
     * Same object as csdb when set; used to map URIs or URLs to node ids and node ids back to file
     * URLs.
     */
    private ArchiveObjectsDB aodb = null;
    /**
     * Holds each opened database writer in option order; every pair's URL change is applied to all
     * of them through Mover.moveURImulti, and all are shut down and closed in the finally blocks.
     */
    private java.util.Vector aodbWriters = new java.util.Vector();
    /**
     * Keeps the order in which pairs were collected, which is the order of moving; it holds File
     * objects in physical mode and URI objects in -dbonly mode.
     */
    private Vector sources = new Vector();
    /**
     * Maps each entry of sources to its target, of the same type (File or URI) as the key.
     */
    private Hashtable targets = new Hashtable();
    /**
     * Filled by collectAffectedIMDI; a non-empty set stops the run with exit code 6 unless
     * -ignoreunmanagederror was given, and files in it get no database update.
     */
    private HashSet<File> unmanagedFiles = new HashSet<File>(); // files which are not known in the DB
    /**
     * When false the constructor takes the URI-only branch and never reaches the file moving code.
     */
    private boolean movePhysical = true; // false for -dbonly mode
    private boolean simulation = false;
    /**
     * Set by -simforce; every canWrite check in this class accepts a missing write permission when
     * it is true.
     */
    private boolean simWriteable = false;
    private boolean verbose = true;
    private boolean continueWithUnmanagedFiles = false;

    /**
     * Scans the leading options and returns the index of the first non-option argument, -1 when
     * usage help should be shown, or -2 after a database or setup error. Option values are read as
     * argv[base+1] and following without a bounds check, so a truncated option throws
     * ArrayIndexOutOfBoundsException, which the constructor turns into -1. Options take effect in
     * the order given: -simforce only relaxes the writeable checks for database options that come
     * after it. Example: "-csdb url user - a.wav dir/" returns 4.
     */
    private int parseOptions(String[] argv) throws ArrayIndexOutOfBoundsException {
        ArchiveObjectsDBWrite aodbwr   = null;
        ArchiveObjectsDB      aodbUrid = null;
        int base = 0;
        // At least three arguments are required, and the first must be an option, because a
        // database option is always needed before the sources.
        if (argv.length < 3 || ! argv[0].startsWith("-")) {
            return -1;
        }
        while (base < argv.length && argv[base].startsWith("-")) {
            if (argv[base].equals("-csdb")) {
                String jdbcURL  = argv[base+1];
                String user     = argv[base+2];
                String pass     = argv[base+3];
                // A lone "-" stands for an empty password so that the argument count stays fixed
                // at four.
                if (pass.equals("-")) {
                    pass = "";
                }
                base += 4;
                // One object serves as writer, corpus structure reader and object reader, so csdb
                // and aodb are always set together here.
                CorpusStructureDBWriteImpl csdbi = new CorpusStructureDBWriteImpl(jdbcURL, false, user, pass);
                aodbwr = csdbi;
                csdb   = csdbi;
                aodb = csdbi;
                csdbi = null;
                if (aodbwr == null || ! aodbwr.getStatus()) {
                    System.out.println("ArchiveObjects CorpusStructure database connection error!");
                    return -2;
                }
                // The first writer supplies the archive roots; every later writer is given the
                // same roots so that all databases convert URLs with one shared context.
                if (aodbWriters.size()==0) {
                    aac = aodbwr.getArchiveRoots();
                } else {
                    aodbwr.setArchiveRoots(aac);
                }
                if (! aodbwr.canWrite() && ! simWriteable ) {
                    System.out.println("ArchiveObjects CorpusStructure database not writeable!");
                    return -2;
                }
                // aodbUrid is local and starts as null, so only the first database option installs
                // the resolver for IMDILink; later ones are only added as writers.
                if (aodbUrid == null) {
                    aodbUrid = aodbwr;
                    IMDILink.setResolver(aodbUrid, ArchiveAccessContext.getFileUrlContext(), true);
                }
                aodbWriters.add(aodbwr);
                aodbwr = null;
            } else if (argv[base].equals("-handle")) {
                String configFile = argv[base+1];
                base += 2;
                aodbwr = new ArchiveObjectsDBWriteImplHS(configFile);
                if (aodbwr == null || ! aodbwr.getStatus()) {
                    System.out.println("ArchiveObjects HandleSystem database connection error! Config: " + configFile);
                    return -2;
                }
                // A -handle option given before any -csdb is rejected, which leaves aac set only
                // when the first database option was -csdb.
                if (aodbWriters.size()==0) {
                    aac = aodbwr.getArchiveRoots();
                    System.out.println("HandleSystem should not be the first DB, specify a CorpusStructure DB first!");
                    return -2;
                } else {
                    aodbwr.setArchiveRoots(aac);
                }
                if (! aodbwr.canWrite() && ! simWriteable ) {
                    System.out.println("ArchiveObjects HandleSystem database not writeable! Config: " + configFile);
                    return -2;
                }
                if (aodbUrid == null) {
                    aodbUrid = aodbwr;
                    IMDILink.setResolver(aodbUrid, ArchiveAccessContext.getFileUrlContext(), false);
                }
                aodbWriters.add(aodbwr);
                aodbwr = null;
            } else if (argv[base].equals("-nodb")) {
                base++;
            } else if (argv[base].equals("-simulate")) {
                simulation = true;
                base++;
            } else if (argv[base].equals("-ignoreunmanagederror")) {
                continueWithUnmanagedFiles = true;
                System.out.println("WARNING: Assuming that files and DB are ALLOWED to mismatch!");
                base++;
            } else if (argv[base].equals("-simforce")) {
                simulation = true;
                simWriteable = true;
                base++;
            } else if (argv[base].equals("-quiet")) {
                verbose = false;
                base++;
            } else if (argv[base].equals("-dbonly")) {
                movePhysical = false;
                System.out.println("WARNING: Will only modify URLs in database, without moving the files!");
                System.out.println("WARNING: Any IMDI files using the modified URLs are not updated either.");
                base++;
            } else if (argv[base].equals("-help") || argv[base].equals("--help")) {
                return -1;
            } else {
                System.out.println("Unknown option: " + argv[base]);
                return -1;
            }
        }
        // After the options, at least one source and the final target must remain.
        if (argv.length < base+2) {
            System.out.println("Provide 1 or more source file names and 1 target directory name");
            System.out.println("or provide 1 source file name and 1 target file name");
            return -1;
        }
        // aac is set only by a successful first -csdb, so null here means no database option was
        // given.
        if (aac == null) {
            if (! simulation) {
                System.out.println("No DB mode only supported for simulation runs!");
                return -2;
            }
            System.out.println("No DB mode in simulation runs are no longer supported.");
            System.out.println("Try connecting with a read-only user as an alternative.");
            return -2;
        }
        return base;
    }

    /**
     * Prints the command-line usage; the constructor calls it when parseOptions returns -1 and
     * then exits with code 1.
     */
    public static void showHelp() {
        System.out.println("This tool moves archive object files while keeping AO database(s) in sync:");
        System.out.println("\nFirst arguments must specify the AO database connection(s),");
        System.out.println("  as '-handle configfile' or as '-csdb jdbcurl user pass' or both.");
        System.out.println("The first -handle or -csdb option also selects the URID resolver");
        System.out.println("  and the archive access roots: All db must use the same table context!");
        System.out.println("The configfile argument points to a Handle System config.dct file.");
        System.out.println("\nExpert options:");
        System.out.println("Add '-nodb' (no options) to specify a null database connection.");
        System.out.println("Add '-dbonly' to modify only the contents of the database(s),");
        System.out.println("  without actually moving / updating the files and IMDIs. DANGEROUS!");
        System.out.println("  Only '-dbonly' mode supports http: source / target specifications.");
        System.out.println("Use '-simulate' to only check what would be changed, without actually");
        System.out.println("  moving files / updating databases. NOTE: This can create debug IMDI");
        System.out.println("  files 'logdom*.xml' in the CURRENT directory, so allow writes there");
        System.out.println("  or change to a suitable temp directory before running ArchiveMover.");
        System.out.println("Use '-simforce' instead to simulate and omit check for write permissions");
        System.out.println("Use '-quiet' to reduce verbosity of DEBUG log messages. To get even fewer");
        System.out.println("  messages, set the loglevel to INFO or WARN in your log4j.properties file.");
        System.out.println("\nExample, no -simforce in real move: java mpi.corpusstructure.ArchiveMover \\");
        System.out.println("  -csdb jdbc:postgresql://SERVER/corpusstructure imdiArchive - \\");
        System.out.println("  -simforce /archive/somewhere/*.jpg /archive/elsewhere/");
        System.out.println("\nClasspath: dir with log4j.properties in it + JARs for: JDBC, Handle System,");
        System.out.println("log4j, IMDI API, xalan + serializer, xercesImpl + xml-apis, corpusstructure");
        System.out.println("\nNote that not log4j.properties itself but a dir containing it must be given.");
        System.out.println("Example log4j.properties file contents, INFO loglevel, or use DEBUG or WARN:");
        System.out.println("log4j.rootCategory=INFO, stdout");
        System.out.println("log4j.appender.stdout=org.apache.log4j.ConsoleAppender");
        System.out.println("log4j.appender.stdout.layout=org.apache.log4j.PatternLayout");
        System.out.println("log4j.appender.stdout.layout.ConversionPattern=%5p %r - %m%n");
    }

    /**
     * Returns true for an existing directory that may be written to, and false for any other path
     * whose parent directory may be written to, so a path that does not yet exist counts as a
     * target file. Every other case throws IOException, including an existing write-protected
     * target or a path with no parent. Example: "/b" being a writable directory gives true, while
     * "/b/new.wav" with "/b" writable gives false.
     */
    public boolean isTargetDirectory(File target) throws IOException {
        File parent = null;
        if (target == null) {
            throw new IOException("Invalid target specification - must be a file");
        }
        if (target.exists() && ! target.canWrite()  && ! simWriteable) {
            throw new IOException("Target already exists and is write protected: " + target);
        }
        if (target.isDirectory()) {
            if (target.canWrite() || simWriteable) {
                return true;
            }
            throw new IOException("Target directory is not writeable: " + target);
        } else {
            parent = target.getParentFile();
            if (parent != null && (parent.canWrite() || simWriteable)) {
                    return false;
            }
            throw new IOException("Directory of target file is not writeable: " + parent);
        }
    }

    public int isValidSource(File source) {
        if (source == null) {
            return 0;
        }
        File parent = source.getParentFile();
        if (parent == null || ! (parent.canWrite() || simWriteable)) {
            logger.warn("Directory of source item not writeable: " + parent);
            return 0;
        }
        String parentName = source.getParent();
        String baseName = source.getName();
        // Unreachable for the root case after the parent null check above, but it keeps the
        // wildcard test below from working on null.
        if (parentName == null) {
            parentName = File.separator;
        }
        // Wildcards are expanded only in the last path component, so a wildcard in a directory
        // name cannot be resolved and is refused.
        if (parentName.indexOf("*") != -1 || parentName.indexOf("?") != -1) {
            logger.warn("Source directory name must not contain wildcards: " + parentName);
            return 0;
        }
        if (baseName.equals("") || source.isDirectory()) {
            if (source.canRead() && (source.canWrite() || simWriteable)) {
                return 3;
            } else {
                logger.warn("Source directory must be readable and writeable: " + parentName);
                return 0;
            }
        }
        // Only the parent directory needs to be readable here, since the real matches are listed
        // from it later by collectPairsPhysical.
        if (baseName.indexOf("*") != -1 || baseName.indexOf("?") != -1) {
            if (parent.canRead()) {
                return 2;
            } else {
                logger.warn("Cannot resolve source wildcards, directory not readable: " + source);
                return 0;
            }
        }
        if (! source.canRead()) {
            logger.warn("Source file is not readable: " + source);
            return 0;
        }
        return 1;
    }

    /**
     * Converts a file to a URI in the archive context by going through its URL form and
     * aac.stringToURI; it returns null on any conversion error, and callers treat null as an
     * invalid source or target.
     */
    private URI getURIofFile(File file) {
        try {
            return aac.stringToURI(new OurURL(file.toURI().toURL()).toString());
        } catch(java.net.MalformedURLException mue){
            logger.error("getURIofFile got bad URL for: " + file + " error: "+ mue);
            return null;
        } catch(java.net.URISyntaxException usi){
            logger.error("getURIofFile got bad URI for: " + file + " error: "+ usi);
            return null;
        }
    }

    private URI normalizedURI(String what) {
        File whatFile = null;
        if (what.startsWith("/")) {
            what = "file://" + what;
        }
        whatFile = Mover.fileOf(what);
        if (whatFile != null) {
            if (! whatFile.isAbsolute()) {
                whatFile = whatFile.getAbsoluteFile();
            }
            return getURIofFile(whatFile);
        }
        if (what.indexOf("///") != -1) {
            what = what.replaceFirst("///", "/");
        }
        try {
            return aac.stringToURI(what);
        } catch(java.net.URISyntaxException use){
            logger.warn("Invalid URI: " + use);
            return null;
        }
    }

    /**
     * Adds one physical source to target pair after making both paths absolute. When the target is
     * a directory the source's name is appended, for example "/a/x.wav" into "/b" becomes
     * "/b/x.wav", and the resulting path must not itself be a directory. Both ends must also
     * convert to URIs, so later steps can rely on getURIofFile succeeding for every collected
     * pair.
     */
    private boolean addPairPhysical(String sourceName, String targetName) {
        File source = null;
        File target = null;
        try {
            source = Mover.fileOf(sourceName);
            target = Mover.fileOf(targetName);
            if (! source.isAbsolute()) {
                source = source.getAbsoluteFile();
            }
            if (! target.isAbsolute()) {
                target = target.getAbsoluteFile();
            }
            if (isTargetDirectory(target)) {
                target = new File(target, source.getName());
                if (isTargetDirectory(target)) {
                    logger.warn("There is already a directory with the same name, cannot create file: " + target);
                    return false;
                }
            }
        } catch (IOException ioe) {
            logger.warn("Cannot create source target pair: " + ioe);
            return false;
        }
        if (getURIofFile(source) == null) {
            logger.warn("Bad source: " + source);
            return false;
        }
        if (getURIofFile(target) == null) {
            logger.warn("Bad target: " + target);
            return false;
        }
        sources.add(source);
        targets.put(source, target);
        return true;
    }

    private boolean addPairURI(String sourceName, String targetName) {
        // fixup target if it was a directory path ending in a slash
        if (targetName.endsWith(File.separator) || targetName.endsWith("/")) {
            int sourceSlash = sourceName.lastIndexOf("/");
            int sourceBackSlash = sourceName.lastIndexOf("\\");
            if (sourceBackSlash > sourceSlash) {
                sourceSlash = sourceBackSlash;
            }
            targetName += sourceName.substring(sourceSlash+1);
        }
        URI source = normalizedURI(sourceName);
        if (source == null) {
            logger.warn("Invalid source URI: " + sourceName);
            return false;
        }
        URI target = normalizedURI(targetName);
        if (target == null) {
            logger.warn("Invalid target URI: " + targetName);
            return false;
        }
        sources.add(source);
        targets.put(source, target);
        return true;
    }

    private boolean collectPairsPhysical(String[] args, int index) {
        String targetString = args[args.length - 1];
        for (int i = index; i < args.length - 1; i++) {
            String aSource = args[i];
            File aFile = Mover.fileOf(aSource);
            int n = isValidSource(aFile);
            if (n == 3) {
                File targetDir = new File(Mover.fileOf(targetString).getAbsoluteFile(),
                                          aFile.getName());
                // A mkdirs failure is only logged; the isTargetDirectory check below decides
                // whether the run can go on, which also covers a file that already has the
                // directory's name.
                if (targetDir != null && ! targetDir.exists()) {
                    if (! targetDir.mkdirs()) {
                        logger.info("Failed to create target directory: " + targetDir);
                    }
                }
                try {
                    if (! isTargetDirectory(targetDir)) {
                        throw new IOException("directory target already exists as file");
                    }
                } catch (IOException e) {
                    logger.warn("Cannot recurse and create: " + targetDir +
                                    " for: " + aSource);
                    return false;
                }
                String[] recurse = new String[2];
                recurse[0] = aFile.getPath() + File.separator + "*";
                recurse[1] = targetDir.getPath();
                logger.debug("Recursion: " + recurse[0] + " --> " + recurse[1]);
                if (! collectPairsPhysical(recurse, 0)) {
                    return false;
                }
            } else if (n <= 0) {
                System.err.println("WARNING: Invalid source item: " + aSource);
                logger.warn("Invalid source item: " + aSource);
                return false;
            } else if (n == 1) {
                if (! addPairPhysical(aSource, targetString)) {
                    System.err.println("WARNING: Bad source/target pair: " +
                                           aSource + " -> " + targetString);
                    logger.warn("Bad source/target pair: " +
                                    aSource + " -> " + targetString);
                    return false;
                }
            } else {
                String baseName = aFile.getName();
                String dirName  = aFile.getParent();
                // Lists the parent directory through myFilter, which turns the glob into an
                // anchored regular expression on the bare file name.
                String[] globbed = aFile.getParentFile().list(new myFilter(baseName));
                if (globbed != null && globbed.length != 0) {
                    String[] expanded = new String[globbed.length + 1];
                    expanded[globbed.length] = targetString;
                    for (int j=0; j<globbed.length; j++) {
                       expanded[j] = dirName + File.separator + globbed[j];
                    }
                    globbed = null;
                    if (! collectPairsPhysical(expanded, 0)) {
                        return false;
                    }
                    expanded = null;
                } else {
                    // An empty match is only a warning; it does not fail the collection.
                    logger.warn("No file matches: " + dirName + " / " + baseName);
                }
            }
        }
        return true;
    }

    /**
     * Collects URI pairs for -dbonly mode; wildcards cannot be expanded against URLs, so any
     * source containing * or ? stops collection with false.
     */
    private boolean collectPairsURI(String[] args, int index) {
        String targetString = args[args.length - 1];
        for (int i = index; i < args.length - 1; i++) {
            String aSource = args[i];
            if (aSource.indexOf("*") != -1 || aSource.indexOf("?") != -1) {
                System.err.println("WARNING: Bad source URL, no wildcards allowed: " + aSource);
                logger.warn("Bad source URL, no wildcards allowed: " + aSource);
                return false;
            }
            if (! addPairURI(aSource, targetString)) {
                System.err.println("WARNING: Bad source/target pair: " + aSource + " -> " + targetString);
                logger.warn("Bad source/target pair: " + aSource + " -> " + targetString);
                return false;
            }
        }
        return true;
    }

    /**
     * Applies each collected URI pair to all database writers in sources order, stopping at the
     * first failure so that later pairs are left untouched. Mover's verbosity is switched to this
     * tool's setting for each call and restored afterwards. The finally block shuts down and
     * closes every writer whether the loop completed or not.
     */
    private boolean updateOnlyDB() {
        try {
            boolean wasVerbose = false;
            URI sourceURI = null;
            URI targetURI = null;
            Enumeration sourceEnum = sources.elements();
            while (sourceEnum.hasMoreElements()) {
                sourceURI = (URI)sourceEnum.nextElement();
                targetURI = (URI)targets.get(sourceURI);
                wasVerbose = Mover.getVerbose();
                Mover.setVerbose(verbose);
                if (! Mover.moveURImulti(sourceURI, targetURI, simulation, aodbWriters)) {
                    logger.error("Problems updating the database information for: " + sourceURI);
                    logger.error("Not moving any other files for now...");
                    Mover.setVerbose(wasVerbose);
                    return false;
                }
                Mover.setVerbose(wasVerbose);
            }
        } finally {
            Enumeration aodbwrEnum = aodbWriters.elements();
            while (aodbwrEnum.hasMoreElements()) {
                ArchiveObjectsDBWrite aodbwr = (ArchiveObjectsDBWrite) aodbwrEnum.nextElement();
                if (aodbwr != null) {
                    aodbwr.shutdown();
                    aodbwr.close();
                    aodbwr = null;
                }
            }
        }
        return true;
    }

    /**
     * Looks up the file URL of a node and returns its File only when the URL uses the file
     * protocol and the file may be written, or simWriteable is set. It returns null for external
     * URLs, write-protected files and unknown nodes, each with a log entry, and callers treat null
     * as an IMDI that cannot be rewritten automatically.
     */
    private File fileOfNodeId(String nodeId) {
        OurURL affectedURL = null;
        File affectedFile = null;
        try {
            affectedURL = aodb.getObjectURL(nodeId, ArchiveAccessContext.getFileUrlContext());
            if ("file".equals(affectedURL.getProtocol())) {
                affectedFile = new File(affectedURL.getFile());
                if (! (affectedFile.canWrite() || simWriteable)) {
                    logger.warn("No write rights, MANUAL update required for IMDI: " + affectedFile);
                    affectedFile = null;
                }
            } else {
                logger.error("MANUAL update required for EXTERNAL IMDI: " + affectedURL);
            }
        } catch (nl.zendatix.corpusstructure.UnknownNodeException une) {
            logger.warn("IMDI file with UNKNOWN URL?? node: " + nodeId);
        }
        return affectedFile;
    }

    /**
     * Builds the set of node ids whose IMDI files must be rewritten: each moved file whose URI
     * ends in "imdi", compared without regard to case, plus every parent node of each moved item
     * that is known in the database. The set holds each id once even when several moved files
     * share a parent. A source not found by URI is tried again by URL; one found neither way is
     * added to unmanagedFiles. It expects File elements, so it is only called in physical mode.
     */
    private HashSet collectAffectedIMDI(Enumeration sourceEnum) {
        String itemId = null;
        URI sourceURI = null;
        File sourceFile = null;
        OurURL itemURL = null;
        String[] parentIds = null;
        HashSet affectedIMDI = new HashSet();
        while (sourceEnum.hasMoreElements()) {
            sourceFile = (File)sourceEnum.nextElement();
            sourceURI = getURIofFile(sourceFile);
            if (sourceURI == null) {
                logger.error("collectAffectedIMDI: getURIofFile failure, skipped 1 input data point");
                continue;
            }
            // The lookup by URI comes first; the URL form is tried only when this returns null.
            itemId = aodb.getObjectId(sourceURI);
            if (itemId == null) {
                try {
                    itemURL = new OurURL(sourceURI.toURL().toString());
                    itemId = aodb.getObjectId(itemURL);
                } catch (java.net.MalformedURLException mue){}
            }
            if (sourceURI.toString().toLowerCase().endsWith("imdi")) {
                if (itemId != null) {
                    if (affectedIMDI.add(itemId)) {
                        logger.debug("Moving IMDI file: " + sourceURI);
                    }
                } else {
                    logger.error("Manual fixup needed for IMDI file not in DB: " + sourceURI);
                }
            }
            if (itemId != null) {
                try {
                    parentIds = csdb.getParentNodes(itemId);
                    // A null parent list is handled like an unknown node, so both cases end in the
                    // same log message.
                    if (parentIds == null) {
                        throw new nl.zendatix.corpusstructure.UnknownNodeException("empty");
                    }
                    for (int i=0; i<parentIds.length; i++) {
                        if (affectedIMDI.add(parentIds[i])) {
                            logger.debug("Will update IMDI file linking to a moved file: " + parentIds[i]);
                        }
                    }
                } catch (nl.zendatix.corpusstructure.UnknownNodeException une) {
                    logger.error("Moving UNLINKED file known in DB: " + sourceURI);
                }
            } else {
                logger.error("Moving resource file not in DB: " + sourceURI);
                unmanagedFiles.add(sourceFile);
            }
        }
        return affectedIMDI;
    }

    /**
     * Runs the given rewriter over each affected node, choosing handleCorpus, handleSession or
     * handleCatalogue from its node type. With contOnError false it returns the first failure
     * message; with true it carries on and returns the last failure message. It returns null only
     * when no node failed. A null result from fileOfNodeId shows up here as a NullPointerException
     * and is treated as a failure for that node.
     */
    private String updateSomeIMDI(IMDINodeHandler imdiRewriter, Iterator affectedIter, boolean contOnError) {
        String affectedId   = null;
        OurURL imdiUrl = null;
        int    nodeType = 0;
        IMDIContentHandler imdiCH = null;
        String failMsg = null;
        while (affectedIter.hasNext()) {
            affectedId = (String)affectedIter.next();
            // node types: 32 = no node info, 2 = corpus, 1 = session, 128 = catalogue
            nodeType = 32;
            try {
                imdiUrl = new OurURL(fileOfNodeId(affectedId).getAbsoluteFile().toURL());
            } catch (NullPointerException npe) {
                failMsg = "fileOfNodeId returned null for: " + affectedId;
                if (contOnError) {
                    continue;
                }
                return failMsg;
            } catch (java.net.MalformedURLException mue) {
                failMsg = "fileOfNodeId returned bad URL for: " + affectedId;
                if (contOnError) {
                    continue;
                }
                return failMsg;
            }
            // Lookup failures are swallowed on purpose, so nodeType stays 32 and the header check
            // below takes over.
            try {
                nodeType = csdb.getNode(affectedId).getNodeType();
            } catch (UnknownNodeException une) {
            } catch (NullPointerException npe) {
            }
            // When the database has no node info, the type is read from the IMDI file's own
            // header: "Corpus" maps to 2, "Session" to 1 and "Catalogue" to 128, and any other
            // value leaves 32, which counts as a failure below.
            if (nodeType == 32) {
                logger.warn("File has no corpusnode info, checking headers of: " + affectedId + " URL: " + imdiUrl);
                try {
                    imdiCH = new IMDIContentHandler();
                    imdiCH.setBlockAbsolute(false);
                    imdiCH.clearLists();
                    imdiCH.parse(imdiUrl);
                    if ("Corpus".equals(imdiCH.getImdiType())) {
                        nodeType = 2;
                    } else if ("Session".equals(imdiCH.getImdiType())) {
                        nodeType = 1;
                    } else if ("Catalogue".equals(imdiCH.getImdiType())) {
                        nodeType = 128;
                    } else {
                        logger.warn("Unknown IMDI type: " + imdiCH.getImdiType() + " for: " + imdiUrl);
                    }
                    imdiCH.clearLists();
                } catch (Exception e) {
                   logger.error("Failed to parse: " + imdiUrl + " Exception: " + e);
                }
            }
            logger.debug("Process IMDI " +
                         ((nodeType == 2) ? "corpus" :
                             ((nodeType == 1) ? "session" :
                                 ((nodeType == 128) ? "catalogue" :
                                     "unknown"))) +
                         ": " + imdiUrl);
            if (nodeType == 32) {
                failMsg = "Unknown IMDI type for: " + imdiUrl;
                if (contOnError) {
                    continue;
                }
                return failMsg;
            } else if (nodeType == 2) {
                if (! imdiRewriter.handleCorpus(imdiUrl, null)) {
                    failMsg = "handleCorpus failure for: " + imdiUrl;
                    if (contOnError) {
                        continue;
                    }
                    return failMsg;
                }
            } else if (nodeType == 1) {
                if (! imdiRewriter.handleSession(imdiUrl, null)) {
                    failMsg = "handleSession failure for: " + imdiUrl;
                    if (contOnError) {
                        continue;
                    }
                    return failMsg;
                }
            } else {
                if (! imdiRewriter.handleCatalogue(imdiUrl, null)) {
                    failMsg = "handleCatalogue failure for: " + imdiUrl;
                    if (contOnError) {
                        continue;
                    }
                    return failMsg;
                }
            }
        }
        return failMsg;
    }

    public static void main(String[] argv) {
        new ArchiveMover(argv);
    }

    /**
     * The order of the steps matters. Options and target are validated first, then pairs are
     * collected and every affected IMDI file is checked to be writeable before anything changes on
     * disk. After that the IMDI files get URIDs, files are moved with their database entries
     * updated, and links are rewritten. Exit codes: -1 for setup errors, 1 for usage or target
     * errors, 2 for bad sources, 3 for a failed -dbonly update, 4 when no corpus structure
     * database is present, 5 for IMDI problems and 6 for unmanaged files.
     */
    public ArchiveMover(String[] argv) {
        URIDNodeHandler imdiRewriter = null;
        int base = 0;
        boolean singleTarget = true;
        boolean singleSource = true;
        try {
            base = parseOptions(argv);
        } catch (ArrayIndexOutOfBoundsException aioobe) {
            base = -1;
        }
        // -2 means the cause was already printed, so no help text is shown.
        if (base == -2) {
            System.exit(-1);
        }
        if (base == -1) {
            showHelp();
            System.exit(1);
        }
        // The last argument is always the target, in both physical and -dbonly mode.
        String targetString = argv[argv.length - 1];
        // accept wildcards as source, not target specifications!
        if (targetString.indexOf("*") != -1 || targetString.indexOf("?") != -1) {
            System.out.println("ERROR: Target name must not contain wildcards: " + targetString);
            System.exit(1);
        }
        if (movePhysical) {
            try {
                // A target that is not an existing directory means exactly one file is moved under
                // the target's name.
                singleTarget = ! isTargetDirectory(Mover.fileOf(targetString));
            } catch (IOException ioe) {
                System.out.println("ERROR: Invalid target: " + ioe);
                System.exit(1);
            }
            // Only the first source is classified here; the others are checked later by
            // collectPairsPhysical.
            int whichSource = isValidSource(Mover.fileOf(argv[base]));
            // A single unusable source is fatal right away, while with several sources
            // collectPairsPhysical reports the first bad one.
            if (whichSource == 0 && base == argv.length - 2) {
                System.out.println("ERROR: There was only one but unusable source spec:");
                System.out.println("Not usable: " + argv[base]);
                System.out.println("Possible causes: Not readable, dir not writeable, bad wildcards - see log");
                System.exit(2);
            }
            // Single means exactly one source argument that is a plain file, since one wildcard or
            // directory may still expand to many files. Example: "-csdb url user - a.wav dir/"
            // gives base 4 and length 6, so a.wav counts as single.
            singleSource = base == argv.length - 2 &&
                           (whichSource == 1);
            if (singleTarget) {
                if (! singleSource) {
                    System.out.println("ERROR: Target must be a directory when specifying several source items (nsrc=" + (argv.length-1-base) + " t=" + isValidSource(Mover.fileOf(argv[base])) + " base=" + base + ")");
                    System.out.println("First  source: " + argv[base]);
                    System.out.println("Second source: " + argv[base+1]);
                    System.out.println("(...)  Target: " + argv[argv.length-1]);
                    System.exit(1);
                } else {
                    if (! addPairPhysical(argv[base], targetString)) {
                        System.out.println("ERROR: Cannot move: " + argv[base]);
                        System.exit(2);
                    }
                }
            } else {
                if (! collectPairsPhysical(argv, base)) {
                    System.exit(2);
                }
            }
        } else {
            // dbonly mode is entered with option -dbonly
            boolean isDirectoryURI = (targetString.endsWith(File.separator) ||
                                      targetString.endsWith("/"));
            singleTarget = ! isDirectoryURI;
            singleSource = (base == argv.length - 2) &&
                           (argv[base].indexOf("?") == -1) &&
                           (argv[base].indexOf("*") == -1) &&
                           ! argv[base].endsWith("/");
            if (singleTarget) {
                if (! singleSource) {
                    System.out.println("ERROR: Several sources or a source directory specified - target URL must end in a slash");
                    System.exit(1);
                } else {
                    if (! addPairURI(argv[base], targetString)) {
                        System.out.println("ERROR: Cannot change URL: " + argv[base]);
                        System.exit(2);
                    }
                }
            } else {
                if (! collectPairsURI(argv, base)) {
                    System.exit(2);
                }
            }
            // to make it possible to fix URLs without moving any files, stop this processing
            if (! updateOnlyDB()) {
                System.out.println("ERROR: Database update failed");
                System.exit(3);
            }
            System.out.println("Database(s) updated, but did not move any files and did not update any IMDI files");
            System.exit(0);
        }

        // Finding the IMDI files that link to the moved items needs both the object lookup and the
        // parent-node lookup.
        if (aodb == null || csdb == null) {
            System.out.println("No CSDB active, cannot find files which link to the to be moved files!");
            System.exit(4);
        }
        // gather all IMDI files which are affected by the source URLs:
        HashSet affectedIMDI = collectAffectedIMDI(sources.elements());
        // if none of these are write-protected or external, continue
        Iterator affectedIter = affectedIMDI.iterator();
        // Each affected IMDI file must be locally writeable before anything is changed, so that a
        // failure is caught before any file is moved.
        while (affectedIter.hasNext()) {
            String affectedId = (String)affectedIter.next();
            if (fileOfNodeId(affectedId) == null) {
                System.out.println("Unwriteable IMDI node would have to be updated: " + affectedId);
                System.exit(5);
            }
        }
        if (unmanagedFiles.size() > 0) {
            System.out.println("You try to move some files which are not known in the DB, expect problems!");
            for (File unmanaged : unmanagedFiles) {
                System.out.println("Not in DB: " + unmanaged);
            }
            if (! continueWithUnmanagedFiles) {
                System.out.println("Please check if symlinks made files accessible by other names than in DB.");
                System.out.println("If you are REALLY sure that this is no problem, use -ignoreunmanagederror");
                System.exit(6);
            }
        }
        // rewrite the above IMDI files to add URID, fails upon write-protected files
        imdiRewriter = new URIDNodeHandler(true, false, aac);
        imdiRewriter.setSimulation(simulation);
        imdiRewriter.setVerbose(verbose);
        String errMsg = updateSomeIMDI(imdiRewriter, affectedIMDI.iterator(), false);
        if (errMsg != null) {
            System.out.println("Could not add URIDs to file, check and try again: " + errMsg);
            System.exit(5);
        }

        // move all source files (IMDI and resources), updating their DB entries to new URL
        try {
            boolean wasVerbose = false;
            boolean moveFileWorked = true;
            File source = null;
            File target = null;
            URI sourceURI = null;
            URI targetURI = null;
            Enumeration sourceEnum = sources.elements();
            // Stopping after the first failure leaves later pairs unmoved, so that database and
            // files disagree for at most one item.
            boolean keepMoving = true; // to stop at first DB error and not move anything else, avoiding DB/files mismatch
            while (sourceEnum.hasMoreElements() && keepMoving) {
                source = (File)sourceEnum.nextElement();
                target = (File)targets.get(source);
                sourceURI = getURIofFile(source);
                targetURI = getURIofFile(target);
                // When either end no longer converts to a URI, the loop stops: continue jumps back
                // to the loop test, which now sees keepMoving as false.
                if (sourceURI == null || targetURI == null) {
                    logger.error("Incomplete pair: " + sourceURI + " / " + source + " -> " + targetURI + " / " + target);
                    keepMoving = false;
                    continue;
                }
                moveFileWorked = Mover.moveFile(source, target, simulation);
                // Under -simforce the database step runs even when the simulated move reports
                // failure, so the database side is still exercised.
                if (moveFileWorked || simWriteable) {
                    wasVerbose = Mover.getVerbose();
                    Mover.setVerbose(verbose);
                    // Unmanaged files are moved on disk but skip the database update, since they
                    // have no entry to update.
                    if (unmanagedFiles.contains(source)) {
                        logger.debug("No database update attempt for file not known there: " + source);
                        continue;
                    }
                    if (! Mover.moveURImulti(sourceURI, targetURI, simulation, aodbWriters)) {
                        logger.error("Problems updating the database information for: " + sourceURI);
                        keepMoving = false;
                    }
                    Mover.setVerbose(wasVerbose);
                } else {
                    logger.error("Could not actually move file: " + source + " -> " + target);
                    keepMoving = false;
                }
            }
            if (! keepMoving) {
                logger.error("Not moving any other files for now...");
            }
            // rewrite affected IMDI files again to update links, fails upon write-protected files
            imdiRewriter = new URIDNodeHandler(false, true, aac);
            imdiRewriter.setSimulation(simulation);
            imdiRewriter.setVerbose(verbose);
            errMsg = updateSomeIMDI(imdiRewriter, affectedIMDI.iterator(), true);
            if (errMsg != null) {
                System.out.println("Could not update links in file, check and try again: " + errMsg);
                System.exit(5);
            }
        } finally {
            Enumeration aodbwrEnum = aodbWriters.elements();
            while (aodbwrEnum.hasMoreElements()) {
                ArchiveObjectsDBWrite aodbwr = (ArchiveObjectsDBWrite) aodbwrEnum.nextElement();
                if (aodbwr != null) {
                    aodbwr.shutdown();
                    aodbwr.close();
                    aodbwr = null;
                }
            }
        }
    }

    /**
     * Matches file names against a shell-style glob where ? is one character and * any run of
     * characters, anchored over the whole name because accept uses matches.
     */
    class myFilter implements FilenameFilter {
        Pattern pattern = null;

        public myFilter(String globPattern) {
            try {
                String oldPattern = globPattern;
                // translate the glob pattern into a regular expression
                globPattern = globPattern.replaceAll("\\\\", "\\\\\\\\");
                globPattern = globPattern.replaceAll("\\.", "\\\\.");
                globPattern = globPattern.replaceAll("\\^", "\\\\^");
                globPattern = globPattern.replaceAll("\\$", "\\\\$");
                globPattern = globPattern.replaceAll("\\(", "\\\\(");
                globPattern = globPattern.replaceAll("\\)", "\\\\)");
                globPattern = globPattern.replaceAll("\\|", "\\\\|");
                // Dots are escaped before ? and * are translated, so the dots inserted here stay
                // wildcards. Example: "a?.wav" becomes "a.\.wav" and "*.jpg" becomes ".*\.jpg".
                globPattern = globPattern.replaceAll("\\?", ".");
                globPattern = globPattern.replaceAll("\\*", ".*");

                pattern = Pattern.compile(globPattern);
                // The mapping is logged only when the glob has characters other than lowercase
                // letters, digits, dots and stars, for example "A?.wav".
                if (oldPattern.replaceAll("[a-z0-9.*]", "").length() > 0) {
                    logger.debug("myFilter: glob: " + oldPattern + " regexp: " + globPattern);
                }
            } catch (PatternSyntaxException pse) {
                logger.warn("myFilter: Illegal regular expression: " + globPattern + " error: " + pse);
                // An untranslatable glob ends the program with exit code 3, so a filter with no
                // pattern is never used for listing.
                System.exit(3);
            }
        }

        @Override
        public boolean accept(File dir, String name) {
            // A null pattern rejects every name, so such a filter would match nothing.
            if (pattern == null) {
                return false;
            }

            boolean retval = pattern.matcher(name).matches();
            return retval;
        }
    }
}
