-- Beacons of the sample site (major 10001): two in the Cafe (the second of decay 0.5), three
-- along the corridor, a block of four (minors 8-11, minor / 4 = 2) in the Boiler room, one in
-- the Library; and one of another major (20002) in the Library.
INSERT INTO Areas VALUES (1, 'G', 'Ground Floor'), (2, '1F', 'First Floor');
INSERT INTO Beacons VALUES
    (10001, '1', 15, 15, 1, 1, 1), (10001, '2', 25, 25, 1, 0.5, 1),
    (10001, '3', 20, 0, 1, 1, 2), (10001, '4', 100, 0, 1, 1, 2), (10001, '5', 180, 0, 1, 1, 2),
    (10001, '8', 145, 145, 1, 1, 3), (10001, '9', 155, 145, 1, 1, 3), (10001, '10', 145, 155, 1, 1, 3), (10001, '11', 155, 155, 1, 1, 3),
    (10001, '12', 200, 200, 2, 1, 4),
    (20002, '1', 200, 200, 2, 1, 4);
