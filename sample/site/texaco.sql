-- POIs of the sample site: a room, a corridor (no location), a danger area on G; a room on 1F.
INSERT INTO Areas VALUES (1, 'G', 'Ground Floor'), (2, '1F', 'First Floor');
INSERT INTO Type VALUES (1, 'room'), (2, 'corridor'), (3, 'dangerousArea');
INSERT INTO POIs VALUES
    (1, 'Cafe', 1, '[20,20]', '[[[10,10],[30,10],[30,30],[10,30]]]', 1),
    (2, 'Corridor', 1, NULL, '[[[0,-5],[200,-5],[200,5],[0,5]]]', 2),
    (3, 'Boiler', 1, '[150,150]', '[[[140,140],[160,140],[160,160],[140,160]]]', 3),
    (4, 'Library', 2, '[200,200]', '[[[190,190],[210,190],[210,210],[190,210]]]', 1);
