/*
 * Command-line entry point that reads the dboperation setting and runs the matching database task,
 * comparing names case-insensitively; combined operations call their steps in sequence, and any
 * exception is printed rather than propagated.
 */
package com.selvimex.db;

public class DBOperations {

	public static void main(String args[]) {
		
		try {
			
			// A -Ddboperation system property overrides the file; an unset value arrives as "" and
			// falls through to the invalid message.
			String operation = ConfigProperties.getProperty("dboperation");
			
			if ("CreateDB".equalsIgnoreCase(operation)) {

				CreateDB.createDB();
				
			} else if ("CreateDBWithInitLoad".equalsIgnoreCase(operation)) {
				
				CreateDB.createDB();
				LoadInitData.loadInitData();
				
			} else if ("CreateDBWithInitAndCompanyLoad".equalsIgnoreCase(operation)) {
				
				// Steps run in this order, and an exception from one skips all later steps.
				CreateDB.createDB();
				LoadInitData.loadInitData();
				LoadCompanyData.loadCompanyData();
				RecordDeltaInfo.RecordDeltaConf();
				
			} else if ("LoadInitData".equalsIgnoreCase(operation)) {
				
				LoadInitData.loadInitData();
				
			} else if ("LoadCompanyData".equalsIgnoreCase(operation)) {
				
				LoadCompanyData.loadCompanyData();
				
			} else if ("UpgradeDB".equalsIgnoreCase(operation)) {
				
				UpgradeDatabase.upgradeDB();
				
			} else if ("CompareDB".equalsIgnoreCase(operation)) {
				
				CompareDB.compareDB();
				
			}else {
				
				System.out.println("DB Operation is invalid");
			
			}

		} catch (Exception e) {
			 e.printStackTrace();
		}
	}
}
