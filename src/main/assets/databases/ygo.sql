-- Card database of the app: the build makes assets/databases/ygo.db from this script (tools/android-resources.sh)
CREATE TABLE card(_id INTEGER PRIMARY KEY, name TEXT, cardType_id INTEGER, cardText TEXT, atk INTEGER, def INTEGER,
    attribute_id INTEGER, monsterType_id INTEGER, level INTEGER, rank INTEGER, link INTEGER, linkArrow TEXT,
    property_id INTEGER, pendulemScale INTEGER, pendulemEffect TEXT, passcode TEXT, tcgStatus TEXT, ocgStatus TEXT,
    justTCG INTEGER, justOCG INTEGER);
CREATE TABLE booster(_id INTEGER PRIMARY KEY, name TEXT, releaseDate TEXT);
CREATE TABLE card_booster(card_id INTEGER, booster_id INTEGER, printTag TEXT, rarity INTEGER);
CREATE TABLE deck(id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT);
CREATE TABLE deck_card(deck_id INTEGER, card_id INTEGER, inPart INTEGER);
CREATE TABLE settings(name TEXT, value TEXT);
INSERT INTO deck(name) VALUES('Favorite');
INSERT INTO settings VALUES('data_version', 1);

-- Main deck and Fusion / Ritual / Synchro monsters
INSERT INTO card(_id, name, cardType_id, cardText, atk, def, attribute_id, monsterType_id, level, passcode, tcgStatus, ocgStatus) VALUES
(1, 'Blue-Eyes White Dragon', 3, 'A legendary dragon of pure destruction. Few who face its white flame live to tell of it.', 3000, 2500, 4, 19, 8, '89631139', 'U', 'U'),
(2, 'Dark Magician', 3, 'The greatest of all magicians, skilled in both attack and defense spells.', 2500, 2100, 1, 8, 7, '46986414', 'U', 'U'),
(3, 'Red-Eyes B. Dragon', 3, 'A ferocious black dragon whose power is said to hold great potential.', 2400, 2000, 1, 19, 7, '74677422', 'U', 'U'),
(4, 'Celtic Guardian', 3, 'An elf swordsman whose blade is unmatched in skill.', 1400, 1200, 2, 10, 4, '91152256', 'U', 'U'),
(5, 'Summoned Skull', 3, 'A fiend called up from the dark, striking its foes with lightning.', 2500, 1200, 1, 21, 6, '70781052', 'U', 'U'),
(6, 'Jinzo', 4, 'While this card is face-up, Trap Cards cannot be activated and the effects of face-up Traps are negated.', 2400, 1500, 1, 1, 6, '77585513', 'U', 'U'),
(7, 'Sangan', 4, 'If this card is sent from the field to the Graveyard: add 1 monster with 1500 or less ATK from your Deck to your hand.', 1000, 600, 1, 21, 3, '26202165', 'L', 'L'),
(8, 'Witch of the Black Forest', 4, 'If this card is sent from the field to the Graveyard: add 1 monster with 1500 or less DEF from your Deck to your hand.', 1100, 1200, 1, 8, 4, '78010363', 'S', 'S'),
(9, 'Sorcerer of Dark Magic', 4, 'Special Summoned by Tributing 2 Level 6 or higher Spellcasters. When a Trap Card is activated: negate it and destroy it.', 3200, 2800, 1, 8, 9, '88619463', 'U', 'U'),
(10, 'Junk Synchron', 18, 'When this card is Normal Summoned: Special Summon 1 Level 2 or lower monster from your Graveyard in Defense Position with its effects negated.', 1300, 500, 1, 10, 3, '63977008', 'U', 'U'),
(11, 'Ash Blossom & Joyous Spring', 18, 'When a card or effect would add a card from the Deck to the hand, Special Summon from the Deck or send from the Deck to the Graveyard: discard this card to negate that effect.', 0, 1800, 3, 13, 3, '14558127', 'U', 'U'),
(12, 'Man-Eater Bug', 22, 'FLIP: Destroy 1 monster on the field.', 450, 600, 2, 22, 2, '54652250', 'U', 'U'),
(13, 'Morphing Jar', 22, 'FLIP: Both players discard their whole hand, then each draws 5 cards.', 700, 600, 2, 6, 2, '33508719', 'L', 'L'),
(14, 'Y-Dragon Head', 15, 'Once per turn, equip this card to an "X-Head Cannon" you control or unequip it to Special Summon it. The equipped monster gains 400 ATK and DEF.', 1500, 1600, 4, 1, 4, '65622692', 'U', 'U'),
(15, 'Blue-Eyes Toon Dragon', 11, 'Special Summoned by Tributing 2 monsters while you control "Toon World". Attacks directly if your opponent has no Toon monster. Pay 500 LP to attack.', 3000, 2500, 4, 19, 8, '53183600', 'U', 'U'),
(16, 'Yata-Garasu', 14, 'Cannot be Special Summoned. Returns to the hand in the End Phase of the turn it is Summoned. If it deals battle damage, your opponent skips their next Draw Phase.', 200, 100, 1, 21, 2, '03078576', 'F', 'F'),
(17, 'Gaia the Dragon Champion', 5, '"Gaia The Fierce Knight" + "Curse of Dragon"', 2600, 2100, 5, 19, 7, '66889139', 'U', 'U'),
(18, 'Flame Swordsman', 5, '"Flame Manipulator" + "Masaki the Legendary Swordsman"', 1800, 1600, 3, 10, 5, '45231177', 'U', 'U'),
(19, 'Thousand-Eyes Restrict', 13, '"Relinquished" + "Thousand-Eyes Idol". Other monsters cannot attack or change position. Once per turn, equip 1 opponent''s monster to this card and take its ATK and DEF.', 0, 0, 1, 8, 1, '63519819', 'F', 'F'),
(20, 'Black Luster Soldier', 6, 'Ritual Summoned with "Black Luster Ritual". A swordsman who cuts through the dimensions.', 3000, 2500, 2, 10, 8, '05405694', 'U', 'U'),
(21, 'Relinquished', 12, 'Ritual Summoned with "Black Illusion Ritual". Once per turn, equip 1 opponent''s monster to this card and take its ATK and DEF.', 0, 0, 1, 8, 1, '64631466', 'U', 'U'),
(22, 'Gaia Knight, the Force of Earth', 9, '1 Tuner + 1 or more non-Tuner monsters', 2600, 800, 2, 10, 6, '97204936', 'U', 'U'),
(23, 'Stardust Dragon', 17, '1 Tuner + 1 or more non-Tuner monsters. Tribute this card to negate an effect that would destroy a card on the field. In the End Phase, it returns from the Graveyard.', 2500, 2000, 5, 19, 8, '44508094', 'U', 'U'),
(24, 'Junk Warrior', 17, '"Junk Synchron" + 1 or more non-Tuner monsters. When Synchro Summoned: gains the ATK of all your Level 2 or lower monsters.', 2300, 1300, 1, 10, 5, '60800381', 'U', 'U'),
(25, 'Shooting Star Dragon', 17, '1 Synchro Tuner + "Stardust Dragon". Attacks once for each Tuner among the top 5 cards of your Deck. Can banish itself to negate a destroying effect.', 3300, 2500, 5, 19, 10, '24696097', 'U', 'U');
UPDATE card SET justTCG = 1 WHERE _id = 9;

