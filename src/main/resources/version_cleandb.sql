DROP TABLE IF EXISTS apps;
CREATE TABLE apps (name VARCHAR(50), version VARCHAR(20));
INSERT INTO apps VALUES ('accounting','1.0'),('crm','1.0'),('eclaims','1.0'),('eleave','1.0'),('hrms','1.0'),('project','1.0');
