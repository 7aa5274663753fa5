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
-- GetDocNo/GetBillNo (CPS) answer DocType + TraderID + LastNo+1 in 6 digits, e.g. CCF0001000001 (callers test the first 3
-- letters; numbers stay unique across traders); a missing row (new trader) starts at 0. GetTrader's DocNo = LastNo of CPS.
CREATE TABLE doc_no (TraderID VARCHAR(10), DocType VARCHAR(3), LastNo INT DEFAULT 0, PRIMARY KEY (TraderID, DocType));
-- lookup lists: ReferType TAX, CURRENCY, PAPER, PRINTER, SCANNER (ReadScanner: ReferCode AS Scanner)
CREATE TABLE refer (ReferType VARCHAR(10), ReferCode VARCHAR(10), ReferDesc VARCHAR(50), Sort INT,
  PRIMARY KEY (ReferType, ReferCode));
-- shops of the food court (GetTraderList, GetTrader, SaveTrader: sDocNo -> doc_no CPS, DeleteTrader); GP = gross profit % (GetPosReport)
CREATE TABLE trader (TraderID VARCHAR(10) PRIMARY KEY, TraderName VARCHAR(100), Address1 VARCHAR(200), Address2 VARCHAR(200),
  Phone VARCHAR(30), ContactPerson VARCHAR(100), GP DECIMAL(5,2) DEFAULT 0, Remark VARCHAR(200) DEFAULT '');
-- product types of a trader in menu order (GetProductType ORDER BY Sort, UpdateProductType, ArrangeProductType, DeleteProductType)
CREATE TABLE product_type (RecordID INT AUTO_INCREMENT PRIMARY KEY, TraderID VARCHAR(10), Description VARCHAR(100), Sort INT DEFAULT 0,
  UNIQUE (TraderID, Description));
-- products of a trader (GetProductCustom, SaveProduct, DeleteProduct); ProductTypeID = product_type.RecordID, whose Description
-- callers send and read as ProductType; ProductImageFile = file under Data/<db>/Images/Product/ ('' = none)
CREATE TABLE product (TraderID VARCHAR(10), ProductCode VARCHAR(20), ProductName VARCHAR(100), ProductUnitName VARCHAR(20) DEFAULT '',
  ProductTypeID INT, RetailPrice DECIMAL(10,2), Remark VARCHAR(200) DEFAULT '', ProductImageFile VARCHAR(200) DEFAULT '',
  PRIMARY KEY (TraderID, ProductCode));
-- product images of the shop (ReadGallery, CheckGalleryDBF, AddGalleryDBF: gr_time = sCurrentTime, UpdateKeyword, DeleteKeyword)
CREATE TABLE gallery (gr_file_name VARCHAR(200) PRIMARY KEY, gr_keyword VARCHAR(100) DEFAULT '', gr_time BIGINT DEFAULT 0);
-- card types (GetCardTypeList, SaveCardType, DeleteCardType): Aging = days of use, Refundable '1'/'0', PayCash = price paid,
-- ValueAdded = bonus on top (> 0 makes a "pro" card); whole numbers, CardTypeEdit reads them with Integer.parseInt
CREATE TABLE card_type (Type VARCHAR(10) PRIMARY KEY, Description VARCHAR(100), Aging INT, Refundable CHAR(1), PayCash INT,
  ValueAdded INT, Status CHAR(1) DEFAULT 'A');
-- cash cards, type values copied in (GetCardInfo, Get{Ready,Active,Expire}CardList, AddCard, UpdateCard, DeleteCard, FillCash,
-- WidthDrawCash, ResetCard). Dates 'yyyy-MM-dd' text. Ready = never used: RegisterDate = ExpireDate = '0000-00-00', Balance 0;
-- active: ExpireDate >= today (its last day); expired: ExpireDate < today and not '0000-00-00'
CREATE TABLE cash_card (CashID VARCHAR(30) PRIMARY KEY, CashName VARCHAR(100) DEFAULT '', Type VARCHAR(10), Description VARCHAR(100),
  Aging INT, Refundable CHAR(1), PayCash INT, ValueAdded INT, Balance DECIMAL(12,2) DEFAULT 0,
  RegisterDate VARCHAR(10) DEFAULT '0000-00-00', ExpireDate VARCHAR(10) DEFAULT '0000-00-00');
