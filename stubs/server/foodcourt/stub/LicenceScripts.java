package foodcourt.stub;

import java.util.Map;

/**
 * Stand-in licence server: it holds no registration, device, licence or printer serial and sells nothing, so every script
 * answers with the refusal its caller understands, every key the caller reads present. Nothing makes it accept.
 */
final class LicenceScripts {

	static void register(Map<String, StubServer.Script> licence) {
		// registration not found
		licence.put("GetRegister", p -> Json.object("rg_found", "N", "rg_status", "", "rg_type", "", "rg_database_user", "",
				"rg_register_date", "", "rg_expire_date", "", "rg_server_type", "", "rg_database_quota", "0",
				"rg_license_allow", "0", "rg_license_use", "0"));
		// device not registered
		licence.put("GetRegisterIMEI", p -> Json.object("ri_found", "N", "ri_status", "", "ri_register_date", "", "ri_expire_date", ""));
		// licence not active, no registration to return
		licence.put("CheckServerCode", p -> Json.object("rg_status", "I", "rg_database", "", "rg_type", "", "rg_password", "",
				"rg_register_date", "", "rg_expire_date", "", "rg_license_allow", "0", "rg_license_use", "0",
				"rg_license_remain", "0", "rg_server_type", "", "rg_return_code", "01"));
		licence.put("GetLicenseInfo", p -> Json.object("rg_Status_Code", "01", "rg_type", "", "rg_register_date", "",
				"rg_expire_date", "", "rg_license_allow", "0", "rg_license_use", "0", "rg_server_type", "",
				"rg_database_quota", "0", "rg_database_user", ""));
		// "00" is the one answer with which the caller registers nothing
		licence.put("Register", p -> Json.object("Status_Code", "00"));
		licence.put("GetLicenseList", p -> "[]");
		licence.put("GetSerialNo", p -> Json.object("Found", "N", "MacAddress", "", "Brand", "", "Model", "", "PaperSize", ""));
		StubServer.Script refused = p -> "-1";
		for (String n : new String[] {"ActivateLicense", "DeActivateLicense", "DeActivateIMEI", "RegisterEmail", "SaveLicenseItem",
				"DeleteLicenseItem"}) licence.put(n, refused);
		StubServer.Script shop = p -> "<!DOCTYPE html>\n<html><head><meta charset=\"UTF-8\"><title>Shop</title></head><body>"
				+ "<p>Nothing can be bought here: this server sells no storage and no licences.</p></body></html>\n";
		licence.put("ShopCloud", shop);
		licence.put("ShopCals", shop);
	}
}
