-- Schema of an archive's corpusstructure database (PostgreSQL).
-- Node ids are stored as integers: node MPI<n># has nodeid n.

-- admin keys: UNIX_ARCHIVE_ROOT, WINDOWS_ARCHIVE_ROOT, HTTP_ARCHIVE_ROOT, HANDLE_PREFIX, ARCHIVE_NAME,
-- SEARCH_SERVLET_URL, and UPDATE_IN_PROGRESS while a crawl holds the update lock
CREATE TABLE imdiadmin (
    name text PRIMARY KEY,
    value text
);

-- archive objects; url is in the table context (under HTTP_ARCHIVE_ROOT for our own files)
CREATE TABLE archiveobjects (
    nodeid integer PRIMARY KEY,
    url text NOT NULL UNIQUE,
    pid text,
    onsite boolean NOT NULL DEFAULT false,
    crawltime timestamp,
    filetime timestamp,
    size bigint NOT NULL DEFAULT 0,
    checksum text,
    readrights text,
    writerights text,
    accesslevel integer NOT NULL DEFAULT 0
);
CREATE INDEX archiveobjects_pid ON archiveobjects (pid);
CREATE INDEX archiveobjects_checksum ON archiveobjects (checksum);

-- node data; nodetype 1 session, 2 corpus, 4 media, 8 written, 16 lexicon, 32 no node info,
-- 64 info, 128 catalogue
CREATE TABLE nodes (
    nodeid integer PRIMARY KEY,
    nodetype integer NOT NULL,
    name text,
    title text,
    format text
);

-- links: one row per path of a node; vpath lists its ancestors from the root ("/MPI0#/MPI12#"),
-- "" for the top node; parentid is the last node of vpath
CREATE TABLE corpusstructure (
    nodeid integer NOT NULL,
    vpath text NOT NULL,
    canonical boolean NOT NULL DEFAULT true,
    parentid integer
);
CREATE INDEX corpusstructure_nodeid ON corpusstructure (nodeid);
CREATE INDEX corpusstructure_parentid ON corpusstructure (parentid);
CREATE INDEX corpusstructure_vpath ON corpusstructure (vpath text_pattern_ops);

-- IMDI session and catalogue metadata: one row per element or attribute with a value;
-- path is the element path in the file, treepath the name path of the node
CREATE TABLE imdimetadata (
    nodeid integer NOT NULL,
    treepath text,
    path text NOT NULL,
    value text
);

-- version relations: newnodeid is a newer version of oldnodeid
CREATE TABLE versions (
    oldnodeid integer PRIMARY KEY,
    newnodeid integer NOT NULL UNIQUE,
    versiondate timestamp NOT NULL DEFAULT now()
);
-- retired (true) or active versions
CREATE TABLE versionstatus (
    nodeid integer PRIMARY KEY,
    retired boolean NOT NULL
);