-- Xyz monsters
INSERT INTO card(_id, name, cardType_id, cardText, atk, def, attribute_id, monsterType_id, rank, passcode, tcgStatus, ocgStatus) VALUES
(26, 'Gem-Knight Pearl', 7, '2 Level 4 monsters', 2600, 1900, 2, 6, 4, '71594310', 'U', 'U'),
(27, 'Number 39: Utopia', 20, '2 Level 4 monsters. When a monster declares an attack: detach 1 material to negate the attack. If targeted for an attack while it has no material: destroy it.', 2500, 2000, 4, 10, 4, '84013237', 'U', 'U');

-- Pendulum monsters
INSERT INTO card(_id, name, cardType_id, cardText, atk, def, attribute_id, monsterType_id, level, rank, pendulemScale, pendulemEffect, passcode, tcgStatus, ocgStatus) VALUES
(28, 'Qliphort Scout', 10, 'A replica unit of the Qliphort system, booting up for a purpose no one remembers.', 1000, 2800, 2, 1, 5, NULL, 9, 'You cannot Special Summon, except "qli" monsters. Once per turn: pay 800 LP to add 1 "Qli" card from your Deck to your hand, except "Qliphort Scout".', '65518099', 'U', 'U'),
(29, 'Odd-Eyes Pendulum Dragon', 21, 'If this card battles an opponent''s monster, the battle damage it inflicts is doubled.', 2500, 2000, 1, 19, 7, NULL, 4, 'Battle damage you take from a battle with your Pendulum Monster becomes 0. In the End Phase: destroy this card and add 1 Pendulum Monster with 1500 or less ATK from your Deck to your hand.', '16178681', 'U', 'U'),
(30, 'Odd-Eyes Rebellion Dragon', 25, '2 Level 7 monsters. If Xyz Summoned with an Xyz Monster as material: destroy your opponent''s Level 7 or lower monsters and inflict 1000 damage for each. Can make up to 3 attacks on monsters that turn.', 3000, 2500, 1, 19, NULL, 7, 4, 'If you have no card in your other Pendulum Zone: place 1 Pendulum Monster from your Deck in your Pendulum Zone.', '45627618', 'U', 'U');