-- card money moves, one row per card (AddCashTrans, RefundCashTrans, GetCashTrans, GetCashTransList, GetTraderTransList,
-- GetFillCashTicket/GetRefundTicket by TransNo, GetCloseCard*, GetCloseJob*, UpdateCloseRoundTrans): UpdateType CCS sale (DocNo = bill),
-- CCF refill (DocNo = CBS no), CRF refund, CRS expired-card reset (one TransNo a batch, ItemNo 1..n). SaleAmount = money moved,
-- BalanceAmount = card balance before; RefundCashTrans posts sSaleAmount "0": store its sBalanceAmount in both. CloseRoundNo '' = open.
CREATE TABLE cash_trans (TransNo VARCHAR(20), ItemNo INT, TraderID VARCHAR(10), UpdateType VARCHAR(3), DocNo VARCHAR(20) DEFAULT '',
  CashID VARCHAR(30), SaleAmount DECIMAL(12,2) DEFAULT 0, BalanceAmount DECIMAL(12,2) DEFAULT 0, PayCash DECIMAL(12,2) DEFAULT 0,
  ValueAdded DECIMAL(12,2) DEFAULT 0, UserID VARCHAR(40), DeviceID VARCHAR(100), Date VARCHAR(10), Time VARCHAR(8),
  CloseRoundNo VARCHAR(20) DEFAULT '', PRIMARY KEY (TransNo, ItemNo));
-- sale bills (CPS) of a trader: AddBillHeader, AddBillDetail (ProductName copied from product), GetBillHeader (TraderID AS Trader),
-- GetBillDetail (UnitPrice AS Amount: callers use it as the unit price), GetPosReport (Sale = sum of Qty*UnitPrice in a date range)
CREATE TABLE bill_header (TraderID VARCHAR(10), DocNo VARCHAR(20), UpdateType VARCHAR(3), DeviceID VARCHAR(100), UserID VARCHAR(40),
  Date VARCHAR(10), Time VARCHAR(8), PRIMARY KEY (TraderID, DocNo));
CREATE TABLE bill_detail (TraderID VARCHAR(10), DocNo VARCHAR(20), ItemNo INT, ProductCode VARCHAR(20), ProductName VARCHAR(100),
  Qty INT, UnitPrice DECIMAL(10,2), PRIMARY KEY (TraderID, DocNo, ItemNo));
-- POS sale lines of a device and trader (Build/Add/Update/Get/DeleteSaleItemTemp); GetSaleItemTemp joins product for ProductName,
-- ProductUnitName and RetailPrice AS UnitPrice, in LineID order; Qty whole number
CREATE TABLE sale_item_temp (LineID INT AUTO_INCREMENT PRIMARY KEY, DeviceID VARCHAR(100), TraderID VARCHAR(10), ProductCode VARCHAR(20),
  Qty INT, UNIQUE (DeviceID, TraderID, ProductCode));
-- cards tapped at a POS device for the sale, Flag '1' = pays (BuildCashCardTemp, FillCashTemp, UpdateCashTemp, UpdateBalanceItemTemp,
-- ClearSaleTemp, PurgeSaleTemp, DeleteCashItemTemp, DeleteCashCardTemp, GetCashInfoTemp: by DeviceID only)
CREATE TABLE cash_card_temp (DeviceID VARCHAR(100), CashID VARCHAR(30), Balance DECIMAL(12,2), Flag CHAR(1) DEFAULT '1',
  PRIMARY KEY (DeviceID, CashID));
-- closed rounds (shifts) of a device (AddCloseRoundMaster, GetCloseJobMaster); their cash_trans rows carry the CloseRoundNo
CREATE TABLE close_round (CloseRoundNo VARCHAR(20) PRIMARY KEY, DeviceID VARCHAR(100), UserID VARCHAR(40), Date VARCHAR(10),
  Time VARCHAR(8), RefillAmount DECIMAL(12,2), ProAmount DECIMAL(12,2), RefundAmount DECIMAL(12,2));
-- the shop's printers (GetPrinterList, SavePrinter, ReadPrinter, GetFixPrint by sDeviceID = PrinterID, GetPrinterInfo by sDevice).
-- PrinterType = refer PRINTER ('3' network at PrintAddress, port 9100 fixed in the app; '4' Bluetooth at MacAddress; '5' built-in);
-- Model 'H5501' = built-in printer of that terminal (tested before the type); PaperSize = refer PAPER. SavePrinter: sPrinterName ->
-- PrintName, sIP -> PrintAddress, sRemark -> Description. GetPrinterList adds Type (= PrinterType), ReferDesc and ReferDescThai (refer)
CREATE TABLE printer (PrinterID VARCHAR(20) PRIMARY KEY, Status CHAR(1), PrinterType VARCHAR(2), PaperSize VARCHAR(4),
  PrintName VARCHAR(100), ShareName VARCHAR(100) DEFAULT '', PrintAddress VARCHAR(100) DEFAULT '', MacAddress VARCHAR(17) DEFAULT '',
  SerialNo VARCHAR(40) DEFAULT '', Brand VARCHAR(40) DEFAULT '', Model VARCHAR(40) DEFAULT '', Description VARCHAR(200) DEFAULT '');
