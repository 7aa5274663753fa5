-- Stand-in shop server: tables of the tenant database (H2 in memory; identifiers keep their case, replies use these names).
CREATE TABLE owner (OwnerID INT PRIMARY KEY, Name VARCHAR(100), Address1 VARCHAR(200), Address2 VARCHAR(200),
  ZipCode VARCHAR(10), Phone VARCHAR(30), Fax VARCHAR(30), Email VARCHAR(100), Branch VARCHAR(50), TaxID VARCHAR(20),
  TaxType VARCHAR(10), TaxRate DECIMAL(5,2), CurrencyType VARCHAR(10));
CREATE TABLE user_group (AuthenCode VARCHAR(10) PRIMARY KEY, AuthenDesc VARCHAR(50));
-- rights: the apps (menu AppCode) a user group may open
CREATE TABLE group_right (AuthenCode VARCHAR(10), AuthenApp VARCHAR(40), PRIMARY KEY (AuthenCode, AuthenApp));
-- UserType 'A' = administrator (sees every menu row), 'U' = user (sees the rights of its group)
CREATE TABLE user_account (MemberID INT AUTO_INCREMENT PRIMARY KEY, Username VARCHAR(40) UNIQUE, Password VARCHAR(40),
  Name VARCHAR(100), Status CHAR(1), UserType CHAR(1), UserLevel VARCHAR(2), AuthenCode VARCHAR(10), StartUp VARCHAR(40),
  ImageFileName VARCHAR(200));
-- menu rows: MenuGroup Main/Setting/Card/Report, AppCode = screen class, AppTranSlate = string resource, AppImage = icon
CREATE TABLE menu (MenuGroup VARCHAR(10), Sort INT, AppCode VARCHAR(40), AppTranSlate VARCHAR(40), AppImage VARCHAR(60),
  PRIMARY KEY (MenuGroup, AppCode));
-- running document numbers per trader and doc type (CPS, CCS, CCF, CBS, CRF, CRS, CRN)
CREATE TABLE doc_no (TraderID VARCHAR(10), DocType VARCHAR(3), LastNo INT DEFAULT 0, PRIMARY KEY (TraderID, DocType));
-- lookup lists: ReferType TAX, CURRENCY, PAPER, PRINTER
CREATE TABLE refer (ReferType VARCHAR(10), ReferCode VARCHAR(10), ReferDesc VARCHAR(50), Sort INT,
  PRIMARY KEY (ReferType, ReferCode));
