/*
 * Static helpers: one turns any object into JSON with Gson, and two read algorithm lists through
 * the repository obtained from DBManagerFactory.
 */
package com.dorrerio.analysisXpert.utility;

import com.dorrerio.configdb.crudFactory.CrudRepository;
import com.dorrerio.configdb.dbManagerFactory.DBManager;
import com.dorrerio.configdb.dbManagerFactory.DBManagerFactory;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import org.json.simple.JSONArray;

public class Utility {

	public static String convertToJSON(Object obj) {

		try {
			// HTML escaping is disabled so characters such as < and > stay literal in the output.
			Gson gson = new GsonBuilder().disableHtmlEscaping().create();
			return gson.toJson(obj);
		} catch (Exception e) {
			// On any exception the same serialization is tried once more with a new Gson; a second
			// failure reaches the caller.
			Gson gson = new GsonBuilder().disableHtmlEscaping().create();
			return gson.toJson(obj);
		}
	}
	
	// Get the list of algorithms name to be used from mongo-db
	public static JSONArray getAnalysisXpertAlgorithmsNameFromMongo() {
		try{
			DBManager dBManager = DBManagerFactory.getDBManagerInstance();
			CrudRepository crud = dBManager.getRepository();
			// Only entries whose inUse flag is true are returned.
			return (JSONArray)crud.findByFilter("AnalysisXpertAlgorithmsName", "{'inUse': true}", null);
		}
		catch(Exception e){
			// Any failure, including a failed cast, yields null, so callers must check for null.
			return null;
		}
	}
	
	// Get the detail info about the algorithms from mongo-db
	public static JSONArray getAnalysisXpertAlgorithmsInfoFromMongo() {
		try{
			DBManager dBManager = DBManagerFactory.getDBManagerInstance();
			CrudRepository crud = dBManager.getRepository();
			return (JSONArray)crud.find("AnalysisXpertAlgorithmsInfo", null);
		}
		catch(Exception e){
			return null;
		}
	}
	
	
}
