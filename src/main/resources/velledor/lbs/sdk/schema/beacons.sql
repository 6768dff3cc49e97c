-- beacon/beacons.db of a site package: the iBeacons that IBeaconClassifierEngine reads.
CREATE TABLE Areas (_id INTEGER PRIMARY KEY, level_code TEXT NOT NULL, name TEXT);
CREATE TABLE Beacons (major INTEGER NOT NULL, minor TEXT NOT NULL, xLocation REAL, yLocation REAL, areaId INTEGER, decay REAL NOT NULL DEFAULT 1, relatedPOI INTEGER);
