-- site.db of a site package: floors, settings, roads, boundaries, markers and Wi-Fi fingerprints.
-- path and ring are GeoJSON coordinate arrays [[x,y],...] in map units;
-- readings is a JSON object {"MAC": dBm} with MACs upper case without colons.
CREATE TABLE Areas (area_id TEXT PRIMARY KEY, position INTEGER NOT NULL, scale REAL NOT NULL);
CREATE TABLE Settings (key TEXT PRIMARY KEY, value TEXT);
CREATE TABLE Roads (area_id TEXT NOT NULL, path TEXT NOT NULL);
CREATE TABLE Boundaries (area_id TEXT NOT NULL, kind TEXT NOT NULL CHECK (kind IN ('area', 'obstacle', 'curb')), ring TEXT NOT NULL);
CREATE TABLE Markers (area_id TEXT NOT NULL, x REAL NOT NULL, y REAL NOT NULL, icon TEXT, label TEXT);
CREATE TABLE Fingerprints (area_id TEXT NOT NULL, x REAL NOT NULL, y REAL NOT NULL, readings TEXT NOT NULL);
