-- Sample site "sample": two floors, G (10 map units per metre) and 1F (20 per metre),
-- whose roads meet at the stairs at (100,100); G's second road starts on its first at (100,0).
INSERT INTO Areas VALUES ('G', 1, 10.0), ('1F', 2, 20.0);
INSERT INTO Settings VALUES ('localization_enabled', 'true');
INSERT INTO Roads VALUES ('G', '[[0,0],[200,0]]'), ('G', '[[160,60],[100,0],[100,100]]'), ('1F', '[[100,100],[200,100],[200,200]]');
INSERT INTO Boundaries VALUES ('G', 'area', '[[0,-10],[210,-10],[210,210],[0,210]]'), ('1F', 'area', '[[90,90],[210,90],[210,210],[90,210]]'),
    ('G', 'obstacle', '[[40,40],[60,40],[60,60],[40,60]]'), ('1F', 'curb', '[[150,150],[160,150],[160,160]]');
INSERT INTO Markers VALUES ('G', 50, 10, 'booth', 'Entrance');
INSERT INTO Fingerprints VALUES
    ('G', 10, 0, '{"AA0000000001":-40,"AA0000000002":-70,"AA0000000003":-90}'),
    ('G', 90, 0, '{"AA0000000001":-70,"AA0000000002":-40,"AA0000000003":-80}'),
    ('G', 100, 90, '{"AA0000000002":-60,"AA0000000003":-50}'),
    ('1F', 150, 100, '{"BB0000000001":-40,"BB0000000002":-70}'),
    ('1F', 200, 150, '{"BB0000000001":-70,"BB0000000002":-40}'),
    ('1F', 200, 200, '{"BB0000000002":-50}');
