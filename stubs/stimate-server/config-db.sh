#!/usr/bin/env bash
# Part of the Stimate server stand-in (see StimateServer): creates the configuration database that the
# stand-in's configuration names in its .drx (ssDBParams, DRIVER NAME=PGDAC, see stimate-data.json) on
# the local PostgreSQL, with the configurator's tables the program reads and writes. Run as root or as
# postgres; running it again keeps what is there.
set -euo pipefail
DB=29_stimate
ROLE=stimate
PASSWORD=stimate
psql_() { if [ "$(id -un)" = postgres ]; then psql -v ON_ERROR_STOP=1 -q -d postgres "$@"; else runuser -u postgres -- psql -v ON_ERROR_STOP=1 -q -d postgres "$@"; fi; }

[ "$(psql_ -tAc "SELECT 1 FROM pg_roles WHERE rolname='$ROLE'")" = 1 ] || psql_ -c "CREATE ROLE $ROLE LOGIN PASSWORD '$PASSWORD'"
[ "$(psql_ -tAc "SELECT 1 FROM pg_database WHERE datname='$DB'")" = 1 ] || psql_ -c "CREATE DATABASE \"$DB\" OWNER $ROLE"

# the tables, as the configuration's owner
PGPASSWORD=$PASSWORD PGOPTIONS=--client-min-messages=warning psql -v ON_ERROR_STOP=1 -q -h 127.0.0.1 -U $ROLE -d $DB <<'SQL'
-- strings of up to 64 characters, referred to by id (user names)
CREATE TABLE IF NOT EXISTS str064 (id integer PRIMARY KEY, strval varchar(64));
-- the configuration's users, their ids those of the .drx
CREATE TABLE IF NOT EXISTS useraccounts (id integer PRIMARY KEY, username integer REFERENCES str064 (id));
-- ABL programs: the text in cp1251
CREATE TABLE IF NOT EXISTS programs (id integer PRIMARY KEY, title varchar(255), progtext bytea,
  createtime timestamp NOT NULL DEFAULT now(), updatetime timestamp NOT NULL DEFAULT now(),
  createuser integer NOT NULL DEFAULT 1, updateuser integer NOT NULL DEFAULT 1);
-- class ids (GUIDs in four parts) and the interfaces of the configurator
CREATE TABLE IF NOT EXISTS clsidresources (id integer PRIMARY KEY, d1 integer, d2 integer, d3 integer, d4 integer);
CREATE SEQUENCE IF NOT EXISTS seq_interfaces;
CREATE TABLE IF NOT EXISTS interfaces (id integer PRIMARY KEY, description varchar(255),
  clsidref integer REFERENCES clsidresources (id), kind integer);
INSERT INTO str064 VALUES (1, 'Иванов'), (2, 'Петрова') ON CONFLICT DO NOTHING;
INSERT INTO useraccounts VALUES (1, 1), (2, 2) ON CONFLICT DO NOTHING;
SQL

# the classifier ОКВЭД of the stand-in's registry (its entry Таблица names the table): a hierarchy read by the program
PGPASSWORD=$PASSWORD PGOPTIONS=--client-min-messages=warning psql -v ON_ERROR_STOP=1 -q -h 127.0.0.1 -U $ROLE -d $DB <<'SQL'
CREATE TABLE IF NOT EXISTS cls_okved (id varchar(20) PRIMARY KEY, parent_id varchar(20), strcode varchar(20),
  name varchar(255), is_terminal integer NOT NULL DEFAULT 1);
INSERT INTO cls_okved VALUES ('1', NULL, '01', 'Растениеводство и животноводство', 0),
  ('2', '1', '01.1', 'Выращивание однолетних культур', 0), ('3', '2', '01.11', 'Выращивание зерновых культур', 1),
  ('4', '1', '01.4', 'Животноводство', 1), ('5', NULL, '62', 'Разработка компьютерного программного обеспечения', 1)
  ON CONFLICT DO NOTHING;
SQL
