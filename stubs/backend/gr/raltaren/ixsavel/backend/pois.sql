# Sample POI file of the back-end stand-in (Backend): SQL statements separated by ";" that put places
# into table pois for the search tab (INSERT_MODE 3). Served as data/zip/pois.zip; no ";" inside values.
DELETE FROM pois WHERE INSERT_MODE = 3;
INSERT INTO pois (TITLE, CITY, REGION, TYPE, SUBTYPE, PHONE, EMAIL, ADDRESS, ZIPCODE, LAT, LNG, PARENT, INSERT_MODE, ORD)
VALUES ('Κυνηγετικός Σύλλογος Αθηνών', 'Αθήνα', 'Αττική', 'Σύλλογος', 'Κυνηγετικός Σύλλογος', '2101234567', 'info@ks-athens.example', 'Πατησίων 10', '10434', 38.0, 23.73, 1, 3, 0);
INSERT INTO pois (TITLE, CITY, REGION, TYPE, SUBTYPE, PHONE, EMAIL, ADDRESS, ZIPCODE, LAT, LNG, PARENT, INSERT_MODE, ORD)
VALUES ('Δασαρχείο Πεντέλης', 'Μελίσσια', 'Αττική', 'Υπηρεσία', 'Δασαρχείο', '2108041234', 'dasarxeio@penteli.example', 'Δημοκρατίας 5', '15127', 38.05, 23.83, 2, 3, 0);
INSERT INTO pois (TITLE, CITY, REGION, TYPE, SUBTYPE, PHONE, EMAIL, ADDRESS, ZIPCODE, LAT, LNG, PARENT, INSERT_MODE, ORD)
VALUES ('Κτηνιατρείο Κηφισιάς', 'Κηφισιά', 'Αττική', 'Κτηνίατρος', 'Κτηνιατρείο', '2108087654', 'vet@kifisia.example', 'Κασσαβέτη 20', '14562', 38.07, 23.81, 3, 3, 0);
