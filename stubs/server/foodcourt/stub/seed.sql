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
  ('Card', 5, 'ProductGallery', 'gallery', 'ProductGallery.png'),
  ('Report', 1, 'CashTrans', 'cash_trans', 'CashTrans.png'), ('Report', 2, 'TraderTrans', 'trader_trans', 'TraderTrans.png'),
  ('Report', 3, 'PosReport', 'pos_report', 'PosReport.png'), ('Report', 4, 'CloseJobMain', 'close_round_list', 'CloseJobMain.png');
INSERT INTO group_right SELECT DISTINCT 'A000', AppCode FROM menu;
INSERT INTO group_right VALUES ('U001', 'POS'), ('U001', 'CashProcess'), ('U001', 'ReportMenu'), ('U001', 'CashTrans'),
  ('U001', 'TraderTrans'), ('U001', 'PosReport'), ('U001', 'CloseJobMain');
INSERT INTO doc_no (TraderID, DocType) VALUES ('0001', 'CPS'), ('0001', 'CCS'), ('0001', 'CCF'), ('0001', 'CBS'),
  ('0001', 'CRF'), ('0001', 'CRS'), ('0001', 'CRN');
INSERT INTO doc_no (TraderID, DocType) SELECT '0002', DocType FROM doc_no WHERE TraderID='0001';
INSERT INTO refer VALUES ('TAX', 'I', 'VAT included', 1), ('TAX', 'E', 'VAT excluded', 2), ('TAX', 'N', 'No VAT', 3),
  ('CURRENCY', 'Baht', 'Thai baht', 1), ('CURRENCY', 'Dollar', 'US dollar', 2), ('CURRENCY', 'Euro', 'Euro', 3),
  ('PAPER', '58', '58 mm', 1), ('PAPER', '80', '80 mm', 2),
  ('PRINTER', '3', 'Wi-Fi / Ethernet', 1), ('PRINTER', '4', 'Bluetooth', 2);
INSERT INTO refer VALUES ('PRINTER', '5', 'Built-in', 3),
  ('SCANNER', 'zXing', 'ZXing Barcode Scanner app', 1), ('SCANNER', 'Camera', 'Built-in camera scanner', 2);
INSERT INTO trader VALUES ('0001', 'Rice Corner', '1 Market Street', 'Bangkok', '02-000-0101', 'Somchai', 20.00, ''),
  ('0002', 'Noodle House', '1 Market Street', 'Bangkok', '02-000-0102', 'Suda', 25.00, '');
INSERT INTO product_type (TraderID, Description, Sort) VALUES ('0001', 'Rice', 0), ('0001', 'Drinks', 1);
INSERT INTO product (TraderID, ProductCode, ProductName, ProductUnitName, ProductTypeID, RetailPrice)
  SELECT '0001', v.c, v.n, v.u, t.RecordID, v.p FROM (VALUES ('P001', 'Fried rice', 'Dish', 'Rice', 45.00),
  ('P002', 'Chicken rice', 'Dish', 'Rice', 50.00), ('P003', 'Iced tea', 'Glass', 'Drinks', 20.00),
  ('P004', 'Water', 'Bottle', 'Drinks', 10.00)) v(c, n, u, d, p) JOIN product_type t ON t.TraderID='0001' AND t.Description=v.d;
INSERT INTO card_type VALUES ('C100', 'Cash card 100', 365, '1', 100, 0, 'A'), ('C500', 'Cash card 500', 365, '1', 500, 0, 'A'),
  ('PRO', 'Promotion card 100 + 20', 30, '0', 100, 20, 'A');
-- cards: 10000001 ready, 10000002 active with balance, 10000003 expired with balance, 10000004 ready "pro" card (ValueAdded > 0)
INSERT INTO cash_card SELECT v.id, v.n, t.Type, t.Description, t.Aging, t.Refundable, t.PayCash, t.ValueAdded, v.b, v.r, v.e
  FROM (VALUES ('10000001', 'Ready card', 'C100', 0.00, '0000-00-00', '0000-00-00'),
  ('10000002', 'Active card', 'C100', 150.00, '2024-01-01', '2099-12-31'),
  ('10000003', 'Expired card', 'C500', 80.00, '2020-01-01', '2020-12-30'),
  ('10000004', 'Pro card', 'PRO', 0.00, '0000-00-00', '0000-00-00')) v(id, n, ty, b, r, e) JOIN card_type t ON t.Type=v.ty;
INSERT INTO printer VALUES
  ('PRN01', 'A', '3', '80', 'Counter printer', '', '127.0.0.1', '', 'SN-NET-0001', 'Generic', 'POS80', 'Network printer at the counter'),
  ('PRN02', 'A', '4', '58', 'Bluetooth printer', '', '', '00:11:22:33:44:55', 'SN-BT-0002', 'Generic', 'BT58', 'Portable printer'),
  ('PRN03', 'A', '5', '58', 'Built-in printer', '', '', '', 'SN-H5501-0003', 'ZKC', 'H5501', 'Printer of the H5501 terminal');
INSERT INTO default_printer VALUES ('DEVICE01', 'POS', 'PRN01', 'A'), ('DEVICE01', 'CashProcess', 'PRN01', 'A'),
  ('DEVICE01', 'REPORT', 'PRN01', 'A');
INSERT INTO doc_format (TraderID, DocType, ReceiptText, ReceiptAmountText, ChangeAmountText, OwnerName, Address) VALUES
  ('0001', 'POS58', 'RECEIPT', 'Card money', 'Balance', '', ''), ('0001', 'POS80', 'RECEIPT', 'Card money', 'Balance', '', ''),
  ('0001', 'RFT58', 'REFILL TICKET', 'Refill', 'Usable balance', '', ''),
  ('0001', 'RFT80', 'REFILL TICKET', 'Refill', 'Usable balance', '', ''),
  ('0001', 'RUT58', 'REFUND TICKET', 'Refund', 'Balance', '', ''), ('0001', 'RUT80', 'REFUND TICKET', 'Refund', 'Balance', '', ''),
  ('0001', 'REFILL', 'REFILL TICKET', 'Refill', 'Usable balance', 'Food Court', '1 Market Street');
