-- beacon/texaco.db of a site package: the POIs that PoiRepository reads.
-- location is [x,y]; vertices is a GeoJSON polygon [[[x,y],...], ...].
CREATE TABLE Areas (_id INTEGER PRIMARY KEY, level_code TEXT NOT NULL, name TEXT);
CREATE TABLE Type (id INTEGER PRIMARY KEY, name TEXT NOT NULL);
CREATE TABLE POIs (_id INTEGER PRIMARY KEY, name TEXT, areaId INTEGER, location TEXT, vertices TEXT, type INTEGER);
