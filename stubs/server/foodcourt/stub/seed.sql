-- Stand-in shop server: seed rows of database FCC01 (trader group 0001).
INSERT INTO owner VALUES (1, 'Food Court', '1 Market Street', 'Bangkok', '10100', '02-000-0000', '02-000-0001',
  'info@foodcourt.test', 'Head office', '0000000000000', 'I', 7.00, 'Baht');
INSERT INTO user_group VALUES ('A000', 'Administrator'), ('U001', 'Cashier');
INSERT INTO user_account (Username, Password, Name, Status, UserType, UserLevel, AuthenCode, StartUp, ImageFileName) VALUES
  ('admin', '1234', 'Administrator', 'A', 'A', '1', 'A000', '', ''),
  ('cashier', '1111', 'Cashier', 'A', 'U', '0', 'U001', '', '');
INSERT INTO menu VALUES
  ('Main', 1, 'POS', 'menu_pos', 'POS.png'), ('Main', 2, 'CashProcess', 'cash_process', 'CashProcess.png'),
  ('Main', 3, 'ReportMenu', 'menu_report', 'ReportMenu.png'), ('Main', 4, 'SettingMenu', 'menu_setting', 'SettingMenu.png'),
  ('Setting', 1, 'Trader', 'trader', 'Trader.png'), ('Setting', 2, 'CardMenu', 'menu_card', 'CardMenu.png'),
  ('Setting', 3, 'CardType', 'card_type', 'CardType.png'), ('Setting', 4, 'ProductGallery', 'gallery', 'ProductGallery.png'),
  ('Setting', 5, 'Printer', 'printer', 'Printer.png'), ('Setting', 6, 'DocRefillFormat', 'doc_refill_format', 'DocRefillFormat.png'),
  ('Setting', 7, 'UserAccount', 'user_account', 'UserAccount.png'), ('Setting', 8, 'UserGroup', 'user_group', 'UserGroup.png'),
  ('Setting', 9, 'OwnerProfile', 'owner_info', 'OwnerProfile.png'), ('Setting', 10, 'LicenseManagement', 'license_manage', 'LicenseManagement.png'),
  ('Setting', 11, 'SystemInfo', 'system_info', 'SystemInfo.png'), ('Setting', 12, 'ClearData', 'clear_data', 'ClearData.png'),
  ('Setting', 13, 'About', 'about', 'About.png'),
  ('Card', 1, 'ReadyCard', 'ready_card', 'ReadyCard.png'), ('Card', 2, 'ActiveCard', 'active_card', 'ActiveCard.png'),
  ('Card', 3, 'ExpireCard', 'expired_card', 'ExpireCard.png'), ('Card', 4, 'CloseCard', 'close_card', 'CloseCard.png'),
  ('Report', 1, 'CashTrans', 'cash_trans', 'CashTrans.png'), ('Report', 2, 'TraderTrans', 'trader_trans', 'TraderTrans.png'),
  ('Report', 3, 'PosReport', 'pos_report', 'PosReport.png'), ('Report', 4, 'CloseJobMain', 'close_round_list', 'CloseJobMain.png');
INSERT INTO group_right SELECT 'A000', AppCode FROM menu;
INSERT INTO group_right VALUES ('U001', 'POS'), ('U001', 'CashProcess'), ('U001', 'ReportMenu'), ('U001', 'CashTrans'),
  ('U001', 'TraderTrans'), ('U001', 'PosReport'), ('U001', 'CloseJobMain');
INSERT INTO doc_no (TraderID, DocType) VALUES ('0001', 'CPS'), ('0001', 'CCS'), ('0001', 'CCF'), ('0001', 'CBS'),
  ('0001', 'CRF'), ('0001', 'CRS'), ('0001', 'CRN');
INSERT INTO refer VALUES ('TAX', 'I', 'VAT included', 1), ('TAX', 'E', 'VAT excluded', 2), ('TAX', 'N', 'No VAT', 3),
  ('CURRENCY', 'Baht', 'Thai baht', 1), ('CURRENCY', 'Dollar', 'US dollar', 2), ('CURRENCY', 'Euro', 'Euro', 3),
  ('PAPER', '58', '58 mm', 1), ('PAPER', '80', '80 mm', 2),
  ('PRINTER', '3', 'Wi-Fi / Ethernet', 1), ('PRINTER', '4', 'Bluetooth', 2);