-- Link monsters (linkArrow: 8 flags clockwise from the top, leading zeros dropped)
INSERT INTO card(_id, name, cardType_id, cardText, atk, attribute_id, monsterType_id, link, linkArrow, passcode, tcgStatus, ocgStatus) VALUES
(31, 'Decode Talker', 33, '2 or more Effect Monsters. Gains 500 ATK for each monster it points to. When your opponent targets a card you control: Tribute 1 monster this card points to, negate and destroy.', 2300, 1, 24, 3, '10010100', '01861629', 'U', 'U'),
(32, 'Link Spider', 33, '1 Normal Monster. Once per turn: Special Summon 1 Level 4 or lower monster from your hand to a zone this card points to.', 1000, 2, 24, 1, '1000', '98978921', 'U', 'U'),
(33, 'Firewall Dragon', 33, '2 or more monsters. Return monsters co-linked to this card to the hand. If a monster it points to leaves the field: Special Summon 1 Cyberse monster from your hand.', 2500, 4, 24, 4, '10101010', '05043010', 'U', 'U');

-- Spells and Traps (property_id: 1 Equip, 2 Field, 3 Quick-Play, 4 Ritual, 5 Continuous, 6 Counter, 7 Normal)
INSERT INTO card(_id, name, cardType_id, cardText, property_id, passcode, tcgStatus, ocgStatus) VALUES
(34, 'Pot of Greed', 1, 'Draw 2 cards.', 7, '55144522', 'F', 'F'),
(35, 'Graceful Charity', 1, 'Draw 3 cards, then discard 2 cards.', 7, '79571449', 'F', 'F'),
(36, 'Monster Reborn', 1, 'Target 1 monster in either Graveyard and Special Summon it.', 7, '83764718', 'L', 'L'),
(37, 'Raigeki', 1, 'Destroy all monsters your opponent controls.', 7, '12580477', 'L', 'L'),
(38, 'Polymerization', 1, 'Fusion Summon 1 Fusion Monster from your Extra Deck, using monsters from your hand or field as material.', 7, '24094653', 'U', 'U'),
(39, 'Mystical Space Typhoon', 1, 'Target 1 Spell or Trap on the field and destroy it.', 3, '05318639', 'S', 'U'),
(40, 'Toon World', 1, 'Activate this card by paying 1000 Life Points.', 5, '15259703', 'U', 'U'),
(41, 'Axe of Despair', 1, 'The equipped monster gains 1000 ATK. When sent from the field to the Graveyard: Tribute 1 monster to put this card on top of your Deck.', 1, '40619825', 'U', 'U'),
(42, 'Yami', 1, 'Fiend and Spellcaster monsters on the field gain 200 ATK and DEF, Fairy monsters lose 200 ATK and DEF.', 2, '59197169', 'U', 'U'),
(43, 'Black Luster Ritual', 1, 'Used to Ritual Summon "Black Luster Soldier". Tribute monsters from your hand or field whose Levels total 8 or more.', 4, '55761792', 'U', 'U'),
(44, 'Mirror Force', 2, 'When an opponent''s monster declares an attack: destroy all Attack Position monsters your opponent controls.', 7, '44095762', 'U', 'U'),
(45, 'Trap Hole', 2, 'When your opponent Normal or Flip Summons a monster with 1000 or more ATK: destroy it.', 7, '04206964', 'U', 'U'),
(46, 'Call of the Haunted', 2, 'Special Summon 1 monster from your Graveyard in Attack Position. When this card leaves the field, destroy that monster, and when it is destroyed, destroy this card.', 5, '97077563', 'U', 'U'),
(47, 'Solemn Judgment', 2, 'When a monster would be Summoned or a Spell or Trap Card is activated: pay half your LP, negate it and destroy that card.', 6, '41420027', 'U', 'U');

