-- The options database. appdata_file: one record a path under <filesDir>/appdata (a file or a folder),
-- with the GMT time (ISO-8601) after which it may be purged.
CREATE TABLE IF NOT EXISTS appdata_file (
    path TEXT NOT NULL PRIMARY KEY,
    expiration_gmt TEXT NOT NULL
);