-- a device's printer per DocType 'POS', 'CashProcess', 'REPORT' (GetDefaultPrinter, SetDefaultPrinter, SetNonePrint): Status 'A' =
-- print after saving; PrinterID 'NONE' = no printing (SetNonePrint); no row: GetDefaultPrinter answers Status "" and PrinterID ""
CREATE TABLE default_printer (DeviceID VARCHAR(100), DocType VARCHAR(20), PrinterID VARCHAR(20), Status CHAR(1),
  PRIMARY KEY (DeviceID, DocType));
-- print layouts (GetDocFormat: SELECT *, SaveDocFormat) per trader and DocType: POS58/POS80 bills, RFT58/RFT80 refill and RUT58/RUT80
-- refund tickets (printers send no sTraderID: any trader's row), REFILL (DocRefillFormat, with sTraderID). Flags '1'/'0', sizes S..XXL
CREATE TABLE doc_format (TraderID VARCHAR(10), DocType VARCHAR(10), LogoPrint CHAR(1) DEFAULT '0', OwnerNamePrint CHAR(1) DEFAULT '1',
  OwnerName VARCHAR(100) DEFAULT '', OwnerNameSize VARCHAR(3) DEFAULT 'L', AddressPrint CHAR(1) DEFAULT '1', Address VARCHAR(200) DEFAULT '',
  Address2 VARCHAR(200) DEFAULT '', Address3 VARCHAR(200) DEFAULT '', AddressSize VARCHAR(3) DEFAULT 'S',
  ZipCodeTextPrint CHAR(1) DEFAULT '1', ZipCodeText VARCHAR(50) DEFAULT '', ZipCodeTextSize VARCHAR(3) DEFAULT 'S',
  PhoneTextPrint CHAR(1) DEFAULT '1', PhoneText VARCHAR(50) DEFAULT 'Tel.', PhoneTextSize VARCHAR(3) DEFAULT 'S',
  ReceiptTextPrint CHAR(1) DEFAULT '1', ReceiptText VARCHAR(100) DEFAULT 'RECEIPT', ReceiptText2 VARCHAR(100) DEFAULT '',
  ReceiptTextSize VARCHAR(3) DEFAULT 'L', ReceiptNoTextPrint CHAR(1) DEFAULT '1', ReceiptNoText VARCHAR(50) DEFAULT 'No.',
  ReceiptNoTextSize VARCHAR(3) DEFAULT 'M', DateTextPrint CHAR(1) DEFAULT '1', DateText VARCHAR(50) DEFAULT 'Date',
  DateTextSize VARCHAR(3) DEFAULT 'S', CashierTextPrint CHAR(1) DEFAULT '1', CashierText VARCHAR(50) DEFAULT 'Cashier',
  CashierTextSize VARCHAR(3) DEFAULT 'S', SerialNoTextPrint CHAR(1) DEFAULT '0', SerialNoText VARCHAR(50) DEFAULT 'S/N',
  SerialNoTextSize VARCHAR(3) DEFAULT 'S', CustomerPrint CHAR(1) DEFAULT '0', CustomerSize VARCHAR(3) DEFAULT 'S',
  NotePrint CHAR(1) DEFAULT '0', NoteSize VARCHAR(3) DEFAULT 'S', TableNoTextPrint CHAR(1) DEFAULT '1',
  TableNoText VARCHAR(50) DEFAULT 'Shop', TableNoTextSize VARCHAR(3) DEFAULT 'M', FooterTextPrint CHAR(1) DEFAULT '1',
  FooterText VARCHAR(100) DEFAULT 'Thank you', FooterText2 VARCHAR(100) DEFAULT '', FooterText3 VARCHAR(100) DEFAULT '',
  FooterTextSize VARCHAR(3) DEFAULT 'S', TotalAmountText VARCHAR(50) DEFAULT 'Total', DiscountText VARCHAR(50) DEFAULT 'Discount',
  AmountText VARCHAR(50) DEFAULT 'Amount', ChargeText VARCHAR(50) DEFAULT 'Service charge', TaxText VARCHAR(50) DEFAULT 'VAT',
  GrandTotalAmountText VARCHAR(50) DEFAULT 'Remaining', ReceiptAmountText VARCHAR(50) DEFAULT 'Card money',
  ChangeAmountText VARCHAR(50) DEFAULT 'Balance', PayWithCreditText VARCHAR(50) DEFAULT 'Credit',
  PayWithOtherText VARCHAR(50) DEFAULT 'Other', AlarmBuzzer CHAR(1) DEFAULT '0', OpenDrawer CHAR(1) DEFAULT '0',
  PRIMARY KEY (TraderID, DocType));
-- customer-display video settings per source (GetDataCasCDS, UpdateCasCDS, UpdateFileUploadCasCDS; CashCdsSetting has no menu row)
CREATE TABLE cds_setting (SourceID VARCHAR(20) PRIMARY KEY, SourceVDO VARCHAR(200) DEFAULT '', Description VARCHAR(100) DEFAULT '',
  PlayVDO CHAR(1) DEFAULT 'Y', Audio CHAR(1) DEFAULT 'Y');
