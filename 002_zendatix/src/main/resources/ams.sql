-- Schema of the access-management (AMS) database (PostgreSQL).
-- Node ids are stored as integers: node MPI<n># has id n.
-- RuleImport takes principal 0 as the admin user that creates imported rules.

-- users and groups; uid is the (federated) id the user logs in with, passwd the crypt(3)
-- password, empty for a locked user
CREATE TABLE principal (
    id integer PRIMARY KEY,
    uid text NOT NULL UNIQUE,
    passwd text,
    first_name text,
    name text,
    email text,
    is_group boolean NOT NULL DEFAULT false
);

-- the archive nodes known to access management
CREATE TABLE node (
    id integer PRIMARY KEY
);

-- licenses; file is the license text's file under the license location
CREATE TABLE license (
    id integer PRIMARY KEY,
    name text NOT NULL,
    label text,
    file text,
    sequence integer,
    disabled timestamp
);

-- licenses laid on nodes
CREATE TABLE node_license (
    id serial PRIMARY KEY,
    node_id integer NOT NULL REFERENCES node,
    license_id integer NOT NULL REFERENCES license,
    creator integer,
    created_on timestamp,
    modifier integer,
    last_modifier integer,
    last_mod_on timestamp
);

-- the rules that can be granted
CREATE TABLE rule (
    id integer PRIMARY KEY,
    name text
);

-- one principal on one node, owning the rules granted there
CREATE TABLE node_auth (
    id serial PRIMARY KEY,
    node_id integer NOT NULL REFERENCES node,
    pcpl_id integer NOT NULL REFERENCES principal,
    creator integer,
    created_on timestamp,
    last_modifier integer,
    last_mod_on timestamp,
    UNIQUE (node_id, pcpl_id)
);

-- granted rules; node_auth is null for general rules
CREATE TABLE nodepcpl_rule (
    id serial PRIMARY KEY,
    node_auth integer REFERENCES node_auth ON DELETE CASCADE,
    rule_id integer REFERENCES rule,
    nature integer,
    priority integer,
    expire_on timestamp,
    max_storage_mb integer,
    used_storage_mb integer,
    creator integer,
    created_on timestamp,
    modifier integer,
    last_mod_on timestamp
);

-- single sign on sessions
CREATE TABLE sso_session (
    session text PRIMARY KEY,
    username text NOT NULL,
    application text,
    host text,
    created timestamp NOT NULL DEFAULT now()
);
