-- The tables DatabaseManager reads and writes (MariaDB). Safe to load again: every table is dropped and made anew.
SET NAMES utf8mb4;
ALTER DATABASE CHARACTER SET utf8mb4 COLLATE utf8mb4_unicode_ci;

DROP TABLE IF EXISTS users, coins, statistics, categories, room, playingNow, game, wordSubmit, playingOVO, roomOVO, WeeklyWinners,
  Z1Animals, Z1Books, Z1Boys, Z1Celebrities, Z1Citys, Z1Countries, Z1Food, Z1Games, Z1Girls, Z1Growing, Z1Inanimate, Z1Movies, Z1Professions, Z1TV_shows,
  Z2Animals, Z2Books, Z2Boys, Z2Celebrities, Z2Citys, Z2Countries, Z2Food, Z2Games, Z2Girls, Z2Growing, Z2Inanimate, Z2Movies, Z2Professions, Z2TV_shows;

-- Ids: a Facebook id, a guest's "<n>CCA" or a robot's "<n>CCR". userID is read as the same id as fbID.
CREATE TABLE users (
  fbID VARCHAR(64) NOT NULL PRIMARY KEY,
  name VARCHAR(100) NOT NULL DEFAULT '',
  email VARCHAR(255) NOT NULL DEFAULT '',
  userID VARCHAR(64) AS (fbID) STORED,
  UNIQUE KEY (userID)
);

CREATE TABLE coins (
  userID VARCHAR(64) NOT NULL PRIMARY KEY,
  numCoins INT NOT NULL DEFAULT 3,
  lastUpdate DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP
);

CREATE TABLE statistics (
  userID VARCHAR(64) NOT NULL PRIMARY KEY,
  totalWinsD INT NOT NULL DEFAULT 0,
  totalScoreAT INT NOT NULL DEFAULT 0,
  totalScoreVP INT NOT NULL DEFAULT 0,
  timesPlayed INT NOT NULL DEFAULT 0,
  totalWinsVP INT NOT NULL DEFAULT 0,
  weeklyScoreAT INT NOT NULL DEFAULT 0,
  weeklyWinsD INT NOT NULL DEFAULT 0
);

-- name is a key of DatabaseManager.categoryTables; language 1 Hebrew, 2 English
CREATE TABLE categories (
  cateid INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  name VARCHAR(64) NOT NULL,
  language TINYINT NOT NULL,
  KEY (language)
);

-- categoriesID is "cateid~cateid~...~"; status 1 open (listed), 2 playing, 3-6 word checks, 7 over
CREATE TABLE room (
  roomID INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  maxNumOfplayers INT NOT NULL,
  categoriesID VARCHAR(255) NOT NULL,
  languageID TINYINT NOT NULL,
  numberOfRounds INT NOT NULL,
  numberOfplayers INT NOT NULL DEFAULT 0,
  status INT NOT NULL DEFAULT 1
);

-- masterPos is the join order (the room's master has the lowest); a player is live while lastUpdate is under 5 s old
CREATE TABLE playingNow (
  masterPos INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  userID VARCHAR(64) NOT NULL,
  roomID INT NOT NULL,
  lastUpdate DATETIME NOT NULL,
  totalScore INT NOT NULL DEFAULT 0,
  ready INT NOT NULL DEFAULT 0,
  KEY (roomID)
);

-- currentLetter indexes R.array.Heb / R.array.Eng
CREATE TABLE game (
  roomID INT NOT NULL PRIMARY KEY,
  currentRound INT NOT NULL DEFAULT 1,
  currentLetter INT NOT NULL DEFAULT 0
);

-- numOfDisapprove: votes against the word; -10 once the word list approved it
CREATE TABLE wordSubmit (
  id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  userID VARCHAR(64) NOT NULL,
  roomID INT NOT NULL,
  cateName VARCHAR(64) NOT NULL,
  word VARCHAR(100) NOT NULL,
  roundNumber INT NOT NULL,
  numOfDisapprove INT NOT NULL DEFAULT 0,
  KEY (roomID, roundNumber)
);

-- one against one: the waiting list and the duel's state; lastWord "'new'" means no word yet
CREATE TABLE playingOVO (
  pos INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  fbID VARCHAR(64) NOT NULL,
  imHereUpdate DATETIME NOT NULL,
  ready INT NOT NULL DEFAULT 0,
  oppID VARCHAR(64) NULL,
  lastWord VARCHAR(100) NOT NULL DEFAULT '''new''',
  MyScore INT NOT NULL DEFAULT 0,
  KEY (fbID)
);

CREATE TABLE roomOVO (
  id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  master_fbID VARCHAR(64) NOT NULL,
  master_pos INT NOT NULL,
  currentRound INT NOT NULL DEFAULT 0,
  currentLetter INT NOT NULL DEFAULT 0,
  currentCate INT NOT NULL DEFAULT 0,
  KEY (master_fbID, master_pos)
);

-- winners are "fbID,fbID,...," (with the last comma)
CREATE TABLE WeeklyWinners (
  WeekNumber INT NOT NULL PRIMARY KEY,
  ATwinners VARCHAR(1024) NOT NULL DEFAULT '',
  ATwinnerScore INT NOT NULL DEFAULT 0,
  Dwinners VARCHAR(1024) NOT NULL DEFAULT '',
  DwinnerScore INT NOT NULL DEFAULT 0
);

-- word lists (Z1 Hebrew, Z2 English): a word counts as legit when count > 4
CREATE TABLE Z1Animals (word VARCHAR(100) NOT NULL PRIMARY KEY, count INT NOT NULL DEFAULT 0);
CREATE TABLE Z1Books LIKE Z1Animals;
CREATE TABLE Z1Boys LIKE Z1Animals;
CREATE TABLE Z1Celebrities LIKE Z1Animals;
CREATE TABLE Z1Citys LIKE Z1Animals;
CREATE TABLE Z1Countries LIKE Z1Animals;
CREATE TABLE Z1Food LIKE Z1Animals;
CREATE TABLE Z1Games LIKE Z1Animals;
CREATE TABLE Z1Girls LIKE Z1Animals;
CREATE TABLE Z1Growing LIKE Z1Animals;
CREATE TABLE Z1Inanimate LIKE Z1Animals;
CREATE TABLE Z1Movies LIKE Z1Animals;
CREATE TABLE Z1Professions LIKE Z1Animals;
CREATE TABLE Z1TV_shows LIKE Z1Animals;
CREATE TABLE Z2Animals LIKE Z1Animals;
CREATE TABLE Z2Books LIKE Z1Animals;
CREATE TABLE Z2Boys LIKE Z1Animals;
CREATE TABLE Z2Celebrities LIKE Z1Animals;
CREATE TABLE Z2Citys LIKE Z1Animals;
CREATE TABLE Z2Countries LIKE Z1Animals;
CREATE TABLE Z2Food LIKE Z1Animals;
CREATE TABLE Z2Games LIKE Z1Animals;
CREATE TABLE Z2Girls LIKE Z1Animals;
CREATE TABLE Z2Growing LIKE Z1Animals;
CREATE TABLE Z2Inanimate LIKE Z1Animals;
CREATE TABLE Z2Movies LIKE Z1Animals;
CREATE TABLE Z2Professions LIKE Z1Animals;
CREATE TABLE Z2TV_shows LIKE Z1Animals;
