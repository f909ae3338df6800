CREATE TABLE IF NOT EXISTS terminals (tid VARCHAR(8) PRIMARY KEY, password VARCHAR(8), header1 VARCHAR(40), header2 VARCHAR(40), header3 VARCHAR(40));
MERGE INTO terminals KEY (tid) VALUES ('03123456', '', 'Hotel Database', 'Ring 2', '1010 Vienna');
