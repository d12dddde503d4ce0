-- The database and table that load_product inserts into.
CREATE DATABASE IF NOT EXISTS talend;
USE talend;
CREATE TABLE IF NOT EXISTS products (
	id VARCHAR(255),
	nom VARCHAR(255),
	description TEXT,
	poids VARCHAR(255),
	prix_public_euro VARCHAR(255),
	caracteristique TEXT,
	txt_dispo VARCHAR(255),
	ecotaxe VARCHAR(255)
);
