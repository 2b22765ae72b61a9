-- SQL handle store of a Handle System server (config.dct: "storage_type" = "sql", with
-- "sql_url", "sql_login", "sql_passwd" under "sql_settings"). ArchiveObjectsDBWriteImplHS
-- keeps each archive object there as a handle.

-- The prefixes the server is home to, as '0.NA/<prefix>'.
CREATE TABLE nas (
    na bytea NOT NULL,
    PRIMARY KEY (na)
);

-- One row per handle value.
CREATE TABLE handles (
    handle bytea NOT NULL,
    idx int4 NOT NULL,
    type bytea,
    data bytea,
    ttl_type int2,
    ttl int4,
    timestamp int4,
    refs text,
    admin_read bool,
    admin_write bool,
    pub_read bool,
    pub_write bool,
    PRIMARY KEY (handle, idx)
);