INSERT INTO booster VALUES
(1, 'Legend of Blue Eyes White Dragon', '2002-03-08'),
(2, 'Starter Deck: Yugi', '2002-03-29'),
(3, 'Metal Raiders', '2002-06-26'),
(4, 'Spell Ruler', '2002-09-16'),
(5, 'Pharaoh''s Servant', '2002-10-20'),
(6, 'Legacy of Darkness', '2003-06-06'),
(7, 'Magician''s Force', '2003-10-10'),
(8, 'Yu-Gi-Oh! The Movie Promotional Cards', '2004-08-13'),
(9, 'The Duelist Genesis', '2008-09-02'),
(10, 'Starstrike Blast', '2010-11-16'),
(11, 'Generation Force', '2011-08-16'),
(12, 'Hidden Arsenal 5: Steelswarm Invasion', '2011-11-22'),
(13, 'Duelist Alliance', '2014-08-15'),
(14, 'Clash of Rebellions', '2015-08-07'),
(15, 'Maximum Crisis', '2016-11-10'),
(16, 'Starter Deck: Link Strike', '2017-07-21'),
(17, 'Code of the Duelist', '2017-08-04');

-- rarity: 1 Common, 2 Super Rare, 6 Rare, 8 Ultra Rare, 11 Secret Rare
INSERT INTO card_booster VALUES
(1, 1, 'LOB-EN001', 8), (2, 1, 'LOB-EN005', 8), (2, 2, 'SDY-EN006', 1), (3, 1, 'LOB-EN070', 8),
(4, 1, 'LOB-EN007', 2), (4, 2, 'SDY-EN009', 1), (5, 3, 'MRD-EN003', 8), (5, 2, 'SDY-EN004', 1),
(6, 5, 'PSV-EN000', 11), (7, 3, 'MRD-EN069', 1), (8, 3, 'MRD-EN116', 2), (9, 8, 'MOV-EN003', 11),
(10, 9, 'TDGS-EN001', 1), (11, 15, 'MACR-EN036', 11), (12, 1, 'LOB-EN087', 2), (13, 4, 'SRL-EN087', 1),
(14, 7, 'MFC-EN009', 1), (15, 4, 'SRL-EN000', 11), (16, 6, 'LOD-EN000', 11), (17, 1, 'LOB-EN125', 11),
(18, 1, 'LOB-EN003', 2), (19, 4, 'SRL-EN026', 8), (20, 2, 'SDY-EN047', 2), (21, 4, 'SRL-EN016', 2),
(22, 9, 'TDGS-EN043', 2), (23, 9, 'TDGS-EN040', 8), (24, 9, 'TDGS-EN042', 2), (25, 10, 'STBL-EN040', 8),
(26, 12, 'HA05-EN020', 2), (27, 11, 'GENF-EN039', 8), (28, 13, 'DUEA-EN024', 2), (29, 13, 'DUEA-EN004', 8),
(30, 14, 'CORE-EN051', 8), (31, 16, 'YS17-EN041', 8), (32, 16, 'YS17-EN042', 1), (33, 17, 'COTD-EN043', 11),
(34, 1, 'LOB-EN119', 6), (35, 4, 'SRL-EN079', 2), (36, 1, 'LOB-EN118', 8), (36, 2, 'SDY-EN030', 1),
(37, 1, 'LOB-EN053', 2), (38, 1, 'LOB-EN059', 2), (39, 4, 'SRL-EN047', 8), (40, 4, 'SRL-EN071', 2),
(41, 3, 'MRD-EN082', 1), (42, 1, 'LOB-EN051', 1), (43, 2, 'SDY-EN046', 1), (44, 3, 'MRD-EN138', 8),
(45, 1, 'LOB-EN058', 1), (45, 2, 'SDY-EN027', 1), (46, 5, 'PSV-EN012', 2), (47, 3, 'MRD-EN137', 8);
